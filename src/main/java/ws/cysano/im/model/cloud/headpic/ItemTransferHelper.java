package ws.cysano.im.model.cloud.headpic;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ws.cysano.im.database.security.PasswordDatabase;
import ws.cysano.im.database2.PasswordFolderTable;
import ws.cysano.im.database2.PasswordPropertyTable;
import ws.cysano.im.database2.PasswordTable;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.cloud.media.MediaSize;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.util.Logger;

/**
 * Carries the password manager (categories, cards and their details) between the app database and
 * the backup database.
 */
public class ItemTransferHelper {

    private static final String TAG = "ItemTransferHelper";

    /**
     * The cards of the app database, one entry per card (the query yields one row per emphasised
     * detail).
     */
    static ArrayList<PasswordItem> loadCards(Context context) {
        ArrayList<PasswordItem> cards = new ArrayList<PasswordItem>();
        ArrayList<PasswordItem> rows = PasswordTableOperation.queryAllChildPasswords(context);
        if (rows == null) {
            return cards;
        }
        Set<Integer> seen = new HashSet<Integer>();
        for (PasswordItem row : rows) {
            if (seen.add(row.passwordId)) {
                cards.add(row);
            }
        }
        return cards;
    }

    /**
     * Writes the categories and every card with its details into the backup database at
     * backupFileName.
     */
    public static void removeItems(Context context, String backupFileName) {
        ArrayList<PasswordItem> categories = PasswordTableOperation.queryPasswordManagerItems(context);
        if (categories != null && !categories.isEmpty()) {
            PasswordFolderTable.savePasswordFolders(context, categories, backupFileName);
        }

        for (PasswordItem card : loadCards(context)) {
            int oldId = card.passwordId;
            // width goes to the card's category column, height is the key version of its texts
            // (the details are stored under the user's id).
            MediaSize size = new MediaSize();
            size.width = card.category;
            size.height = AppDataManager.peekInstance().getCurrentUserId();
            int backupId = PasswordTable.addPassword(context, card, backupFileName, 0, "", "", size);
            if (backupId < 0) {
                Logger.log(TAG, "backup card failed:" + oldId);
                continue;
            }
            TreeMap<Integer, ArrayList<PasswordItem>> groups = PasswordTableOperation.queryStoredPasswordDetails(oldId, context);
            for (Map.Entry<Integer, ArrayList<PasswordItem>> group : groups.entrySet()) {
                for (PasswordItem detail : group.getValue()) {
                    // field3 carries the detail's emphasis_index (isUpdate keeps index as given)
                    detail.isUpdate = 1;
                    detail.index = detail.state;
                    PasswordPropertyTable.addPasswordItem(context, backupFileName, backupId, detail, false, String.valueOf(size.height));
                }
            }
        }
    }

    /**
     * Restores the categories of the backup database at fromPath into the app database at toPath.
     * PasswordDatabase.id_Map then maps each category to its new row, for restoreItems.
     */
    public static void moveItems(Context context, String fromPath, String toPath) {
        ArrayList<PasswordItem> categories = PasswordFolderTable.loadPasswordFolders(context, fromPath);
        if (categories.isEmpty()) {
            return;
        }
        PasswordDatabase.insertPasswordManagers(categories, context, toPath);
    }

    /**
     * Restores every card of the backup database at fromPath, with its details grouped by their
     * category, into the app database at toPath under the category rows moveItems wrote.
     */
    public static void restoreItems(Context context, String fromPath, String toPath) {
        ArrayList<PasswordItem> cards = PasswordTable.getPasswordList(context, fromPath);
        for (PasswordItem card : cards) {
            ArrayList<PasswordItem> details = PasswordPropertyTable.getPasswordItems(context, fromPath,
                    card.passwordId, 0, card.category);
            TreeMap<Integer, ArrayList<PasswordItem>> groups = new TreeMap<Integer, ArrayList<PasswordItem>>();
            for (PasswordItem detail : details) {
                detail.state = detail.index;
                ArrayList<PasswordItem> group = groups.get(detail.category);
                if (group == null) {
                    group = new ArrayList<PasswordItem>();
                    groups.put(detail.category, group);
                }
                group.add(detail);
            }
            Integer parentId = PasswordDatabase.id_Map.get(card.status * 1000 + card.category);
            if (parentId != null) {
                card.category = parentId;
            }
            PasswordDatabase.saveChildWithDetails(groups, card, context, toPath);
        }
    }
}
