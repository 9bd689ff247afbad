package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.helper.ChatDataHelper;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.AddPhotoActivity;
import ws.cysano.im.ui.chat.AddVideoActivity;
import ws.cysano.im.ui.chat.ChooseChatContactsActivity;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.sticker.StickerRelativeLayout;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatTabPanel;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.share.ChatShareHelper;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.gift.GiftChooseActivity;
import ws.cysano.im.ui.group.GroupAddFriendToMixChatGroupActivity;
import ws.cysano.im.ui.group.GroupDetailActivity;
import ws.cysano.im.ui.note.NoteActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.notification_set.FriendNotifyActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.help.FriendTipsTricksActivity;
import ws.cysano.im.ui.others.help.PhoneNumberTipsTricksActivity;
import ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.record.RecordSendActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Chat screen for one conversation. chatMode selects the behaviour: 0 for a single friend, 3 for a
 * circle, 9 shows the SMS lock warning, and 10 is the virtual-number mode, which has its own send
 * checks. Every button in the screen is routed through onClick by view id.
 */
public class ChatListViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, ChatGroupListener, XListView.IXListViewListener {

	public static final String TAG = ChatListViewActivity.class
			.getSimpleName();

	public static final String USERNAME_EXTRA = ChatListViewActivity.class
			.getName() + ".username";

	// Button tag values compared in the input bar handlers
	public static final Integer MODE_KEYBOARD = 1;
	public static final Integer DEFAULT_VALUE = 0;
	public static final Integer MODE_SELECT = 2;

	/**
	 * Static, so this set is shared by every instance of this activity in the process.
	 */
	public static HashSet<Long> idSet = new HashSet<>();
	public static final Integer FLAG_ENABLED = 1;

	public KexinApp kexinApp;
	public MsgFilePaths filePaths;
	public boolean isLoading;
	public ChatGroup chatGroup;
	public int listViewHeight;
	public ScaleGestureDetector scaleGestureDetector;
	public ChatDataHelper chatDataHelper;
	public int chatGroupType;
	public Long currentId;
	private String chatGroupName;
	private AppDataManager contactInfo;
	private int lockTime;
	private String lockCopyName;
	private int lockLevel;
	private Intent intent;
	private String groupId;
	private Button sendButton;
	private ChatListAdapter chatAdapter3;
	private long lastMessageTime;
	private ImageView lockImage;
	private Button clipButton;
	private Button deleteButton;
	private RelativeLayout chatBarLayout;
	private long groupId2;
	private PhoneBean phoneBean;
	private RelativeLayout virtualNumberExpireLayout;
	private RelativeLayout faceLayout;
	private ChatGroupMessageList messageList;
	private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;
	private String[] lockItems;
	private UserProfile account;
	private StickerRelativeLayout stickerLayout;
	private RelativeLayout rootLayout;
	public ChatEditText chatEditText;
	public XListView listView;
	public TextView friendLandscapeStatusText;
	public int pageIndex;
	public Friend friend;
	public int chatType2;
	public long chatId2;
	public int chatMode;
	public long groupOwnerId;
	public long currentUserId;
	public TextView titleTextView;

	private int pageSize = 10;

	private PopupWindow copyPopup = null;
	private PopupWindow deletePopup = null;

	private LocationMapDownloader actionHelper = null;
	LoadingDialog loadingDialog = null;

	private boolean clearAllFlag = true;

	public boolean isSending = false;

	public ChatTabPanel chatPopup = new ChatTabPanel(this);
	public ChatShareHelper bottomListener = new ChatShareHelper(this);

	public boolean autoPlayEnabled = true;
	public boolean isSelectMode = false;

	public String draftText = "";
	public boolean editable = false;
	public boolean destroyed = false;
	public boolean autoScroll = true;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_tab_document: // private document
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			layoutBottomBars(rootLayout);

			if (AppPackageUtil.isCmnApp(this)) {
				if (!PremiumFeatures.isPremiumPurchased()) {
					MasterPasswordDialogs
							.showVaultUpgradeTip(this);
					break;
				}
			}

			if (!FileUtil.checkStorage(this, true))
				break;

			intent = new Intent(this, PrivateDocSelectFileActivity.class);

			// Request code 15 is also used by the audio recorder below, so results from both
			// screens arrive under the same code.
			startActivityForResult(intent, 15);

