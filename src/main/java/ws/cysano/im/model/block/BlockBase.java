/*
 * Public-field base data shared by the cloud and local message block types.
 */
package ws.cysano.im.model.block;

public class BlockBase {
    public int type;
    public int level;
    public int count;
    public String value;
    public String tag;

    public String text;
    public int flag;

}
