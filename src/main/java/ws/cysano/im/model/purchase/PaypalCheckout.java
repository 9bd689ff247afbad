package ws.cysano.im.model.purchase;

/**
 * Stand-in for PayPal's checkout (PayPal's own SDK and screens, which this build does not have).
 * It takes no payment: every checkout comes back without a proof of payment, as if the user
 * left PayPal without paying. Only a test's own call (setNextProof) hands back a proof, once.
 */
public class PaypalCheckout {
    private static String nextProof;

    /** Test use: the proof of payment (PayPal's confirmation JSON) for the next checkout. */
    public static synchronized void setNextProof(String proofJson) {
        nextProof = proofJson;
    }

    /**
     * @return PayPal's confirmation JSON, or null when nothing was paid
     */
    static synchronized String checkout(String productId, String price, String currency) {
        String proof = nextProof;
        nextProof = null;
        return proof;
    }
}
