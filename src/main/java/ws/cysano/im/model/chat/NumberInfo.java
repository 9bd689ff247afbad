/*
 * Plain holder of one number entry's fields, with no behaviour.
 */
package ws.cysano.im.model.chat;

public class NumberInfo {
  public int id;
  public String name;
  public String value;
  public String extra;
  public int type;
  public String code;
}
