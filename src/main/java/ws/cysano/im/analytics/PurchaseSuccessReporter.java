/*
 * Sends one Purchase event for each successful purchase, with the user's trial state named in the
 * action suffix.
 */
package ws.cysano.im.analytics;

import android.content.Context;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.util.StringUtil;

public class PurchaseSuccessReporter {
	public static  void trackPurchaseSuccess(String planName, String price, long price2) {
		Context context = AppDataManager.peekInstance().getContext();	
		int trialType = SettingDao.getIntSetting("trialPhoneNumberOrFeatureNumber", context);
		
		String labelPayment = price;
		// Example: an empty price with price2 499 gives the label "499"; a non-empty price is used
		// unchanged.
		if(StringUtil.isEmpty(price)){
			labelPayment = price2 + "";
		}
		// A trialType other than 0, 1 or 2 sends nothing. For 0 the suffix depends on whether
		// GiftPhoneNumberManager has free chances left; for example, plan Monthly with none left
		// gives purchase_buy_success_payway_Monthly_NoFreeChance.
		if (trialType == 0) {
			if (GiftPhoneNumberManager.getInstance().freeChance > 0) {
				AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_success_payway_" + planName  + "_BeforeNoTrial", labelPayment, 0);

			} else {
				AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_success_payway_" + planName  + "_NoFreeChance", labelPayment, 0);

			}
			
		} else if (1 == trialType) {
			AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_success_payway_" + planName  + "_BeforeTrialFeatureNumber", labelPayment,	0);
		} else if (2 == trialType) {
			AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_success_payway_" + planName  + "_BeforeTrialNormalNumber", labelPayment, 0);
		}
	}
}
