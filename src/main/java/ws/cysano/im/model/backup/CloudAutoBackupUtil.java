/*
 * Decides whether to start an automatic cloud backup and starts it by sending an intent to
 * CMCoreService. checkAutoBackup first copies three settings into StorageConstants, where the
 * upload and download threads read them, then returns without starting if cloud recovery is
 * flagged, auto backup is off or any of the three values is empty.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.backup.BackupTaskDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class CloudAutoBackupUtil {

    public static void checkAutoBackup(Context context) {

        BlockItem item = BackupTaskDao.getLatestUnfinishedTask(context);

        // These assignments come before the early returns, so the values are refreshed even when
        // no backup starts.
        StorageConstants.emptyTextB = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, context);
        StorageConstants.emptyTextA = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, context);
        StorageConstants.cloudEncryptValue = SettingDao.getSetting(StorageConstants.cloudEncryptKeyKey, context);
        
        if(SettingDao.getBooleanSetting(PreferenceKeys.cloudRecoverKey, context)){
			return;
		}

		if (!SettingDao.getBooleanSetting(PreferenceKeys.autoBackupCheckboxStateKey, context)) {
			return;
		}

		if (StringUtil.isEmpty(StorageConstants.emptyTextB)
				|| StringUtil.isEmpty(StorageConstants.emptyTextA)
				|| StringUtil.isEmpty(StorageConstants.cloudEncryptValue)) {
			return;
		}

        long currentTime = System.currentTimeMillis();

        if (item != null) {
            long delta = currentTime - item.timestamp;
            // For example a delta of 90,000,000 ms is 25 hours and starts a backup, while a
            // timestamp in the future gives a negative value and does not.
            double hour = delta * 1.0 / (1000 * 60 * 60);

            // back up again only when the last backup is at least a day old
            if (!(hour < 24)) {
                startAutoBackup(context);
            }
        } else {
            startAutoBackup(context);
        }
    }

    public static void startAutoBackup(Context context) {

        Intent intent = new Intent(context, CMCoreService.class);

        Logger.debug("CloudAutoBackupUtil", "开始自动备份");

        Bundle bundle = new Bundle();

        bundle.putString("startReason", "startAutoBackup");
        intent.putExtras(bundle);
        context.startService(intent);
    }
}
