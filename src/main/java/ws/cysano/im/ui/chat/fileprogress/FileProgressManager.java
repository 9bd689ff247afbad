/*
 * Receives file-transfer and voice-recording events as Handler messages, chosen by msg.arg1, and
 * reflects them in the chat screen. Each event writes a fileProgress value to the message table,
 * patches the matching ChatGroupMessage in the shared messageList and resets the adapter, or edits
 * the visible rows of the ListView directly. The owning screen must call the setters before events
 * arrive: the row-view methods dereference listView without a check, and several cases do nothing
 * while the activity or adapter is null. Transfer percentages live in the adapter's progressMap,
 * keyed by message id; completion writes -2, and a finished thumbnail writes -1.
 */
package ws.cysano.im.ui.chat.fileprogress;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.download.DownloadTask;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.download.UploaderTaskDeal;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatTalkActivity;
import ws.cysano.im.ui.chat.numbers.sender.MessageViewUpdater;
import ws.cysano.im.ui.chat.state.VoiceState;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.Logger;

public class FileProgressManager {
    /**
     * Created lazily by getInstance and cleared by releaseInstance; a manager built after a
     * release has every reference null until the setters run again.
     */
    private static FileProgressManager instance                     = null;
    private ChatListViewActivity chatListViewActivity               = null;
    private ChatTalkActivity talkActivity                           = null;
    private TextView statusText                                     = null;
    private ChatListAdapter chatListAdapter                         = null;
	private ListView listView                                       = null;
    /**
     * The same list the adapter displays; the update methods change its elements in place and hand
     * it back through setMessages before notifying.
     */
    private ChatGroupMessageList messageList                        = null;

    public static synchronized FileProgressManager getInstance() {
        if (null == instance) {
            instance = new FileProgressManager();
        }

        return instance;
    }

    /**
     * Only drops the static reference; a manager a caller already holds keeps its handler and
     * whatever its setters stored.
     */
    public static void releaseInstance() {
        instance = null;
    }

    public void setChatListViewActivity(ChatListViewActivity chatListViewActivity) {
        this.chatListViewActivity = chatListViewActivity;
    }

    public void setTalkActivity(ChatTalkActivity talkActivity) {
        this.talkActivity = talkActivity;
    }

    public void setStatusText(TextView status) {
        this.statusText = status;
    }

    public void setChatListAdapter(ChatListAdapter chatListAdapter) {
        this.chatListAdapter = chatListAdapter;
    }
    
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setMessageList(ChatGroupMessageList messageList){
        this.messageList = messageList;
    }

