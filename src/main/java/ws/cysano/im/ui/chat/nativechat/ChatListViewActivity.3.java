package ws.cysano.im.ui.chat.nativechat;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import java.util.HashMap;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.chat.date.InputBoxAutoSaver;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.ui.chat.view.ChatButtonStyler;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener, XListView.IXListViewListener {
    public static final String TAG = ChatListViewActivity.class.getSimpleName();
    private Button sendButton;
    public ChatEditText chatEditText;

    private AppDataManager contactInfo;
    public VoiceState emojiPanel = new VoiceState();

    public int chatMode;

    // auto saving draft
    public InputBoxAutoSaver draftHelper = new InputBoxAutoSaver(this);
    public static final String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";

    public final static Integer DEFAULT_VALUE = 1;

    /**
     * This map is static, so it is shared by all instances of this activity and lasts as long as
     * the process.
     */
    public static HashMap<Long, Integer> deleteOnReadSet = new HashMap<Long, Integer>();
    public boolean isLoading;

    public String chatTarget;
    public MsgFilePaths msgFilePaths;

    public TextWatcher inputTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copy the text now: the Editable keeps changing, and the background thread below must
            // see the text from this edit.
            final String text = s.toString();
            // In chat mode 9 an unready SIM is only logged; typing and the button updates below
            // still go ahead.
            if (9 == chatMode) {
                boolean simReady = PhoneUtil.isSimReady(ChatListViewActivity.this);
                if (!simReady) {
                    Logger.log(TAG, "sim state invalid");
                }
            }

            // Cancelling here and scheduling again at the end restarts the draft timer on every
            // edit, so a save only happens after typing pauses.
            if (draftHelper != null) // cancel the previous auto save
                draftHelper.cancelAutoSave();

            // Each edit starts a new thread, so onInputChanged runs off the UI thread and may
            // overlap with earlier calls. It is skipped when contactInfo is null or the
            // hideComposing setting is on.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (contactInfo != null && !contactInfo.getAppSettings().hideComposing) {
                        onInputChanged(text);
                    }
                }
            });
            thread.start();
            if (!"".equals(text)) {
                // While isLoading is set, non-empty text leaves the send button as it is instead
                // of enabling it.
                if (!isLoading) {
                    ChatButtonStyler.applySendOrMicStyle(sendButton, true, chatEditText, chatMode, ChatListViewActivity.this);
                    sendButton.setClickable(true);
                    clearEditDrawables();
                }
            } else {
                // Empty text always disables sending, even while loading, and posts message 46 to
                // uiHandler one second later.
                ChatButtonStyler.disableSendButton(sendButton, chatMode, ChatListViewActivity.this);
                if ((uiHandler != null)) {
                    uiHandler.sendEmptyMessageDelayed(46, 1000L);
                }
            }

            // schedule next auto save
            if (draftHelper != null)
                draftHelper.scheduleAutoSave();
        }
    };

    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        // This always returns true, so every long press is consumed, including the early exits
        // that show no dialog.
        @Override
        public boolean onLongClick(View view) {
            ChatGroupMessage msg = null;
            // A tag that is not a ChatGroupMessage ends the press quietly instead of throwing.
            try {
                msg = (ChatGroupMessage) view.getTag();
            } catch (Exception e) {
                return true;
            }

            if (msg == null || 11 == msg.isDeleteFromRemote) {
                return true;
            }
            // Every dialog shown below gets this same bundle.
            Bundle bundle = new Bundle();
            bundle.putLong("msgId", msg.jucoreMsgId);
            bundle.putString("msg", msg.message);
            bundle.putSerializable("cgm", msg);

            if (6 == msg.messageType) {
                return true;
            }

            switch (view.getId()) {
            case R.id.chat_item_send_message_layout:
            case R.id.chat_item_send_message:
                // A sent-side view only reacts to messages with isSelf 1. A mismatched message
                // shows nothing.
                if (1 == msg.isSelf) {
                    // sent by yourself
                    if (9 != chatMode && 10 != chatMode) {
                        if (msg.isDeleteFromRemote == 1) {
                            if (msg.messageType == 0) {
                                showDialog(4, bundle);
                            } else if (18 == msg.messageType) {
                                // The item whose id equals emojiPanel.startTime is the one being
                                // played. No dialog opens while it plays.
                                if (emojiPanel.startTime == msg.id) {
                                    // while playing, the touch handler takes over
                                    if (!emojiPanel.playing) {
                                        showDialog(12, bundle);
                                    }
                                } else {
                                    showDialog(12, bundle);
                                }
                            } else {
                                showDialog(7, bundle);
                            }
                        } else {
                            if (msg.messageType == 0) {
                                boolean flag = DateTimeUtil.isRecent(msg.time);
                                // A sent text gets dialog 14 only if it is recent, not deleted
                                // remotely, in chat mode 0 and not at lock level 2. Otherwise it
                                // gets dialog 5.
                                if (flag && msg.isDeleteFromRemote == 0 && 0 == chatMode) {
                                    if (2 == msg.lockLevel) {
                                        showDialog(5, bundle);
                                    } else {
                                        showDialog(14, bundle);
                                    }
                                } else {
                                    showDialog(5, bundle);
                                }
                            } else {
                                if (18 == msg.messageType) {
                                    if (emojiPanel.startTime == msg.id) {
                                        // while playing, the touch handler takes over
                                        if (!emojiPanel.playing) {
                                            showDialog(13, bundle);
                                        }
                                    } else {
                                        showDialog(13, bundle);
                                    }
                                } else {
                                    if (5 == msg.messageType) {
                                        // A type 5 message gets a menu only once it has a file
                                        // object id above zero.
                                        if (msg.fileObjectId > 0L) {
                                            showDialog(8, bundle);
                                        }
                                    } else {
                                        showDialog(8, bundle);
                                    }
                                }
                            }
                        }
                    } else {
                        if (102 != msg.messageType && 103 != msg.messageType) {
                            showDialog(4, bundle);
                        } else {
                            showDialog(6, bundle);
                        }
                    }
                }
                break;
            case R.id.chat_item_receive_message_layout:
            case R.id.chat_item_receive_message:
                if (0 == msg.isSelf) {
                    // Received messages with isDeleteFromRemote 10 get no menu.
                    if (10 != msg.isDeleteFromRemote) {
                        // sent by the other side
                        if (18 == msg.messageType) {
                            // Received type 18 messages only open a menu when fileProgress is -2.
                            // Any other progress value shows nothing.
                            if (-2 == msg.fileProgress) {
                                if (3 == msg.lockLevel) {
                                    showDialog(11, bundle);
                                } else if (msg.lockLevel == 0 && 10 != msg.requestSaveFlag) {
                                    showDialog(10, bundle);
                                } else {
                                    showDialog(6, bundle);
                                }
                            }
                        } else {
                            if (msg.messageType == 0) {
                                if (3 == msg.lockLevel) {
                                    showDialog(9, bundle);
                                } else {
                                    showDialog(6, bundle);
                                }
                            } else if (100 == msg.messageType) {
                                showDialog(9, bundle);
                            } else {
                                showDialog(6, bundle);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            return true;
        }
    };


}
