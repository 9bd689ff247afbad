/*
 * Empty logout command type, with no fields or behavior.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class LogoutCmd {
}
