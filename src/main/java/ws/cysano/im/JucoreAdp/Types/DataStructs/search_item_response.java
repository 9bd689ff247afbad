/*
 * Serializable pairing of a search item with its matched user; both fields start as new non-null
 * objects at construction.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class search_item_response implements Serializable {
	
	private static final long serialVersionUID = -3421821787332846858L;

	public search_item searchItem = new search_item();  //search items
	public UserInfo searchedUser = new UserInfo();  //matched item
}
