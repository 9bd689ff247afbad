/*
 * Keeps super-password flags and email-alert progress in the settings store, reached through the
 * context of the AppDataManager instance; when that instance is absent, getters return false and
 * setters do nothing. The super password encrypts the PIN key blob, which is stored with a double
 * hash of that password. protectMainPassword later encrypts a double MD5 of the current password
 * with the user's key bytes, but only when the account uses no virtual numbers. Email alerts
 * advance through three stages: logins on 3 dates, then 7 dates, then every 30 days after the
 * 7-date stage fired. The date helpers work on yyyy-MM-dd strings.
 */
package ws.cysano.im.model.security;

import android.app.Activity;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;

public class SuperPassword {

    /**
     * One key serves two readers: hasSuperPassword reads it as text and isSuperPasswordEnabled
     * reads it as a boolean.
     */
    private static final String NEW_SET_SUPER_PASSWORD_PROCESS_SETTINGTABLE = "new_set_super_password_process_settingtable";
    private static final String IS_SET_LOGIN_PASSWORD_2_SUPER_PASSWORD = "is_set_login_password_2_super_password";
    private static final String SUPER_PASSWORD_REWRITE_MODE = "super_password_rewrite_mode";
    /**
     * The 3- and 7-day keys hold booleans; the 30-day key holds the yyyy-MM-dd date of the last
     * long-term alert.
     */
    private static final String NEW_LINK_EMAIL_ALERT_3_DAYS = "new_link_email_alert_3_days";
    private static final String NEW_LINK_EMAIL_ALERT_7_DAYS = "new_link_email_alert_7_days";
    private static final String NEW_LINK_EMAIL_ALERT_30_DAYS = "new_link_email_alert_30_days";

