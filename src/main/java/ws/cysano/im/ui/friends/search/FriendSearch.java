/*
 * Filters invite-list items down to the contacts whose name or sort key contains a search string,
 * appending the hits to a list the caller supplies. searchFriends walks the items and hands each
 * type 2 or 3 entry to matchFriend, which does the matching and the appending.
 */
package ws.cysano.im.ui.friends.search;

import java.util.ArrayList;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.friends.adapter.SmsInviteFriendAdapter.ListItem;
import ws.cysano.im.util.StringUtil;

public class FriendSearch {
	public static int searchFriends(ArrayList<ListItem> result, String match, ArrayList<ListItem> all) {
		int count = 0;
		ListItem li = null;
		boolean isMatched = false;
		int type = 0;

		if (all == null || match == null || result == null) {
			return 0;
		}

		// Upper-casing once here lets matchFriend compare against upper-cased initials and tokens;
		// a null argument before this returns 0 and leaves result unchanged.
		match = match.toUpperCase();

		for (int i = 0; i < all.size(); i++) {
			isMatched = false;
			li = all.get(i);
			if (li == null) {
				continue;
			}

			type = li.type;
			// matches of type 2 are counted, matches of type 3 are only added to the result
			switch (type) {
			case 2:
				isMatched = matchFriend(result, li, match);
				if (isMatched) {
					count++;
				}
				break;
			case 3:
				matchFriend(result, li, match);
				break;
			default:
				break;
			}
		}

		return count;
	}

	private static boolean matchFriend(ArrayList<ListItem> result, ListItem li, String match) {
		boolean isOk = false;
		String initials = "";
		String f = "";
		String[] fArray = null;
		Contact contact = li.contact;

		if (StringUtil.isEmpty(contact.sortKey)) {
			return false;
		}

		// Example: sort key "zhang san" gives initials "ZS" and joined form "ZHANGSAN", so "zs" or
		// "gsa" both match; an empty sort key returns false before the display name is checked.
		fArray = contact.sortKey.toUpperCase().split(" ");
		for (int i = 0; i < fArray.length; i++) {
			if (StringUtil.isEmpty(fArray[i])) {
				continue;
			}

			initials += fArray[i].charAt(0);
			f += fArray[i];
		}

		if (initials.contains(match)) {
			result.add(li);
			isOk = true;
		} else if (contact.displayName.toUpperCase().contains(match) || contact.sortKey.contains(match) || f.contains(match) || PinyinHelper.matchesPinyin(contact, match)) {
			result.add(li);
			isOk = true;
		}

		return isOk;
	}
}
