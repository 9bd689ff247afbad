/*
 * Full-screen viewer for the photos and videos attached to chat messages, shown with screenshots
 * blocked. onCreate reads the message, source file, message id and download status from the
 * intent. initData binds the views and, for the single-item cases, builds one AlbumData.
 * initImgAll turns the chat group's messages into AlbumData pages for an ImagePagerAdapter.
 * initChatData sets the counter and button states for the page shown. Share, delete, save and
 * video playback all act on currentData. Two broadcasts refresh entries. When the viewer is left,
 * an incoming lock-level-2 message is removed on both ends.
 */
package ws.cysano.im.ui.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.messages.parts.ChatMessageStatusUpdater;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.albums.SelectAlbumActivity;
import ws.cysano.im.ui.albums.ShareActivity;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.albums.photoview.CMViewPager;
import ws.cysano.im.ui.albums.photoview.ImagePagerAdapter;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.chat.broadcast.MsgDeleteBroadcastReceiver;
import ws.cysano.im.ui.chat.action.MessageDeleteHelper;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChatSinglePhotoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Handler message code posted once a video is ready to play, after background decryption or at
	 * once.
	 */
	private static final int SHOW_PHOTO_VIDEO = 10;
	private CMViewPager viewPager;
	public Button returnButton;
	private Button shareButton;
	private Button deleteButton;
	private RelativeLayout bottomLayout;
	public ChatGroupMessage chatMessage;
	private TextView nameTextView;
	/**
	 * Pages handed to the pager adapter. Order 0 items are images keyed by coverPath and order 1
	 * items are videos keyed by thumbnail; dateAdded holds the message id. Changed by initImgAll,
	 * initData, both broadcast branches and afterRefreshAdapter.
	 */
	public ArrayList<AlbumData> albumDatas;
	private Button singleDeleteButton;
	private LinearLayout hiddenLayout;
	public String fromActivity;
	private Button editButton;
	public int screenWidth;
	public int screenHeight;
	private ChatGroup chatGroup;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Item that share, delete, save and video playback act on; assigned in initData, initImgAll,
	 * initChatData, the download broadcast and afterRefreshAdapter.
	 */
	private AlbumData currentData;
	private int currentIndex;
	private MenuListDialog optionDialog;
	private RecyclingImageView imageView;
	public Bitmap currentBitmap;
	private String tmpVideoPath;
	private LoadingDialog loadingDialog;
	private ImageView videoPlayButton;
	private String srcFile;
	private RelativeLayout topLayout;
	/**
	 * Set by the return button, which already runs applyApplySaveResult, so onStop does not run it
	 * again.
	 */
	boolean returnPressed = false;
	public boolean autoHideControls = true;
	/**
	 * Message to open at, or -1 when the intent lacks it; initImgAll may redirect it to the
	 * dateAdded of an already listed duplicate.
	 */
	private long msgId;
	/**
	 * Defaults to -12 when absent: -12 shows the item at once, -10 or 0 starts a download, and any
	 * other value only shows the loading dialog until the download broadcast arrives.
	 */
	private int downloadStatus;
	private MsgDeleteBroadcastReceiver deleteReceiver;
	/**
	 * Messages the pages were built from, used by initChatData to mark incoming ones read; stays
	 * null on the single-item path where initImgAll is not run.
	 */
	private List<ChatGroupMessage> chatMessages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE keeps the window out of screenshots and blanks it in the recent-apps view.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		this.setContentView(R.layout.chat_singlephoto);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		screenHeight = metric.heightPixels;

		albumDatas = new ArrayList<AlbumData>();

		Intent intent = getIntent();
		if (intent != null) {
			fromActivity = intent.getStringExtra("fromActivity");
			srcFile = intent.getStringExtra("srcFile");
			chatMessage = (ChatGroupMessage) intent.getSerializableExtra("cgm");
			msgId = intent.getLongExtra("msgId", -1);
			downloadStatus = intent.getIntExtra("downloadStatus", -12);
		}

		if (chatMessage != null) {
			chatGroup = ChatGroupDao.getChatGroupById(this, chatMessage.chatGroupId);
		}

		// Registered with the intent's message so a remote delete of it can be handled;
		// unregistered in onDestroy.
		deleteReceiver = new MsgDeleteBroadcastReceiver(this, msgId, chatMessage);
		deleteReceiver.registerReceivers();
		
		// Order matters: initData creates viewPager, pagerAdapter and editButton, which init,
		// initImgAll and the receivers all use.
		registBroadcastReceiver();
		initData();
		init();
		// Same test as initData's single-item branch: no message, type 102, or an incoming message
		// at lock level 1 or 2. Edit is hidden then, and the page list is still built when a
		// message exists.
		if (chatMessage == null || chatMessage.messageType == 102 || (chatMessage.isSelf != 1 && (chatMessage.lockLevel == 2 || chatMessage.lockLevel == 1))) {
			editButton.setVisibility(View.GONE);
			if (chatMessage != null) {
				initImgAll();
				showOrHideControls();
			}
		} else {
			initImgAll();
			showOrHideControls();
		}

		// Unread-message previews show no actions at all.
		if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
			bottomLayout.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
		// In groups of type 2 or 3, save is offered only for lock-level-3 messages.
		if (fromActivity == null) {
			if ((chatGroup.groupType == 3 || chatGroup.groupType == 2)
					&& chatMessage.lockLevel != 3) {
				editButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// One unregister call drops the receiver from every filter it was registered with.
		unregisterReceiver(deleteReceiver);
		unregisterReceiver(actionReceiver);
		lockFlag = false;
		
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Covers leaving without the return button, including starting another activity such as
		// ShareActivity or the video player, so a lock-level-2 message is removed then too.
		if (!returnPressed) {
			applyApplySaveResult();
		}
		super.onStop();
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A save request got its answer: the matching page is reloaded from the album table,
			// then the buttons are recomputed for the page in view.
			if (BroadcastActions.actionApplySaveResult.equals(intent.getAction())) {
				long msgId = intent.getExtras().getLong("msgId", -1);
				for (int i = 0; i < albumDatas.size(); i++) {
					if (msgId == albumDatas.get(i).dateAdded) {
						AlbumData tempData = AlbumDataDao.queryAlbumByMsgId(msgId, context);
						albumDatas.set(i, tempData);
						break;
					}
				}
				currentIndex = viewPager.getCurrentItem();
				initChatData(currentIndex);
			} else if ("action_virtualnumber_pic_downloaded".equals(intent.getAction())) {
				ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.findByMsgId(ChatSinglePhotoActivity.this, currentData.dateAdded, AppDataManager.peekInstance().getCurrentUserId());
				if (chatGroupMessage != null && chatGroupMessage.message != null) {
					
					currentData.coverPath = chatGroupMessage.message.replace("scompress", "fcompress");
					
					if(loadingDialog != null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					
					albumDatas.add(currentData);
					pagerAdapter.setData(albumDatas);
					// Setting the adapter again makes the pager rebuild its pages from the new
					// list.
					viewPager.setAdapter(pagerAdapter);
				}
			}
		}
	};

	/**
	 * One receiver serves both actions and onReceive tells them apart by action string.
	 */
	private void registBroadcastReceiver() {
		IntentFilter actionFilter = null;
		IntentFilter actionFilter2 = null;

		actionFilter = new IntentFilter(BroadcastActions.actionApplySaveResult);
		actionFilter2 = new IntentFilter("action_virtualnumber_pic_downloaded");

		registerReceiver(actionReceiver, actionFilter);
		registerReceiver(actionReceiver, actionFilter2);
	}

	private void init() {
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Lock levels 0 and 3 allow the edit button here; initChatData adjusts it per page afterwards.
	 */
	private void initImgAll() {
		if (chatMessage.lockLevel == 0 || 3 == chatMessage.lockLevel) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
		}
		// An unread preview pages only its own message; otherwise the group's messages come from
		// getMessagesByTypes.
		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			chatMessages = new ArrayList<ChatGroupMessage>();
			chatMessages.add(chatMessage);
		} else {
			chatMessages = ChatGroupMessageTableOperation.getMessagesByTypes(ChatSinglePhotoActivity.this, chatMessage.chatGroupId);
		}
		for (ChatGroupMessage chatMessageTemp : chatMessages) {

			// Incoming messages flagged 10 in isDeleteFromRemote get no page.
			if (chatMessageTemp.isSelf == 0 && 10 == chatMessageTemp.isDeleteFromRemote) {
				continue;
			}

			String chatMessageStr = chatMessageTemp.message;
			// A message whose text contains "video" is treated as a video whatever order the album
			// row had.
			AlbumData tempData = AlbumDataDao.queryAlbumByMsgId(chatMessageTemp.jucoreMsgId, ChatSinglePhotoActivity.this);
			if (chatMessageStr.contains("video")) {
				tempData.order = 1;
			}
			// Only image rows with no coverPath get a path from the message. An order-0 row that
			// already has one skips both branches and is added as it is.
			if (tempData.coverPath == null && tempData.order == 0) {
				// order=0：图片，coverPath为原图路径，dateAdded为msgId
				if (chatMessageTemp.isSelf == 1) {
					// 自己发送的图片
					tempData.position = 5;
				} else {
					// 对方发送的图片
					tempData.position = 2;
					if (chatMessageTemp.lockLevel == 1 || chatMessageTemp.lockLevel == 2) {// 加密级别1、2的对方图片不显示
						continue;
					}
				}
				// The message text names the scompress file, and the page shows the fcompress file
				// built from it.
				tempData.coverPath = chatMessageStr.replace("scompress", "fcompress");
				tempData.order = 0;
				if (chatMessageTemp.lockLevel == 3) {
					tempData.state = 3;
				}
				tempData.dateAdded = chatMessageTemp.jucoreMsgId;
				boolean flag = false;
				// Duplicates are matched by path, ignoring case. If the opened message duplicates
				// an earlier page, that page becomes current and msgId takes its id.
				for (int i = 0; i < albumDatas.size(); i++) {
					if (tempData.coverPath.equalsIgnoreCase(albumDatas.get(i).coverPath)) {
						if (tempData.dateAdded == msgId) {
							msgId = albumDatas.get(i).dateAdded;
							currentData = albumDatas.get(i);
						}
						flag = true;
					}
				}
				if (flag) {// 已存在，不重复添加
					continue;
				}
			} else if (tempData.order == 1) {
				// order=1：视频，thumbnail为videos路径，dateAdded为msgId
				if (chatMessageTemp.isSelf == 1) {
					tempData.position = 5;
				} else {
					tempData.position = 2;
				}
				// The message text names the videothumb file, and thumbnail gets the videos path,
				// which share, delete and playback use.
				tempData.thumbnail = chatMessageStr.replace("videothumb", "videos");
				tempData.order = 1;
				if (chatMessageTemp.lockLevel == 3) {
					tempData.state = 3;
				}
				tempData.dateAdded = chatMessageTemp.jucoreMsgId;
				boolean flag = false;
				for (int i = 0; i < albumDatas.size(); i++) {
					if (tempData.thumbnail.equalsIgnoreCase(albumDatas.get(i).thumbnail)) {
						if (tempData.dateAdded == msgId) {
							msgId = albumDatas.get(i).dateAdded;
							currentData = albumDatas.get(i);
						}
						flag = true;
					}
				}
				if (flag) { // 已存在，不重复添加
					continue;
				}
			}
			if (chatMessageTemp.jucoreMsgId == msgId) {
				currentData = tempData;
			}
			tempData.messageType = chatMessageTemp.messageType;
			albumDatas.add(tempData);
		}
		// Finds the current page by path, coverPath for images and thumbnail otherwise; the last
		// match wins. With no currentData the index stays as it was.
		for (int j = 0; j < albumDatas.size(); j++) {
			if (currentData != null && currentData.order == 0) {
				if (currentData.coverPath.equalsIgnoreCase(albumDatas.get(j).coverPath)) {
					currentIndex = j;
				}
			} else if (currentData != null && currentData.thumbnail.equalsIgnoreCase(albumDatas.get(j).thumbnail)) {
				currentIndex = j;
			}
		}
		pagerAdapter.setData(albumDatas);
		pagerAdapter.setScreenHeight(screenHeight);
		pagerAdapter.setScreenWidth(screenWidth);
		viewPager.setAdapter(pagerAdapter);
		// Keeps one page built on each side of the visible one.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(currentIndex);
	}

	private void initData() {
		bottomLayout = (RelativeLayout) findViewById(R.id.chatsinglephoto_below_relativelayout);
		topLayout = (RelativeLayout) findViewById(R.id.chatsinglephoto_top_relativelayout);
		shareButton = (Button) findViewById(R.id.chatsinglephoto_share_btn);
		shareButton.setOnClickListener(this);
		deleteButton = (Button) findViewById(R.id.chatsinglephoto_delete_btn);
		deleteButton.setOnClickListener(this);
		returnButton = (Button) findViewById(R.id.chatsinglephoto_return_btn);
		returnButton.setOnClickListener(this);
		editButton = (Button) findViewById(R.id.chatsinglephoto_edit_btn);
		editButton.setOnClickListener(this);

		imageView = (RecyclingImageView) findViewById(R.id.chatsinglephoto_imgeview);

		viewPager = (CMViewPager) findViewById(R.id.chathorizontalview);

		pagerAdapter = new ImagePagerAdapter(this);

		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			// Show type 1 is the adapter's mode for unread previews.
			pagerAdapter.setShowType(1);
		}

		nameTextView = (TextView) findViewById(R.id.chatsinglephoto_name_textview);
		videoPlayButton = (ImageView) findViewById(R.id.chatsinglephoto_video_imgeview);
		videoPlayButton.setOnClickListener(this);
		hiddenLayout = (LinearLayout) findViewById(R.id.chatsinglephoto_hidden_linearlayout);

		singleDeleteButton = (Button) findViewById(R.id.chatsinglephoto_single_delete_btn);
		singleDeleteButton.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);

		if (chatMessage == null || chatMessage.messageType == 102 || (chatMessage.isSelf != 1 && (chatMessage.lockLevel == 2 || chatMessage.lockLevel == 1))) {
			// From the login screen, srcFile is decoded at full size (inSampleSize 1) into the
			// single ImageView, and the pager and bottom bar are hidden.
			if ("loginActivity".equals(fromActivity)) {
				imageView.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				currentBitmap = BitmapFactory.decodeFile(srcFile, options);
				imageView.setImageBitmap(currentBitmap);
			} else {
				// 展示一张单图
				imageView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				int userId = AppDataManager.peekInstance().getCurrentUserId();
				currentData = new AlbumData();
				// An empty srcFile or one without "video" is treated as an image.
				if (StringUtil.isEmpty(srcFile) || !srcFile.contains("video")) {
					currentData.order = 0;
					currentData.coverPath = srcFile;
					videoPlayButton.setVisibility(View.GONE);
				} else {
					currentData.order = 1;
					// The thumbnail path is mapped from videothumb to videos, the same as in
					// initImgAll.
					currentData.thumbnail = srcFile.replace("videothumb", "videos");
					videoPlayButton.setVisibility(View.VISIBLE);
				}
				if (chatMessage.isSelf == 1) {
					currentData.position = 5;
				} else {
					currentData.position = 2;
				}
				currentData.visible = userId;
				currentData.dateAdded = msgId;
				currentData.messageType = chatMessage.messageType;

				// Only type-102 messages use downloadStatus; the download broadcast later appends
				// the item.
				if (chatMessage != null && chatMessage.messageType == 102) {

					if (downloadStatus == -12) {
						albumDatas.add(currentData);
						pagerAdapter.setData(albumDatas);
						viewPager.setAdapter(pagerAdapter);
					} else if (downloadStatus == -10 || downloadStatus == 0) {
						loadingDialog.show();
						ChatMessageStatusUpdater.startDownload(chatMessage, userId);
						
					} else {
						loadingDialog.show();
					}
				}

				// For index 0 this sets the counter and buttons only if a page was already added;
				// with an empty list it changes nothing.
				initChatData(0);
				nameTextView.setVisibility(View.GONE);
				hiddenLayout.setVisibility(View.GONE);
				singleDeleteButton.setVisibility(View.VISIBLE);

			}

		} else {
			imageView.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			// Type 5 messages get the play button in the paged view.
			if (chatMessage.messageType == 5) {
				videoPlayButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void applyApplySaveResult() {
		// Not applied to views opened from the login screen. Result code 12 is set in every other
		// case.
		if (fromActivity == null || !"loginActivity".equals(fromActivity)) {
			if (chatMessage != null) {
				if (chatMessage.isSelf == 0) {
					// Removes the message row and its album rows, then tells the sender to delete
					// it; kexinId must parse as a long.
					if (chatMessage.lockLevel == 2) {
						// 对方发来的二级加密消息，查看后删除
						ChatGroupMessageTableOperation.deleteMessage(chatMessage.jucoreMsgId, chatMessage.kexinId, chatMessage.isSelf, this, chatMessage);
						AlbumDataDao.deleteAlbumsByMsgId(chatMessage.jucoreMsgId, this);
						MsgSendUtil.sendDeleteMsg(Long.valueOf(Long.parseLong(chatMessage.kexinId)), Long.valueOf(chatMessage.jucoreMsgId));
					}
				}
			}
			setResult(12);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Rapid repeat taps are ignored for every button.
		if (!DoubleClickGuard.isFastDoubleClick()) {
			switch (v.getId()) {
			// 返回
			case R.id.chatsinglephoto_return_btn:
				// Runs before returnPressed is set and before finish, so onStop skips it.
				applyApplySaveResult();
				returnPressed = true;
				finish();
				break;
			// 分享
			case R.id.chatsinglephoto_share_btn:
				Bundle bundle1 = new Bundle();
				bundle1.putString("enterType", "3");
				File file = null;
				// 判断分享的文件是图片还是视频，order0图片1视频
				if (currentData.order == 0) {
					file = new File(currentData.coverPath);
				} else {
					// 1是视频，真实路径
					file = new File(currentData.thumbnail);
				}
				boolean flag = !file.exists();
				ArrayList<AlbumData> shareDatas = new ArrayList<AlbumData>();
				shareDatas.add(currentData);
				bundle1.putParcelableArrayList("datas", shareDatas);
				// A missing file only shows a toast; the bundle is built but not sent.
				if (flag) {
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
				} else {
					intent.putExtras(bundle1);
					intent.setClass(this, ShareActivity.class);
					startActivity(intent);
				}
				break;
			// 删除
			case R.id.chatsinglephoto_delete_btn:
			case R.id.chatsinglephoto_single_delete_btn:
				MessageDialog messageDialog = new MessageDialog(this);
				// Both delete buttons share one confirmation dialog, worded for video or photo by
				// order.
				if (currentData.order == 1) {
					messageDialog.setTitle(R.string.delete_single_video_title);
					messageDialog.setMessage(R.string.delete_video_data);
				} else {
					messageDialog.setTitle(R.string.delete_single_photo_title);
					messageDialog.setMessage(R.string.delete_photo_data);
				}

				messageDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!DoubleClickGuard.isFastDoubleClick()) {
							String coverPath;
							String thumbnail;
							// 判断删除的文件是图片还是视频，order0图片1视频
							if (currentData.order == 0) {
								// 图片,coverPath是原图路径jpg，thumbnail是缩略图jpg
								coverPath = currentData.coverPath;
								// The image's thumbnail is the scompress counterpart of its
								// fcompress original.
								thumbnail = coverPath.replace("fcompress", "scompress");

							} else {
								// 视频：coverPath是视频路径，thumbnail是缩略图路径
								coverPath = currentData.thumbnail;
								// For example ".../videos/a" gives ".../videothumb/a", so both
								// files of a video are removed.
								thumbnail = coverPath.replace("videos", "videothumb");
							}

							// Removes the message row, both files, the album row and the message
							// record, then drops the page.
							ChatGroupMessageTableOperation.deleteMessageById(currentData.dateAdded, ChatSinglePhotoActivity.this);

							File coverFile = new File(coverPath);
							File thumbnailFile = new File(thumbnail);
							FileUtil.deleteFile(coverFile);
							FileUtil.deleteFile(thumbnailFile);
							AlbumDataDao.deleteAlbumById(String.valueOf(currentData.albumId), ChatSinglePhotoActivity.this);
							MessageDeleteHelper.deleteMessage(currentData.dateAdded, ChatSinglePhotoActivity.this);

							// 数组中删除
							afterRefreshAdapter();// albumDatas刷新
						}
					}
				});
				messageDialog.setNegativeButton(R.string.cancel, null);

				messageDialog.show();
				break;
			// 编辑
			case R.id.chatsinglephoto_edit_btn:
				// 基础版未升级高级版时提示
				if (AppPackageUtil.isBasicPackage(this) && !PremiumFeatures.isPremiumPurchased()) {
					MasterPasswordDialogs.showUpgradeTip(this);
					return;
				}
				// The button's text, set by initChatData, decides whether it asks the sender for
				// saving or saves directly.
				if (editButton.getText().equals(getString(R.string.applysave))) {
					// State 2 means a save request is already pending, so it only shows a toast;
					// the dialog is created once and reused.
					if (currentData.state == 2) {
						Toast.makeText(this, R.string.chat_apply_save_over, Toast.LENGTH_SHORT).show();
					} else if (optionDialog != null) {
						optionDialog.showAgain();
					} else {
						String[] menu = { getString(R.string.applysave), getString(R.string.cancel) };
						optionDialog = new MenuListDialog(this, new ApplySaveClickListener());
						optionDialog.setTitleText(getString(R.string.chat_apply_save_tip));
						optionDialog.setItems(menu);
						optionDialog.show();
					}
				} else if (editButton.getText().equals(getString(R.string.save))) {

					// Without premium, the album quota for that media type is checked first. A
					// full album shows guide "B5" and aborts.
					if (!PremiumFeatures.isPremiumPurchased()) {
						if (currentData.order == 0) {
							if (!AlbumDataDao.hasRoomForType1(this, String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), 0)) {
								GuideManager.showGuide("B5", this);
								break;
							} 
						} else if (currentData.order == 1) {
							if (!AlbumDataDao.hasRoomForType4(this, String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), 0)) {
								GuideManager.showGuide("B5", this);
								break;
							} 
						}
					}
					ArrayList<AlbumData> applyDatas = new ArrayList<AlbumData>();
					applyDatas.add(currentData);
					Bundle bundle = new Bundle();
					bundle.putString("backTag", "ChatSinglePhotoActivity");
					bundle.putString("moveType", "chat2hidden");
					bundle.putParcelableArrayList("datas", applyDatas);
					intent.putExtras(bundle);
					intent.setClass(this, SelectAlbumActivity.class);
					// Request code 4 is handled in onActivityResult.
					startActivityForResult(intent, 4);
				}
				break;
			case R.id.chatsinglephoto_video_imgeview:
				// Decrypts into a copy whose path swaps the first "videos" for "tmp". An existing
				// copy is played without decrypting again.
				tmpVideoPath = currentData.thumbnail.replaceFirst("videos", "tmp");
				boolean exists = new File(tmpVideoPath).exists();
				// Decryption runs only if the copy is missing and hasEnoughSpace passes; otherwise
				// the play message is posted at once.
				if(!exists&&FileUtil.hasEnoughSpace(ChatSinglePhotoActivity.this,true,204800)){
					loadingDialog.setCancelable(false);
					loadingDialog.show();
					// Decryption runs off the main thread, and the handler brings the result back
					// to it.
					new Thread() {
						public void run() {
							LocalCrypto crypto = new LocalCrypto();
							crypto.decryptFile(currentData.thumbnail, tmpVideoPath,
									AppDataManager.peekInstance().getCurrentUserId());
							Message msg = handler.obtainMessage();
							msg.what = SHOW_PHOTO_VIDEO;
							handler.sendMessage(msg);
						}
					}.start();
				}else{
					Message msg = handler.obtainMessage();
					msg.what = SHOW_PHOTO_VIDEO;
					handler.sendMessage(msg);
				}
				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Removes the page the pager shows. If that was the last index it steps back one. For example,
	 * three pages with index 2 leave two pages, and index 2 is not below 2, so the index becomes
	 * 1.
	 */
	public void afterRefreshAdapter() {

		// Finishes without removing anything if the list is already empty.
		if (albumDatas.size() == 0) {
			finish();
		} else {
			currentIndex = viewPager.getCurrentItem();
			albumDatas.remove(currentIndex);

			if (albumDatas.size() > 0) {
				if (currentIndex < albumDatas.size()) {
					currentData = albumDatas.get(currentIndex);
				} else {
					currentIndex = currentIndex - 1;
					currentData = albumDatas.get(currentIndex);
				}
				pagerAdapter.setData(albumDatas);
				// Re-setting the adapter forces all pages to rebuild after the removal.
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(currentIndex);
			} else {
				finish();
			}
		}
	}

	/**
	 * Created on the main thread with the activity, so handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PHOTO_VIDEO:
				// Skips playback if the activity is finishing; request code 11 comes back in
				// onActivityResult.
				if(!isFinishing()){
					if(loadingDialog!=null && loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					VideoUtils.playVideo(ChatSinglePhotoActivity.this, new File(tmpVideoPath), 11);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Item 0 sends a save request, and only for lock-level-0 messages; other items do nothing.
	 */
	private class ApplySaveClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:// 申请保存
				ChatGroupMessage msg = ChatGroupMessageTableOperation.findByMsgId(ChatSinglePhotoActivity.this, currentData.dateAdded, AppDataManager.peekInstance()
						.getCurrentUserId());
				if (msg != null && msg.lockLevel == 0) {
					// After sending, the message's data5 field is set to 10 and the album flag and
					// currentData.state to 2, so another tap gets the already-applied toast.
					MsgSendUtil.sendSaveRequest(Long.parseLong(msg.kexinId), msg.jucoreMsgId, 2,
							msg.fileObjectId);
					ChatGroupMessageTableOperation.updateFieldById(ChatSinglePhotoActivity.this, msg.id, 10L, "data5");
					// 更新状态到数据库
					AlbumDataDao.updateFlagByMsgId(currentData.dateAdded, ChatSinglePhotoActivity.this, 2);
					// 更新列表
					currentData.state = 2;
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Save through SelectAlbumActivity closes the viewer on RESULT_OK. Any other result,
		// cancel included, shows the failure toast.
		if (4 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}else if(11==requestCode){
			// Video player returned, so the shared playing flag is cleared.
			AppDataManager.peekInstance().videoPlaying = false;
		}
	}

	/**
	 * Only onPageSelected acts, by telling the adapter; the other callbacks just print the scroll
	 * values.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			System.out.println("onPageScrollStateChanged: arg0=" + arg0);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			System.out.println("onPageScrolled: arg0=" + arg0 + " arg2=" + arg2);
		}

		@Override
		public void onPageSelected(int position) {
			System.out.println("onPageSelected: position=" + position);
			pagerAdapter.onPageChanged();
		}
	}

	/**
	 * Both bars fade out over 2500 ms after a 2500 ms delay, so they are gone about 5 seconds
	 * later. The listener then makes them invisible, since the fade alone does not keep them
	 * hidden.
	 */
	public void showOrHideControls() {
		if (autoHideControls) {
			AlphaAnimation aa=new AlphaAnimation(1, 0);
			aa.setDuration(2500);
			aa.setStartOffset(2500);
			aa.setAnimationListener(new HideAnimationListener());
			topLayout.startAnimation(aa);
			bottomLayout.startAnimation(aa);
		}else{
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private class HideAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			topLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Shows "position+1/size", e.g. index 0 of 4 gives "1/4". Marks the first matching incoming
	 * message read and sets the buttons from position and state.
	 */
	public void initChatData(int position) {
		if (fromActivity != null && fromActivity.equals("ChatListViewActivityUnreadMsg")) {
			nameTextView.setVisibility(View.GONE);
		} else {
			// Out-of-range positions leave everything as it was.
			if (position < albumDatas.size()) {
				nameTextView.setText(String.valueOf(position + 1) + "/" + albumDatas.size());
				currentData = albumDatas.get(position);
				if (chatMessages != null) {
					for (ChatGroupMessage msgTemp : chatMessages) {
						if (currentData.dateAdded == msgTemp.jucoreMsgId && msgTemp.isSelf == 0) {
							// 标记对方消息为已读
							GroupMessageHelper.handleUnread(msgTemp, ChatSinglePhotoActivity.this);
							msgTemp.isReadedFlag = -1;
							break;
						}
					}
				} 
				// Own items (position 5) can always be saved and shared. Incoming items at state 3
				// can be shared; others only get the single delete button.
				if (currentData.position == 5) {
					editButton.setVisibility(View.VISIBLE);
					editButton.setText(R.string.save);
					shareButton.setVisibility(View.VISIBLE);
					hiddenLayout.setVisibility(View.VISIBLE);
					singleDeleteButton.setVisibility(View.GONE);
				} else {
					if (currentData.state == 3) {
						shareButton.setVisibility(View.VISIBLE);
						hiddenLayout.setVisibility(View.VISIBLE);
						singleDeleteButton.setVisibility(View.GONE);
					} else {
						hiddenLayout.setVisibility(View.GONE);
						singleDeleteButton.setVisibility(View.VISIBLE);
					}
					// States 3 and 4 allow direct save, states 1 and 2 allow a save request, and
					// other states hide edit.
					if (currentData.state == 3 || currentData.state == 4) {
						editButton.setVisibility(View.VISIBLE);
						editButton.setText(R.string.save);
					} else if (currentData.state == 2 || currentData.state == 1) {
						editButton.setVisibility(View.VISIBLE);
						editButton.setText(R.string.applysave);
					} else {
						editButton.setVisibility(View.GONE);
					}
				}
				// A type-102 message forces direct save, but only when a page list exists.
				if (chatMessages != null) {
					if ( chatMessage.messageType == 102 ) {
						editButton.setVisibility(View.VISIBLE);
						editButton.setText(R.string.save);
					}
				}
				if (currentData.order == 1) {
					videoPlayButton.setVisibility(View.VISIBLE);
				} else {
					videoPlayButton.setVisibility(View.GONE);
				}
				// These last overrides match onCreate and win over the per-page rules above.
				if (fromActivity != null && "ChatListViewActivityUnreadMsg".equals(fromActivity)) {
					bottomLayout.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
				}
				if (fromActivity == null) {
					if ((chatGroup.groupType == 3 || chatGroup.groupType == 2)
							&& chatMessage.lockLevel != 3) {
						editButton.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
