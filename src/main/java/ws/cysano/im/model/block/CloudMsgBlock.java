/*
 * BlockBase with added message type, title and label fields.
 */
package ws.cysano.im.model.block;

public class CloudMsgBlock extends BlockBase {
    public int msgType;
    public String title;
    public String label;
}
