package ws.cysano.im.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.update.UpdateEntry;

/**
 * Keeps the pending security commands (super password setup and reset) and the secure cookie,
 * and records and reports failed password entries.
 */
public class SecureStorageHelper {
    private static final String TAG = "SecureStorageHelper";

    /** Private preferences file that holds the saved command objects. */
    private static final String OBJECT_PREFS = "secure_objects";

    /**
     * Stores the object's public fields (strings, numbers, booleans) under key, with its class
     * name, so loadObject can build it again. A null object removes the entry.
     */
    public static void saveObject(Context context, String key, Object object) {
        SharedPreferences prefs = context.getSharedPreferences(OBJECT_PREFS, Context.MODE_PRIVATE);
        if (object == null) {
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            JSONObject fields = new JSONObject();
            for (Field field : object.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = field.get(object);
                if (value == null || value instanceof String || value instanceof Number
                        || value instanceof Boolean || value instanceof Character) {
                    fields.put(field.getName(), value == null ? JSONObject.NULL : value);
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("class", object.getClass().getName());
            entry.put("fields", fields);
            prefs.edit().putString(key, entry.toString()).commit();
        } catch (Exception e) {
            Logger.error(TAG, "saveObject " + key + ": " + e.toString());
        }
    }

    /** The object saved under key, or null when there is none or it cannot be rebuilt. */
    public static Object loadObject(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(OBJECT_PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject entry = new JSONObject(stored);
            Class<?> type = Class.forName(entry.getString("class"));
            Object object = type.newInstance();
            JSONObject fields = entry.getJSONObject("fields");
            Iterator<String> names = fields.keys();
            while (names.hasNext()) {
                String name = names.next();
                Field field;
                try {
                    field = type.getField(name);
                } catch (NoSuchFieldException e) {
                    continue;
                }
                setField(object, field, fields.isNull(name) ? null : fields.get(name));
            }
            return object;
        } catch (Exception e) {
            Logger.error(TAG, "loadObject " + key + ": " + e.toString());
            return null;
        }
    }

    private static void setField(Object object, Field field, Object value) throws IllegalAccessException,
            JSONException {
        Class<?> t = field.getType();
        if (value == null) {
            if (!t.isPrimitive()) {
                field.set(object, null);
            }
            return;
        }
        if (t == String.class) {
            field.set(object, String.valueOf(value));
        } else if (t == int.class || t == Integer.class) {
            field.set(object, ((Number) value).intValue());
        } else if (t == long.class || t == Long.class) {
            field.set(object, ((Number) value).longValue());
        } else if (t == double.class || t == Double.class) {
            field.set(object, ((Number) value).doubleValue());
        } else if (t == float.class || t == Float.class) {
            field.set(object, ((Number) value).floatValue());
        } else if (t == short.class || t == Short.class) {
            field.set(object, ((Number) value).shortValue());
        } else if (t == byte.class || t == Byte.class) {
            field.set(object, ((Number) value).byteValue());
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(object, (Boolean) value);
        } else if (t == char.class || t == Character.class) {
            String s = String.valueOf(value);
            if (s.length() > 0) {
                field.set(object, s.charAt(0));
            }
        }
    }

    /** The secure cookie the server issued with the super password. */
    public static void saveSecureString(Context context, String value) {
        SettingDao.saveSetting(PreferenceKeys.aesEncryptSecureCookieKey, value, context);
    }

    public static String loadSecureString(Context context) {
        return SettingDao.getSetting(PreferenceKeys.aesEncryptSecureCookieKey, context);
    }

    /**
     * A wrong password entry goes into the intruder log: the time, what was typed, the kind of
     * password ("super" for the super password) and, when extra names an existing file, the
     * intruder photo.
     */
    public static void saveRecord(boolean succeeded, String input, String passwordType,
                                  Context context, String extra) {
        if (succeeded) {
            return;
        }
        UpdateEntry entry = new UpdateEntry();
        entry.channel = DateUtil.getCurrentDateTime();
        entry.version = input;
        entry.name = passwordType;
        if (extra != null && new File(extra).isFile()) {
            entry.url = extra;
        }
        long id = FailedLoginTable.saveFailedLogin(entry, context);
        Logger.info(TAG, "failed login recorded, id:" + id);
    }

    /**
     * Mails the intruder alert to the email address bound to the account: the time, the wrong
     * password and, when there is one, the photo taken. Nothing is sent without a bound address.
     */
    public static void sendPasswordWrongEmail(Context context, String input, String photoPath) {
        String email = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, context);
        if (StringUtil.isEmpty(email)) {
            Logger.info(TAG, "no bound email, intruder alert not sent");
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(DateUtil.getCurrentDateTime()).append("\r\n");
        text.append(input == null ? "" : input);

        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        mail.putExtra(Intent.EXTRA_SUBJECT, "Intruder alert");
        mail.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (photoPath != null && new File(photoPath).isFile()) {
            mail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPath)));
        }
        mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(mail);
        } catch (Exception e) {
            Logger.error(TAG, "sendPasswordWrongEmail: " + e.toString());
        }
    }
}
