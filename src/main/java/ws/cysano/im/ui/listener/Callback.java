package ws.cysano.im.ui.listener;

/**
 * The listener callback interface.
 *
 */
public interface Callback {
	
    /**
     * Three hooks with no arguments or return values; implementers must supply all three.
     */
    public void isCancelled();
    public void onCancelled();
    public void onFailed();

}
