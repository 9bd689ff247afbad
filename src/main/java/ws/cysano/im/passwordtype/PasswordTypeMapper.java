/*
 * Converts a password item's category between two forms: one type code read from item.visible, and
 * separate flag fields orderIndex, position, encryptType and shareType that are set to 1. Also
 * builds a map from English type labels to string resource ids.
 */
package ws.cysano.im.passwordtype;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.privatecall.R;

public class PasswordTypeMapper {

    public static final int PASSWORD_TYPE_NORMAL = 1;
    public static final int PASSWORD_TYPE_FAVORITE = 2;
    public static final int PASSWORD_TYPE_SHARE = 3;
    public static final int PASSWORD_TYPE_ENCRYPT = 4;
    public static final int PASSWORD_TYPE_CATEGORY = 6;

    /**
     * Flags are checked in a fixed priority, so an item with both orderIndex 1 and encryptType 1
     * gets 2, not 4; with none of the flags at 1 it is NORMAL.
     */
    public static int getCategory(PasswordItem item) {
        if (item.orderIndex == 1)
            return PASSWORD_TYPE_FAVORITE;

        if (item.position == 1)
            return PASSWORD_TYPE_CATEGORY;

        if (item.encryptType == 1)
            return PASSWORD_TYPE_ENCRYPT;

        if (item.shareType == 1)
            return PASSWORD_TYPE_SHARE;

        return PASSWORD_TYPE_NORMAL;
    }

    /**
     * Sets only the one flag named by item.visible and never clears the others; NORMAL or an
     * unknown code changes nothing. Because getCategory checks in priority order, visible 4 on an
     * item whose position is already 1 reads back as 6.
     */
    public static void applyCategory(PasswordItem item) {
        switch (item.visible) {
            case PASSWORD_TYPE_FAVORITE:
                item.orderIndex = 1;
                break;
            case PASSWORD_TYPE_CATEGORY:
                item.position = 1;
                break;
            case PASSWORD_TYPE_ENCRYPT:
                item.encryptType = 1;
                break;
            case PASSWORD_TYPE_SHARE:
                item.shareType = 1;
                break;
            default:
                break;
        }
    }

    public static Map<String, Integer> getTypeStringIds() {
        // A new map of 19 labels is built on each call, so callers may change it freely; looking
        // up a label not listed gives null.
        Map<String, Integer> items = new HashMap<String, Integer>();
        items.put("ID2",R.string.array_password_idcard_1);
        items.put("Driver License",R.string.array_password_idcard_2);
        items.put("Passport",R.string.array_password_idcard_3);
        items.put("Social Security Number",R.string.array_password_idcard_4);
        items.put("Green Card",R.string.array_password_idcard_5);
        items.put("Insurance Card",R.string.array_password_idcard_6);
        items.put("Membership Card",R.string.array_password_idcard_7);

        items.put("Credit Card",R.string.array_password_wallet_1);
        items.put("Debit Card",R.string.array_password_wallet_2);
        items.put("Bank Account",R.string.array_password_wallet_3);
        items.put("Securities Account",R.string.array_password_wallet_4);
        items.put("Paypal",R.string.array_password_wallet_5);
        items.put("Alipay",R.string.array_password_wallet_6);
        items.put("Reward Program",R.string.array_password_wallet_7);

        items.put("Server",R.string.array_password_account_7);
        items.put("Internet Provider",R.string.array_password_account_8);
        items.put("Wireless Router",R.string.array_password_account_9);
        items.put("Game Account",R.string.array_password_account_10);

        items.put("Corporate", R.string.array_password_email_4);

        return items;
    }
}
