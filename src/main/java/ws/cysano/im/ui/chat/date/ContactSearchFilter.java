/*
 * Copies contact items that match an upper-cased keyword into target and returns how many of the
 * matches have itemType 2. Items of type 3 are matched and added but not counted; other types and
 * null items are skipped, and a null argument returns 0. matchContact requires a non-empty
 * sortKey. It then tests, in order, the initials of the key's space-separated words, the display
 * name, the sortKey itself, the joined words, and PinyinHelper.
 */
package ws.cysano.im.ui.chat.date;

import java.util.ArrayList;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.StringUtil;

public class ContactSearchFilter {
    public static int filterContacts(ArrayList<ChooseAllContactsActivity.ContactItem> target,
                                     String filterName,
                                     ArrayList<ChooseAllContactsActivity.ContactItem> sourceList) {
        int recipientCount = 0;

        if (sourceList == null || filterName == null || target == null) {
            return recipientCount;
        }

        filterName = filterName.toUpperCase();

        for (ChooseAllContactsActivity.ContactItem item : sourceList) {
            boolean matched = false;
            if (item == null) {
                continue;
            }

            switch (item.itemType) {
                case 2:
                    matched = matchContact(target, item, filterName);
                    if (matched) {
                        recipientCount++;
                    }
                    break;
                case 3:
                    matchContact(target, item, filterName);
                    break;
            }
        }

        return recipientCount;
    }

    private static boolean matchContact(ArrayList<ChooseAllContactsActivity.ContactItem> target,
                                        ChooseAllContactsActivity.ContactItem item,
                                        String filterName) {
        boolean matched = false;
        String sortedKeywords = "";
        String allKeywords = "";

        Contact contact = item.group;

        if (!StringUtil.isEmpty(contact.sortKey)) {
            String key = contact.sortKey.toUpperCase();
            String[] parts = key.split(" ");

            // Collect the initials and the joined words of the sort key
            for (int i = 0; i < parts.length; i++) {
                if (!StringUtil.isEmpty(parts[i])) {
                    sortedKeywords += parts[i].charAt(0);
                    allKeywords += parts[i];
                }
            }

            if (sortedKeywords.contains(filterName)) {
                target.add(item);
                matched = true;
            } else {
                // The sortKey test uses the stored text as it is, while the keyword is upper case.
                // An empty keyword is contained in every string, so every item with a sortKey
                // matches.
                if (contact.displayName.toUpperCase().contains(filterName)
                        || contact.sortKey.contains(filterName)
                        || allKeywords.contains(filterName)
                        || PinyinHelper.matchesPinyin(contact, filterName)) {
                    target.add(item);
                    matched = true;
                }
            }
        }

        return matched;
    }
}
