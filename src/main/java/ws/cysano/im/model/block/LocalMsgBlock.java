/*
 * BlockBase with one added int field, extra.
 */
package ws.cysano.im.model.block;

public class LocalMsgBlock extends BlockBase {
    public int extra;
}
