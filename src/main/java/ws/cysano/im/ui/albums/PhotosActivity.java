/*
 * Lists the device's image folders from MediaStore and moves photos between them and an encrypted
 * vault. onStart scans MediaStore on a worker thread and posts message 1, and messageHandler then
 * builds the folder list. In import mode, a long press loads a folder through loadVisibleAlbum,
 * and importPhotosToVault encrypts each photo, posting message 5 per item. When makeVisible is 1,
 * moveToAlbum decrypts the intent's vault items into a folder, posting message 2 per item, or 3 or
 * 6 on failure. Worker threads share isTaskRunning, progressIndex, maxCount and the result lists,
 * and report only through messages; the handler dismisses dialogs, asks the follow-up delete
 * question, sets the result and finishes.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.AlbumItem;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.ScanSdFilesReceiver;
import ws.cysano.im.ui.adapter.PhotoListAdapter;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * list of user photos
 */
public class PhotosActivity extends BaseActivity
		implements OnClickListener, OnItemClickListener, OnItemLongClickListener {
	private Button backButton;
	private PhotoListAdapter albumAdapter;
	private ListView photoListView;
	/**
	 * Replaced wholesale by each onStart scan on a worker thread, then read by the handler and the
	 * click callbacks.
	 */
	private ArrayList<AlbumItem> albumFolders;
	/**
	 * screenWidth sizes the adapter and the imported thumbnails (screenWidth / 4 - 5, e.g. 720
	 * gives 175).
	 */
	private int screenWidth, screenHeight;
	/**
	 * Progress dialog shared by move and import runs; it is nulled on dismissal so later handler
	 * checks skip it.
	 */
	private MessageDialog importDialog;

	/**
	 * onActivityResult ignores this code and finishes on any RESULT_OK.
	 */
	private int importRequestCode = 1;

	private AlertDialog optionsDialog;

	/**
	 * Set from the "isImport" extra; long presses open folder options only when true.
	 */
	private boolean importMode = false; // import visible photos

	/**
	 * Photos of one folder, filled by loadVisibleAlbum; items marked imported = 1 are the only
	 * ones showDeleteOriginalDialog deletes.
	 */
	private ArrayList<VisibleAlbumData> visibleAlbumData = null;

	/**
	 * Folder index kept between the long press and folderOptionListener.
	 */
	private int selectedPosition = 0;

	/**
	 * Spinner shown while a deletion thread runs; messages 8 and 9 dismiss it.
	 */
	private LoadingDialog moveProgressDialog;

	/**
	 * From the "makeVisible" extra; 1 switches taps to moving vault photos out, and lets an empty
	 * scan go straight to DCIM.
	 */
	private int makeVisible;

	private ScanSdFilesReceiver sdFileReceiver = null;

	/**
	 * Cancel flag shared with worker threads: they check it per item and before posting progress,
	 * and cancel buttons and failures clear it.
	 */
	private boolean isTaskRunning = false;

	/**
	 * Set in onDestroy so a late message 1 does not touch the list view.
	 */
	private boolean destroyed = false;
	/**
	 * Vault items from the "datas" extra; moveToAlbum walks all of them and maxCount takes their
	 * size.
	 */
	private ArrayList<AlbumData> albumDataList;

	/**
	 * Number of progress messages handled in the current run, compared with maxCount - 1 to spot
	 * the last item.
	 */
	private int progressIndex = 0;

	/**
	 * Photos encrypted successfully; shown in the result toast, then reset.
	 */
	private int successCount = 0;

	/**
	 * Item total for the current run and the progress bar maximum.
	 */
	private int maxCount = 100;

	public ProgressBar progressBar;

	/**
	 * Vault items decrypted so far; returned under "dataList" and deleted from the vault on
	 * request.
	 */
	private ArrayList<AlbumData> selectedData = new ArrayList<AlbumData>();
	/**
	 * Destination paths of decrypted files, returned under "movePathList".
	 */
	private ArrayList<String> movePathList = new ArrayList<String>();

	/**
	 * Target vault album id; importPhotosToVault parses it with Integer.parseInt, so it must be
	 * numeric there.
	 */
	private String albumId;
	private String hiddenName;

	/**
	 * Created on the UI thread, so it runs there. Codes: 1 scan done, 2 one photo moved, 3 move
	 * failed or aborted, 5 one photo imported, 6 move failed with SDCardWrite set, 8 originals
	 * deleted, 9 vault copies deleted.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				if (albumFolders != null && !destroyed) {

					if (albumFolders.size() == 0) {

						// With nothing to show in move mode, photos go straight into DCIM.
						if (makeVisible == 1) {
							// Only DCIM option
							moveToAlbum(StoragePaths.SDCARD_ROOT + "/DCIM", "DCIM");
						} else {
							// if no photo add a camera folder to support
							// camera
							// import
							albumFolders = new ArrayList<AlbumItem>();

							// A zero-count item whose url is "Camera" is the placeholder that
							// onItemClick ignores.
							AlbumItem albumItem = new AlbumItem(0, null, 0, "Camera", "Camera", null);
							albumFolders.add(albumItem);

							albumAdapter = new PhotoListAdapter(PhotosActivity.this, albumFolders, screenWidth);
							photoListView.setAdapter(albumAdapter);
						}

					} else {
						albumAdapter = new PhotoListAdapter(PhotosActivity.this, albumFolders, screenWidth);
						photoListView.setAdapter(albumAdapter);

						// Only a real folder list gets the adapter as scroll listener.
						photoListView.setOnScrollListener(albumAdapter);
					}
				}
				break;
			case 2:

				Logger.debug("PhotosActivity", "index:" + progressIndex + " ,max的值:" + maxCount);
				// One message is posted per item, so the Nth message ends the run. With maxCount
				// 3, the first two raise the index to 1 and 2; the third sees 2 >= 2 and finishes.
				if (progressIndex >= maxCount - 1) {
					if (importDialog != null && importDialog.isShowing()) {
						importDialog.dismiss();
						importDialog = null;
					}
					isTaskRunning = false;
					progressIndex = 0;

					// After all photos are moved, asks whether to delete their vault copies.
					showDeleteFromVaultDialog();

				} else {
					progressIndex++;
					if (importDialog != null) {
						progressBar.setProgress(progressIndex);
					}
				}

				break;
			case 3:
				if (importDialog != null && importDialog.isShowing()) {
					importDialog.dismiss();
					importDialog = null;
				}
				isTaskRunning = false;
				progressIndex = 0;
				importDialog = null;
				Intent intent = new Intent();
				intent.putExtra("uri", (String) msg.obj);
				intent.putParcelableArrayListExtra("dataList", selectedData);
				intent.putExtra("damage", true);
				// Cancelled result with "damage" set, still carrying the items moved before the
				// failure.
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			case 5:
				LegacyTracking.stopTracking(getApplicationContext());

				Logger.debug("PhotosActivity",
						"index:" + progressIndex + " ,max的值:" + maxCount + " , successCount:" + successCount);
				if (progressIndex >= maxCount - 1) {
					if (importDialog != null && importDialog.isShowing()) {
						importDialog.dismiss();
						importDialog = null;
					}
					isTaskRunning = false;
					progressIndex = 0;
					// Must run before maxCount and successCount are reset, since the toast reads
					// both.
					showImportResultToast();
					maxCount = 0;
					successCount = 0;
					// Then asks whether to delete the originals that were imported.
					showDeleteOriginalDialog();
				} else {
					progressIndex++;
					if (importDialog != null && importDialog.isShowing()) {
						progressBar.setProgress(progressIndex);
					}
				}
				break;
			case 6:
				if (importDialog != null && importDialog.isShowing()) {
					importDialog.dismiss();
					importDialog = null;
				}
				isTaskRunning = false;
				progressIndex = 0;

				// Offers a retry into DCIM instead of ending.
				showMoveFailedDialog();
				break;
			case 8:
				// import success,dismiss and set result to updateGridView
				if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
					moveProgressDialog.dismiss();
				}
				Toast.makeText(PhotosActivity.this, R.string.albums_original_deleted, Toast.LENGTH_SHORT).show();

				Intent data = new Intent();
				// Returns the album id and name so the caller can refresh that album.
				data.putExtra("albumId", albumId);
				data.putExtra("hiddenName", hiddenName);
				setResult(RESULT_OK, data);
				PhotosActivity.this.finish();

				break;
			case 9:// for move back to system
				// Moved files plus their source items go back so the caller can update its lists.
				AppDataManager.peekInstance().registerReceivers();

				if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
					moveProgressDialog.dismiss();
				}
				Intent resultIntent = new Intent();
				resultIntent.putParcelableArrayListExtra("dataList", selectedData);
				resultIntent.putStringArrayListExtra("movePathList", movePathList);
				setResult(Activity.RESULT_OK, resultIntent);
				PhotosActivity.this.finish();

				break;
			}
		}

	};

	/**
	 * Splits the run into successes and failures, e.g. maxCount 10 with successCount 7 reads as 7
	 * succeeded and 3 failed.
	 */
	private void showImportResultToast() {
		String successStr = getString(R.string.album_import_success, successCount) + " ";
		String failStr = getString(R.string.album_import_fail, maxCount - successCount);
		Toast.makeText(PhotosActivity.this, successStr + failStr, Toast.LENGTH_SHORT).show();
	}

	/**
	 * On yes, a worker thread deletes each moved item's encrypted file, both thumbnails and its
	 * database row, then posts message 9. On no, it finishes without setting a result here.
	 */
	private void showDeleteFromVaultDialog() {
		String title = getString(R.string.delete_photos_from_vault);
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.delete_from_vault);
		dialog.setMessage(title);
		dialog.setCancelable(false);

		dialog.setPositiveButton(R.string.yes, new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				moveProgressDialog.setCancelable(false);
				moveProgressDialog.show();

				new Thread() {
					@Override
					public void run() {
						for (AlbumData data : selectedData) {
							String thumb = data.title;
							// Thumbnail paths mirror the names importPhotosToVault writes, e.g.
							// ".../hidden/123.dat" gives ".../hidden/thumbnails/123.dat" and,
							// after dropping ".dat", ".../hidden/thumbnails/123_2.dat".
							thumb = thumb.replace("hidden", "hidden/thumbnails");
							File thumbFile = new File(thumb);

							String thumb2 = thumb.substring(0, thumb.length() - 4) + "_2.dat";
							File thumbFile2 = new File(thumb2);

							Logger.debug("PhotosActivity", "delFile:" + data.title);

							FileUtil.deleteFile(thumbFile);
							FileUtil.deleteFile(thumbFile2);
							FileUtil.deleteFile(new File(data.title));
							AlbumDataDao.deleteAlbumById(String.valueOf(data.albumId), getApplicationContext());
						}

						Logger.debug("PhotosActivity", "del HiddenPhotoDlg over");
						// Posted once, after every item is handled, so the result lists are
						// complete.
						messageHandler.obtainMessage(9).sendToTarget();
					}
				}.start();

			}
		});
		dialog.setNegativeButton(R.string.no, new OnClickListener() {
			public void onClick(View v) {
				ToastUtil.show(PhotosActivity.this,
						getString(R.string.photo_move_to, getString(R.string.albums_back_visible)));
				PhotosActivity.this.finish();
			}
		});
		dialog.show();
	}

	private void showMoveFailedDialog() {

		// Message 6 can arrive after finish(), when a dialog must not be shown.
		if (isFinishing()) {
			return;
		}

		String title = getString(R.string.move_sdcard_fail);
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.tip);
		dialog.setMessage(title);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.yes, new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Retries the whole albumDataList from its first item into DCIM.
				moveToAlbum(StoragePaths.SDCARD_ROOT + "/DCIM", "DCIM");
			}
		});
		dialog.setNegativeButton(R.string.no, new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				PhotosActivity.this.finish();
			}
		});
		dialog.show();
	}

	/**
	 * On yes, a worker thread deletes each imported original and its MediaStore rows, then posts
	 * message 8. On no, it returns RESULT_OK with no extras.
	 */
	private void showDeleteOriginalDialog() {

		if (isFinishing()) {
			return;
		}

		String title = getString(R.string.confirm_save_photos);
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.delete_origin_photos);
		dialog.setMessage(title);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.yes, new OnClickListener() {
			public void onClick(View v) {

				if (isFinishing()) {
					return;
				}
				dialog.dismiss();

				moveProgressDialog.setCancelable(false);
				moveProgressDialog.show();

				new Thread() {
					@Override
					public void run() {

						ContentResolver cr = getContentResolver();
						StringBuffer sb = new StringBuffer();
						// Thumbnail rows are matched on image_id; the image row in the next
						// selection is matched on _id.
						sb.append("image_id").append("  = ?");

						StringBuffer selection = new StringBuffer();
						selection.append(MediaStore.Images.Media._ID).append("  = ?");
						for (VisibleAlbumData data : visibleAlbumData) {
							// Photos that failed or were skipped by a cancel keep their originals.
							if (data.imported == 1) {
								FileUtil.deleteFile(new File(data.path));

								// delete the cache in database, otherwise the
								// deleted photos can't update album
								cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, sb.toString(),
										new String[] { String.valueOf(data.id) });
								// Removing the MediaStore row as well keeps folder scans from
								// listing a deleted file.
								cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection.toString(),
										new String[] { String.valueOf(data.id) });
							}
						}

						messageHandler.obtainMessage(8).sendToTarget();
					}
				}.start();

			}
		});
		dialog.setNegativeButton(R.string.no, new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_OK, resultIntent);
				PhotosActivity.this.finish();
			}
		});
		dialog.show();

		AppDataManager.peekInstance().registerReceivers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photos);

		/**
		 * init view
		 */
		this.photoListView = (ListView) findViewById(R.id.photo_listview);
		this.photoListView.setOnItemClickListener(this);
		this.photoListView.setOnItemLongClickListener(this);

		this.backButton = (Button) findViewById(R.id.photo_back_btn);
		this.backButton.setOnClickListener(this);

		WindowManager winManager = this.getWindowManager();

		Display display = winManager.getDefaultDisplay();

		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		this.screenWidth = width; // used when creating the list adapter

		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		this.screenHeight = height;

		this.visibleAlbumData = new ArrayList<VisibleAlbumData>();

		this.moveProgressDialog = new LoadingDialog(this);

		Intent _intent = this.getIntent();
		if (_intent != null) {
			Bundle b = _intent.getExtras();
			// Extras: albumId, makeVisible (default 0), isImport, the "datas" vault items and
			// hiddenName.
			albumId = b.getString("albumId");
			makeVisible = b.getInt("makeVisible", 0);

			importMode = b.getBoolean("isImport", false);
			albumDataList = b.getParcelableArrayList("datas");

			hiddenName = b.getString("hiddenName");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any successful child result finishes this screen as well, whatever the request code.
		if (resultCode != RESULT_OK) {
			return;
		}

		this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		/*
		 * load photos in a thread
		 */
		new Thread() {
			@Override
			public void run() {
				HashSet<String> mDirPath = new HashSet<String>();

				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, null,
						null, null);

				if (cursor != null) { // Sometimes the cursor can be null
					while (cursor.moveToNext()) {
						// get image path
						String path = cursor.getString(0);// 0
															// presents=_data
						if (path == null || "".equals(path)) {
							continue;
						}
						// The HashSet keeps one entry per parent folder, e.g.
						// /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera.
						mDirPath.add(path.substring(0, path.lastIndexOf("/")));
					}
					cursor.close();
				}

				albumFolders = new ArrayList<AlbumItem>();

				for (String file : mDirPath) {
					String[] _splitedFile = file.split("/");
					String bucketName = _splitedFile[_splitedFile.length - 1];

					// The path prefix also matches sibling folders such as ".../Pics2" for
					// ".../Pics"; the bucket name test drops them.
					cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
							MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME
									+ " =  ? ",
							new String[] { file + "%", bucketName }, null);

					if (cursor != null) {
						int count = cursor.getCount();

						int id = 0;
						String coverPath = null;
						cursor.moveToFirst();
						String bucketId = null;
						// Normally stops at the first row whose file exists, making it the cover,
						// and subtracts each missing row before it: of five rows with the first
						// two missing, count is 3 and the third is the cover. In the SDCardWrite
						// move case it walks every row and subtracts those outside SDCARD_ROOT.
						while (!cursor.isAfterLast()) {
							id = cursor.getInt(cursor.getColumnIndex("_id"));
							coverPath = cursor.getString(cursor.getColumnIndex("_data"));
							bucketId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));

							if (!(makeVisible == 1 && PreferenceKeys.getBooleanDefaultFalse(
									"SDCardWrite", PhotosActivity.this))) {
								if (coverPath != null && new File(coverPath).exists()) {
									break;
								}else{
									count--;
								}
							}else{
								if(!coverPath.startsWith(StoragePaths.SDCARD_ROOT)){
									count--;
								}
							}
							cursor.moveToNext();
						}

						cursor.close();

						// Folders that are empty, or whose rows were all subtracted, are left out.
						if (count > 0) {
							AlbumItem albumItem = new AlbumItem(id, coverPath, count, bucketName, file, bucketId);
							albumFolders.add(albumItem);
						}
					}
				}
				// Posted even when nothing was found, so the empty case is handled.
				messageHandler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}

	/**
	 * Decrypts every item of albumDataList into destPath as "<millis>.jpg". uri is only the text
	 * shown in the dialog message.
	 */
	private void moveToAlbum(final String destPath, final String uri) {
		isTaskRunning = true;
		String message = getString(R.string.moving_photos_to_album, uri);
		importDialog = new MessageDialog(this, true);
		importDialog.setTitle(R.string.select_album_dialog_move_photos);
		importDialog.setMessage(message);

		progressBar = importDialog.showProgressBar();
		importDialog.setCanceledOnTouchOutside(false);

		maxCount = albumDataList.size();
		progressBar.setMax(maxCount);

		importDialog.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (importDialog != null && importDialog.isShowing()) {
					importDialog.dismiss();
					importDialog = null;
				}
				isTaskRunning = false;
				// If some photos were already moved, offers to delete their vault copies; the
				// worker stops at its next check.
				if (progressIndex > 0) {
					showDeleteFromVaultDialog();
				}
				progressIndex = 0;

			}
		});

		importDialog.show();

		new Thread() {
			@Override
			public void run() {
				ContentValues values = new ContentValues(2);
				for (AlbumData data : albumDataList) {
					if (isTaskRunning) {
						String srcPath = data.title;
						File srcfile = new File(srcPath);

						String fileName = String.valueOf(System.currentTimeMillis());

						if (srcfile.exists()) {
							LocalCrypto crypto = new LocalCrypto();
							String destFilePath = destPath + "/" + fileName + ".jpg";
							boolean result = crypto.decryptFile(srcPath, destFilePath,
									AppDataManager.peekInstance().getCurrentUserId());
							if (result) {
								values.put("mime_type", "image/jpeg");
								values.put("_data", destFilePath);
								// Registers the file with MediaStore and requests a media scan
								// only while external storage is mounted.
								if ("mounted".equals(Environment.getExternalStorageState())) {
									Uri uri = getContentResolver()
											.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
									Intent notice = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									notice.setData(uri);
									sendBroadcast(notice);
								}
								// Recorded before the progress message so the result lists include
								// this item.
								movePathList.add(destFilePath);
								selectedData.add(data);

								if (isTaskRunning) {
									Message msg = messageHandler.obtainMessage();
									msg.what = 2;
									msg.obj = destPath;
									messageHandler.sendMessage(msg);
								}

							} else {
								Logger.debug("PhotosActivity", "move thread decrypt failed: " + srcPath);
								// Decryption failure stops the run; the SDCardWrite preference
								// picks message 6 (retry offer) over 3 (cancel).
								isTaskRunning = false;

								Message msg = messageHandler.obtainMessage();
								if (PreferenceKeys.getBooleanDefaultFalse(
										"SDCardWrite", PhotosActivity.this)) {

									msg.what = 6;
								} else {

									msg.what = 3;
								}
								messageHandler.sendMessage(msg);

							}

						} else {
							// A missing source file aborts the run with message 3.
							isTaskRunning = false;
							Logger.debug("PhotosActivity", "move thread srcfile not exist: " + srcPath);
							Message msg = messageHandler.obtainMessage();
							msg.what = 3;
							messageHandler.sendMessage(msg);
						}
					}
				}
			}
		}.start();
	}

	@Override
	protected void onStop() {
		if (sdFileReceiver != null) {
			// sdFileReceiver is unregistered only when it is non-null.
			unregisterReceiver(sdFileReceiver);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key is consumed, returning a cancelled result; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED, new Intent());
			PhotosActivity.this.finish();
			result = true;
		}
		return result;
	}

	/**
	 * Fills visibleAlbumData with every image whose bucket_id equals value, replacing the previous
	 * contents.
	 */
	private void loadVisibleAlbum(String value) {
		ContentResolver mContentResolver = getContentResolver();
		// 得到一个游标
		Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				"bucket_id =  ?", new String[] { String.valueOf(value) }, "_id desc");
		visibleAlbumData.clear();
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			VisibleAlbumData visibleItem = new VisibleAlbumData();

			visibleItem.id = mCursor.getInt(mCursor.getColumnIndex(Media._ID));

			visibleItem.path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
			visibleItem.title = mCursor.getString(mCursor.getColumnIndex(Media.TITLE));
			visibleItem.bucketName = mCursor.getString(mCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));

			visibleItem.dateModified = mCursor.getLong(mCursor.getColumnIndex(Media.DATE_MODIFIED));

			visibleAlbumData.add(visibleItem);

			mCursor.moveToNext();
		}

		// Sorts by ascending dateModified, so import runs oldest first; the sort is stable, so
		// ties keep the query's _id desc order.
		Collections.sort(visibleAlbumData, new Comparator<Object>() {
			public int compare(Object first, Object second) {
				VisibleAlbumData firstItem = (VisibleAlbumData) first;
				VisibleAlbumData secondItem = (VisibleAlbumData) second;
				return Long.valueOf(firstItem.dateModified).compareTo(secondItem.dateModified);
			}
		});

		mCursor.close();
	}

	private void importPhotosToVault() {
		isTaskRunning = true;
		String message = getString(R.string.importing_photos_to_album, hiddenName);
		importDialog = new MessageDialog(this, true);
		importDialog.setTitle(R.string.select_album_dialog_move_photos);
		importDialog.setMessage(message);

		progressBar = importDialog.showProgressBar();
		importDialog.setCanceledOnTouchOutside(false);

		// Back cannot dismiss it; only the Cancel button stops the run.
		importDialog.setCancelable(false);

		importDialog.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(View v) {
				isTaskRunning = false;
				importDialog.dismiss();
				importDialog = null;
				// After a partial import, offers to delete the originals already imported.
				if (progressIndex > 0) {
					showDeleteOriginalDialog();
				}
				progressIndex = 0;

			}
		});

		maxCount = visibleAlbumData.size();
		progressBar.setMax(maxCount);
		importDialog.show();

		new Thread() {
			@Override
			public void run() {
				AnalyticsReporter.trackOnce(PhotosActivity.this, "importphoto_ga", "Vault Photo", "import_photo", null);

				StringBuffer sb = new StringBuffer();
				sb.append("image_id").append("  = ?");

				StringBuffer selection = new StringBuffer();
				selection.append(MediaStore.Images.Media._ID).append("  = ?");

				LocalCrypto crypto = new LocalCrypto();
				for (VisibleAlbumData data : visibleAlbumData) {
					if (!isTaskRunning) {
						break;
					}
					String origin = data.path;

					String fileName = String.valueOf(System.currentTimeMillis());

					// Two decodes of the same width: the rotated bitmap becomes the ".dat"
					// thumbnail, decodeFileThumbnail the "_2.dat" one.
					Bitmap b = BitmapUtils.decodeRotatedFile(origin, screenWidth / 4 - 5);

					// TODO decoding from the original file every time creates
					// many bitmap objects, which may cause OOM in some cases.
					Bitmap thumb = BitmapUtils.decodeFileThumbnail(origin, screenWidth / 4 - 5);

					// A photo that fails to decode still gets message 5 below, so progress counts
					// it as a failure in the toast.
					if (b != null) {

						byte[] photoByteBuff = BitmapUtil.compressToJpeg(b);

						byte[] thumbByteBuff = BitmapUtil.compressToJpeg(thumb);

						String thumbnailPath = StoragePaths.hiddenThumbnailsDir + fileName + ".dat";
						String thumbnailPath2 = StoragePaths.hiddenThumbnailsDir + fileName + "_2.dat";
						crypto.saveEncryptedThumb(photoByteBuff, thumbnailPath,
								AppDataManager.peekInstance().getCurrentUserId());
						crypto.saveEncryptedThumb(thumbByteBuff, thumbnailPath2,
								AppDataManager.peekInstance().getCurrentUserId());
						// and release the memory associated with the bitmap...
						if (b != null && !b.isRecycled()) {
							b.recycle();
						}
						if (thumb != null && !thumb.isRecycled()) {
							thumb.recycle();
						}
						// The original is encrypted under the same base name as its thumbnails,
						// which the vault deletion relies on.
						boolean result = crypto.encryptFile(origin,
								StoragePaths.hiddenImagesDir + fileName + ".dat", AppDataManager.peekInstance().getCurrentUserId());
						if (result) {
							AlbumData albumData = new AlbumData();
							albumData.type = Integer.parseInt(albumId);
							albumData.title = StoragePaths.hiddenImagesDir + fileName + ".dat";
							albumData.count = 0;
							albumData.position = 1;
							albumData.flags = 0;
							albumData.visible = AppDataManager.peekInstance().getCurrentUserId();

							// Insert
							AlbumDataDao.insertAlbum(albumData, PhotosActivity.this);

							// Marks the photo for deletion by showDeleteOriginalDialog.
							data.imported = 1;
							successCount++;
						} else {
							// if import failed delete encrypted files immeditely
							FileUtil.deleteFile(new File(thumbnailPath));
							// Failed encryption removes both thumbnails written above.
							FileUtil.deleteFile(new File(thumbnailPath2));
						}
					}

					// After a cancel no more messages are posted; the cancel button has taken over
					// the flow.
					if (isTaskRunning) {
						messageHandler.obtainMessage(5).sendToTarget();
					}

				}

			}
		}.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		boolean ret = false;

		// Folder options exist only in import mode.
		if (importMode) {
			if (position < albumFolders.size()) {
				selectedPosition = position;
				AlbumItem albumItem = albumFolders.get(position);
				String options[] = getResources().getStringArray(R.array.opt_visible_album_folder);
				optionsDialog = new AlertDialog.Builder(this).setTitle(albumItem.coverPath)
						.setItems(options, folderOptionListener).show();
				ret = true;
			}
		}

		return ret;
	}

	private DialogInterface.OnClickListener folderOptionListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Only option 0 (import this folder) does anything.
			switch (which) {
			case 0:
				optionsDialog.dismiss();
				// import limitation without premium
				loadVisibleAlbum(albumFolders.get(selectedPosition).thumbPath);

				// Without premium, hasRoomForType1 must accept the folder's photo count, or the
				// premium guide opens instead.
				if (!PremiumFeatures.isPremiumPurchased()
						&& !AlbumDataDao.hasRoomForType1(PhotosActivity.this,
								String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), visibleAlbumData.size())) {
					GuideManager.startPremiumGuide("B5", PhotosActivity.this);
				} else {
					importPhotosToVault();
				}

				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Ignores taps arriving too quickly after the previous one.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		if (position >= albumFolders.size()) {
			return;
		}

		if (makeVisible != 1) {
			AlbumItem albumItem = albumFolders.get(position);
			// The placeholder Camera folder has nothing to open.
			if (albumItem.count == 0 && albumItem.url.equalsIgnoreCase("Camera")) {
				// empty placeholder camera folder, nothing to open
			} else {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("albumId", albumId);
				bundle.putString("data", albumFolders.get(position).url);
				// The key is spelled "ducketId" here, and a reader must use the same spelling.
				bundle.putString("ducketId", albumFolders.get(position).thumbPath);
				bundle.putString("hiddenName", hiddenName);
				intent.putExtras(bundle);
				intent.setClass(PhotosActivity.this, ImportPhotosGridActivity.class);

				this.startActivityForResult(intent, importRequestCode);
			}
		} else {
			// Move mode: a tap moves every vault item into the tapped folder, labelled by its
			// cover path.
			this.moveToAlbum(albumFolders.get(position).url, albumFolders.get(position).coverPath);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.photo_back_btn:
			setResult(RESULT_CANCELED, new Intent());
			PhotosActivity.this.finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Set first so a message handled after this point skips the list update.
		destroyed = true;

		if (importDialog != null && importDialog.isShowing()) {
			importDialog.dismiss();
		}
		if (moveProgressDialog != null && moveProgressDialog.isShowing()) {
			moveProgressDialog.dismiss();
		}

		// Clears the shared image loader's cache once this screen is gone.
		ImageLoader.getInstance(this).clearCache();
		super.onDestroy();
	}

}