			break;
		case R.id.chat_top_left_btn:
		case R.id.chat_top_left_btn_1:
			confirmExit();
			break;
		case R.id.chat_top_right_btn:
		case R.id.chat_top_right_btn_1:
			hideKeyboard(ChatListViewActivity.this, chatEditText);
			// In virtual-number mode this button does nothing during an active call. It only logs.
			if (10 == chatMode) {
				//whether it's in calling
				if (!AppDataManager.peekInstance().getNetworkSettings().isInCall()) {
					closeSlide();
					refreshUi();
				} else {
					Logger.log(TAG, "click top right btn failed.in Calling status");
				}
			} else {
				// Outside virtual-number mode, the slide closes only when no load is running and
				// the account is not deactivated.
				if (!isLoading && !account.loadHasDeactivate(this)) {
					closeSlide();
				}
			}
			break;
		case R.id.chat_edit_top_right_btn: {
			// Leaving multi-select removes the item click listener so that row taps no longer
			// toggle selection. It then posts UI messages 2 and 8 and drops the selection map.
			listView.setOnItemClickListener(null);
			chatAdapter3.setAllSelected(false);
			chatAdapter3.setMultiSelect(false);
			chatAdapter3.notifyDataSetChanged();
			Message msg = new Message();
			msg.what = 2;
			uiHandler.sendMessage(msg);
			msg = new Message();
			msg.what = 8;
			uiHandler.sendMessage(msg);
			chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());

