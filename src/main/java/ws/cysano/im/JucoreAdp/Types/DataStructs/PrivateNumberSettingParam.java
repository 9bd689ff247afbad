/*
 * Input for changing one owned private number, found by phoneNumber: flags, voicemail, auto SMS
 * reply, filter and call forwarding target.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * API入参： 设置私密号码信息
 * 
 * 
 */
public class PrivateNumberSettingParam {
	public String phoneNumber;
	public String displayName;
	/**
	 * The flags are ints here, and nothing in this class limits them to 0 and 1.
	 */
	public int suspendFlag;
	public int primaryFlag;
	public int silentFlag;
	public int useVoicemail;
	public String voicemailId;
	public int autoSMSReply;
	public String autoSMSContent;
	public String filterSetting;
	public int callForwardFlag;
	public int defaultGreetings;
	public String forwardNumber;
	public int forwardCountryCode;
	public int forwardDestCode;
}
