package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.util.ArrayList;

import ws.cysano.im.database.security.PasswordDatabase;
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
     * Writes the photo names of every card into the backup database at backupFileName, tagged with
     * the card id.
     */
    public static void syncPasswordItems(Context context, String backupFileName) {
        for (PasswordItem card : ItemTransferHelper.loadCards(context)) {
            ArrayList<String> photos = PasswordTableOperation.queryPasswordPhotos(card.passwordId, context);
            if (photos != null && !photos.isEmpty()) {
                PasswordPhotoTable.savePhotos(context, String.valueOf(card.passwordId), photos, backupFileName);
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
            ArrayList<String> names = PasswordPhotoTable.getFileNames(card.passwordId, context, fromPath);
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
}
