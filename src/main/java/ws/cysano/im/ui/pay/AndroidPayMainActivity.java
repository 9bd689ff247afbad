/*
 * Runs one in-app purchase through Google Play billing and a backend REST service, with the flow
 * chosen by the integer "tag" extra. onCreate builds an IabHelper, reads the extras and registers
 * a broadcast receiver, then starts billing setup, which queries the inventory for the single SKU
 * and hands the result to a check method for that tag. If Play holds no purchase for the SKU, a
 * server order is requested, and its reply launches the Play purchase flow with the returned
 * payload. If a purchase is already held, the check state of its local purchase-table row decides
 * whether to verify, consume or deliver again. Server replies arrive as broadcasts that move the
 * flow on to consumption or delivery, and onDestroy may send delivery again for an unfinished
 * normal buy; verifyPurchase, responseURL, isNormalBuy and flags on AppDataManager carry state
 * between these steps.
 */
package ws.cysano.im.ui.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing.IabHelper;
import ws.cysano.im.model.billing.IabResult;
import ws.cysano.im.model.billing.Inventory;
import ws.cysano.im.model.billing.Purchase;
import ws.cysano.im.model.billing.PurchaseUrlBuilder;
import ws.cysano.im.model.billing.SkuDetails;
import ws.cysano.im.model.purchase.PurchaseInfo;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class AndroidPayMainActivity extends BasePrivateActivity {
    private static final String TAG = "AndroidPayMainActivity";
    /**
     * 高级版
     */
    public static final String CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT".toLowerCase();
    /**
     * Every SKU constant is lower-cased when the class loads. provisionPurchase compares them with
     * purchase.getSku() using exact equals, so a SKU only matches when Play reports it in lower
     * case.
     */
    public static final String CM_AND_IAP_NEW_CALLINGPLAN_01 = "CM_AND_IAP_NEW_CALLINGPLAN_01".toLowerCase();
    public static final String CM_AND_IAP_CALLINGPLAN_06 = "CM_AND_IAP_CALLINGPLAN_06".toLowerCase();
    public static final String CM_AND_IAP_NEW_CALLINGPLAN_06 = "CM_AND_IAP_NEW_CALLINGPLAN_06".toLowerCase();
    public static final String CM_AND_IAP_CALLINGPLAN_11 = "CM_AND_IAP_CALLINGPLAN_11".toLowerCase();

    /**
     * The upgrade SKUs fall in the same provisionPurchase branch as the calling plans, so they
     * also get a phone record and a purchase-table row.
     */
    public static final String CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".toLowerCase();
    public static final String CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".toLowerCase();

    public static final String CM_AND_NEWCALLINGPLAN_04 = "CM_AND_NEWCALLINGPLAN_04".toLowerCase();
    public static final String CM_AND_NEWCALLINGPLAN_03 = "CM_AND_NEWCALLINGPLAN_03".toLowerCase();
    public static final String CM_AND_NEWCALLINGPLAN_02 = "CM_AND_NEWCALLINGPLAN_02".toLowerCase();
    public static final String CM_AND_NEWCALLINGPLAN_01 = "CM_AND_NEWCALLINGPLAN_01".toLowerCase();

    /**
     * The vault SKUs only get a purchase-table row in provisionPurchase and never a phone record.
     */
    public static final String CM_AND_IAP_BASIC_VAULT = "CM_AND_IAP_BASIC_VAULT".toLowerCase();
    public static final String CM_AND_IAP_PREMIUM_VAULT = "CM_AND_IAP_PREMIUM_VAULT".toLowerCase();
    public static final String CM_AND_IAP_SUPER_VAULT = "CM_AND_IAP_SUPER_VAULT".toLowerCase();

    /**
     * Static, so it is shared by all instances: set true at the start of onCreate and false at the
     * end of onDestroy.
     */
    public static boolean hasRunActivity = false;
    /**
     * Created in onCreate and set to null in onDestroy. Every billing callback returns early on
     * null, which is how callbacks that arrive after disposal are ignored.
     */
    IabHelper mHelper;
    // 3 or 5: phone number, 16: premium features, 21: cloud package
    private int tag;
    private String price;
    private String orderAction;
    private String extraPackageName;
    /**
     * Holds the "planId" extra. It is used lower-cased as the SKU for the inventory query and the
     * purchase flow, and as given for purchase-table lookups and ProductCatalog in deliver2 and
     * deliverSavedPurchase.
     */
    private String packageName;
    /**
     * Replaced by the extra in loadIntentExtras. When it is empty, provisionPurchase inserts a
     * phone record for a new calling-plan purchase.
     */
    private String receiver_user_id = "";
    /**
     * Only read for tags 3 and 5; it is passed to the create-order params and to the phone record
     * insert.
     */
    private CodeBean codeBean;
    /**
     * Stays false unless tag is 3 or 5 and the intent carries "is_renew".
     */
    private boolean is_renew;
    private Jucore jucore = null;
    private IClientInstance iClientInstance = null;
    /**
     * The purchase currently being handled. consumePurchase consumes this field and ignores its
     * own argument, so every caller sets it before calling consumeForMode. deliver2 and onDestroy
     * also read it.
     */
    private Purchase verifyPurchase;
    long userId = 0L;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reply to the create-order REST call. errCode defaults to -1, so a reply without the
            // extra counts as a failure.
            if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // The server's reply becomes the developer payload for the Play purchase flow.
                    String responseURL = intent.getStringExtra("extra_android_pay_create_order_developerload");
                    onOrderCreated(responseURL);
                } else {
                    Logger.log(TAG, "create order fail");
                    showError("Fail to create order, please try again.");
                    dismissLoading();
                }
            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // For tag 16, a successful verification goes straight to delivery and never
                    // consumes the purchase. Other tags consume first, and delivery then happens
                    // in mConsumeFinishedListener.
                    if (16 == tag) {
                        deliver2();
                        finish();
                    } else {
                        String responseURL = intent.getStringExtra("extra_android_pay_create_order_developerload");
                        // consumeForMode receives the broadcast payload, but consumption acts on
                        // the verifyPurchase field set earlier by verifyPurchase().
                        consumeForMode(responseURL);
                    }
                } else {
                    Logger.log(TAG, "verify data fail");
                    showError("Data Error! Please try again.");
                    dismissLoading();
                }
            } else if ("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_DELIVER".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode != 0) {
                    Logger.log(TAG, "deliver fail");
                    showError("Error with your purchase, and we will process as soon as possible.");
                    dismissLoading();
                }
                // A deliver reply always closes the screen; on a failure an error dialog is shown
                // first.
                finish();
            }
        }


    };
    /**
     * True only when the inventory held no purchase for the SKU, meaning a fresh buy. It decides
     * how a finished consumption reports back and whether onDestroy sends delivery again.
     */
    private boolean isNormalBuy = false;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            // Tags outside 3, 5, 16 and 21 start no flow, but loading is still dismissed below.
            if (3 == tag || 5 == tag) {
                checkPhoneNumberPurchase(null, inventory, packageName);
            } else if (16 == tag) {
                checkPremiumFeature(inventory, packageName);
            } else if (21 == tag) {
                checkCloudPackage(inventory, packageName);
            }
            isCancelled();
            setBusy(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
        // Receives the outcome of launchPurchaseFlow, which reaches this listener through
        // onActivityResult and mHelper.handleActivityResult.
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                showError("Error purchasing: " + result);
                setBusy(false);
                // The Play response code is sent to the server as a string so it can close the
                // order created earlier.
                reportPurchaseFailed(result.getResponse() + "");
                return;
            }
            // Rejects a purchase whose payload does not match the order this screen created. No
            // failure is reported to the server in this case.
            if (!isPurchaseVerified(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                setBusy(false);
                return;
            }

            // isNew and normal are both true, so provisioning can insert a phone record and writes
            // a purchase-table row before the server verifies.
            verifyPurchase(purchase, true, true);

        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs after mHelper.consumeAsync on verifyPurchase. Only a successful consume leads to
        // delivery.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.log(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                isCancelled();
                setBusy(false);
                Log.d(TAG, "End consumption flow.");

                // Finds the local row by product and payload to decide whether delivery is still
                // due.
                PurchaseInfo purchaseInfo = PurchaseTableOperation.findPurchaseByPayIdAndProduct(AndroidPayMainActivity.this,
                        packageName, purchase.getDeveloperPayload());
                if (purchaseInfo != null) {
                    // Only a row in state 10 continues to delivery; any other state is logged, and
                    // the screen then closes.
                    if (10 == purchaseInfo.checkState) {
                        if (16 != tag) {
                            if (!StringUtil.isEmpty(purchase.getDeveloperPayload())) {
                                // For tags other than 16, the row moves to state 11. At a later
                                // inventory check, state 11 makes checkPhoneNumberPurchase deliver
                                // directly, and a normal buy with no held purchase finds the row
                                // through findAndroidPayPurchase(..., 11) and delivers it again.
                                PurchaseTableOperation.updateCheckStateByPayId(purchase.getDeveloperPayload(), 11,
                                        AndroidPayMainActivity.this);
                            }
                        }
                        deliver2();
                        if (isNormalBuy) {
                            // A cloud package reports back through the application handler. The
                            // other tags return RESULT_OK with "is_paypal" to the calling
                            // activity.
                            if (21 == tag) {
                                Handler handler = ((KexinApp) getApplication()).getHandler();
                                if (handler != null) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 21000;
                                    msg.arg1 = 103;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("is_paypal", true);
                                setResult(RESULT_OK, intent);
                            }
                        } else {
                            Logger.log(TAG, "unNormal buy");
                        }
                    } else {
                        Logger.log(TAG, "cosume success . status = " + purchaseInfo.checkState);
                    }

                }
                // The screen closes after any successful consume, even when no row was found.
                finish();
            } else {
                // The error dialog's OK button finishes the activity, so a failed consume leaves
                // the purchase unconsumed for the next inventory check.
                showError("Error while consuming: " + result);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregisterReceiver will throw.
     */
    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
        intentFilter.addAction("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pay_main);
        hasRunActivity = true;
        // the Google Play public key depends on the app variant
        String base64EncodedPublicKey = "";
        String apkPackageName = this.getPackageName();
        // The first matching prefix wins, so a longer prefix would need to come before a shorter
        // one it starts with.
        if (apkPackageName.startsWith("ws.cysano.privatecall")) {
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu5VbmjvUtQJ8Usfo9Xziq/g2SzgAgfjyXgcU7fTL6o13iAAJ/CDAPYU7Vry5VbCda61pw33MjhZ4Fe5cIZgxvHfNSL6wDRUjdNyCid8NDeEfpdhbgYqGq8A2EM8X4s3qt6mh15hCc3L7zt8QYLvlmb9mDORrvvAd71gm7S3QLfyZ7WwTRB6KSqeKdLo4qvpgQLaZ51geQYDXjMgU91qrGzr16TbBQHHOJli9caOdavVjAxXD0nYNVVHnlpyGre4r/LOnVqsAEmwPhyFLA6LvgQEc3Zg02c6ZO9VSXeaWp6cwntrZRiIDrgqNdjaJb/rEJMdWfLgA9vRbJZXKAKjvxwIDAQAB";
        } else if (apkPackageName.startsWith("ws.cysano.im")) {
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmv+jAEmE99BUhdCeQR/81V42tDYW6hJH46OrKTrijdKjDWY3MkHVLdRRWwd0DQia+SY7gp6r9uyXEiUpcpniIGKbv/2Qbn4OFWs/7E6lZhngPu0bYZLnw9Ex9LnN2HIqQIlJeqGuEUDVoPzLI4EQ6Wkt3mpB9FbxFeuQ4oxylU+R9dCk2abBCxrrlWnxTMDnxQaPVQjKBFvYNU+qoaOCJTNyAulvUDHUxzNjO62h92eMHcPClvLNMY0e5p3y4n/Ks56XlZBLDgoAz6H8AoTTuZjxTh+PLATBa602iEZCgiCLA/db1VqaorwSgmr3WB1s+m2YR4huqc4jaLxv6E1yAwIDAQAB";
        } else if (apkPackageName.startsWith("ws.cysano.cmn")) {
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwdPU56WF3QmlTqgYi42hxtVCv1IA8wYvGQCvdxoFJqial47v4373BfWo6MhhRqNq0TWElMv04I1qaOAMZdBa9QjD8fMeVX1+ImTfarKYEXn4B21/PHhAsUOYUILQc6HhJU11kNvuX51PoQp9I3Q+sW1U4bnafGYGZSfZmFwHQ1GBDGZ1OCxB9M0HH3kTSnqUiaK+RnoNZBANKbOhTbYF5TrxavOn0KqfUWxCHykxDJZYMk9zVw/X+BexefhVwahtZEUyVYRVEqhRdpM84lgBXfqit/v+FoS2JxWh7DEoVMVxggBzrDXSe4SF9L66bxrL+W0iuvdvbnDlDeosA7JgawIDAQAB";
        } else if (apkPackageName.startsWith("ws.cysano.test")) {
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh27gCLmmbfydebMsGkv52ubGUxZdsqtdGSFxuqUuolMUj2Xb3IL1WymiPldCzqnq6wePvDSMq/R1Qb7y93xTIeD7zvwgNOhgW3ZTLjMvkdDt+HssDaBt7BpQK4FqzTNRkffe9/U2a5oz1CXciPfBq605CF36VEPCsfoHR2QCBt33EAzwulz1GfwBs/E7+XmvmZPBfTFWvZDwlwHZJLSEOuFPaYtWxAX/fzBDBZYuhrcyp/fgsJGrBAIq4Mwhvx8tnbwg9zl2mYcwAevtA6TIdUejTpXtHKhKF+WNvheVjO1GyZctoGXMuK+ScloDZIlokVFatUCjpjU6veS5y1iYLQIDAQAB";
        } else if (apkPackageName.startsWith("ws.cysano.sentry")) {
            base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApQRKudRZoMV9KLA301c7l6I8lB5yBcOhhx8bSwznaO65HeDj6ftwwqNy/J6YGPk6TnddYWDCOxrZQeNJ+0BoKf7ZqHbar5tGOnuYHV2zVp6bEZebkVWgNbSJ1Oc+OiPJfQb0PFNsf9dpsTxIAX+7hz/0De7PiaHFy/e53iprW/WR7FbDjFLdcfp3Xaig8dv1JC4UUa89z7Ml+dFfxsOWqrlIQ6IIylSwMnd1YmAcpSUo8UknWOK7i4BDp6q4Gcf/unqwv6x5gn0GGVLJDZvP174BfSA1TAeWWn5EGRXXzd6uyecOiXbOY0MgfRw97bQ1u6T3acanYIwZSKvZa5pZwQIDAQAB";
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");

        // Extras are read before setup starts because the setup callback and the inventory
        // listener read packageName and tag.
        loadIntentExtras();
        // Registered before any REST call is made, so server replies cannot arrive before the
        // receiver exists.
        registerActionReceiver();

        // Loading is dismissed by setBusy(false), by showError, or by a failure in the receiver.
        showLoading();
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // A setup failure shows the error dialog, and closing that dialog finishes the
                    // screen.
                    if (!result.isSuccess()) {
                        showError("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    ArrayList<String> skus = new ArrayList<String>();
                    // Only the plan's own SKU is queried, so the inventory holds purchase and SKU
                    // details for that one product.
                    skus.add(packageName.toLowerCase());

                    mHelper.queryInventoryAsync(skus, mGotInventoryListener);
                }
            });
        } catch (Exception e) {
            Logger.log(TAG, "e: " + e.getLocalizedMessage());
            finish();
        }

    }

    private void loadIntentExtras() {
        jucore = Jucore.getInstance();
        iClientInstance = jucore.getClientInstance();
        userId = AppDataManager.getInstance().getAccountInfo().userId;
        Intent intent = getIntent();
        // The default is 0, which matches no branch in the check, order or consume methods.
        tag = intent.getIntExtra("tag", 0);
        // The tag is also stored on AppDataManager so it is visible outside this activity.
        AppDataManager.getInstance().payTag = tag;
        packageName = intent.getStringExtra("planId");
        receiver_user_id = intent.getStringExtra("receiver_user_id");

        price = intent.getStringExtra("price");
        orderAction = intent.getStringExtra("orderAction");
        if (16 == tag) {

        } else if (3 == tag || 5 == tag) {
            extraPackageName = intent.getStringExtra("packageName");
            is_renew = intent.getBooleanExtra("is_renew", false);
            // codeBean stays null when the intent has no "code_bean" extra.
            if (intent.getParcelableExtra("code_bean") != null) {
                codeBean = intent.getParcelableExtra("code_bean");
            }
        } else if (21 == tag) {
            extraPackageName = intent.getStringExtra("packageName");
        }

    }


    /**
     * Flow for tag 21. With no purchase held it either resumes a delivery saved earlier or asks
     * for a new order. With a purchase held, the purchase-table row for its payload decides the
     * next step.
     */
    private void checkCloudPackage(Inventory inventory, String productId) {
        Purchase purchase = inventory.getPurchase(productId.toLowerCase());
        if (purchase == null) {
            //no purchase .check local database.to resume purchase from last time
            Logger.log(TAG, "normal flow.cloud package");
            isNormalBuy = true;
            // A row already in state 11 means consumption finished earlier, so delivery is sent
            // again instead of creating a second order.
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findAndroidPayPurchase(this,
                    packageName, 11);
            if (purchaseInfo == null) {
                requestCreateOrder(inventory);
            } else {
                deliverSavedPurchase(purchaseInfo);
            }
            return;
        } else {
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findPurchaseByPayIdAndProduct(this,
                    packageName, purchase.getDeveloperPayload());
            if (purchaseInfo == null) {
                Logger.log(TAG, "unNormal flow.cloud package .receipt null");
                // With no payload there is nothing to verify against, so the purchase is only
                // consumed. mConsumeFinishedListener then finds no row and simply finishes.
                if (StringUtil.isEmpty(purchase.getDeveloperPayload())) {
                    Logger.log(TAG, "CloudPackage payload null");
                    verifyPurchase = purchase;
                    consumeForMode(purchase.getDeveloperPayload());
                } else {
                    // isNew is false, so no phone record is written, but normal is true, so a
                    // purchase-table row is still inserted.
                    verifyPurchase(purchase, false, true);
                }
                return;
            } else {
                int status = purchaseInfo.checkState;
                Logger.log(TAG, "CloudPackage:: purchase table has records and  productId = "
                        + productId + " , status = " + status);
                // States 0, 4, 10 and 12 consume the purchase. State 13, which startBuyPhoneNumber
                // writes before launching Play, is verified as a new purchase. State 96125487,
                // which provisionPurchase writes, is verified again without inserting another row.
                // Any other state, including 11, does nothing here.
                switch (status) {
                    case 0:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 4:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 10:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 12:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 13://直接走verify流程
                        verifyPurchase(purchase, true, true);
                        break;
                    case 96125487:
                        verifyPurchase(purchase, false, false);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Flow for tag 16. Unlike the other flows, it never resumes from a saved row when Play holds
     * no purchase and always requests a new order.
     */
    private void checkPremiumFeature(Inventory inventory, String productId) {
        Purchase purchase = inventory.getPurchase(productId.toLowerCase());

        if (purchase == null) {
            //no purchase .check local database.to resume purchase from last time
            Logger.log(TAG, "Normal flow.PremiumFeature");
            isNormalBuy = true;
            requestCreateOrder(inventory);
            return;
        } else {
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findPurchaseByPayIdAndProduct(this,
                    packageName, purchase.getDeveloperPayload());
            if (purchaseInfo == null) {
                Logger.log(TAG, "unNormal flow.PremiumFeature");
                if (StringUtil.isEmpty(purchase.getDeveloperPayload())) {
                    Logger.log(TAG, "Premium Feature payload null");
                    verifyPurchase = purchase;
                    // 先不验证购买
                    consumeForMode(purchase.getDeveloperPayload());
                } else {
                    verifyPurchase(purchase, false, true);
                }
                return;
            } else {
                int status = purchaseInfo.checkState;
                Logger.log(TAG, "Premium Features:: purchase table has records and  productId = "
                        + productId + " , status = " + status);
                switch (status) {
                    case 4:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    // A verified tag-16 purchase is never consumed, so in state 10 delivery is
                    // sent directly instead of consuming.
                    case 10:
                        verifyPurchase = purchase;
                        deliver2();
                        finish();
                        break;
                    case 12:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 13://直接走verify流程
                        verifyPurchase(purchase, true, true);
                        break;
                    case 96125487:
                        verifyPurchase(purchase, false, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Flow for tags 3 and 5. It follows the same shape as checkCloudPackage, but also looks up a
     * saved phone number for the payload and treats state 11 as ready for delivery.
     */
    private void checkPhoneNumberPurchase(List<PurchaseInfo> purchaseList, Inventory inventory, String productId) {
        Purchase purchase = inventory.getPurchase(productId.toLowerCase());
        if (purchase == null) {
            //no purchase .check local database.to resume purchase from last time
            Logger.log(TAG, "Normal flow.PhoneNumber");
            isNormalBuy = true;
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findAndroidPayPurchase(this,
                    packageName, 11);
            if (purchaseInfo == null) {
                requestCreateOrder(inventory);
            } else {
                deliverSavedPurchase(purchaseInfo);
            }
            return;
        } else {
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findPurchaseByPayIdAndProduct(this,
                    packageName, purchase.getDeveloperPayload());
            // Both outcomes of this lookup lead to the same verify call below.
            String phoneNumber = PrivateNumberTableOperation.queryPhoneNumberByTradeNo(String.valueOf(AppDataManager.getInstance().getOwnerId()),
                    -1L, packageName, purchase.getDeveloperPayload(), 5);
            if (purchaseInfo == null) {
                Logger.log(TAG, "purchase table no records and "
                        + " VERIFY productId = " + productId);

                if (StringUtil.isEmpty(phoneNumber)) {
                    Logger.log(TAG, "purchase table no records .noNumber.PhoneNumber");
                    verifyPurchase(purchase, false, true);
                } else {
                    verifyPurchase(purchase, false, true);
                }
                return;
            } else {
                int status = purchaseInfo.checkState;
                Logger.log(TAG, "purchase table has records and  productId = "
                        + productId + " , status = " + status);
                switch (status) {
                    case 0:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 4:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 10:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    // State 11 is written after a successful consume, so only delivery remains.
                    case 11:
                        verifyPurchase = purchase;
                        deliver2();
                        finish();
                        break;
                    case 12:
                        verifyPurchase = purchase;
                        consumeForMode(purchase.getDeveloperPayload());
                        break;
                    case 13://直接走verify流程
                        verifyPurchase(purchase, true, true);
                        break;
                    case 96125487:
                        if (StringUtil.isEmpty(phoneNumber)) {
                            verifyPurchase(purchase, false, false);
                        } else {
                            verifyPurchase(purchase, false, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Needs the SKU details returned by the inventory query. Without them, nothing is requested,
     * and the screen stays open once loading is dismissed.
     */
    private void requestCreateOrder(Inventory inventory) {
        SkuDetails skuDetails = inventory.getSkuDetails(packageName.toLowerCase());
        if (skuDetails != null) {
            String params = "";
            // Only phone-number tags send codeBean; tags 16 and 21 pass null.
            if (3 == tag || 5 == tag) {
                params = PurchaseUrlBuilder.buildCreateOrderParams(userId + "", packageName, skuDetails, codeBean, is_renew, iClientInstance);
            } else if (16 == tag || 21 == tag) {
                params = PurchaseUrlBuilder.buildCreateOrderParams(userId + "", packageName, skuDetails, null, is_renew, iClientInstance);
            }
            // The reply comes back as the create-order broadcast, which calls onOrderCreated.
            iClientInstance.CommonRestCall(0L, 21, params, "/billing/gpiab/createOrder", 0L);
        } else {
            Logger.log(TAG, "createOrder() skuDetails null");
        }
    }

    // Records the purchase locally and asks the server to verify it.
    private void verifyPurchase(Purchase purchase, boolean isNew, boolean normal) {
        // The SKU is upper-cased for AppDataManager and ProductCatalog, while provisionPurchase
        // compares the lower-case SKU as Play reports it.
        String sku = purchase.getSku().toUpperCase();
        AppDataManager.getInstance().payLoad = purchase.getDeveloperPayload();
        AppDataManager.getInstance().productId = sku;
        AppDataManager.getInstance().verifyingPurchase = true;
        verifyPurchase = purchase;
        String params = PurchaseUrlBuilder.buildVerifyParams(userId + "", purchase, iClientInstance);

        // Provisioning runs before the REST call so the local row exists by the time the verify
        // broadcast arrives. normal=false skips every row insert in provisionPurchase.
        provisionPurchase(purchase, params, isNew, normal);

        long productId = new ProductCatalog().getProductId(sku);
        // The reply comes back as the verify broadcast, which either delivers (tag 16) or
        // consumes.
        iClientInstance.CommonRestCall(productId, 22, params, "/billing/gpiab/verifyPurchaseData", 0L);
    }

    /**
     * Asks the server to deliver verifyPurchase, and does nothing but log when no purchase has
     * been seen.
     */
    private void deliver2() {
        if (verifyPurchase != null) {
            // 此时需要把本地保存或内存的临时标志Deliver过
            AppDataManager.getInstance().deliveringPurchase = true;
            String params = PurchaseUrlBuilder.buildDeliverParams(userId + "",
                    verifyPurchase, iClientInstance);
            // Looks up the product by packageName as given, whereas verifyPurchase looks it up by
            // the upper-cased SKU.
            long productId = new ProductCatalog().getProductId(packageName);
            iClientInstance.CommonRestCall(productId, 23, params, "/billing/gpiab/deliver", 0L);
        } else {
            Logger.log(TAG, "deliver() verifyPurchase null");
        }
    }

    /**
     * Rebuilds a purchase from a saved table row and asks for delivery again. It needs both extra5
     * and extra6 to be non-empty.
     */
    private void deliverSavedPurchase(PurchaseInfo purchaseInfo) {
        if (purchaseInfo != null && !StringUtil.isEmpty(purchaseInfo.extra5)
                && !StringUtil.isEmpty(purchaseInfo.extra6)) {
            try {
                AppDataManager.getInstance().payLoad = purchaseInfo.payId;
                AppDataManager.getInstance().productId = packageName;
                // extra5 is parsed as the purchase JSON and extra6 is used as its signature. A
                // parse failure only prints the stack trace, and nothing is sent.
                Purchase purchase = new Purchase("inapp", purchaseInfo.extra5,
                        purchaseInfo.extra6);

                // 此时需要把本地保存或内存的临时标志Deliver过
                AppDataManager.getInstance().deliveringPurchase = true;
                String params = PurchaseUrlBuilder.buildDeliverParams(userId + "",
                        purchase, iClientInstance);
                long productId = new ProductCatalog().getProductId(packageName);
                // Uses REST call type 26 on the same deliver path that deliver2 uses with type 23.
                iClientInstance.CommonRestCall(productId, 26, params, "/billing/gpiab/deliver", 0L);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger.log(TAG, "deliver params null from last time");
        }

    }

    /**
     * Storing the payload in responseURL is what lets isPurchaseVerified accept the matching
     * purchase and lets reportPurchaseFailed name the order.
     */
    private void onOrderCreated(String developerPayload) {
        responseURL = developerPayload;
        if (16 == tag || 21 == tag) {
            startBuyPhoneNumber(developerPayload);
        } else if (3 == tag || 5 == tag) {
            startBuyPhoneNumber(developerPayload);
        }
    }

    /**
     * Launches the Play purchase flow for packageName with the server payload, after first
     * recording the order locally.
     */
    private void startBuyPhoneNumber(String developerPayload) {
        Logger.log(TAG, "start buy phone number in google pay");

        // We will be notified of completion via mPurchaseFinishedListener
        PurchaseTableOperation.insertAndroidPayPurchase(developerPayload, "", "",
                13, packageName, receiver_user_id, "", this);
        // 10001 is the request code the helper matches in handleActivityResult before calling
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(this, packageName.toLowerCase(), 10001,
                mPurchaseFinishedListener,
                developerPayload);
    }

    /**
     * Tags 3, 5, 16 and 21 all consume; any other tag does nothing.
     */
    private void consumeForMode(String developerPayload) {
        if (16 == tag) {
            consumePurchase(developerPayload);
        } else if (3 == tag || 5 == tag) {
            consumePurchase(developerPayload);
        } else if (21 == tag) {
            consumePurchase(developerPayload);
        }
    }

    private void consumePurchase(String developerPayload) {
        if (mHelper != null) {
            // After onDestroy has set mHelper to null, nothing is consumed.
            mHelper.consumeAsync(verifyPurchase, mConsumeFinishedListener);
        }
    }

    /**
     * Empty until a create-order reply arrives. In resumed flows it stays empty, so
     * reportPurchaseFailed sends nothing.
     */
    private String responseURL = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            // The helper only claims results for its own purchase request; other results go to the
            // superclass. Once mHelper is null, results are dropped.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }


    }

    /**
     * Accepts a purchase only if its developer payload matches the order created by the server.
     */
    boolean isPurchaseVerified(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        // Emptiness is checked first, so an empty payload fails even when responseURL is also
        // empty.
        return !StringUtil.isEmpty(payload) && payload.equals(responseURL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // Disposing and nulling the helper makes any late billing callback hit its null guard and
        // return.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        unregisterReceiver(broadcastReceiver);
        // Sends delivery again only for a normal buy that reached a purchase but never started
        // delivery in this screen.
        if (isNormalBuy && verifyPurchase != null && !AppDataManager.getInstance().deliveringPurchase) {
            //只在正常流程
            PurchaseInfo purchaseInfo = PurchaseTableOperation.findPurchaseByPayIdAndProduct(this,
                    packageName, verifyPurchase.getDeveloperPayload());
            // Only rows in state 10 or 11 are delivered from here; other states wait for the next
            // inventory check.
            if (purchaseInfo != null && (10 == purchaseInfo.checkState
                    || 11 == purchaseInfo.checkState)) {
                Logger.log(TAG, "deliver in onDestory");
                deliverSavedPurchase(purchaseInfo);
            }
        }
        hasRunActivity = false;
    }

    public void isCancelled() {

    }

    /**
     * Maps the busy flag onto the shared loading indicator.
     */
    void setBusy(boolean busy) {
        if (busy) {
            showLoading();
        } else {
            dismissLoading();
        }
    }

    /**
     * Logs the message, shows it in a dialog and dismisses loading; once the dialog is
     * acknowledged, the activity finishes.
     */
    void showError(String error) {
        Logger.log(TAG, "**** TrivialDrive Error: " + error);
        showErrorDialog("Error: " + error);
        dismissLoading();
    }

    void showErrorDialog(String error) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setPayActivity(this);
        messageDialog.setTitle(R.string.warning);
        messageDialog.setMessage(error);
        // The only button finishes the activity, so every error path closes the screen after the
        // user confirms.
        messageDialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messageDialog.show();
        dismissLoading();
    }

    /**
     * Only reports when an order was created in this screen, because responseURL is empty
     * otherwise.
     */
    private void reportPurchaseFailed(String errCode) {
        if (!StringUtil.isEmpty(responseURL)) {
            String params = PurchaseUrlBuilder.buildPurchaseFailedParams(userId + "", responseURL,
                    errCode, iClientInstance);
            iClientInstance.CommonRestCall(0L, 24, params, "/billing/gpiab/purchaseFailed", 0L);
        }
    }


    /**
     * Records a verified-pending purchase locally in state 96125487, the state the check methods
     * use to verify again. PAYLOAD_FROM_SERVER receives the verify params built in verifyPurchase.
     * A SKU that is in none of the three groups writes nothing.
     */
    private void provisionPurchase(Purchase purchase, String PAYLOAD_FROM_SERVER, boolean isNew,
                                   boolean normal) {
        Logger.log(TAG, "purchase successful");
        String productIde = purchase.getSku();
        if (productIde.equals(CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT)) {
            Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
            isCancelled();

            if (normal) {
                PurchaseTableOperation.insertAndroidPayPurchase(purchase.getDeveloperPayload(), purchase.getOriginalJson(),
                        purchase.getSignature(), 96125487, packageName,
                        receiver_user_id,
                        PAYLOAD_FROM_SERVER, this);
            }


        } else if (productIde.equals(CM_AND_IAP_NEW_CALLINGPLAN_01)
                || productIde.equals(CM_AND_IAP_CALLINGPLAN_06)
                || productIde.equals(CM_AND_IAP_NEW_CALLINGPLAN_06)
                || productIde.equals(CM_AND_IAP_CALLINGPLAN_11)
                || productIde.equals(CM_AND_NEWCALLINGPLAN_04)
                || productIde.equals(CM_AND_NEWCALLINGPLAN_03)
                || productIde.equals(CM_AND_NEWCALLINGPLAN_02)
                || productIde.equals(CM_AND_NEWCALLINGPLAN_01)
                || productIde.equals(CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE)
                || productIde.equals(CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE)) {
            // A phone record is written only for a new purchase made for the owner. A purchase
            // with a receiver, or a resumed one, skips it.
            if (StringUtil.isEmpty(receiver_user_id) && isNew) {
                PrivateNumberUtils.insertPhoneRecord(String.valueOf(AppDataManager.getInstance().getOwnerId()), codeBean, 0L,
                        packageName, purchase.getDeveloperPayload(), 5, null, 0, 5, is_renew);
            }

            if (normal) {
                PurchaseTableOperation.insertAndroidPayPurchase(purchase.getDeveloperPayload(), purchase.getOriginalJson(),
                        purchase.getSignature(), 96125487, packageName,
                        receiver_user_id,
                        PAYLOAD_FROM_SERVER, this);
            }

        } else if (productIde.equals(CM_AND_IAP_BASIC_VAULT)
                || productIde.equals(CM_AND_IAP_PREMIUM_VAULT)
                || productIde.equals(CM_AND_IAP_SUPER_VAULT)) {
            if (normal) {
                PurchaseTableOperation.insertAndroidPayPurchase(purchase.getDeveloperPayload(), purchase.getOriginalJson(),
                        purchase.getSignature(), 96125487, packageName,
                        receiver_user_id,
                        PAYLOAD_FROM_SERVER, this);
            }
        }
    }
}
