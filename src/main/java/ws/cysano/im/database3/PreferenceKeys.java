/*
 * Holds the string key names and a set of static typed helpers that read and write values in one
 * private SharedPreferences file named "kexin". Callers pass one of the key constants with a
 * Context, and each helper opens that same file, so every reader and writer shares one store.
 * Writers use apply(), which updates the in-memory map at once and persists in the background.
 * clearAll wipes the whole file with a synchronous commit(). Reads of absent keys fall back to
 * fixed defaults rather than failing.
 */
package ws.cysano.im.database3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储到SharedPreferences keys
 */
public class PreferenceKeys {
    /**
     * Each literal below is the exact name under which a value sits in the "kexin" file. Changing
     * a literal leaves values already saved under the old name unreachable, and two constants with
     * the same literal would share one slot. Only the putter that writes a key fixes its value
     * type; reading it back with a getter of another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static String uploadContactsFlag = "upLoadContacts";
    public static String deleteParseSettingFlag = "DeleteParseSettingFlag";
    public static String clickInAccountViewFlag = "clickInAccountView";
    public static String clickInCloudStorageViewFlag = "clickInCloudStorageView";
    public static String clickInDotLockViewFlag = "clickInDotLockView";
    public static String linkEmailFlag = "linkEmail";
    public static String settingSuperPasswordFlag = "isSettingSuperPassword";
    public static String superPasswordUnfinishedMsgFlag = "sendSuperPasswordSettingUnfinishedMsg";
    public static String onlineSecretaryKey = "CMNOnlineSecretary";
    public static String reSettingSuperPasswordFlag = "isReSettingSuperPassword";
    public static String inRecoverCloudSuperAccountFlag = "isInRecover_CloudSuperAccount";
    public static String passwordOnSettingSuperPasswordKey = "passwordOnSettingSuperPassword";
    public static String cloudRecoverKey = "cloudRecover";
    public static String queryBindedEmailKey = "queryBindedEmail";
    public static String passwordAtMd5Key = "passwordAtMd5";
    public static String locationQuestionTipKey = "locationQuestionTip";
    public static String loginBindEmailAccountKey = "LoginBindEmailAccount";
    public static String bindedEmailKey = "BindedEmail";
    public static String hasSuperPasswordKey = "hasSuperPassword";
    public static String superAccountAlertCountKey = "SetSuperAccountAlertCount";
    public static String lastSuperPasswordAlertTimeKey = "LastSetSuperPasswordAlertTime";
    public static String totalSuperPasswordAlertCountKey = "TotalSetSuperPasswordAlertCount";
    public static String lockTimeKey = "lockTime";
    public static String loginPasswordTypeKey = "loginPasswordType";
    public static String superPasswordQuestionKey = "SuperPasswordQuestion";
    public static String superPasswordAnswerKey = "SuperPasswordAnswer";
    public static String aesEncryptSecureCookieKey = "AesEncryptSecureCookie";
    public static String photoStrKey = "PhotoStr";
    public static String emailContentKey = "EmailContent";
    public static String fileLoseTipKey = "FileLoseTip";
    public static String needOnlineKey = "need_online";
    public static String silentUpdateCheckKey = "silentUpdateCheck";
    public static String usingFFmpegPieKey = "isUsingFFmpegPIE";
    public static String usingDefenderPieKey = "isUsingDefenderPIE";
    public static String selectedDialCountryCodeKey = "selectedDialCountryCode";
    public static String updateCallLogDeclinedToMissedKey = "hasUpdateCallLogDeclinedToMissed";
    public static String needNoticeUpdateForChineseKey = "needNoticeUpdateForChinese";
    public static String creditCardDiscountAlertKey = "credit_card_discount_8_alert";
    public static String cmnImageLoadedKey = "cmnImageLoaded";
    public static String dayNightModeKey = "day_night_mode";
    public static String dataMigrateCallerKey = "dataMigrateCaller";
    public static String dataMigrateTimeKey = "dataMigrateTime";
    public static String dataMigrateKey = "dataMigrate";

    /**
     * These four hold the digit strings "0" to "3" rather than key names; no method in this class
     * reads them.
     */
    public static String zeroValue = "0";
    public static String oneValue = "1";
    public static String twoValue = "2";
    public static String threeValue = "3";
    public static String dataMigrateCheckedKey = "dataMigrateChecked";

