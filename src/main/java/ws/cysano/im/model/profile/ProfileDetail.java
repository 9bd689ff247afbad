/*
 * Plain data holder for one stored profile group, keyed by groupId and kept in ProfileList.
 */
package ws.cysano.im.model.profile;

public class ProfileDetail {

	public int groupId;
	public String name;
	public String contentTag;
	public String displayName;
	public byte[] thumbnail;
	public String note;
	public int sortOrder;
	public int status;
	public int flags;
	public String extra;
	
}
