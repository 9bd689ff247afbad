package ws.cysano.im.model.messages.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

import ws.cysano.im.JucoreAdp.Message.IMessageIDCache;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;

/**
 * The message ids already handed out, so that MessageInstance.AllocMessageID never gives the
 * same id twice. The ids of our own stored messages can be loaded with readMessageIDInDB.
 */
public class MessageIdCache implements IMessageIDCache {
    private static final String TAG = "MessageIdCache";

    private final HashSet<Long> ids = new HashSet<Long>();

    @Override
    public boolean readMessageIDInDB() {
        AppDataManager dataManager = AppDataManager.peekInstance();
        Context context = (dataManager == null) ? null : dataManager.getContext();
        if (context == null) {
            return false;
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            DatabaseSchema.getInstance(context);
            db = DatabaseSchema.helper.getWritableDatabase();
            cursor = db.rawQuery("select jucoreMsgId from chatgroupmessage where isSelf = ?",
                    new String[] { "1" });
            synchronized (ids) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            }
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "read ids failed: " + e.getMessage());
            return false;
        } finally {
            DatabaseSchema.closeCursor(db, cursor);
        }
    }

    @Override
    public boolean addToCache(long msgid) {
        synchronized (ids) {
            return ids.add(msgid);
        }
    }

    @Override
    public boolean contains(long poolKey) {
        synchronized (ids) {
            return ids.contains(poolKey);
        }
    }

    @Override
    public HashSet<Long> getMessageIDCache() {
        synchronized (ids) {
            return new HashSet<Long>(ids);
        }
    }
}
