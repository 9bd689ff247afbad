/*
 * Receives the results of tagged REST calls and turns each into local effects: broadcasts limited
 * to the app's own package, messages to a shared UI handler, writes to settings and to the
 * purchase and private-number tables, and follow-up requests for the balance or number list.
 * OnCommonRestCallResponse is the single entry point; it picks a handler by tag, and nearly every
 * handler checks for a null result, parses the string with CommonRestCBDataParser and reports
 * errCode and related fields. The purchase handlers share state through the AppDataManager
 * singleton: payLoad, productId and commandTag describe the purchase in progress, and
 * deliveringPurchase and verifyingPurchase mark pending steps. The flow is create order (tag 21),
 * then verify (22, or 25 on alarm retry), then deliver (23, or 26). Verify leaves payLoad and
 * productId in place when online, and deliver clears them. UI messages are only sent after
 * registHandler has stored a handler.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.PurchaseSuccessReporter;
import ws.cysano.im.analytics.AdInfo;
import ws.cysano.im.model.billing.InAppBillingManager;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.billing2.CouponList;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.profile.ProfileItem;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.virtual_number.gift.FreeChanceManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

/**
 * The only field it holds is the static uiHandler, so every instance routes UI messages to the
 * same handler and any instance can be used to dispatch responses.
 */
public class CommonRestCallback {

	public static final String TAG = "CommonRestCallback";
	/**
	 * Static, so the last handler registered through any instance wins. While it is null, the
	 * purchase handlers skip their UI messages but still do their database and analytics work.
	 */
	public static Handler uiHandler;

	/**
	 * Replaces the shared handler for all instances, not just this one. Passing null turns UI
	 * messages off again.
	 */
	public void registHandler(Handler handler) {
		uiHandler = handler;
	}

	/**
	 * Maps the numeric tag of a finished REST call to its handler. Tags 1 and 3 go to the same
	 * handler, which branches on the tag. The pairs 22/25 and 23/26 share a handler and differ
	 * only in the isOnLine flag. The value each handler returns is dropped, so the caller gets
	 * true whatever happened, including a null result or an unknown tag.
	 */
	public boolean OnCommonRestCallResponse(long requestId, int tag,
			String result, int resultLen) {
		switch (tag) {
		// Tag 1 asks about a friend's premium state and tag 3 about the user's own. Both are
		// parsed the same way, and OnQueryFriendProductPurchasedResponse uses the tag to choose
		// what to persist and which broadcast to send.
		case 1:
			Logger.debug("QueryFriendProductPurchased",
					"query friend primium result");
			OnQueryFriendProductPurchasedResponse(requestId, tag, result,
					resultLen);
			break;
		case 2:
			Logger.debug("OnExtendCallPlanResponse", "ExtendCallPlan result");
			OnExtendCallPlanResponse(requestId, tag, result, resultLen);
			break;
		case 3:
			Logger.debug("QueryFriendProductPurchased",
					"query my primium result");
			OnQueryFriendProductPurchasedResponse(requestId, tag, result,
					resultLen);
			break;
		case 4:
			Logger.debug("OnSetupSuperPassword", "SetupSuperPassword result");
			OnSetupSuperPassword(requestId, tag, result, resultLen);
			break;
		case 5:
			Logger.debug("OnCancelSetupSuperPassword",
					"CancelSetupSuperPassword result");
			OnCancelSetupSuperPassword(requestId, tag, result, resultLen);
			break;
		case 6:
			Logger.debug("OnCheckSuperPasswordSetup",
					"CheckSuperPasswordSetup result");
			OnCheckSuperPasswordSetup(requestId, tag, result, resultLen);
			break;
		case 7:
			Logger.debug("OnChangeSuperPassword", "ChangeSuperPassword result");
			OnChangeSuperPassword(requestId, tag, result, resultLen);
			break;
		case 8:
			Logger.debug("OnGetSuperPasswordSecureInfo",
					"GetSuperPasswordSecureInfo result");
			OnGetSuperPasswordSecureInfo(requestId, tag, result, resultLen);
			break;
		case 9:
			Logger.debug("OnResetSuperPassword", "ResetSuperPassword result");
			OnResetSuperPassword(requestId, tag, result, resultLen);
			break;
		case 10:
			Logger.debug("OnVeryfyEmailAccount", "VeryfyEmailAccount result");
			OnVeryfyEmailAccount(requestId, tag, result, resultLen);
			break;
		case 11:
			Logger.debug("OngetSecretQuestions", "getSecretQuestions result");
			OnGetSecretQuestions(requestId, tag, result, resultLen);
			break;
		case 12:
			Logger.debug("OncheckEmailConfirmed", "checkEmailConfirmed result");
			OncheckEmailConfirmed(requestId, tag, result, resultLen);
			break;
		case 13:
			Logger.debug("OnIsSecurePasswordSetted", "isSecurePasswordSetted result");
			OnIsSecurePasswordSetted(requestId, tag, result, resultLen);
			break;
		case 14:
			Logger.debug("OnSetSpaceUrl", "SetSpaceUrl result");
			OnSetSpaceUrl(requestId, tag, result, resultLen);
			break;
		case 15:
			Logger.debug("OnGetSpaceUrl", "GetSpaceUrl result");
			OnGetSpaceUrl(requestId, tag, result, resultLen);
			break;
		case 16:
			Logger.debug("OnPaypayRefund", "OnPaypayRefund result");
			OnPaypayRefund(requestId, tag, result, resultLen);
			break;
		case 17:
			Logger.debug("OnsetSecureCookie", "OnsetSecureCookie result");
			OnSetSecureCookie(requestId, tag, result, resultLen);
			break;
		case 18:
			Logger.debug("OnVerifyLoaction", "OnVerifyLoaction result");
			OnverifyLocation(requestId, tag, result, resultLen);
			break;
		case 20:
			Logger.debug("OnRemoveAllCloudPackage",
					"OnRemoveAllCloudPackage result");
			OnRemoveAllCloudPackage(requestId, tag, result, resultLen);
			break;

		// Tags 21 to 26 are the in-app payment steps. Tags 22 and 23 pass isOnLine true. The alarm
		// retries 25 and 26 pass false, which suppresses broadcasts and, for verify, reports to
		// InAppBillingManager instead.
		case 21:
			OnCreateOrder(requestId, tag, result, resultLen);
			break;
		case 22:
			OnVerifyPurchaseData(requestId, tag, result, resultLen, true);
			break;
		case 23:
			OnDeliver(requestId, tag, result, resultLen, true);
			break;
		case 24:
			OnPurchaseFailed(requestId, tag, result, resultLen);
			break;
		case 25:
			Logger.debug(TAG, "COMM_CALL_TAG_VERIFY_PURCHASE_DATA_ALARM");
			OnVerifyPurchaseData(requestId, tag, result, resultLen, false);
			break;
		case 26:
			Logger.debug(TAG, "COMM_CALL_TAG_DELIVER_ALARM");
			OnDeliver(requestId, tag, result, resultLen, false);
			break;
		case 27:
			// Tags 27 to 31 are separate handlers with their own broadcast actions, so receivers
			// of the older super password actions do not get these replies.
			Logger.debug("OnSetupSuperPassword_rewrite",
					"SetupSuperPassword result");
			OnSetupSuperPasswordRewrite(requestId, tag, result, resultLen);
			break;
		case 28:
			Logger.debug("OnLink_email_rewrite", "link email result");
			OnLinkEmailRewrite(requestId, tag, result, resultLen);
			break;
		case 29:
			Logger.debug("change_pass_rewrite", "change_pass result");
			OnChangeSuperPasswordRewrite(requestId, tag, result, resultLen);
			break;
		case 30:
			Logger.debug("OnGetSuperPasswordSecureInfo_Rewrite",
					"GetSuperPasswordSecureInfo_Rewrite result");
			OnGetSuperPasswordSecureInfoRewrite(requestId, tag, result,
					resultLen);
			break;
		case 31:
			Logger.debug("OnResetSuperPassword_rewrite",
					"ResetSuperPassword rewrite result");
			OnResetSuperPasswordRewrite(requestId, tag, result, resultLen);
			break;

		// Tag 32 broadcasts the best coupon found. Tag 33 may only post a one-time notification.
		case 32:
			Logger.debug("comm_call_tag_request_credit_card_discount",
					"COMM_CALL_TAG_REQUEST_CREDIT_CARD_DISCOUNT");
			this.onRequestCreditCardDiscount(requestId, tag, result, resultLen);
			break;
		case 33:
			Logger.debug("comm_call_tag_request_credit_card_discount_8",
					"comm_call_tag_request_credit_card_discount_8");
			this.onRequestCreditCardDiscount8(requestId, tag, result,
					resultLen);
			break;
		case 34:
			Logger.debug("COMM_CALL_TAG_IP2LOC",
					"COMM_CALL_TAG_IP2LOC");
			this.onIp2loc(requestId, tag, result,
					resultLen);
			break;
		case 35:
			Logger.debug("COMM_CALL_TAG_REQUESTTRIALNUMBERINFO",
					"COMM_CALL_TAG_REQUESTTRIALNUMBERINFO");
			this.onTrialInfo(requestId, tag, result,
					resultLen);
			break;
		case 36:
			Logger.debug("COMM_CALL_TAG_REPORT_INSTALL_REFER",
					"COMM_CALL_TAG_REPORT_INSTALL_REFER");
			this.onInstallRefer(requestId, tag, result,
					resultLen);
			break;
		// Any other tag, such as 19 or anything above 36, is ignored without logging and still
		// yields true.
		default:
			break;
		}

		// Always true, so callers cannot tell a failed or unhandled response from a handled one.
		return true;
	}

