/*
 * Routes broadcasts to the ChatListViewActivity it was constructed with. registerReceivers
 * registers this one receiver on the activity for every action, and onReceive walks an else-if
 * chain on the intent action, so only the first matching branch runs. Branches update message
 * rows, toggle VoiceState.sharedHeadset, call activity methods, or post numbered messages (mostly
 * 11 and 13) to activity.uiHandler. Decisions read the activity's chatMode, chatId2, currentUserId
 * and groupOwnerId, plus the static ChatListViewActivity.chatterIds list.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import java.util.List;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.view.hint.MessageVisibilityChecker;
import ws.cysano.im.util.Logger;

public class ChatListViewActivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Every reaction below reads its fields or calls its methods.
     */
    private ChatListViewActivity activity;
    public static String TAG = "ChatListViewActivityBroadcastReceiver";

    public ChatListViewActivityBroadcastReceiver(ChatListViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras may be null. Several branches guard against that before reading values.
        Bundle bundle = intent.getExtras();
        if (BroadcastActions.actionUpdateMsg.equals(intent
                .getAction())) {
            if (bundle != null) {
                long id = bundle.getLong("id");
                // Sets isReadedFlag to -1 on the row with the broadcast id, then asks the UI to
                // handle message 11.
                ChatGroupMessageTableOperation.updateFieldById(context, id, -1,"isReadedFlag");
                activity.uiHandler.sendEmptyMessage(11);
            }
        } else if (BroadcastActions.actionChatNormalSmsReceived.equals(intent
                .getAction())) {
            long id = bundle.getLong("id");
            ChatGroupMessageTableOperation.updateFieldById(
                    context, id, -1,"isReadedFlag");
            // Same row update as actionUpdateMsg, but loadCount is raised by one before message 11
            // is posted.
            activity.loadCount++;
            activity.uiHandler.sendEmptyMessage(11);
        } else if (BroadcastActions.actionUpdateFriendsData.equals(
                intent.getAction())) {
            Logger.log(TAG + "BCMsg.ACTION_UPDATE_FRIENDS_DATA", "------------------->");
            FileLogger.log("ChatListViewActivityBroadcastReceiver  recevice  deleteFriend BroadcastReceiver");
            if (bundle != null) {
                // Nothing happens unless isDelete is true. The reaction then depends on chatMode:
                // 0, 2, or 1/3.
                boolean isDelete = bundle.getBoolean("isDelete");
                long friendId = bundle.getLong("kexinId");
                long kuserId = bundle.getLong("kId");
                if (isDelete) {
                    if (activity.chatMode == 0) {
                        // In mode 0, only the deletion of the friend whose id equals chatId2 leads
                        // to message 13.
                        if (activity.chatId2 == friendId) { //当前聊天窗口
                            activity.uiHandler.sendEmptyMessage(13);
                        }
                    } else if (2 == activity.chatMode) {
                        if (activity.currentUserId == activity.groupOwnerId) {// 当前用户是群主
                            // Members of circle chatId2 are reloaded after the deletion. An empty
                            // list posts 13, any remaining member posts 11.
                            List<?> members = CircleMemberDao.getMembersByCId(
                                    activity.chatId2, activity);
                            if (members.size() == 0) {
                                activity.uiHandler.sendEmptyMessage(13);
                            } else {
                                activity.uiHandler.sendEmptyMessage(11);
                            }
                        } else {
                            // A non-owner in mode 2 ignores deletions of people absent from
                            // chatterIds. Otherwise, 13 is posted if the deleted person owns the
                            // group or is the only entry in chatterIds, and 11 in every other
                            // case.
                            if (ChatListViewActivity.chatterIds.contains(friendId)) {
                                if (activity.groupOwnerId == friendId) {
                                    activity.uiHandler.sendEmptyMessage(13);
                                } else {
                                    // 如果我在群组中只和被删除的人聊过天
                                    if (ChatListViewActivity.chatterIds.size() == 1) {
                                        activity.uiHandler.sendEmptyMessage(13);
                                    } else {
                                        // 且不是群组所有者,刷新面板
                                        activity.uiHandler.sendEmptyMessage(11);
                                    }
                                }
                            }
                        }
                    } else if (activity.chatMode == 1 ||
                            activity.chatMode == 3) {
                        if (activity.currentUserId == activity.groupOwnerId) { // 当前用户为群主
                            FriendListCache friendListCache = AppDataManager.peekInstance().getFriendIndex();
                            // The owner branch acts only if the friend cache exists and contains
                            // chatId2 itself, not friendId. A null member list counts as size 0,
                            // which posts 13.
                            if (friendListCache != null && null != friendListCache.findById(activity.chatId2)) {
                                List<Long> members = CircleMemberDao.getData1List(activity.chatId2, context);
                                int size = members == null ? 0 : members.size();
                                if (size == 0) {
                                    activity.uiHandler.sendEmptyMessage(13);
                                } else {
                                    activity.uiHandler.sendEmptyMessage(11);
                                }
                            }
                        } else {              // 群主不是我自己
                            // A non-owner in mode 1 or 3 reacts only when the deleted friend is
                            // the group owner.
                            if (activity.groupOwnerId == friendId) {
                                activity.uiHandler.sendEmptyMessage(13);
                            }
                        }
                    }
                }
            }
        } else if (BroadcastActions.actionDeleteCircle.equals(intent
                .getAction())) {
            if (bundle != null) {
                long circleId = bundle.getLong("circleId");
                // Both the circle id and a chatMode of 1 or 3 must match before message 13 is
                // posted.
                if (activity.chatId2 == circleId) {
                    if (1 == activity.chatMode || 3 == activity.chatMode) {
                        activity.uiHandler.sendEmptyMessage(13);
                    }
                }
            }
        } else if (BroadcastActions.actionConnectState.equals(intent
                .getAction())) {
            activity.showOfflineStatus();
        } else if (BroadcastActions.actionChatStartCalling.equals(intent
                .getAction())) {
            // The flag is raised before setIntent, so the activity's getIntent() returns this
            // broadcast by the time handlePhoneActivityIntent runs.
            VoiceState.sharedHeadset = true;
            activity.setIntent(intent);
            activity.handlePhoneActivityIntent();
        } else if (BroadcastActions.actionChatEndCall.equals(intent
                .getAction())) {
            // Ending a call clears the shared flag and closes the chat activity.
            VoiceState.sharedHeadset = false;
            activity.finish();
        } else if (BroadcastActions.actionChatResetState.equals(intent
                .getAction())) {
            VoiceState.sharedHeadset = false;
            // Resetting clears the flag and resumes the activity's phone-call state without
            // closing it.
            activity.onResumePhoneCall();
        } else if (BroadcastActions.actionVirtualNumberChatStartCalling
                .equals(intent.getAction())) {
            // The virtual-number variants mirror the three call branches above but never touch
            // VoiceState.sharedHeadset.
            activity.setIntent(intent);
            activity.handlePhoneActivityIntent();
        } else if (BroadcastActions.actionVirtualNumberChatEndCall
                .equals(intent.getAction())) {
            activity.finish();
        } else if (BroadcastActions.actionVirtualNumberChatResetState
                .equals(intent.getAction())) {
            activity.showMenuLayout();
        } else if ("NORMAL_SMS_DELIVERED".equals(intent.getAction())) {
            Logger.log("NORMAL_SMS_DELIVERED", "++++++++++++++++++++++++");
        } else if (BroadcastActions.actionChatDeleteFriend
                .equals(intent.getAction())) {
            // Friend deletion refreshes with 11 in every mode except 0.
            if (activity.chatMode != 0) {
                activity.uiHandler.sendEmptyMessage(11);
            }
        } else if ("NORMAL_SMS_DELIVERED_ACTION"
                .equals(intent.getAction())) {
            if (activity != null && activity.uiHandler != null) {
                activity.uiHandler.sendEmptyMessage(11);
            }
        } else if ("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
            if (intent.hasExtra("state")) {
                // HEADSET_PLUG reports state 0 for unplugged and 1 for plugged. resetVoiceState
                // runs only when emojiPanel.headsetOn disagrees with the new state: unplugged
                // while headsetOn is true, or plugged while it is false. Any other state value is
                // ignored.
                boolean isOpenSpeaker =  activity.emojiPanel.headsetOn;
                if (intent.getIntExtra("state", 0) == 0) {
                    Logger.log(TAG, "headset not connected");
                    if (isOpenSpeaker){
                        activity.resetVoiceState();
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Logger.log(TAG, "headset  connected");
                    if (!isOpenSpeaker){
                        activity.resetVoiceState();
                    }
                }
            }
        } else if (BroadcastActions.actionChatTalkActivityCallIn.equals(intent.getAction())) {
            // An incoming call marks the headset as shared, stops any voice playback, then cancels
            // the current talk.
            VoiceState.sharedHeadset = true;
            activity.stopVoicePlayback();
            activity.cancelTalk();
        } else if (BroadcastActions.actionDeleteFileByMsgId.equals(intent.getAction())) {
            long[] msgIdArray = bundle.getLongArray("msgIdArray");
            // Each deleted id is compared with emojiPanel.startTime. Playback stops on the first
            // match and onReceive returns.
            for (Long msgId : msgIdArray) {
                if (activity.emojiPanel.startTime == msgId) {
                    activity.stopVoicePlayback();
                    return;
                }
            }
        } else if (BroadcastActions.actionUpdateVirtualNumberSendStatus.equals(intent.getAction())) {
            long jucoreMsgId = bundle.getLong("jucoreMsgId");
            int fileStatus = bundle.getInt("fileStatus");
            String url = bundle.getString("url");
            Message msg = new Message();
            Bundle b = new Bundle();

            // A fileStatus of 0 is sent as result -1, and any other value passes through
            // unchanged. For example, 0 gives -1 and 2 gives 2. The message is posted as what 36
            // together with jucoreMsgId and url.
            if (fileStatus == 0) {
                b.putInt("result", -1);
            } else {
                b.putInt("result", fileStatus);
            }
            b.putLong("jucoreMsgId", jucoreMsgId);
            b.putString("url", url);
            msg.setData(b);
            msg.what = 36;
            if (activity != null && activity.uiHandler != null) {
                activity.uiHandler.sendMessage(msg);
            }
        } else if (BroadcastActions.actionVirtualNumberChatUndo15MinutesLimit.equals(intent.getAction())) {
            long circleId = bundle.getLong("groupId");
            long groupOwnerId = bundle.getLong("groupOwnerId");
            if (activity != null) {
                // Hands the broadcast's groupId and groupOwnerId to the activity, which decides
                // what to update.
                activity.onBroadcastUpdate(circleId, groupOwnerId);
            }
        } else if (BroadcastActions.actionChatTalkActivityCallIn.equals(intent.getAction())) {
            activity.cancelTalk();
        } else if (BroadcastActions.actionConnectStateNoreach.equals(intent.getAction())) {
            // Losing reachability cancels the talk in progress.
            activity.cancelTalk();
        } else if ("action_circle_system_msg".equals(intent.getAction())) {
            long circleId = bundle.getLong("circleId");
            // Circle system messages matter only for the circle currently shown (chatId2). They
            // post 11 and then check whether the last message is visible.
            if (activity != null && circleId == activity.chatId2) {
                activity.uiHandler.sendEmptyMessage(11);
                refreshLastMessageHint();
            }
        }
    }

    private void refreshLastMessageHint() {
        // Picks the last message in the activity's list, or null when the list is null or empty.
        // An exception while reading it is swallowed and also leaves null. Message 23 is posted
        // only when MessageVisibilityChecker reports that message visible in activity.listView and
        // a handler exists.
        ChatGroupMessageList cgml = activity.getMessageList();
        ChatGroupMessage cgm = null;

        if (cgml != null && cgml.size() > 0) {
            try {
                cgm = cgml.get(cgml.size() - 1);
            } catch (Exception e) {

            }
        }
        MessageVisibilityChecker messageVisibilityChecker = new MessageVisibilityChecker();
        boolean isMessageVisible = messageVisibilityChecker.isMessageVisible(activity.listView, cgm);
        if (activity.uiHandler != null && isMessageVisible) {
            activity.uiHandler.sendEmptyMessage(23);
        }
    }
    public void registerReceivers() {
        // One IntentFilter is built per action and each is registered to this same instance.
        // Registration order does not affect dispatch, because onReceive branches on the action
        // string.
        IntentFilter actionUpdateMsg = new IntentFilter(BroadcastActions.actionUpdateMsg);
        IntentFilter actionUpdateFriendsData = new IntentFilter(BroadcastActions.actionUpdateFriendsData);
        IntentFilter actionDeleteCircle = new IntentFilter(BroadcastActions.actionDeleteCircle);
        IntentFilter actionConnectState = new IntentFilter(BroadcastActions.actionConnectState);
        IntentFilter actionStartCalling = new IntentFilter(BroadcastActions.actionChatStartCalling);
        IntentFilter actionEndCall = new IntentFilter(BroadcastActions.actionChatEndCall);
        IntentFilter NormalSmsDelivered = new IntentFilter("NORMAL_SMS_DELIVERED");
        IntentFilter actionResetState = new IntentFilter(BroadcastActions.actionChatResetState);
        IntentFilter actionDeleteFriend = new IntentFilter(BroadcastActions.actionChatDeleteFriend);
        IntentFilter normalSmsReceived = new IntentFilter(BroadcastActions.actionChatNormalSmsReceived);
        IntentFilter NormalSmsDeliveredAction = new IntentFilter("NORMAL_SMS_DELIVERED_ACTION");
        IntentFilter HeadsetPlug = new IntentFilter("android.intent.action.HEADSET_PLUG");
        IntentFilter ChatTalkActivityCallIn = new IntentFilter(BroadcastActions.actionChatTalkActivityCallIn);
        IntentFilter DeleteFileBymsgId = new IntentFilter(BroadcastActions.actionDeleteFileByMsgId);
        IntentFilter UpdateVNSendStatus = new IntentFilter(BroadcastActions.actionUpdateVirtualNumberSendStatus);
        IntentFilter StartCalling = new IntentFilter(BroadcastActions.actionVirtualNumberChatStartCalling);
        IntentFilter EndCall = new IntentFilter(BroadcastActions.actionVirtualNumberChatEndCall);
        IntentFilter ResetState = new IntentFilter(BroadcastActions.actionVirtualNumberChatResetState);
        IntentFilter undoFifteenMinuteLimit = new IntentFilter(BroadcastActions.actionVirtualNumberChatUndo15MinutesLimit);
        IntentFilter actionChatTalkActivityCallIn = new IntentFilter(BroadcastActions.actionChatTalkActivityCallIn);
        IntentFilter actionConnectStateNoreach = new IntentFilter(BroadcastActions.actionConnectStateNoreach);
        IntentFilter actionChatCircleMessageSync = new IntentFilter("action_circle_system_msg");

        activity.registerReceiver(this, actionChatTalkActivityCallIn);
        activity.registerReceiver(this, actionConnectStateNoreach);
        activity.registerReceiver(this, actionChatCircleMessageSync);
        activity.registerReceiver(this, actionUpdateMsg);
        activity.registerReceiver(this, actionUpdateFriendsData);
        activity.registerReceiver(this, actionDeleteCircle);
        activity.registerReceiver(this, actionConnectState);
        activity.registerReceiver(this, actionStartCalling);
        activity.registerReceiver(this, actionEndCall);
        activity.registerReceiver(this, NormalSmsDelivered);
        activity.registerReceiver(this, actionResetState);
        activity.registerReceiver(this, actionDeleteFriend);
        activity.registerReceiver(this, normalSmsReceived);
        activity.registerReceiver(this, NormalSmsDeliveredAction);
        activity.registerReceiver(this, HeadsetPlug);
        activity.registerReceiver(this, ChatTalkActivityCallIn);
        activity.registerReceiver(this, DeleteFileBymsgId);
        activity.registerReceiver(this, UpdateVNSendStatus);
        activity.registerReceiver(this, StartCalling);
        activity.registerReceiver(this, EndCall);
        activity.registerReceiver(this, ResetState);
        activity.registerReceiver(this, undoFifteenMinuteLimit);
    }


}
