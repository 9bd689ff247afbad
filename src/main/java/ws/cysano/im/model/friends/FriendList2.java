/*
 * Holds invite friends both as a list kept sorted by Friend's natural order and as a map from kID
 * to Friend for direct lookup. Add, remove and clear update InviteFriendDao first and then both
 * in-memory views.
 */
package ws.cysano.im.model.friends;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ws.cysano.im.database3.InviteFriendDao;

public class FriendList2 extends ArrayList<Friend> {
    /**
     * Index over the list's entries by kID. Every method that changes the list must update this
     * map as well, or getFriendByKid goes stale.
     */
    private HashMap<Long, Friend> friendMap = new HashMap<Long, Friend>();

    /**
     * Replaces the map with an empty one and passes this list to InviteFriendDao to load the rows
     * for the given authority. It always returns true.
     */
    public boolean reload(Context context, int authorityId) {
        friendMap = new HashMap<Long, Friend>();
        InviteFriendDao.loadInviteFriends(this, authorityId, context);
        return true;
    }

    public void cacheFriend(Friend f) {
        friendMap.put(f.kID, f);
    }

    /**
     * A null friend returns false and touches nothing. Otherwise the row is saved before memory is
     * updated. A second friend with an existing kID replaces that map entry but is appended to the
     * list as another element. Sorting after every add keeps the list in compareTo order.
     */
    public boolean addFriend(Friend f, Context context) {
        if (f == null) {
            return (false);
        }

        InviteFriendDao.saveInviteFriend(f, context);

        add(f);
        friendMap.put(f.kID, f);

        Collections.sort(this);

        return (true);
    }

    public boolean removeFriend(Friend f, Context context) {
        if (f == null) {
            return (false);
        }

        // The row is deleted by kID, and the list removes the first element that equals f.
        InviteFriendDao.deleteInviteFriendByKexinId(f.kID, context);

        remove(f);
        friendMap.remove(f.kID);

        return (true);
    }

    public Friend getFriendByKid(long kID) {
        return (friendMap.get(kID));
    }

    // find a friend by userId in the friend list
    public Friend findByUserId(long userId) {
        for (Friend f : this) {
            if (f.userId == userId) {
                return (f);
            }
        }

        return (null);
    }

    public boolean clearAll(Context context, int authorityId) {
        // Deletes every stored invite friend for the authority, not only those currently held in
        // this list.
        InviteFriendDao.deleteInviteFriendByAuthority(authorityId, context);
        this.clear();
        friendMap.clear();
        return true;
    }
}
