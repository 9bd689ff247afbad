package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class search_item {
	public String searchKey;   // can be display name, user name, phone number, or email
	/**
	 * Raw int type code; nothing here checks it against the searchKey content.
	 */
	public int enum_search_type;  // search type
}
