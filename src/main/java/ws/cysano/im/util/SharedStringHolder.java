/*
 * Holds one global mutable String, null until some caller sets it.
 */
package ws.cysano.im.util;

/**
 * Shared string holder
 * 全局持有一个String.
 *
 */

public class SharedStringHolder {

    public static String value = null;

}
