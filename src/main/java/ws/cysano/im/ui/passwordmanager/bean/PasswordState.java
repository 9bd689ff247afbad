/*
 * Mutable holder for a single int value.
 */
package ws.cysano.im.ui.passwordmanager.bean;

public class PasswordState {
    public int value;
}
