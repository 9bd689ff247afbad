/*
 * Keeps the count of free gift trial chances in settings and copies it into
 * GiftPhoneNumberManager.freeChance. startGiftCheck asks the server for fresh trial info at most
 * once a day, and otherwise loads the cached count into memory. setFreeChance writes a new count
 * to both places.
 */
package ws.cysano.im.model.virtual_number.gift;

import android.content.Context;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;

public class FreeChanceManager {
    public static void startGiftCheck() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        Context context = appDataManager.getContext();

        if (isFreeChanceExpired()) {
            long currentTime = System.currentTimeMillis();
            // The timestamp is saved before the request goes out. Any further startGiftCheck
            // within the day therefore reads the cached count, whether or not the request has
            // answered.
            SettingDao.saveSetting("PhoneNumberFreeChanceCallTime", currentTime, context);

            CommonRestCall.requestTrialNumberInfo();
        } else {
            int freeChance = SettingDao.getIntSetting("PhoneNumberFreeChance", context);
            GiftPhoneNumberManager.getInstance().freeChance = freeChance;
        }
    }

    private static boolean isFreeChanceExpired() {
        boolean isExpired = false;
        AppDataManager appDataManager = AppDataManager.peekInstance();
        Context context = appDataManager.getContext();
        long now = System.currentTimeMillis();
        long lastCallTime = SettingDao.getLongSetting("PhoneNumberFreeChanceCallTime", context);

        // refresh at most once a day
        if (0 == lastCallTime || now - lastCallTime >= 8.64E07F) {
            isExpired = true;
        }
        return isExpired;
    }

    public static void setFreeChance(int freeChance) {
        Context context = AppDataManager.peekInstance().getContext();
        GiftPhoneNumberManager phoneInstance = GiftPhoneNumberManager.getInstance();
        phoneInstance.freeChance = freeChance;
        SettingDao.saveSetting("PhoneNumberFreeChance", freeChance, context);
    }
}
