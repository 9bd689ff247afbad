/*
 * Lists device folders that hold mp4 or 3gpp videos so the user can open one for import, or, when
 * makeVisible is 1, pick a folder into which the passed-in hidden or received videos are
 * decrypted. Decryption runs on a background thread. LocalCrypto reports back through onProgress,
 * onFinished and isCancelled, and those callbacks post numbered messages to handler on the main
 * thread. isMoving is the shared cancel flag: the worker loop and isCancelled read it, while the
 * dialog buttons and handler clear it. completedCount reaching totalCount ends a move with an OK
 * result, and failures end with a cancel result or a retry prompt.
 */
package ws.cysano.im.ui.albums;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.AlbumItem;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.adapter.PhotoListAdapter;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class VideosActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, LocalCrypto.ProgressListener2 {

	private ListView videoListView;
	private Button completeButton;

	private PhotoListAdapter albumAdapter;
	private ArrayList<AlbumItem> albumList;
	private String albumId;
	private String chatTarget;
	private String hiddenName;

	private ArrayList<AlbumData> mediaDatas;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Tags the ImportVideosGridActivity launch so onActivityResult can recognise its reply.
	 */
	private int requestCode = 1; // request code for ImportVideosGridActivity

	private ScanSdFilesReceiver scanReceiver = null;

	/**
	 * Chooses which folder name ("hidden" or "receive") is rewritten when deriving a thumbnail
	 * path in the move thread.
	 */
	private int isReceive; // 0: hidden, 1: receive
	private int makeVisible; // if select make visible button, then the value is 1;

	/**
	 * Written on the main thread and read by the move thread and by isCancelled; false makes the
	 * worker skip the remaining files and tells LocalCrypto to stop.
	 */
	private boolean isMoving = false;
	/**
	 * Counts onFinished calls, success or failure; case 2 of handler compares it with totalCount.
	 */
	private int completedCount = 0;

	/**
	 * Progress bar maximum: the number of 65536-byte blocks across all source files, as counted by
	 * FileUtil.countBlocks.
	 */
	private int maxProgress = 100;
	private int progressCount = 0;
	private MessageDialog progressDialog;
	public ProgressBar progressBar;
	private int totalCount = 0;

	/**
	 * Sent back as extras in every result of a move.
	 */
	private ArrayList<AlbumData> selectedDataList = new ArrayList<AlbumData>();
	private ArrayList<String> movePathList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videos);
		videoListView = (ListView) findViewById(R.id.video_listview);
		videoListView.setOnItemClickListener(this);
		completeButton = (Button) findViewById(R.id.video_complete_btn);
		completeButton.setOnClickListener(this);

		// screen width
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK reply from the import screen is forwarded; the reply intent is passed up
		// unchanged and this screen closes.
		if (resultCode == RESULT_OK) {
			if (requestCode == this.requestCode) {
				if (data != null) {
					setResult(RESULT_OK, data);
				}
				finish();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// Extras are read on every onStart, so returning to this screen reloads the folder list
		// from the current intent.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			albumId = extras.getString("albumId");
			makeVisible = extras.getInt("makeVisible", 0);
			mediaDatas = extras.getParcelableArrayList("datas"); // get file
			hiddenName = extras.getString("hiddenName");
			chatTarget = intent.getStringExtra("chat");
			isReceive = extras.getInt("isReceive", 0);
		}
		// 得到所有视频路径的名字集合
		HashSet<String> albumSet = new HashSet<String>();
		// Collects the parent folder of every mp4/3gpp video in external storage; a set keeps each
		// folder once.
		Cursor cursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA,
							MediaStore.Video.Media.MIME_TYPE,},
				MediaStore.Video.Media.MIME_TYPE + " IN ('video/mp4', 'video/3gpp')", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String temp = cursor.getString(0);
				if (temp != null && !("").equals(temp)) {
					// When making videos visible with the SDCardWrite preference on, only folders
					// under SDCARD_ROOT are offered as destinations.
					if (makeVisible == 1
							&& PreferenceKeys.getBooleanDefaultFalse("SDCardWrite",
									this)) {
						if (temp.startsWith(StoragePaths.SDCARD_ROOT))
							albumSet.add(temp.substring(0, temp
									.lastIndexOf("/")));
					} else
						albumSet.add(temp.substring(0, temp.lastIndexOf("/")));
				}
			}
			cursor.close();
		}
		if (albumSet.size() > 0) {
			albumList = new ArrayList<AlbumItem>();
			for (String url : albumSet) {
				// Folder name is the last path segment, e.g. "Camera".
				String[] split = url.split("/");
				String albumnName = split[split.length - 1];
				// The LIKE prefix also matches subfolders, so the bucket display name is added to
				// keep only videos whose bucket has this folder's name.
				Cursor idCursor = getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Video.Media.DATA + " LIKE ? AND "
								+ MediaStore.Video.Media.BUCKET_DISPLAY_NAME
								+ " =  ? AND " + MediaStore.Video.Media.MIME_TYPE
								+ " IN ('video/mp4', 'video/3gpp')",
						new String[] { url + "%" ,albumnName},
						null);
				int count = idCursor.getCount();
				String thumbPath = null;
				int id = 0;
				String bucketId = null;
				if (idCursor != null) {
					idCursor.moveToFirst();
					// Walks rows until the first file that exists on disk; each missing file met
					// before it lowers count by one, and id, thumbPath and bucketId end up
					// describing that first existing file. Example: 5 rows where the first two are
					// missing give count 3.
					while (!idCursor.isAfterLast()) {
						id = idCursor.getInt(idCursor
								.getColumnIndex(MediaStore.Video.Media._ID));
						thumbPath = idCursor.getString(idCursor
								.getColumnIndex(MediaStore.Video.Media.DATA));
						bucketId = idCursor.getString(idCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
						if (thumbPath != null && (new File(thumbPath)).exists()) {
							break;
						} else {
							count--;
						}
						idCursor.moveToNext();
					}
					idCursor.close();
					// A folder whose rows are all missing drops to count 0 and is not listed.
					if (count > 0) {
						AlbumItem item = new AlbumItem(id, thumbPath, count,albumnName, url, bucketId);
						albumList.add(item);
					}
				}
			}
			albumAdapter = new PhotoListAdapter(this, albumList, screenWidth, true);
			videoListView.setAdapter(albumAdapter);
			// video list scroll to refrush
			videoListView.setOnScrollListener(albumAdapter);
		} else if (albumSet.size() == 0) {
			// With no video folders, a move goes straight into DCIM; otherwise a placeholder
			// "Camera" item with count 0 is shown, which onItemClick ignores.
			if (makeVisible == 1) {
					moveVideos(StoragePaths.SDCARD_ROOT + "/DCIM", "DCIM");
			} else {
				albumList = new ArrayList<AlbumItem>();
				AlbumItem item = new AlbumItem(0, null, 0, "Camera", "Camera",
						null);
				albumList.add(item);
				albumAdapter = new PhotoListAdapter(this, albumList,
						screenWidth, true);
				videoListView.setAdapter(albumAdapter);
			}
		}
	}

	private void showMoveFailDialog() {
		// Showing a dialog on a finishing activity would fail, so the prompt is skipped.
		if (isFinishing()) {
			return;
		}

		String content = getString(R.string.move_sdcard_fail);
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.tip);
		dialog.setMessage(content);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Yes retries the whole move into DCIM; No abandons with a cancel result.
				moveVideos(StoragePaths.SDCARD_ROOT + "/DCIM", "DCIM");
			}
		});

		dialog.setNegativeButton(R.string.no, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		dialog.show();
	}

	private void moveVideos(final String destDir, String albumName) {
		// Set before the dialog and thread start so isCancelled reports false from the first
		// callback.
		isMoving = true;

		String content = getString(R.string.moving_videos_to_album, albumName);
		progressDialog = new MessageDialog(this, true);
		progressDialog.setTitle(R.string.select_album_dialog_move_videos);
		progressDialog.setMessage(content);
		progressBar = progressDialog.showProgressBar();
		progressDialog.setCanceledOnTouchOutside(false);

		ArrayList<String> filePaths = new ArrayList<String>();
		for (AlbumData data : mediaDatas) {
			filePaths.add(data.thumbnail);
		}

		maxProgress = FileUtil.countBlocks(filePaths, 65536);
		// totalCount is one per file; onFinished is expected once per file, which lets handler
		// detect the end.
		totalCount = mediaDatas.size();
		progressCount = 0;
		progressBar.setMax(maxProgress);

		progressDialog.setSinglePositiveButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel clears isMoving, which stops the worker and LocalCrypto, yet still
				// returns RESULT_OK with the destination folder.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				isMoving = false;
				completedCount = 0;

				Intent intent = new Intent();
				intent.putExtra("uri", destDir);
				intent.putParcelableArrayListExtra("dataList", selectedDataList);
				intent.putStringArrayListExtra("movePathList", movePathList);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				ContentValues values = new ContentValues(2);
				for (AlbumData data : mediaDatas) {
					// continue rather than break lets the loop run through the remaining items
					// without doing work once a move is cancelled or has failed.
					if (!isMoving) {
						continue;
					}
					String thumbnailPath = data.thumbnail;
					File srcFile = null;
					File thumbFile = null;
					if (isReceive == 0) {
						srcFile = new File(thumbnailPath);
						String tem = thumbnailPath.replace("hidden", "hidden/thumbnails");
						thumbFile = new File(tem);
					} else if (isReceive == 1) {
						srcFile = new File(thumbnailPath);
						String tem = thumbnailPath.replace("receive", "receive/thumbnails");
						thumbFile = new File(tem);
					}
					// The decrypted file is named with the current time in milliseconds plus
					// ".mp4", inside destDir.
					String decryptName = String.valueOf(System.currentTimeMillis());
					if (srcFile.exists()) {
						LocalCrypto localCrypto = new LocalCrypto();
						String title = destDir + "/" + decryptName + ".mp4";
						// Passing this activity as listener routes progress, completion and cancel
						// checks through onProgress, onFinished and isCancelled.
						boolean isSuccess = localCrypto.decryptFile(
								thumbnailPath, title, AppDataManager
										.peekInstance().getCurrentUserId(), VideosActivity.this);
						if (isSuccess) {
							// values is reused for every file; both keys are overwritten each
							// time, so no stale path carries over.
							values.put(MediaStore.MediaColumns.MIME_TYPE,
									"video/mp4");
							values.put(MediaStore.MediaColumns.DATA,
									title);
							// Inserting into MediaStore and broadcasting a scan request for the
							// new row makes the decrypted video appear in the device gallery.
							Uri uri = getContentResolver().insert(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									values);
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(uri);
							sendBroadcast(intent);
						}
					} else {
						Logger.warn("VideosActivity", "move thread srcfile not exist: " + thumbnailPath);
						// A missing source aborts the whole move through case 4. Later items still
						// run until the main thread handles that message and clears isMoving.
						Message msg = handler.obtainMessage();
						msg.what = 4;
						msg.obj = destDir;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	@Override
	protected void onStop() {
		if (scanReceiver != null) {
			unregisterReceiver(scanReceiver);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with a cancel result and an empty intent; other keys are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Repeated fast taps are dropped so the import screen or a move is not started twice.
		if (DoubleClickGuard.isFastDoubleClick())
			return;
		if (makeVisible != 1) {
			// The placeholder "Camera" item with count 0 has no videos behind it, so tapping it
			// does nothing.
			if (!(albumList.get(position).count == 0 && albumList.get(position).url
					.equalsIgnoreCase("Camera"))) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("albumId", albumId);
				bundle.putString("data", albumList.get(position).url);
				// The key "ducketId" carries the folder's thumbPath, not its bucket id.
				bundle.putString("ducketId", albumList.get(position).thumbPath);
				bundle.putString("hiddenName", hiddenName);
				intent.putExtras(bundle);
				intent.setClass(this, ImportVideosGridActivity.class);
				if (chatTarget != null && !chatTarget.equals(""))
					intent.putExtra("chat", chatTarget);
				// The reply arrives in onActivityResult, matched by requestCode.
				startActivityForResult(intent, requestCode);
			}
		} else {
			// make visible
			String targetPath = albumList.get(position).url;
			// coverPath is only used as the folder name shown in the progress message.
			String title = albumList.get(position).coverPath;
			moveVideos(targetPath, title);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_complete_btn:
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		default:
			break;
		}
	}

	boolean isDestroyed = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked by handler so the completion dialog is not shown after destruction.
		isDestroyed = true;

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		ImageLoader.getInstance(this).clearCache();
	}

	/**
	 * Created with the activity, so messages from the move thread are handled on the main thread,
	 * where views and dialogs may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // one file moved; finish when all are done
				// Example: with three videos, the first two messages do nothing, and the third
				// finishes the move.
				if (completedCount == totalCount) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					AppDataManager.peekInstance().unregisterReceivers();

					isMoving = false;
					completedCount = 0;
					totalCount = 0;

					Intent intent = new Intent();
					intent.putExtra("uri", (String) msg.obj);
					intent.putParcelableArrayListExtra("dataList", selectedDataList);
					intent.putStringArrayListExtra("movePathList", movePathList);
					setResult(RESULT_OK, intent);

					if (VideosActivity.this == null || VideosActivity.this.isFinishing()) {
						return;
					}

					final MessageDialog dialog = new MessageDialog(VideosActivity.this);
					dialog.setTitle(R.string.move_to_visible_album);
					dialog.setMessage(getString(R.string.video_move_to, getString(R.string.albums_back_visible)));
					dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
					// The result is already set, so even without the dialog the caller receives
					// the OK result when this activity finishes.
					if (!isDestroyed) {
						dialog.show();
					}
				}
				break;
			case 4: // move failed
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				isMoving = false;
				completedCount = 0;
				totalCount = 0;

				Intent result = new Intent();
				result.putExtra("uri", (String) msg.obj);
				result.putParcelableArrayListExtra("dataList", selectedDataList);
				// "damage" tells the caller that a source file was missing.
				result.putExtra("damage", true);
				setResult(RESULT_CANCELED, result);
				finish();
				break;
			case 5: // progress update
				if (progressDialog != null && progressDialog.isShowing()) {
					progressBar.setProgress(msg.arg1);
				}
				break;
			case 6: // writing to the sd card failed
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				isMoving = false;
				completedCount = 0;
				// Offers a retry into DCIM after writing to the SD card failed.
				showMoveFailDialog();
			default:
				break;
			}
		}

	};

	@Override
	public void onProgress(int count, int totalLength) {
		// count and totalLength are ignored; each callback advances the bar by one step out of
		// maxProgress.
		progressCount++;
		int currentProgress = progressCount;

		// Runs on the move thread, so the value is posted to handler rather than set on the bar
		// directly.
		Message message = handler.obtainMessage(5);
		message.arg1 = currentProgress;
		message.sendToTarget();
	}

	@Override
	public void onFinished(int errorCode) {
		// Counted before the error check, so failed files also move completedCount toward
		// totalCount.
		completedCount++;
		if (errorCode == 1) {
			// decryption failed
			Message message = handler.obtainMessage();
			// The SDCardWrite preference chooses between a retry prompt (6) and an outright abort
			// (4).
			if (PreferenceKeys.getBooleanDefaultFalse(
					"SDCardWrite", this)) {
				message.what = 6;
			} else {
				message.what = 4;
			}
			handler.sendMessage(message);
			// Clearing the flag here also makes the worker skip the files that remain.
			isMoving = false;
		} else if (errorCode == 0) {
			// decryption finished
			Message message = handler.obtainMessage(2);
			message.sendToTarget();
		}
	}

	@Override
	public boolean isCancelled() {
		// Polled by LocalCrypto; it turns true once isMoving is cleared by cancel, failure or
		// completion.
		return !isMoving;
	}
}
