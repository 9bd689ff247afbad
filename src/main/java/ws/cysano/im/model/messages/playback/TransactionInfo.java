/*
 * Holds the metadata of one voice-mail transaction and converts it to and from three JSON shapes.
 * These are a transaction object with transactionId and objectID, a bare objectID object, and a
 * wrapper whose "header" object carries the ids, both phone numbers and time. The parse methods
 * overwrite only the fields they read, and JSON errors are printed, not thrown. When parsing stops
 * part-way, fields already assigned keep their new values and the rest keep their old ones.
 */
package ws.cysano.im.model.messages.playback;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionInfo {
	
	private String transactionId;
	private String objectId;
	private String fromPhoneNum;
	private String toPhoneNum;
	private int priority;
	private int count;
	private int status;
	private byte flags;
	private int sendState;
	private short kind;
	private long createdAt;
	private long groupId;
	/**
	 * Public and without accessors; it is written into the header JSON but parseHeaderJson does
	 * not read it back.
	 */
	public String time;

	
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setKind(short kind) {
		this.kind = kind;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getToPhoneNum() {
		return toPhoneNum;
	}

	public void setToPhoneNum(String toPhoneNum) {
		this.toPhoneNum = toPhoneNum;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getFromPhoneNum() {
		return fromPhoneNum;
	}

	public void setFromPhoneNum(String fromPhoneNum) {
		this.fromPhoneNum = fromPhoneNum;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The key is spelled "objectID" here and in every parser, and the two must match for a round
	 * trip. org.json drops a key whose value is null, so an unset id yields an object without that
	 * key.
	 */
	public String toTransactionJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("transactionId", transactionId);
			jsonObj.put("objectID", objectId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	public void parseObjectIdJson(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			objectId = jsonObj.getString("objectID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * objectID is read first. If transactionId is missing, objectId is already updated and
	 * transactionId keeps its old value; for example {"objectID":"7"} sets objectId to "7" only.
	 * If objectID is missing, neither field changes.
	 */
	public void parseTransactionJson(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			objectId = jsonObj.getString("objectID");
			transactionId = jsonObj.getString("transactionId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string rather than partial JSON if any put fails.
	 */
	public String toHeaderJson() {
		JSONObject headerContObj = new JSONObject();
		JSONObject headerObj = new JSONObject();
		try {				
			headerObj.put("objectID", objectId);
			headerObj.put("time", time);
			headerObj.put("toPhoneNum",toPhoneNum);
			headerObj.put("fromPhoneNum",fromPhoneNum);
			headerObj.put("transactionId",transactionId);
			headerContObj.put("header", headerObj);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return headerContObj.toString();
	}

	public void parseHeaderJson(String jsonStr) {
		JSONObject headerObj = null;
		try {
			JSONObject reObj = new JSONObject(jsonStr);
			// Unparsable text or a missing "header" key leaves headerObj null, so nothing below is
			// assigned.
			headerObj = (JSONObject) reObj.get("header");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (headerObj != null) {
			// values may arrive as strings or as numbers
			try {
				// Each id is tried as a string first, then as a long rendered in decimal, so a
				// numeric 123 becomes "123". If both reads fail, the field keeps its previous
				// value.
				objectId = headerObj.getString("objectID");
			} catch (Exception e) {
				try {
					objectId = headerObj.getLong("objectID") + "";
				} catch (Exception e4) {
				}
			}
			try {
				transactionId = headerObj.getString("transactionId");
			} catch (Exception e2) {
				try {
					transactionId = headerObj.getLong("transactionId")+"";
				} catch (Exception e4) {
				}
			}
		}
	}




}