			break;
		}
		case R.id.chat_edit_top_left_btn: {
			// clearAllFlag is set false when edit mode is entered with an empty list. In that case
			// this button clears the selection instead of selecting everything.
			if (clearAllFlag) {
				chatAdapter3.setAllSelected(true);
				chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
				// The map filled below is the one read back from the adapter after the reset, so
				// the selection lands in the adapter's own map.
				messageMap = chatAdapter3.getSelectedMessages();
				for (ChatGroupMessage message : messageList) {
					messageMap.put(message.id, message);
				}

				chatAdapter3.notifyDataSetChanged();

			} else {
				chatAdapter3.setAllSelected(false);
				chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
				chatAdapter3.notifyDataSetChanged();

			}
			Message msg = new Message();
			msg.what = 9;
			uiHandler.sendMessage(msg);
			break;
		}
		case R.id.chat_tab_image:
			if (NetworkChecker.checkNetwork(this)) {
				// In virtual-number mode, attaching a photo needs canSendText(). When that fails,
				// the bottom bars are left untouched.
				if (10 == chatMode && !canSendText()) {
					return;
				} else {
					layoutBottomBars(rootLayout);
					if (FileUtil.checkStorage(this, true)) {
						intent = new Intent(ChatListViewActivity.this,
								AddPhotoActivity.class);
						startActivityForResult(intent, 2);
					}
					break;
				}
			}
			break;
		case R.id.chat_tab_video:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);
				if (FileUtil.checkStorage(this, true)) {
					intent = new Intent(ChatListViewActivity.this,
							AddVideoActivity.class);
					startActivityForResult(intent, 3);
				}

			}
			break;
		case R.id.chat_tab_audio:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);

				if (AppPackageUtil.isCmnApp(this)) {
					if (!PremiumFeatures.isPremiumPurchased()) {
						MasterPasswordDialogs
								.showVaultUpgradeTip(this);
						break;
					}
				}

				if (FileUtil.checkStorage(ChatListViewActivity.this, true)) {
					intent = new Intent(ChatListViewActivity.this,
							RecordSendActivity.class);
					startActivityForResult(intent, 15);
				}
			}
			break;
		case R.id.chat_tab_location:

			if (NetworkChecker.checkNetwork(this)) {
				if (10 == chatMode && !canSendText()) {
					return;
				} else {
					if (!FileUtil.checkFreeSpace(this, true, 200)) {
						return;
					} else {
						if ("CN".equals(PhoneUtil
								.getNetworkCountry(ChatListViewActivity.this).countryCode)) {
							if (FileUtil.isStorageAvailable((Context) ChatListViewActivity.this))
								layoutBottomBars(rootLayout);
						} else {
							// Without the maps library, a downloader is set up with the loading
							// dialog and dialog 3 is shown. No map screen starts until the library
							// is available.
							if (!kexinApp.hasMapsLibrary) {
								loadingDialog = new LoadingDialog(ChatListViewActivity.this);
								loadingDialog.setMessage("Loading...");
								loadingDialog.setCancelable(true);
								actionHelper = new LocationMapDownloader(ChatListViewActivity.this, uiHandler, loadingDialog);
								showDialog(3, new Bundle());
							} else {
								if (FileUtil
										.isStorageAvailable((Context) ChatListViewActivity.this)) {
									layoutBottomBars(rootLayout);
									intent = new Intent(
											ChatListViewActivity.this,
											GoogleMapV2Activity.class);
									intent.putExtra("fromActivity", TAG);
									startActivityForResult(intent, 6);
								}
							}
						}
					}
					break;
				}
			}
			break;
		case R.id.chat_tab_contact:
			if (NetworkChecker.checkNetwork(this)) {
				layoutBottomBars(rootLayout);
				if (!FileUtil.checkFreeSpace(this, true, 200)) {
					break;
				} else {
					intent = new Intent(this, ChooseChatContactsActivity.class);
					startActivityForResult(intent, 1);
				}

			}
			break;
		case R.id.chat_tab_gift: {
			layoutBottomBars(rootLayout);
			// The bottom bars are laid out before this check, so an empty groupId closes the panel
			// without opening the gift screen.
			if (StringUtil.isEmpty(groupId)) {
				return;
			}

			Intent giftIntent = new Intent(ChatListViewActivity.this, GiftChooseActivity.class);
			giftIntent.putExtra("receiver_user_id", groupId);
			startActivity(giftIntent);
			break;
		}
		case R.id.chat_tab_sticker:
		case R.id.chat_sticker_no_purchase_download_btn: {
			layoutBottomBars(rootLayout);
			boolean stickerTrialExpired = PremiumFeatures.isTrialExpired();
			boolean isStickerPremiumInUse = PremiumFeatures.isPremiumInUse();
			boolean stickerPremiumPurchased = PremiumFeatures.isPremiumPurchased();

			// Order matters here. A purchase always opens stickers. An expired trial shows the
			// upgrade dialog even if the premium-in-use flag is set. The in-use flag is only
			// consulted after that.
			if (stickerPremiumPurchased) {
				onStickerButtonClick();
			}
			else if (stickerTrialExpired) {
				showUpgradeDialog();
			}
			else if (isStickerPremiumInUse) {
				onStickerButtonClick();
			}
			else {
				showUpgradeDialog();
			}

			break;
		}
		case R.id.chat_tab_note:
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			layoutBottomBars(rootLayout);

			if (AppPackageUtil.isCmnApp(this)) {
				if (!PremiumFeatures.isPremiumPurchased()) {
					MasterPasswordDialogs
							.showVaultUpgradeTip(this);
					break;
				}
			}

			if (!FileUtil.checkFreeSpace(this, true, 200))
				break;

			intent = new Intent(this, NoteActivity.class);
			intent.putExtra("fromchat", 100);
			startActivityForResult(intent, 14);

			break;

		/* Chat input action */
		case R.id.chat_face_btn:
			if (!isSelectMode && !isLoading
					&& !account.loadHasDeactivate(ChatListViewActivity.this)) { // 没有被禁用
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				// In virtual-number mode without sendable texts, the number chooser opens, but
				// only when a phoneBean exists. The face panel is never shown in that case.
				if (10 == chatMode && !canSendText()) {
					if (phoneBean != null) {
						VirtualNumberDialogs.showNumberChooserDialog(chatType2,
								phoneBean, groupId, "", ChatListViewActivity.this);
					}
					return;
				}

				// Tag DEFAULT_VALUE means the panel is not open yet. The other tag value switches
				// back to the keyboard.
				if ((Integer) v.getTag() == DEFAULT_VALUE) {
					ChatButtonStyler.refreshClipAndSendButtons(clipButton, sendButton, chatEditText, chatMode, ChatListViewActivity.this);

					// arg1 selects the panel opened by message 40: 1 for clip, 2 for face, 3 for
					// voice. The message is posted with a delay of 50 ms (200 ms for voice)
					// instead of running inline.
					Message face_btn_msg = uiHandler.obtainMessage();
					face_btn_msg.what = 40;
					face_btn_msg.arg1 = 2;
					uiHandler.sendMessageDelayed(face_btn_msg, 50);

					ChatButtonStyler.applyFaceToggleStyle(deleteButton, false, ChatListViewActivity.this);
					if (chatPopup != null) {
						chatPopup.setFaceTabSelected(true);
					}

				} else {
					layoutBottomBars(rootLayout);
					showSoftInputDelayed();

					ChatButtonStyler.applyFaceToggleStyle(deleteButton, true, ChatListViewActivity.this);
				}
			}
			break;
		case R.id.chat_face_relativelayout:
			faceLayout.setVisibility(View.VISIBLE);
			stickerLayout.setVisibility(View.GONE);
			if (chatPopup != null) {
				chatPopup.setFaceTabSelected(true);
			}
			break;
		case R.id.chat_sticker_relativelayout:
			showStickerPanel();
			break;
		case R.id.chat_clip:
			if (!isSelectMode && !isLoading && !account.loadHasDeactivate(ChatListViewActivity.this)) {
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				// 虚拟号码
				if (10 == chatMode) {

					// With no phoneBean, the unused-number dialog is shown for the owner id. The
					// canSendText() check below is not reached.
					if (phoneBean == null) {

						VirtualNumberDialogs.showUnusedNumberDialogById(
								chatType2, String.valueOf(groupOwnerId), "",
								ChatListViewActivity.this, groupId);
						return;
					}

					if (!canSendText()) {
						if (phoneBean != null) {
							VirtualNumberDialogs
									.showNumberChooserDialog(chatType2,
											phoneBean, groupId, "",
											ChatListViewActivity.this);
						}

						return;
					}
				}

				if ((Integer) v.getTag() == DEFAULT_VALUE) {
					ChatButtonStyler.refreshButtonsForText(deleteButton, sendButton, chatEditText, chatMode, ChatListViewActivity.this);

					Message clip_btn_msg = uiHandler.obtainMessage();
					clip_btn_msg.what = 40;
					clip_btn_msg.arg1 = 1;
					uiHandler.sendMessageDelayed(clip_btn_msg, 50);

					ChatButtonStyler.applyClipToggleStyle(clipButton, false, ChatListViewActivity.this);
				} else {
					layoutBottomBars(rootLayout);
					showSoftInputDelayed();

					ChatButtonStyler.applyClipToggleStyle(clipButton, true, ChatListViewActivity.this);
				}
			}

			break;
		case R.id.chat_send:
			if (!isSelectMode && !isLoading
					&& !account.loadHasDeactivate(ChatListViewActivity.this)) {
				// The send button's tag selects its role: DEFAULT_VALUE switches to voice input,
				// MODE_SELECT sends the typed text, and MODE_KEYBOARD returns to the keyboard.
				if ((Integer) v.getTag() == DEFAULT_VALUE) {
					// switch to voice input
					hideKeyboard(ChatListViewActivity.this, chatEditText);

					// The network check comes after hideKeyboard, so the keyboard is hidden even
					// when the voice switch is aborted.
					if (!NetworkChecker.checkNetwork(this)) {
						Logger.log(TAG, "press microphone button, abort with network failure!");
						return;
					}

					initTalkLayout();

					ChatButtonStyler.refreshToolbarButtons(deleteButton, clipButton, ChatListViewActivity.this);

					Message send_btn_msg = uiHandler.obtainMessage();
					send_btn_msg.what = 40;
					send_btn_msg.arg1 = 3;
					uiHandler.sendMessageDelayed(send_btn_msg, 200);

					ChatButtonStyler.applySendOrMicStyle(sendButton, false, chatEditText, chatMode, ChatListViewActivity.this);
					resetTalkView();
				} else if ((Integer) v.getTag() == MODE_SELECT) {

					sendInputMessage();
				} else if ((Integer) v.getTag() == MODE_KEYBOARD) {
					hideKeyboard(ChatListViewActivity.this, chatEditText);

					layoutBottomBars(rootLayout);
					showSoftInputDelayed();
				}
			}
			break;
		case R.id.chat_btn_forward: {
			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}
			if (10 == chatMode && !canSendText()) {

				if (phoneBean != null) {
					VirtualNumberDialogs.showNumberChooserDialog(chatType2,
							phoneBean, groupId, "", ChatListViewActivity.this);
				}

				return;
			}

			intent = new Intent(this, ChooseFriendActivity.class);
			intent.putExtra("groupType", this.chatMode);
			intent.putExtra("chatGroupId", pageIndex);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", chatGroupName);
			intent.putExtra("from", "ChatListViewActivity");
			intent.putExtra("id", groupId);
			intent.putExtra("senderPart", true);
			messageMap = chatAdapter3.getSelectedMessages();
			// Only the ids present in the adapter's selection map at this point are considered.
			Set<Long> messageId = messageMap.keySet(); // messageId为选中的所有id
			boolean isNeedContacts = true;

			ArrayList<ChatGroupMessage> msgList = new ArrayList<ChatGroupMessage>();
			for (long id : messageId) {
				ChatGroupMessage m = messageMap.get(id); //m是转发的消息

				// Own messages are forwardable unless their type is 61 or 6. Received messages
				// need lockLevel 3, must not be of type 17, 61, 104, 6 or 102, and must not have
				// isDeleteFromRemote 10 or 11.
				if (m != null
						&& (m.isSelf == 1 && 61 != m.messageType && 6 != m.messageType
						|| m.isSelf == 0 && 3 == m.lockLevel && 17 != m.messageType
						&& 61 != m.messageType && 10 != m.isDeleteFromRemote
						&& 11 != m.isDeleteFromRemote && 104 != m.messageType
						&& 6 != m.messageType && 102 != m.messageType)) {
					// This overwrites the selected message objects with the current lock setting.
					// The time is stored as text, so lockTime 5 becomes "5".
					m.lockLevel = lockLevel;
					m.lockTime = "" + lockTime;
					msgList.add(m);
					// isNeedContacts stays true only if every forwarded message has type 0. It is
					// also true when nothing passes the filter.
					if (m.messageType != 0) {
						isNeedContacts = false;
					}
				}
			}
			intent.putExtra("isNeedContactsInForwardView", isNeedContacts);
			intent.putExtra("msgList", msgList);
			startActivity(intent);
			isSending = true;
			// The selection is dropped only after msgList has been copied into the intent.
			chatAdapter3.setSelectedMessages(new ConcurrentHashMap<Long, ChatGroupMessage>());
			break;
		}
		case R.id.chat_btn_delete:
		case R.id.chat_normal_sms_inner_relativelayout: {

			if (!NetworkChecker.checkNetwork(this)) {
				return;
			}

			MessageDialog deleteDialog = new MessageDialog(this);
			deleteDialog.setTitle(R.string.info);
			deleteDialog
					.setMessage(R.string.chat_delete_msg_dialog_msg);
			deleteDialog.setPositiveButton(R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							flushSelectedMessages();
						}
					});
			deleteDialog.setNegativeButton(R.string.cancel,
					null);
			deleteDialog.show();
			break;
		}
		case R.id.chat_message:
			onChatMessageClick();
			layoutBottomBars(rootLayout);
			break;
		case R.id.chat_head_lock_illustrate_remove_imageview:
			markIllustrateShown();
			setLockTipVisible(false);
			break;
		case R.id.chat_head_lock_illustrate_relativelayout:
			// The lock popup is dismissed before leaving, so it is not left over this screen.
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();

			intent = new Intent(this, FriendTipsTricksActivity.class);
			startActivityForResult(intent, 20);

			markIllustrateShown();
			setLockTipVisible(false);
			break;
		case R.id.pop_lock_set_relativelayout:
			toggleLockPopup();
			break;
		case R.id.pop_lock_info_imageview:
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			intent = new Intent(this, ChatLockIllustrateActivity.class);
			startActivity(intent);
			break;
		case R.id.pop_lock_copy_relativelayout:
			// The lock options set these level/time pairs: copy 1/5, protect 0/0, destroy 2/0 and
			// the last option 3/0. Every option resets lockCopyName to the first item.
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_yellow_btn);
			lockLevel = 1;
			lockTime = 5;
			lockCopyName = lockItems[0];

			// Only copy and protect call hideLockPopup. Destroy and the last option only dismiss
			// copyPopup when it is showing.
			hideLockPopup();

			break;
		case R.id.pop_lock_protect_msg_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_blue_btn);
			lockLevel = 0;
			lockTime = 0;
			lockCopyName = lockItems[0];

			hideLockPopup();
			// All options except copy report a changed security level.
			SecretaryNotifier.setSecurityLevelChanged(this);

			break;
		case R.id.pop_lock_destory_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_red_btn);
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			lockLevel = 2;
			lockTime = 0;
			lockCopyName = lockItems[0];
			SecretaryNotifier.setSecurityLevelChanged(this);
			break;
		case R.id.pop_lock_msg_relativelayout:
			showSoftInputDelayed();
			lockImage.setImageResource(R.drawable.chat_lock_green_btn);
			if (copyPopup != null && copyPopup.isShowing())
				copyPopup.dismiss();
			lockLevel = 3;
			lockTime = 0;
			lockCopyName = lockItems[0];
			SecretaryNotifier.setSecurityLevelChanged(this);
			break;
		case R.id.chat_lock:
			if (isSelectMode || isLoading
					|| account.loadHasDeactivate(ChatListViewActivity.this)) // 被禁用
			{
				return;
			} else {
				hideKeyboard(ChatListViewActivity.this, chatEditText);

				if (AppPackageUtil.isCmnApp(this)) {
					if (!PremiumFeatures.isPremiumPurchased()) {
						MasterPasswordDialogs.showUpgradeTip(this);
						break;
					}
				}

				// Mode 9 never opens the lock chooser. It only shows the SMS lock warning.
				if (9 == chatMode) {
					MessageDialog dialog = new MessageDialog(
							ChatListViewActivity.this);
					dialog.setTitle(R.string.warning);
					dialog.setMessage(getString(R.string.chat_normal_sms_lock_warning));
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();

				} else {
					intent = new Intent(this, ChatChooseLockActivity.class);
					intent.putExtra("lockLevel", lockLevel);
					intent.putExtra("lockTimeChoose", lockTime);
					intent.putExtra("synDelete",
							chatGroup.synchronizedDelete);
					intent.putExtra("chatGroupId",
							chatGroup.id);

					startActivityForResult(intent, 22);
				}
			}
			break;
		case R.id.chat_slide_menu_block_phone_number_relativelayout:
			// The premium check runs before the menu closes, so the upgrade dialog appears with
			// the menu still open.
			if (!PremiumFeatures.isPremiumPurchased()) {
				showUpgradeDialog2();
				break;
			}
			setSlideMenuOpen(false);

			if (!NetworkChecker.checkNetwork(this))
				return;

			bottomListener.blockNumber(chatType2);
			break;
		case R.id.chat_slide_menu_call_relativelayout:
			setSlideMenuOpen(false);

			if (0 == chatMode) {
				CallPlusManager.getInstance();
				// The friend is handed to CallPlusManager before the null check, so a null friend
				// is passed on as well.
				CallPlusManager.setFriend(friend);
				if (!contactInfo.isOnline || friend == null) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.net_error_title);
					dialog.setMessage(R.string.net_error2);
					dialog.setSinglePositiveButton(R.string.ok, null);
					dialog.show();

				} else {
					PhoneUtil.startCallActivity(this, friend,
							friend.getName());
				}
			} else if (10 == chatMode) {
				// 虚拟号码

				if (!PrivateNumberUtils
						.showNetErrorDialog(ChatListViewActivity.this)) {
					callPhone();
				}

			} else {
				intent = new Intent(this, GroupDetailActivity.class);
				intent.putExtra("circleId", chatId2);
				intent.putExtra("from", "chat");

				startActivityForResult(intent, 18);
			}
			break;

		case R.id.chat_slide_menu_add_contact_relativelayout:
			setSlideMenuOpen(false);
			if (StringUtil.isEmpty(groupId))
				return;

			intent = new Intent(this, AddContactsActivity.class);
			intent.putExtra("Contacts", false);
			intent.putExtra("number", groupId);

			startActivityForResult(intent, 24);
			break;

		case R.id.chat_slide_menu_edit_relativelayout:
			setSlideMenuOpen(false);
			layoutBottomBars(rootLayout);

			// Entering edit mode a second time does nothing. Row taps go to checkItemClickListener
			// while multi-select is on.
			if (!chatAdapter3.isMultiSelect()) {
				listView.setOnItemClickListener(checkItemClickListener);
				chatAdapter3.setAllSelected(false);
				chatAdapter3.setMultiSelect(true);
				chatAdapter3.notifyDataSetChanged();

				if (messageList.size() == 0) {
					clearAllFlag = false;
				}
				Message msg = new Message();
				msg.what = 1;
				uiHandler.sendMessage(msg);
			}
			break;
		case R.id.chat_slide_menu_friend_info_relativelayout:
			setSlideMenuOpen(false);

			intent = new Intent(this, FriendDetailsActivity.class);
			intent.putExtra("friendUserId", chatId2);
			startActivityForResult(intent, 23);
			break;

		case R.id.chat_slide_menu_group_chat_relativelayout:
			setSlideMenuOpen(false);
			if (friend != null) {
				intent = new Intent(this, GroupAddFriendToMixChatGroupActivity.class);
				intent.putExtra("friend", friend);
				startActivity(intent);
			}

			break;
		case R.id.chat_slide_menu_msg_record_relativelayout:
			setSlideMenuOpen(false);
			if (chatGroup != null) {
				intent = new Intent(this, ChatRecordSearchActivity.class);
				intent.putExtra("cg", chatGroup);
				intent.putExtra("name", draftText);
				startActivity(intent);
			}
			break;
		case R.id.chat_slide_menu_notification_relativelayout:
			setSlideMenuOpen(false);

			if (0 == chatMode) {
				if (friend != null) {
					intent = new Intent();
					intent.putExtra("KID", friend.kID);
					intent.setClass(this, FriendNotifyActivity.class);

					startActivity(intent);

				}

			} else if (3 == chatMode) {
				intent = new Intent(this, CircleNotifyActivity.class);
				intent.putExtra("CID", chatId2);
				startActivity(intent);
			}

			break;
		case R.id.chat_slide_menu_setting_relativelayout: {
			setSlideMenuOpen(false);
			intent = new Intent(this, MessageSettingsActivity.class);
			Set<Long> set = new HashSet<Long>();

			if (0 == chatMode || 10 == chatMode) {
				intent.putExtra("id", groupId);
				intent.putExtra("senderPart", true);

				if (10 == chatMode) {
					intent.putExtra("chatGroupOwnerId", groupOwnerId);
				}

			} else {
				// Non-owners get the ids of senders found in the loaded messages plus the owner.
				// Long.parseLong throws NumberFormatException on a non-numeric kexinId.
				if (currentUserId == groupOwnerId) {
					intent.putExtra("id", groupId);
					intent.putExtra("senderPart", true);
				} else {
					for (ChatGroupMessage message : messageList) {
						if (message.isSelf == 0) {
							set.add(Long.parseLong(message.kexinId));
						}
					}
					if (!set.contains(groupOwnerId))
						set.add(groupOwnerId);

					intent.putExtra("senderPart", false);
					// The Object[] is stored as a Serializable extra, so the receiver must read it
					// as one.
					Object[] ids = set.toArray();
					intent.putExtra("id", ids);
				}
			}
			intent.putExtra("groupType", chatMode);
			intent.putExtra("chatGroupId", pageIndex);
			startActivityForResult(intent, 17);
			break;
		}
		case R.id.chat_slide_menu_phone_number_package_relativelayout:
			setSlideMenuOpen(false);
			if (phoneBean != null) {
				// A phoneBean with sortIndex 4 opens the manager screen, like a missing phoneBean
				// does. Any other index opens the details screen for that number.
				if (4 == phoneBean.sortIndex) {
					intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
					intent.putExtra("phone_number", phoneBean.phoneNumber);
					startActivity(intent);
				}

			} else {
				intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.chat_slide_menu_help_relativelayout:
			// 虚拟号码

			if (10 == chatMode) {
				intent = new Intent(this, PhoneNumberTipsTricksActivity.class);
				intent.putExtra("phone_number", "" + groupId2);

				startActivityForResult(intent, 21);
			} else {
				intent = new Intent(this, FriendTipsTricksActivity.class);
				startActivityForResult(intent, 20);
			}
			break;
		case R.id.chat_virtual_number_expire_buy_button:
			promptPrivateNumberRefill();
			break;
		case R.id.chat_virtual_number_expire_remove_imageview: {
			// Tag 0 hides the banner only when checkRemainingTexts() returns true. Tag 1 always
			// hides it. Any other tag does nothing.
			int who = (Integer) v.getTag();
			if (who == 0) {
				if (checkRemainingTexts()) {
					virtualNumberExpireLayout.setVisibility(View.GONE);
				}
			} else if (1 == who) {
				virtualNumberExpireLayout.setVisibility(View.GONE);
			}

			break;
		}
		default:
			break;
		}

	}
}
