package ws.cysano.im.ui.vault;

/**
 * Implementers provide isCancelled, which takes no arguments and returns nothing.
 */
public interface VaultActionListener {

    public void isCancelled();
}
