/*
 * Holds the app's security switches and fills them from stored string preferences, using a default
 * for each field whose stored value is empty. The hide-mode flag is read first from SettingDao and
 * falls back to PreferenceKeys only when that is empty. The static helpers read and write that
 * flag directly, without loading the other settings.
 */
package ws.cysano.im.model.gesture;

import android.content.Context;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.util.StringUtil;

public class SecuritySettings {
    public boolean autoLockInBackground;
    public int autoLockTime;
    public boolean photoIntruder;
    public boolean emailIntruder;
    public boolean photoYou;
    public boolean hideMode;
    public boolean hideOnlineStatus;
    public boolean shakeToClose;
    /** Build switches: the hide feature and notification personalizing are offered. */
    public boolean featureEnabled = true;
    public boolean showNotifyPersonalize = true;

    /**
     * Each label is padded to ten characters.
     */
    public static final String[] AUTO_LOCK_DURATIONS = new String[] { " 2 minutes", " 5 minutes", "10 minutes", "20 minutes", "30 minutes" };

    /**
     * Any stored text other than "true", ignoring case, yields false, as does a value absent from
     * both stores.
     */
    public static boolean isHideMode(Context context) {
        String value = SettingDao.getSetting("securitysettings_hide_mode", context);

        if (StringUtil.isEmpty(value)) {
            value = PreferenceKeys.getString2("securitysettings_hide_mode", context);
        }

        return (!StringUtil.isEmpty(value)) ? Boolean.valueOf(value) : false;
    }

    /**
     * Writes only to SettingDao; because the stored text is never empty, it takes precedence over
     * the PreferenceKeys fallback on later reads.
     */
    public static boolean setHideMode(boolean value, Context context) {
        return SettingDao.saveSetting("securitysettings_hide_mode", "" + value, context);
    }

    /**
     * emailIntruder and shakeToClose keep their current values when nothing is stored. Every other
     * field is always assigned: autoLockTime defaults to 2, photoIntruder to true and the rest to
     * false. A non-numeric auto-lock value throws NumberFormatException.
     */
    public void loadSettings(Context context) {
        String autoLockTimeStr = PreferenceKeys.getString2("securitysettings_auto_lock", context);
        String autoLockInBackgroundStr = PreferenceKeys.getString2("securitysettings_auto_lock_in_background", context);
        String photoIntruderStr = PreferenceKeys.getString2("securitysettings_photo_intruder", context);
        String photoYouStr = PreferenceKeys.getString2("securitysettings_photo_you", context);
        String hideModeStr = SettingDao.getSetting("securitysettings_hide_mode", context);

        if (StringUtil.isEmpty(hideModeStr)) {
            hideModeStr = PreferenceKeys.getString2("securitysettings_hide_mode", context);
        }

        String hideOnlineStatusStr = PreferenceKeys.getString2("securitysettings_hide_online_status", context);
        String emailIntruderStr = PreferenceKeys.getString2("securitysettings_email_intruder", context);
        if (!StringUtil.isEmpty(emailIntruderStr)) {
            this.emailIntruder = Boolean.valueOf(emailIntruderStr);
        }

        String shakeToCloseStr = PreferenceKeys.getString2("securitysettings_shake_to_close",context);
        if(!StringUtil.isEmpty(shakeToCloseStr)){
        	this.shakeToClose = Boolean.valueOf(shakeToCloseStr);

        }

        if (!StringUtil.isEmpty(autoLockTimeStr)) {
            this.autoLockTime = Integer.valueOf(autoLockTimeStr);
        } else {
            this.autoLockTime = 2;
        }

        if (!StringUtil.isEmpty(autoLockInBackgroundStr)) {
            this.autoLockInBackground = Boolean.valueOf(autoLockInBackgroundStr);
        } else {
            this.autoLockInBackground = false;
        }

        if (!StringUtil.isEmpty(photoIntruderStr)) {
            this.photoIntruder = Boolean.valueOf(photoIntruderStr);
        } else {
            this.photoIntruder = true;
        }

        if (!StringUtil.isEmpty(photoYouStr)) {
            this.photoYou = false;
        } else {
            this.photoYou = false;
        }

        if (!StringUtil.isEmpty(hideModeStr)) {
            this.hideMode = Boolean.valueOf(hideModeStr);
        } else {
            this.hideMode = false;
        }

        if (!StringUtil.isEmpty(hideOnlineStatusStr)) {
            this.hideOnlineStatus = Boolean.valueOf(hideOnlineStatusStr);
        } else {
            this.hideOnlineStatus = false;
        }
    }
}
