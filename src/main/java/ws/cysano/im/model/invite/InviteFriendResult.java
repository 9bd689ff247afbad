/*
 * Holds one friend-invite record and converts it to and from a positional JSON array of thirteen
 * elements. toJson writes each value at a fixed index, and fromJson reads the same indices back
 * with matching types, so the two methods must change together whenever a field is added or moved.
 * The String getters return "" instead of null. As a result, serialized arrays hold empty strings
 * rather than JSON nulls, and round-tripped objects never carry null strings.
 */
package ws.cysano.im.model.invite;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

public class InviteFriendResult implements Serializable{
	private long timestamp;
	private int status;
	private boolean accepted;

	private long userId;
	private long friendId;
	private String name;
	private String kexinId;
	private String phone;
	private String email;
	private String photo;
	private String remark;
	private String groupName;
	private String note;
	private String message;

	 public long getTimestamp() {
		 return timestamp;
	 }
	 public void setTimestamp(long timestamp) {
		 this.timestamp = timestamp;
	 }

	 public int getStatus() {
		 return status;
	 }

	 public void setStatus(int status) {
		 this.status = status;
	 }

	 public void setAccepted(boolean accepted) {
		 this.accepted = accepted;
	 }


	 public long getUserId() {
		 return userId;
	 }

	 public void setUserId(long userId) {
		 this.userId = userId;
	 }

	 public long getFriendId() {
		 return friendId;
	 }

	 public void setFriendId(long friendId) {
		 this.friendId = friendId;
	 }

	 public String getName() {
		 return name != null ? name : "";
	 }

	 public void setName(String name) {
		 this.name = name;
	 }

	 public String getKexinId() {
		 return kexinId != null ? kexinId : "";
	 }

	 public void setKexinId(String kexinId) {
		 this.kexinId = kexinId;
	 }

	 public String getPhone() {
		 return phone != null ? phone : "";
	 }

	 public void setPhone(String phone) {
		 this.phone = phone;
	 }

	 public String getEmail() {
		 return email != null ? email : "";
	 }

	 public void setEmail(String email) {
		 this.email = email;
	 }

	 public String getPhoto() {
		 return photo != null ? photo : "";
	 }

	 public void setPhoto(String photo) {
		 this.photo = photo;
	 }

	 public String getRemark() {
		 return remark != null ? remark : "";
	 }

	 public void setRemark(String remark) {
		 this.remark = remark;
	 }

	 public String getGroupName() {
		 return groupName != null ? groupName : "";
	 }

	 public void setGroupName(String groupName) {
		 this.groupName = groupName;
	 }

	 public String getNote() {
		 return note != null ? note : "";
	 }

	 public void setNote(String note) {
		 this.note = note;
	 }

	 public void setMessage(String message) {
		 this.message = message;
	 }

	 public String getMessage() {
		 return message != null ? message : "";
	 }

	 /**
	  * Elements are written in this order: strings at 0–6, then the numeric fields at 7–10, then
	  * phone and message at 11–12. For example, a record with only userId 5 set gives
	  * ["","","","","","","",5,0,0,0,"",""]. If a put throws, the exception is printed and the
	  * array built so far is still returned as text.
	  */
	 public String toJson(){
		 JSONArray jsonArray = new JSONArray();
		 try {
			 jsonArray.put(0, getKexinId());
			 jsonArray.put(1, getName());
			 jsonArray.put(2, getEmail());
			 jsonArray.put(3, getPhoto());
			 jsonArray.put(4, getRemark());
			 jsonArray.put(5, getGroupName());
			 jsonArray.put(6, getNote());
			 jsonArray.put(7, getUserId());
			 jsonArray.put(8, getFriendId());
			 jsonArray.put(9, getStatus());
			 jsonArray.put(10, getTimestamp());
			 jsonArray.put(11, getPhone());
			 jsonArray.put(12, getMessage());
			 Logger.i("InviteFriendResult", "-------------------------jsonArray:" + jsonArray.toString());
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 return jsonArray.toString();
	 }

	 /**
	  * Null or empty input returns an object with default values. A malformed string makes the
	  * JSONArray constructor throw, which also leaves every field at its default. A missing index
	  * or wrong type throws at that index, and setters already applied are kept. For example, an
	  * 8-element array fills fields 0–7 but leaves friendId, status, timestamp, phone and message
	  * unset.
	  */
	 public static InviteFriendResult fromJson(String json){
		 InviteFriendResult invite = new InviteFriendResult();
		 if(!StringUtil.isEmpty(json)){
			 try {
				 Logger.i("InviteFriendResult", "getBeanFromJson:" + json);
				 JSONArray jsonArray = new JSONArray(json);
				 invite.setKexinId(jsonArray.getString(0));
				 invite.setName(jsonArray.getString(1));
				 invite.setEmail(jsonArray.getString(2));
				 invite.setPhoto(jsonArray.getString(3));
				 invite.setRemark(jsonArray.getString(4));
				 invite.setGroupName(jsonArray.getString(5));
				 invite.setNote(jsonArray.getString(6));
				 invite.setUserId(jsonArray.getLong(7));
				 invite.setFriendId(jsonArray.getLong(8));
				 invite.setStatus(jsonArray.getInt(9));
				 invite.setTimestamp(jsonArray.getLong(10));
				 invite.setPhone(jsonArray.getString(11));
				 invite.setMessage(jsonArray.getString(12));
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
		 }
		 return invite;
	 }
}
