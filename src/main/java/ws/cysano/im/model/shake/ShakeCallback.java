/*
 * Receives a notification each time ShakeListener detects a device shake.
 */
package ws.cysano.im.model.shake;

public interface ShakeCallback {
    /**
     * When you shake device,this method will be called
     */
    void onShake();
}