    /**
     * The no-arg Handler constructor binds to the looper of the constructing thread, which is the
     * first caller of getInstance. Senders put the event code in arg1, the task in obj and, for
     * progress or record-time events, the number in arg2.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UploadTask ul = null;
            DownloadTask dl = null;

            switch(msg.arg1){
            case 5: // uploader created
                if (chatListViewActivity != null) {
                    Logger.log("FileProgressHandler ON_UPLOADER_CREATED", "start");
                    ul = (UploadTask) msg.obj;

                    // The server objectId is copied into the in-memory message before finishUpload
                    // receives the task; no database write happens here.
                    updateFileObjectId(ul);
                    final UploaderTaskDeal deal = new UploaderTaskDeal();
                    deal.finishUpload(ul);
                }
                break;
            case 11: // thumbnail downloaded
                dl = (DownloadTask) msg.obj;
                // Tasks of type 5 are ignored here; any other thumbnail marks its message -1 in
                // both the database and the list.
                if (5 != dl.type) {
                    Logger.log("FileProgress download_Thum_ok  ", "objectId = " + dl.objectId);
                    updateFileProgressById(-1, dl.msgId);
                }
                break;
            case 12: // big picture downloaded
                dl = (DownloadTask) msg.obj;
                if (null != dl) {
                    Logger.log("FileProgress download_big_pic_ok  ", "objectId = " + dl.objectId + " type = " + dl.type);
                    // Without the adapter or its progressMap, only the removal is skipped; the -2
                    // completion is still written to the database.
                    if (chatListAdapter != null && chatListAdapter.progressMap != null) {
                        chatListAdapter.progressMap.remove(dl.msgId);
                    }

                    // Type 2 also copies the task's subPath into the list; type 5 changes the list
                    // only when the activity, adapter and list are all set; any other type goes
                    // through updateFileProgressById.
                    if (dl.type == 2) {
                        updateDownloadSubPath(-2, dl);
                    } else if (5 == dl.type) {
                        updateDownloadFileProgress(-2, dl);
                    } else {
                        updateFileProgressById(-2, dl.msgId);
                    }
                }

                break;
            case 9: // download progress
                dl = (DownloadTask) msg.obj;
                int progress = msg.arg2;

                Logger.log("FileProgress download_progress  ", "objectId = " + dl.objectId + " progress num = " + progress);

                if (chatListAdapter != null) {
                    // At 100 the message's entry is removed instead of stored; for example, 40 is
                    // stored as msgId → 40. Either way the raw value is pushed into the visible
                    // row's download bar.
                    if (progress == 100) {
						chatListAdapter.progressMap.remove(dl.msgId);
					} else {
					    chatListAdapter.progressMap.put(dl.msgId, progress);
					}
                    updateProgressBar(dl.msgId, progress);
                }
                break;
            case 17: // talk voice file ready
                if (chatListViewActivity != null) {
                    dl = (DownloadTask) msg.obj;
                    long messageId = dl.msgId;

                    // data4 is set to 1 in the database before the play decision, so it is written
                    // whether or not auto-play follows.
                    ChatGroupMessageTableOperation.updateFieldById(chatListViewActivity, messageId, 1, "data4");

                    // If any of these holds (voice playing or recording, non-zero chatMode, an
                    // active state, the app in the foreground, a size other than 614400, or the
                    // speaker off), the message is only flagged playable. Auto-play is considered
                    // only when all are false.
                    if (VoiceState.sharedPlaying || VoiceState.sharedRecording || chatListViewActivity.chatMode != 0 ||
                            AppStateUtil.isStateActive() || AppStateUtil.isAppRunningForeground(chatListViewActivity, "FileProgressHandler") || dl.size != 614400 || !VoiceState.sharedSpeaker) {
                        markTalkPlayable(dl);
                    } else {
                        //update UI
                        if (!VoiceState.sharedHeadset && chatListViewActivity.chatId2 == dl.groupId && chatListViewActivity.autoPlayEnabled) {
                            // sharedPlaying is raised before playback starts, so a second ready
                            // event arriving meanwhile takes the markTalkPlayable branch instead
                            // of starting another player.
                            VoiceState.sharedPlaying = true;

                            chatListViewActivity.emojiPanel = new VoiceState(messageId, 0, 0);
                            chatListViewActivity.prepareTalkPlayer();
                            chatListViewActivity.playVoiceAfterDownload(messageId, dl.messageType);

                            chatListViewActivity.refreshPlayedItem();
                        }
                    }
                }
                break;
            case 13: // upload progress
                ul = (UploadTask) msg.obj;
                if (null == ul || null == chatListAdapter) {
                    break;
                }

                // Uploads are keyed by localId in progressMap and in the list, not by msgId as
                // downloads are.
                progress = msg.arg2;

                Logger.log("FileProgress upload_progress  ", "messageType = " + ul.messageType + " objectId = " + ul.objectId + " progress num = " + progress);

                if (progress == 100) {
                    chatListAdapter.progressMap.remove(ul.localId);

                    // Only type 18 uploads write -2 and copy createdTime into fileTimeDuration on
                    // completion; other types just leave progressMap.
                    if (ul.messageType == 18) {
                        Logger.log("FileProgressHandler", " talk fileProgress upload finished");

                        updateUploadFileProgress(-2, ul);
                    }
                } else {
                    chatListAdapter.progressMap.put(ul.localId, progress);
                }

                if (chatListViewActivity != null) {
                    if (ul.messageType != 18) {
                        // The static downloadingMap entry for localId is dropped on every progress
                        // event of a non-18 upload, not only at 100.
                        if(chatListAdapter != null && ChatListAdapter.downloadingMap.containsKey(ul.localId)){
                            ChatListAdapter.downloadingMap.remove(ul.localId);
                        }else{
                        	Logger.log("FileProgressHandler", "adpater null or map not key " + chatListAdapter);
                        }
                        updateUploadProgressView(ul, progress);
                    } else {
                        // For type 18 this runs after updateUploadFileProgress in the same event,
                        // so at 100 the duration stored just before can already be read.
                        updateDurationViews(ul, progress);
                    }
                } else {
                    Logger.log("FileProgressHandler", "chatListViewActivity == null");
                }

                break;
            case 18: // reset record time
                if (null == chatListViewActivity) {
                    break;
                }
                // Resets the time text on the row selected by the activity.
                updateTimeText("00:00");

                break;
            case 19: // record time
                if (null == chatListViewActivity) {
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }

                int time = msg.arg2;
        		final String duration = DateTimeUtil.formatDuration(time);
        		// chatType receives the raw time value, also when it is zero or negative.
        		chatListViewActivity.chatType = time;
        		if (time > 0) {
        			updateTimeText(duration);

        			// The formatted time is still shown before recording stops at 120000 or more.
        			if (time >= 120000) {
        				chatListViewActivity.stopRecord();
        			}

        			// Clearing autoScroll makes the first transfer run once per recording; if
        			// chatModel is null, the flag is still cleared and nothing is sent.
        			if(time > 1000 && chatListViewActivity.autoScroll) {
        				Logger.log("FileProgressHandler", "record time callback *** time=" + time);
        				chatListViewActivity.autoScroll = false;
        				
        				if(chatListViewActivity.chatModel != null) {
        					MsgSendUtil.sendVoiceFirstTransfer(chatListViewActivity.chatModel);
        				}
        			}
        		}

                break;
            default:
                break;
            }
        };
    };

    /**
     * The database write always happens; the list changes only when the activity, adapter and list
     * are all set. The search stops at the first id match, and the adapter is reset and notified
     * even if nothing matched.
     */
    private void updateDownloadFileProgress(int progress, DownloadTask dl) {
        long id = dl.msgId;
        ChatGroupMessageTableOperation.updateFieldById(AppDataManager.peekInstance().getContext(), id, progress, "fileProgress");

        if (chatListViewActivity != null    &&
            chatListAdapter     != null    &&
            messageList         != null) {

            for (ChatGroupMessage cgmTemp : messageList) {
                if (cgmTemp.id == id) {
                    Logger.log("FileProgressHandler", "id = " + id + " cgmTemp.fileProgress = " + cgmTemp.fileProgress + " cgmTemp.fileTimeduaration = " + cgmTemp.fileTimeDuration);
                    cgmTemp.fileProgress = progress;
                    break;
                }
            }

            chatListAdapter.setMessages(messageList);
            chatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as the download variant, but keyed by localId and also storing createdTime as
     * fileTimeDuration, which updateDurationViews reads to choose between seek bar and pending
     * text.
     */
    private void updateUploadFileProgress(int progress, UploadTask ul) {
        long id = ul.localId;
        ChatGroupMessageTableOperation.updateFieldById(AppDataManager.peekInstance().getContext(), id, progress, "fileProgress");

        if (chatListViewActivity != null    &&
            chatListAdapter     != null    &&
            messageList         != null) {

            for (ChatGroupMessage cgmTemp : messageList) {
                if (cgmTemp.id == id) {
                    cgmTemp.fileProgress = progress;
                    cgmTemp.fileTimeDuration = ul.createdTime;

                    break;
                }
            }

            chatListAdapter.setMessages(messageList);
            chatListAdapter.notifyDataSetChanged();
        }
    }

    private void updateFileObjectId(UploadTask ul) {
        long id = ul.localId;
        
        // Without an adapter or list, the objectId is not kept anywhere by this method.
        if (null == chatListAdapter || null == messageList)
        {
            return;
        }
        
        for (ChatGroupMessage cgmTemp : messageList) {
            if (cgmTemp.id == id) {
                cgmTemp.fileObjectId = ul.objectId;
                break;
            }
        }

        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();
    }

    // for talk voices
    private void markTalkPlayable(DownloadTask dl) {
        // talkCanPlay is set only in memory; nothing is written to the database here.
        if (chatListAdapter == null) {
            return;
        }
        
        if (messageList == null) {
            return;
        }

        long id = dl.msgId;
        for (ChatGroupMessage cgmTemp : messageList) {
            if (cgmTemp.id == id) {
                cgmTemp.talkCanPlay = 1;
                break;
            }
        }

        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * The database gets only the progress value; subPath is stored only in the in-memory message.
     */
    private void updateDownloadSubPath(int progress, DownloadTask dl) {
        long id = dl.msgId;
        ChatGroupMessageTableOperation.updateFieldById(AppDataManager.peekInstance().getContext(), id, progress, "fileProgress");

        if (chatListAdapter == null) {
            return;
        }
        
        if (messageList == null) {
            return;
        }

        for (ChatGroupMessage cgmTemp : messageList) {
            if (cgmTemp.id == id) {
                cgmTemp.fileProgress = progress;
                cgmTemp.subPath = dl.subPath;
                break;
            }
        }

        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();

    }

    /**
     * Used for thumbnails with -1 and for generic full downloads with -2; the database write
     * happens even if the adapter or list is missing.
     */
    private void updateFileProgressById(int progress, long id) {
        ChatGroupMessageTableOperation.updateFieldById(AppDataManager.peekInstance().getContext(), id, progress, "fileProgress");

        if (chatListAdapter == null) {
            return;
        }

        if (messageList == null) {
            return;
        }

        for (ChatGroupMessage cgmTemp : messageList) {
            if (cgmTemp.id == id) {
                cgmTemp.fileProgress = progress;
                break;
            }
        }

        chatListAdapter.setMessages(messageList);
        chatListAdapter.notifyDataSetChanged();
    }

    /**
     * getChildAt indices are relative to the first visible row, so the loop covers last - first +
     * 1 children; for example, rows 10 to 17 give listSize 7 and children 0 to 7. Rows with no
     * holder or no tagged message are skipped.
     */
    public void updateUploadProgressView(UploadTask ul, int progress) {
        final int listViewCount = listView.getFirstVisiblePosition();
        final int listSize = listView.getLastVisiblePosition() - listViewCount;

        View convertView = null;
        ChatItemViewHolder holder = null;
        ChatGroupMessage cgmTemp = null;

        for (int i = 0; i <= listSize; i++) {
            convertView = listView.getChildAt(i);
            if (convertView == null) {
                continue;
            }

            holder = (ChatItemViewHolder) convertView.getTag();
            if (holder == null) {
                continue;
            }

            cgmTemp = (ChatGroupMessage) holder.messageLayout.getTag();
            if (cgmTemp == null) {
                continue;
            }
            if (cgmTemp.id == ul.localId) {
                // Type 4 rows are left untouched. A progress of 0 still shows the bar but keeps
                // its previous value.
                if (4 != cgmTemp.messageType) {
                    if (chatListAdapter != null) {
                    	MessageViewUpdater.updateCancelButton(cgmTemp.messageType, holder, chatListViewActivity);
                    }

                    holder.uploadProgressBar.setVisibility(View.VISIBLE);
                    if (progress != 0) {
                        holder.uploadProgressBar.setProgress(progress);
                    }

                    // For type 5 rows the loading spinner is replaced by the status image.
                    if (5 == cgmTemp.messageType) {
                        holder.talkStatusLayout.setVisibility(View.VISIBLE);
                        holder.talkLoadingBar.setVisibility(View.GONE);
                        holder.talkStatusImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void updateDurationViews(UploadTask ul, int progress) {
        final int listViewCount = listView.getFirstVisiblePosition();
        final int listSize = listView.getLastVisiblePosition() - listViewCount;

        View convertView = null;
        ChatItemViewHolder holder = null;
        ChatGroupMessage cgmTemp = null;

        for (int i = 0; i <= listSize; i++) {
            convertView = listView.getChildAt(i);
            if (convertView == null) {
                continue;
            }

            holder = (ChatItemViewHolder) convertView.getTag();
            if (holder == null) {
                continue;
            }

            cgmTemp = (ChatGroupMessage) holder.messageLayout.getTag();
            if (cgmTemp == null) {
                continue;
            }
            if (cgmTemp.id == ul.localId) {
                // A non-zero duration shows the seek bar; zero shows the pending text. Before
                // completion the duration is usually still unset, so the pending text appears.
                if (cgmTemp.fileTimeDuration != 0) {
                    holder.talkSeekBar.setVisibility(View.VISIBLE);
                    holder.talkPendingText.setVisibility(View.GONE);
                } else {
                    holder.talkSeekBar.setVisibility(View.GONE);
                    holder.talkPendingText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // shows the record time on the item of the current voice message
    public void updateTimeText(String status) {
        final int listViewCount = listView.getFirstVisiblePosition();
        final int listSize = listView.getLastVisiblePosition() - listViewCount;

        View convertView = null;
        ChatItemViewHolder holder = null;
        ChatGroupMessage cgmTemp = null;

        for (int i = 0; i <= listSize; i++) {
            convertView = listView.getChildAt(i);
            if (convertView == null) {
                continue;
            }

            holder = (ChatItemViewHolder) convertView.getTag();
            if (holder == null) {
                continue;
            }

            cgmTemp = (ChatGroupMessage) holder.messageLayout.getTag();
            if (cgmTemp == null) {
                continue;
            }
            // The row whose message id equals the activity's selectionState timestamp gets the
            // text; both callers check the activity first because this line dereferences it.
            if (cgmTemp.id == chatListViewActivity.selectionState.getTimestamp()) {
                holder.recordTimeText.setVisibility(View.VISIBLE);
                holder.recordTimeText.setText(status);
            }
        }
    }

    /**
     * update download progress
     */
    public void updateProgressBar(long messageId, int progress) {
        final int listViewCount = listView.getFirstVisiblePosition();
        final int listSize = listView.getLastVisiblePosition() - listViewCount;

        View convertView = null;
        ChatItemViewHolder holder = null;
        ChatGroupMessage cgmTemp = null;

        for (int i = 0; i <= listSize; i++) {
            convertView = listView.getChildAt(i);
            if (convertView == null) {
                continue;
            }

            holder = (ChatItemViewHolder) convertView.getTag();
            if (holder == null) {
            	continue;
            }
            
            cgmTemp = (ChatGroupMessage) holder.messageLayout.getTag();
            if(cgmTemp == null) {
            	continue;
            }
                
            if (cgmTemp.id == messageId) {
                // Only types 2, 3, 5 and 61 get a download bar; the matching row's status text is
                // hidden while the bar is shown.
                if (cgmTemp.messageType == 2
                        || cgmTemp.messageType == 5
                        || 61 == cgmTemp.messageType
                        || cgmTemp.messageType == 3) {
                    
                    holder.downloadStatusText.setVisibility(View.GONE);
                    holder.downloadProgressBar.setVisibility(View.VISIBLE);
                    holder.downloadProgressBar.setProgress(progress);
                }
                
            }
        }
    }
}
