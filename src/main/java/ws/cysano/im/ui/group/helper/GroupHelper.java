/*
 * Creates a group on the server and filters contact lists by search text. createGroup builds an
 * AddGroupCmd holding only the current user and a public key, logs it and hands it to the Jucore
 * client. filterContacts with matchByName and matchByDetail, and searchFriends, all upper-case the
 * key once. They match it against a name, its converted text split on spaces, the first letters of
 * those parts, and the parts joined without spaces. Every match is appended to the caller's list.
 */
package ws.cysano.im.ui.group.helper;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.group.adapter.ContactSelectAdapter;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;

public class GroupHelper {

    public static void createGroup(String groupName) {
        Vector<GroupContact> vecIds = new Vector<GroupContact>();
        // The creator is the only member in the request, described by nickname, kexinId and userId
        // from the stored profile.
        UserProfile userProfile = AppDataManager.peekInstance().getOrCreateUserSettings();

        GroupContact groupsId = new GroupContact();
        groupsId.displayName = userProfile.nickName;
        groupsId.publicUserId = userProfile.kexinId;
        groupsId.userID = userProfile.userId;

        vecIds.add(groupsId);

        CryptoKeyManager keyManager = new CryptoKeyManager();

        AddGroupCmd cmd = new AddGroupCmd();
        cmd.enum_group_type = 1;
        cmd.groupName = groupName;
        // The public key comes from a freshly built CryptoKeyManager on each call.
        cmd.publicKey = keyManager.getPublicKeyBase64();
        cmd.userToAdd = vecIds;
        cmd.bAddtoFriendList = true;

        FileLogger.log("cmd.enum_group_type = " + cmd.enum_group_type + ";;;"
                + "cmd.groupName = " + cmd.groupName + ";;;"
                + "cmd.publicKey = " + cmd.publicKey + ";;;"
                + "cmd.bAddtoFriendList = " + cmd.bAddtoFriendList + ";;;"
                + "cmd.userToAdd size = " + cmd.userToAdd.size() + ";;;");

        // A new cookie and tag are taken from CmdCookieAndTag for each request. Nothing is
        // returned to the caller of createGroup.
        Jucore.getInstance().getClientInstance()
                .AddGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
    }


    /**
     * 按关键字筛选条目，匹配到的加入 recv
     *
     * @param recv   匹配到的条目
     * @param key    查找的关键字
     * @param source 被查找的条目集合
     * @return 下标 0 为类型 1 的匹配数，下标 1 为类型 2 的匹配数；参数为 null 时返回 null
     */
    public static int[] filterContacts(ArrayList<ContactSelectAdapter.ContactItem> recv, String key,
                                       ArrayList<ContactSelectAdapter.ContactItem> source) {
        int[] result = null;
        if (source == null || key == null || recv == null)
            return result;
        // Counts start at zero on each call. recv is appended to, not cleared, so its earlier
        // contents stay in front.
        result = new int[2];

        // Upper-casing once here lets the helpers compare against upper-cased pinyin and sort
        // keys.
        key = key.toUpperCase();


        for (ContactSelectAdapter.ContactItem contactItem : source) {
            if (contactItem == null) {
                continue;
            }
            switch (contactItem.itemType) {
                case 1:
                    if (matchByName(recv, contactItem, key)) {
                        result[0] += 1;
                    }
                    break;
                case 2:
                    if (matchByDetail(recv, contactItem, key)) {
                        result[1] += 1;
                    }
                    break;
                // Type 3 items are still added to recv when they match, but they are not counted
                // in either slot.
                case 3:
                    matchByDetail(recv, contactItem, key);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static boolean matchByName(ArrayList<ContactSelectAdapter.ContactItem> recv, ContactSelectAdapter.ContactItem contactItem, String key) {
        boolean result = false;
        Friend friend = contactItem.friend;

        // Example: if the converted text is "Zhang San", pinyin is "ZHANG SAN", firstLetters is
        // "ZS" and reducedPinyin is "ZHANGSAN", so the keys "ZS", "ZHANG S" and "NGSA" all match.
        String pinyin = StringConvertUtil.getConvertedText(friend.getName()).toUpperCase();
        String[] pys = pinyin.split(" ");
        String reducedPinyin = "";
        String firstLetters = "";
        for (int i = 0; i < pys.length; ++i) {
            // Empty parts, from repeated spaces, are skipped so charAt(0) never runs on an empty
            // string.
            if (StringUtil.isEmpty(pys[i])) {
                continue;
            }
            firstLetters += pys[i].charAt(0);
            reducedPinyin += pys[i];
        }

        // Each branch adds the item once, so an item that matches in several ways is still added
        // only once.
        if (firstLetters.contains(key)) {
            recv.add(contactItem);
            result = true;
        } else {
            // The raw name is compared against the upper-cased key, which only matters for
            // characters that have case.
            if (friend.getName().contains(key) || pinyin.contains(key) || reducedPinyin.contains(key)) {
                recv.add(contactItem);
                result = true;
            }
        }
        return result;
    }

    private static boolean matchByDetail(ArrayList<ContactSelectAdapter.ContactItem> recv, ContactSelectAdapter.ContactItem contactItem, String key) {
        boolean result = false;
        String convertedSortKey = "";
        String reducedSortKey = "";
        Contact contact = contactItem.contact;

        // Uses the same initials-and-joined-parts scheme as matchByName, but builds it from the
        // contact's sortKey instead of converted name text.
        String[] pys = contact.sortKey.toUpperCase().split(" ");
        for (int i = 0; i < pys.length; ++i) {
            if (StringUtil.isEmpty(pys[i])) {
                continue;
            }
            convertedSortKey += pys[i].charAt(0);
            reducedSortKey += pys[i];
        }

        if (convertedSortKey.contains(key)) {
            recv.add(contactItem);
            result = true;
        } else {
            // displayName is upper-cased before the comparison. The last check defers to
            // PinyinHelper for any other pinyin match it accepts.
            if (contact.displayName.toUpperCase().contains(key)
                    || contact.sortKey.contains(key)
                    || reducedSortKey.contains(key)
                    || PinyinHelper.matchesPinyin(contact, key)) {
                recv.add(contactItem);
                result = true;
            }
        }
        return result;
    }

    public static void searchFriends(ArrayList<Friend> recv, ArrayList<Friend> source, String key) {
        // A null source or an empty key adds nothing. Otherwise recv must not be null.
        if(source == null || StringUtil.isEmpty(key)) {
            return;
        }

        key = key.toUpperCase();

        for (Friend friend : source) {
            String pinyin = StringConvertUtil.getConvertedText(friend.getName()).toUpperCase();
            String reducedPinyin = "";
            String firstLetters = "";
            String[] pys = pinyin.split(" ");

            for (int i = 0; i < pys.length; ++i) {
                if (StringUtil.isEmpty(pys[i])) {
                    continue;
                }
                firstLetters += pys[i].charAt(0);
                reducedPinyin += pys[i];
            }

            // These are the same four tests as in matchByName, combined in one condition and
            // without counting.
            if (firstLetters.contains(key)
                    || friend.getName().contains(key)
                    || pinyin.contains(key)
                    || reducedPinyin.contains(key)) {
                recv.add(friend);
            }
        }
    }
}