	/**
	 * In the payment flow the requestId doubles as a product cookie, and this set of twelve values
	 * marks the private-number products. For example, 14 and 24 return true, while 9, 12 and 15 to
	 * 18 return false. OnDeliver tests the premium cookies and the cloud cookies before calling
	 * this, so the order of the else-if chain decides which branch a cookie takes.
	 */
	private boolean isPrivateNumberCmdCookie(long requestId) {
		return (6 == requestId)
				|| (2 == requestId)
				|| (3 == requestId)
				|| (4 == requestId)
				|| (14 == requestId)
				|| (5 == requestId)
				|| (23 == requestId)
				|| (24 == requestId)
				|| (19 == requestId)
				|| (20 == requestId)
				|| (21 == requestId)
				|| (22 == requestId);
	}

	@SuppressWarnings("unused")
	private boolean OnPurchaseFailed(long requestId, int tag, String result,
			int resultLen) {
		if (result == null) {
			Logger.debug("OnPurchaseFailed", "response is null.");
			return false;
		}
		Logger.debug("OnPurchaseFailed", result);
		return true;
	}

	/**
	 * Finishes a purchase after the server answers the deliver request. It reads the shared
	 * payLoad and productId and parses the result. An errCode of 0 records status 0 and runs the
	 * success work for the product group chosen by the cookie (premium, cloud or private number).
	 * Any other code records status 12 and runs the failure work, but only if the purchase table
	 * holds an order for the payload. It then writes the status into the purchase table and clears
	 * the shared purchase fields. It returns false only for a null result.
	 */
	private boolean OnDeliver(long requestId, int tag, String result,
			int resultLen, boolean isOnLine) {

		// On a null result only deliveringPurchase is reset. payLoad and productId keep their
		// values, whereas the normal path below blanks them.
		if (result == null) {
			Logger.debug("OnDeliver", "response is null.");
			AppDataManager.getInstance().deliveringPurchase = false;
			return false;
		}

		Logger.debug("OnDeliver", result);
		long cookie = requestId;
		Context ctx = AppDataManager.getInstance().getContext();

		String localPayLoad = "";
		String productID = "";
		// Both branches read the same shared fields. isOnLine only changes whether broadcasts are
		// sent further down.
		if (isOnLine) {
			localPayLoad = AppDataManager.getInstance().payLoad;
			productID = AppDataManager.getInstance().productId;
		} else {
			// alarm retry
			localPayLoad = AppDataManager.getInstance().payLoad;
			productID = AppDataManager.getInstance().productId;
		}

		// The starting value -1 is always replaced, by 0 on success or 12 on failure, before it is
		// stored in the purchase table.
		int status = -1;
		ProductCatalog product = new ProductCatalog();
		// Only errCode decides success here. The private-number branch also takes
		// developerPayload, couponId and callPlanId from the parsed response.
		CommonRestDeliverRespone parseBs = new CommonRestCBDataParser()
				.ParseDeliverCommonResponse(result);
		if (parseBs.errCode == 0) {
			status = 0;
			// Premium cookies. The UI message uses what 21000 with arg1 102 for success (failure
			// paths use 104) and carries the product code for the cookie as obj. The steps that
			// follow send a notice, unlock the purchased product, refresh the premium state and
			// report the price in cents to analytics.
			if (9 == cookie
					|| 9 == cookie
					|| 12 == cookie) {
				if (uiHandler != null) {
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = product.getProductCodeById(cookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				SecretaryNotifier.sendPremiumNotice(ctx);

				product.openAdvancedVersion(ctx, productID);

				FileUtil.refreshPremiumState(ctx);
				AnalyticsReporter.sendEvent(ctx, "Purchase",
						"purchase_advance_version_buy_success_payway_androidpay",
						cookie + "",
						product.getPlanPriceCents(ctx, product.getProductCodeById(cookie)));
			} else if (15 == cookie
					|| 16 == cookie
					|| 17 == cookie
					|| 18 == cookie) {

				if (uiHandler != null) {
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = new ProductCatalog().getProductCodeById(cookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				// Fire-and-forget. Any exception from the native call is logged and swallowed
				// inside getMyBalance, so the rest of the delivery still runs.
				getMyBalance();
				if (!StringUtil.isEmpty(productID)) {
					CloudPackageSettings.setVaultType(ctx, productID);
				}

				AnalyticsReporter.sendEvent(ctx, "Purchase",
						"purchase_cloud_buy_success_payway_androidpay",
						cookie + "",
						product.getPlanPriceCents(ctx, product.getProductCodeById(cookie)));

			} else if (isPrivateNumberCmdCookie(cookie)) {

				Intent orderIntent = new Intent(
						"ws.cysano.im.model.constant.GET_ORDER_RESULT");
				orderIntent.setPackage(ctx.getPackageName());
				orderIntent.putExtra("result", true);
				// The cookie is cast to int for the extra. Cookies in this set are at most 24, so
				// the cast keeps the exact value.
				orderIntent.putExtra("cmdCookie", (int) cookie);
				orderIntent
						.putExtra("command_tag", AppDataManager.getInstance().commandTag);
				orderIntent.putExtra("productId", productID);
				orderIntent.putExtra("paymentId", parseBs.developerPayload);
				orderIntent.putExtra("coupon", parseBs.couponId);
				orderIntent.putExtra("callPlanId", parseBs.callPlanId);

				// Looks up the number bought under the server-returned developerPayload for the
				// current user. The result then selects the first matching PhoneBean. If no phone
				// is found, the status update inside the if block is skipped, but the
				// unconditional update further down still runs.
				String privateNumberID = PrivateNumberTableOperation
						.queryPhoneNumberByTradeNo(
								String.valueOf(AppDataManager.getInstance().getUserId()),
								-1,
								productID,
								parseBs.developerPayload,
								5);

				PhoneBean privatePhone = PrivateNumberTableOperation
						.getFirstPhoneBean(String.valueOf(AppDataManager.getInstance().getUserId()),
								privateNumberID);
				Logger.debug("ap", "OnDeliver phone:" + (privatePhone == null));
				if (privatePhone != null) {
					PrivateNumberTableOperation.updatePhoneStatus(
							String.valueOf(AppDataManager.getInstance().getUserId()), -1, 0,
							parseBs.callPlanId, "" + parseBs.couponId,
							productID, localPayLoad,
							5);

					// Splits the stored number at eight characters. For example, "1234567890"
					// gives start "12345678" and end "90". substring(0, 8) throws
					// StringIndexOutOfBoundsException if phoneNumber has fewer than eight
					// characters.
					String start = privatePhone.phoneNumber.substring(0, 8);
					String end = privatePhone.phoneNumber.substring(start
							.length());

					Logger.debug("CommonRestCallback", "start=" + start + ", end="
							+ end);

					end += AppDataManager.getInstance().commandTag;
					Logger.debug("CommonRestCallback", "commandTag="
							+ AppDataManager.getInstance().commandTag);

					// Asks the native layer for the private-number list again with cookie 0 and
					// tag 0, so the refreshed list reflects the delivered number. It is only
					// requested when a matching phone was found.
					getMyPhoneNumberList(0, 0);

				}
				PrivateNumberTableOperation.updateGetNumberTimeByTradeNo(
						String.valueOf(AppDataManager.getInstance().getUserId()), productID,
						localPayLoad);

				AnalyticsReporter.sendEvent(ctx, "Purchase",
						"purchase_buy_success_payway_androidpay", cookie + "",
						product.getPlanPriceCents(ctx, product.getProductCodeById(cookie)));

				// Reports the cookie as both the item label and the numeric value, after the
				// analytics event above.
				PurchaseSuccessReporter.trackPurchaseSuccess("androidpay", cookie + "",
						cookie);

				// 0 marks a delivered order. The failure branches below send 3.
				orderIntent.putExtra("orderStatus", 0);
				// Runs whether or not a PhoneBean was found, with the same arguments as the call
				// inside the if block. Its boolean result is only logged.
				boolean isUpdate = PrivateNumberTableOperation
						.updatePhoneStatus(
								String.valueOf(AppDataManager.getInstance().getUserId()),
								-1,
								0,
								parseBs.callPlanId,
								"" + parseBs.couponId,
								productID,
								localPayLoad,
								5);
				Logger.debug("CommonRestCallback", AppDataManager.getInstance().getUserId()
						+ ", --isUpdate:" + isUpdate);
				if (isOnLine) {
					AppDataManager.getInstance().getContext()
							.sendBroadcast(orderIntent);
				}

				// Deletes the trade record for this product and payload after its status has been
				// written above. It runs online and offline.
				PrivateNumberTableOperation.deleteTradeNo(productID,
						localPayLoad);

				// Tells package-details screens to refresh. It carries result true and the current
				// commandTag, and is only broadcast when online.
				Intent committeListIntent = new Intent(
						"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
				committeListIntent.setPackage(ctx.getPackageName());
				committeListIntent.putExtra("result", true);
				committeListIntent.putExtra("command_tag",
						AppDataManager.getInstance().commandTag);
				if (isOnLine) {
					AppDataManager.getInstance().getContext()
							.sendBroadcast(committeListIntent);
				}
				getMyBalance();
			}

		} else {
			// Failure work depends on findOrder. If the purchase table has no order for this
			// payload, the branch only logs, but status 12 is still written by the update after
			// the if/else.
			status = 12;
			if (PurchaseTableOperation.findOrder(AppDataManager.getInstance().getContext(),
					localPayLoad) == null) {
				Logger.debug("AP", "ap receipt error");
			} else {
				// Only cookie 12 takes the premium failure path. A failed cookie 9 gets no UI
				// message and no flag reset, only the status write below.
				if (12 == cookie) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(cookie);
						msg.arg1 = 104;
						uiHandler.sendMessage(msg);
					}

					// Clears the extended premium flag that a provisional unlock may have set,
					// then refreshes the premium state so the UI reflects the loss.
					PremiumFeatures.setFeaturePurchased(false, ctx,
							"NewPremiunExtFeatursPurchase");
					FileUtil.refreshPremiumState(ctx);
					AnalyticsReporter.sendEvent(ctx, "Purchase Error",
							"purchase_buy_advanced_fail_payway_androidpay",
							cookie + "", 0);
				} else if (15 == cookie
						|| 16 == cookie
						|| 17 == cookie
						|| 18 == cookie) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(cookie);
						msg.arg1 = 104;
						uiHandler.sendMessage(msg);
					}

					AnalyticsReporter.sendEvent(ctx, "Purchase Error",
							"purchase_buy_cloud_fail_payway_androidpay",
							cookie + "", 0);
				} else if (isPrivateNumberCmdCookie(cookie)) {
					Intent orderIntent = new Intent(
							"ws.cysano.im.model.constant.GET_ORDER_RESULT");
					orderIntent.setPackage(AppDataManager.getInstance().getContext()
							.getPackageName());
					orderIntent.putExtra("cmdCookie", (int) cookie);
					orderIntent.putExtra("command_tag",
							AppDataManager.getInstance().commandTag);
					orderIntent
							.putExtra("orderStatus", 3);
					orderIntent.putExtra("callPlanId", parseBs.callPlanId);

					if (!StringUtil.isEmpty(localPayLoad)
							&& !StringUtil.isEmpty(productID)) {
						orderIntent.putExtra("productId", productID);
						orderIntent.putExtra("paymentId", localPayLoad);
						PrivateNumberTableOperation.updatePhoneStatus(
								String.valueOf(AppDataManager.getInstance().getUserId()), -1,
								3, parseBs.callPlanId,
								"",
								productID,
								localPayLoad,
								5);
						PrivateNumberTableOperation.deleteTradeNo(productID,
								localPayLoad);
					}

					if (isOnLine) {
						AppDataManager.getInstance().getContext()
								.sendBroadcast(orderIntent);
					}

					// Unlike the success path, this package-details intent carries no command_tag.
					Intent committeListIntent = new Intent(
							"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
					committeListIntent.setPackage(AppDataManager.getInstance().getContext()
							.getPackageName());
					committeListIntent.putExtra("result", true);
					if (isOnLine) {
						AppDataManager.getInstance().getContext()
								.sendBroadcast(committeListIntent);
					}
					AnalyticsReporter.sendEvent(ctx, "Purchase Error",
							"purchase_buy_phone_fail_payway_androidpay",
							cookie + "", 0);
				}

			}

		}

		// The purchase row is found by the payload and by the product code mapped from the cookie.
		// For example, cookie 15 maps to its cloud product code and gets status 0 or 12. An empty
		// payload skips the write.
		if (!StringUtil.isEmpty(localPayLoad)) {
			PurchaseTableOperation.updateCheckStateByPayIdAndProduct(localPayLoad,
					new ProductCatalog().getProductCodeById(cookie), status,
					ctx);
		}

		// Cleared on every non-null path, after success or failure, so a later verify or deliver
		// callback does not pick up this purchase's payload or product.
		AppDataManager.getInstance().payLoad = "";
		AppDataManager.getInstance().productId = "";
		AppDataManager.getInstance().deliveringPurchase = false;
		return true;
	}

	/**
	 * Wraps the native list request. Exceptions are printed and logged, not rethrown, so callers
	 * such as OnDeliver continue.
	 */
	private void getMyPhoneNumberList(long requestId, int command_tag) {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(requestId,
					command_tag);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Requests the balance with cookie 0 and tag 0. Failures are only logged.
	 */
	private void getMyBalance() {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Handles the server's check of purchase data, between create order and deliver. Online, the
	 * result goes out as the ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA broadcast. Offline (alarm
	 * retry) it goes to InAppBillingManager.onVerifyFinished instead. Status 10 or 4 is written to
	 * the purchase table by payload and product code. A failed check also undoes premium or cloud
	 * UI state, or marks the private-number order failed, when the order exists locally.
	 * verifyingPurchase is cleared on every path.
	 */
	private boolean OnVerifyPurchaseData(long requestId, int tag,
			String result, int resultLen, boolean isOnLine) {

		// A null result is reported as errCode -1 with an empty payload. Online that is a
		// broadcast, offline onVerifyFinished(false, ""). payLoad and productId are left
		// untouched.
		if (result == null) {
			Logger.debug("OnVerifyPurchaseData", "response is null.");

			AppDataManager.getInstance().verifyingPurchase = false;

			Intent intent = new Intent(
					"ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
			intent.putExtra("extra_reson", "");
			intent.putExtra("errCode", -1);
			intent.putExtra(
					"extra_android_pay_create_order_developerload", "");
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());

			if (isOnLine) {
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
			} else {

				InAppBillingManager.getInstance().onVerifyFinished(false,
						"");
			}

			return false;
		}
		Logger.debug("OnVerifyPurchaseData", result);
		String localPayLoad = "";
		String productID = "";
		if (isOnLine) {
			localPayLoad = AppDataManager.getInstance().payLoad;
			productID = AppDataManager.getInstance().productId;
		} else {
			// alarm retry
			localPayLoad = AppDataManager.getInstance().payLoad;
			productID = AppDataManager.getInstance().productId;
		}

		Context ctx = AppDataManager.getInstance().getContext();

		// verified: 10, failed: 4
		int status = -1;
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonRestVerifyPurchaseDataRespone parseBs = parser
				.ParseVerifyPurchaseDataCommonResponse(result);
		// Only errCode 0 counts as verified. Any other code, whatever errReason says, takes the
		// failure work below.
		if (parseBs.errCode == 0) {
			status = 10;
		} else {
			status = 4;
			// Reads AppDataManager.payLoad directly instead of localPayLoad. The two hold the same
			// value at this point, since localPayLoad was copied from it above.
			if (PurchaseTableOperation.findOrder(AppDataManager.getInstance().getContext(),
					AppDataManager.getInstance().payLoad) == null) {
				Logger.debug("AP", "ap receipt error");
			} else {
				// Same cookie groups as OnDeliver, keyed here by requestId. Premium 12 gets UI
				// code 104 and its extended flag reset, cloud 15 to 18 get UI code 104 only, and
				// private numbers get an order failure.
				if (12 == requestId) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog()
								.getProductCodeById(requestId);
						msg.arg1 = 104;
						uiHandler.sendMessage(msg);
					}

					PremiumFeatures.setFeaturePurchased(false, ctx,
							"NewPremiunExtFeatursPurchase");
					FileUtil.refreshPremiumState(ctx);

				} else if (15 == requestId
						|| 16 == requestId
						|| 17 == requestId
						|| 18 == requestId) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog()
								.getProductCodeById(requestId);
						msg.arg1 = 104;
						uiHandler.sendMessage(msg);
					}
				} else if (isPrivateNumberCmdCookie(requestId)) {
					// Private-number failure at the verify step. callPlanId is sent as 0 because
					// no plan exists yet. The update and trade deletion still require both the
					// payload and the productId to be non-empty.
					Intent orderIntent = new Intent(
							"ws.cysano.im.model.constant.GET_ORDER_RESULT");
					orderIntent.setPackage(AppDataManager.getInstance().getContext()
							.getPackageName());
					orderIntent.putExtra("cmdCookie", (int) requestId);
					orderIntent.putExtra("command_tag",
							AppDataManager.getInstance().commandTag);
					orderIntent
							.putExtra("orderStatus", 3);
					orderIntent.putExtra("callPlanId", 0);

					if (!StringUtil.isEmpty(localPayLoad)
							&& !StringUtil.isEmpty(productID)) {
						orderIntent.putExtra("productId", productID);
						orderIntent.putExtra("paymentId", localPayLoad);
						PrivateNumberTableOperation.updatePhoneStatus(
								String.valueOf(AppDataManager.getInstance().getUserId()), -1,
								3, 0, "",
								productID,
								localPayLoad,
								5);
						PrivateNumberTableOperation.deleteTradeNo(productID,
								localPayLoad);
					}

					// This package-details intent is built here but not broadcast in this method.
					Intent committeListIntent = new Intent(
							"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
					orderIntent.setPackage(AppDataManager.getInstance().getContext()
							.getPackageName());
					committeListIntent.putExtra("result", true);

				}

			}
		}
		if (!StringUtil.isEmpty(localPayLoad)) {
			Logger.debug("CommonRestCallback",
					"OnVerifyPurchaseData localPayLoad = " + localPayLoad
							+ " productID = "
							+ new ProductCatalog().getProductCodeById(
									requestId) + " status = " + status);
			PurchaseTableOperation.updateCheckStateByPayIdAndProduct(localPayLoad,
					new ProductCatalog().getProductCodeById(requestId),
					status, ctx);
		}
		// Only the alarm retry clears payLoad and productId. Online they stay set, because
		// OnDeliver, which reads the same fields, uses them next and clears them itself.
		if (!isOnLine) {
			AppDataManager.getInstance().payLoad = "";
			AppDataManager.getInstance().productId = "";
		}

		AppDataManager.getInstance().verifyingPurchase = false;

		// Receivers read errCode to decide. The developer payload is passed through as the server
		// returned it.
		Intent intent = new Intent(
				"ws.cysano.im.model.constant.ACTION_ANDROID_PAY_VERIFY_PURCHASE_DATA");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		intent.putExtra(
				"extra_android_pay_create_order_developerload",
				parseBs.developerPayload);

		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());

		if (isOnLine) {
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		} else {
			// The first argument is true whenever a response arrived, even when errCode is not 0.
			// Only the null-result path passes false.
			InAppBillingManager.getInstance().onVerifyFinished(true,
					parseBs.developerPayload);
		}

		return true;
	}

