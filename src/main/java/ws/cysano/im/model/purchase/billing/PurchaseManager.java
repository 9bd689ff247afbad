/*
 * Replays purchases that a local table still marks as unfinished, reporting them to the client
 * instance so the server can complete them. finishPendingPurchase handles Alipay and PayPal
 * records. checkUnfinishedAndroidPay handles Google Play records and picks an action from the
 * stored check state. Flags on the AppDataManager singleton are checked first, so a flow or
 * request already in progress is not started again. Product names are mapped to server IDs through
 * ProductCatalog.
 */
package ws.cysano.im.model.purchase.billing;

import android.content.Context;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing.InAppBillingManager;
import ws.cysano.im.model.billing.Purchase;
import ws.cysano.im.model.billing.PurchaseUrlBuilder;
import ws.cysano.im.model.purchase.PurchaseInfo;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

public class PurchaseManager {
	/**
	 * Records without a ticket are left untouched, and a record with no type is treated as PayPal.
	 * Types other than alipay and paypal fall through and do nothing.
	 */
	public static void finishPendingPurchase(Context activity) {
		PurchaseInfo pi = PurchaseTableOperation.getPendingPurchase(activity);
		if (pi == null) {
			return;
		}

		if (StringUtil.isEmpty(pi.ticket)) {
			return;
		}

		if (StringUtil.isEmpty(pi.type)) {
			pi.type = "paypal";
		}
		
		if (pi.type.equals("alipay")) {
			if (StringUtil.isEmpty(pi.productId) || StringUtil.isEmpty(pi.alipayPayId)) {
				return;
			}

			Logger.info("PurchaseHelper", "checkToFinishPurchase: NotifyAlixpayPurchaseResult. productId:" + pi.productId + " tradeNo:" + pi.alipayPayId);
			// The nine premium-feature and vault product names are reported with 0 in the second
			// argument and every other product with 1; the other arguments are the same for both.
			if (pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || pi.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") ||
					pi.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") || pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") ||
					pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") ||
					pi.productId.equals("CM_AND_IAP_BASIC_VAULT") || pi.productId.equals("CM_AND_IAP_STANDARD_VAULT") ||
					pi.productId.equals("CM_AND_IAP_PREMIUM_VAULT") || pi.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
				Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new ProductCatalog().getProductId(pi.productId), 0, pi.ticket, 9000L, pi.alipayPayId);
			} else {
				Jucore.getInstance().getClientInstance().NotifyAlixpayPurchaseResult(new ProductCatalog().getProductId(pi.productId), 1, pi.ticket, 9000L, pi.alipayPayId);
			}
			return;
		}

		if (pi.type.equals("paypal")) {
			// A PayPal flow already running stops the replay here.
			if (AppDataManager.peekInstance().paypalInProcess) {
				return;
			}

			AppDataManager.peekInstance().paypalPayInfo = pi.paypalPayId;
			AppDataManager.peekInstance().paypalProductId = pi.productId;
			Logger.info("PurchaseHelper", "checkToFinishPurchase: NotifyPaypalPurchaseResult. productId:" + pi.productId);
			// Same nine products as the Alipay branch: these send 0 with an empty transaction
			// string, and others send 3 with the stored transactionId.
			if (pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES") || pi.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") ||
					pi.productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") || pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1") ||
					pi.productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") ||
					pi.productId.equals("CM_AND_IAP_BASIC_VAULT") || pi.productId.equals("CM_AND_IAP_STANDARD_VAULT") ||
					pi.productId.equals("CM_AND_IAP_PREMIUM_VAULT") || pi.productId.equals("CM_AND_IAP_SUPER_VAULT")) {
				Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new ProductCatalog().getProductId(pi.productId), 0, pi.ticket,2, 0, "");
			} else {
				Jucore.getInstance().getClientInstance().NotifyPaypalPurchaseResult(new ProductCatalog().getProductId(pi.productId), 3, pi.ticket,2, 0, pi.transactionId);
			}
			return; 
		}


	}

	/**
	 * Resumes an unfinished Google Play purchase according to its stored status.
	 */
	public static void checkUnfinishedAndroidPay(Context context) {
		// Skipped while the Google Play purchase screen is active, so the replay does not run
		// alongside it.
		if(AndroidPayMainActivity.hasRunActivity) {
			Logger.info("checkUnfinishAndroidPayPurchase", "In android pay activity");
			return;
		}
		PurchaseInfo pi = PurchaseTableOperation.getPendingAndroidPayPurchase(context);

		if (pi == null) {
			return;
		}

		// Records without a payId are skipped.
		if (StringUtil.isEmpty(pi.payId)) {
			return;
		}
		int status = pi.checkState;
		Logger.info("checkUnfinishAndroidPayPurchase", "*** start ! status = " + status + " payid = " + pi.payId);
		// The stored checkState selects the step: 13 restarts the billing flow, 96125487 asks the
		// server to verify, and 10 or 11 ask it to deliver. Any other value does nothing.
		switch (status) {
		case 13:
			InAppBillingManager inAppManager = InAppBillingManager.getInstance();
			// start(pi) runs before startSetup, so the manager holds the record when setup begins.
			// An active manager means a flow is already running, and only a log line is written.
			if (!inAppManager.active) {
				inAppManager.start(pi);
				inAppManager.startSetup();
				AnalyticsReporter.sendEvent(context,"Purchase","Android_Pay_Ex_Buy",pi.payId,0L);
			} else {
				Logger.info("checkUnfinishAndroidPayPurchase", "ex android pay in process");
			}
			break;
		case 96125487:
			// Both stored extras are required for the verify and deliver steps; if either is empty
			// the record waits for a later call.
			if (StringUtil.isEmpty(pi.extra6) || StringUtil.isEmpty(pi.extra5) ) {
				break;
			}
			if (!AppDataManager.peekInstance().verifyingPurchase) {
				Logger.info("checkUnfinishAndroidPayPurchase", "waiting check " + pi.extra5);
				AppDataManager.peekInstance().payLoad = pi.payId;
				AppDataManager.peekInstance().productId = pi.productId;
				// The flag is raised before CommonRestCall, so a second call of this method while
				// the request is out is skipped. Command 25 goes with the verify path and 26 with
				// the deliver path below.
				AppDataManager.peekInstance().verifyingPurchase = true;
				Jucore.getInstance().getClientInstance().CommonRestCall(new ProductCatalog().getProductId(pi.productId), 25, pi.ticket, "/billing/gpiab/verifyPurchaseData", 0L);
			}
			break;
		case 10:
		case 11:
			if (StringUtil.isEmpty(pi.extra6) || StringUtil.isEmpty(pi.extra5) ) {
				break;
			}
			if (AppDataManager.peekInstance().deliveringPurchase) {
				break;
			}
			Logger.info("checkUnfinishAndroidPayPurchase", "purchase status = " + status + " " + pi.extra5);
			IClientInstance client = Jucore.getInstance().getClientInstance();
			Purchase purchase = null;
			try {
				// Builds the purchase from the two stored extras. Bad JSON leaves purchase null,
				// so no request is sent and deliveringPurchase stays false, letting a later call
				// try again.
				purchase = new Purchase("inapp",pi.extra5, pi.extra6);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (null != purchase) {
				AppDataManager.peekInstance().payLoad = pi.payId;
				AppDataManager.peekInstance().productId = pi.productId;
				AppDataManager.peekInstance().deliveringPurchase = true;
				// The deliver parameters are built from the current user ID, the rebuilt purchase
				// and the client instance.
				String params = PurchaseUrlBuilder.buildDeliverParams("" + AppDataManager.peekInstance().getOrCreateUserSettings().userId, purchase, client);
				client.CommonRestCall(new ProductCatalog().getProductId(pi.productId), 26, params, "/billing/gpiab/deliver", 0L);
			}
			break;
		default:
			break;
		}
	}
}
