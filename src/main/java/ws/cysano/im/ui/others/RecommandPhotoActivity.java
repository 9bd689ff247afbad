/*
 * Shows a grid of built-in pictures and lets the user pick either a chat background or a set of
 * lock screen images, depending on the "isChatBg" intent extra. In chat mode, BackgroundAdapter
 * marks which items already have both a portrait and a landscape file in the image directory.
 * Tapping a missing item starts a DownloadThread, which fetches both files, updates the item's
 * downloadState and posts a grid redraw to the UI thread. Tapping a downloaded item records it
 * either in the user's chat settings or in bgPath, which finish() hands back to the caller. In
 * lock screen mode, taps toggle entries in selectedLockouts, and finish() rewrites the stored lock
 * screen images from that map.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.NetworkMonitor;
import ws.cysano.privatecall.R;

public class RecommandPhotoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button backButton;
	private GridView gridView;

	private BackgroundAdapter adapter;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Set once in initData from the intent. It picks the item arrays, the click behaviour, how
	 * cells are drawn and whether finish() saves lock screen images.
	 */
	private boolean chatBgMode = false;

	/**
	 * current chat background's file name passed in through the intent,
	 * returned to the caller when finishing; may be null
	 * */
	private String bgPath;
	/**
	 * get different lock out image's resource and save each image's checked
	 * state
	 */
	private HashMap<Integer, Integer> selectedLockouts = new HashMap<Integer, Integer>();
	/**
	 * lock screen images resource id
	 */
	private int[] lockoutResIds = new int[] { R.drawable.lockout_1,
			R.drawable.lockout_2, R.drawable.lockout_3, R.drawable.lockout_4,
			R.drawable.lockout_5, R.drawable.lockout_6 };
	/**
	 * chat background images resource id
	 */
	private int[] bgResIds = new int[] { R.drawable.chat_background_01,
			R.drawable.chat_background_02, R.drawable.chat_background_03,
			R.drawable.chat_background_04, R.drawable.chat_background_05,
			R.drawable.chat_background_06, R.drawable.chat_background_07 };
	/**
	 * download urls for chat background's portrait models.
	 * */
	private String[] bgUrls = new String[] {
			"http://dl.downloads.example/android/bg_photo/chat_background_01.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_02.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_03.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_04.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_05.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_06.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_01.jpg" };
	/**
	 * download urls for chat background's landscape models.
	 * */
	private String[] bgLandUrls = new String[] {
			"http://dl.downloads.example/android/bg_photo/chat_background_01_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_02_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_03_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_04_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_05_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_06_land.jpg",
			"http://dl.downloads.example/android/bg_photo/chat_background_01_land.jpg" };
	/**
	 * image's name to store to database
	 * */
	private String[] lockoutNames = new String[] { "R.drawable.lockout_1",
			"R.drawable.lockout_2", "R.drawable.lockout_3",
			"R.drawable.lockout_4", "R.drawable.lockout_5",
			"R.drawable.lockout_6" };

	/**
	 * chat background's identification
	 */
	private String[] bgNames = new String[] { "R.drawable.chat_background_01",
			"R.drawable.chat_background_02", "R.drawable.chat_background_03",
			"R.drawable.chat_background_04", "R.drawable.chat_background_05",
			"R.drawable.chat_background_06", "R.drawable.chat_background_07" };

	/**
	 * Grid positions with a download in progress. A DownloadThread adds itself in its constructor
	 * and removes itself at the end of run(), and onItemClick skips positions found here. The map
	 * is touched from both the UI thread and download threads.
	 */
	private HashMap<Integer, DownloadThread> downloadTasks = new HashMap<Integer, DownloadThread>();
	/**
	 * Downloaded files are named by appending the item's fileName and a suffix directly to this
	 * string, e.g. photoDir + "R.drawable.chat_background_02" + ".png".
	 */
	private String photoDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommand_photo);

		// initViews must run first, because initData sets the adapter on the gridView that
		// initViews looks up.
		initViews();
		initData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.appearance_recommand_photo_back_btn);
		backButton.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.recommand_photo_gridview);
	}

	private void initData() {
		// photoDir must be set before the adapter is built, because the BackgroundAdapter
		// constructor checks for files in it.
		photoDir = BitmapUtils.getImageDir(this);

		Intent intent = getIntent();
		if (intent != null) {
			// Without the extra, the screen runs in lock screen mode.
			chatBgMode = intent.getExtras().getBoolean(
					"isChatBg", false);
			// bgPath stays null when the caller passes none; the choice is then written to the
			// user's chat settings instead of being returned.
			bgPath = intent.getStringExtra("bgPath");
		}

		Display display = getWindowManager().getDefaultDisplay();
		// The screen size in pixels feeds the thumbnail size computed in ItemHolder.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		if (chatBgMode) {
			// The adapter constructor reads chatBgMode and bgPath, so both are set above first.
			// Chat mode gets seven items with portrait and landscape URLs. Lock screen mode gets
			// six items, with the names array passed as urls and no landscape URLs; download state
			// is not shown in that mode.
			adapter = new BackgroundAdapter(this, bgResIds, bgUrls, bgLandUrls, bgNames);
		} else {
			adapter = new BackgroundAdapter(this, lockoutResIds, lockoutNames, null, lockoutNames);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A result is set only when the caller supplied bgPath, and it carries the name as possibly
	 * changed by taps; otherwise the default result stands.
	 */
	public void finish() {
		if (bgPath != null) {
			Intent intent = new Intent();
			intent.putExtra("bgPath", bgPath);
			setResult(RESULT_OK, intent);
		}

		// Lock screen images are rewritten only when at least one is selected, so deselecting
		// every item leaves the stored set as it was.
		if (!chatBgMode && selectedLockouts.size() > 0) {
			saveLockScreenBackgrounds();
		}

		super.finish();
	}

	/**
	 * Replaces the whole stored lock screen set: the directory and the table are cleared first,
	 * then one row is inserted per selected entry, so the stored set mirrors selectedLockouts.
	 */
	private void saveLockScreenBackgrounds() {
		// delete all lock screen background's images.
		FileUtil.deleteDirectory(StoragePaths.lockScreenDir);
		// clear all lock screen's images from database.
		LockScreenTable.clearLockScreenImages(this);

		// save all lock screen background's images to database.
		Set<Entry<Integer, Integer>> entrys = selectedLockouts.entrySet();
		Iterator<Entry<Integer, Integer>> it = entrys.iterator();
		while (it.hasNext()) {
			Entry<Integer, Integer> entry = it.next();
			// Map values are drawable ids; the keys are grid positions and are not needed here.
			Integer backgroundId = entry.getValue();

			LockScreenData image = new LockScreenData();
			// A width of 1 marks rows written here; the adapter restores selections only from rows
			// with width 1.
			image.width = 1;
			if (backgroundId == R.drawable.lockout_1) {
				image.imagePath = "R.drawable.lockout_1";
			} else if (backgroundId == R.drawable.lockout_2) {
				image.imagePath = "R.drawable.lockout_2";
			} else if (backgroundId == R.drawable.lockout_3) {
				image.imagePath = "R.drawable.lockout_3";
			} else if (backgroundId == R.drawable.lockout_4) {
				image.imagePath = "R.drawable.lockout_4";
			} else if (backgroundId == R.drawable.lockout_5) {
				image.imagePath = "R.drawable.lockout_5";
			} else if (backgroundId == R.drawable.lockout_6) {
				image.imagePath = "R.drawable.lockout_6";
			}

			LockScreenTable.saveLockScreenImage(image, this);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.appearance_recommand_photo_back_btn:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Called before each download so that the FileOutputStream in downloadFile has a directory to
	 * write into.
	 */
	private void createPhotoDir() {
		File photoDirFile = new File(photoDir);
		if (!photoDirFile.exists()) {
			photoDirFile.mkdirs();
		}
	}

	/**
	 * Returns false when NetworkMonitor reports the network as unreachable, leaving NetworkChecker
	 * to notify the user.
	 */
	private boolean checkNetworkAvailable() {
		NetworkMonitor monitor = new NetworkMonitor();
		if (!monitor.isReachable()) {
			NetworkChecker.checkNetwork(this);
			return false;
		} else {
			return true;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// prevent double click
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		BackgroundItem item = adapter.getItemAt(position);
		if (chatBgMode) {
			// Tapping the background that is already selected does nothing, so no settings write
			// and no redraw happen.
			if (adapter.selectedPosition == position) {
				return;
			}

			switch (item.downloadState) {
			case BackgroundItem.STATE_DOWNLOAD_UNKNOWN:
				// A second tap while this position's download is still running is ignored.
				if (!downloadTasks.containsKey(position)) {
					createPhotoDir();
					if (checkNetworkAvailable()) {
						// The position is read back from the tag that ItemHolder.bind put on the
						// download text, which holds the same adapter position.
						DownloadThread dt = new DownloadThread(Integer.parseInt(view.findViewById(R.id.tv_download).getTag().toString()), item);
						dt.start();
					}
				}
				break;
			case BackgroundItem.STATE_DOWNLOAD_DOWNLOADED:
				// When no bgPath was passed in, the choice is saved to the current user's chat
				// settings, with the drawable id in total and the name in title. Otherwise only
				// bgPath changes, and finish() returns it.
				adapter.selectedPosition = position;
				if (bgPath == null) {
					RecordInfo ri = ChatPersonalSetDao.getChatPersonalSet(this, AppDataManager.peekInstance().getCurrentUserId());
					ri.total = item.resId;
					ri.title = item.fileName;
					ChatPersonalSetDao.updateChatPersonalSet(ri, this);
				} else {
					bgPath = item.fileName;
				}
				break;
			// Taps on an item that is still downloading fall through here and change nothing.
			default:
				break;
			}
		} else {
			// Lock screen mode toggles the entry; for example, tapping position 2 twice leaves
			// selectedLockouts as it was.
			if (selectedLockouts.containsKey(position)) {
				selectedLockouts.remove(position);
			} else {
				selectedLockouts.put(position, item.resId);
			}
		}

		// Redraws every cell so the check marks and download indicators follow the new state.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches one item's portrait and landscape files off the UI thread. The constructor runs on
	 * the UI thread and marks the item DOWNLOADING before start(), so the next redraw shows the
	 * progress bar.
	 */
	private class DownloadThread extends Thread {
		private int position;
		private BackgroundItem item;
		/**
		 * Set after the first failure in downloadFile. Later calls then return false at once, and
		 * the error toast appears at most once per thread.
		 */
		private boolean cancelled;

		public DownloadThread(int position, BackgroundItem item) {
			this.position = position;
			this.item = item;
			downloadTasks.put(position, this);
			item.downloadState = BackgroundItem.STATE_DOWNLOAD_DOWNLOADING;
		}

		@Override
		public void run() {
			// The landscape file is fetched only if the portrait one succeeded, and both must
			// succeed for DOWNLOADED. The saved names are the ones the adapter checks on the next
			// launch.
			if (downloadFile(item.url, photoDir + item.fileName + ".png")
					&& downloadFile(item.landUrl, photoDir + item.fileName + "_land.png")) {
				item.downloadState = BackgroundItem.STATE_DOWNLOAD_DOWNLOADED;
			} else {
				// Partial files are removed so that the adapter's existence check does not count
				// them as finished. The item returns to UNKNOWN so it can be tapped again.
				File tmpFile = new File(photoDir + item.fileName + ".png");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				tmpFile = new File(photoDir + item.fileName + "_land.png");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				item.downloadState = BackgroundItem.STATE_DOWNLOAD_UNKNOWN;
			}
			// Adapter updates must happen on the UI thread, so the redraw is posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			downloadTasks.remove(position);
		}

		/**
		 * Streams the response body into path in 4 KB chunks and returns true when the stream ends
		 * without an exception. Any exception sets cancelled, posts a network-error toast and
		 * returns false.
		 */
		private boolean downloadFile (String url, String path) {
			InputStream input = null;
			FileOutputStream output = null;
			
			if (cancelled) {
				return false;
			}
			
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(300000);// 5 min timeout
				conn.connect();
				output = new FileOutputStream(new File(path));
				input = conn.getInputStream();
				
				byte[] buffer = new byte[4096];
				int size = 0;
				// The loop stops at the end of the stream, when read returns -1, or once cancelled
				// is set.
				while ((size = input.read(buffer)) > 0 && !cancelled) {
					output.write(buffer, 0, size);
				}
			} catch (Exception ex) {
				if (!cancelled) {
					cancelled = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            Toast.makeText(RecommandPhotoActivity.this, R.string.net_error_title, Toast.LENGTH_LONG).show();
						}
					});
				}
				return false;
			} finally {
				// Both streams are closed on every path, including the failure return from the
				// catch block.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	}

	/**
	 * Holds one BackgroundItem per picture plus the chat-mode selection. It reads the activity's
	 * chatBgMode, bgPath, photoDir and selectedLockouts, so these must be set before it is
	 * created.
	 */
	class BackgroundAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<BackgroundItem> items;
		/**
		 * -1 means no cell is marked; onItemClick writes this directly when a downloaded
		 * background is chosen.
		 */
		private int selectedPosition = -1;

		public BackgroundAdapter(Context context, int[] resIds, String[] urls, String[] landUrls, String[] fileNames) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			items = new ArrayList<BackgroundItem>();

			// The item count follows urls.length, so resIds and fileNames must be at least as long
			// as urls.
			for (int i = 0; i < urls.length; i++) {
				BackgroundItem item = new BackgroundItem();
				item.resId = resIds[i];
				item.url = urls[i];
				item.fileName = fileNames[i];
				if (landUrls != null) {
					item.landUrl = landUrls[i];
				}
				// Positions 0 and 6 count as downloaded without any file check. The other
				// positions count as downloaded only when both the .png and the _land.png file
				// exist. In lock screen mode landUrls is null, so the remaining items keep state
				// 0.
				if (i == 0 || i == 6) {
					item.downloadState = BackgroundItem.STATE_DOWNLOAD_DOWNLOADED;
				} else if (urls != null && landUrls != null) 
				{
					item.downloadState = (new File(photoDir + item.fileName + ".png").exists() && new File(photoDir + item.fileName + "_land.png").exists()) ?
							BackgroundItem.STATE_DOWNLOAD_DOWNLOADED : BackgroundItem.STATE_DOWNLOAD_UNKNOWN;
				}
				items.add(item);
			}

			// The current background is bgPath when given, else the title stored in the user's
			// chat settings, and chat_background_01 when nothing is stored.
			if (chatBgMode) {
				String currentBgName;
				if (bgPath == null) {
					RecordInfo recordInfo = ChatPersonalSetDao.getChatPersonalSet(context, AppDataManager.peekInstance().getCurrentUserId());
					if (recordInfo == null || recordInfo.title == null) {
						currentBgName = "R.drawable.chat_background_01";
					} else {
						currentBgName = recordInfo.title;
					}
				} else {
					currentBgName = bgPath;
				}
				
				// Matches by name; for example, "R.drawable.chat_background_03" matches i = 2. A
				// name that matches no entry leaves selectedPosition at -1.
				for (int i = 0; i < urls.length; i++) {
					if (currentBgName.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1)))
					{
						// If the chosen background's files are gone, the selection falls back to
						// position 0, the stored setting is reset to chat_background_01 and the
						// missing paths are logged. Choosing position 6 rewrites the stored
						// setting to chat_background_07.
						if (i == 0 || i == 6 || (new File(photoDir + currentBgName + ".png").exists() && new File(photoDir + currentBgName + "_land.png").exists())) {
							if (i == 6) {
								selectedPosition = 6;
								RecordInfo ri = ChatPersonalSetDao.getChatPersonalSet(RecommandPhotoActivity.this, AppDataManager.peekInstance().getCurrentUserId());
								ri.total = R.drawable.chat_background_07;
								ri.title = "R.drawable.chat_background_07";
								ChatPersonalSetDao.updateChatPersonalSet(ri, RecommandPhotoActivity.this);
							} else {
								selectedPosition = i;
							}
						} else {
							selectedPosition = 0;
							RecordInfo ri = ChatPersonalSetDao.getChatPersonalSet(RecommandPhotoActivity.this, AppDataManager.peekInstance().getCurrentUserId());
							ri.total = R.drawable.chat_background_01;
							ri.title = "R.drawable.chat_background_01";
							ChatPersonalSetDao.updateChatPersonalSet(ri, RecommandPhotoActivity.this);
							
							StringBuilder sb = new StringBuilder();
							if (!new File(photoDir + currentBgName + ".png").exists()) {
								sb.append("File").append(photoDir + currentBgName + ".png").append(" has been deleted.");
							}
							if (!new File(photoDir + currentBgName + "_land.png").exists()) {
								sb.append("File").append(photoDir + currentBgName + "_land.png").append(" has been deleted.");
							}
							Logger.log("RecommandPhotoActivity", sb.toString());
						}
						break;
					}
				}
			} else {
				// Checked items are restored from rows with width 1 whose imagePath equals one of
				// lockoutNames. They are keyed by position, the same way onItemClick keys them.
				ArrayList<LockScreenData> dataList = LockScreenTable.getLockScreenImages(context);
				for (LockScreenData data : dataList) {
					if (data.width == 1) {
						for (int i = 0; i < lockoutNames.length; i++) {
							if (lockoutNames[i].equals(data.imagePath)) {
								selectedLockouts.put(i, items.get(i).resId);
							}
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public BackgroundItem getItemAt(int position) {
			return items.get(position);
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.view_select_grid_item, null);
				holder = new ItemHolder(convertView);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			holder.bind(getItemAt(position), position);
			return convertView;
		}

		private class ItemHolder {
			private ImageView image;
			private ImageView cancelImage;
			private TextView downloadText;
			private ProgressBar progressBar;

			public ItemHolder(View convertView) {
				image = (ImageView) convertView.findViewById(R.id.select_grid_item_image2);
				cancelImage = (ImageView) convertView.findViewById(R.id.select_grid_item_cancel_image2);
				downloadText = (TextView) convertView.findViewById(R.id.tv_download);
				progressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);

				ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
				if (layoutParams != null) {
					// The thumbnail is sized for three columns. For example, on a 480x800 screen
					// the height is (800/3 - 40)/5*4 = (266 - 40)/5*4 = 45*4 = 180 and the width
					// is 480/3 - 20 = 140; integer division truncates at each step.
					layoutParams.height = (screenHeight / 3 - 40) / 5 * 4;
					layoutParams.width = screenWidth / 3 - 20;
				}
				image.setPadding(6, 0, 6, 0);

				// Stored so that getView can recover this holder from a recycled view.
				convertView.setTag(this);
			}

			private void bind(BackgroundItem item, int position) {
				// The drawable is decoded again on every bind, on the UI thread.
				Bitmap bitmap = BitmapUtils.decodeRawResource(context, item.resId);
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				image.setBackgroundDrawable(drawable);

				// Reset first, because a recycled view may still show the previous cell's mark.
				cancelImage.setVisibility(View.GONE);

				if (chatBgMode) {
					if (selectedPosition == position) {
						cancelImage.setVisibility(View.VISIBLE);
					}

					// The tag carries the position that onItemClick reads back to start a
					// download.
					downloadText.setTag(position);
					switch (item.downloadState) {
					case BackgroundItem.STATE_DOWNLOAD_UNKNOWN:
						downloadText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						break;
					case BackgroundItem.STATE_DOWNLOAD_DOWNLOADING:
						downloadText.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						break;
					case BackgroundItem.STATE_DOWNLOAD_DOWNLOADED:
						downloadText.setVisibility(View.GONE);
						progressBar.setVisibility(View.GONE);
						break;
					}
				} else {
					// Lock screen cells show only the check mark, never the download indicators.
					if (selectedLockouts.containsKey(position)) {
						cancelImage.setVisibility(View.VISIBLE);
					}

					downloadText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * A per-picture record. downloadState is written by DownloadThread on a worker thread and read
	 * by bind on the UI thread.
	 */
	private class BackgroundItem {
		private static final int STATE_DOWNLOAD_UNKNOWN = 0;
		private static final int STATE_DOWNLOAD_DOWNLOADING = 1;
		private static final int STATE_DOWNLOAD_DOWNLOADED = 3;

		private int resId;
		private String url;
		private String landUrl;
		private String fileName;
		private int downloadState;
	}
}
