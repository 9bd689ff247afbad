/*
 * Defines the action strings for this app's broadcasts and the helpers that send them. Each send
 * helper builds an Intent for the given action and sets the app's own package on it, so only this
 * app's receivers get it. The helpers differ only in payload: a Bundle copied into the extras, one
 * int under a key equal to the action name, or no extras. The differently named helpers delegate
 * to those three.
 */
package ws.cysano.im.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.util.Logger;

/**
 * Action names for broadcasts inside this app. Each action value is used directly as the Intent
 * action, so senders and receivers must use the same field. The action fields are static but not
 * final, so reassigning one changes the action for every later send and every later registration.
 */
public class BroadcastActions {
	public static String initialOver = "initial_over";
	public static String instLogin = "inst_login";
	/**
	 * UPDATE_FRIENDS_DATA below holds the same string, so a receiver registered through either
	 * name gets broadcasts sent under both.
	 */
	public static String actionUpdateFriendsData = "action_update_friends_data";
	public static String actionUpdateCircleNewData = "action_update_circle_new_data";
	public static String actionUpdateFriendsAvatar = "action_update_friends_avatar";
	/**
	 * ACTION_MESSAGE_DATA_CHANGED below holds the same string.
	 */
	public static String actionUpdateFriendsUnreadMsg = "action_update_friends_unread_msg";
	public static String actionUpdateMatchfriendData = "action_update_matchfriend_data";
	public static String actionUpdateInvitatefriendData = "action_update_invitatefriend_data";
	public static String actionUpdateFriendProfile = "action_update_friend_profile";
	public static String actionUpdateFriendHead = "action_update_friend_head";
	public static String actionUpdateMatchedfriendsData = "action_update_matchedfriends_data";
	/**
	 * ACTION_DEACTIVATE below holds the same string.
	 */
	public static String actionBeDeactivated = "action_be_deactivated";
	public static String actionRegist = "action_regist";
	public static String actionActivation = "action_activation";
	public static String actionConnectState = "action_connect_state";
	/**
	 * Intent actions match exactly, so a receiver for actionConnectState does not get these two
	 * longer strings although they start with it; ACTION_CONNECTION_STATE below equals
	 * actionConnectState.
	 */
	public static String actionConnectStateNoreach = "action_connect_state_noreach";
	public static String actionConnectStateReachable = "action_connect_state_reachable";
	public static String actionUpdateContacts = "action_update_contacts";
	public static String actionCreateSession = "action_create_session";
	public static String actionCreateStream = "action_create_stream";
	public static String actionMissMessage = "action_miss_message";
	public static String actionMissVoipPushCall = "action_miss_voip_push_call";
	public static String actionMissPstnPushCall = "action_miss_pstn_push_call";
	public static String actionVoipCallinviteConfirm = "action_voip_callinvite_confirm";
	public static String actionFindFriend = "action_find_friend";
	public static String actionNewFriendRequest = "action_new_friend_request";
	public static String actionFriendResponse = "action_friend_response";
	public static String actionAddToFriend = "action_add_to_friend";
	public static String actionGetFriendDetailFromServer = "action_get_frienddetail_from_server";
	public static String actionGetFriendHeadFromServer = "action_get_friendhead_from_server";
	public static String actionUpdateGroup = "action_update_group";
	public static String actionAddGroup = "action_add_group";
	public static String actionUpdateContactslist = "action_update_contactslist";
	/**
	 * ACTION_UPDATE_MESSAGES below holds the same string.
	 */
	public static String actionUpdateMsg = "action_update_msg";
	/**
	 * ACTION_GROUP_DELETED below holds the same string.
	 */
	public static String actionDeleteCircle = "action_delete_circle";
	public static String actionDeleteFile = "action_delete_file";
	public static String actionDeleteFileByMsgId = "action_delete_file_by_msg_id";
	public static String actionUpdateVirtualNumberSendStatus = "action_update_virtual_number_send_status";
	public static String actionVoicemailUploadFile = "action_voicemail_upload_file";
	/**
	 * ACTION_MESSAGES_DELETED below holds the same string.
	 */
	public static String actionUpdateBottomCount = "action_update_bottom_count";
	public static String actionUpdatePrivateContactInfo = "action_update_private_contact_info";
	public static String actionShowFriendcontrolmsg = "action_show_friendcontrolmsg";
	public static String actionUpdateFriendsContactsCallinfo = "action_update_friends_contacts_callinfo";
	public static String actionConnectPushvoip = "action_connect_pushvoip";
	public static String actionCallReceiveJoinsession = "action_call_receive_joinsession";
	public static String actionCallJoinStream = "action_call_join_stream";
	public static String actionCloseLockouter = "action_close_lockouter";
	public static String actionDownloadCircleMemberDetail = "action_download_circle_member_detail";
	public static String actionDownloadCircleMemberHead = "action_download_circle_member_head";
	public static String actionDownloadAddFriendHead = "action_download_add_friend_head";
	public static String actionDownloadAddFriendProfile = "action_download_add_friend_profile";
	public static String actionDownloadCircleHeadImg = "action_download_circle_head_img";
	public static String actionExitCircle = "action_exit_circle";
	public static String actionCircleRecommendDownload = "action_circle_recommend_download";
	public static String actionCircleRecommendDone = "action_circle_recommend_done";
	public static String actionCallFrienddeleted = "action_call_frienddeleted";
	public static String actionChatStartCalling = "action_chat_start_calling";
	public static String actionChatEndCall = "action_chat_end_call";
	public static String actionVirtualNumberChatStartCalling = "action_virtual_number_chat_start_calling";
	public static String actionVirtualNumberChatEndCall = "action_virtual_number_chat_end_call";
	public static String actionVirtualNumberChatResetState = "action_virtual_number_chat_reset_state";
	public static String actionVirtualNumberReceiveCallHangup = "action_virtual_number_receive_call_hangup";
	public static String actionVirtualNumberChatUndo15MinutesLimit = "action_virtual_number_chat_undo_15_minutes_limit";
	public static String actionChatTalkActivityCallIn = "action_chat_talk_activity_call_in";
	public static String actionChatUnreadMsgRedeem = "action_chat_unread_msg_redeem";
	public static String actionChatResetState = "action_chat_reset_state";
	public static String actionChatDeleteFriend = "action_chat_delete_friend";
	/**
	 * Three names share this string: this field, ACTION_CHAT_SETTING_CHANGED and
	 * ACTION_UNREAD_READED. A receiver for any of them gets all three kinds of broadcast and must
	 * tell them apart by extras.
	 */
	public static String actionChatNormalSmsReceived = "action_chat_normal_sms_received";
	public static String actionHoldMessageReceived = "action_hold_message_received";
	public static String actionSigninIncomingPushCall = "action_signin_incoming_push_call";
	public static String actionSigninEndCall = "action_signin_end_call";
	public static String actionCallLogChanged = "action_call_log_changed";
	public static String actionDeleteInvitateMsg = "action_delete_invitate_msg";
	public static String actionOnlineMsg = "action_online_msg";
	/**
	 * ACTION_APPLY_SAVE_RESULT and ACTION_MSG_UPDATE below hold this same string.
	 */
	public static String actionApplySaveResult = "action_apply_save_result";
	public static String actionPrivateCallSignal = "action_private_call_signal";
	public static String actionCallHangupNotify = "action_call_hangup_notify";
	public static String actionLoginCompleted = "action_login_completed";
	public static String actionPremiumUpdate = "action_premium_update";
	public static String actionRefreshContacts = "action_refresh_contacts";
	public static String actionUpdateProfileInfo = "action_update_profile_info";
	/** Activation code found in an incoming SMS, extra "code". */
	public static String ACTION_ACTIVE_CODE = "action_active_code";
	// The names below carry the same action strings as the fields above that senders and
	// receivers elsewhere use for the same event.
	public static String ACTION_UPDATE_MESSAGES = "action_update_msg";
	public static String UPDATE_FRIENDS_DATA = "action_update_friends_data";
	public static String ACTION_DEACTIVATE = "action_be_deactivated";
	public static String ACTION_GROUP_DELETED = "action_delete_circle";
	public static String ACTION_CONNECTION_STATE = "action_connect_state";
	/**
	 * Same string as ACTION_UNREAD_READED on the next line and as actionChatNormalSmsReceived.
	 */
	public static String ACTION_CHAT_SETTING_CHANGED = "action_chat_normal_sms_received";
	public static String ACTION_UNREAD_READED = "action_chat_normal_sms_received";
	public static String ACTION_MESSAGES_DELETED = "action_update_bottom_count";
	public static String ACTION_MESSAGE_DATA_CHANGED = "action_update_friends_unread_msg";
	public static String ACTION_APPLY_SAVE_RESULT = "action_apply_save_result";
	/**
	 * Same string as ACTION_APPLY_SAVE_RESULT, so these two names are one action.
	 */
	public static String ACTION_MSG_UPDATE = "action_apply_save_result";
	/**
	 * Not an action: the signature permission that only this app holds. Below API 33, where
	 * RECEIVER_NOT_EXPORTED does not exist, a runtime receiver of these actions is registered
	 * with it, so only this app's own broadcasts (and the system's) reach the receiver.
	 */
	public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "ws.cysano.privatecall.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	public static void sendBroadcast(String action, Context context, Bundle b) {
		// The Bundle and int variants log the action before sending; the no-extras variant does
		// not.
		Logger.log("BCMsg", "send broadcast-----------------" + action + "---------------");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName()); //make sure this is explicit broadcast 
		// The Bundle's entries are copied into the Intent extras; receivers read them by their own
		// keys.
		intent.putExtras(b);
		context.sendBroadcast(intent);
	}

	public static void sendBroadcast(String action, Context context, int position) {
		Logger.log("BCMsg", "send broadcast-----------------" + action + "---------------");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName()); //make sure this is explicit broadcast 
		// The key is the action string itself. Example: sending actionUpdateMsg with 5 stores
		// extra "action_update_msg" = 5, so the receiver calls getIntExtra with the action name.
		intent.putExtra(action, position);
		context.sendBroadcast(intent);
	}

	public static void sendBroadcast(String action, Context context) {
		// Sends with no extras and writes no log line.
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName()); //make sure this is explicit broadcast 
		context.sendBroadcast(intent);
	}

	/**
	 * Same as the no-extras sendBroadcast.
	 */
	public static void send(String action, Context context) {
		sendBroadcast(action, context);
	}

	/**
	 * Same as sendBroadcast with a Bundle.
	 */
	public static void sendBroadcastWithBundle(String action, Context context, Bundle b) {
		sendBroadcast(action, context, b);
	}

	/**
	 * Also the Bundle variant, identical to sendBroadcastWithBundle.
	 */
	public static void sendBroadcastWithExtras(String action, Context context, Bundle b) {
		sendBroadcast(action, context, b);
	}

	/**
	 * The code travels under a key equal to the action name, as in sendBroadcast(String,
	 * Context, int).
	 */
	public static void sendBroadcastWithCode(String action, Context context, int code) {
		sendBroadcast(action, context, code);
	}
}
