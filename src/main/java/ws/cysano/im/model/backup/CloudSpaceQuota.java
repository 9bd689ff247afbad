/*
 * Derives subscription day counts and remaining cloud space for display. getVaultStatus compares
 * the app's stored expiry time, in seconds, with the current time. getRenewalStatus and
 * getUpgradeStatus project that count one year ahead, the upgrade after a discount chosen by
 * computeUpgradeDiscount from the current and previous plan. getSpaceLeftForPlan subtracts the
 * summed sizes of pending backup blocks and media transfer records from a fixed capacity for each
 * plan, and formatSpace turns the result into text.
 */
package ws.cysano.im.model.backup;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.block.BlockItemList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

/**
 * 1. returns VaultStatus(Basic/Standard/Premium)/UpgradeStatus(Standard/Premium/Super)/RenewalStatus
 * 2. compute left space accroding to vault name.
 */
public class CloudSpaceQuota {
	/**
	 * Without an AppDataManager instance, the default QuotaInfo is returned: not expired, with 0
	 * days.
	 */
	public QuotaInfo getVaultStatus(){
		QuotaInfo info = new QuotaInfo();
		
		AppDataManager appData = AppDataManager.peekInstance();
		if (appData != null) {			
			// These are the seconds until expiry, and zero or less counts as expired. Both
			// branches truncate to whole days and add 1, e.g. 90000 s left gives 2 days, and 10 s
			// past expiry gives 1.
			long daysLeft = appData.getExpireTime() - System.currentTimeMillis() / 1000;
			if (daysLeft <= 0){
				info.expired = true;
				info.daysLeft = daysLeft * -1l / 60 / 60 / 24 + 1;
			} else {
				info.expired = false;
				info.daysLeft = daysLeft / 60 / 60 / 24 + 1;
			}
		}
		return info;
	}
	
	/**
	 * What to display in purchasing renewals notification window.
	 * if the subscription hasn't expired.
	 * 	- extend 1 year.(extend from the current subscription, not from today)
	 * if the current subscription has expired.
	 * 	- extend 1 year, less the days since expiry.
	 */
	public QuotaInfo getRenewalStatus(){
		QuotaInfo currentStatus = getVaultStatus();
		
		QuotaInfo nextStatus = new QuotaInfo();
		if (currentStatus.expired) {
			// When expired, daysLeft is days since expiry, so 30 days past gives 334 days left.
			// Past 364 the result stays expired and holds the excess, e.g. 400 gives 36.
			long daysLeft = (-1l * currentStatus.daysLeft) + 364;
			if (daysLeft <= 0) {
				nextStatus.expired = true;
				nextStatus.daysLeft = daysLeft * -1l;
			} else {
				nextStatus.expired = false;
				nextStatus.daysLeft = daysLeft;
			}
		} else {
			nextStatus.expired = false;
			nextStatus.daysLeft = currentStatus.daysLeft + 364;
		}
		
		return nextStatus;
	}
	
	/**
	 * What to display in purcase upgrade notification window.
	 * if the subscription hasn't expired.
	 * 	- extend 1 year discounted.(extend from the current subscription, not from today)
	 * if the current subscription has expired.
	 * 	- extend 1 year, less the discounted days since expiry.
	 */
	public QuotaInfo getUpgradeStatus(String oldPaymentStatus, Context context) {
		String currentPaymentStatus = CloudPackageSettings.getVaultType(context);
		QuotaInfo currentStatus = getVaultStatus();
					
		// When expired, the discount is taken from days since expiry and subtracted from 365.
		// Otherwise it is added, e.g. Basic now, Standard before and 100 days left give 50 + 365 =
		// 415.
		long discountedDaysLeft = computeUpgradeDiscount(currentPaymentStatus, oldPaymentStatus, currentStatus.daysLeft);
		
		QuotaInfo nextStatus = new QuotaInfo();
		if (currentStatus.expired) {
			long daysLeft = (-1l * discountedDaysLeft) + 365;
			if (daysLeft <= 0) {
				nextStatus.expired = true;
				nextStatus.daysLeft = daysLeft * -1l;
			} else {
				nextStatus.expired = false;
				nextStatus.daysLeft = daysLeft;				
			}
		} else {
			nextStatus.expired = false;
			nextStatus.daysLeft = discountedDaysLeft + 365;			
		}
		
		return nextStatus;
	}
	
