package ws.cysano.im.ui.vault;

/**
 * Implementers provide showLoading, which takes no arguments and returns nothing.
 */
public interface VaultActionListener {

    public void showLoading();
}
