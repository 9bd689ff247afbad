package ws.cysano.im.ui.chat.nativechat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.action.AudioSaveDialog;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ChatLockLinearLayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.privatecall.R;

/**
 * Chat screen for one group conversation. Long-press dialogs offer copy, reclaim, save, edit and
 * delete, and each removal lowers loadCount so the refresh posted after it reloads one row fewer.
 */
public class ChatListViewActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener, ChatGroupListener, XListView.IXListViewListener {
	public final static String TAG = ChatListViewActivity.class.getSimpleName();
	public final static String USERNAME_EXTRA = ChatListViewActivity.class.getName() + ".username";
	public int chatType2;
	public long currentUserId;// login user id
	public long chatId2;// groupId
	public long groupOwnerId;
	public int chatMode;
	public final static Integer DEFAULT_VALUE = 1;
	public MsgFilePaths filePaths;
	public int loadCount = 10;
	private int lockLevel;
	public ChatLockLinearLayout lockLayout2;
	public TextView titleView;
	public TextView bottomStatusText;
	public int chatType;
	public ChatGroup chatGroup;
	private RelativeLayout rootLayout;
	private int lockTime;
	private AlertDialog confirmDialog;
	private PopupWindow popupWindow = null;
	private LocationActionHelper actionHelper = null;
	public String draftText = "";

