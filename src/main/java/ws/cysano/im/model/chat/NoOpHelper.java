/*
 * Offers a single method that does nothing and returns at once.
 */
package ws.cysano.im.model.chat;

public class NoOpHelper {
    public void noOp() {
        return;
    }
    
}
