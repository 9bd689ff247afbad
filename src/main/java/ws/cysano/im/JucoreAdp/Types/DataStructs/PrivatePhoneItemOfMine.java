package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PrivatePhoneItemOfMine {

	public String packageServiceId;
	public int providerId;
	public String phoneNumber;
	public int provision;
	public double gainTime;
	/**
	 * Times are doubles in seconds, so they can hold fractions of a second.
	 */
	public double expireTime; // 过期时间 second
	public double voicemailExpireTime; // 语音信箱过期时间 second

	public boolean suspendFlag;// 暂停接受来电标志
	public boolean primaryFlag;// 作为主号码标志，表示用户把这个号码设置为从隐私空间打外线电话所使用的号码
	public boolean silentFlag;// 屏蔽未知呼叫标志
	/**
	 * Held as a boolean, so the 0 and 1 in the note map to false and true.
	 */
	public boolean callForwardFlag;// 呼叫转移标志,0:没有转移；1：呼叫转移到这个号码

	public String forwardNumber;
	public int forwardCountryCode;
	public int forwardDestCode;

	public String filterString;
	public int useVoicemail;// 接收语音信箱
	public int voicemailStatus;// 1为已满，2为已私密号码db里读取
	public String voicemailId;
	public int autoSMSReply;
	public String autoSMSContent;
	public int payType; // 0: for credits, 1:for alipay, 2 lakala, 3:paypal,
						// 8:huafubao

	public int defaultGreetings;
	public int orderPrice;

	// for showing information about the number
	public int countryCode;
	public int areaCode;
	public String displayName;

	/**
	 * payTime and rewardTime are doubles, like gainTime and expireTime.
	 */
	public double payTime;
	public double rewardTime;
}