	@Override
	protected Dialog onCreateDialog(int id, final Bundle bundle) {
		// getLong yields 0 when "msgId" is absent. The boxed value is what the reclaim message and
		// the sender-delete lists carry, so a missing key sends id 0.
		final Long msgId = bundle.getLong("msgId");
		final String msgText = bundle.getString("msg");
		final ChatGroupMessage groupMessage = (ChatGroupMessage) bundle.getSerializable("cgm");
		switch (id) {
		case 3: {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.chat_location_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_clip_location);
			builder.setView(view);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// send message to locate position
					actionHelper.startLocating();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 4:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_copy_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With chatMode 9 or 10 the row is removed by its id only, with no transfer
					// stop. In other modes the whole message is deleted after cancelling its
					// upload.
					if (9 != chatMode && 10 != chatMode) {
						switch (which) {
						case 0: {
							String msg = msgText;
							ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cmb.setText(msg);
							break;
						}
						case 1: {
							stopTransfer(groupMessage);
							ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
							// Each removed row lowers loadCount by one. For example, 10 becomes 9,
							// and what 11 then refreshes the list.
							loadCount = loadCount - 1;
							uiHandler.sendEmptyMessage(11);
							break;
						}
						}
					} else {
						switch (which) {
						case 0: {
							String msg = msgText;
							ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							cmb.setText(msg);
							break;
						}
						case 1: {
							ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
							loadCount = loadCount - 1;
							uiHandler.sendEmptyMessage(11);
							break;
						}
						}
					}

				}
			}).show();
			break;
		case 6: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(R.array.chat_delete,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// delete
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
									// The peer is told to delete only when isDeleteFromRemote is
									// neither 10 nor 11. Long.parseLong throws if kexinId is not a
									// decimal number, and then the local delete above has already
									// happened.
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									// In chatMode 9 or 10 nothing is sent to the peer. The
									// compressed files of the message are cleared locally.
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
									ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
								}
								// Runs in both modes after the row is gone, and may subtract more
								// rows tied to the same file object.
								decrementOnSaveRequest(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 7:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: {
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
						decrementOnSave(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}
					}

				}
			}).show();
			break;
		case 8:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// reclaim
								Message msg1 = uiHandler.obtainMessage();
								// The reclaim is handed to uiHandler as what 3 with the message id
								// in obj. It is not done here.
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
								// Rows sharing the file object are removed right after the reclaim
								// is posted, and loadCount drops by the count returned.
								decrementByFileCount(groupMessage);
								break;
							case 1:// delete
								List<Long> jucoreMsgIdList = new ArrayList<Long>();
								jucoreMsgIdList.add(msgId);
								// The sender-delete goes out before the local rows are touched, as
								// a list holding this single id.
								MsgSendUtil.sendSenderDelete(chatId2, jucoreMsgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
								decrementOnSave(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					}).show();

			break;
		case 5:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_copy_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// copy
								String msg = msgText;
								ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								cmb.setText(msg);
								break;
							case 1: {
								Message msg1 = uiHandler.obtainMessage();
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
							}
								break;
							case 2:// delete
								List<Long> msgIdList = new ArrayList<Long>();
								msgIdList.add(msgId);
								MsgSendUtil.sendSenderDelete(chatId2, msgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					}).show();

			break;
		case 9: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setItems(R.array.chat_copy_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// copy
								String msg = msgText;
								ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								cmb.setText(msg);
								break;
							case 1:// delete
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
								}
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}
						}
					});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 11: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(R.array.chat_delete_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// In the Cmn app without premium the save is replaced by the upgrade tip,
						// and break leaves the switch without saving.
						if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
							MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
							break;
						}
						AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
						break;
					case 1:
						if (9 != chatMode && 10 != chatMode) {
							cancelDownloadTask(groupMessage);
							ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
							if (10 != groupMessage.isDeleteFromRemote
									&& 11 != groupMessage.isDeleteFromRemote) {
								MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
							}
						} else {
							ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
							ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
						}
						decrementOnSaveRequest(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}
				}
			});
			builder.create();
			confirmDialog = builder.show();
			break;
		}
		case 10: {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this).setItems(R.array.chat_delete_request_save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 0:// request save

								if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
									MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
									break;
								}

								MessageDialog messageDialog2 = new MessageDialog(ChatListViewActivity.this);
								messageDialog2.setTitle(R.string.info);
								messageDialog2.setMessage(R.string.chat_apply_save_tip);
								messageDialog2.setPositiveButton(R.string.applysave, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Sent only when the confirm button is pressed; cancel
										// leaves both the peer and the row untouched. The row's
										// data5 is set to 10 after the request goes out.
										MsgSendUtil.sendSaveRequest(Long.parseLong(groupMessage.kexinId), groupMessage.jucoreMsgId, 18,
												groupMessage.fileObjectId);
										ChatGroupMessageTableOperation
												.updateFieldById(ChatListViewActivity.this, groupMessage.id, 10L,
														"data5");
									}
								});
								messageDialog2.setNegativeButton(R.string.cancel, null);
								messageDialog2.show();
								break;
							case 1:
								if (9 != chatMode && 10 != chatMode) {
									cancelDownloadTask(groupMessage);
									ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
									if (10 != groupMessage.isDeleteFromRemote
											&& 11 != groupMessage.isDeleteFromRemote) {
										MsgSendUtil.sendDeleteMsg(Long.parseLong(groupMessage.kexinId), Long.valueOf(groupMessage.jucoreMsgId));
									}
								} else {
									ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, ChatListViewActivity.this);
									ChatMessageFileCleaner.deleteCompressedFiles(groupMessage, ChatListViewActivity.this);
								}

								decrementOnSaveRequest(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					});
			builder2.create();
			confirmDialog = builder2.show();
			break;

		}
		case 12:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_delete_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
							MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
							break;
						}
						AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
						break;
					case 1:
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
						decrementOnSave(groupMessage);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					}

				}
			}).show();
			break;
		// reclaim delete edit
		case 14:
			confirmDialog = new AlertDialog.Builder(this).setItems(R.array.chat_copy_reclaim_delete_edit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case 0:// copy
						String msg = msgText;
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cmb.setText(msg);
						break;
					case 1:// reclaim
						Message msg1 = uiHandler.obtainMessage();
						msg1.obj = msgId;
						msg1.what = 3;
						uiHandler.sendMessage(msg1);
						break;
					case 2:// delete
						List<Long> msgIdList = new ArrayList<Long>();
						msgIdList.add(msgId);
						MsgSendUtil.sendSenderDelete(chatId2, msgIdList, chatMode);
						stopTransfer(groupMessage);
						ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
						loadCount = loadCount - 1;
						uiHandler.sendEmptyMessage(11);
						break;
					case 3:// edit
						// Editing needs premium in every app, unlike the save options, which are
						// gated only in the Cmn app.
						if (!PremiumFeatures.isPremiumPurchased()) {
							showUpgradeDialog2();
							break;
						}

						// The bottom bars are laid out before the edit screen starts.
						layoutBottomBars(rootLayout);
						Intent intent = new Intent(ChatListViewActivity.this, ChatEditMsgActivity.class);
						intent.putExtra("cgm", groupMessage);
						intent.putExtra("cg", chatGroup);
						intent.putExtra("lockLevel", lockLevel);
						// lockTime travels as a String, so the receiver must read it with
						// getStringExtra.
						intent.putExtra("lockTimeChoose", "" + lockTime);
						intent.putExtra("authorityId", chatType2);
						intent.putExtra("groupId", chatId2);
						intent.putExtra("groupOwnerId", groupOwnerId);
						intent.putExtra("userId", currentUserId);
						startActivity(intent);
						break;
					}
				}
			}).show();
			break;
		case 13:
			confirmDialog = new AlertDialog.Builder(this)
					.setItems(R.array.chat_save_reclaim_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// save
								if (AppPackageUtil.isCmnApp(ChatListViewActivity.this) && !PremiumFeatures.isPremiumPurchased()) {
									MasterPasswordDialogs.showVaultUpgradeTip(ChatListViewActivity.this);
									break;
								}
								AudioSaveDialog.showSaveDialog(groupMessage, draftText, ChatListViewActivity.this);
								break;
							case 1:// reclaim
								Message msg1 = uiHandler.obtainMessage();
								msg1.obj = msgId;
								msg1.what = 3;
								uiHandler.sendMessage(msg1);
								decrementByFileCount(groupMessage);
								break;
							case 2:// delete
								List<Long> jucoreMsgIdList = new ArrayList<Long>();
								jucoreMsgIdList.add(msgId);
								MsgSendUtil.sendSenderDelete(chatId2, jucoreMsgIdList, chatMode);
								stopTransfer(groupMessage);
								ChatGroupMessageTableOperation.deleteMessage(groupMessage, ChatListViewActivity.this);
								decrementOnSave(groupMessage);
								loadCount = loadCount - 1;
								uiHandler.sendEmptyMessage(11);
								break;
							}

						}
					}).show();
			break;
		}
		// Lets a tap outside dismiss the dialog assigned just above. It applies to whichever
		// dialog confirmDialog holds at this point.
		if (confirmDialog != null) {
			confirmDialog.setCanceledOnTouchOutside(true);
		}

		return super.onCreateDialog(id, bundle);
	}

	// Subtracts the messages removed with this file message once its save request was answered.
	private void decrementOnSaveRequest(ChatGroupMessage groupMessage) {
		// Extra rows are removed only for a deletable, unlocked (lockLevel 0) message whose
		// requestSaveFlag is 10. For example, with loadCount 9 and 2 rows removed it becomes 7.
		if (GroupMessageHelper.isDeletable(groupMessage)) {
			if (0 == groupMessage.lockLevel && 10 == groupMessage.requestSaveFlag) {
				int deletedCount = ChatGroupMessageTableOperation.deleteByFileObjectId(groupMessage.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	// Subtracts the messages removed with this file message when no save was requested.
	private void decrementOnSave(ChatGroupMessage groupMessage) {
		// Same rule as decrementOnSaveRequest, but only when requestSaveFlag is 0.
		if (GroupMessageHelper.isDeletable(groupMessage)) {
			if (0 == groupMessage.lockLevel && 0 == groupMessage.requestSaveFlag) {
				int deletedCount = ChatGroupMessageTableOperation.deleteByFileObjectId(groupMessage.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	/**
	 * Removes every row sharing the file object of a deletable, unlocked message, with no
	 * requestSaveFlag check, and subtracts the count returned from loadCount.
	 */
	private void decrementByFileCount(ChatGroupMessage msg) {
		if (GroupMessageHelper.isDeletable(msg)) {
			if (0 == msg.lockLevel) {
				int deletedCount = ChatGroupMessageTableOperation.deleteAllByFileObjectId(msg.fileObjectId);
				loadCount = loadCount - deletedCount;
			}
		}
	}

	/**
	 * Cancels the upload for the message's file object. Nothing is cancelled when fileProgress is
	 * -2.
	 */
	private void stopTransfer(ChatGroupMessage cgm) {
		long fileObjectId = cgm.fileObjectId;
		if (-2 != cgm.fileProgress) {
			new UploadTaskCreator().cancelTask(fileObjectId);
		}
	}

	/**
	 * Download counterpart of stopTransfer, with the same -2 skip.
	 */
	private void cancelDownloadTask(ChatGroupMessage cgm) {
		long fileObjectId = cgm.fileObjectId;
		if (-2 != cgm.fileProgress) {
			new DownloadAdapter().compositCancelDownloadTask(fileObjectId);
		}
	}

	private void showClipLocation() {
		// convert view to image
		if (actionHelper.saveMapImage(chatType2)) {
			String filepath = actionHelper.savePath;
			// Built as "latitude,longitude,zoom". For example, 31.2, 121.5 and zoom 15 give
			// "31.2,121.5,15".
			String gpsLocation = actionHelper.latitude + "," + actionHelper.longitude + "," + actionHelper.zoomLevel;
			sendMapMessage(filepath, gpsLocation);
		}
	}

}
