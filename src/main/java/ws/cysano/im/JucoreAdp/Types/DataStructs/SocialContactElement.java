/*
 * Holds a social id and type together with the matching user id and display name.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class SocialContactElement {
	public long socialID;
	public int socialType;
	
	public long userID;
	public String displayName;
}
