package ws.cysano.im.model.cloud.headpic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database.security.PasswordDatabase;
import ws.cysano.im.database2.DatabaseManager;
import ws.cysano.im.database2.PasswordPhotoTable;
import ws.cysano.im.database2.PasswordTable;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

/**
 * Carries the photo lists of the password cards between the app database and the backup
 * database. The photo files themselves travel with the media backup.
 */
public class PasswordFolderSync {

    /**
     * Writes the photo names of every card into the backup database at backupFileName, tagged
     * (passwordPhoto_field3) with the id the card has there: ItemTransferHelper.removeItems wrote
     * the cards in the same order just before.
     */
    public static void syncPasswordItems(Context context, String backupFileName) {
        ArrayList<PasswordItem> backupCards = PasswordTable.getPasswordList(context, backupFileName);
        ArrayList<PasswordItem> cards = ItemTransferHelper.loadCards(context);
        for (int i = 0; i < cards.size() && i < backupCards.size(); i++) {
            ArrayList<String> photos = PasswordTableOperation.queryPasswordPhotos(cards.get(i).passwordId, context);
            if (photos != null && !photos.isEmpty()) {
                PasswordPhotoTable.savePhotos(context, String.valueOf(backupCards.get(i).passwordId), photos, backupFileName);
            }
        }
    }

    /**
     * Gives every card of the app database at toPath the photos the backup database at fromPath
     * lists for it, as paths in the password image folder.
     */
    public static void syncFolder(Context context, String fromPath, String toPath) {
        ArrayList<PasswordItem> cards = PasswordTable.getPasswordList(context, fromPath);
        for (PasswordItem card : cards) {
            ArrayList<String> names = photoNames(card.passwordId, fromPath);
            if (names.isEmpty()) {
                continue;
            }
            ArrayList<String> paths = new ArrayList<String>();
            for (String name : names) {
                paths.add(StoragePaths.passwordImgOriginalDir + name);
            }
            PasswordDatabase.saveDataGroups(card.passwordId, paths, context, toPath);
        }
    }

    /** The photo names (one per photo) the backup database at dbPath tags with the card id. */
    private static ArrayList<String> photoNames(int cardId, String dbPath) {
        ArrayList<String> names = new ArrayList<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(dbPath);
        Cursor cursor = db.rawQuery("select passwordPhoto_field7 from passwordPhoto where passwordPhoto_field3 = ? and passwordPhoto_field4 = ?",
                new String[]{String.valueOf(cardId), "0"});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }
}
