/*
 * Plain mutable holder of five record fields, with no logic.
 */
package ws.cysano.im.model.chat;

public class RecordInfo {

    public int kind;
    public int index;
    public int total;
    public String title;
    public int level;

}
