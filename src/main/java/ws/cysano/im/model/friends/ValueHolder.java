/*
 * Pairs an int kind with an untyped payload; neither field is restricted here.
 */
package ws.cysano.im.model.friends;

public class ValueHolder {
	public int kind;
	public Object payload;
}
