package ws.cysano.im.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.util.Logger;

/**
 * Watches the SMS inbox while the service runs. When a new SMS carries an activation code, the
 * code is broadcast as ACTION_ACTIVE_CODE with extra "code", which the activation screen submits
 * on its own.
 */
public class CallSmsHolder {
    private static final String TAG = "CallSmsHolder";
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,6})(?!\\d)");

    private final Context context;
    private final ContentObserver smsObserver;
    private boolean registered = false;
    /**
     * Only SMS received after register() are looked at.
     */
    private long registerTime;
    private long lastSmsId = -1;

    public CallSmsHolder(Context context) {
        this.context = context;
        smsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewSms();
            }
        };
    }

    public void register() {
        if (registered) {
            return;
        }
        registerTime = System.currentTimeMillis();
        try {
            context.getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
            registered = true;
        } catch (SecurityException e) {
            Logger.error(TAG, "no access to sms: " + e.getMessage());
        }
    }

    public void unregister() {
        if (registered) {
            context.getContentResolver().unregisterContentObserver(smsObserver);
            registered = false;
        }
    }

    private void checkNewSms() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SMS_INBOX,
                    new String[]{"_id", "body", "date"}, "date > ?",
                    new String[]{String.valueOf(registerTime)}, "date desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            long id = cursor.getLong(0);
            if (id == lastSmsId) {
                return;
            }
            lastSmsId = id;
            String body = cursor.getString(1);
            if (body == null) {
                return;
            }
            Matcher matcher = CODE_PATTERN.matcher(body);
            if (matcher.find()) {
                Bundle bundle = new Bundle();
                bundle.putString("code", matcher.group(1));
                Logger.info(TAG, "activation code found in sms");
                BroadcastActions.sendBroadcast(BroadcastActions.ACTION_ACTIVE_CODE, context, bundle);
            }
        } catch (Exception e) {
            Logger.error(TAG, "read sms failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
