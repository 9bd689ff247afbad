/*
 * Keeps an in-memory list of ProfileDetail rows, loaded once from AccountStore when the list is
 * constructed. removeById deletes a row from the store first and then from the list. Lookups match
 * on groupId.
 */
package ws.cysano.im.model.profile;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ws.cysano.im.database3.AccountStore;

public class ProfileList extends ArrayList<ProfileDetail> {
	private Context context;
	
	public ProfileList(Context context) {
		this.context = context;
		// Loading happens only here, so later store changes reach the list only through this
		// class's own removals.
		loadFromStore();
	}
	
	private void loadFromStore() {
		Collection<ProfileDetail> profiles = null;
		profiles = AccountStore.loadAll(context);
		this.addAll(profiles);
	}

	public boolean removeById(int groupId, Context context) {
		AccountStore.deleteById(groupId, context);
		removeFromList(groupId);
		return true;
	}

	public void removeFromList(int groupId) {
		for (int i = 0; i < size(); ++i) {
			ProfileDetail item = get(i);
			if (item.groupId == groupId) {
				remove(item);
			}
		}
	}

	public ProfileDetail findById(int groupId) {
		Iterator<ProfileDetail> idxiter = iterator();
		ProfileDetail detail = null;
		while (idxiter.hasNext()) {
			ProfileDetail item = idxiter.next();
			if (item.groupId == groupId) {
				detail = item;
				break;
			}
		}
		// Returns the first match, or null when no item has that groupId.
		return detail;
	}
}
