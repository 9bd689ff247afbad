package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.messages.filter.MessageFilter;
import ws.cysano.im.model.messages.filter.VCardParser;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.ChatGroupListener;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.VideosActivity;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.chat.adapter.ChatListAdapter;
import ws.cysano.im.ui.chat.media.MediaMetaLoader;
import ws.cysano.im.ui.chat.media.SendPhotosAsync;
import ws.cysano.im.ui.chat.media.VideoConvertTask;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.numbers.ChatMessageHelper;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.view.ChatEditText;
import ws.cysano.im.ui.chat.view.listview.XListView;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatListViewActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, ChatGroupListener,
        XListView.IXListViewListener {
    public static int imageWidth;
    public static int imageHeight;
    public static List<Long> selectedIds;
    /**
     * Static, so the paths created by callSystemCamera in case 2 are still there when case 4 reads
     * them, even if this instance is not the one receiving the result.
     */
    public static MsgFilePaths currentMeta;
    public static final String TAG = ChatListViewActivity.class.getSimpleName();
    public static final String EXTRA_USERNAME = ChatListViewActivity.class.getName() + ".username";
    public static final Integer INITIAL_VALUE = 1;
    public TextView headerText;
    public TextView subText;
    public IWalkieTalkieInstance walkieTalkieInstance;
    public ChatGroup chatGroup;
    ImageView headerImage;
    RelativeLayout headerLayout;
    private int lockTime;
    private int lockLevel;
    private Intent intent;
    private String videoMediaName;
    private String mediaName;
    private String groupId;
    private String chatId;
    private ChatListAdapter chatAdapter3;
    private long lastMessageTime;
    private ImageView lockImage;
    private long groupId2;
    private ChatGroupMessageList messageList;
    private UserProfile account;
    private RelativeLayout rootLayout;
    public ChatEditText chatEditText;
    public TextView titleView;
    public ClickRightMenuRelativelayout rightMenuLayout;
    public int chatType2;
    public long chatId2;
    public int chatMode;
    public long groupOwnerId;
    MessageFilterHolder messageSender = new MessageFilterHolder();
    public boolean atBottom = false;
    float scaleFactor = 0.32F;
    public String draftText = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    data.getStringExtra("contacts_name");
                    Contact contact = (Contact) data.getSerializableExtra("contact");
                    String vcardFullPath = data.getStringExtra("vcardFilePath");
                    sendContact(vcardFullPath, contact);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    mediaName = data.getStringExtra("result");
                    Logger.d(TAG, "request code photo choose type = " + mediaName);
                    if ("takePhoto".equals(mediaName)) {
                        ScreenLockouter.lockInBackground = false;
                        currentMeta = PhotoUtil.callSystemCamera(this, 4);
                    } else if ("choosePhoto".equals(mediaName)) {
                        openSystemPhotoPicker();
                    } else if ("chooseHiddenPhoto".equals(mediaName)) {
                        // In that app build, hidden photos need premium. Without it, an upgrade
                        // tip is shown instead of the picker.
                        if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                            MasterPasswordDialogs.showVaultUpgradeTip(this);
                        } else {
                            openHiddenPhotoPicker();
                        }
                    } else if ("newPhoto".equals(mediaName)) {
                        new SendPhotosAsync(this).execute(new Bundle[]{data.getExtras()});
                    }
                }
                break;
            case 3:
                // -1 equals RESULT_OK. It is used the same way in the later cases.
                if (-1 == resultCode && data != null) {
                    videoMediaName = data.getStringExtra("result");
                    if ("takeVideo".equals(videoMediaName)) {
                        ScreenLockouter.lockInBackground = false;
                        cameraUri = VideoUtils.captureVideo(this, 8);
                    } else if ("chooseVideo".equals(videoMediaName)) {
                        intent = new Intent(this, VideosActivity.class);
                        intent.putExtra("chat", "chat");
                        startActivityForResult(intent, 7);
                    } else if ("chooseHiddenVideo".equals(videoMediaName)) {
                        if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                            MasterPasswordDialogs.showVaultUpgradeTip(this);
                        } else {
                            openHiddenVideoPicker();
                        }
                    }
                }
                break;
            case 4:
                // Clearing lockInBackground before launching the camera (case 2) is paired with
                // this reset. It runs before the result check, so the flag is restored even when
                // the capture is cancelled.
                ScreenLockouter.lockInBackground = true;
                // currentMeta can be null if the camera was not started through case 2. In that
                // case nothing is saved or sent.
                if (resultCode == RESULT_OK && currentMeta != null) {
                    boolean isValid = PhotoUtil.savePhoto(this, imageHeight, imageWidth, chatType2, currentMeta,
                            false);
                    Logger.d(TAG, "Taking photo,then save photo isValid = " + isValid);
                    if (isValid) {
                        // Chat mode 10 sends through MessageFilter. Every other mode queues a
                        // normal upload.
                        if (10 == chatMode) {
                            sendPreparedMedia(currentMeta);
                        } else {
                            sendPhotoMessage(2, currentMeta);

                        }
                    } else {
                        Logger.d(TAG, "Taking photo failed resultCode = " + resultCode);
                        Toast.makeText(ChatListViewActivity.this, R.string.chat_send_photo_fail, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
            case 5:
            case 10:
                if (resultCode == RESULT_OK) {
                    new SendPhotosAsync(this).execute(new Bundle[]{data.getExtras()});
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    String mapImagePath = data.getStringExtra("mapPath");
                    String locationInfo = data.getStringExtra("position");
                    if (10 == chatMode) {
                        sendAttachment(mapImagePath, locationInfo);
                    } else {
                        sendMapMessage(mapImagePath, locationInfo);
                    }
                }
                break;
            case 7:
                if (-1 == resultCode && data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<VisibleAlbumData> tempAlbums = bundle.getParcelableArrayList("datas");
                    for (VisibleAlbumData album : tempAlbums) {
                        if (album.path != null) {
                            sendVideoMessage(album.path, album.duration, 1, "");
                        }
                    }
                }
                break;
            case 8:
                // Same pairing as case 4, for the video camera started in case 3. The picker flag
                // is also cleared here, whatever the result code.
                ScreenLockouter.lockInBackground = true;
                AppDataManager.peekInstance().photoPickerActive = false;
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        handleVideoUri(data.getData());
                    } else if (Build.VERSION.SDK_INT > 17) {
                        if (cameraUri != null) {
                            handleVideoUri(cameraUri);
                        }
                    }
                }
                break;
            case 9:
                if (resultCode == RESULT_OK) {
                    this.finish();
                }
                break;
            case 11:
                System.out.println("video play");
                break;
            case 12:
                uiHandler.sendEmptyMessage(11);
                break;
            case 13:
                if (resultCode == RESULT_OK) {
                    // The listener is registered again before the result is read. Message 27 is
                    // scheduled 3 s later, whatever the outcome.
                    registerChatListener();
                    uiHandler.sendEmptyMessageDelayed(27, 3000L);
                    String result = data.getStringExtra("result");
                    if ("success".equals(result)) {
                        uiHandler.sendEmptyMessage(11);
                    } else if ("fail".equals(result)) {
                        // On failure, 28 is queued before 11, so the handler processes it first.
                        uiHandler.sendEmptyMessage(28);
                        uiHandler.sendEmptyMessage(11);
                    }
                }

                break;
            case 14:
                if (-1 == resultCode) {
                    String conversationName = data.getStringExtra("returnchatpath");
                    String conversationImage = data.getStringExtra("returnchattitle");
                    // A missing or blank path ends the method without sending. Nothing follows the
                    // switch, so this acts like break.
                    if (conversationName == null || "".equals(conversationName.trim())) {
                        return;
                    } else {
                        sendShareMessage(conversationName, conversationImage);
                    }
                }
                break;
            case 15:
                if (-1 == resultCode) {
                    String manifestPath = data.getStringExtra("manifestPath");
                    String title = data.getStringExtra("path");
                    if (manifestPath == null || "".equals(manifestPath.trim())) {
                        return;
                    } else {
                        sendDocumentMessage(manifestPath, title);
                    }
                }
                break;
            case 16:
                if (-1 == resultCode && data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<AlbumData> tempAlbums = bundle.getParcelableArrayList("datas");
                    for (AlbumData album : tempAlbums) {
                        if (album.thumbnail != null) {
                            // The thumbnail path is sent as the video, with album.url as the
                            // alias. The int duration comes from the file length of album.name.
                            sendVideoMessage(album.thumbnail, (int) FileUtil.getFileLength(album.name), 2, album.url);
                        }
                    }
                }
                break;
            case 17:
                // No result-code check: any non-empty bgPath is applied. The bottom bars are laid
                // out before the new background path is set.
                if (data != null) {
                    String mediaResult = data.getStringExtra("bgPath");
                    if (mediaResult != null && !"".equals(mediaResult)) {
                        layoutBottomBars(rootLayout);
                        ChatBackgroundBitmaps.backgroundPath = mediaResult;
                        applyBackground();
                    }
                }
                break;
            case 18:
                if (-1 == resultCode && data != null) {
                    String circleAliasName = data.getStringExtra("circleName");
                    if (!StringUtil.isEmpty(circleAliasName)) {
                        titleView.setText(circleAliasName);
                    }
                    String exitCircleFlag = data.getStringExtra("exit_result");
                    // The title is updated first. The screen then closes only when the result
                    // reports "exit_ok".
                    if (!StringUtil.isEmpty(exitCircleFlag) && exitCircleFlag.equals("exit_ok")) {
                        this.finish();
                    }
                }
                break;
            case 19:
                if (-1 == resultCode && data != null) {
                    PhoneBean mPhoneBean = data.getParcelableExtra("phone_item");
                    // go to PrivateCallActivity
                    intent = new Intent(ChatListViewActivity.this, PrivateCallActivity.class);
                    // The chat's groupId is the number dialled. Its region is detected from that
                    // number, and the chosen local line supplies the caller's number and country
                    // code.
                    intent.putExtra("phoneNumber", groupId);
                    // Dialing region
                    String country = PhoneNumberUtils.detectRegion(groupId);
                    intent.putExtra("targetCountryCode", country);
                    intent.putExtra("localNumber", mPhoneBean.phoneNumber);
                    intent.putExtra("localCountryCode", mPhoneBean.countryCode + "");
                    startActivity(intent);
                }
                break;
            case 20:
                // The result is applied by replaying clicks on the right menu and on the lock
                // icon.
                if (-1 == resultCode) {
                    if (rightMenuLayout != null) {
                        rightMenuLayout.performClick();
                    }
                    if (lockImage != null) {
                        lockImage.performClick();
                    }
                }
                break;
            case 21:
                if (-1 == resultCode && data != null) {
                    String showInviteResult = data.getStringExtra("invite_string");
                    if (StringUtil.isEmpty(showInviteResult)) {
                        return;
                    }
                    if (chatEditText != null) {
                        // The menu is toggled before the invite text is inserted. The cursor is
                        // then placed after the last character.
                        if (rightMenuLayout != null) {
                            rightMenuLayout.performClick();
                        }
                        chatEditText.setText(showInviteResult);
                        chatEditText.setSelection(showInviteResult.length());
                    }
                }
                break;
            case 22:
                if (-1 == resultCode && data != null) {
                    // Both values default to 0 when the extras are missing, and the icon is
                    // refreshed right away.
                    lockLevel = data.getIntExtra("lockLevel", 0);
                    lockTime = data.getIntExtra("lockTimeChoose", 0);
                    updateLockIcon();
                }
                break;
            case 23:
                if (-1 == resultCode && data != null) {
                    String friendNewName = data.getStringExtra("friendAliasName");
                    if (StringUtil.isEmpty(friendNewName)) {
                        return;
                    }
                    // The new alias is kept in draftText before showStatusText runs. An empty
                    // alias changes nothing.
                    draftText = friendNewName;
                    showStatusText();
                }
                break;
            case 24:
                if (-1 == resultCode) {
                    // atBottom is reset before the top bar and display text are redrawn.
                    atBottom = false;
                    setTopBarMode(true);
                    refreshDisplayText();
                }
                break;
        }
    }

    private void openHiddenVideoPicker() {
        // Opens the hidden-album video chooser (result code 16) only if this chat type has
        // matching albums. Otherwise an info dialog is shown.
        if (AlbumDataDao.hasType4Albums(this, String.valueOf(chatType2))) {
            intent = new Intent(ChatListViewActivity.this, AlbumsActivity1.class);
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "visible");
            startActivityForResult(intent, 16);
        } else {
            Logger.d(TAG, "video in hidden album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.your_application_does_not_have_any_videos_in_hidden_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    private void openSystemPhotoPicker() {
        // The gallery photo chooser returns through code 5, and the hidden one through code 10.
        // Both results go to SendPhotosAsync.
        if (AlbumDataDao.hasGalleryImages(this)) {
            intent = new Intent();
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "hidden");
            intent.putExtra("groupType", chatMode);
            intent.putExtra("selecttype", "system");
            intent.setClass(this, AlbumsActivity1.class);
            startActivityForResult(intent, 5);
        } else {
            Logger.d(TAG, "Photos in system album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.Key_5045_no_photo_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    private void openHiddenPhotoPicker() {
        if (AlbumDataDao.hasType1Albums(this, String.valueOf(chatType2))) {
            intent = new Intent();
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "hidden");
            intent.putExtra("groupType", chatMode);
            intent.putExtra("selecttype", "hidden");
            intent.setClass(this, AlbumsActivity1.class);
            startActivityForResult(intent, 10);
        } else {
            Logger.d(TAG, "Photos in hidden album is empty");
            MessageDialog dialog = new MessageDialog(ChatListViewActivity.this);
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.your_application_does_not_have_any_photos_in_hidden_album);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    /**
     * Both branches queue the same vCard upload. A local contact differs only in data2, which is
     * set to 1 instead of 2. contact must not be null.
     */
    private void sendContact(String vcardFilePath, Contact contact) {
        ChatGroupMessage chatGroupMessage = null;
        if (contact.isLocal) {
            chatGroupMessage = createAndSendMessage(vcardFilePath, 4, "", "",
                    0, lockLevel, "" + lockTime);
            messageSender.addUploadTask(vcardFilePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    4, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime);
            // The progress entry starts at 0 and is keyed by lastMessageTime, the same key passed
            // to the upload task. The two must stay in step.
            chatAdapter3.progressMap.put(lastMessageTime, 0);
        } else {
            chatGroupMessage = createAndSendMessage(vcardFilePath, 4, "", "",
                    0, lockLevel, "" + lockTime);
            messageSender.addUploadTask(vcardFilePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    4, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime);
            chatAdapter3.progressMap.put(lastMessageTime, 0);
        }
        // 1 marks a local contact, 2 any other
        long sendMsgTypeTemp = 2;
        if (contact.isLocal) {
            sendMsgTypeTemp = 1;
        } else {
            sendMsgTypeTemp = 2;
        }
        // Written after the upload is queued, using the id of the row createAndSendMessage
        // returned.
        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this, chatGroupMessage.id, sendMsgTypeTemp,
                "data2");
        uiHandler.sendEmptyMessage(23);
    }

    /**
     * Lock level 3 and lock time "0" are fixed here instead of using the chat's current lock
     * settings. A new MessageFilter is created on every call.
     */
    public void sendPreparedMedia(MsgFilePaths meta) {
        ChatGroupMessage msg = createAndSendMessage(meta.videoDirPath, 102, "",
                "", 0, 3, "0");
        messageFilterSender = new MessageFilter(uiHandler, chatId, "" + groupId2, this);
        messageFilterSender.send(meta, chatType2, msg.jucoreMsgId);
    }

    private void sendAttachment(String path, String locationInfo) {
        // A message of type 103 is created and sent only when the location info parses to a
        // non-empty vCard.
        String vcard = VCardParser.parse(locationInfo);
        if (!StringUtil.isEmpty(vcard)) {
            ChatGroupMessage chatGroupMessage = createAndSendMessage(path, 103, locationInfo,
                    "", 0, 3, "0");
            ChatMessageHelper.sendContactCard(chatId, vcard, chatGroupMessage.jucoreMsgId, "" + groupId2, 0, "",
                    ChatListViewActivity.this);
        }
    }

    public void sendPhotoMessage(int sendMsgType, MsgFilePaths meta) {
        if (messageSender == null) {
            messageSender = new MessageFilterHolder();
        }
        ChatGroupMessage chatGroupMessage = null;
        // Only 1 and 2 create a message. Both send type 2 and pass sendMsgType through, together
        // with the group's original-photo setting.
        if (2 == sendMsgType) {
            chatGroupMessage = createAndSendMessage(meta.videoDirPath, 2, "",
                    "", sendMsgType, lockLevel, "" + lockTime);
            messageSender.addUploadTaskWithExtra(meta.videoDirPath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    2, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime, chatGroup.sendOriginalPhoto);
            if (null != chatAdapter3 && null != chatAdapter3.progressMap) {
                chatAdapter3.progressMap.put(lastMessageTime, 0);
            }
        } else if (1 == sendMsgType) {
            chatGroupMessage = createAndSendMessage(meta.videoDirPath, 2, "",
                    "", sendMsgType, lockLevel, "" + lockTime);
            messageSender.addUploadTaskWithExtra(meta.videoDirPath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                    2, lastMessageTime, groupOwnerId,
                    chatGroupMessage.jucoreMsgId, chatType2, lockTime, chatGroup.sendOriginalPhoto);
            if (null != chatAdapter3 && null != chatAdapter3.progressMap) {
                chatAdapter3.progressMap.put(lastMessageTime, 0);
            }
        }
        // kexinId must parse as a long, otherwise this throws. The album entry is stored with type
        // 0 and duration 0.
        AlbumDataDao.saveCallAlbum(chatId2, chatMode, meta.cacheDirPath, chatGroupMessage.jucoreMsgId,
                ChatListViewActivity.this, groupOwnerId, Long.parseLong(chatGroupMessage.kexinId), 0, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendMapMessage(String mapImagePath, String locationInfo) {
        ChatGroupMessage chatGroupMessage = createAndSendMessage(mapImagePath, 3,
                locationInfo, "", 0, lockLevel, "" + lockTime);
        messageSender.addUploadTaskWithSource(mapImagePath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                3, lastMessageTime, groupOwnerId, chatGroupMessage.jucoreMsgId, chatType2,
                locationInfo, lockTime);
        // Type 3 map message. locationInfo is both the message text and the upload source.
        chatAdapter3.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendShareMessage(String returnchatpath, String authority) {
        ChatGroupMessage chatGroupMessage = createAndSendMessage(returnchatpath, 60,
                authority, "", 0, lockLevel, "" + lockTime);
        messageSender.addUploadTask(returnchatpath, (int) account.kexinId, chatId2, lockLevel, chatMode,
                60, lastMessageTime, groupOwnerId, chatGroupMessage.jucoreMsgId, chatType2,
                lockTime);
        chatAdapter3.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendVoiceMessage(String pathName, long duration) {
        MsgFilePaths videoBean = MediaMetaLoader.loadPhotoMeta(pathName);
        // If the media metadata cannot be loaded, the method returns before any message is
        // created.
        if (videoBean == null) {
            return;
        }
        ChatGroupMessage chatGroupMessage = createAndSendMessage(videoBean.contactDirPath,
                18, "", "", 0, lockLevel, "" + lockTime);
        // The duration is set on the in-memory message and also written to data3, so both the list
        // and the database hold it.
        chatGroupMessage.fileTimeDuration = duration;
        messageSender.addMessage(chatGroupMessage, (int) account.kexinId, chatId2, chatMode, groupOwnerId, chatType2);
        ChatGroupMessageTableOperation.updateFieldById(ChatListViewActivity.this, chatGroupMessage.id, duration,
                "data3");
        chatAdapter3.progressMap.put(lastMessageTime, 0);
        uiHandler.sendEmptyMessage(23);
    }

    private void sendDocumentMessage(String manifestPath, String authority) {
        PrivateDocData docData = PrivateDocUtils.readDocData(new File(manifestPath));
        // A manifest that cannot be read sends nothing.
        if (docData == null) {
            return;
        }
        // Display text is the document name, a space, then the formatted size. It is stored in
        // data6.
        String describeInfo = docData.name + " " + PrivateDocUtils.formatSize(docData.size);

        ChatGroupMessage chatGroupMessage = createAndSendMessage(manifestPath,
                61, authority, "", 0, lockLevel, "" + lockTime);

        ChatGroupMessageTableOperation.updateTextFieldById(ChatListViewActivity.this, chatGroupMessage.id,
                describeInfo, "data6");

        messageSender.addDocumentUploadTask(chatGroupMessage, (int) account.kexinId, chatId2, groupOwnerId, chatMode,
                chatType2);
        chatAdapter3.progressMap.put(lastMessageTime, 0);

        // Patches the in-memory copy found by id, so the adapter shows the description without
        // reloading. Only the first match is changed.
        for (ChatGroupMessage cgm : messageList) {
            if (chatGroupMessage.id == cgm.id) {
                cgm.fileDescribeInfo = describeInfo;
                break;
            }
        }

        if (null != chatAdapter3) {
            chatAdapter3.setMessages(messageList);
            chatAdapter3.notifyDataSetChanged();
        }

        uiHandler.sendEmptyMessage(23);
    }

    private MessageFilter messageFilterSender;

    public MsgFilePaths pendingMeta;

    private void sendVideoMessage(String videoPath, int duration, int sendMsgType, String aliasName) {
        pendingMeta = new MsgFilePaths();
        pendingMeta.initMixedPaths();
        pendingMeta.sourceVideoPath = videoPath;
        // msgTypeCode holds the duration and sendState holds sendMsgType (1 picked video, 2 hidden
        // album, 3 camera). finishVideoSend uses sendState to decide which files to delete.
        pendingMeta.msgTypeCode = duration;
        pendingMeta.sendState = sendMsgType;
        if (2 == sendMsgType) {
            pendingMeta.pathSuffix = aliasName;
        }
        VideoConvertTask converter = new VideoConvertTask(ChatListViewActivity.this);

        // For sendMsgType 2, neither the thumbnail nor the message is created here. Only the
        // converter runs. Other types insert the message before the conversion starts.
        if (2 != sendMsgType) {
            converter.generateThumbnail(pendingMeta.sourceVideoPath, pendingMeta.ownerDirPath);
            prepareVideoMessage(pendingMeta);
        }

        // Runs asynchronously, so pendingMeta is replaced if another video is sent before this one
        // finishes.
        converter.execute(new MsgFilePaths[]{pendingMeta});
    }

    public void postMediaUpdate(MsgFilePaths meta) {
        // Hands the meta to uiHandler as message 35, so the work is done on the handler's thread.
        Message msg = uiHandler.obtainMessage();
        msg.what = 35;
        msg.obj = meta;
        uiHandler.sendMessage(msg);
    }

    public void prepareVideoMessage(MsgFilePaths meta) {
        int duration = meta.msgTypeCode;

        ChatGroupMessage message = createAndSendMessage(meta.ownerDirPath, 5,
                meta.ownerTempDirPath, "", 0, lockLevel, "" + lockTime);
        ChatGroupMessageTableOperation.updateFieldById(this, message.id, (long) duration, "data3");
        message.fileTimeDuration = duration;
        // -1 marks the new message in the adapter's downloading map before any upload progress
        // exists.
        ChatListAdapter.downloadingMap.put(message.id, -1);
        meta.currentMessage = message;
    }

    public void finishVideoSend(MsgFilePaths meta) {
        String videoPath = meta.sourceVideoPath;
        ChatGroupMessage message = meta.currentMessage;
        int duration = meta.msgTypeCode;
        // Needs the message that prepareVideoMessage stored in meta.currentMessage. Its progress
        // entry is keyed by message id, not by lastMessageTime.
        messageSender.addMediaUploadTask(message, (int) account.kexinId, chatId2, chatMode, groupOwnerId, chatType2);
        if (null != chatAdapter3 && null != chatAdapter3.progressMap) {
            chatAdapter3.progressMap.put(message.id, 0);
        }
        AlbumDataDao.saveCallAlbum(chatId2, chatMode, meta.ownerTempDirPath, message.jucoreMsgId,
                ChatListViewActivity.this, groupOwnerId, Long.parseLong(message.kexinId), 3, duration);

        uiHandler.sendEmptyMessage(23);

        // remove the local working files of this video
        if (4 == meta.sendState || 3 == meta.sendState) {
            FileUtil.deleteFile(new File(videoPath));
        } else if (2 == meta.sendState) {
            FileUtil.deleteFile(new File(meta.tempFilePath));
        }
        FileUtil.deleteFile(new File(meta.thumbCacheDirPath));
    }

    private Uri cameraUri;

    private void handleVideoUri(Uri uri) {
        // Cleared first so the same camera Uri cannot be sent again by a later result that comes
        // back without data.
        cameraUri = null;
        int duration = VideoUtils.getVideoDuration(this, uri);
        String videoPath = VideoUtils.getPathFromUri(this, uri);
        if (videoPath == null) {
            Logger.d(TAG, "dealVideo path Null");
            return;
        }
        sendVideoMessage(videoPath, duration, 3, "");
    }

    private void updateDeleteFlag(int isdeleteFromRemote, long jucoreMsgId) {
        // Only the first message with this jucoreMsgId is flagged. The adapter is refreshed even
        // if none matched.
        for (ChatGroupMessage message : messageList) {
            if (message.jucoreMsgId == jucoreMsgId) {
                message.isDeleteFromRemote = isdeleteFromRemote;
                break;
            }
        }
        chatAdapter3.setMessages(messageList);
        chatAdapter3.notifyDataSetChanged();
    }
}
