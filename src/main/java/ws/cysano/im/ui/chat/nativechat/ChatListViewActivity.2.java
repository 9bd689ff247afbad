package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.contactname.ContactNameResolver;
import ws.cysano.im.ui.chat.numbers.sender.MessageViewUpdater;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.state.VoiceTooShortPopup;
import ws.cysano.im.ui.chat.view.ChatLayoutHelper;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.chat.view.hint.UnreadMarkHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;

/**
 * Chat screen for one conversation. All screen changes from callbacks and worker threads go
 * through uiHandler as numbered messages. Multi-select, pull-to-load paging, typing and presence
 * display, and voice playback state all live here.
 */
public class ChatListViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, ChatGroupListener,
		XListView.IXListViewListener {

	public static final String TAG = ChatListViewActivity.class.getSimpleName();
	/**
	 * Extra key prefixed with the full class name so it cannot clash with extras from other
	 * screens.
	 */
	public static final String USERNAME_EXTRA = ChatListViewActivity.class
			.getName() + ".username";

	// -------------------- view objects -------------------------

	private ImageView lockImage;
	private ImageView talkVolumeImage;// voice volume icon
	public TextView titleView, friendStatusText, friendLandscapeStatusText, friendTypingText, footerText;
	public XListView listView;
	public ClickRelativelayout clickContainer;
	public ClickRightMenuRelativelayout rightMenuLayout;
	public LinearLayout bottomLayoutTop;
	private LinearLayout bottomLayout3;
	RelativeLayout attachLayout;
	private RelativeLayout layoutCw;
    public TextView bottomStatusText;
    private TextView countTextD;// selected message count
    /**
     * Counts only selected messages that pass the filter in case 9, so it can be lower than
     * countTextD.
     */
    private TextView countTextE;// selected count of messages that may be sent on
    private TextView countTextX;// selected message count in chat mode 9
    private Button clearAllButton, collectButton;
    private RelativeLayout chatTopLayout, editTopBar, friendInfoFrame;
	RelativeLayout contentLayout;
	ImageView avatarView;
    RelativeLayout layoutI;
    RelativeLayout layoutCD;

    /**
     * pageSize and loadCount both start at 10 and grow by 10 on each pull to load older messages
     * (case 41).
     */
    private int pageSize = 10;
    public int pageIndex;
    public int loadCount = 10;// load message count
    private ChatListAdapter chatAdapter3;
    public ChatKeySender chatAdapter;
    private PopupWindow popupWindow = null;

    private ConcurrentHashMap<Long, ChatGroupMessage> messageMap;
    // message id -> count
    public static HashMap<Long, Integer> numberLongClickListener = new HashMap<Long, Integer>();
    public static final Integer DEFAULT_VALUE = 1;

    public int chatType2;
    public ChatGroup chatGroup;
    public long chatId2;
    public Friend friend;
    public MsgFilePaths filePaths;
    public int chatMode;

    private ChatGroupMessageList messageList;
    private boolean canClick = true;
    private LocationMapDownloader actionHelper = null;
	public KexinApp kexinApp;
	LoadingDialog loadingDialog = null;

	private boolean clearAllFlag = true;

	private ContactNameResolver fetchThread;
	public VoiceTooShortPopup messageHandler;
	public VoiceState emojiPanel = new VoiceState();
	public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);

	public boolean atBottom = false;
	public boolean autoPlayEnabled = true;// voice auto play
	public boolean flagReady = false;
	public boolean editable = false;
	/**
	 * A Handler built with no Looper binds to the thread that constructs it, which here is the
	 * thread that creates the activity. Each case below therefore runs on that thread.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:// multiSelect
				clickContainer.setVisibility(View.GONE);
				rightMenuLayout.setVisibility(View.GONE);
				bottomLayoutTop.setVisibility(View.GONE);
				lockImage.setVisibility(View.GONE);
				clearAllButton.setVisibility(View.VISIBLE);
				collectButton.setVisibility(View.VISIBLE);
				setTopBarMode(false);
				// Chat mode 9 uses layoutCw and countTextX in place of bottomLayout3 and
				// countTextD/countTextE. Cases 8 and 9 follow the same split.
				if(9 != chatMode) {
					bottomLayout3.setVisibility(View.VISIBLE);
                    layoutCw.setVisibility(View.GONE);
				} else {
					bottomLayout3.setVisibility(View.GONE);
                    layoutCw.setVisibility(View.VISIBLE);
				}

				updateSelectionState(0, 0);
				break;

            case 2:// cancel multiSelect
 				clearAllButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.GONE);
				bottomLayout3.setVisibility(View.GONE);
                layoutCw.setVisibility(View.GONE);

				clickContainer.setVisibility(View.VISIBLE);
				rightMenuLayout.setVisibility(View.VISIBLE);

                lockImage.setVisibility(View.VISIBLE);
				setTopBarMode(true);

                bottomLayoutTop.setVisibility(View.VISIBLE);

				updateVirtualLayout();
				break;

			case 3:// delete remote message
				if(null == msg || null == msg.obj) {
					break;
				}
				// Order matters. The database row is marked first, then the in-memory copy gets
				// the same -1 flag, and only then is the remote delete sent, so a redraw never
				// shows an older state.
				long jucoreMsgId = (Long)msg.obj;
				ChatGroupMessageTableOperation.updateIsDeleteFromRemote(ChatListViewActivity.this, jucoreMsgId, -1);
				updateDeleteFlag(-1, jucoreMsgId);
				MsgSendUtil.sendRemoteDelete(chatId2, jucoreMsgId, chatMode);

				prepareLayout();
				break;

			case 8:// reset selection counts
                if (9 == chatMode) {
                    countTextX.setText("(0)");
                } else {
                    countTextD.setText("(0)");
                    countTextE.setText("(0)");
                }
			   updateSelectionState(0, 0);
				prepareLayout();
				break;

            case 9:
                int numberChat = 0;
                int numberSend = 0;
                messageMap = chatAdapter3.getSelectedMessages();
                // get can return null if an entry is removed after the key was read, so null
                // values are skipped rather than counted.
                for (Iterator<Long> iterator = messageMap.keySet().iterator(); iterator.hasNext();) {
                    Long key = iterator.next();
                    ChatGroupMessage cgm = messageMap.get(key);
                    if (null != cgm) {
                        numberChat++;
                        // Own messages count as sendable unless of type 61 or 6. Received messages
                        // count only at lock level 3 and only if none of the listed type or
                        // delete-flag exclusions apply.
                        if (1 == cgm.isSelf && 61 != cgm.messageType && 6 != cgm.messageType) {// sent by self
                            numberSend++;
                        } else if (0 == cgm.isSelf && 3
                                == cgm.lockLevel && 17 != cgm.messageType
                                && 61 != cgm.messageType && 10 != cgm.isDeleteFromRemote
                                    && 11 != cgm.isDeleteFromRemote
                                    && 104 != cgm.messageType && 6 != cgm.messageType
                                    && 102 != cgm.messageType) {// received
                            numberSend++;
                        }
                    }
                }
                updateSelectionState(numberChat, numberSend);
                if (9 == chatMode) {
                    countTextX.setText("(" + numberChat + ")");
                } else {
                    countTextD.setText("(" + numberChat + ")");
                    countTextE.setText("(" + numberSend + ")");
                }
                break;

            case 10:
				if(null != listView)
					listView.setPullRefreshEnable(false);
				break;

            case 11:
				refreshList();
				break;

            case 12: // new message
				ChatGroupMessage message = (ChatGroupMessage) msg.obj;
				int sendingState = msg.arg1;
                if (message != null && chatAdapter3 != null) {
                    // A newly appended message is not selected, so an active select-all no longer
                    // holds. It is cleared and the button label reset.
                    if (chatAdapter3.isMultiSelect() && chatAdapter3.isAllSelected()) {
                        chatAdapter3.setAllSelected(false);
                        clearAllButton.setText(ws.cysano.privatecall.R.string.chat_list_clear_all);
                        clearAllFlag = true;
                    }
                    appendMessage(message);
                    if (18 == message.messageType
                            && (0 == message.requestSaveFlag || 10 == message.requestSaveFlag)) {
                        DownloadAdapter download = (DownloadAdapter) msg.getData().getSerializable("downloadAdapter");
                        if (null == download) {
                            break;
                        }
                        // Every branch queues the voice download. Auto-play is turned off only
                        // when nothing is playing, sendingState is 0 and the duration is still 0.
                        if (!VoiceState.sharedPlaying) {
                            if (0 == sendingState && 0L == message.fileTimeDuration) {
                                download.addVoiceTaskToDownloadTaskOnReceive();
                                autoPlayEnabled = false;
                            } else {
                                download.addVoiceTaskToDownloadTaskOnReceive();
                            }
                        } else {
                            download.addVoiceTaskToDownloadTaskOnReceive();
                        }
                    }
                    // Starts the adapter's progress tracking at 0 for this message.
                    if (0 == message.requestSaveFlag) {
                        chatAdapter3.progressMap.put(message.id, 0);
                    }
                    if (2 == sendingState) {
                        refreshDisplayText();
                        refreshTitle();
                    }
                    if (10 == sendingState) {
                        canSendText();
                    }
                }
				break;

            case 13:
				finish();
				break;

            case 14: // hide typing indicator
				if (!isFinishing()) {
					if(friendStatusText != null) {
						friendStatusText.setVisibility(View.VISIBLE);
					}
					if(friendLandscapeStatusText != null) {
						friendLandscapeStatusText.setVisibility(View.VISIBLE);
					}
					if(friendTypingText != null) {
						friendTypingText.setVisibility(View.GONE);
					}
					if (footerText != null) {
						footerText.setVisibility(View.GONE);
					}
				}
				break;

            case 15:
				showTypingIndicator();
				break;

            case 17:
				canClick = true;
				break;

            case 18:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// actionHelper has to be set before message 18 arrives; it is not null-checked
				// here.
				actionHelper.ensureLocation();

                showClipLocation();
				break;

            case 20:
				Logger.log(TAG, "query presence callback USER_PRESENCE_CHANGED_CALLBACK_HANDLER");
				Bundle data = msg.getData();
				int status = data.getInt("status");
				long userId = data.getLong("friendId");
				String presenceMessage = data.getString("presenceString");
				onStatusChanged(status, userId, presenceMessage);
				break;

            case 21:
				Logger.log(TAG, "query presence callback Query_Friends_Presence_Response_CALLBACK_HANDLER");
				@SuppressWarnings("unchecked")
				Vector<FriendPresence> friendPresences = (Vector<FriendPresence>) msg.obj;
				if (friendPresences != null)
				{
					for (FriendPresence friendPresence : friendPresences)
					{
						int status2 = friendPresence.presenceStatus;
						long userId2 = friendPresence.userId;
						String presenceMessage2 = friendPresence.presenceMessage;
						onStatusChanged(status2, userId2, presenceMessage2);
					}
				}
				break;

            case 22:
				ChatGroupMessage message2 = (ChatGroupMessage) msg.getData()
						.getSerializable("cgm");
				if(null != message2) {
					markMessageRead(message2.id);
				}
				break;

            case 23:
                if (null != listView && null != messageList) {
                    // Scrolls to position size + 1, the end of the list. Case 48 does the same,
                    // but only once flagReady is set.
                    listView.setSelection(messageList.size() + 1);
                }
				break;

            case 24:
				onResumePhoneCall();
				break;

            case 25:
				dealAdvancedLockMessage(msg, true);
				break;

            case 26:
				ChatGroupMessage lockMessage = (ChatGroupMessage) msg.getData().getSerializable("cgm");
				handleLockMessage(lockMessage);
				break;

            case 27:
				emptyHandler();
				break;

            case 28:
				if (!isFinishing()) {
					messageHandler = new VoiceTooShortPopup(ChatListViewActivity.this);
					messageHandler.show();
				}
				break;

            case 30:
				int duration = msg.arg2;
				updatePlayProgress(duration);
				break;

            case 31:
				int jucoreMsgId1 = msg.arg1;
				ChatGroupMessageTableOperation.updateColumn(ChatListViewActivity.this, jucoreMsgId1, 1L, "data4");
				// The data4 column is written even when playback does not start. Playback starts
				// only when no voice is playing, and the shared flag is set first so a second
				// message 31 cannot start another player.
				if(!VoiceState.sharedPlaying) {
					VoiceState.sharedPlaying = true;
					emojiPanel = new VoiceState(jucoreMsgId1, 0L, 0L);
					prepareTalkPlayer();
					refreshPlayedItem();
				}
				break;

            case 32:
                if (messageHandler.popupWindow != null && messageHandler.popupWindow.isShowing()
                        && !isFinishing()) {
					messageHandler.popupWindow.dismiss();
				}
				break;

            case 33:
				if(draftHelper != null) {
					draftHelper.saveDraft(chatType2, pageIndex);
				}
				break;

            case 34:
				if(null != msg && null != listView) {
					int rowIndex = msg.arg1;
					int selectIndex = msg.arg2;
					listView.setSelection(rowIndex);
				}
				break;

            case 35:
                if (null != msg) {
                    MsgFilePaths videoFilePaths = (MsgFilePaths) msg.obj;
                    prepareVideoMessage(videoFilePaths);
                }
                break;

			case 36:
				Bundle b = msg.getData();
				int mySendingStatus = b.getInt("result");
				long jucoreMsgId3 = b.getLong("jucoreMsgId");
				b.getString("url");
				ChatGroupMessage sendingMsg = null;

				// Linear search by jucoreMsgId. If nothing matches, the whole handleMessage
				// returns, so no view is refreshed.
				Iterator<ChatGroupMessage> it4 = messageList.iterator();
				while (it4.hasNext()) {
					ChatGroupMessage cgmMessage = it4.next();
					if (cgmMessage.jucoreMsgId == jucoreMsgId3) {
						sendingMsg = cgmMessage;
						break;
					}
				}

				if(sendingMsg == null) {
					return;
				}

				if(sendingMsg.messageType == 100 ||
						sendingMsg.messageType == 103) {
					// For types 100 and 103, status 0 or 2 maps the message to read flag 4 and
					// re-enables text sending. Any other status resets it to 0.
					if(0 == mySendingStatus || 2 == mySendingStatus) {
						sendingMsg.isReadedFlag = 4;
						canSendText();
					} else {
						sendingMsg.isReadedFlag = 0;
					}
				} else if (sendingMsg.messageType == 102) {
					// Type 102 also carries statuses 11 and 12 through unchanged into the read
					// flag. Other message types keep their flag, but their row is still refreshed
					// below.
					if(11 == mySendingStatus) {
						sendingMsg.isReadedFlag = 11;
					} else if (12 == mySendingStatus) {
						sendingMsg.isReadedFlag = 12;
					} else if (0 == mySendingStatus || 2 == mySendingStatus) {
						sendingMsg.isReadedFlag = 4;
						canSendText();
					} else {
						sendingMsg.isReadedFlag = 0;
					}
				}

				MessageViewUpdater update = new MessageViewUpdater();
				update.refreshMessageStatus(listView, jucoreMsgId3, mySendingStatus,
						sendingMsg, ChatListViewActivity.this);
				break;
            case 37:
				if(fetchThread != null) {
					draftText = fetchThread.getDisplayName();
					showStatusText();

					// In chat mode 10, layoutI is visible only while atBottom is set (by case 44).
					if(10 == chatMode) {
                        if (null != layoutI) {
							if(atBottom) {
                                layoutI.setVisibility(View.VISIBLE);
                            } else {
                                layoutI.setVisibility(View.GONE);
                            }
						}
					}
				}
				break;
            case 39:
                if (null != msg) {
                    int flag = msg.arg1;
                    updateTopLayout(flag);
                }
                break;

            case 40:
                if (null != msg) {
                    int flag = msg.arg1;
                    switchBottomPanel(flag);
                }
                break;

			case 41:
				// Size is taken before loading so the list can keep the previously first message
				// in view. Example: 10 messages shown, 20 after loading, so selection goes to 20 -
				// 10 + 1 = 11.
				int preSize = 0;
                if (null != messageList) {
                    preSize = messageList.size();
                }
                pageSize = pageSize + 10;
                loadCount = loadCount + 10;
                loadMessages(loadCount, true);
                prepareLayout();
                deleteMessage(loadCount);
                refreshOnPull();

                if (null != messageList && null != listView) {
					listView.setSelection(messageList.size() - preSize + 1);
                }
				if (null != listView) {
					refreshList2();
				}

				// Older messages just loaded are not selected, so an active select-all is undone
				// here too.
				if (!clearAllFlag) {
					clearAllButton.setText(ws.cysano.privatecall.R.string.chat_list_clear_all);
					chatAdapter3.setAllSelected(false);
					chatAdapter3.notifyDataSetChanged();
					clearAllFlag = true;
				}
				editable = false;
				break;
			case 42:
				refreshList();
				refreshOnPull();
				break;
			case 43:// voice volume
                int voiceLevel = getVoiceVolume();
                int volumeIcon = getVolumeIcon(voiceLevel);
                talkVolumeImage.setImageResource(volumeIcon);
                break;

            case 44:
				atBottom = true;
                ChatLayoutHelper.arrangeFriendNameViews(friendInfoFrame,
                        editTopBar, chatTopLayout, ChatListViewActivity.this);
				break;
			case 45:
				loadData();
				break;
            case 46:
                initSendView();
                break;
            case 47:
                // Counts above 5 drop by 5 and others stay put: 7 becomes 2, 5 stays 5. put only
                // replaces values of keys already present, which a HashMap allows while its entry
                // set is being iterated.
                for (Map.Entry<Long, Integer> entry : numberLongClickListener.entrySet()) {
                    Long messageId = entry.getKey();
                    Integer num = 0;
                    num = entry.getValue();
                    if (num > 5) {
                        num = num - 5;
                    }
                    numberLongClickListener.put(messageId, num);
                }
                UnreadMarkHelper.markUnreadMessages(listView, ChatListViewActivity.this);
				break;
			case 48:
				if(null != listView && null != messageList) {
					if(flagReady){
						listView.setSelection(messageList.size()+1);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	float alphaLevel = 0.32f;
	boolean isTouchFlag = false;
	private boolean isRefreshing = false;

	
	public boolean isSelectMode = false;
	public String draftText = "";
	
}
