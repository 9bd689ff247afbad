/*
 * Shows the images of one album in a three-column grid and lets the user either pick one as a chat
 * background or select up to 32 to copy into the lock screen folder. onStart fills albumList from
 * the MediaStore bucket (type 1) or the app's "albumdata" table (type 2), then posts 0x03 so the
 * handler binds the list to AlbumGridAdapter. In multi-select mode onItemClick records choices in
 * selectedMap; the save button starts a worker thread that copies each chosen file and posts 0x05
 * per item. When the handler has counted the last item, it swaps albumList for the copies and runs
 * saveToLockScreen, which writes lock screen rows on another thread and posts finishMessage to
 * close with RESULT_OK.
 */
package ws.cysano.im.ui.others;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.DatabaseManager;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.privatecall.R;

public class VisibleAlbumGridActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	private GridView gridView;
	/**
	 * Assigned only when the save dialog is shown; the handler updates it only while
	 * progressDialog is non-null.
	 */
	public ProgressBar progressBar;

	private AlbumGridAdapter gridAdapter;
	private TextView selectedCountText;
	private RelativeLayout bottomLayout;
	private Button backButton;
	private TextView backText;
	private TextView saveText;
	private TextView titleText;
	/**
	 * Read once in onCreate; the adapter sizes each cell to a third of this minus 5 pixels, e.g.
	 * 1080 gives 355.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Comes from the "ducketId" extra and is used as the MediaStore BUCKET_ID for type 1 albums
	 * and as the aId value for type 2 albums.
	 */
	private String bucketId;
	private String albumPath;
	// selected images keyed by their id
	private HashMap<Integer, Object> selectedMap = new HashMap<Integer, Object>();
	/**
	 * Kept equal to selectedMap's size by onItemClick; the handler compares progressIndex against
	 * it to detect the last copied item.
	 */
	private int selectedCount = 0;
	private ArrayList<VisibleAlbumData> albumList = null;
	/**
	 * True while a save run is active: the worker copies only while it stays true, and the handler
	 * ignores 0x05 when it is false; the dialog's cancel button clears it.
	 */
	private boolean saveCancelled = false;
	/**
	 * Counts 0x05 messages handled during a save run; it is reset to 0 on completion or cancel.
	 */
	private int progressIndex = 0;
	private MessageDialog progressDialog;
	/**
	 * Upper bound on selectedMap's size; taps on unselected cells are ignored once it is reached.
	 */
	private final int maxSelection = 32;
	/**
	 * Taken from the "isChatBg" extra; when true a tap picks a single chat background instead of
	 * toggling a selection.
	 */
	private boolean isChatBackground = false;
	/**
	 * When true the chosen background path is returned in the result intent as "bgPath" instead of
	 * being written to the user's chat settings.
	 */
	private boolean isSingle = false;

	/**
	 * Lets saveToLockScreen write lock screen rows only on its first run for this activity
	 * instance.
	 */
	private boolean firstLoad = true;
	/**
	 * 1 selects the MediaStore loader and the "visible" image tag, 2 selects the database loader
	 * and the "hidden" tag; other values load nothing.
	 */
	private int albumType;
	private int lockScreenType;
	/**
	 * Posted by saveToLockScreen once its rows are written; the handler then finishes with
	 * RESULT_OK.
	 */
	private final int finishMessage = 0x21;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.visible_album_grid);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		gridView = (GridView) findViewById(R.id.visible_album_select_gridview);
		gridAdapter = new AlbumGridAdapter(this);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);
		// The adapter's scroll callbacks are empty, so this registration has no effect on loading.
		gridView.setOnScrollListener(gridAdapter);
		selectedCountText = (TextView) findViewById(R.id.visible_album_grid_selected_textveiw);
		selectedCountText.setText(getString(R.string.images_selected,
				String.valueOf(selectedCount)));

		bottomLayout = (RelativeLayout) findViewById(R.id.visible_album_grid_below_relativelayout);
		gridView.setOnItemClickListener(this);
		backButton = (Button) findViewById(R.id.visible_album_grid_back_btn);
		backButton.setOnClickListener(this);

		backText = (TextView) findViewById(R.id.select_visible_alblum_back_tv);
		backText.setOnClickListener(this);
		saveText = (TextView) findViewById(R.id.select_visible_alblum_save_tv);
		saveText.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.visible_album_name_textveiw);

		albumList = new ArrayList<VisibleAlbumData>();
		// Runs after all views are found because it hides or relabels some of them.
		initData();

	}

	private void initData() {
		Intent intent = getIntent();
		albumList = new ArrayList<VisibleAlbumData>();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			isChatBackground = bundle.getBoolean("isChatBg", false);
			isSingle = intent.getBooleanExtra("isSingle", false);
			lockScreenType = bundle.getInt("lockscrtype", 0);
		}

		// Multi-select mode hides the top back button; chat background mode hides the counter bar
		// and back text, and relabels save as cancel, which onClick treats as finishing with an
		// empty OK result.
		if (!isChatBackground) {
			backButton.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.GONE);
			backText.setVisibility(View.GONE);
			saveText.setText(getString(R.string.button_cancel));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lists are cleared and nulled and the shared ImageLoader cache is emptied to free
		// bitmaps.
		albumList.clear();
		albumList = null;
		selectedMap.clear();
		selectedMap = null;
		ImageLoader imageLoader = ImageLoader.getInstance(this);
		imageLoader.clearCache();
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Extras are read on every start, so the list is reloaded each time the activity becomes
		// visible again.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			albumPath = bundle.getString("data");
			bucketId = bundle.getString("ducketId");
			albumType = bundle.getInt("albumtype", 1);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(Media.BUCKET_DISPLAY_NAME).append("  = ?");
		// The title is the last "/" segment of the album path, e.g. "/sdcard/DCIM/Camera" gives
		// "Camera".
		String[] split = albumPath.split("/");
		String albumName = split[split.length - 1];
		titleText.setText(albumName);
		// 1: visible (media store) album, 2: hidden (encrypted) album
		if (albumType == 1) {
			loadFromMediaStore();
		} else if (albumType == 2) {
			loadFromDatabase();
		}

	}

	private void loadFromDatabase() {
		DatabaseManager manager = DatabaseManager.getInstance(this);
		SQLiteDatabase database = manager.getReadableDatabase();
		StringBuffer buffer = new StringBuffer();
		buffer.append("aId").append("  = ?");
		// Fetches rows of the album whose aId equals bucketId, newest _id first.
		Cursor albumCursor = database.query("albumdata", null,
				buffer.toString(), new String[] { bucketId }, null, null,
				"_id desc");

		albumList.clear();
		if (albumCursor != null) {
			albumCursor.moveToFirst();
			while (!albumCursor.isAfterLast()) {
				int msgId = albumCursor.getInt(albumCursor
						.getColumnIndex("msgId"));
				int type = albumCursor.getInt(albumCursor
						.getColumnIndex("videoFlag"));
				// Rows with a positive msgId or with videoFlag 1 are skipped; only the rest can
				// become grid items.
				if ((msgId > 0) || (type == 1)) {
					albumCursor.moveToNext();
				} else {
					VisibleAlbumData data = new VisibleAlbumData();
					int dbId = albumCursor.getInt(albumCursor
							.getColumnIndex("_id"));
					String path = albumCursor.getString(albumCursor
							.getColumnIndex("imageUrl"));
					data.id = dbId;
					// The stored path is converted with PathUtil.toAppPath before checking the
					// file; entries whose file is missing are dropped.
					data.url = PathUtil.toAppPath(path);
					data.title = "";
					data.folderName = "";
					File file = new File(data.url);
					if (file.exists()) {
						albumList.add(data);
					}
					albumCursor.moveToNext();
				}
			}
		}
		DatabaseManager.closeCursor(database, albumCursor);
		// An empty result posts nothing, so the adapter keeps no items and getCount returns 0.
		if (albumList.size() > 0) {
			Message msg = handler.obtainMessage();
			msg.what = 0x03;
			handler.sendMessage(msg);

		}

	}

	private void loadFromMediaStore() {
		// Images in the bucket, most recently modified first; the MediaStore _ID becomes the
		// selection key.
		Cursor cursor = this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				Media.BUCKET_ID + " = ?",
				new String[] { String.valueOf(bucketId) },
				Media.DATE_MODIFIED + " desc");
		albumList.clear();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			VisibleAlbumData data = new VisibleAlbumData();
			int thumbId = cursor.getInt(cursor.getColumnIndex(Media._ID));
			String uri = cursor.getString(cursor.getColumnIndex(Media.DATA));
			String title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
			String folderName = cursor.getString(cursor
					.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
			data.id = thumbId;
			data.url = uri;
			data.title = title;
			data.folderName = folderName;
			// Media rows whose file no longer exists on disk are left out of the grid.
			File file = new File(data.url);
			if (file.exists()) {
				albumList.add(data);
			}
			cursor.moveToNext();
		}

		cursor.close();
		if (albumList.size() > 0) {
			Message msg = handler.obtainMessage();
			msg.what = 0x03;
			handler.sendMessage(msg);

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The check overlay inside the tapped cell, shown or hidden as the selection toggles.
		ImageView cancelImage = (ImageView) ((RelativeLayout) view)
				.findViewById(R.id.select_grid_item_cancel_image);
		if (isChatBackground) {
			String chatBgPath = albumList.get(position).url;
			String destDir = StoragePaths.chatBackgroundDir;
			String tiString = String.valueOf(System.currentTimeMillis());
			File path = new File(destDir);
			if (!path.exists()) {
				path.mkdirs();
			}
			// The copy is named by the current time in milliseconds with a .dat suffix inside the
			// chat background folder.
			String destPath = destDir + tiString + ".dat";
			File file = new File(chatBgPath);
			File destFile = new File(destPath);
			Intent intent = new Intent();
			if (file.exists()) {
				try {
					Logger.log("VisibleAlbumGridActivity",
							"copy chat background pic file" + destPath);
					// Visible images are copied as they are; hidden ones are decrypted with the
					// current user id into the destination.
					if (albumType == 1) {
						FileUtil.copyFile(file, destFile);
					} else if (albumType == 2) {
						LocalCrypto crypto = new LocalCrypto();
						crypto.decryptFile(chatBgPath, destPath,
								AppDataManager.peekInstance().getCurrentUserId());
					}
					// The copy is reloaded scaled to the screen, rotated by its EXIF angle and
					// saved again; a second save goes to a name 10 ms later, and if it succeeds
					// the first file is deleted and destPath points to the new one.
					int rotate = BitmapUtil.readExifRotation(destPath);
					Bitmap cameraBitmap = BitmapUtil.loadSuitableBitmap(
							destPath, AppDataManager.screenWidth,
							AppDataManager.screenHeight);
					if (cameraBitmap != null) {
						Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(cameraBitmap, (float) rotate);
						BitmapUtils.saveBitmap(rotatedBitmap, destPath);
						String newPath = destDir
								+ String.valueOf(System.currentTimeMillis() + 10L)
								+ ".dat";
						boolean ret = BitmapUtils.saveBitmap(rotatedBitmap,
								newPath);

						if (ret) {
							File deleteFile = new File(destPath);
							deleteFile.delete();
							destPath = newPath;
						}
						PhotoUtil.recycleBitmap(cameraBitmap);
					}

					// For shared settings, the previous background file is deleted, total is reset
					// to 0 and the new path is stored in the user's RecordInfo.
					if (!isSingle) {
						final RecordInfo info = ChatPersonalSetDao
								.getChatPersonalSet(this, AppDataManager
										.peekInstance().getCurrentUserId());
						if (info.title != null
								&& new File(info.title).exists()) {
							FileUtil.deleteFile(new File(info.title));
						}
						info.total = 0;
						info.title = destPath;
						ChatPersonalSetDao.updateChatPersonalSet(info, this);
					} else {
						intent.putExtra("bgPath", destPath);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				ToastUtil.show(this, R.string.appearance_photo_break);
			}
			// The result is OK even when the source is missing or an IOException occurs; the
			// intent then carries no "bgPath".
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Multi-select needs the premium purchase; without it the tap opens the premium guide
			// instead.
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B3", this);
			} else {
				Integer imageId = albumList.get(position).id;
				// A second tap on a selected image removes it; the id, not the position,
				// identifies it.
				if (selectedMap.get(imageId) == null) {
					if (selectedMap.size() < maxSelection) {
						selectedMap.put(imageId, albumList.get(position));
						cancelImage.setVisibility(View.VISIBLE);
						selectedCount += 1;
						// On reaching the 32nd selection the label shows the limit message in red
						// instead of the count.
						if (selectedMap.size() == maxSelection) {
							selectedCountText
									.setText(R.string.appearance_image_max);
							selectedCountText.setTextColor(getResources()
									.getColorStateList(R.color.text_red));
						} else {
							selectedCountText.setText(getString(
									R.string.images_selected,
									String.valueOf(selectedCount)));
							selectedCountText.setTextColor(getResources()
									.getColorStateList(R.color.text_white));
						}

					}
				} else {
					selectedMap.remove(imageId);
					cancelImage.setVisibility(View.GONE);
					selectedCount -= 1;
					selectedCountText.setText(getString(
							R.string.images_selected,
							String.valueOf(selectedCount)));
					selectedCountText.setTextColor(getResources()
							.getColorStateList(R.color.text_white));
				}
			}
		}
	}

	/**
	 * Created on the UI thread, so worker threads post here to touch views and lists.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0x03:
				// Binds the same albumList reference, so later changes to that list reach the
				// adapter.
				gridAdapter.setItems(albumList);
				gridAdapter.notifyDataSetChanged();
				break;
			case 0x05:
				Logger.log("VisibleAlbumGridActivity", "index:" + progressIndex
						+ ",max的值:" + maxSelection);
				// Messages arriving after a cancel are dropped so the dialog and counters stay
				// reset.
				if (!saveCancelled) {
					break;
				}
				// Completion fires on the last item: with selectedCount 3, indexes 0 and 1 pass,
				// and at index 2 the condition 2 >= 2 holds.
				if (progressIndex >= selectedCount - 1) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					saveCancelled = false;
					progressIndex = 0;
					selectedMap.clear();
					selectedCount = 0;
					Bundle bundle = new Bundle();
					Intent intent = new Intent(VisibleAlbumGridActivity.this,
							VisibleAlbumListActivity.class);
					bundle.putParcelableArrayList("datas", selectedItems);
					ArrayList<VisibleAlbumData> datas = selectedItems;
					// albumList now holds the copied items, whose url is the lock screen path and
					// title the timestamp, which saveToLockScreen reads.
					albumList.clear();
					albumList.addAll(datas);
					if (!isChatBackground) {
						saveToLockScreen();
					}
				}
				// Also runs after completion, leaving progressIndex at 1.
				progressIndex += 1;

				if (progressDialog != null) {
					progressBar.setProgress(progressIndex);
				}

				break;
			// Sent for a missing source file; the worker follows it with 0x05 so the item still
			// counts toward completion.
			case 0x06:
				Toast.makeText(VisibleAlbumGridActivity.this,
						R.string.image_fails, Toast.LENGTH_SHORT).show();
				break;
			case finishMessage:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Filled by the worker thread from selectedMap and read by the handler when the save
	 * completes.
	 */
	public ArrayList<VisibleAlbumData> selectedItems;

	@Override
	public void onClick(View v) {
		// Taps that come too quickly after the previous one are dropped.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.visible_album_grid_back_btn:
			finish();
			break;
		case R.id.select_visible_alblum_back_tv:

			finish();
			break;
		case R.id.select_visible_alblum_save_tv:
			if (isChatBackground) {
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				ContentResolver resolver = this.getContentResolver();
				// With nothing selected, save just closes the activity.
				if (selectedMap.size() > 0) {
					saveCancelled = true;
					String progressMsg = getString(R.string.appearance_copy_image);
					progressDialog = new MessageDialog(
							VisibleAlbumGridActivity.this, true);
					progressDialog
							.setTitle(R.string.select_album_dialog_move_photos);
					progressDialog.setMessage(progressMsg);
					progressBar = progressDialog.showProgressBar();
					progressDialog.setCanceledOnTouchOutside(false);
					// One progress step per selected image.
					progressBar.setMax(selectedMap.size());
					progressDialog.setSinglePositiveButton(R.string.cancel,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Clearing saveCancelled makes the worker stop before its next
									// item and the handler ignore pending progress messages.
									saveCancelled = false;
									progressDialog.dismiss();
									progressDialog = null;
									progressIndex = 0;
									selectedMap.clear();
									selectedCount = 0;
									selectedCountText.setText(getString(
											R.string.images_selected,
											String.valueOf(selectedCount)));
									gridAdapter.notifyDataSetChanged();
								}
							});
					progressDialog.show();
					// copy the selected images into the lock screen folder off the UI thread
					new Thread() {
						@Override
						public void run() {
							StringBuffer buffer = new StringBuffer();
							buffer.append(Images.Thumbnails.IMAGE_ID).append(
									"  = ?");

							StringBuffer imageBuffer = new StringBuffer();
							imageBuffer.append(Thumbnails._ID).append("  = ?");
							// Items are snapshotted from selectedMap first, so the copy loop
							// iterates a separate list.
							selectedItems = new ArrayList<VisibleAlbumData>();
							Set<Map.Entry<Integer, Object>> set = selectedMap
									.entrySet();
							for (Iterator<Map.Entry<Integer, Object>> it = set
									.iterator(); it.hasNext();) {
								Map.Entry<Integer, Object> entry = it.next();
								VisibleAlbumData data = (VisibleAlbumData) entry
										.getValue();
								selectedItems.add(data);
							}

							for (VisibleAlbumData data : selectedItems) {
								// Checked before each item, so a cancel stops the run between
								// files.
								if (saveCancelled) {
									String sourcePath = data.url;
									String tiString = String.valueOf(System
											.currentTimeMillis());
									String destDir = StoragePaths.lockScreenDir;
									File dir = new File(destDir);
									if (!dir.exists()) {
										dir.mkdirs();
									}

									// Each copy gets a timestamp name with a .dat suffix inside
									// the lock screen folder.
									String destPath = destDir + tiString
											+ ".dat";
									File scrFile = new File(sourcePath);
									File destFile = new File(destPath);
									if (scrFile.exists()) {
										try {
											Logger.log("VisibleAlbumGridActivity",
													"copy lockscreen pic file"
															+ destPath);
											FileUtil.copyFile(scrFile, destFile);
										} catch (IOException e) {
											// A failed copy is only printed; the item still gets
											// the new url and counts as processed.
											e.printStackTrace();
										}
										// The timestamp is kept in title and later stored as the
										// lock screen entry's thumbPath.
										data.title = tiString;
										data.url = destPath;

										handler.obtainMessage(0x05)
												.sendToTarget();
									} else {
										handler.obtainMessage(0x06)
												.sendToTarget();
										handler.obtainMessage(0x05)
												.sendToTarget();
									}

								} else {
									break;
								}
							}

						}
					}.start();

				} else {
					finish();
				}

			}
			break;
		default:
			break;
		}
	}

	private void saveToLockScreen() {
		new Thread() {
			public void run() {
				// Only the first call writes rows; later calls go straight to posting the finish
				// message.
				if (firstLoad) {
					firstLoad = false;
					if (albumList.size() > 0) {
						// Existing lock screen rows and files are removed only when there are new
						// images to replace them.
						clearOldLockScreenFiles();
					}
					for (int i = 0; i < albumList.size(); i++) {
						VisibleAlbumData visAlbum = albumList.get(i);
						LockScreenData lockdata = new LockScreenData();
						// Entries are stored with width 2, which clearOldLockScreenFiles treats as
						// a file to delete on the next replace.
						lockdata.width = 2;
						lockdata.thumbPath = visAlbum.title;
						lockdata.imagePath = visAlbum.url;
						LockScreenTable.saveLockScreenImage(lockdata,
								VisibleAlbumGridActivity.this);
					}
				}

				// Posted even when no rows were written, so the activity always closes after a
				// save.
				handler.obtainMessage(finishMessage).sendToTarget();
			}

		}.start();
	}

	private void clearOldLockScreenFiles() {
		// Rows are read before the table is cleared so their file paths are still known.
		ArrayList<LockScreenData> vector = LockScreenTable
				.getLockScreenImages(this);

		LockScreenTable.clearLockScreenImages(this);

		for (LockScreenData lockData : vector) {
			// Only entries with width 2 or 4 have their image files deleted; others are just
			// dropped from the table.
			if (lockData.width == 2) {
				FileUtil.deleteFile(new File(lockData.imagePath));
			} else if (lockData.width == 4) {
				FileUtil.deleteFile(new File(lockData.imagePath));
			}
		}
	}

	/**
	 * Grid adapter over the album list; it also reads selectedMap so recycled cells show the right
	 * check state.
	 */
	class AlbumGridAdapter extends BaseAdapter implements OnScrollListener {
		private ArrayList<VisibleAlbumData> items;
		private Context context;

		public AlbumGridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Zero until the handler calls setItems after a load.
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);

		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; selection uses VisibleAlbumData.id instead.
			return position;
		}

		public void setItems(ArrayList<VisibleAlbumData> datas) {
			this.items = datas;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			String url = null;
			int defaultImage = R.drawable.nophoto;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.select_grid_item, null);
				viewHolder.checkImage = (ImageView) convertView
						.findViewById(R.id.select_grid_item_cancel_image);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.select_grid_item_image);
				RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) viewHolder.image
						.getLayoutParams();

				// Cells are square, a third of the screen width minus 5 pixels.
				layoutParams.width = screenWidth / 3 - 5;
				layoutParams.height = screenWidth / 3 - 5;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			VisibleAlbumData data = null;
			// Reads albumList directly, which is the same list passed to setItems.
			if (albumList != null && albumList.size() > 0) {
				data = albumList.get(position);
			}
			// The tag tells ImageLoader whether the file is a hidden album image or a plain
			// visible one.
			if (albumType == 2) {
				url = data.url;
				ImageLoader.getInstance(context).loadImage(viewHolder.image,
						url, "hidden", defaultImage);
			} else if (albumType == 1) {
				url = data.url;
				ImageLoader.getInstance(context).loadImage(viewHolder.image,
						url, "visible", defaultImage);
			}
			// Tags the view with the url it was asked to show.
			viewHolder.image.setTag(url);
			// Set from selectedMap on every bind so recycled cells do not keep another image's
			// check mark.
			if (selectedMap.get(items.get(position).id) == null) {
				viewHolder.checkImage.setVisibility(View.GONE);
			} else {
				viewHolder.checkImage.setVisibility(View.VISIBLE);
			}
			return convertView;

		}

		public class ViewHolder {
			ImageView image;
			ImageView checkImage;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}

}