    public static String cmnGuideShownedKey = "cmnGuideShowned";

    public static String cmnLastReadRssPosKey = "cmnLastReadRssPos";
    public static String cmnSystemRssHasInsertKey = "cmnSystemRssHasInsert";

    public static String hasGetCirclePublicIdKey = "hasGetCirclePublicId";

    public static String uploadStateKey = "UploadState";
    public static String autoRestoreStateKey = "AutoRestoreState";
    public static String autoRestoreStartTimeKey = "AutoRestoreStartTime";
    public static String restoreStateKey = "RestoreState";
    public static String restoreStartTimeKey = "RestoreStartTime";
    public static String restoreAlertKey = "RestoreAlert";
    public static String isAutoRestoreKey = "IsAutoRestore";
    public static String msgBackupStateKey = "MsgBackupState";
    public static String backupTypeKey = "BackupType";

    public static String autoBackupCheckboxStateKey = "auto_backup_checkbox_state";
    public static String backupOn3g4gCheckboxStateKey = "backup_on_3g4g_checkbox_state";
    public static String cloudProductIdKey = "CloudProductId";
    public static String cloudExpiredProductIdKey = "CloudExpiredProductId";
    public static String cloudPackageStartTimeKey = "CloudPackageStartTime";
    public static String cloudPackageEndTimeKey = "CloudPackageEndTime";
    public static String cloudPackageLeftTimeKey = "CloudPackageLeftTime";

    public static String multiCountryPrivateNumberKey = "multi_country_private_number";

    public static String masterPasswordClickDoNotCareTimesKey = "master_password_click_do_not_care_times";
    public static String masterPasswordGuideCountLauncherTimesKey = "master_password_guide_count_launcher_times";
    public static String masterPasswordAutoGuideShowedKey = "master_password_auto_guide_showed";

    public static String privateNumberHelpUnreadCallKey = "private_number_help_unread_call";
    public static String privateNumberHelpBuyTimeKey = "private_number_help_buy_time";
    public static String privateNumberHelpAlreadyNoticeKey = "private_number_help_already_notice";
    /**
     * Reads a string, returning "" when the key is absent. The context must be non-null, since it
     * is dereferenced without a check.
     */
    public static String getString2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    /**
     * Removes every key in the file, not just the ones declared here. commit() writes
     * synchronously on the calling thread and its success flag is discarded; a null context makes
     * this a no-op.
     */
    public static void clearAll(Context context) {
        if (context != null) {
            context.getSharedPreferences("kexin", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * apply() updates the in-memory preferences before returning, so an immediate getString2 sees
     * the new value while the disk write finishes in the background.
     */
    public static void putString2(String key, String value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        pref.edit().putString(key, value).apply();
    }

    /**
     * A key never written reads as true, so a flag read here counts as set until false is stored.
     * Reading the same key with getBooleanDefaultFalse would give the opposite answer while it is
     * unset.
     */
    public static boolean getBooleanDefaultTrue(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        return pref.getBoolean(key, true);
    }

    /**
     * Same lookup as getBooleanDefaultTrue, but an unset key reads as false.
     */
    public static boolean getBooleanDefaultFalse(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }

    /**
     * Writes through apply(); the unset state is decided only by which boolean getter the reader
     * picks.
     */
    public static void putBoolean2(String key, boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).apply();
    }

    /**
     * An absent key reads as 0, which cannot be told apart from a stored 0.
     */
    public static long getLong2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }

    /**
     * Stored as a long, so the key must be read back with getLong2, not getInt2.
     */
    public static void putLong2(String key, long value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        pref.edit().putLong(key, value).apply();
    }

    /**
     * Absent keys read as 0; a key written by putLong2 makes this throw ClassCastException.
     */
    public static int getInt2(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        return pref.getInt(key, 0);
    }

    /**
     * Persists asynchronously with apply(), like the other putters.
     */
    public static void putInt2(String key, int value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("kexin", Context.MODE_PRIVATE);
        pref.edit().putInt(key, value).apply();
    }
}
