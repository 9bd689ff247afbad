package ws.cysano.im.model.purchase;

public class PurchaseConstants {
    /**
     * Price sent instead of the real one by test builds (build type 1).
     */
    public static final String TEST_PRICE = "0.01";
}
