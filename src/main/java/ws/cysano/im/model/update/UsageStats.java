/*
 * Keeps per-user usage counters in public fields and mirrors each increment to SuccessLoginTable,
 * while save writes the whole object through updateSuccessLogin. The four call-time methods all go
 * through addPhoneCallTime, so each one adds to phoneCallTime and to its stored counter. Photo and
 * message counters pass a null Context to the table, while call time passes the caller's Context.
 */
package ws.cysano.im.model.update;

import android.content.Context;

import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.geo.GeoPoint;

public class UsageStats {
	public long userId;
	public String deviceId;
	public int smsCount;
	public int callCount;
	public String accountName;
	public GeoPoint location;
	public int messageSendNum; // 文本信息发送个数
	public int photoSendNum; // 图片发送的个数
	public int photoReceiveNum; // 图片接收的个数
	public double phoneCallTime; // 通话时间
	public long lastSync;
	public long lastUpdate;

	// one row of successloginlogs
	public long dataReceive;
	public long dataSend;
	public int status;
	public int type;
	public double duration;
	public String address;
	public String nickName;

	/**
	 * Returns true on every path once updateSuccessLogin returns.
	 */
	public boolean save(Context context) {
		SuccessLoginTable.updateSuccessLogin(this, context);
		return true;
	}

	/**
	 * The field and the stored "phoneCallTime" counter change by the same amount; a negative num
	 * lowers both.
	 */
	public void addPhoneCallTime(Context context, int num) {
		phoneCallTime += num;
		SuccessLoginTable.incrementLoginCounter(num, "phoneCallTime", context);
	}

	public void addCallDuration(Context context, int seconds) {
		addPhoneCallTime(context, seconds);
	}

	public void addDuration(Context context, int seconds) {
		addPhoneCallTime(context, seconds);
	}

	public void endCallRecord(Context context, int seconds) {
		addPhoneCallTime(context, seconds);
	}

	public void addPhotoSendNum(int num) {
		photoSendNum += num;
		SuccessLoginTable.incrementLoginCounter(num, "photoSendNum", null);
	}

	public void addPhotoReceiveNum(int num) {
		photoReceiveNum += num;
		SuccessLoginTable.incrementLoginCounter(num, "photoReceiveNum", null);
	}

	public void addMessageSendNum(int num) {
		messageSendNum += num;
		SuccessLoginTable.incrementLoginCounter(num, "messageSendNum", null);
	}
}
