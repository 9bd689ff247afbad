/*
 * Account balances plus lists of call plans and of valid and expired cloud and premium packages.
 * convertIosSubPlan merges call plans that share a phone number into one entry, writing into the
 * first plan seen for that number and swapping in the new list only when a merge took place.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Iterator;
import java.util.Vector;

public class MyBalanceInfo {
	public float balance;
	public float primaryBalance;
	public float viceBalance;
	public float giftableBalance;
	public float creditExchangeRatio;
	public Vector<Callplan> thePlansList;
	public Vector<CloudPackage> validPackageList;
	public Vector<CloudPackage> expiredPackageList;
	public Vector<PremiumPackage> validPremiumPackageList;
	public Vector<PremiumPackage> expiredPremiumPackageList;

	// 把同一号码的多个套餐合并成一个
	public void convertIosSubPlan() {
		// Stays false when every phone number is unique, and in that case thePlansList keeps the
		// same list object.
		boolean needCombine = false;
		Vector<Callplan> newPlansList = new Vector<Callplan>();
		Callplan newCallplan;
		// thePlansList must be non-null or this loop throws NullPointerException; merged plans
		// keep their first-seen order.
		for (Callplan oldCallplan : thePlansList) {
			if (newPlansList.isEmpty()) {
				newPlansList.add(oldCallplan);
			} else {
				boolean isexist = false;
				Iterator<Callplan> iterator = newPlansList.iterator();
				while (iterator.hasNext()) {
					Callplan addedCallplan = iterator.next();
					// The stored plan's phoneNum must be non-null or equals throws
					// NullPointerException.
					if (addedCallplan.phoneNum
							.equals(oldCallplan.phoneNum)) {
						needCombine = true;
						newCallplan = addedCallplan;
						// Expiration keeps the later of the two values.
						if (newCallplan.expiration < oldCallplan.expiration) {
							newCallplan.expiration = oldCallplan.expiration;
						}

						// 起止时间取结束时间最晚的那个套餐
						if (newCallplan.endTime < oldCallplan.endTime) {
							newCallplan.endTime = oldCallplan.endTime;
							newCallplan.startTime = oldCallplan.startTime;
						}

						// Example: two plans for one number with 100 and 200 max minutes become
						// one entry showing 300, and the earlier plan object itself now holds the
						// sum.
						newCallplan.maxTotalMinutes += oldCallplan.maxTotalMinutes;
						newCallplan.maxTotalTexts += oldCallplan.maxTotalTexts;
						newCallplan.usedMinutesIn += oldCallplan.usedMinutesIn;
						newCallplan.usedMinutesOut += oldCallplan.usedMinutesOut;
						newCallplan.usedTextsIn += oldCallplan.usedTextsIn;
						newCallplan.usedTextsOut += oldCallplan.usedTextsOut;
						isexist = true;
						break;
					}
				}
				if (!isexist) {
					newPlansList.add(oldCallplan);
				}
			}
		}
		// When nothing merged, the rebuilt list is discarded.
		if (needCombine) {
			thePlansList = newPlansList;
		}
	}

}
