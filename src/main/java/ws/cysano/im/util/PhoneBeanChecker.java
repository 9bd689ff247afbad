/*
 * Returns false for type 0, and for a positive type with a non-null bean when that bean meets the
 * limits of the named function; every other case returns true.
 */
package ws.cysano.im.util;

import ws.cysano.im.privatenumber.bean.PhoneBean;

public class PhoneBeanChecker {
	public static boolean isPhoneBeanUsable(int type, PhoneBean bean,
			String function) {
		if (type == 0) {
			return false;
		}
		// use_to_call needs greetingType above 10, and use_to_sms needs callLimit above 10. Both
		// also need millisToDays(expireTime) above 3 and suspendFlag off. Any other function name
		// never matches, so the result is true.
		if (type == 1 && bean != null) {
			// bean still fits the limits for this function
			if (function.equals("use_to_call")
					? bean.greetingType > 10
							&& DateUtil.millisToDays(bean.expireTime) > 3
							&& !bean.suspendFlag
					: function.equals("use_to_sms") && bean.callLimit > 10
							&& DateUtil.millisToDays(bean.expireTime) > 3
							&& !bean.suspendFlag) {
				return false;
			}
		} else if (type > 1) {
			if (bean == null) {
				return true;
			}
			if (function.equals("use_to_call")
					? bean.greetingType > 10
							&& DateUtil.millisToDays(bean.expireTime) > 3
							&& !bean.suspendFlag
					: function.equals("use_to_sms") && bean.callLimit > 10
							&& DateUtil.millisToDays(bean.expireTime) > 3
							&& !bean.suspendFlag) {
				return false;
			}
		}
		return true;
	}
}
