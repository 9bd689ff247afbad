/*
 * Reads and writes notification preferences for friends, circles and private numbers, and decides
 * whether an incoming event should alert the user. Global switches and quiet-period times live in
 * PreferenceKeys. Per-target switches live on Friend and Circle records fetched through FriendDao
 * and CircleDao, or on label/value rows from PrivateNumberTableOperation. needNotification reads
 * the target's own switch first and consults the global manual and timer quiet settings only when
 * that switch is 0, using getWuraoStartTime, getWuraoEndTime and compareTime against the current
 * clock. The same numeric type codes recur across methods (2, 3 and 5 a friend, 4 a circle, 7, 8
 * and 9 a private number), though each method handles only some of them.
 */
package ws.cysano.im.model.gesture;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.privatenumber.bean.ValueBean;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class NotificationSettings {
    /**
     * The preference reads and the Friend and Circle lookups use this context; it is public and
     * not final, so callers can replace it after construction.
     */
    public Context context = null;

    public NotificationSettings(Context context) {
        this.context = context;
    }

    /**
     * Takes the context from the AppDataManager singleton; the result of peekInstance is used
     * without a null check, so an instance must already exist.
     */
    public NotificationSettings() {
        AppDataManager instance = AppDataManager.peekInstance();
        context = instance.getContext();
    }

    /**
     * An unset preference counts as enabled; every ChatSettings built below copies this value into
     * its vibrate field.
     */
    public boolean isVibrateEnabled() {
        return PreferenceKeys.getBooleanDefaultTrue("notification_settings_vibrate", this.context);
    }

    /**
     * Both ends are stored exactly as given; the getters below check the format and reset a bad
     * value to its default when it is read.
     */
    public void setWuraoTime(String start, String end) {
        PreferenceKeys.putString2("notification_settings_wurao_starttime", start, this.context);
        PreferenceKeys.putString2("notification_settings_wurao_endtime", end, this.context);
    }

    /**
     * Type 0 sets the manual flag and type 1 the timer flag. Switching either on clears the other,
     * so this method never leaves both on; switching one off leaves the other untouched, and any
     * other type is ignored.
     */
    public void setWuraoNotification(int type, boolean value) {
        if (type == 0) {
            PreferenceKeys.putBoolean2("notification_settings_manualwurao_notification", value, this.context);

            if (value) {
                PreferenceKeys.putBoolean2("notification_settings_timerwurao_notification", false, this.context);
            }
        } else if (type == 1) {
            PreferenceKeys.putBoolean2("notification_settings_timerwurao_notification", value, this.context);

            if (value) {
                PreferenceKeys.putBoolean2("notification_settings_manualwurao_notification", false, this.context);
            }
        }
    }

    /**
     * A missing start time becomes 22:00 and is written back, so later reads find a stored value.
     */
    public String getWuraoStartTime() {
        String startTime = PreferenceKeys.getString2("notification_settings_wurao_starttime", this.context);

        if (StringUtil.isEmpty(startTime)) {
            startTime = "22:00";
            PreferenceKeys.putString2("notification_settings_wurao_starttime", startTime, this.context);
        }

        // The parse result is discarded and serves only as a format check; a value that fails to
        // parse is replaced by 22:00 and persisted, so the next read returns the default straight
        // away.
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");

        try {
            _24HourSDF.parse(startTime);
        } catch (ParseException e) {
            startTime = "22:00";
            PreferenceKeys.putString2("notification_settings_wurao_starttime", startTime, this.context);
        }

        return startTime;
    }

    /**
     * Same check-and-repair as the start time, with 08:00 as the default end.
     */
    public String getWuraoEndTime() {
        String endTime = PreferenceKeys.getString2("notification_settings_wurao_endtime", this.context);

        if (StringUtil.isEmpty(endTime)) {
            endTime = "08:00";
            PreferenceKeys.putString2("notification_settings_wurao_endtime", endTime, this.context);
        }

        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");

        try {
            _24HourSDF.parse(endTime);
        } catch (ParseException e) {
            endTime = "08:00";
            PreferenceKeys.putString2("notification_settings_wurao_endtime", endTime, this.context);
        }

        return endTime;
    }

    // true when the HH:mm time t1 is at or after t2
    public static boolean compareTime(String t1, String t2) {
        // Hours and minutes become fractional hours, so "7:30" gives 7.5 and "22:00" gives 22.0.
        // Any failure, such as a null argument, a missing colon or a non-numeric part, is logged
        // and yields false.
        boolean ret = false;

        try {
            String[] time1 = t1.split(":");
            String[] time2 = t2.split(":");
            double time1_double = Double.parseDouble(time1[0]) + Double.parseDouble(time1[1]) / 60;
            double time2_double = Double.parseDouble(time2[0]) + Double.parseDouble(time2[1]) / 60;

            if (time1_double - time2_double >= 0) {
                ret = true;
            }
        } catch (Exception e) {
            Logger.info("NotificationUtil", "compareTime exception : " + e.toString());
        }

        return ret;
    }

    /**
     * Returns false when the event should be silenced. The type code chooses where the per-target
     * switch comes from; an unknown type, a missing record or a missing private-number row leaves
     * the switch at 0. Ids for types 2 to 5 must parse as long, and private-number values must
     * parse as int, or a NumberFormatException escapes.
     */
    public boolean needNotification(String id, int type) {
        int notificationConfig = 0;
        boolean result = true;

        if (type == 2) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(id), this.context);

            if (friend != null) {
                notificationConfig = friend.msgOn;
            }
        } else if ((type == 3) || (type == 5)) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(id), this.context);

            if (friend != null) {
                notificationConfig = friend.incomeCallOn;
            }
        } else if (type == 4) {
            Circle circle = CircleDao.getCircle(Long.parseLong(id), this.context);

            if (circle != null) {
                notificationConfig = circle.msgNotifyOn;
            }
        } else if (type == 7) {
            ValueBean vb = PrivateNumberTableOperation.getValueBean(id, "cm:private_sms");

            if (vb != null) {
                notificationConfig = Integer.parseInt(vb.value);
            }
        } else if ((type == 8) || (type == 9)) {
            ValueBean vb = PrivateNumberTableOperation.getValueBean(id, "cm:private_phone");

            if (vb != null) {
                notificationConfig = Integer.parseInt(vb.value);
            }
        }

        // A switch of 0 defers to the global quiet settings, 1 always notifies, and any other
        // value silences. The manual flag is checked before the timer flag.
        if (notificationConfig == 0) {
            if (PreferenceKeys.getBooleanDefaultFalse("notification_settings_manualwurao_notification", this.context)) {
                result = false;
                Logger.info("NotificationUtil", "needNotification manual wurao is on");
            } else if (PreferenceKeys.getBooleanDefaultFalse("notification_settings_timerwurao_notification", this.context)) {
                Calendar cal = Calendar.getInstance();
                // Minutes are not zero-padded, so 9:05 becomes "9:5"; compareTime parses each part
                // as a number, so this still reads as about 9.083.
                String currentTime = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                String startTime = getWuraoStartTime();
                String endTime = getWuraoEndTime();

                // An end at or after the start means the period lies within one day. With start
                // 13:00, end 15:00 and current 14:00, both 14 >= 13 and 15 >= 14 hold, so the
                // event is silenced. With equal start and end, only that exact minute is silenced.
                if (compareTime(endTime, startTime)) {
                    if (compareTime(currentTime, startTime) && compareTime(endTime, currentTime)) {
                        result = false;
                        Logger.info("NotificationUtil", "needNotification timer wurao is on");
                    }
                } else {
                    // quiet period spans midnight
                    if (compareTime(currentTime, startTime) && compareTime("23:59", currentTime)) {
                        result = false;
                        Logger.info("NotificationUtil", "needNotification timer wurao is on");
                    } else if (compareTime(currentTime, "00:00") && compareTime(endTime, currentTime)) {
                        result = false;
                        Logger.info("NotificationUtil", "needNotification timer wurao is on");
                    }
                }
            }
        } else if (notificationConfig == 1) {
            result = true;
        } else {
            result = false;
            Logger.info("NotificationUtil", "needNotification personal notification is off");
        }

        return result;
    }

    /**
     * Wraps the single label/value pair in a one-element list and returns whatever the table save
     * reports.
     */
    public boolean savePrivateNumberItem(String privatementnumber, String label, String value) {
        boolean result = false;
        ArrayList<ValueBean> configlist = new ArrayList<ValueBean>();
        ValueBean valueBean = new ValueBean();
        valueBean.label = label;
        valueBean.value = value;
        configlist.add(valueBean);
        result = PrivateNumberTableOperation.saveNotifications(privatementnumber, configlist);
        return result;
    }

    /**
     * Returns the value of the first row whose label matches, or null when no row matches.
     */
    public String getPrivateNumberValue(String privatementnumber, String label) {
        String value = null;
        ArrayList<ValueBean> valuelist = PrivateNumberTableOperation.getValueBeans(privatementnumber);

        for (ValueBean valuebean : valuelist) {
            if (valuebean.label.equals(label)) {
                value = valuebean.value;
                break;
            }
        }

        return value;
    }

    /**
     * Maps a message's media type to a lookup. Type 0 uses the sender's chatterName as a friend
     * id, types 1 to 3 use the recipient as a circle id, and type 10 uses cgName as a private
     * number; any other media type returns null. The lookup runs on a fresh instance built with
     * the AppDataManager context, not on this instance's context.
     */
    public ChatSettings getNotificationForMessage(ChatGroupMessage message, int mediaType, String cgName, String recipient) {
        NotificationSettings notifyUtil = new NotificationSettings();
        ChatSettings notification = null;

        if (mediaType == 0) {
            notification = notifyUtil.getNotificationConfig(message.chatterName, 2);
        } else if ((1 == mediaType) || (2 == mediaType) || (3 == mediaType)) {
            notification = notifyUtil.getNotificationConfig(recipient, 4);
        } else if (10 == mediaType) {
            notification = notifyUtil.getNotificationConfig(cgName, 7);
        }

        return notification;
    }

    /**
     * Returns null for unlisted types or when the friend or circle is not found. Every non-null
     * result takes its vibrate field from the global vibrate switch.
     */
    public ChatSettings getNotificationConfig(String id, int messageType) {
        ChatSettings cn = null;

        if ((messageType == 2) || (messageType == 3) || (messageType == 5)) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(id), this.context);

            if (friend != null) {
                cn = friend.getNotification();
                cn.vibrate = this.isVibrateEnabled();
            }
        } else if (messageType == 4) {
            Circle circle = CircleDao.getCircle(Long.parseLong(id), this.context);

            if (circle != null) {
                cn = circle.buildNotification();
                cn.vibrate = this.isVibrateEnabled();
            }
        } else if (messageType == 6) {
            // Type 6 has no stored per-target settings, so it gets a default ChatSettings with
            // only vibrate set.
            cn = new ChatSettings();
            cn.vibrate = this.isVibrateEnabled();
        } else if ((messageType == 7) || (messageType == 8)
                || (messageType == 9)) {
            // Rows are applied in list order, so a "choice" row set to "0" clears its text only
            // when it comes after the matching text row; a later text row would set the text
            // again. Labels not handled here are ignored.
            ArrayList<ValueBean> valuelist = PrivateNumberTableOperation.getValueBeans(id);
            cn = new ChatSettings();

            for (ValueBean valueBean : valuelist) {
                if (valueBean.label.equals("cm:private_sms_content")) {
                    cn.notificationText = valueBean.value;
                } else if (valueBean.label.equals("cm:private_phone_sms_choice")) {
                    if ((valueBean.value != null) && valueBean.value.equals("0")) {
                        cn.notificationText = null;
                    }
                } else if (valueBean.label.equals("cm:private_sms_voice")) {
                    // In the foreground, the ring is forced to 0 when the in-app one-to-one sound
                    // switch is off or the stored value is "0". In the background, the stored
                    // value is used as it stands.
                    if (AppStateUtil.isTopActivityInOwnPackage(context)) {//app在前台，就从开关
                        if (!PreferenceKeys.getBooleanDefaultTrue("notification_settings_in_app_onetoone_sound", context)
                                || valueBean.value.equals("0")) {
                            cn.ringEnabled = Integer.parseInt("0");//关
                        } else {
                            cn.ringEnabled = Integer.parseInt(valueBean.value);
                        }
                    } else {//后台，就使用绑定的value
                        cn.ringEnabled = Integer.parseInt(valueBean.value);
                    }
                } else if (valueBean.label.equals("cm:private_phone_call")) {
                    cn.customMessage = valueBean.value;
                } else if (valueBean.label.equals("cm:private_phone_call_choice")) {
                    if ((valueBean.value != null) && valueBean.value.equals("0")) {
                        cn.customMessage = null;
                    }
                } else if (valueBean.label.equals("private_phone_missed_call")) {
                    cn.missedCallText = valueBean.value;
                } else if (valueBean.label.equals("cm:private_phone_missed_call_choice")) {
                    if ((valueBean.value != null) && valueBean.value.equals("0")) {
                        cn.missedCallText = null;
                    }
                } else if (valueBean.label.equals("cm:private_phone_ring")) {
                    cn.ringtone = valueBean.value;
                }
            }

            cn.vibrate = this.isVibrateEnabled();
        }

        return cn;
    }

    /**
     * Loads the record, changes one switch and saves the whole record back. Type 2 sets msgOn and
     * type 3 sets incomeCallOn, which needNotification reads for types 2 and 3 respectively; type
     * 4 sets the circle's msgNotifyOn. Any other type does nothing.
     */
    public void setMsgOn(String id, int messageType, int value) {
        if (messageType == 2) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(id), this.context);
            friend.msgOn = value;
            FriendDao.updateAlertSettings(id, friend, this.context);
        } else if (messageType == 3) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(id), this.context);
            friend.incomeCallOn = value;
            FriendDao.updateAlertSettings(id, friend, this.context);
        } else if (messageType == 4) {
            Circle circle = CircleDao.getCircle(Long.parseLong(id), this.context);
            circle.msgNotifyOn = value;
            CircleDao.updateCircleDetails(id, context, circle);
        }
    }

    /**
     * Stores the tone and choice together into the field pair for the type: 2 for messages, 3 for
     * incoming calls, 5 for missed calls and 4 for circle group messages. Each branch rewrites the
     * whole record.
     */
    public void setMsgAlert(String session, String tone, int choice, int type) {
        if (type == 2) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(session), this.context);
            friend.msgAlert = tone;
            friend.msgChoice = choice;
            FriendDao.updateAlertSettings(session, friend, this.context);
        } else if (type == 3) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(session), this.context);
            friend.incomeCall = tone;
            friend.incomeChoice = choice;
            FriendDao.updateAlertSettings(session, friend, this.context);
        } else if (type == 5) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(session), this.context);
            friend.missedCall = tone;
            friend.missedChoice = choice;
            FriendDao.updateAlertSettings(session, friend, this.context);
        } else if (type == 4) {
            Circle circle = CircleDao.getCircle(Long.parseLong(session), this.context);
            circle.alertGroupMessage = tone;
            circle.groupMsgChoice = choice;
            CircleDao.updateCircleDetails(session, context, circle);
        }
    }

    /**
     * Type 2 stores the value as the friend's sendReadAlert, and type 4 stores it as the circle's
     * groupMsgTone; other types do nothing.
     */
    public void setSendReadAlert(String session, int type, int value) {
        if (type == 2) {
            Friend friend = FriendDao.getFriendByKId(Long.parseLong(session), this.context);
            friend.sendReadAlert = value;
            FriendDao.updateAlertSettings(session, friend, this.context);
        } else if (type == 4) {
            Circle circle = CircleDao.getCircle(Long.parseLong(session), this.context);
            circle.groupMsgTone = value;
            CircleDao.updateCircleDetails(session, context, circle);
        }
    }
}
