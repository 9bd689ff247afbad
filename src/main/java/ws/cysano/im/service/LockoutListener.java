/*
 * Declares one onShake callback, which implementers fill in to react to a shake.
 */
package ws.cysano.im.service;

public interface LockoutListener {
    void onShake();
}