	/**
	 * The divisor depends on the current and previous plan and uses integer division, e.g. 9 days
	 * over 2 gives 4. Any pair not listed, including two equal plans, gives 0.
	 */
	private long computeUpgradeDiscount(String currentPaymentStatus, String oldPaymentStatus, long daysLeft) {
		long discountedDaysLeft = 0;
		
		if ("CM_AND_IAP_BASIC_VAULT".equals(currentPaymentStatus)) {
			if ("CM_AND_IAP_STANDARD_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 2;
			} else if ("CM_AND_IAP_PREMIUM_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 10;
			} else if ("CM_AND_IAP_SUPER_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 20;
			}
		} else if ("CM_AND_IAP_STANDARD_VAULT".equals(currentPaymentStatus)) {
			if ("CM_AND_IAP_PREMIUM_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 5;
			} else if ("CM_AND_IAP_SUPER_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 10;
			}
		} else if ("CM_AND_IAP_PREMIUM_VAULT".equals(currentPaymentStatus)) {
			if ("CM_AND_IAP_SUPER_VAULT".equals(oldPaymentStatus)) {
				discountedDaysLeft = daysLeft / 2;
			}
		}
		
		return discountedDaysLeft;
	}
	
	/**
	 * This is an inner non-static class, so it needs an enclosing CloudSpaceQuota instance.
	 * daysLeft is positive in both cases, and expired tells which way it counts.
	 */
	public class QuotaInfo{
		public boolean expired;
		
		public long daysLeft;
	}
	
	public String getFormattedSpaceLeft(Context context) {		
		String currentPaymentStatus = CloudPackageSettings.getVaultType(context);
		
		return getSpaceLeftForPlan(context, currentPaymentStatus);
	}
	
	private long getUsedSpace(Context context) {
		long usedBlockSize = 0;
		// Null lists add nothing. The sizes are summed as they are and compared directly with the
		// plan capacities.
		BlockItemList blockItems = BackupTaskDao.getPendingTaskList(context);
		if (blockItems != null) {
			for (BlockItem blockItem : blockItems) {
				usedBlockSize += blockItem.size;
			}
		}

		long usedMediaSize = 0;		
		ArrayList<FileTransferRecord> ftrs = MsgCloudTableOperation.getBclList();		
		if (ftrs != null) {
			for (FileTransferRecord ftr : ftrs) {
				usedMediaSize += ftr.size;
			}
		}
		long usedSpace = usedBlockSize + usedMediaSize;
		return usedSpace;
	}
	
	public String getSpaceLeftForPlan(Context context, String plan) {
		long usedSpace = getUsedSpace(context);

		long leftSize = 0;
		// Capacities are 1073741824 for Basic, 4294967296 for Standard and Premium, and
		// 17179869184 for Super. The trailing L makes the final multiply long. An unknown plan
		// leaves 0, which is shown as "0KB".
		if ("CM_AND_IAP_BASIC_VAULT".equals(plan)) {
			leftSize = 1024 * 1024 * 1024L - usedSpace;
		} else if ("CM_AND_IAP_STANDARD_VAULT".equals(plan)) {
			leftSize = 4096 * 1024 * 1024L - usedSpace;
		} else if ("CM_AND_IAP_PREMIUM_VAULT".equals(plan)) {
			leftSize = 4096 * 1024 * 1024L - usedSpace;
		} else if ("CM_AND_IAP_SUPER_VAULT".equals(plan)) {
			leftSize = 4096 * 4096 * 1024L - usedSpace;
		}

		return formatSpace(context, leftSize);
	}

	public static String formatSpace(Context context, long spaceleft) {
		String space = "0KB";
		// Zero or negative space is logged and shown as "0KB", and positive values below 1024 show
		// "<1KB". The thresholds are inclusive, e.g. 1610612736 gives 1.5 and "1.50GB".
		if (spaceleft <= 0) {
			Logger.log("cloud space size", "spaceLeft = " + spaceleft);
			space = "0KB";
		} else if (spaceleft >= 1024 * 1024 * 1024) {
			double spaceGB = spaceleft / 1024.0 / 1024.0 / 1024.0;
			space = CloudSpaceQuota.formatTwoDecimals(spaceGB) + "GB";
		} else if (spaceleft >= 1024 * 1024) {
			double spaceMB = spaceleft / 1024.0 / 1024.0;
			space = CloudSpaceQuota.formatTwoDecimals(spaceMB) + "MB";
		} else if (spaceleft >= 1024) {
			double spaceKB = spaceleft / 1024.0;
			space = CloudSpaceQuota.formatTwoDecimals(spaceKB) + "KB";
		} else {
			space = "<1KB";
		}
		return space;
	}

	public static String formatTwoDecimals(double number) {
		// The value is truncated, not rounded: "1.5" is padded to "1.500" and cut two places after
		// the point to "1.50", and 2.999 gives "2.99".
		String ret = String.valueOf(number);
		int offset = ret.indexOf(".");

		if (-1 != offset) {
			ret = ret + "00";
			try {
				ret = ret.substring(0, offset + 3);
			} catch (Exception e1) {
				return ret;
			}
		}
		return ret;
	}
}
