/*
 * Shows the hidden photos or videos of one album in a grid and lets the user add, view, share,
 * move and delete them, or play the photos as a slideshow. onCreate wires the views and reads the
 * album extras, and onResume calls loadPageData, which fills albumDataList from AlbumDataDao; both
 * grid adapters read that list and the shared selectedItems map. The pageMode string decides
 * whether a tap opens an item or toggles its selection. New captures are encrypted into hidden
 * storage, recorded through AlbumDataDao and put at the front of the list. A Timer thread and a
 * deletion thread only post numbered messages to slideHandler, so decoding and list changes happen
 * on the main thread.
 */
package ws.cysano.im.ui.albums;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.albums.video.VideoUtils;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.others.SlideShowSettingsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.private_document.PrivateDocFolderActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class AlbumDataListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ViewSwitcher.ViewFactory {
	/**
	 * Static reload gate read by loadPageData. Returning to the album list, pressing back,
	 * importing and destroying the activity set it true. A completed load, a capture result,
	 * opening a single item or starting a slideshow clear it, so the next onResume does not query
	 * again and replace the in-memory list.
	 */
	public static boolean needsDataLoad;
	private boolean isReady = true;
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout middleLayout;
	private LinearLayout emptyLayout;
	private RelativeLayout selectTopLayout;
	private LinearLayout selectBarLayout;
	private KexinApp app2;
	/**
	 * Filled by updateGridColumns. Grid cells are shortSide / 4 - 5 pixels tall, and slideshow
	 * decoding is bounded by longSide x shortSide.
	 */
	public int shortSide;
	public int longSide;
	/**
	 * The number of deletion messages handled so far and the expected total. slideHandler message
	 * 12 compares them to detect the last one.
	 */
	private int deleteProgress = 0;
	private int deleteTotal = 100;
	private AppDataManager settingsModel;
	public Object lock = new Object();
	private ImageView playButton;
	private ImageView deleteButton;
	private ImageView moveButton;
	public ProgressBar progressBar;
	private MessageDialog progressDialog;
	private Button selectAllButton;
	private Button selectBackButton;
	private ImageView shareButton;
	private ImageView photoButton;
	/**
	 * Static so the camera result can read it. Before the camera starts it is set to the camera
	 * directory plus the new file name. Request codes 12 and 13 then read the full path.
	 */
	public static String capturePath = "";
	private LinearLayout photoLayout;
	private LinearLayout videoLayout;

	private String[] fileNames;

	private String captureFileName;

	/**
	 * Comes from the "albumId" extra. The capture results parse it with Integer.parseInt into
	 * AlbumData.type, so a non-numeric value throws there.
	 */
	private String albumId;
	private String albumName;
	/**
	 * Items shown by both adapters. New captures are put at index 0, so the newest item appears
	 * first until the next DAO query.
	 */
	private ArrayList<AlbumData> albumDataList;

	private GridView gridView;
	private PhotoGridAdapter photoAdapter;
	private VideoGridAdapter videoAdapter;
	private Button editButton;
	private TextView titleView;
	// 在空相册下显示的标题、案引及文字提示
	private TextView nullTopView;
	private TextView nullTip1View;
	private TextView nullTip2View;

	private TextView selectTitleView;

	/**
	 * Either "dataPage", where a tap opens an item, or "selectPage", where a tap toggles it in
	 * selectedItems. Many handlers branch on this string.
	 */
	private String pageMode;
	/**
	 * Returned by VideoUtils.captureVideo when recording starts. On API 17 and lower, the request
	 * 6 result replaces it with the Intent's data. It is cleared after the video has been stored.
	 */
	private Uri videoUri;

	private String dataPath;
	private String albumDucketId;
	/**
	 * Read from the extras. "4" selects the video behaviour. "1" selects photos, and some branches
	 * also treat "3" as photos.
	 */
	private String entryType;

	/**
	 * Becomes the base name of every file stored for one capture. It is set when the camera is
	 * launched and set again when a video result arrives.
	 */
	private String timeStamp;

	private String hiddenDir;
	private String[] photoFileNames;
	/**
	 * A snapshot of selectedItems' values. checkMissingFiles, the move menu and deleteSelected
	 * rebuild it before handing it to another activity or thread.
	 */
	private ArrayList<AlbumData> selectedAlbumData;
	private MenuListDialog moveMenuDialog;
	private MenuListDialog deleteMenuDialog;

	/**
	 * When non-empty, the screen acts as a picker. The bottom bar and edit button are hidden, and
	 * tapping an item returns it with setResult instead of opening it.
	 */
	private String chatTarget;
	private ImageSwitcher slideSwitcher;
	private RelativeLayout slideContainer;

	/**
	 * Slideshow settings, loaded in every onResume. For example, a durationIndex of 3 gives a
	 * slideIntervalMs of 3000, which is both the delay and the period of the Timer.
	 */
	private Timer slideTimer;
	private String transitionType;
	private int slideIntervalMs;
	/**
	 * Copied from SlideSettings.slideReverse. When true, playSlideshow and the timer pick random
	 * indices instead of walking the list in order.
	 */
	private boolean randomOrder;
	private boolean loopSlideshow;
	private ArrayList<Bitmap> bitmapCache = new ArrayList<Bitmap>();
	/**
	 * Bitmaps set on the switcher, oldest first. Each timer tick recycles the head while more than
	 * one is queued, keeping the visible image alive while the next one decodes. stopSlideshow
	 * recycles the rest.
	 */
	private LinkedList<Bitmap> bitmapQueue = new LinkedList<Bitmap>();
	private int slideIndex;
	private int lastSlideIndex;
	/**
	 * Random-mode indices already shown in the current round, so the picker loop rejects repeats.
	 * It is cleared when a round restarts and when the slideshow stops.
	 */
	private ArrayList<Integer> shownIndices = new ArrayList<Integer>();
	private boolean slideshowActive = false;

	/**
	 * Maps albumId to its AlbumData, stored as Object and cast back when read. The adapters use it
	 * to draw the selection mark. Share, move and delete act on its values.
	 */
	private HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();
	private boolean allSelected = false;
	/**
	 * True while the deletion thread may keep deleting. The dialog's cancel button sets it false,
	 * so the loop skips the remaining items and message 12 stops counting.
	 */
	private boolean deleting = false;

	/**
	 * Set by request 13 after the capture path has been inserted into MediaStore. slideHandler
	 * message 10, onCreate and onDestroy clear it.
	 */
	public static boolean photoCaptured = false;

	/**
	 * Must stay paired with the unregisterReceiver call in onDestroy, because unregistering a
	 * receiver that was never registered throws IllegalArgumentException.
	 */
	private void registerFileReceiver() {
		IntentFilter filter = new IntentFilter("action_file_not_exist");
		registerReceiver(fileMissingReceiver, filter);
	}

	/**
	 * Reacts only to the "action_file_not_exist" broadcast and shows the lost-file dialog, unless
	 * the activity is already finishing.
	 */
	private BroadcastReceiver fileMissingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_file_not_exist".equals(action)) {
				if (!isFinishing()) {
					FileUtil.showFileLostDialog(context);
				}
			}
		}
	};

	/**
	 * Portrait keeps 4 columns. In landscape, the column count is the long side divided by the
	 * portrait cell width. For example, a 1920x1080 display gives 1080 / 4 - 5 = 265 and 1920 /
	 * 265 = 7 columns by integer division.
	 */
	private void updateGridColumns() {
		int columnNum = 4;
		Display dis = getWindowManager().getDefaultDisplay();
		if (dis.getWidth() > dis.getHeight()) {
			shortSide = dis.getHeight();
			longSide = dis.getWidth();
			columnNum = longSide / (shortSide / columnNum - 5);
		} else {
			shortSide = dis.getWidth();
			longSide = dis.getHeight();
		}

		gridView.setNumColumns(columnNum);
	}

	/**
	 * Runs on the main thread. Message 6 shows the item at arg1, 7 handles the end of an ordered
	 * pass, 9 restarts a random round, 10 clears photoCaptured, 11 finishes with a reload pending,
	 * and 12 reports one deleted item carried in obj.
	 */
	Handler slideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6: {
				// 显示下一张隐藏图片
				int index = msg.arg1;
				// Decrypts the title file with the user id, within the screen bounds. If
				// decryption returns null, the previous image stays on screen and nothing is
				// queued.
				Bitmap bitmap = null;
				AlbumData albumData = albumDataList.get(index);
				String path = albumData.title;
				LocalCrypto crypto = new LocalCrypto();
				bitmap = crypto.decryptToBitmap(path, longSide, shortSide,
						settingsModel.getUserId());
				if (bitmap != null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					slideSwitcher.setLayoutParams(params);

					BitmapDrawable drawable = new BitmapDrawable(
							bitmap);
					slideSwitcher.setImageDrawable(drawable);
					bitmapQueue.add(bitmap);
				}
				break;
			}
			case 7: {
				// 播放到末尾：循环则从头开始，否则停止
				if (loopSlideshow) {
					// Looping shows position 0 at once and moves slideIndex to 1, so the next tick
					// continues with the second item instead of showing the first one again.
					slideIndex = 0;
					lastSlideIndex = slideIndex;
					showSlide(slideIndex);
					slideIndex++;
				} else {
					if (!loopSlideshow){
						stopSlideshow();
					}
				}
				break;
			}
				
			case 9: {
				// 随机播放一轮结束后重新开始
				slideIndex = 0;
				lastSlideIndex = slideIndex;
				// Starting a new random round forgets the history. Because lastSlideIndex is now
				// 0, the lower bound in the loop condition rejects nothing, and only already-shown
				// indices are redrawn.
				shownIndices.clear();
				int count = albumDataList.size();
				int index = 0;
				// Math.abs(nextInt()) % count maps the random value into 0..count-1. For example,
				// with 5 items a raw value of -12 becomes 12 % 5 = 2.
				do {
					index = Math.abs(new Random().nextInt()) % count;
				} while (index < lastSlideIndex
						|| shownIndices.contains(index));
				shownIndices.add(index);
				showSlide(slideIndex);
				slideIndex++;
				break;
			}
			case 10:
				photoCaptured = false;
				break;
			case 11: {
				needsDataLoad = true;
				AlbumDataListActivity.this.finish();
				break;
			}
			// remove(Object) drops the deleted AlbumData by equality. The list therefore shrinks
			// on the main thread, while the worker thread only deletes files and rows.
			case 12: {
				// 删除进度
				albumDataList.remove(msg.obj);
				// deleteProgress counts earlier messages, so the message arriving when it equals
				// deleteTotal - 1 is the last one. With 3 items, the first two messages raise it
				// to 1 and 2, and the third sees 2 >= 2 and closes the dialog.
				if (deleteProgress >= deleteTotal - 1) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					deleting = false;
					deleteProgress = 0;
					progressDialog = null;
					selectedItems.clear();
					resetSelection();
					return;
				}
				// After a cancel, later messages still remove their item from the list but only
				// refresh the grid. resetSelection finishes the activity if nothing is left.
				if (!deleting) {
					resetSelection();
					return;
				}
				deleteProgress = deleteProgress + 1;
				if (progressBar != null) {
					progressBar.setProgress(deleteProgress);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Wires every view and listener and reads the album extras. The data itself is loaded later by
	 * onResume through loadPageData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.albumdatalist);
		/* 程序全局变量 */
		app2 = (KexinApp) getApplicationContext();
		// Forces the first onResume to query the DAO.
		AlbumDataListActivity.needsDataLoad = true;
		photoCaptured = false;
		hiddenDir = StoragePaths.hiddenImagesDir;
		titleView = (TextView) this
				.findViewById(R.id.albumdatalist_name_textview);
		this.findViewById(R.id.albumdatalist_return_btn).setOnClickListener(
				this);
		editButton = (Button) this.findViewById(R.id.albumdatalist_edit_btn);
		editButton.setOnClickListener(this);
		selectTitleView = (TextView) this
				.findViewById(R.id.selectphoto_name_textveiw);
		this.findViewById(R.id.albumdatalist_import_photo_btn)
				.setOnClickListener(this);
		this.findViewById(R.id.albumdatalist_import_video_btn)
				.setOnClickListener(this);
		playButton = (ImageView) this
				.findViewById(R.id.albumdatalist_play_btn);
		playButton.setOnClickListener(this);
		photoButton = (ImageView) this.findViewById(R.id.albumdatalist_pic_btn);
		photoButton.setOnClickListener(this);
		this.findViewById(R.id.albumdatalist_set_btn).setOnClickListener(this);
		gridView = (GridView) this
				.findViewById(R.id.albumdatalist_hidden_gridview);
		// gridView must already be found here, because updateGridColumns sets its column count.
		updateGridColumns();
		this.findViewById(R.id.albumdatalist_video_btn)
				.setOnClickListener(this);
		photoAdapter = new PhotoGridAdapter(this);
		videoAdapter = new VideoGridAdapter(this);
		// Chooses the adapter once from the "entryType" extra. "1" and "3" get the photo grid and
		// "4" gets the video grid. Any other value leaves the grid without an adapter.
		String type = getIntent().getStringExtra("entryType");
		if (type.equals("1") || type.equals("3")) {
			gridView.setAdapter(photoAdapter);
		} else if (type.equals("4")) {
			gridView.setAdapter(videoAdapter);
		}
		gridView.setOnItemClickListener(this);
		nullTip1View = (TextView) this
				.findViewById(R.id.albumdatalist_null_tip1_textview);
		nullTip2View = (TextView) this
				.findViewById(R.id.albumdatalist_null_tip2_textview);
		nullTopView = (TextView) this
				.findViewById(R.id.albumdatalist_null_top_textview);
		photoLayout = (LinearLayout) this
				.findViewById(R.id.photo_linearlayout);
		videoLayout = (LinearLayout) this
				.findViewById(R.id.video_linearlayout);
		topLayout = (RelativeLayout) this
				.findViewById(R.id.albumdatalist_top_relativelayout); // 隐藏相册相册名等按钮父容器
		bottomLayout = (RelativeLayout) this
				.findViewById(R.id.albumdatalist_below_relativelayout); // 隐藏相册底部按钮父容器
		middleLayout = (RelativeLayout) this
				.findViewById(R.id.albumdatalist_middle_relativelayout); // 隐藏相册中部父容器
		emptyLayout = (LinearLayout) this
				.findViewById(R.id.albumdatalist_middle_null_relativelayout); // 隐藏相册为空相册时布局

		// 切换图片 动画
		slideContainer = (RelativeLayout) this
				.findViewById(R.id.albumdatalist_nofirst_relativelayout);
		slideSwitcher = (ImageSwitcher) this
				.findViewById(R.id.dataswitcher);
		slideSwitcher.setOnClickListener(this);
		slideSwitcher.setFactory(this);

		selectTopLayout = (RelativeLayout) this
				.findViewById(R.id.selectphoto_top_relativelayout);
		selectBarLayout = (LinearLayout) this
				.findViewById(R.id.selectphoto_select_linearlayout);

		selectAllButton = (Button) this
				.findViewById(R.id.selectphoto_selectall_btn);
		selectAllButton.setOnClickListener(this);
		selectBackButton = (Button) this
				.findViewById(R.id.selectphoto_back_btn);
		selectBackButton.setOnClickListener(this);
		moveButton = (ImageView) this.findViewById(R.id.selectphoto_move_btn);
		moveButton.setOnClickListener(this);
		shareButton = (ImageView) this
				.findViewById(R.id.selectphoto_share_btn);
		shareButton.setOnClickListener(this);
		deleteButton = (ImageView) this
				.findViewById(R.id.selectphoto_delete_btn);
		deleteButton.setOnClickListener(this);

		nullTip1View.setOnClickListener(this);
		nullTip2View.setOnClickListener(this);
		// Every visit starts in browse mode, with the slideshow positioned at the first item.
		pageMode = "dataPage";
		slideIndex = 0;
		lastSlideIndex = slideIndex;

		settingsModel = AppDataManager.getInstance(this);

		// These extras describe the album and the optional chat picker. entryType from here drives
		// almost every later branch.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			albumId = bundle.getString("albumId");
			albumName = bundle.getString("albumName");
			entryType = bundle.getString("entryType");
			dataPath = bundle.getString("data");
			albumDucketId = bundle.getString("ducketId");

			chatTarget = bundle.getString("chat");
		}

		// Registered last, after all views exist, because the receiver may show a dialog.
		registerFileReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Called from every onResume. In browse mode with needsDataLoad set, it queries the album's
	 * items by type and shows either the grid or the empty-state hints. Only "1" and "4" are
	 * handled. In select mode it keeps the current list and selection and just redraws.
	 */
	private void loadPageData() {
		// 显示或刷新相册中图片信息
		if (pageMode.equals("dataPage")) {
			// Clearing the flag at the end means only one query runs until another path sets it
			// again.
			if (needsDataLoad) {
				if (entryType.equals("1")) {
					photoLayout.setVisibility(View.VISIBLE);
					videoLayout.setVisibility(View.GONE);
					titleView.setText(albumName);
					selectTitleView
							.setText(R.string.albums_select_photos);
					albumDataList = AlbumDataDao.queryAlbumsByType(this,
							albumId, "1");
					// An empty or missing result disables play and edit and shows the empty
					// layout. Its two tappable hints also act as the import and capture buttons in
					// onClick.
					if (albumDataList == null || albumDataList.size() <= 0) {
						playButton.setEnabled(false);
						playButton.setImageResource(R.drawable.bt_switch_gray);
						editButton.setEnabled(false);
						middleLayout.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						nullTopView
								.setText(R.string.hidden_album_null_reveal);
						SpannableString spannableImport = buildImageSpanText(
								getString(R.string.import_photos_from_camera_rolls),
								R.drawable.albumdata_null_import);
						nullTip1View.setText(spannableImport);
						SpannableString spannableTakePhoto = buildImageSpanText(
								getString(R.string.to_take_a_new_photo),
								R.drawable.albumdata_null_camera);
						nullTip2View.setText(spannableTakePhoto);

					} else {
						Logger.debug("AlbumDataListActivity", "getCount "
								+ albumDataList.size());
						refreshGrid();
					}
				} else if (entryType.equals("4")) {
					photoLayout.setVisibility(View.GONE);
					videoLayout.setVisibility(View.VISIBLE);
					titleView.setText(albumName);
					selectTitleView
							.setText(R.string.albums_select_vides);
					photoButton.setBackgroundResource(R.drawable.bt_video);

					albumDataList = AlbumDataDao.queryAlbumsByType(this,
							albumId, "4");

					playButton.setVisibility(View.GONE);
					if (albumDataList == null || albumDataList.size() <= 0) {
						playButton.setEnabled(false);
						playButton.setImageResource(R.drawable.bt_switch_gray);
						editButton.setEnabled(false);
						middleLayout.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						nullTopView
								.setText(R.string.hidden_video_null_reveal);
						SpannableString spannableImport = buildImageSpanText(
								getString(R.string.import_videos_from_camera_rolls),
								R.drawable.albumdata_null_import);
						nullTip1View.setText(spannableImport);
						SpannableString spannableTakePhoto = buildImageSpanText(
								getString(R.string.to_take_a_new_video),
								R.drawable.albumdata_null_video);
						nullTip2View.setText(spannableTakePhoto);
					} else {
						Logger.debug("AlbumDataListActivity", "getCount "
								+ albumDataList.size());
						refreshGrid();
					}

				}

				// Picker mode hides the bottom bar and edit button, so the user can only tap an
				// item to return it.
				if (chatTarget != null && !chatTarget.equals("")) {
					bottomLayout.setVisibility(View.GONE);
					editButton.setVisibility(View.GONE);
				}
				needsDataLoad = false;
			}
		} else {
			// Returning to select mode resets only the select-all label and flag. selectedItems
			// itself is kept, so the marks survive a trip to another screen.
			Logger.debug("AlbumDataListActivity", "***********onStart不刷数据************");
			selectAllButton
					.setText(R.string.albums_select_all);
			allSelected = false;
			if (entryType.equals("1")) {
				photoAdapter.notifyDataSetChanged();
			} else if (entryType.equals("4")) {
				videoAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Switches from the empty layout to the grid. The play button is enabled only for non-video
	 * albums, because only photos are played as a slideshow.
	 */
	private void refreshGrid() {
		editButton.setEnabled(true);
		if (entryType.equals("4")) {
			videoAdapter.notifyDataSetChanged();
		} else {
			photoAdapter.notifyDataSetChanged();
			playButton.setEnabled(true);
			playButton.setImageResource(R.drawable.bt_switch);
		}
		middleLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts the resourceId drawable, aligned to the bottom, over two-character ranges of the text.
	 * The drawable appears at each position the search finds.
	 */
	private SpannableString buildImageSpanText(String imageSpanText,
			int resourceId) {
		int imgSpanLength = 2;
		int startPos = 0;
		SpannableString spannableString = new SpannableString(imageSpanText);
		// Each found position endPos is covered as [endPos, endPos + 2), and the next search
		// starts at endPos + 2. For example, a hit at 5 covers 5..7 and searching resumes at 7.
		// indexOf returning -1 ends the loop.
		while (startPos < imageSpanText.length()) {
			int endPos = imageSpanText.indexOf("", startPos);
			startPos = endPos + imgSpanLength;
			if (endPos == -1 || startPos == -1) {
				break;
			}
			// substring is called only for its range check. If the two-character range runs past
			// the end, it throws and the catch ends the loop before setSpan is reached.
			try {
				imageSpanText.substring(endPos, startPos);
				spannableString
						.setSpan(new ImageSpan(this, resourceId,
								DynamicDrawableSpan.ALIGN_BOTTOM),
								endPos, startPos,
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				break;
			}
		}
		return spannableString;
	}

	/**
	 * Reloads the data, then re-reads the slideshow settings, so changes made in
	 * SlideShowSettingsActivity take effect on return. A transition name other than the three
	 * listed keeps whatever animations were set before.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 显示或刷新相册中图片信息
		loadPageData();
		shareButton.setEnabled(true);
		shareButton.setImageResource(R.drawable.icon_phonto);
		// 加载动画
		SlideSettings settings = settingsModel.getSlideSettings();
		slideIntervalMs = settings.durationIndex * 1000;
		transitionType = settings.transitionValue;
		randomOrder = settings.slideReverse;
		loopSlideshow = settings.slideLoop;
		if (transitionType.equals("LeftRight")) {
			slideSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			slideSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
		} else if (transitionType.equals("UpDown")) {
			slideSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			slideSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_out));
		} else if (transitionType.equals("Alpha")) {
			slideSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.alpha_in));
			slideSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.alpha_out));
		}

		// When lockFlag is set, MainActivity is started with the "valut" extra. The flag is then
		// cleared so this fires only once per setting.
		if (lockFlag) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("valut", true);
			startActivity(intent);
			lockFlag = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back during a slideshow only stops the slideshow and consumes the key. Otherwise it marks
	 * the list for reload and lets the default handling finish the activity. Other keys return
	 * false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (slideshowActive) {
				stopSlideshow();
			} else {
				AlbumDataListActivity.needsDataLoad = true;
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Request codes used here: 12 is the photo camera, 6 is video recording, 13 inserts the
	 * capture into MediaStore, 1 is the return from making items visible, and 4 is the return from
	 * moving them to another album. Results for 8 and 14 fall to the default branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 12: {
			// 拍照返回
			ScreenLockouter.suppressLock = true;
			AnalyticsReporter.sendEvent(this, "takephoto_ga", "Vault Photo",
					"take_photo", 0L);
			// The in-memory list is updated by hand below, so needsDataLoad is cleared to stop
			// onResume from replacing it with a fresh query.
			if (resultCode == RESULT_OK) {
				photoFileNames = new File(hiddenDir).list();
				AlbumDataListActivity.needsDataLoad = false;
				if (capturePath != null && !"".equals(capturePath)) {
					PhotoUtil.fixRotation(this, capturePath);
					LocalCrypto localCrypto = new LocalCrypto();
					File file = new File(capturePath);
					// The rotated image and the thumbnail are both decoded at grid-cell size, for
					// example 265 px when shortSide is 1080. They are then compressed to JPEG
					// bytes and encrypted with the user id.
					Bitmap originalBitmap = BitmapUtils.decodeRotatedFile(capturePath,
							shortSide / 4 - 5);
					Bitmap thumbBitmap = BitmapUtils.decodeFileThumbnail(capturePath,
							shortSide / 4 - 5);
					byte[] originalBytes = BitmapUtil
							.compressToJpeg(originalBitmap);
					byte[] thumbBytes = BitmapUtil
							.compressToJpeg(thumbBitmap);
					String originalPath = StoragePaths.hiddenThumbnailsDir
							+ timeStamp + "";
					String thumbPath = StoragePaths.hiddenThumbnailsDir
							+ timeStamp + "";

					localCrypto.encryptBytesToFile(originalBytes, originalPath,
							AppDataManager.getInstance().getUserId());
					localCrypto.encryptBytesToFile(thumbBytes, thumbPath,
							AppDataManager.getInstance().getUserId());
					// The title points at the encrypted original under hiddenImagesDir. The
					// adapter, slideshow, share and delete code all read the photo from it.
					AlbumData albumData = new AlbumData();
					albumData.type = (Integer.parseInt(albumId));
					albumData.title = (StoragePaths.hiddenImagesDir + timeStamp
							+ "");
					albumData.state = (0);
					albumData.position = (1);
					albumData.flags = (0);
					albumData.visible = AppDataManager.getInstance().getUserId();

					AlbumDataDao.insertAlbum(albumData,
							AlbumDataListActivity.this);

					LegacyTracking.stopTracking(getApplicationContext());
					// Copies the list with the new record at index 0 instead of requerying. The
					// source bitmaps are recycled only after their JPEG bytes exist.
					ArrayList<AlbumData> newAlbumDataList = new ArrayList<AlbumData>();
					newAlbumDataList.add(albumData);
					newAlbumDataList.addAll(albumDataList);
					albumDataList = newAlbumDataList;
					BitmapUtils.recycleBitmap(originalBitmap);
					BitmapUtils.recycleBitmap(thumbBitmap);
					if (albumDataList != null) {
						refreshGrid();
					}

					String hiddenPath = StoragePaths.hiddenImagesDir + timeStamp + "";
					Logger.info("AlbumDataListActivity",
							"test lost -> save image original hidden path: "
									+ hiddenPath);
					// The full-size original is encrypted to the path stored in title, and only
					// then is the plaintext camera file deleted. This order means the capture
					// always exists in at least one form.
					localCrypto.encryptFile(capturePath, hiddenPath,
							AppDataManager.getInstance().getUserId());
					file.delete();
					settingsModel.notifyPhotoChanged();
				}
			}
			break;
		}
		// Builds its own timeStamp at result time. All paths created for this video share that one
		// value.
		case 6: {
			// 录像返回
			ScreenLockouter.suppressLock = true;
			settingsModel.videoCapturing = false;
			timeStamp = String.valueOf(System.currentTimeMillis());

			if (resultCode == RESULT_OK) {
				LocalCrypto localCrypto = new LocalCrypto();

				// On newer API levels, the result Intent's URI is not used, and the value saved
				// when recording started is kept.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					videoUri = data.getData();
				}

				if (videoUri != null) {
					String videoPath = VideoUtils.getPathFromUri(this,
							videoUri);
					Bitmap smallThumbnail = VideoUtils.getMicroThumbnail(this,
							videoPath);

					byte[] smallThumbBytes = BitmapUtil
							.compressToJpeg(smallThumbnail);
					String smallThumbnailPath = StoragePaths.hiddenVideoThumbnailsDir
							+ timeStamp + "";
					localCrypto.encryptBytesToFile(smallThumbBytes, smallThumbnailPath,
							AppDataManager.getInstance().getUserId());

					String hiddenPath = StoragePaths.hiddenVideoDir + timeStamp
							+ "";

					Logger.info("AlbumDataListActivity",
							"test lost -> save video original hidden path: "
									+ hiddenPath);

					// Depending on the extension test, the recording is either transcoded into a
					// temporary tmp.mp4 or encrypted directly from videoPath. filePathName names
					// whichever file was encrypted.
					String filePathName = StoragePaths.hiddenVideoDir + "tmp"
							+ ".mp4";
					if (videoPath.toLowerCase().endsWith("")) {
						FfmpegHelper.transcodeToMpeg4(videoPath, filePathName);
					} else {
						filePathName = videoPath;
					}
					localCrypto.encryptFile(filePathName, hiddenPath,
							AppDataManager.getInstance().getUserId());

					String fileLength = CallPlusManager
							.formatDuration(VideoUtils.getVideoDuration(this, videoUri));
					// order 1 marks a video record. checkMissingFiles and the cloud export read
					// thumbnail for such records, which here holds the encrypted video path. name
					// holds the formatted duration shown in the grid and url holds the file
					// extension.
					AlbumData albumData = new AlbumData();
					albumData.type = (Integer.parseInt(albumId));
					albumData.thumbnail = (hiddenPath);
					albumData.state = (0);
					albumData.position = (4);
					albumData.flags = (0);
					albumData.order = (1);
					albumData.name = (fileLength);
					albumData.url = PrivateDocUtils.getFileExtension(videoPath);
					albumData.visible = AppDataManager.getInstance().getUserId();

					AlbumDataDao.insertAlbum(albumData,
							AlbumDataListActivity.this);

					LegacyTracking.stopTracking(getApplicationContext());
					ArrayList<AlbumData> newAlbumDataList = new ArrayList<AlbumData>();
					newAlbumDataList.add(albumData);
					newAlbumDataList.addAll(albumDataList);
					albumDataList = newAlbumDataList;
					BitmapUtils.recycleBitmap(smallThumbnail);
					if (albumDataList != null) {
						refreshGrid();
					}

					// 删除 录制的 视频
					FileUtil.deleteFile(new File(filePathName));

					// 删除 手机储存中的 视频
					File f = new File(videoPath);
					if (f.exists()) {
						f.delete();
					}

					new StringBuffer().append("_data").append("  = ?");
					// Looks only at the newest MediaStore video (sorted by _id descending). Its
					// row is deleted only when its path equals the recorded file, so other videos
					// are never touched.
					ContentResolver contentResolver = getContentResolver();
					Cursor cursor = contentResolver.query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
									"", "_data" }, null, null,
							"_id desc");
					if (cursor.moveToFirst()) {
						int ringtoneID = cursor.getInt(cursor
								.getColumnIndex(""));
						String path = cursor.getString(cursor
								.getColumnIndex("_data"));
						if (path.equalsIgnoreCase(videoPath)) {
							contentResolver.delete(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									""
											+ String.valueOf(ringtoneID),
									null);
						}
					}
					cursor.close();
					// clear the stored phone uri
					videoUri = null;

					settingsModel.notifyVideoChanged();
				}
			}

			break;
		}
		// Registers the capture file with MediaStore and asks the scanner to index it, then sets
		// photoCaptured.
		case 13: {
			ScreenLockouter.suppressLock = true;

			if (resultCode == RESULT_OK) {
				ContentValues values = new ContentValues(2);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.DATA, capturePath);
				ContentResolver resolver = getContentResolver();
				Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(uri);
				this.sendBroadcast(intent);

				photoCaptured = true;
			}
			break;
		}
		// The returned "dataList" holds the items that left this album. Each one is removed by
		// albumId, walking backwards so a removal does not shift an index still to be checked.
		case 1:
			if (resultCode == RESULT_OK) {
				selectedItems.clear();
				ArrayList<AlbumData> selectedList = data
						.getParcelableArrayListExtra("dataList");
				int pos = selectedList.size();
				if (pos > 0) {
					for (int i = 0; i < pos; i++) {
						for (int j = albumDataList.size() - 1; j >= 0; j--) {
							if (albumDataList.get(j).albumId == selectedList.get(i).albumId) {
								albumDataList.remove(j);
							}
						}
					}
					data.getStringArrayListExtra("movePathList");

					// If items remain, the screen stays in select mode. An emptied album goes back
					// to browse mode, shows the empty hints for its type, and hides the selection
					// bars.
					if (albumDataList.size() > 0) {
						pageMode = "selectPage";
					} else {
						pageMode = "dataPage";
						playButton.setEnabled(false);
						editButton.setEnabled(false);
						middleLayout.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);

						if (entryType.equals("4")) {
							SpannableString spannableImport = buildImageSpanText(
									getString(R.string.import_videos_from_camera_rolls),
									R.drawable.albumdata_null_import);
							nullTip1View.setText(spannableImport);
							SpannableString spannableTakePhoto = buildImageSpanText(
									getString(R.string.to_take_a_new_video),
									R.drawable.albumdata_null_video);
							nullTip2View.setText(spannableTakePhoto);
							nullTopView
									.setText(R.string.hidden_video_null_reveal);
							videoLayout.setVisibility(View.VISIBLE);
							photoLayout.setVisibility(View.GONE);
						} else {
							SpannableString spannableImport = buildImageSpanText(
									getString(R.string.import_photos_from_camera_rolls),
									R.drawable.albumdata_null_import);
							nullTip1View.setText(spannableImport);
							SpannableString spannableTakePhoto = buildImageSpanText(
									getString(R.string.to_take_a_new_photo),
									R.drawable.albumdata_null_camera);
							nullTip2View.setText(spannableTakePhoto);
							nullTopView
									.setText(R.string.hidden_album_null_reveal);
							photoLayout.setVisibility(View.VISIBLE);
							videoLayout.setVisibility(View.GONE);
						}
						topLayout.setVisibility(View.VISIBLE);
						selectAllButton
								.setText(R.string.albums_select_all);
						allSelected = false;
						selectTopLayout.setVisibility(View.GONE);
						selectedItems.clear();
						selectBarLayout.setVisibility(View.GONE);
					}
					AppDataManager.getInstance().notifyVideoChanged();
					AppDataManager.getInstance().notifyPhotoChanged();
				} else {
					// Zero items came back, so the screen stays in select mode. If the "damage"
					// extra is true, a toast reports that some files could not be moved.
					pageMode = "selectPage";
					if (data != null) {
						boolean loss = data.getBooleanExtra("damage", false);
						if (loss) {
							Toast.makeText(this, R.string.move_losed,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled operation clears the selection but keeps select mode, and reports
				// damage the same way.
				selectedItems.clear();
				pageMode = "selectPage";
				if (data != null) {
					boolean loss = data.getBooleanExtra("damage", false);
					if (loss) {
						Toast.makeText(this, R.string.move_losed,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		// Same removal and empty-album handling as request 1, using the "templist" extra. The
		// empty state here also greys the play icon. The success toast is shown whenever the
		// result is OK.
		case 4:
			if (resultCode == RESULT_OK) {
				selectedItems.clear();
				ArrayList<AlbumData> selectedList = data
						.getParcelableArrayListExtra("templist");
				int pos = selectedList.size();
				for (int i = 0; i < pos; i++) {
					for (int j = albumDataList.size() - 1; j >= 0; j--) {
						if (albumDataList.get(j).albumId == selectedList.get(i).albumId) {
							albumDataList.remove(j);
						}
					}
				}
				if (albumDataList.size() > 0) {
					pageMode = "selectPage";
				} else {
					pageMode = "dataPage";
					playButton.setEnabled(false);
					editButton.setEnabled(false);
					playButton.setImageResource(R.drawable.bt_switch_gray);
					middleLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);

					if (entryType.equals("4")) {
						SpannableString spannableImport = buildImageSpanText(
								getString(R.string.import_videos_from_camera_rolls),
								R.drawable.albumdata_null_import);
						nullTip1View.setText(spannableImport);
						SpannableString spannableTakePhoto = buildImageSpanText(
								getString(R.string.to_take_a_new_video),
								R.drawable.albumdata_null_video);
						nullTip2View.setText(spannableTakePhoto);
						nullTopView.setText(R.string.hidden_video_null_reveal);
						videoLayout.setVisibility(View.VISIBLE);
						photoLayout.setVisibility(View.GONE);
					} else {
						SpannableString spannableImport = buildImageSpanText(
								getString(R.string.import_photos_from_camera_rolls),
								R.drawable.albumdata_null_import);
						nullTip1View.setText(spannableImport);
						SpannableString spannableTakePhoto = buildImageSpanText(
								getString(R.string.to_take_a_new_photo),
								R.drawable.albumdata_null_camera);
						nullTip2View.setText(spannableTakePhoto);
						nullTopView.setText(R.string.hidden_album_null_reveal);
						photoLayout.setVisibility(View.VISIBLE);
						videoLayout.setVisibility(View.GONE);
					}
					topLayout.setVisibility(View.VISIBLE);
					selectTopLayout.setVisibility(View.GONE);
					selectedItems.clear();
					selectBarLayout.setVisibility(View.GONE);
				}

				// Shown even when all items were moved and the empty layout is now visible.
				Toast.makeText(this, R.string.move_success, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marks the list for reload so the next visit queries the DAO again.
	 */
	@Override
	public void onBackPressed() {
		AlbumDataListActivity.needsDataLoad = true;
		super.onBackPressed();
	}

	/**
	 * Shows the item at index without touching slideIndex. Callers advance the counter themselves.
	 * The bitmap is queued so the timer or stopSlideshow can recycle it later.
	 */
	private void showSlide(int index) {
		String path = albumDataList.get(index).title;
		Bitmap bitmap = new LocalCrypto().decryptToBitmap(path, longSide, shortSide,
				settingsModel.getUserId());

		if (bitmap != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			slideSwitcher.setLayoutParams(params);

			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			slideSwitcher.setImageDrawable(drawable);
			bitmapQueue.add(bitmap);
		}
	}

	/**
	 * Needs slideTimer to exist, so it should only run after playSlideshow. Its callers are the
	 * back key while slideshowActive, a tap on the switcher and message 7.
	 */
	private void stopSlideshow() {
		slideContainer.setBackgroundResource(R.color.white);
		middleLayout.setBackgroundResource(R.color.white);
		slideTimer.cancel();
		shownIndices.clear();
		slideIndex = 0;
		lastSlideIndex = slideIndex;
		// Recycles every queued bitmap after the timer is cancelled, so no later tick polls a
		// recycled one.
		while (bitmapQueue.size() > 0) {
			Bitmap bitmap = bitmapQueue.poll();
			BitmapUtils.recycleBitmap(bitmap);
		}
		bitmapQueue.clear();

		slideshowActive = false;
		// Hides both switcher children so the last slide does not flash the next time the switcher
		// is shown.
		for (int i = 0; i < slideSwitcher.getChildCount(); i++) {
			slideSwitcher.getChildAt(i).setVisibility(View.GONE);
		}
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		slideSwitcher.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Used after deletion. A non-empty list is redrawn with the select-all state cleared. An
	 * emptied album finishes the activity.
	 */
	private void resetSelection() {
		selectAllButton.setText(R.string.albums_select_all);
		allSelected = false;
		if (albumDataList.size() > 0) {
			if (entryType.equals("1")) {
				photoAdapter.notifyDataSetChanged();
			} else {
				videoAdapter.notifyDataSetChanged();
			}
		} else {
			finish();
		}
	}

	/**
	 * Every tap is ignored unless FileUtil.hasEnoughSpace passes and no other click happened
	 * within 500 ms. A refused tap does nothing else here.
	 */
	@Override
	public void onClick(View v) {
		if (FileUtil.hasEnoughSpace(this, true) && !DoubleClickGuard.isFastClickWithin(500L)) {

			switch (v.getId()) {
			case R.id.albumdatalist_return_btn:// 返回相册列表页面
				AlbumDataListActivity.needsDataLoad = true;
				this.finish();
				break;
			// Entering select mode starts with share, delete and move greyed out. They are enabled
			// once selectedItems has at least one entry.
			case R.id.albumdatalist_edit_btn:// 选择照片或视频

				pageMode = "selectPage";
				selectTopLayout.setVisibility(View.VISIBLE);
				selectBarLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
				photoLayout.setVisibility(View.GONE);
				videoLayout.setVisibility(View.GONE);
				shareButton.setEnabled(false);
				shareButton.setImageResource(R.drawable.icon_phonto_no);
				deleteButton.setEnabled(false);
				deleteButton.setImageResource(R.drawable.icon_del_no);
				moveButton.setEnabled(false);
				moveButton.setImageResource(R.drawable.icon_move_no);
				break;

			// Leaving select mode drops every selection and restores the bar for the album type.
			case R.id.selectphoto_back_btn:
				pageMode = "dataPage";
				topLayout.setVisibility(View.VISIBLE);
				selectTopLayout.setVisibility(View.GONE);
				selectAllButton
						.setText(R.string.albums_select_all);
				allSelected = false;
				selectedItems.clear();
				if (entryType.equals("1") || entryType.equals("3")) {
					photoLayout.setVisibility(View.VISIBLE);
					videoLayout.setVisibility(View.GONE);
					photoAdapter.notifyDataSetChanged();
				} else if (entryType.equals("4")) {
					photoLayout.setVisibility(View.GONE);
					videoLayout.setVisibility(View.VISIBLE);
					videoAdapter.notifyDataSetChanged();
				}
				selectBarLayout.setVisibility(View.GONE);
				break;
			case R.id.selectphoto_selectall_btn:
				// Toggles between selecting every item, keyed by albumId, and selecting none. The
				// three action buttons follow the resulting selection count.
				selectedItems.clear();
				if (entryType.equals("1") || entryType.equals("3")) {
					if (!allSelected) {
						selectAllButton
								.setText(R.string.Unselect);
						for (AlbumData data : albumDataList) {
							selectedItems.put(data.albumId, data);
						}
						photoAdapter.notifyDataSetChanged();
						allSelected = true;
					} else {
						selectAllButton
								.setText(R.string.albums_select_all);
						selectedItems.clear();
						photoAdapter.notifyDataSetChanged();
						allSelected = false;
					}
					if (selectedItems.size() > 0) {
						shareButton.setEnabled(true);
						shareButton.setImageResource(R.drawable.icon_phonto);
						deleteButton.setEnabled(true);
						deleteButton.setImageResource(R.drawable.icon_del);
						moveButton.setEnabled(true);
						moveButton.setImageResource(R.drawable.icon_move);
					} else {
						shareButton.setEnabled(false);
						shareButton.setImageResource(R.drawable.icon_phonto_no);
						deleteButton.setEnabled(false);
						deleteButton
								.setImageResource(R.drawable.icon_del_no);
						moveButton.setEnabled(false);
						moveButton.setImageResource(R.drawable.icon_move_no);
					}
				} else if (entryType.equals("4")) {
					if (!allSelected) {
						selectAllButton
								.setText(R.string.Unselect);
						for (AlbumData data : albumDataList) {
							selectedItems.put(data.albumId, data);
						}
						videoAdapter.notifyDataSetChanged();
						allSelected = true;
					} else {
						selectAllButton
								.setText(R.string.albums_select_all);
						selectedItems.clear();
						videoAdapter.notifyDataSetChanged();
						allSelected = false;
					}
					if (selectedItems.size() > 0) {
						shareButton.setEnabled(true);
						shareButton.setImageResource(R.drawable.icon_phonto);
						deleteButton.setEnabled(true);
						deleteButton.setImageResource(R.drawable.icon_del);
						moveButton.setEnabled(true);
						moveButton.setImageResource(R.drawable.icon_move);
					} else {
						shareButton.setEnabled(false);
						shareButton.setImageResource(R.drawable.icon_phonto_no);
						deleteButton.setEnabled(false);
						deleteButton
								.setImageResource(R.drawable.icon_del_no);
						moveButton.setEnabled(false);
						moveButton.setImageResource(R.drawable.icon_move_no);
					}
				}
				break;

			// The switcher is only visible during a slideshow, so tapping it ends the slideshow.
			case R.id.dataswitcher:
				stopSlideshow();
				break;
			// The first empty-state hint shares this import path. Free accounts must pass the
			// quota check for the album type, or the upgrade guide is shown and the click stops.
			case R.id.albumdatalist_import_photo_btn:
			case R.id.albumdatalist_null_tip1_textview:
			case R.id.albumdatalist_import_video_btn: {
				if (entryType.equals("4")) {
					if (!PremiumFeatures.isPremiumPurchased()
							&& !AlbumDataDao.hasRoomForType4(
									AlbumDataListActivity.this,
									String.valueOf(AppDataManager.getInstance()
											.getUserId()), 0)) {
						GuideManager.showUpgradeGuide("",
								AlbumDataListActivity.this);
						return;
					}
				} else {
					if (!PremiumFeatures.isPremiumPurchased()
							&& !AlbumDataDao.hasRoomForType1(
									AlbumDataListActivity.this,
									String.valueOf(AppDataManager.getInstance()
											.getUserId()), 0)) {
						GuideManager.showUpgradeGuide("",
								AlbumDataListActivity.this);
						return;
					}
				}

				// needsDataLoad is set so that items imported in the picker appear after the
				// return. Photos use request 14 and videos use a plain start.
				Intent intent = new Intent();
				AlbumDataListActivity.needsDataLoad = true;
				Bundle bundle1 = new Bundle();
				bundle1.putString("albumId", this.albumId);
				bundle1.putString("hiddenName", this.albumName);
				bundle1.putBoolean("isImport", true);

				intent.putExtras(bundle1);
				if (entryType.equals("4")) {
					Logger.debug("AlbumDataListActivity", "import video");
					intent.setClass(this, VideosActivity.class);
					startActivity(intent);
				} else {
					Logger.debug("AlbumDataListActivity", "import photo");
					intent.setClass(this, PhotosActivity.class);
					startActivityForResult(intent, 14);
				}
				overridePendingTransition(R.anim.new_push_up_in,
						R.anim.new_push_up_out);
				break;
			}
			// The second empty-state hint starts a capture, after the same quota check.
			case R.id.albumdatalist_null_tip2_textview:
			case R.id.albumdatalist_pic_btn:
			case R.id.albumdatalist_video_btn: {
				if (entryType.equals("4")) {
					if (!PremiumFeatures.isPremiumPurchased()
							&& !AlbumDataDao.hasRoomForType4(
									AlbumDataListActivity.this,
									String.valueOf(AppDataManager.getInstance()
											.getUserId()), 0)) {
						GuideManager.showUpgradeGuide("",
								AlbumDataListActivity.this);
						return;
					}
				} else {
					if (!PremiumFeatures.isPremiumPurchased()
							&& !AlbumDataDao.hasRoomForType1(
									AlbumDataListActivity.this,
									String.valueOf(AppDataManager.getInstance()
											.getUserId()), 0)) {
						GuideManager.showUpgradeGuide("",
								AlbumDataListActivity.this);
						return;
					}
				}

				// Lock suppression is turned off before the camera opens. The camera result turns
				// it back on.
				ScreenLockouter.suppressLock = false;
				timeStamp = String.valueOf(System.currentTimeMillis());
				if (entryType.equals("1")) {
					Intent thumbnailIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Plain concatenation of the directory and the name must give the same file as
					// new File(dir, name). The directory string therefore needs a trailing
					// separator for the result handler to find the photo.
					capturePath = StoragePaths.DCIM_CAMERA_DIR;
					captureFileName = this.timeStamp + ".jpg";
					File capturePathFile = new File(capturePath);
					if (!capturePathFile.exists()) {
						capturePathFile.mkdirs();
					}
					fileNames = new File(hiddenDir).list();
					File newPhotoFile = new File(capturePath,
							captureFileName);
					capturePath = capturePath + captureFileName;
					thumbnailIntent
							.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newPhotoFile));

					// Catching Throwable turns a missing camera app into a toast instead of a
					// crash.
					try {
						startActivityForResult(thumbnailIntent, 12);
					} catch (Throwable e) {
						Toast.makeText(this, R.string.camera_error,
								Toast.LENGTH_SHORT).show();
					}
				} else if (entryType.equals("4")) {
					// The URI returned now is kept in videoUri for the request 6 result.
					videoUri = VideoUtils.captureVideo(this, 6);
				}
				break;
			}
			// Ignored while a slideshow runs, so two timers cannot be started.
			case R.id.albumdatalist_play_btn:
				if (!slideshowActive) {
					playSlideshow();
				}
				break;
			case R.id.albumdatalist_set_btn: {
				Intent intent = new Intent();
				intent.setClass(this, SlideShowSettingsActivity.class);
				startActivity(intent);
				break;
			}
			// Videos can be shared one at a time and photos up to five at a time. A larger
			// selection shows a message and stops.
			case R.id.selectphoto_share_btn: {
				if (selectedItems.size() > 0) {
					if (entryType.equals("4")) {
						if (selectedItems.size() > 1) {
							MessageDialog dialog = new MessageDialog(this);
							dialog.setTitle(R.string.info);
							dialog.setMessage(R.string.share_only_one_video);
							dialog.setSinglePositiveButton(R.string.ok, null);
							dialog.show();
							break;
						}
					} else {
						if (selectedItems.size() > 5) {
							FileUtil.showToast(this,
									R.string.share_no_more_than,
									Toast.LENGTH_SHORT);
							break;
						}
					}

					// checkMissingFiles also rebuilds selectedAlbumData, which is what the bundle
					// below sends. It therefore has to run before the bundle is built.
					if (checkMissingFiles()) {
						if (entryType.equals("4")) {
							Toast.makeText(AlbumDataListActivity.this,
									R.string.video_share_losed,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(AlbumDataListActivity.this,
									R.string.share_losed,
									Toast.LENGTH_SHORT).show();
						}
						return;
					}
					Bundle bundle = new Bundle();
					Intent intent = new Intent();
					bundle.putString("enterType", entryType);
					bundle.putParcelableArrayList("datas", selectedAlbumData);
					intent.putExtras(bundle);
					intent.setClass(this, ShareActivity.class);
					startActivityForResult(intent, 8);
				} else {
					if (entryType.equals("4")) {
						FileUtil.showToast(this,
								R.string.choose_video_item,
								Toast.LENGTH_SHORT);
					} else {
						FileUtil.showToast(this,
								R.string.choose_data_item,
								Toast.LENGTH_SHORT);
					}
				}
				break;
			}
			// The menu is built once and then shown again. Its labels depend on the album type,
			// and its positions 0 to 2 are handled by MoveMenuListener.
			case R.id.selectphoto_move_btn:
				if (selectedItems.size() > 0) {
					if (moveMenuDialog != null) {
						moveMenuDialog.showAgain();
					} else {
						String[] imageMoveMsg = new String[] {
								getString(R.string.move_to_another_album),
								getString(R.string.move_to_visible_album),
								getString(R.string.Key_5009_photo_vault_big_photo_dropbox),
								getString(R.string.cancel) };
						String[] videoMoveMsg = new String[] {
								getString(R.string.move_to_another_video_album),
								getString(R.string.move_to_visible_album),
								getString(R.string.Key_5009_photo_vault_big_photo_dropbox),
								getString(R.string.cancel) };
						moveMenuDialog = new MenuListDialog(this,
								new MoveMenuListener());
						if (entryType.equals("4")) {
							moveMenuDialog.setItems(videoMoveMsg);
						} else {
							moveMenuDialog.setItems(imageMoveMsg);
						}
						moveMenuDialog.show();
					}
				} else {
					if (entryType.equals("4")) {
						FileUtil.showToast(this,
								R.string.choose_video_item,
								Toast.LENGTH_SHORT);
					} else {
						FileUtil.showToast(this,
								R.string.choose_data_item,
								Toast.LENGTH_SHORT);
					}
				}
				break;
			// Position 0 of this two-item menu starts deleteSelected, and position 1 only closes
			// the menu.
			case R.id.selectphoto_delete_btn:
				if (selectedItems.size() > 0) {
					if (deleteMenuDialog != null) {
						deleteMenuDialog.showAgain();
					} else {
						String[] deleteMsg = new String[] {
								getString(R.string.contacts_context_menu_delete),
								getString(R.string.cancel) };
						deleteMenuDialog = new MenuListDialog(this,
								new DeleteConfirmListener());
						deleteMenuDialog.setItems(deleteMsg);
						deleteMenuDialog.show();
					}
				} else {
					if (entryType.equals("4")) {
						FileUtil.showToast(this,
								R.string.choose_video_item,
								Toast.LENGTH_SHORT);
					} else {
						FileUtil.showToast(this,
								R.string.choose_data_item,
								Toast.LENGTH_SHORT);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Rebuilds selectedAlbumData from the selection and checks each item's stored file. Photos
	 * (order 0) use title and other records use thumbnail. It returns true at the first missing
	 * file, which may leave selectedAlbumData partial, but callers stop on true.
	 */
	private boolean checkMissingFiles() {
		selectedAlbumData = new ArrayList<AlbumData>();
		boolean isLost = false;
		for (Map.Entry<Integer, Object> item : selectedItems.entrySet()) {
			AlbumData ad1 = (AlbumData) item.getValue();
			String path = "";
			if (ad1.order == 0) {
				path = ad1.title;
			} else {
				path = ad1.thumbnail;
			}
			selectedAlbumData.add(ad1);
			File f = new File(path);
			// For a missing file, its thumbnail counterpart is removed too, and the grid is
			// redrawn so the cell shows the placeholder. For example, "/x/hidden/123" maps to
			// "/x/hidden/thumbnails/123"; replace changes every occurrence of "hidden".
			if (!f.exists()) {
				String thumbnailDir = path.replace("hidden",
						"hidden/thumbnails");
				File thumbFile = new File(thumbnailDir);
				if (thumbFile.exists()) {
					thumbFile.delete();
					if (ad1.order == 0) {
						photoAdapter.notifyDataSetChanged();
					} else {
						videoAdapter.notifyDataSetChanged();
					}
				}
				isLost = true;
				break;
			}
		}
		return isLost;
	}

	/**
	 * Stops any slideshow timer, clears the image loader cache and unregisters the receiver from
	 * onCreate. It then drops the list and resets the static flags for the next instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (slideTimer != null) {
			slideTimer.cancel();
		}
		if (photoAdapter != null) {
			photoAdapter = null;
		}

		if (videoAdapter != null) {
			videoAdapter = null;
		}
		ImageLoader.getInstance(this).clearCache();

		unregisterReceiver(fileMissingReceiver);

		for (Bitmap bitmap : bitmapCache) {
			BitmapUtils.recycleBitmap(bitmap);
		}
		bitmapCache.clear();

		if (albumDataList != null) {
			albumDataList.clear();
			albumDataList = null;
		}
		AlbumDataListActivity.needsDataLoad = true;
		photoCaptured = false;
	}

	/**
	 * Recomputes the grid columns for the new orientation and lets open menus lay themselves out
	 * again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateGridColumns();

		if (deleteMenuDialog != null) {
			deleteMenuDialog.refreshLayout();
		}
		if (moveMenuDialog != null) {
			moveMenuDialog.refreshLayout();
		}

	}

	/**
	 * Not cancelable, so the user must choose upgrade or cancel. The upgrade screen is
	 * VaultAdvancedVersionActivity when AppPackageUtil.isVaultApp is true, otherwise
	 * AdvancedVersionActivity.
	 */
	private void showUpgradeDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.premium_feature);
		dialog.setMessage(R.string.private_premium_tip);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.upgrade, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AlbumDataListActivity.this,
						AdvancedVersionActivity.class);
				Intent upgradeIntent = AppPackageUtil.isVaultApp(AlbumDataListActivity.this)
						? new Intent(AlbumDataListActivity.this,
								VaultAdvancedVersionActivity.class) : intent;
				startActivity(upgradeIntent);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Taps within 800 ms of the previous one are ignored. In browse mode a tap opens or returns
	 * the item. In select mode it toggles the item's selection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		AlbumData albumData = null;
		Intent intent = new Intent();
		if (!DoubleClickGuard.isFastClickWithin(800L)) {
			switch (entryType) {
			case "1":
			case "3":
				// Before opening, checks that the encrypted photo still exists. The album id and
				// grid position are passed so the single-item screen can locate it. needsDataLoad
				// is cleared so the list is not requeried on return.
				if (pageMode.equals("dataPage")) {
					albumData = albumDataList.get(position);
					File ff = new File(albumData.title);
					if (!ff.exists()) {
						Logger.error("AlbumDataListActivity",
								"origin pic file lost!");
						Toast.makeText(AlbumDataListActivity.this,
								R.string.share_losed, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("albumId", this.albumId);
					bundle.putInt("position", position);
					bundle.putString("entryType", "1");
					bundle.putString("albumName", this.albumName);
					AlbumDataListActivity.needsDataLoad = false;
					// In picker mode the tapped AlbumData goes back to the caller with the chat
					// target, and this screen finishes.
					if (chatTarget != null && !chatTarget.equals("")) {
						bundle.putSerializable("albumData", albumData);
						bundle.putString("chat", chatTarget);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						intent.putExtras(bundle);
						intent.setClass(this, SinglePhotoActivity1.class);
						startActivity(intent);
					}
				} else if (pageMode.equals("selectPage")) {
					// The mark is toggled directly on the tapped cell view instead of redrawing
					// the grid. The adapter shows the same state later, because it reads
					// selectedItems.
					RelativeLayout select_grid_item = (RelativeLayout) view;
					ImageView select_grid_item_cancel_image = (ImageView) select_grid_item
							.findViewById(R.id.select_grid_item_cancel_image);
					Integer albumid = albumDataList.get(position).albumId;
					if (selectedItems.get(albumid) == null) {
						selectedItems
								.put(albumid, albumDataList.get(position));
						select_grid_item_cancel_image.setVisibility(View.VISIBLE);
					} else {
						selectedItems.remove(albumid);
						select_grid_item_cancel_image.setVisibility(View.GONE);
					}

					// When every item is selected, the button switches to "Unselect" so its next
					// tap clears the selection.
					if (selectedItems.size() == albumDataList.size()) {
						selectAllButton
								.setText(R.string.Unselect);
						allSelected = true;
					} else {
						selectAllButton
								.setText(R.string.albums_select_all);
						allSelected = false;
					}
					if (selectedItems.size() > 0) {
						shareButton.setEnabled(true);
						shareButton.setImageResource(R.drawable.icon_phonto);
						deleteButton.setEnabled(true);
						deleteButton.setImageResource(R.drawable.icon_del);
						moveButton.setEnabled(true);
						moveButton.setImageResource(R.drawable.icon_move);
					} else {
						shareButton.setEnabled(false);
						shareButton.setImageResource(R.drawable.icon_phonto_no);
						deleteButton.setEnabled(false);
						deleteButton
								.setImageResource(R.drawable.icon_del_no);
						moveButton.setEnabled(false);
						moveButton.setImageResource(R.drawable.icon_move_no);
					}
				}
				break;
			// Videos are checked through thumbnail, which holds the encrypted video file, so the
			// file checked is the one that would be sent.
			case "4":
				if (pageMode.equals("dataPage")) {
					albumData = albumDataList.get(position);
					File f = new File(albumData.thumbnail);
					if (!f.exists()) {
						Toast.makeText(AlbumDataListActivity.this,
								R.string.video_share_losed, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("albumId", this.albumId);
					bundle.putInt("position", position);
					bundle.putString("entryType", "4");
					bundle.putString("albumName", this.albumName);
					AlbumDataListActivity.needsDataLoad = false;
					if (chatTarget != null && !chatTarget.equals("")) {
						long fileSize = f.length();
						// 200L * 1024 * 1024 is 209,715,200 bytes. Only videos smaller than that
						// are returned to the chat, and larger ones show a toast.
						if (fileSize < (200L * 1024 * 1024)) {
							bundle.putSerializable("albumData", albumData);
							bundle.putString("chat", chatTarget);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							ToastUtil.show(this, R.string.video_unable_send);
						}
					} else {
						intent.putExtras(bundle);
						intent.setClass(this, SinglePhotoActivity1.class);
						startActivity(intent);
					}
				} else if (pageMode.equals("selectPage")) {
					RelativeLayout select_video_item = (RelativeLayout) view;
					ImageView select_video_item_cancel_image = (ImageView) select_video_item
							.findViewById(R.id.select_video_item_cancel_image);
					Integer albumid = albumDataList.get(position).albumId;
					if (selectedItems.get(albumid) == null) {
						selectedItems
								.put(albumid, albumDataList.get(position));
						select_video_item_cancel_image.setVisibility(View.VISIBLE);
					} else {
						selectedItems.remove(albumid);
						select_video_item_cancel_image.setVisibility(View.GONE);
					}

					if (selectedItems.size() == albumDataList.size()) {
						selectAllButton
								.setText(R.string.Unselect);
						allSelected = true;
					} else {
						selectAllButton
								.setText(R.string.albums_select_all);
						allSelected = false;
					}

					if (selectedItems.size() > 0) {
						shareButton.setEnabled(true);
						shareButton.setImageResource(R.drawable.icon_phonto);
						deleteButton.setEnabled(true);
						deleteButton.setImageResource(R.drawable.icon_del);
						moveButton.setEnabled(true);
						moveButton.setImageResource(R.drawable.icon_move);
					} else {
						shareButton.setEnabled(false);
						shareButton.setImageResource(R.drawable.icon_phonto_no);
						deleteButton.setEnabled(false);
						deleteButton
								.setImageResource(R.drawable.icon_del_no);
						moveButton.setEnabled(false);
						moveButton.setImageResource(R.drawable.icon_move_no);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called by the ImageSwitcher for its two children. Each is a black, fit-centre ImageView
	 * filling the parent.
	 */
	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(0xFF000000);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	/**
	 * Only photo albums switch the screen into slideshow layout. The first slide is shown at once,
	 * and a Timer then advances every slideIntervalMs. Ordered example with 3 items: show 0 at
	 * once, ticks post 1 and 2, then the third tick sees slideIndex 3 and posts 7.
	 */
	public void playSlideshow() {
		if (entryType.equals("1")) {
			slideContainer.setBackgroundResource(R.color.black);
			middleLayout.setBackgroundResource(R.color.black);
			gridView.setVisibility(View.GONE);
			slideSwitcher.setVisibility(View.VISIBLE);
			AlbumDataListActivity.needsDataLoad = false;
			slideshowActive = true;
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
		// Random mode shows the picked index but counts shows with slideIndex. The round ends
		// after as many shows as there are items.
		if (randomOrder) {
			int count = albumDataList.size();
			int index = 0;
			do {
				index = Math.abs(new Random().nextInt()) % count;
			} while (index < lastSlideIndex || shownIndices.contains(index));
			shownIndices.add(index);
			showSlide(index);
			slideIndex++;
		} else {
			showSlide(slideIndex);
			slideIndex++;
		}

		// The task runs on the Timer thread and only posts messages. Decrypting and setting images
		// happen in slideHandler on the main thread.
		slideTimer = new Timer("StartUpdateLocationTimer");
		TimerTask slideTask = new TimerTask() {

			@Override
			public void run() {
				// Recycles the oldest bitmap only while at least two are queued. The one on screen
				// stays valid until its successor is queued.
				if (bitmapQueue.size() > 1) {
					Bitmap bitmap = bitmapQueue.poll();
					BitmapUtils.recycleBitmap(bitmap);
				}
				// Ordered mode posts message 6 with the next index until slideIndex reaches the
				// list size, then posts 7 to loop or stop.
				if (!randomOrder) {
					if (slideIndex >= albumDataList.size()) {
						Message msg = slideHandler
								.obtainMessage();
						msg.what = 7;
						slideHandler.sendMessage(msg);
					} else {
						Message msg = slideHandler
								.obtainMessage();
						msg.what = 6;
						msg.arg1 = slideIndex;
						slideHandler.sendMessage(msg);
						slideIndex++;
					}
				} else if (slideIndex <= (albumDataList.size() - 1)) {
					// Still inside a random round, so an index not shown yet is drawn and posted
					// with message 6.
					int count = albumDataList.size();
					int index = 0;
					do {
						index = Math.abs(new Random().nextInt()) % count;
					} while (index < lastSlideIndex
							|| shownIndices.contains(index));
					shownIndices.add(index);
					Message msg = slideHandler.obtainMessage();
					msg.what = 6;
					msg.arg1 = index;
					slideHandler.sendMessage(msg);
					slideIndex++;
				} else {
					// At the end of a random round, posts 7 to stop when not looping, or 9 to
					// start a fresh round.
					if (!loopSlideshow) {
						Message msg = slideHandler.obtainMessage();
						msg.what = 7;
						slideHandler.sendMessage(msg);
					} else {
						Message msg = slideHandler.obtainMessage();
						msg.what = 9;
						slideHandler.sendMessage(msg);
					}
				}
			}
		};
		// The first tick waits one full interval, because the first slide was already shown above.
		slideTimer.schedule(slideTask, slideIntervalMs, slideIntervalMs);
	}

	/**
	 * Grid adapter for photo albums. It reads albumDataList and selectedItems from the activity,
	 * so notifyDataSetChanged is enough to reflect changes to either.
	 */
	class PhotoGridAdapter extends BaseAdapter {
		private Context context;

		public PhotoGridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null list, for example after onDestroy, yields an empty grid instead of an
			// exception.
			return albumDataList != null ? albumDataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return albumDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses cells through the holder stored in the view tag. Each cell is shortSide / 4 - 5
		 * pixels tall, for example 265 px when shortSide is 1080.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoGridViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new PhotoGridViewHolder();
				convertView = View.inflate(context,
						R.layout.select_grid_item, null);

				viewHolder.thumbnail = (ImageView) convertView
						.findViewById(R.id.select_grid_item_image);
				viewHolder.selectMark = (ImageView) convertView
						.findViewById(R.id.select_grid_item_cancel_image);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (PhotoGridViewHolder) convertView.getTag();
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumbnail
					.getLayoutParams();
			params.height = shortSide / 4 - 5;
			if (albumDataList != null && albumDataList.get(position) != null) {
				AlbumData albumData = albumDataList.get(position);

				{
					Object tag = viewHolder.thumbnail.getTag();
					// No load is started when the ImageView's tag already equals this item's
					// title. Otherwise the encrypted title file is loaded, with nophoto as the
					// placeholder.
					if (tag == null || !tag.equals(albumData.title)) {
						ImageLoader.getInstance(context).loadImage(viewHolder.thumbnail,
								albumData.title, "hidden", R.drawable.nophoto);
					}
				}
				// The selection mark is recomputed on every bind, so recycled cells do not keep
				// another item's mark.
				boolean isSelected = selectedItems
						.containsKey(albumData.albumId);

				viewHolder.selectMark.setVisibility(isSelected ? View.VISIBLE
						: View.GONE);
			} else {
				Logger.error("AlbumDataListActivity",
						"getView() position exceed the albumDatalist size.");
			}
			return convertView;
		}

		public class PhotoGridViewHolder {
			ImageView thumbnail;
			ImageView selectMark;
		}
	}

	/**
	 * Grid adapter for video albums. It differs from the photo adapter by loading the path in the
	 * thumbnail field and showing the duration text.
	 */
	class VideoGridAdapter extends BaseAdapter {
		private Context context;

		public VideoGridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return albumDataList != null ? albumDataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return albumDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoGridViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new VideoGridViewHolder();
				convertView = View.inflate(context,
						R.layout.video_grid_item, null);

				viewHolder.thumbnail = (ImageView) convertView
						.findViewById(R.id.select_video_item_image);
				viewHolder.durationText = (TextView) convertView
						.findViewById(R.id.video_item_duration);
				viewHolder.selectMark = (ImageView) convertView
						.findViewById(R.id.select_video_item_cancel_image);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (VideoGridViewHolder) convertView.getTag();
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.thumbnail
					.getLayoutParams();
			params.height = shortSide / 4 - 5;
			if (albumDataList != null && albumDataList.get(position) != null) {
				AlbumData albumData = albumDataList.get(position);
				{
					Object tag = viewHolder.thumbnail.getTag();
					if (tag == null || !tag.equals(albumData.title)) {
						ImageLoader.getInstance(context).loadImage(viewHolder.thumbnail,
								albumData.thumbnail, "hidden", R.drawable.nophoto);
					}
					// name holds the duration formatted when the video was stored.
					viewHolder.durationText.setText(albumData.name);
				}
				boolean isSelected = selectedItems
						.containsKey(albumData.albumId);
				viewHolder.selectMark.setVisibility(isSelected ? View.VISIBLE
						: View.GONE);
			} else {
				Logger.error("AlbumDataListActivity",
						"getView() position exceed the albumDatalist size.");
			}
			return convertView;
		}

		public class VideoGridViewHolder {
			TextView durationText;
			ImageView thumbnail;
			ImageView selectMark;
		}
	}

	/**
	 * Position 0 is the delete entry. Any other position, including cancel, does nothing.
	 */
	private class DeleteConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				deleteSelected();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Positions match the move menu: 0 moves to another hidden album, 1 makes the items visible
	 * again, 2 exports them to the linked cloud folder, and 3 is cancel.
	 */
	private class MoveMenuListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int position) {
			Bundle bundle;
			Intent intent = new Intent();

			switch (position) {
			case 0: {
				if (selectedItems.size() > 0) {
					// When onlyOneHiddenAlbum is set there is no other album to move to, so a
					// warning is shown. Otherwise SelectAlbumActivity is started with request 4,
					// whose result is handled in onActivityResult.
					if (settingsModel.onlyOneHiddenAlbum) {
						MessageDialog dialog1 = new MessageDialog(AlbumDataListActivity.this);
						dialog1.setTitle(R.string.warning);
						dialog1.setMessage(R.string.only_one_hidden_album);
						dialog1.setSinglePositiveButton(R.string.ok, null);
						dialog1.show();
					} else {
						intent = new Intent();
						bundle = new Bundle();
						bundle.putString("albumId", albumId);
						selectedAlbumData = new ArrayList<AlbumData>();
						for (Map.Entry<Integer, Object> item : selectedItems
								.entrySet()) {
							selectedAlbumData.add((AlbumData) item.getValue());
						}
						bundle.putString("backTag", "AlbumDataListActivity");
						bundle.putString("moveType", "");
						bundle.putParcelableArrayList("datas",
								selectedAlbumData);
						intent.putExtras(bundle);
						intent.setClass(AlbumDataListActivity.this,
								SelectAlbumActivity.class);
						startActivityForResult(intent, 4);
					}

				} else {
					Toast.makeText(AlbumDataListActivity.this,
							R.string.choose_data_item,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Sends the selection to the import screen of the album type with makeVisible 1. The
			// result comes back as request 1.
			case 1:

				intent = new Intent();
				if (selectedItems.size() > 0) {
					selectedAlbumData = new ArrayList<AlbumData>();
					for (Map.Entry<Integer, Object> item : selectedItems
							.entrySet()) {
						selectedAlbumData.add((AlbumData) item.getValue());
					}
					bundle = new Bundle();
					bundle.putInt("makeVisible", 1);
					bundle.putParcelableArrayList("datas", selectedAlbumData);
					intent.putExtras(bundle);
					if (entryType.equals("1")) {
						intent.setClass(AlbumDataListActivity.this,
								PhotosActivity.class);
					} else {
						intent.setClass(AlbumDataListActivity.this,
								VideosActivity.class);
					}
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(AlbumDataListActivity.this,
							R.string.choose_data_item,
							Toast.LENGTH_SHORT).show();
				}

				break;
			// Requires a premium purchase, and otherwise shows showUpgradeDialog. If DropboxHelper
			// reports no linked account for the user, the click silently stops.
			case 2: {
				if (!PremiumFeatures.isPremiumPurchased()) {
					showUpgradeDialog();
					break;
				}

				if (!DropboxHelper.isLinked(AlbumDataListActivity.this,
						AppDataManager.getInstance().getUserId())) {
					break;
				}

				intent = new Intent();
				ArrayList<PrivateDocData> list = new ArrayList<PrivateDocData>();

				if (selectedItems.size() > 0) {

					for (Map.Entry<Integer, Object> item : selectedItems
							.entrySet()) {
						AlbumData ad1 = (AlbumData) item.getValue();
						PrivateDocData pc = new PrivateDocData();

						// Video records (order 1) export the file in thumbnail and photos export
						// title. aes is "-1" for both, and each item gets a target under docDir
						// named after the current millisecond time.
						if (ad1.order == 1) {
							pc.path = ad1.thumbnail;
							pc.aes = "-1";
							pc.decryptedPath = StoragePaths.docDir
									+ System.currentTimeMillis();
						} else {
							pc.path = ad1.title;
							pc.aes = "-1";
							pc.decryptedPath = StoragePaths.docDir
									+ System.currentTimeMillis();
						}

						// The 100 ms pause between items makes consecutive currentTimeMillis
						// values differ, so two items never get the same target path.
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						String filepath = pc.path;
						// The display name is the last path segment, adjusted with the stored
						// extension for videos or ".jpg" for photos.
						int index = filepath.lastIndexOf("/");
						if (index >= 0) {
							pc.name = filepath.substring(index + 1);
							if (ad1.order == 1) {
								String qscale = "" + ad1.url;
								pc.name = pc.name.replace("", qscale);
							} else {
								pc.name = pc.name.replace("", ".jpg");
							}
						}
						// Size comes from FileInputStream.available. A file that is missing or
						// unreadable is still exported, with its size left unset.
						File f = new File(filepath);
						if (f.exists()) {
							try {
								FileInputStream fis = new FileInputStream(f);
								int size = fis.available();
								pc.size = size;
								fis.close();
							} catch (Exception e) {
								
							}
						}
						list.add(pc);
					}
					// PrivateDocFolderActivity is opened with module 1 and operation 3, and
					// receives the list.
					if (list.size() > 0) {
						bundle = new Bundle();
						bundle.putInt("openModule", 1);
						bundle.putInt("operation", 3);

						bundle.putParcelableArrayList("datas", list);
						intent.setClass(AlbumDataListActivity.this,
								PrivateDocFolderActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}

				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Shows a non-cancelable progress dialog whose maximum is the selection count. Deletion then
	 * runs on a worker thread, which posts message 12 once per deleted item.
	 */
	private void deleteSelected() {
		progressDialog = new MessageDialog(this, true);
		progressBar = progressDialog.showProgressBar();
		if (entryType.equals("4")) {
			progressDialog.setTitle(R.string.delete_video_title);
			progressDialog.setMessage(R.string.deleting_videos);
		} else {
			progressDialog.setTitle(R.string.delete_photo_title);
			progressDialog.setMessage(R.string.deleting_photos);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		// The counter must be set before the thread starts, because message 12 compares
		// deleteProgress against it.
		deleting = true;
		deleteTotal = selectedItems.size();
		progressBar.setMax(deleteTotal);
		// Cancel stops the loop through deleting and clears selectedItems. Items already deleted
		// stay deleted.
		progressDialog.setSinglePositiveButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleting = false;

				progressDialog.dismiss();
				progressDialog = null;
				deleteProgress = 0;
				selectedItems.clear();
			}
		});
		progressDialog.show();

		// A snapshot list is taken because the cancel button clears selectedItems while the thread
		// is still iterating.
		selectedAlbumData = new ArrayList<AlbumData>();
		for (Map.Entry<Integer, Object> item : selectedItems
				.entrySet()) {
			selectedAlbumData.add((AlbumData) item.getValue());
		}
		new Thread() {
			@Override
			public void run() {
				for (AlbumData ad11 : selectedAlbumData) {
					// Checked per item, so a cancel takes effect before the next file is touched.
					if (deleting) {
						String path = ad11.title;
						// For photo albums the encrypted original, its thumbnail counterpart and a
						// third derived path are deleted.
						if (entryType.equals("1")) {
							path = ad11.title;
							File file = new File(path);
							String dir = path.replace("hidden",
									"hidden/thumbnails");
							File thumbFile = new File(dir);
							String dir2 = dir.replace("", "");
							File miniThumFile = new File(dir2);
							FileUtil.deleteFile(file);
							FileUtil.deleteFile(thumbFile);
							FileUtil.deleteFile(miniThumFile);

						} else {
							// For other albums the encrypted video in thumbnail is deleted, along
							// with its thumbnails counterpart and the path with the first "hidden"
							// replaced by "temp".
							path = ad11.thumbnail;
							File file = new File(path);
							String dir = path.replace("hidden",
									"hidden/thumbnails");
							File thumbFile = new File(dir);
							String dir2 = path.replaceFirst("hidden", "temp");
							File videoPath = new File(dir2);

							FileUtil.deleteFile(file);
							FileUtil.deleteFile(thumbFile);
							FileUtil.deleteFile(videoPath);
						}

						// The DAO row is deleted after the files. The item is then handed to
						// slideHandler, so the list is only changed on the main thread.
						AlbumDataDao.deleteAlbumById(
								String.valueOf(ad11.albumId),
								AlbumDataListActivity.this);
						slideHandler.obtainMessage(12, ad11)
								.sendToTarget();
					}

				}
				// The change notifications run once after the loop, even when the deletion was
				// cancelled part way.
				settingsModel.notifyPhotoChanged();
				settingsModel.notifyVideoChanged();
			}
		}.start();

	}
}
