/*
 * Shows the details of a private document received or sent in a chat message, and drives the lock
 * workflow around it. onCreate reads the document metadata file and the message from the Intent,
 * and may swap the message for another one that shares its fileObjectId. Then, for received
 * messages, it sets button visibility from lockLevel and a per-message state kept in
 * PrivateDocTable. A broadcast receiver refreshes that state when the peer updates the message.
 * Leaving the screen calls saveOnExit, which for a received lockLevel 2 message deletes it locally
 * and tells the peer. The backPressed flag keeps saveOnExit from running twice.
 */
package ws.cysano.im.ui.private_document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.db.PrivateDocTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.action.MessageDeleteHelper;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.privatecall.R;

public class ChatPrivateDocInfoActivity extends BaseActivity implements View.OnClickListener {
    private Button backButton;
    private Button requestButton;
    private Button removeButton;
    private Button deleteButton;
    private Button saveButton;
    private PrivateDocData docData;
    public ChatGroupMessage message;
    private ChatGroup chatGroup;
    private RelativeLayout menuBar1;
    private RelativeLayout menuBar2;
    private String sourceActivity;
    private int msgStatus;
    private TextView titleView;
    /**
     * Set only by the back button, after it has already run saveOnExit, so that onStop does not
     * repeat the deletion and the delete message sent to the peer.
     */
    boolean backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_privatedoc_info);
        backButton = (Button) findViewById(R.id.chat_privatedoc_info_back_button);
        backButton.setOnClickListener(this);
        requestButton = (Button) findViewById(R.id.chat_privatedoc_info_request_btn);
        requestButton.setOnClickListener(this);
        removeButton = (Button) findViewById(R.id.chat_privatedoc_info_del_btn);
        removeButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.chat_privatedoc_info_delete_btn);
        deleteButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.chat_privatedoc_info_save_btn);
        saveButton.setOnClickListener(this);
        menuBar1 = (RelativeLayout) findViewById(R.id.chat_privatedoc_info_menubar_1btn);
        menuBar2 = (RelativeLayout) findViewById(R.id.chat_privatedoc_info_menubar_2btn);
        titleView = (TextView) findViewById(R.id.chat_privatedoc_info_title_textview);
        // Registered before any early finish, so onDestroy always has a receiver to unregister on
        // the normal path.
        registerUpdateReceiver();
        Intent intent = getIntent();
        if (intent != null) {
            // Expects "datas" to hold the path of the document's metadata file and "cgm" to hold
            // the serialized message; a missing extras bundle or message throws here.
            String datas = intent.getExtras().getString("datas");
            message = (ChatGroupMessage) intent.getSerializableExtra("cgm");
            chatGroup = ChatGroupDao.getChatGroupById(this, message.chatGroupId);
            sourceActivity = getIntent().getStringExtra("fromActivity");
            docData = PrivateDocUtils.readDocData(new File(datas));
            // Without readable metadata there is nothing to show, so the screen closes before any
            // view is filled in.
            if (docData == null) {
                finish();
                return;
            }
        }
        // A requestSaveFlag that is neither 0 nor 10 makes the screen work on a different message,
        // found by fileObjectId and jucoreMsgId for the current user; the result can be null,
        // which the next check handles.
        if (message.requestSaveFlag != 0 && 10 != message.requestSaveFlag) {
            int userId = AppDataManager.peekInstance().getCurrentUserId();
            message = ChatGroupMessageTableOperation.findOtherMessageByFileObjectId(this, message.fileObjectId,
                    message.jucoreMsgId, userId);
        }
        if (message == null) {
            finish();
            return;
        } else if (message.isSelf == 0) {
            if (message.lockLevel == 0) {
                updateLockState();
            } else if (3 == message.lockLevel) {
                menuBar2.setVisibility(View.VISIBLE);
                menuBar1.setVisibility(View.GONE);
            }
        }

        populateInfo();
        // When opened from the unread-message list, the screen is view-only and every action
        // button is hidden.
        if (sourceActivity != null && "ChatListViewActivityUnreadMsg".equals(sourceActivity)) {
            saveButton.setVisibility(View.GONE);
            requestButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        // With no source activity, a group of type 2 or 3 hides the request button unless the
        // message is already at lockLevel 3.
        if (sourceActivity == null && (chatGroup.groupType == 3 || chatGroup.groupType == 2) && message.lockLevel != 3) {
            requestButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        if (!backPressed) {
            saveOnExit();
        }
        super.onStop();
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_MSG_UPDATE);
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so teardown continues.
        try {
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * Reacts only to ACTION_MSG_UPDATE broadcasts for the message shown here, and re-applies the
     * lock state from PrivateDocTable.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_MSG_UPDATE.equals(action)) {
                Logger.log("ChatPrivateDocInfoActivity", "收到对方更新消息");
                // A broadcast without msgId yields -1, which does not match a real jucoreMsgId in
                // normal use, so it is ignored.
                long msgId = intent.getExtras().getLong("msgId", -1);
                if (msgId == message.jucoreMsgId) {
                    updateLockState();
                }
            }
        }
    };

    /**
     * Maps the stored state to the UI. -1 means no row yet: it shows the request button and stores
     * state 1. State 1 shows the request button. State 3 switches to the two-button bar. Any other
     * value, such as 2 once a save request is sent, leaves the views as they are.
     */
    private void updateLockState() {
        msgStatus = PrivateDocTable.getState(message.jucoreMsgId, this);
        if (msgStatus == -1) {
            requestButton.setVisibility(View.VISIBLE);
            PrivateDocTable.insertState(message.jucoreMsgId, this, 1);
        } else if (msgStatus == 1) {
            requestButton.setVisibility(View.VISIBLE);
        } else if (msgStatus == 3) {
            menuBar2.setVisibility(View.VISIBLE);
            menuBar1.setVisibility(View.GONE);
        }
    }

    private void populateInfo() {
        TextView createdate = (TextView) findViewById(R.id.chat_privatedoc_info_createdate);
        TextView name = (TextView) findViewById(R.id.chat_privatedoc_info_name);
        TextView type = (TextView) findViewById(R.id.chat_privatedoc_info_type);
        TextView size = (TextView) findViewById(R.id.chat_privatedoc_info_size);
        if (docData != null) {
            String dateString = docData.createTime;
            // createTime is a string; only the part before the first space is shown, so a value
            // like "yyyy-MM-dd HH:mm" displays just the date.
            createdate.setText(dateString.split(" ")[0]);
            name.setText(PrivateDocUtils.stripExtension(docData.name));
            titleView.setText(docData.name);
            if (!docData.type.equals("")) {
                type.setText(docData.type);
            } else {
                type.setText("");
            }
            size.setText(PrivateDocUtils.formatSize(docData.size));

        }
        // ".wav".substring(1) is "wav", so audio documents are opened at once, on top of filling
        // in the info views.
        if (docData.type.equals(".wav".substring(1))) {
            File f = new File(docData.path);
            if (!f.exists()) {
                // If the stored path does not exist, every ".dat" is removed from it before
                // opening: "/docs/a.wav.dat" becomes "/docs/a.wav".
                docData.path = docData.path.replace(".dat", "");
            }
            PrivateDocUtils.openDocument(docData, this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Checked before the switch so a fast second tap does nothing on any button.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.chat_privatedoc_info_back_button:
                saveOnExit();
                backPressed = true;
                finish();
                break;
            case R.id.chat_privatedoc_info_request_btn:
                // In the app variant checked by isCmnApp, save requests need the premium purchase;
                // otherwise only a tip dialog is shown.
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                    break;
                }
                // A request is sent only for lockLevel 0: the stored state moves to 2, the button
                // hides, a save request with code 61 goes to the sender (kexinId parsed as a
                // long), and 10 is written to the message's data5 column.
                if (message.lockLevel == 0) {
                    PrivateDocTable.updateState(message.jucoreMsgId, this, 2);
                    requestButton.setVisibility(View.GONE);
                    MsgSendUtil.sendSaveRequest(Long.parseLong(message.kexinId), message.jucoreMsgId, 61,
                            message.fileObjectId);
                    ChatGroupMessageTableOperation.updateFieldById(this, message.id, 10L, "data5");
                }
                break;
            case R.id.chat_privatedoc_info_delete_btn:
            case R.id.chat_privatedoc_info_del_btn:
                // OK is wired to the negative button and Cancel to the positive one. The OK
                // handler re-checks for a double tap, deletes the message, and for received files
                // also removes the document file and its ".manifest" companion.
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.privatedoc_single_deletefile_title);
                dialog.setMessage(R.string.privatedoc_delete_file);
                dialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DoubleClickGuard.isFastDoubleClick()) {
                            return;
                        }
                        MessageDeleteHelper.deleteMessage(message.jucoreMsgId, ChatPrivateDocInfoActivity.this);
                        if (message.isSelf == 0) {
                            FileUtil.deleteFile(new File(docData.path));
                            FileUtil.deleteFile(new File(docData.path + ".manifest"));
                        }
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.cancel, null);
                dialog.show();
                break;
            case R.id.chat_privatedoc_info_save_btn:
                if (AppPackageUtil.isCmnApp(this) && !PremiumFeatures.isPremiumPurchased()) {
                    MasterPasswordDialogs.showPremiumFeatureTip(this);
                    break;
                }
                int userId = AppDataManager.peekInstance().getCurrentUserId();
                // Counts how many documents the user would have after this save: ".manifest" files
                // under the user's document folder, minus those under its temp subfolder, plus one
                // for this document. For example, 6 manifests with 1 in temp gives 6 - 1 + 1 = 6.
                int docCount = FileUtil.countFilesWithSuffix(
                        new File(StoragePaths.docDir + String.valueOf(userId)), ".manifest")
                        - FileUtil.countFilesWithSuffix(new File(StoragePaths.docDir + String.valueOf(userId) + "/temp"), ".manifest")
                        + 1;
                // Over 5 documents triggers the premium guide when premium is not in use or its
                // trial has expired, unless premium was bought. A count of 5 or less always goes
                // straight to saving.
                if (docCount > 5
                        && (!PremiumFeatures.isPremiumInUse() || PremiumFeatures.isTrialExpired())
                        && !PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.startPremiumGuide("B5", this);
                } else {
                    // Hands this single document to the folder screen with openModule 0 and
                    // operation 5 in the bundle, for it to perform the save.
                    ArrayList<PrivateDocData> privateDocDatas = new ArrayList<PrivateDocData>();
                    privateDocDatas.add(docData);
                    Bundle bundle = new Bundle();
                    bundle.putInt("openModule", 0);
                    bundle.putInt("operation", 5);
                    bundle.putParcelableArrayList("datas", privateDocDatas);
                    intent.setClass(this, PrivateDocFolderActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Only a received message at lockLevel 2 is removed, both from the local database and, through
     * a delete message, on the peer's side. Result code 12 is set in every case so the caller can
     * tell this screen was left.
     */
    private void saveOnExit() {
        if (message != null && message.isSelf == 0 && message.lockLevel == 2) {
            //删除接收的文件
            ChatGroupMessageTableOperation.deleteMessage(message.jucoreMsgId, message.kexinId,
                    message.isSelf, this, message);
            MsgSendUtil.sendDeleteMsg(Long.valueOf(message.kexinId), message.jucoreMsgId);
        }
        setResult(12);

    }
}
