package ws.cysano.im.model.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app store's in-app billing service, which this host does not have.
 * It is a store with no purchases in which nothing can be bought: setup works, every inventory
 * query lists the products asked about (their id alone, no price) and finds no owned purchase,
 * and every purchase flow is refused as unavailable.
 * Only a test's own call (own) puts an owned purchase in it; consuming
 * removes an owned purchase. Nothing here pays for anything.
 */
public class BillingStore {
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    /** Test use: records a purchase as owned by the user. */
    public static synchronized void own(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    public static synchronized void clear() {
        owned.clear();
    }

    static synchronized boolean isBillingSupported() {
        return true;
    }

    static synchronized List<Purchase> getPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }

    /** The listing of a product asked about: its id, with no price. */
    static synchronized SkuDetails getSkuDetails(String sku) {
        try {
            return new SkuDetails(IabHelper.ITEM_TYPE_INAPP, new JSONObject().put("productId", sku).toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Response code for a buy request: nothing can be bought. */
    static synchronized int getBuyResponse(String sku) {
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
    }

    static synchronized int consume(Purchase purchase) {
        Purchase p = owned.get(purchase.getSku());
        if (p == null || !p.getToken().equals(purchase.getToken())) {
            return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        owned.remove(purchase.getSku());
        return IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
