package ws.cysano.im.model.billing;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.PurchaseInfo;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.util.Logger;

/**
 * Resumes, without the pay screen, an app-store order that was created (state 13) but whose
 * purchase never came back: it asks the store whether the product is owned under the order's
 * payload; if so it has the server verify it (tag 25), consumes it and delivers it (tag 26).
 * The store's public key is known only to the pay screen, so no owned purchase verifies here
 * locally and an order that the store does not show as owned is left for the next check.
 */
public class InAppBillingManager {
    private static final String TAG = "InAppBillingManager";
    private static InAppBillingManager instance;

    public boolean active = false;
    private PurchaseInfo pending;
    private IabHelper helper;
    private Purchase ownedPurchase;

    public static synchronized InAppBillingManager getInstance() {
        if (instance == null) {
            instance = new InAppBillingManager();
        }
        return instance;
    }

    public void start(PurchaseInfo pi) {
        pending = pi;
        ownedPurchase = null;
    }

    public void startSetup() {
        Context context = AppDataManager.getInstance().getContext();
        if (pending == null || context == null) {
            return;
        }
        active = true;
        helper = new IabHelper(context, "");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (helper == null) {
                    return;
                }
                if (!result.isSuccess()) {
                    Logger.log(TAG, "setup failed: " + result);
                    finish();
                    return;
                }
                ArrayList<String> skus = new ArrayList<String>();
                skus.add(pending.productId.toLowerCase());
                helper.queryInventoryAsync(skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (helper == null) {
                            return;
                        }
                        Purchase purchase = result.isSuccess() ? inv.getPurchase(pending.productId.toLowerCase()) : null;
                        if (purchase == null || !pending.payId.equals(purchase.getDeveloperPayload())) {
                            Logger.log(TAG, "no owned purchase for order " + pending.payId);
                            finish();
                            return;
                        }
                        ownedPurchase = purchase;
                        IClientInstance client = Jucore.getInstance().getClientInstance();
                        AppDataManager.getInstance().payLoad = pending.payId;
                        AppDataManager.getInstance().productId = pending.productId;
                        AppDataManager.getInstance().verifyingPurchase = true;
                        String params = PurchaseUrlBuilder.buildVerifyParams("" + AppDataManager.getInstance().getOrCreateUserSettings().userId, purchase, client);
                        client.CommonRestCall(new ProductCatalog().getProductId(pending.productId), 25, params, "/billing/gpiab/verifyPurchaseData", 0L);
                    }
                });
            }
        });
    }

    /**
     * The server's answer to the verify call of the resumed order; ok only means an answer came.
     */
    public void onVerifyFinished(boolean ok, String developerPayload) {
        if (!active || pending == null || ownedPurchase == null || helper == null) {
            return;
        }
        Context context = AppDataManager.getInstance().getContext();
        PurchaseInfo pi = PurchaseTableOperation.findOrder(context, pending.payId);
        if (!ok || pi == null || pi.checkState != 10) {
            Logger.log(TAG, "purchase not verified: " + pending.payId);
            finish();
            return;
        }
        helper.consumeAsync(ownedPurchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    IClientInstance client = Jucore.getInstance().getClientInstance();
                    AppDataManager.getInstance().deliveringPurchase = true;
                    String params = PurchaseUrlBuilder.buildDeliverParams("" + AppDataManager.getInstance().getOrCreateUserSettings().userId, purchase, client);
                    client.CommonRestCall(new ProductCatalog().getProductId(pending.productId), 26, params, "/billing/gpiab/deliver", 0L);
                } else {
                    Logger.log(TAG, "consume failed: " + result);
                }
                finish();
            }
        });
    }

    private void finish() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
        active = false;
    }
}
