/*
 * Decides whether to open the no-fee warning screen for a private number, using that number's call
 * plan and a stored per-number once-flag, and starts CallNoFeeAlertActivity when it should.
 */
package ws.cysano.im.model.calllog;

import android.content.Context;
import android.content.Intent;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.privatenumber.CallNoFeeAlertActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class CallNoFeeAlertUtil {
	private static boolean needsNoFeeAlert(String pvn, long loop,
			Context context) {
		boolean result = false;
		
		// An empty number or a missing call plan means no alert.
		if (!StringUtil.isEmpty(pvn)) {
			Callplan callplan = PrivateNumberTableOperation
					.findCallplanByUserAndPhone(""
							+ AppDataManager.peekInstance().getCurrentUserId(),
							pvn);
			if (callplan != null) {

				int remainMins = 0;
				remainMins = callplan.maxTotalMinutes - callplan.usedMinutesIn
						- callplan.usedMinutesOut;

				boolean isAlert = SettingDao.getBooleanSetting(
						"call_no_fee_alert_once" + pvn, context);
				Logger.log("CallAlertUtil", "loop = " + loop +" remainMins = " + remainMins 
						+ " isAlert = " + isAlert);
				// Below 10 minutes the first check sets the flag and alerts; later checks alert
				// only if loop is nonzero and remainMins plus loop/60+1 exceeds 10, e.g. 8 and 150
				// give 8+3=11 (alert), while 8 and 60 give 8+2=10 (no alert).
				if (remainMins < 10) {
					if (isAlert == false) {
						SettingDao.saveSetting(
								"call_no_fee_alert_once" + pvn,
								true, context);
						result = true;
					} else {
						if (0 != loop && (remainMins + (int) ((loop) / 60 + 1)) > 10) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	public static void showNoFeeAlert(String pvn, long loop, Context context) {
		boolean show = needsNoFeeAlert(pvn, loop, context);
		if (show) {
			Intent intent = new Intent(context, CallNoFeeAlertActivity.class);
			context.startActivity(intent);
		}
	}
}
