package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPhoneNumber;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.playback.VoiceMailPlayer;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.ChatTitleResolver;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.date.EmojiSpanHelper;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.fileprogress.CallDurationTimer;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.chat.message.GroupSystemMessageSender;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.contactname.ContactNameResolver;
import ws.cysano.im.ui.chat.search.SearchNavigator;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.ChatLayoutHelper;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * main chat activity. It is responsible for the main UI : chat list + bottom
 * input region
 *
 */

public class ChatListViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, ChatGroupListener, XListView.IXListViewListener{
	public static final String TAG = ChatListViewActivity.class.getSimpleName();
	public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";
	public XListView listView;
	public int pageIndex;
	public SearchNavigator backController;
	public Friend friend;
	public TextView titleView;
	public TextView bottomStatusText;
	public TextView friendStatusText;
	public TextView friendLandscapeStatusText;
	public ClickRightMenuRelativelayout rightMenuLayout;
	public LinearLayout bottomLayoutTop;
	RelativeLayout headerLayout;
	RelativeLayout bottomLayout2;
	RelativeLayout bottomBar;
	RelativeLayout inputLayout;
	RelativeLayout layoutI;
	ImageView backgroundImage;
	RelativeLayout attachLayout; 
	RelativeLayout contentLayout;
	RelativeLayout chatSecondLayout;
	RelativeLayout bottomMenuLayout;
	public ChatEditText chatEditText;
	public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);
	public ChatGroup chatGroup;

	RelativeLayout copyLayout;
	RelativeLayout collectLayout;
	ImageView avatarView;
	RelativeLayout lockLayout;
	TextView callplanText;

	public FileProgressManager chatAdapter2;
	private ChatListAdapter chatAdapter3;

	private boolean enableSwipe = true;
	public VoiceMailPlayer currentMessage = null;
	public long chatId2;
	public Long chatTargetId;
	public String chatTarget;
	public int chatMode;
	public int chatType2;
	public long groupOwnerId;
	public long currentUserId;
	public static final Integer DEFAULT_VALUE = 1;
	int lastShareCode;
	public boolean isFirstShow = true;
	public boolean isEditing = false;
	float scaleRatio = 0.32F;
	public boolean isMenuShown = false;
	public String displayName = "";

	private ChatGroupMessageList messageList;
	private String draftText;
	private AppDataManager contactInfo;
	public String fromActivity;
	private long loopId;
	private CallDurationTimer phoneStatusHandler;

	private String groupId;
	private String chatId;
	private int lockLevel;
	private int lockTime;


	private String albumType;
	private long groupId2;
	private String noteShareType; 
	private boolean fromFlag;
	private String cameraPath;
	private String videoFilePath;
	private Button bottomButton;
	private Button sendButton;
	private ImageView lockImage;
	private String documentShareType;
	private String shareContent;
	private String recordPath;
	private Button clipButton;
	private Button deleteButton;
	private RelativeLayout fallbackLayout;
	private Callplan callPlan;
	private PhoneBean phoneBean;
	private String contactVirtualNumberName;
	private ContactNameResolver fetchThread;
	private TextView nameText;

	/**
	 * Stores the detected region in cameraPath. chatId is rewritten only in mode 10, as
	 * "countryCode|rest". A short code such as "12345" becomes "1|12345". If conversion returns
	 * null, chatId keeps its old value and the failure is only logged.
	 */
	private void wrapPhoneNumber(String phoneNumber) {
		cameraPath = PhoneNumberUtils.detectRegion(phoneNumber);
		if (10 == chatMode) {
			String pstnPhoneNum = null;
			if (PhoneNumberUtils.isShortCode(phoneNumber)) {
				chatId = "1|" + phoneNumber;// add default country code for short code
			} else {
				PSTNPhoneNumber pstnBean = new VirtualNumberHelper().toPstnNumber(phoneNumber, cameraPath);
				if (pstnBean != null) {
					pstnPhoneNum = pstnBean.countryCode + "|" + pstnBean.remainNum;
					chatId = pstnPhoneNum;
				} else {
					Logger.log(TAG, "wrapPSTNPhoneNumber is null . phoneNumber=" + phoneNumber);
				}
			}
		}
	}

	public boolean isLoading;

	/**
	 * Modes 9 and 10 skip clearing the unread count.
	 */
	private void markGroupRead() {
		if (9 != chatMode && 10 != chatMode) { 
			ChatGroupMessageTableOperation.clearUnread(pageIndex);
		}
	}
	private void startMessageLoader() {
		if (chatTarget != null && !"".equals(chatTarget)) {
			backController = new SearchNavigator(chatTarget, chatTargetId,
					this, chatAdapter3, listView, messageList, pageIndex);
			backController.start();
		}	
	}
	/**
	 * Needs a loader created by startMessageLoader. It hands over the current messageList before
	 * restarting.
	 */
	private void refreshMessageLoader() {
		if (chatTarget != null && !"".equals(chatTarget)
				&& backController != null) {
			backController.setMessageList(messageList);
			backController.start();
		}	
	}
	/**
	 * Only in mode 9. When the box is unfocused the range is 0 to length, so the caret lands at
	 * the end: 12 characters give 12. When focused, the caret goes to the larger offset, and to 0
	 * only if both offsets are negative.
	 */
	private void restoreDraftSelection() {
		if (9 == chatMode) {
			chatEditText.setText(draftText);
			chatEditText.setMaxLines(10);
			int end = chatEditText.getSelectionStart();
			int start = chatEditText.getSelectionEnd();
			if (!chatEditText.isFocused()) {
				end = 0;
				start = chatEditText.length();
			}
			int selectionStart = Math.min(start, end);
			int selectionEnd = Math.max(start, end);
			if (selectionEnd >= 0) {
				selectionStart = selectionEnd;
			} else {
				selectionStart = 0;
			}
			Selection.setSelection(chatEditText.getText(), selectionStart);
		}

	}
	private void openChatSettings() {
		new NotificationCanceller().cancel(this, chatMode, chatId2, groupOwnerId);
	}
	private void registerChatListener() {
		chatAdapter2.setActivity(this);
	}
	private void unregisterChatListener() {
		if (null != chatAdapter2) {
			chatAdapter2.setActivity(null);
		}
	}
	/**
	 * The dispatcher handler is set before the shared manager is wired to this activity's adapter,
	 * list and views. The activity itself is registered last.
	 */
	private void initChatManager() {
		chatAdapter2 = FileProgressManager.getInstance();
		MessageDispatcher.setHandler(chatAdapter2.handler);
		chatAdapter2.setAdapter(chatAdapter3);
		chatAdapter2.setMessageList(messageList);
		chatAdapter2.setListView(listView);
		chatAdapter2.setNameView(nameText);
		registerChatListener();
	}
	/**
	 * The shared instance's adapter, list and activity are cleared before release, so it keeps no
	 * reference to this screen.
	 */
	private void releaseChatManager() {
		MessageDispatcher.releaseServices();
		FileProgressManager adapter = FileProgressManager.getInstance();
		adapter.setAdapter(null);
		adapter.setMessageList(null);
		unregisterChatListener();

		FileProgressManager.release();
	}
	private void initPstnHelper() {
		if (10 == chatMode) {
			currentMessage = new VoiceMailPlayer(this,listView);
		}
	}
	/**
	 * CMN builds without premium always force lock level 3 and time 0, whatever the mode.
	 * Otherwise modes 9 and 10 keep their icon, and levels outside 0 to 3 leave it unchanged.
	 */
	private void updateLockIcon() {
		if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
			lockImage.setImageResource(R.drawable.chat_lock_white_1);
			lockLevel = 3;
			lockTime = 0;
		} else if ( 9 != chatMode  && 10 != chatMode) {
			switch (lockLevel) {
				case 0:
					lockImage.setImageResource(R.drawable.chat_lock_white_2);
					break;
				case 1:
					lockImage.setImageResource(R.drawable.chat_lock_white_3);
					break;
				case 2:
					lockImage.setImageResource(R.drawable.chat_lock_white_4);
					break;
				case 3: 
					lockImage.setImageResource(R.drawable.chat_lock_white_1);
					break;
				default:
					break;
			}
		}		
	}
	/**
	 * Requires the launching intent to carry extras; getExtras() returning null would throw here.
	 * A loop extra of -1, which is also the default, shows fixed status text. Any other value
	 * starts a CallDurationTimer that writes into the status view.
	 */
	public void handlePhoneActivityIntent() {
		fromActivity = getIntent().getExtras().getString("fromPhoneActivity");
		if ("fromPhoneActivity".equals(fromActivity)) {
			loopId = getIntent().getLongExtra("loop", -1);
			ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
			ChatLayoutHelper.updateFriendNameVisibility(this, true);
			clearEditDrawables();
			if (-1 == loopId) {
				// cropOffsetY 1 selects friendStatusText; any other value selects
				// friendLandscapeStatusText.
				if (ChatBackgroundBitmaps.cropOffsetY == 1) {
					friendStatusText.setText(R.string.chat_phone_status);
				} else {
					friendLandscapeStatusText.setText(R.string.chat_phone_status);
				}
			} else {
				if (ChatBackgroundBitmaps.cropOffsetY == 1) {
					friendStatusText.setText("");
					phoneStatusHandler = new CallDurationTimer(friendStatusText, loopId, this);
					phoneStatusHandler.start();
				} else {
					friendLandscapeStatusText.setText("");
					phoneStatusHandler = new CallDurationTimer(friendLandscapeStatusText, loopId, this);
					phoneStatusHandler.start();
				}
			}
		} //end fromPhoneAcitvity
		else if ("fromVirtualNumberActivity".equals(fromActivity)) {
			ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
		}
	}

	/**
	 * Stops the call timer if one was started, then restores the settings button, edit drawables
	 * and title.
	 */
	public void onResumePhoneCall() {
		if (null != phoneStatusHandler) {
			phoneStatusHandler.stop();
		}
		ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton,true);
		restoreEditDrawables();
		refreshTitle();
	}
	public void showMenuLayout() {
		ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, true);
	}
	/**
	 * In mode 10 the name is fetched by one lazily created ContactNameResolver that is reused on
	 * every call. displayName changes only once contactVirtualNumberName is known, and keeps its
	 * previous value until then. Other modes resolve the title synchronously.
	 */
	public void refreshDisplayText() {
		ChatGroup groupInfo = new ChatGroup(pageIndex, chatMode, groupId,
				"" + groupOwnerId, chatType2);
		if (10 == chatMode) {
			if (fetchThread == null) {
				fetchThread = new ContactNameResolver(groupId, uiHandler, this);
				fetchThread.start();
			}
			fetchThread.requestName();

			if (!StringUtil.isEmpty(contactVirtualNumberName)) {
				displayName = contactVirtualNumberName;
			}
		} else {
			displayName = ChatTitleResolver.resolveTitle(groupInfo, messageList, this, "");
		}
		showStatusText();

	}

	/**
	 * update name
	 */
	private void showStatusText() {
		// Leaves select mode on the top bar before the title is rewritten.
		if (null != chatAdapter3 && chatAdapter3.isSelectMode()) {
			setTopBarMode(false);
		}
		// update title & status
		if (ChatBackgroundBitmaps.cropOffsetY == 1) {
			titleView.setText(displayName);
		} else {
			bottomStatusText.setText(displayName);
		}
		if ((9 == chatMode || 10 == chatMode) && null != chatAdapter3) {
			chatAdapter3.setDisplayName(displayName);
		}
	}

	/**
	 * Only modes 1 and 3 are checked. isLoading holds the isOldCircle result, and when it is true
	 * every input control is disabled.
	 */
	private void checkCircleStatus() {
		if ((1 == chatMode) || (3 == chatMode)) {
			isLoading = new Circle().isOldCircle(chatId2, this);
			if (isLoading) {
				Logger.log(TAG, "isOldCircle");
				ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
				lockImage.setClickable(false);
				clipButton.setClickable(false);
				setInputEnabled(false);
				clearEditDrawables();//bottom buttons cannot clickable.
			}
		}
		if (10 == chatMode) {
			if (phoneBean == null || callPlan == null) {
				Logger.log(TAG,"text view .virtual number no valid.phoneBean = " + phoneBean + " callplan = " + callPlan);
			}
		}
	}
	/**
	 * Both the group id and the owner id must match this chat before the number is reloaded.
	 */
	public void onBroadcastUpdate(long changedGroupId, long changedGroupOwnerId) {
		if (chatId2 == changedGroupId && groupOwnerId == changedGroupOwnerId) {
			refreshVirtualNumber();
		}
	}

	/**
	 * Returns early unless the chat is mode 10, phoneBean and callPlan are already loaded, and
	 * enableSwipe is false. enableSwipe starts as true, so this runs only after it has been
	 * cleared.
	 */
	private void refreshVirtualNumber() {
		// update the phone Bean view and callplan.
		if ((10 != chatMode) ||  (null == callPlan) || (null == phoneBean) || enableSwipe) {
			return;
		}
		phoneBean = PrivateNumberTableOperation.getPhoneBean(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
				groupId2 + "");
		if (phoneBean != null) {
			callPlan = PrivateNumberTableOperation.getCallplan(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
					phoneBean.phoneNumber);
			if (null != callPlan) {
				int remainMinutes = callPlan.maxTotalTexts - callPlan.usedTextsIn
						- callPlan.usedTextsOut;
				long expireDate = phoneBean.expireTime;
				String expiredDate = DateUtil.formatDate(expireDate);
				// enableSwipe is recomputed only when a call plan is found for the reloaded
				// number.
				enableSwipe = (PrivateNumberTableOperation.isNumberValid(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
						String.valueOf(groupId2), "query_text"));
				Logger.log(TAG, "setVirtualNumberSendStatusIsValidFromBroadCast isMyVirtualPhoneNumberValid = "+ enableSwipe);
			}
		}
	}

	/**
	 * countryCode comes from phoneBean when present, and otherwise is detected from groupId2.
	 * Short.valueOf throws NumberFormatException if it is not a number in short range. A possible
	 * China number always counts as a match. Otherwise, when the region does not match, the input
	 * row is replaced by fallbackLayout and settings are disabled.
	 */
	private void updateVirtualLayout() {
		if (10 == chatMode) {
			String countryCode = null;
			if (null != phoneBean) {
				countryCode = phoneBean.countryCode + "";
			} else {
				countryCode = PhoneNumberUtils.detectRegion(groupId2 + "");
			}
			boolean isCnCountry = PhoneNumberUtils.isPossibleChinaNumber(groupId);
			boolean match = isCnCountry || PhoneNumberUtils.matchesRegion(groupId, Short.valueOf(countryCode));
			if (!match) {
				bottomLayoutTop.setVisibility(View.GONE);
				fallbackLayout.setVisibility(View.VISIBLE);
				ChatLayoutHelper.setSettingButtonEnabled(rightMenuLayout, bottomButton, false);
			}
		}
		// In mode 9 on API level 19 and above, the input row is always hidden.
		if ( 9 == chatMode && Build.VERSION.SDK_INT >= 19){
			bottomLayoutTop.setVisibility(View.GONE);
		}
	}
	private void updateLockLayout() {
		if (chatMode == 9) {
			lockImage.setBackgroundResource(R.drawable.chat_regular_sms_lock_big);
			clipButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE); 
			clearEditDrawables();
		} else if (10 == chatMode) {
			lockImage.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE); 
			clearEditDrawables();
		}
		prepareLayout();
	}

	/**
	 * Enabling only restores touch focus and the enabled state. Disabling also restyles the send
	 * button and makes it unclickable, and enabling does not undo that.
	 */
	private void setInputEnabled(boolean isEnabled) {
		if (isEnabled) {
			chatEditText.setFocusableInTouchMode(true);
			chatEditText.setEnabled(true);
		} else {
			chatEditText.setFocusable(false);
			chatEditText.setEnabled(false);
			ChatButtonStyler.updateSendButton( sendButton, true, chatEditText, chatMode,this);
			sendButton.setClickable(false);
		}
	}

	private void prepareLayout() {
	}
	/**
	 * When fromFlag is set, only existing groups are read and nothing is inserted. Otherwise a
	 * missing group is created, and pageIndex becomes the row id returned by the insert.
	 * Long.parseLong throws NumberFormatException if groupId is not numeric.
	 */
	private void loadChatGroup() {
		if (!fromFlag) {
			if (9 == chatMode) {
				Contact contact = HiddenContactDao2.getContact(groupId, chatType2, this);
				// Mode 9 needs a hidden contact for groupId. Without one the activity finishes at
				// once.
				if (null == contact) {
					Logger.log(TAG, "contacts is null");
					finish();
					return;
				}
				// The lookup uses the normalized address, while the new row stores the raw
				// groupId. A result of 0 means no group exists yet.
				int currentId = ChatGroupDao.findGroupId(
								SmsUtil.normalizeAddress(groupId), chatType2);
				if (0 == currentId) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupName = contact.name;
					chatGroup.groupType = 9;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + contact.contactId;
					pageIndex = ChatGroupDao.insertGroup(chatGroup, this);
					// insert into group
				} else {
					pageIndex = currentId;
					chatGroup = ChatGroupDao.getGroupById(this, pageIndex);
				}
				groupOwnerId = contact.contactId;
				chatId2 = Long.parseLong(groupId);
			} else if (10 == chatMode) {
				chatGroup = ChatGroupDao.getVirtualNumberGroup(
						this, Long.parseLong(groupId), groupId2, chatMode,
						chatType2);		
				if (chatGroup == null) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupType = chatMode;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + groupId2;
					// New mode 10 groups start at lock level 3 with time 0. Other new groups start
					// at level 1 with time 5. The mode 9 branch leaves lockLevel and lockTime
					// unchanged.
					chatGroup.lastLockLevel = 3;
					chatGroup.lastLockTime = 0;
					pageIndex = ChatGroupDao.insertGroup(chatGroup, this);
					chatGroup.id = pageIndex;
				} else {
					pageIndex = chatGroup.id;
				}
				groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
				chatId2 = Long.parseLong(chatGroup.groupId);
				// update lock Level.
				lockLevel = chatGroup.lastLockLevel;
				lockTime = chatGroup.lastLockTime;
			} else {
				chatGroup = ChatGroupDao.getGroup(this,
						Long.parseLong(groupId), chatMode, chatType2);
				if (chatGroup == null) {
					chatGroup = new ChatGroup();
					chatGroup.authorityId = chatType2;
					chatGroup.groupType = chatMode;
					chatGroup.groupId = groupId;
					chatGroup.groupOwnerId = "" + currentUserId;
					chatGroup.lastLockLevel = 1;
					chatGroup.lastLockTime = 5;
					pageIndex = ChatGroupDao.insertGroup(
							chatGroup, this);
					chatGroup.id = pageIndex;
				} else {
					pageIndex = chatGroup.id;
				}
				groupOwnerId = Long.parseLong(chatGroup.groupOwnerId);
				chatId2 = Long.parseLong(chatGroup.groupId);
				lockLevel = chatGroup.lastLockLevel;
				lockTime = chatGroup.lastLockTime;
			}
		} else {
			loadChatGroupOnly();
		}
		// restore the unsent draft into the input box
		if (chatGroup != null && chatGroup.unsendMsg != null && null != draftHelper) {
			draftHelper.setDraft(chatGroup.unsendMsg);
			SpannableString sp = EmojiSpanHelper.toSpannable(this,	chatGroup.unsendMsg);
			chatEditText.setText(sp);
			chatEditText.setSelection(chatGroup.unsendMsg.length());
		}
	}

	private void loadChatGroupOnly() {
		if (10 == chatMode) {
			chatGroup = ChatGroupDao.getVirtualNumberGroup(this,Long.parseLong(groupId), groupId2, chatMode, chatType2);
		} else {
			chatGroup = ChatGroupDao.getGroup(this,Long.parseLong(groupId), chatMode, chatType2);
		}
	}
	/**
	 * Only mode 0 clears the count. It also sets chatId2 from groupId and zeroes the in-memory
	 * unread count of the matching friend.
	 */
	private void clearFriendUnread() {
		switch (chatMode) {
		case 0:
			chatId2 = Long.parseLong(groupId);
			friend = contactInfo.getFriendList().getFriendById(chatId2);
			if (null != friend) {
				friend.unReadMsg = 0;
			} else {
				Logger.log(TAG,"friend null . id = " + chatId2);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Does nothing while the app is system-locked. Only an incoming message of the listed types
	 * moves from isReadedFlag -2 to -1. Any other flag value is left alone, so calling this twice
	 * sends at most one read receipt.
	 */
	public void markMessageRead(long msgId) {
		if(AppStateUtil.isSystemLocked(this)) {
			Logger.log(TAG,"in system lock . msgId = " + msgId);
			return;
		}
		// mark isReadedFlag = -1 in db
		for (ChatGroupMessage chatGroupMessage : messageList) {
			if (chatGroupMessage.id == msgId) {
				if (chatGroupMessage.isSelf == 0
						&& (chatGroupMessage.messageType == 0|| 9 == chatGroupMessage.messageType
								|| 100 == chatGroupMessage.messageType
								|| 17 == chatGroupMessage.messageType
								|| 106 == chatGroupMessage.messageType
								|| 6 == chatGroupMessage.messageType
								|| 102== chatGroupMessage.messageType
								|| 2 == chatGroupMessage.messageType)) {
					// Only these message types have isReaded flag
					if (chatGroupMessage.isReadedFlag == -2) {
						// Modes 9 and 10 never send read receipts. Only the local flag and read
						// time change.
						if ( 9 != chatMode && 10 != chatMode) {
							MsgSendUtil.sendReadReceipt(chatGroupMessage, Long.parseLong(chatGroupMessage.kexinId));
						}
						// The database is updated before the in-memory copy, so the list matches
						// what is stored.
						ChatGroupMessageTableOperation.updateMessageFlag(this, chatGroupMessage.id, -1L, "isReadedFlag");
						chatGroupMessage.isReadedFlag = -1;
						ChatGroupMessageTableOperation.updateReadTime(this, chatGroupMessage.jucoreMsgId
								,DateTimeUtil.now(), chatGroupMessage.kexinId);
						// Message 11 is posted only if none is already queued, so many messages
						// read at once cause a single refresh.
						if(!uiHandler.hasMessages(11)) {
							uiHandler.sendEmptyMessage(11);
						}
					}
				}
				// Message ids are unique in the list, so the scan stops at the first match.
				break;
			}
		}
	}
	/**
	 * Runs on a worker thread and walks a clone of messageList rather than the live list, so the
	 * UI thread can keep changing messageList meanwhile. Only incoming messages (isSelf 0) whose
	 * receiverReceivedFlag is 1 or 2 get a receipt, and the flag is then stored as 0 so the
	 * receipt is not sent again.
	 */
	private void markMessagesReceived() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (null != messageList) {
					for (ChatGroupMessage item : (ChatGroupMessageList) messageList.clone()) {
						if (0 == item.isSelf) {
							if (0 == item.messageType
									|| 2 == item.messageType
									|| 3 == item.messageType
									|| 4 == item.messageType
									|| 5 == item.messageType
									|| 18 == item.messageType
									|| 60 == item.messageType
									|| 17 == item.messageType
									|| 61 == item.messageType
									|| 6 == item.messageType) {
								if ((1 == item.receiverReceivedFlag)
										|| (2 == item.receiverReceivedFlag)) {
									// Types 0, 6 and 17 get a plain received receipt. Types 2, 3,
									// 4, 5, 18, 60 and 61 get a file received receipt instead.
									if (2 != item.messageType
											&& 5 != item.messageType
											&& 4 != item.messageType
											&& 60 != item.messageType
											&& 61 != item.messageType
											&& 3 != item.messageType
											&& 18 != item.messageType) {
										MsgSendUtil.sendReceivedReceipt(item.jucoreMsgId, Long.parseLong(item.kexinId));
									} else {
										MsgSendUtil.sendFileReceivedReceipt(item.jucoreMsgId, Long.parseLong(item.kexinId));
									}
									ChatGroupMessageTableOperation
											.updateMessageFlag(ChatListViewActivity.this,
													item.id, 0L,
													"receiverReceivedFlag");
								}
							} else if ((11 == item.messageType) ||
									(106 == item.messageType) ||
									GroupSystemMessageSender.isGroupSystemMessage(item.messageType)) {
								if (-2 == item.isReadedFlag) {
									ChatGroupMessageTableOperation
											.markSystemMessageRead(ChatListViewActivity.this,
													item.jucoreMsgId, -1, item);
								}
							}
						}
					}
				}

			}
		}).start();
	}
	/**
	 * A failed delete posts message 10 to uiHandler. A successful one posts nothing.
	 */
	public void deleteMessage(int messageType) {
		if (!ChatGroupMessageTableOperation.deleteMessages(pageIndex, messageType, this)) {
			uiHandler.sendEmptyMessage(10);
		}
	}

	/**
	 * Each share kind is checked on its own, so one bundle can trigger several sends. A
	 * password-manager share that also carries a non-empty "datas" list forces albumType "1" and
	 * starts a second PhotoLoadTask.
	 */
	private void handleShareBundle(Bundle bundle) {
		if (bundle != null) {
			albumType = bundle.getString("albumType");
			if (albumType != null && !"".equals(albumType)) {
				PhotoLoadTask photoFileTask = new PhotoLoadTask();
				photoFileTask.execute(bundle);
			}

			noteShareType = bundle.getString(
					"message_params_note_share_type");
			if (noteShareType != null && !"".equals(noteShareType)) {
				handleNoteShare();
			}
			videoFilePath = bundle.getString(
					"message_params_video_share_type");
			if (videoFilePath != null && !"".equals(videoFilePath)) {
				handleVideoShare();
			}
			documentShareType = bundle.getString("message_params_document_share_type");
			if (documentShareType != null && !"".equals(documentShareType)) {
				handleDocumentShare();
			}
			shareContent = bundle.getString("message_params_password_manager_share_type");
			if (shareContent != null && !"".equals(shareContent)) {
				sendShareContent();
				ArrayList paths = bundle.getParcelableArrayList("datas");
				if (paths != null && paths.size() > 0) {
					albumType = "1";
					PhotoLoadTask task = new PhotoLoadTask();
					task.execute(bundle);
				}
			}
			recordPath = bundle.getString("message_params_talk_share_type");
			if (!StringUtil.isEmpty(recordPath)) {
				loadFileFromIntent();
			}
		}
	}
	/**
	 * Reads path and duration from the activity's intent extras, not from the bundle handed to
	 * handleShareBundle.
	 */
	private void handleVideoShare() {
		Intent newIntent = getIntent();
		Bundle bundle = newIntent.getExtras();
		String videoName = bundle.getString("path");
		int timeDuration = bundle.getInt("timeDuration");

		sendVideoMessage(videoName, timeDuration,
				4,"");
	}
	private void handleNoteShare() {
		Intent newIntent = getIntent();
		Bundle bundle = newIntent.getExtras();
		String path = bundle.getString("path");
		String title = bundle.getString("title");
		sendShareMessage(path, title);
	}
	private void handleDocumentShare() {
		Intent intent = getIntent();
		String manifestPath = intent.getStringExtra("manifestPath");
		String path = intent.getStringExtra("path");
		// A blank or missing manifestPath sends nothing.
		if (null != manifestPath && !"".equals(manifestPath.trim())) {
			sendDocumentMessage(manifestPath, path);
		}
	}
	/**
	 * Without network the share is dropped after a log line. It is not queued. Otherwise it is
	 * sent with the current lockLevel and lockTime.
	 */
	private void sendShareContent() {
		if (!NetworkChecker.isNetworkAvailable(this)) {
			Logger.log("ChatListViewActivity",
					"press send msg button, abort with network failure!");
		} else {
			Intent intent = getIntent();
			String content = intent.getStringExtra("shareContent");
			createAndSendMessage(content, 0
					, content, "", 0, lockLevel
					, ""+lockTime);
		}
	}
}