    public static boolean hasSuperPassword() {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return false;
        }
        Context context = adm.getContext();
        String superPasswordJava_aesKey = SettingDao.getSetting(NEW_SET_SUPER_PASSWORD_PROCESS_SETTINGTABLE, context);
        // Any non-empty stored value counts as set, whatever its content.
        if (StringUtil.isEmpty(superPasswordJava_aesKey)) {
            return false;
        }
        return true;
    }

    public static boolean isSuperPasswordEnabled() {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return false;
        }
        Context context = adm.getContext();
        return SettingDao.getBooleanSetting(NEW_SET_SUPER_PASSWORD_PROCESS_SETTINGTABLE, context);
    }

    public static boolean isSuperPasswordActive() {
        return isSuperPasswordEnabled();
    }

    public static void setSuperPasswordEnabled(boolean newValue) {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return;
        }
        Context context = adm.getContext();
        SettingDao.saveSetting(NEW_SET_SUPER_PASSWORD_PROCESS_SETTINGTABLE, newValue, context);
    }

    /**
     * isEnabled, isSet and isSuperPasswordActive only delegate, so they follow the same settings
     * as the methods they call.
     */
    public static boolean isEnabled() {
        return isSuperPasswordEnabled();
    }

    public static boolean isSet() {
        return hasSuperPassword();
    }

    /**
     * Rewrite mode: the super password found on the server (cookie flag 100) has to be set up
     * again on this device. It ends with setRewriteDone(true).
     */
    public static boolean isRewriteMode() {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return false;
        }
        return SettingDao.getBooleanSetting(SUPER_PASSWORD_REWRITE_MODE, adm.getContext());
    }

    public static void setRewriteMode(boolean rewrite) {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return;
        }
        SettingDao.saveSetting(SUPER_PASSWORD_REWRITE_MODE, rewrite, adm.getContext());
    }

    public static void setRewriteDone(boolean done) {
        // Inverted on purpose: done=true clears rewrite mode and done=false turns it back on.
        setRewriteMode(!done);
    }

    public static boolean isLoginPasswordSetAsSuperPassword() {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return false;
        }
        Context context = adm.getContext();
        return SettingDao.getBooleanSetting(IS_SET_LOGIN_PASSWORD_2_SUPER_PASSWORD, context);
    }

    public static void setLoginPasswordAsSuperPassword(boolean newValue) {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return;
        }
        Context context = adm.getContext();
        // The flag is written only while the super password is enabled, so enable it first or this
        // call is silently ignored.
        if (isSuperPasswordEnabled()) {
            SettingDao.saveSetting(IS_SET_LOGIN_PASSWORD_2_SUPER_PASSWORD, newValue, context);
        }
    }

    public static void saveSuperPassword(Activity aty, String superPassword, byte[] pinCode) {
        // The PIN bytes are encrypted under the super password, and the store is keyed by its
        // double hash, so the store never receives the plain password.
        byte[] encryptedPinCode = new LocalKeyManager().encryptKeyBlob(pinCode, superPassword);

        CryptoIdentifier cryptoIdentifier = new CryptoIdentifier();
        String doubleHashSuperPassword = cryptoIdentifier.computeDoubleHash(superPassword);
        AccountStore.saveEncryptedKey(aty, doubleHashSuperPassword, encryptedPinCode);

        String passwordType;
        // Digits only gives "digit" and any other character gives "mix"; for example "123456" is
        // digit and "12ab" is mix.
        if (PrivateNumberUtils.isDigitsOnly(superPassword)) {
            passwordType = "digit";
        } else {
            passwordType = "mix";
        }
        PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, aty);
    }

    public static void uploadMainPassword(String currentPassword, IClientInstance iClientInstance) {
        protectMainPassword(currentPassword, iClientInstance);
    }

    public static void protectMainPassword(String currentPassword, IClientInstance iClientInstance) {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return;
        }
        Context context = adm.getContext();
        int usedVNum = adm.getUsedVirtualNumberCount(adm.getCurrentAccount(), context);
        boolean hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, context);
        // Both conditions must hold: the current account uses zero virtual numbers and the
        // hasSuperPasswordKey flag is true.
        if (usedVNum == 0 && hasSuperPassword) {
            Base64AesCodec aesUtil = new Base64AesCodec();
            LocalKeyManager localKeyManage = new LocalKeyManager();
            byte[] pinCodeBytes = localKeyManage.getKeyBytes(AppDataManager.peekInstance().getUserId());
            // MD5 is applied twice and the result is AES-encrypted with the current user's key
            // bytes. The Base64 text is saved under the account's group id.
            String doubleMd5Superpassword = iClientInstance.MD5Digest(iClientInstance.MD5Digest(currentPassword));
            String keyAesStr = aesUtil.encryptToBase64(doubleMd5Superpassword, pinCodeBytes);
            AccountStore.saveEncryptedSuperPassword(AppDataManager.peekInstance().getCurrentAccount().groupId,
                    context, keyAesStr);
        }
    }

    public static boolean shouldSendEmailAlert() {
        AppDataManager adm = AppDataManager.peekInstance();
        if (adm == null) {
            return false;
        }
        Context context = adm.getContext();
        boolean has3DaysAlerted = SettingDao.getBooleanSetting(NEW_LINK_EMAIL_ALERT_3_DAYS, context);
        boolean has7DaysAlerted = SettingDao.getBooleanSetting(NEW_LINK_EMAIL_ALERT_7_DAYS, context);
        // Both short stages have fired, so only the 30-day repeat is left.
        if (has3DaysAlerted && has7DaysAlerted) {
            // It goes to long term alert stage
            String last30dayAlertOn = SettingDao.getSetting(NEW_LINK_EMAIL_ALERT_30_DAYS, context);
            String todayDate = getTodayDate();
            // daysBetween returns 0 when the stored date is missing or unparsable, which means no
            // alert fires. A gap of 30 or more days fires the alert and resets the stored date to
            // today.
            long daysInterval = daysBetween(todayDate, last30dayAlertOn);
            if (daysInterval >= 30) {
                SettingDao.saveSetting(NEW_LINK_EMAIL_ALERT_30_DAYS, todayDate, context);
                return true;
            }
        } else {
            int firedDates = 0;
            String lastTimeDate = "";
            int targetNValue;
            // The target stays 3 until the 3-day flag is saved, and then becomes 7.
            if (!has3DaysAlerted) {
                targetNValue = 3;
            } else {
                targetNValue = 7;
            }
            List<UsageStats> logList = SuccessLoginTable.getSuccessLogins(context, adm.getUserId(), null);
            for (UsageStats log : logList) {
                String logDateStr = toDateOnly(log.deviceId);
                // Unparsable timestamps and a date equal to the last one counted are skipped. Only
                // consecutive repeats are compared, so a date that comes back after a different
                // one is counted again.
                if (StringUtil.isEmpty(logDateStr) || lastTimeDate.equals(logDateStr)) {
                    continue;
                }
                lastTimeDate = logDateStr;
                firedDates++;
                // Reaching the target saves that stage's flag and returns true; the 7-date stage
                // also stamps today so the 30-day wait starts now.
                if (firedDates == targetNValue) {
                    if (3 == targetNValue) {
                        SettingDao.saveSetting(NEW_LINK_EMAIL_ALERT_3_DAYS, true, context);
                    } else if (7 == targetNValue) {
                        // Start the long term alert interval of 30 days from today
                        SettingDao.saveSetting(NEW_LINK_EMAIL_ALERT_7_DAYS, true, context);
                        SettingDao.saveSetting(NEW_LINK_EMAIL_ALERT_30_DAYS, getTodayDate(), context);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static String toDateOnly(String dateWithTime) {
        // The full timestamp is parsed and reformatted to its date part, so "yyyy-MM-dd HH:mm:ss"
        // input loses its time; a parse failure returns "".
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date;
        try {
            date = dateTimeFormat.parse(dateWithTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return dateFormat.format(date);
    }

    public static String getTodayDate() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    public static long daysBetween(String date1, String date2) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date;
        Date nextDate;
        try {
            date = dateFormat.parse(date1);
            nextDate = dateFormat.parse(date2);
        } catch (Exception e) {
            return 0;
        }

        // The result is date1 minus date2, so it is positive when date1 is later; integer division
        // truncates, so 29.9 days gives 29.
        long intervalMSec = date.getTime() - nextDate.getTime();
        return intervalMSec / (1000 * 60 * 60 * 24);
    }
}
