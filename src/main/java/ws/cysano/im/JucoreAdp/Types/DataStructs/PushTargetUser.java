/*
 * Push settings for one target: the target type and user ID, per-type rules, and alert and sound
 * switches for the target as a whole.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

/**
 * PUSH: push通知设置目标结构
 * 
 * 
 */
public class PushTargetUser {
	public int enum_Push_Target_Type;
	public long targetUserId;
	public Vector<PushRuleItem> ruleItemsForThisTarget;
	public boolean msgPushAlertState;
	public boolean msgPushAlertSoundState;
}
