/*
 * Push rule for an array of message types, with alert and sound switches, a ringtone and a
 * template.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * PUSH: 设置push推送规则结构
 * 
 * 
 */
public class PushRuleItem {
	public int[] msgTypeList;
	public boolean msgPushAlertState;
	public boolean msgPushAlertSoundState;
	public String msgRingtone;
	public String msgTemplate;
}
