/*
 * Declares an empty class with no fields or methods.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

public class VirtualNumberAdpCallback {
}
