/*
 * Tracks one group's daily free-send count as JSON with keys "time" and "count". The value is
 * stored both in ChatGroup.vnSendTimeAndCount and in column data5.
 */
package ws.cysano.im.model.messages;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.util.DateUtil;

public class VnSendRecord {
	String sendTime;
	int sendCount;

	/**
	 * On malformed JSON, the fields keep their previous values, starting as null and 0. A null
	 * sendTime then counts as a different day in checkFreeQuota.
	 */
	public void parseJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			sendTime = jsonObj.getString("time");
			sendCount = jsonObj.getInt("count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the in-memory group first, then column data5 for chatGroup.id, passing null as the
	 * first DAO argument.
	 */
	public void save(int sendCount, String sendTime, ChatGroup chatGroup) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("time", sendTime);
			obj.put("count", sendCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		chatGroup.vnSendTimeAndCount = obj.toString();
		ChatGroupDao.updateStringField(null, chatGroup.id, obj.toString(),"data5");
	}

	/**
	 * Examples: a count of 1 for today is saved as 2 and returns true. A count of 2 returns false
	 * without saving. Any other day resets the count to 1 with today's date and returns true.
	 */
	public boolean checkFreeQuota(String json, ChatGroup chatGroup) {
		parseJson(json);
		String current = DateUtil.getCurrentDate();

		if (current.equals(sendTime)) {
			if (sendCount >= 2) {
				return false;
			} else {
				save(sendCount + 1, sendTime, chatGroup);
			}
		} else {
			save(1, current, chatGroup);
		}

		return true;
	}
}