	/**
	 * Step one of the payment flow. It only relays the server's answer as an
	 * ACTION_ANDROID_PAY_CREATE_ORDER broadcast with errReason, errCode and developerPayload, and
	 * changes no shared state. A null result is sent as errCode -1 with an empty payload, so
	 * receivers always get one broadcast per call.
	 */
	private boolean OnCreateOrder(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnCreateOrder", "response is null.");
			// 创建订单失败
			Intent intent = new Intent(
					"ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
			intent.putExtra("extra_reson", "");
			intent.putExtra("errCode", -1);
			intent.putExtra(
					"extra_android_pay_create_order_developerload", "");
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);

			return false;
		}
		Logger.debug("OnCreateOrder", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonRestCreateOrderRespone parseBs = parser
				.ParseCreateOrderCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_ANDROID_PAY_CREATE_ORDER");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		intent.putExtra(
				"extra_android_pay_create_order_developerload",
				parseBs.developerPayload);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());

		AppDataManager.getInstance().getContext().sendBroadcast(intent);

		return true;
	}

	@SuppressWarnings("unused")
	private boolean OnRemoveAllCloudPackage(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnRemoveAllCloudPackage", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);
		Intent intent = new Intent(
				"ws.cysano.im.model.constant.ACTION_REMOVE_ALL_CLOUD_PACKAGE");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnRemoveAllCloudPackage", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());

		AppDataManager.getInstance().getContext().sendBroadcast(intent);

		return true;
	}

	/**
	 * Reports the location check for the super password under the CHECK.SUPER_PASSOWOD_LOCATION
	 * action, with errCode and errReason. A null result sends nothing.
	 */
	private boolean OnverifyLocation(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnverifyLocation", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);
		Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SUPER_PASSOWOD_LOCATION");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnverifyLocation", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());

		AppDataManager.getInstance().getContext().sendBroadcast(intent);

		return true;
	}

	/**
	 * Broadcasts only errCode. Unlike the other handlers, it does not call setPackage on the
	 * intent.
	 */
	public boolean OnSetSpaceUrl(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnSetSpaceUrl", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Logger.debug("cloud", "set space url result:" + result);

		Intent intent = new Intent("ws.cysano.im.model.constant.SET_SPACEURL");
		intent.putExtra("errCode", parseBs.errCode);
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}

	/**
	 * Parses with the super password parser because that response type carries spaceUrl and
	 * secureCookie. Both are forwarded with errCode under GET_SPACEURL.
	 */
	public boolean OnGetSpaceUrl(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnCancelSetupSuperPassword", "response is null.");
			return false;
		}
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);

		Logger.debug("OnGetSpaceUrl", "get space url result:" + result);

		Intent intent = new Intent("ws.cysano.im.model.constant.GET_SPACEURL");
		intent.putExtra("extra_user_space_url", parseBs.spaceUrl);
		intent.putExtra("extra_user_secure_cookie", parseBs.secureCookie);
		intent.putExtra("errCode", parseBs.errCode);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}

	/**
	 * The parser returns product keys mapped to integers, where exactly 1 means purchased. A null
	 * or empty map returns true without any broadcast or saved flags, so listeners get no reply in
	 * that case. Tag 3 saves all eight flags and reports the user's own state. Tag 1 only reports
	 * a friend's state. Other tags compute the flags and discard them.
	 */
	public boolean OnQueryFriendProductPurchasedResponse(long requestId,
			int tag, String result, int resultLen) {

		CommonRestCBDataParser parser = new CommonRestCBDataParser();

		HashMap<String, Integer> productHasBuyMap = parser
				.ParseOnQueryFriendProductPurchasedResponse(result);

		if (productHasBuyMap == null || productHasBuyMap.size() <= 0)
			return true;

		boolean premiumPurchased = false;
		boolean newPremiumPurchased = false;
		boolean newPremiumExtPurchased = false;

		boolean premiumPart1Purchased = false;
		boolean newPremiumPart1Purchased = false;
		boolean premiumPart2Purchased = false;

		boolean iosCysaNoPre = false;
		boolean iosDecoyPre = false;

		Integer premiumInt = productHasBuyMap
				.get("CM_AND_IAP_PREMIUM_FEATURES");
		if (premiumInt != null) {
			// Only the value 1 counts. For example, 0 or 2 gives false, and a missing key keeps
			// the default false.
			premiumPurchased = premiumInt.intValue() == 1 ? true : false;
		}
		
		Integer newPremiumInt = productHasBuyMap
				.get("CM_AND_IAP_NEW_PREMIUM_FEATURES");
		if (newPremiumInt != null) {
			newPremiumPurchased = newPremiumInt.intValue() == 1 ? true : false;
		}
		
		Integer newPremiumExtInt = productHasBuyMap
				.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
		if (newPremiumExtInt != null) {
			newPremiumExtPurchased = newPremiumExtInt.intValue() == 1 ? true
					: false;
		}

		Integer premiumPart1Int = productHasBuyMap
				.get("CM_AND_IAP_PREMIUM_FEATURES_PART1");
		if (premiumPart1Int != null) {
			premiumPart1Purchased = premiumPart1Int.intValue() == 1 ? true
					: false;
		}

		Integer newPremiumPart1Int = productHasBuyMap
				.get("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
		if (newPremiumPart1Int != null) {
			newPremiumPart1Purchased = newPremiumPart1Int.intValue() == 1 ? true
					: false;
		}

		Integer premiumPart2Int = productHasBuyMap
				.get("CM_AND_IAP_PREMIUM_FEATURES_PART2");
		if (premiumPart2Int != null) {
			premiumPart2Purchased = premiumPart2Int.intValue() == 1 ? true
					: false;
		}

		Integer iosCysaNoPremInt = productHasBuyMap
				.get("CM_IAP_ADV_DOODLE_007");
		if (iosCysaNoPremInt != null) {
			// The Integer is unboxed for the comparison, which is reached only after the null
			// check.
			iosCysaNoPre = iosCysaNoPremInt == 1 ? true : false;
		}

		Integer iosDecoyPremInt = productHasBuyMap
				.get("DA1_IAP_ADV_DOODLE_007");
		if (iosDecoyPremInt != null) {
			iosDecoyPre = iosDecoyPremInt == 1 ? true : false;
		}

		// The premium keys and the two DOODLE keys each grant full premium. The PART1 and PART2
		// keys do not count here.
		boolean anyPremiumPurchased;
		if (premiumPurchased || newPremiumPurchased || newPremiumExtPurchased
				|| iosCysaNoPre || iosDecoyPre) {
			anyPremiumPurchased = true;
		} else {
			anyPremiumPurchased = false;
		}
		// The user's own state also accepts PART1 and PART2 but not NEW_PREMIUM_FEATURES_PART1.
		// For example, a map with only PREMIUM_FEATURES_PART1=1 gives anyPremium false and
		// myPremium true. NEW_PREMIUM_FEATURES_PART1=1 alone gives false for both, although the
		// flag itself is saved.
		boolean myPremiumPurchased = anyPremiumPurchased || premiumPart1Purchased
				|| premiumPart2Purchased;

		// Each flag is written, including false values, so the latest server answer overwrites
		// flags stored earlier.
		if (tag == 3) {
			PremiumFeatures.setFeaturePurchased(premiumPurchased, AppDataManager
					.getInstance().getContext(), "premiunFeatursPurchase");
			PremiumFeatures.setFeaturePurchased(newPremiumPurchased, AppDataManager
					.getInstance().getContext(), "NewPremiunFeatursPurchase");
			PremiumFeatures.setFeaturePurchased(newPremiumExtPurchased, AppDataManager
					.getInstance().getContext(), "NewPremiunExtFeatursPurchase");
			PremiumFeatures.setFeaturePurchased(premiumPart1Purchased, AppDataManager
					.getInstance().getContext(), "PremiumPart1FeatursPurchase");

			PremiumFeatures.setFeaturePurchased(newPremiumPart1Purchased, AppDataManager
					.getInstance().getContext(), "NewPremiumPart1FeatursPurchase");

			PremiumFeatures.setFeaturePurchased(premiumPart2Purchased, AppDataManager
					.getInstance().getContext(), "PremiumPart2FeatursPurchase");
			// 存入iCysaNoPre状态
			PremiumFeatures.setFeaturePurchased(iosCysaNoPre, AppDataManager
					.getInstance().getContext(), "IOSCysaNoPremiunFeatursPurchase");
			// 存入iDecoyPre状态
			PremiumFeatures.setFeaturePurchased(iosDecoyPre, AppDataManager
					.getInstance().getContext(), "IOSDecoyPremiunFeatursPurchase");

			Logger.debug("OnQueryProductPurchasedResponse", " premium: "
					+ premiumPurchased + ", newPremium:" + newPremiumPurchased
					+ ", newPremiumExt:" + newPremiumExtPurchased
					+ ", premiumPart1:" + premiumPart1Purchased
					+ ", newpremiumPart1:" + newPremiumPart1Purchased
					+ ", premiumPart2:" + premiumPart2Purchased
					+ ", iosCysaNoPre:" + iosCysaNoPre + ", iosDecoyPre:"
					+ iosDecoyPre);

			Intent intent = new Intent(
					"ws.cysano.im.model.constant.QUERY_MYSELF_PREMIUM");

			// requestId is put as a long here, while the payment intents put their cookie as an
			// int, so receivers must read this extra with the matching type.
			intent.putExtra("cmdCookie", requestId);
			intent.putExtra("command_tag", tag);
			intent.putExtra("result", myPremiumPurchased);
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		} else if (tag == 1) {
			Logger.debug("OnQueryFriendProductPurchasedResponse",
					"getFiendPremium result:" + anyPremiumPurchased);

			Intent intent = new Intent(
					"ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM");
			intent.putExtra("cmdCookie", requestId);
			intent.putExtra("command_tag", tag);
			intent.putExtra("result", anyPremiumPurchased);
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;
	}

	/**
	 * requestId is used as the call plan id. When the parsed info has a non-empty plan list, the
	 * stored plan with that id is deleted and the returned plans are inserted for the current
	 * user, and result is true. A null info, a null list or an empty list gives result false.
	 * EXTEND_CALLPLAN is broadcast in every case, and the method always returns true.
	 */
	public boolean OnExtendCallPlanResponse(long requestId, int tag,
			String result, int resultLen) {
		CommonRestCBDataParser parser = new CommonRestCBDataParser();

		ExtendedBalanceInfo balanceInfo = parser
				.ParseOnExtendCallPlanResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.EXTEND_CALLPLAN");
		intent.putExtra("cmdCookie", requestId);
		intent.putExtra("command_tag", tag);
		if (balanceInfo == null) {
			Logger.debug("OnExtendCallPlanResponse", "balanceInfo == null");
			intent.putExtra("result", false);
		} else {
			if (balanceInfo.thePlansList != null) {
				if (balanceInfo.thePlansList.size() > 0) {
					Logger.debug("OnExtendCallPlanResponse", "balanceInfo.size:"
							+ balanceInfo.thePlansList.size() + ", planid:"
							+ requestId);
					// The delete runs before the insert, so the plan rows for this id come only
					// from the new list.
					PrivateNumberTableOperation.deleteCallPlan(
							String.valueOf(AppDataManager.getInstance().getUserId()), requestId);
					PrivateNumberTableOperation.insertCallPlans(
							String.valueOf(AppDataManager.getInstance().getUserId()),
							balanceInfo.thePlansList, true);
					intent.putExtra("result", true);
				} else {
					Logger.debug("OnExtendCallPlanResponse",
							"balanceInfo.planlist has error");
					intent.putExtra("result", false);
				}
			} else {
				Logger.debug("OnExtendCallPlanResponse",
						"balanceInfo.planlist has error");
				intent.putExtra("result", false);
			}

		}
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}
	
	public boolean OnSetupSuperPassword(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnSetupSuperPassword", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnSetupSuperPassword", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	/**
	 * 重写后设置超级密码服务器回包处理函数
	 */
	public boolean OnSetupSuperPasswordRewrite(long requestId, int tag,
			String result, int resultLen) {

		if (result == null) {
			Logger.debug("OnSetupSuperPasswordRewrite", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.SET_SUPERPASSWORD_REWRITE");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnSetupSuperPasswordRewrite", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	/**
	 * 重写后关联email服务器回调处理函数
	 */
	public boolean OnLinkEmailRewrite(long requestId, int tag, String result,
			int resultLen) {
		if (result == null) {
			Logger.debug("OnLinkEmailRewrite", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnLinkEmailRewrite", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	/**
	 * 重写后修改超级密码服务器回调处理函数
	 */
	public boolean OnChangeSuperPasswordRewrite(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnChangeSuperPasswordRewrite", "response is null.");
			return false;
		}
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		if (parseBs != null) {
			Intent intent = new Intent(
					"ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
			intent.putExtra("extra_reson", parseBs.errReason);
			intent.putExtra("errCode", parseBs.errCode);
			intent.putExtra("extra_left_time", parseBs.leftTryTimes);
			intent.putExtra("extra_left_hour", parseBs.leftLockTime);
			Logger.debug("OnChangeSuperPasswordRewrite", result);
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;
	}

	public boolean OnCancelSetupSuperPassword(long requestId, int tag,
			String result, int resultLen) {

		if (result == null) {
			Logger.debug("OnCancelSetupSuperPassword", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnCancelSetupSuperPassword", result);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	public boolean OnCheckSuperPasswordSetup(long requestId, int tag,
			String result, int resultLen) {

		if (result == null) {
			Logger.debug("OnCheckSuperPasswordSetup", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		Logger.debug("OnCheckSuperPasswordSetup", result);

		if (parseBs.errCode == 0) {
			SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true,
					AppDataManager.getInstance().getContext());

			// write passwordSecure flag
			KeyFileWriter keyFileWriter = new KeyFileWriter();
			try {
				keyFileWriter.writeFile(StoragePaths.SDCARD_ROOT,
						"commonSecure.txt", "true");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	public boolean OnChangeSuperPassword(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnChangeSuperPassword", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		if (parseBs != null) {
			Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
			intent.putExtra("extra_reson", parseBs.errReason);
			intent.putExtra("errCode", parseBs.errCode);
			intent.putExtra("extra_left_time", parseBs.leftTryTimes);
			intent.putExtra("extra_left_hour", parseBs.leftLockTime);
			Logger.debug("OnChangeSuperPassword", result);
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;
	}

	/**
	 * Broadcasts on MODIFY_SUPERPASSWORD, the same action as OnChangeSuperPassword, so receivers
	 * must tell the two apart by their extras. This one sends user id, cookie, space URL, GPS hint
	 * and coordinates. The raw result is logged twice when parsing succeeds.
	 */
	public boolean OnGetSuperPasswordSecureInfo(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnGetSuperPasswordSecureInfo", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		Logger.debug("OnGetSuperPasswordSecureInfo", result);

		if (parseBs != null) {
			Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");

			intent.putExtra("extra_user_id", parseBs.userId);
			intent.putExtra("extra_cookie", parseBs.secureCookie);
			intent.putExtra("extra_user_space_url", parseBs.spaceUrl);

			intent.putExtra("errCode", parseBs.errCode);

			intent.putExtra("extra_gps_hint", parseBs.gpsHint);

			intent.putExtra("extra_user_secure_cookie_lat", parseBs.lat);
			intent.putExtra("extra_user_secure_cookie_lng", parseBs.lng);

			Logger.debug("OnGetSuperPasswordSecureInfo", result);

			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;

	}

	/**
	 * 重写后获取超级密码回调
	 */
	public boolean OnGetSuperPasswordSecureInfoRewrite(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnGetSuperPasswordSecureInfoRewrite",
					"response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		Logger.debug("OnGetSuperPasswordSecureInfoRewrite", result);

		if (parseBs != null) {
			Intent intent = new Intent("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");

			intent.putExtra("extra_user_id", parseBs.userId);
			intent.putExtra("extra_cookie", parseBs.secureCookie);
			intent.putExtra("extra_user_space_url", parseBs.spaceUrl);

			intent.putExtra("errCode", parseBs.errCode);

			intent.putExtra("leftTryTimes", parseBs.leftTryTimes);

			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;

	}

	/**
	 * Reports only errCode. It shares RESET_SUPERPASSWORD with the rewrite variant, so either
	 * response reaches the same listeners.
	 */
	public boolean OnResetSuperPassword(long requestId, int tag, String result,
			int resultLen) {
		if (result == null) {
			Logger.debug("OnResetSuperPassword", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		Logger.debug("OnResetSuperPassword", result);

		if (parseBs != null) {
			Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
			intent.putExtra("errCode", parseBs.errCode);

			Logger.debug("OnResetSuperPassword", result);

			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;

	}

	/**
	 * 重写后重置超级密码回调处理函数
	 */
	public boolean OnResetSuperPasswordRewrite(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnResetSuperPasswordRewrite", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		Logger.debug("OnResetSuperPasswordRewrite", result);

		if (parseBs != null) {
			Intent intent = new Intent("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
			intent.putExtra("errCode", parseBs.errCode);

			Logger.debug("OnResetSuperPasswordRewrite", result);

			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		}

		return true;

	}

	/**
	 * Returns false both for a null result and for a null parse. A successful parse sends the
	 * cookie, space URL and lockout counters with the error fields.
	 */
	public boolean OnVeryfyEmailAccount(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnVeryfyEmailAccount", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonSuperPasswordResponse parseBs = parser
				.ParseCommonSuperPasswordResponse(result);
		if (parseBs != null) {
			Logger.debug("OnVeryfyEmailAccount", result);
			Intent intent = new Intent("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");

			intent.putExtra("extra_reson", parseBs.errReason);
			intent.putExtra("errCode", parseBs.errCode);

			intent.putExtra("extra_cookie", parseBs.secureCookie);
			intent.putExtra("extra_user_space_url", parseBs.spaceUrl);
			intent.putExtra("extra_left_time", parseBs.leftTryTimes);
			intent.putExtra("extra_left_hour", parseBs.leftLockTime);

			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);
		} else {
			return false;
		}

		return true;

	}

	/**
	 * A null result returns true here, unlike most handlers, and sends no broadcast. Only the
	 * first question is sent. With no questions, the broadcast still goes out without
	 * extra_question and the method returns false.
	 */
	public boolean OnGetSecretQuestions(long requestId, int tag, String result,
			int resultLen) {
		if (result == null) {
			Logger.debug("OnGetSecretQuestions", "response is null.");
			return true;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		GetQuestionAndGpsHintResponse parseBs = parser
				.ParseOnGetSecretQuestionsResponse(result);
		Logger.debug("OnGetSecretQuestions", result);
		Intent intent = new Intent(
				"ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT");

		intent.putExtra("extra_reson", parseBs.errReason);
		intent.putExtra("errCode", parseBs.errCode);
		intent.putExtra("extra_gps_hint", parseBs.gpsHint);
		if (parseBs.questions == null || parseBs.questions.size() <= 0) {
			intent.putExtra("errCode", parseBs.errCode);
			intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
			AppDataManager.getInstance().getContext().sendBroadcast(intent);

			return false;
		}
		intent.putExtra("extra_question", parseBs.questions.get(0));

		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);

		return true;

	}

	/**
	 * Uses a dedicated parser for the confirmation reply and forwards only its errCode.
	 */
	public boolean OncheckEmailConfirmed(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OncheckEmailConfirmed", "response is null.");
			return false;
		}

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser
				.ParseParseOncheckEmailConfirmed(result);
		Logger.debug("OncheckEmailConfirmed", result);

		Intent intent = new Intent("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
		intent.putExtra("errCode", parseBs.errCode);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	/**
	 * 判断是否设置过超级密码
	 */
	public boolean OnIsSecurePasswordSetted(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("OnIsSecurePasswordSetted", "response is null.");
			return false;
		}
		Logger.debug("OnIsSecurePasswordSetted", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD");
		intent.putExtra("errCode", parseBs.errCode);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}

	/**
	 * Sends no broadcast and writes no state of its own. Whatever the parser does with the
	 * response is its only effect.
	 */
	public boolean OnPaypayRefund(long requestId, int tag, String result,
			int resultLen) {

		if (result == null) {
			Logger.debug("OnPaypayRefund", "response is null.");
			return false;
		}
		Logger.debug("OnPaypayRefund", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		parser.ParsePaypalRefundResponse(result);

		return true;
	}

	/**
	 * Forwards only errCode under ACTION_SET_SECURE_COOKIE. The cookie itself is not stored here.
	 */
	public boolean OnSetSecureCookie(long requestId, int tag, String result,
			int resultLen) {
		if (result == null) {
			Logger.debug("OnSetSecureCookie", "response is null.");
			return false;
		}

		Logger.debug("OnSetSecureCookie", result);

		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CommonCmdResponse parseBs = parser.ParseCommonResponse(result);

		Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
		intent.putExtra("errCode", parseBs.errCode);
		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;

	}

	/**
	 * 对我自己的信用卡打折优惠取最大值回包处理函数
	 */
	public boolean onRequestCreditCardDiscount(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("onRequestCreditCardDiscount", "response is null.");
			return false;
		}
		Logger.debug("onRequestCreditCardDiscount", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CouponList parseBs = parser.parseDiscountResponse(result);

		CouponItem couponItem = parseBs.findLatestItem();

		Intent intent = new Intent(
				"ws.cysano.im.model.constant.ACTION_CREDIT_CARD_DISCOUNT_MAX");
		intent.putExtra("errCode", parseBs.code);
		intent.putExtra("CreditCardDiscount", couponItem);

		intent.setPackage(AppDataManager.getInstance().getContext().getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}

	/**
	 * 优惠码回包处理函数
	 */
	public boolean onRequestCreditCardDiscount8(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("onRequestCreditCardDiscount8", "response is null.");
			return false;
		}
		Logger.debug("onRequestCreditCardDiscount8", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		CouponItem parseBs = parser.parseDiscount8RateResponse(result);

		if (parseBs != null && parseBs.id == 0 && 20 == parseBs.value) {
			long findTime = parseBs.startTime;
			// notify only once, and only within one day
			if (findTime > 0 && findTime <= 24 * 3600) {
				Context ctx = AppDataManager.getInstance().getContext();
				if (!SettingDao.getBooleanSetting(
						PreferenceKeys.creditCardDiscountAlertKey,
						ctx)) {
					SettingDao
							.saveSetting(PreferenceKeys.creditCardDiscountAlertKey,
									true, ctx);
					SecretaryNotifier.notifyCreditCardDiscount(ctx);
				}

			}
		}
		return true;
	}

	/**
	 * IP定位回包处理函数
	 */
	public boolean onIp2loc(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("onIp2loc", "response is null.");
			return false;
		}
		Logger.debug("onIp2loc", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		ProfileItem parseBs = parser.parseIp2Loc(result);

		if (parseBs != null && parseBs.errCode == 0) {
			String city = parseBs.city;
			SettingDao.saveSetting("ip2LocCityName",
					city, AppDataManager.getInstance().getContext());
		}
		return true;
	}
	
	
	/**
	 * 试用号码回包处理函数
	 */
	public boolean onTrialInfo(long requestId, int tag,
			String result, int resultLen) {
		boolean uploadResult = true;
		if (result == null) {
			Logger.debug("onTrialInfo", "response is null.");
			uploadResult = false;
		} else {
			Logger.debug("onTrialInfo", result);
			try {
				JSONObject res = new JSONObject(result);
				int resultData = 0;
				if(1 == res.getInt("Result") && res.has("freeChance")) {
					resultData = res.getInt("freeChance");
				}
				FreeChanceManager.setFreeChance(resultData);
				if (resultData > 0) {
					AnalyticsReporter.sendEvent(AppDataManager.getInstance().getContext(), "Private Number Trial Gift", "trial_number_qualified", null, 0);
				}
			} catch (Exception e) {
				// a malformed response is ignored
			}
		}
		return uploadResult;
	}
	
	/**
	 * 安装来源上报回包处理函数
	 */
	public boolean onInstallRefer(long requestId, int tag,
			String result, int resultLen) {
		if (result == null) {
			Logger.debug("onInstallRefer", "response is null.");
			return false;
		}
		Logger.debug("onInstallRefer", result);
		CommonRestCBDataParser parser = new CommonRestCBDataParser();
		AdInfo parseData = parser.parseReportAd(result);

		if (parseData != null && parseData.adType == 0) {
			if (parseData.adVersion == 4) {
				SettingDao.saveSetting("reportInstallReferBeforeRegister", true, AppDataManager.getInstance().getContext());
			} else {
				SettingDao.saveSetting("reportInstallRefer", true, AppDataManager.getInstance().getContext());
			}
		}
		return true;
	}
	

}
