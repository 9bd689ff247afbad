package ws.cysano.im.model.purchase;

/**
 * Stand-in for PayPal's checkout (PayPal's own SDK and screens, which this build does not have).
 * It takes no payment: every checkout comes back without a proof of payment, as if the user
 * left PayPal without paying.
 */
public class PaypalCheckout {

    /**
     * @return PayPal's confirmation JSON, or null when nothing was paid
     */
    static synchronized String checkout(String productId, String price, String currency) {
        return null;
    }
}
