/*
 * Pairs a text value, "0" until set, with a label.
 */
package ws.cysano.im.privatenumber.bean;

public class ValueBean {
    public String value = "0";
    public String label;
}
