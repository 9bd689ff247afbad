/*
 * Lets the user pick a destination hidden album for the photos or videos passed in through the
 * launching intent, then moves or imports them there and returns a result to the screen named by
 * backTag. onStart reads the extras and fills albumList from the image or video album query,
 * chosen by the first item's order, and the inner adapter renders that list. A tap in onItemClick
 * either reassigns each item's album in a background loop (hidden2hidden) or copies the first
 * item's files into the hidden directories and inserts a new record (receive2hidden, chat2hidden).
 * Worker threads report through messageHandler, which drives the progress bar and ends in
 * returnToTarget, and the cancelled flag is shared between the dialog button and the workers.
 */
package ws.cysano.im.ui.albums;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SelectAlbumActivity extends BaseActivity implements
		OnItemClickListener {
	public String logTag4 = "SelectAlbumActivity";
	private Button completeButton;
	private ListView listView;
	/**
	 * One map per selectable album with keys id, orderId, name, imageUrl and count, filled by
	 * buildAlbumList; it stays null when the query returns no rows.
	 */
	private ArrayList<Map<String, Object>> albumList;
	private AlbumListAdapter adapter = null;
	private Cursor cursor;
	private MessageDialog dialog;
	private ProgressDialog progressDialog = null;
	/**
	 * Items to move, from the "datas" extra; the order of the first item (0 photo, 1 video)
	 * decides the album query, the icons and the messages for the whole batch.
	 */
	private ArrayList<AlbumData> albumDatas; // 照片数据
	/**
	 * Source album id, used to leave that album out of the list and to block a move onto itself.
	 */
	private String albumId;
	/**
	 * Either hidden2hidden, receive2hidden or chat2hidden; onItemClick does nothing for any other
	 * value.
	 */
	private String moveType;
	private String backTag;
	private int ownerId;
	/**
	 * Despite its name this is the run flag: a worker loop keeps going only while it is true, and
	 * the cancel button sets it false to stop the move.
	 */
	private boolean cancelled = false; // 控制线程的执行
	/**
	 * Number of progress messages handled so far; reset to 0 when a batch ends or is cancelled.
	 */
	private int progressCount = 0; // progressBar数
	/**
	 * Set to the batch size before a move starts, so the handler can detect the last item.
	 */
	private int progressMax = 100; // progressBar的最大值
	/**
	 * Items whose file existed and whose album was reassigned; returned to the caller as
	 * "templist".
	 */
	private ArrayList<AlbumData> movedPhotos = new ArrayList<AlbumData>();
	private ArrayList<VisibleAlbumData> visibleAlbums = new ArrayList<VisibleAlbumData>();
	/**
	 * Items that could not be moved or imported; its size picks the result code and the toast in
	 * returnToTarget.
	 */
	public ArrayList<AlbumData> failedPhotos = new ArrayList<AlbumData>();
	public int displayWidth;// 屏幕宽度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectalbum);
		WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		// Screen width in pixels, read once when the activity is created.
		displayWidth = d.getWidth();
		completeButton = (Button) this.findViewById(R.id.selectalbum_complete_btn);
		completeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectAlbumActivity.this.finish();
			}
		});

		listView = (ListView) this.findViewById(R.id.albums_hidden_listview);
		listView.setOnItemClickListener(this);
		AppDataManager appDataManager = AppDataManager.getInstance(this);
		// The current user id becomes the owner filter for both album queries.
		ownerId = appDataManager.getCurrentUserId();
	}

	/**
	 * The extras are read on every start, but the album list is built only once, because albumList
	 * is checked for null before querying.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			albumId = extras.getString("albumId");
			moveType = extras.getString("moveType");
			backTag = extras.getString("backTag");
			// 获取移动过来的照片或视频
			albumDatas = extras.getParcelableArrayList("datas");
		}

		if (albumList == null) {
			// order 0 means photos, so image albums are listed; a null albumDatas or a video item
			// falls through to the video query.
			if (albumDatas != null && albumDatas.get(0).order == 0) {
				cursor = AlbumDao.queryImageAlbums(
						"1",
						String.valueOf(ownerId),
						this.getApplicationContext());
			} else {
				cursor = AlbumDao.queryVideoAlbums(
						"4",
						String.valueOf(ownerId),
						this.getApplicationContext());
			}

			if (cursor != null) {
				// buildAlbumList walks the cursor with do/while, so it must be entered only when
				// the cursor already sits on its first row.
				if (cursor.moveToFirst()) {
					albumList = buildAlbumList(cursor);
				}
				cursor.close();
			}
		}

		// A new adapter is attached on every start and reads albumList directly, so it shows
		// whatever list exists at that moment.
		adapter = new AlbumListAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed first.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// Thumbnails cached by the shared loader are dropped once this screen is gone.
		ImageLoader imageLoader = ImageLoader.getInstance(this);
		imageLoader.clearCache();
		System.gc();
	}

	/**
	 * Renders one row per album map; getCount and getView read albumList from the outer activity
	 * rather than from the list stored in the ArrayAdapter.
	 */
	class AlbumListAdapter extends ArrayAdapter<Map<String, Object>>
			implements OnScrollListener {
		Context context;

		final SelectAlbumActivity activity;

		/**
		 * A null or empty albumList yields zero rows, so getView is never asked for a position in
		 * that case.
		 */
		@Override
		public int getCount() {
			if (activity.albumList != null && activity.albumList.size() > 0)
				return activity.albumList.size();
			else
				return 0;
		}

		AlbumListAdapter() {
			super(SelectAlbumActivity.this, R.layout.photo_list_item1,
					SelectAlbumActivity.this.albumList);
			activity = SelectAlbumActivity.this;
			context = SelectAlbumActivity.this;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view's tag, so every field is set
		 * again on each call, including layout params and the frame background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.photo_list_item1, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.photo_list_item_name);
				holder.countView = (TextView) convertView.findViewById(R.id.photo_list_item_number2);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.photo_list_item_pic);
				holder.thumbFrame = (RelativeLayout) convertView.findViewById(R.id.photo_list_item_pic_frame);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(activity.albumList.get(position).get("name")
					.toString());
			// Names longer than 15 display units get a fixed 265-pixel width with an end ellipsis
			// so the count in parentheses still fits; shorter names wrap their content.
			int nameLenth = StringUtil
					.getDisplayLength(activity.albumList.get(position)
							.get("name").toString());
			if (nameLenth > 15) {
				LayoutParams lp = new LayoutParams(265, LayoutParams.WRAP_CONTENT);
				holder.nameView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				lp.setMargins(5, 0, 0, 0);
				holder.nameView.setLayoutParams(lp);
				holder.countView.setText("("+ activity.albumList.get(position).get("count")+ ")");
			} else {
				LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(5, 0, 0, 0);
				holder.nameView.setLayoutParams(lp2);
				holder.countView.setText("("+ activity.albumList.get(position).get("count")+ ")");
			}

			// The path is set as the image view's tag before the asynchronous load is requested;
			// an empty path hides the image and shows a placeholder frame.
			String fieldValue = (String) activity.albumList.get(position).get(
					"imageUrl");
			holder.thumbView.setTag(fieldValue);
			// 如果相册有图片则加载，没图片则不加载
			if (fieldValue != null && !"".equals(fieldValue)) {
				Logger.log(activity.logTag4, "getview异步加载图片的路径：：" + fieldValue);

				ImageLoader imageLoader = ImageLoader.getInstance(context);
				imageLoader.loadImage(holder.thumbView, fieldValue, "hidden", R.drawable.nophoto);
				holder.thumbView.setVisibility(View.VISIBLE);
				holder.thumbFrame.setBackgroundResource(0);
			} else {
				holder.thumbView.setVisibility(View.GONE);
				// The placeholder depends on the first moved item, not on the album, so every
				// empty album in one list gets the same icon.
				if (albumDatas.get(0).order == 1) { // order为0和1分别表示照片相册和视频相册
					holder.thumbFrame.setBackgroundResource(R.drawable.hidden_no_video);
				} else {
					holder.thumbFrame.setBackgroundResource(R.drawable.hidden_no_album);
				}
			}

			return convertView;
		}

		/**
		 * Both scroll callbacks are empty.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		class ViewHolder {
			public TextView nameView;
			public TextView countView;
			public ImageView thumbView;
			public RelativeLayout thumbFrame;
		}

	}

	/**
	 * Created with the activity on the main thread, so messages posted by the worker threads are
	 * handled on the UI thread.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Dismisses progressDialog if it is showing.
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Sent once per item by the hidden2hidden loop, with the album name as obj. The
			// message that finds progressCount at progressMax minus 1 is the last one: with 3
			// items, the first two raise the count to 1 and 2, and the third sees 2 >= 2 and
			// finishes.
			case 5:// 批量移动进度设置
				if (progressCount >= progressMax - 1) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					cancelled = false;
					progressCount = 0;

					String albumName = (String) msg.obj;
					String messageString = "";
					if (albumDatas.get(0).order == 0) {
						messageString = getString(R.string.photo_move_to,
								albumName);
						// Photo moves register the manager's receivers while video moves
						// unregister them, after the result text is chosen.
						AppDataManager.peekInstance().registerReceivers();
					} else {
						messageString = getString(R.string.video_move_to,
								albumName);
						AppDataManager.peekInstance().unregisterReceivers();
					}
					final MessageDialog messageDialog = new MessageDialog(
							SelectAlbumActivity.this);
					messageDialog.setTitle(R.string.info);
					messageDialog.setMessage(messageString);
					messageDialog.setSinglePositiveButton(R.string.ok,
							new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (messageDialog != null
									&& messageDialog.isShowing()) {
								messageDialog.dismiss();
							}
							// The result dialog leads back to the caller only when the user
							// confirms it.
							returnToTarget(backTag);
						}
					});
					messageDialog.show();
					break;
				}

				progressCount++;
				if (progressBar != null) {
					progressBar.setProgress(progressCount);
				}
				break;
			// Same counting as case 5, but on the last item it returns to the caller at once,
			// without a result dialog.
			case 6:// 批量移动进度设置
				if (progressCount >= progressMax - 1) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					cancelled = false;
					progressCount = 0;
					returnToTarget(backTag);
					break;
				}

				progressCount++;
				if (progressBar != null) {
					progressBar.setProgress(progressCount);
				}
				break;
			// Sent by the import worker whether the copy succeeded or not; failures are already
			// recorded in failedPhotos.
			case 7:// 导入照片后返回
				returnToTarget(backTag);
				break;
			}
		}
	};
	/**
	 * Progress bar inside the move dialog, set in onItemClick and advanced by the handler.
	 */
	public ProgressBar progressBar;

	/**
	 * Sets the result and finishes for the four known tags; backTag must be non-null, and an
	 * unmatched tag leaves the activity open with no result set.
	 */
	private void returnToTarget(String backTag) {
		if (backTag.equals("AlbumDataListActivity")) {
			Intent intent = new Intent(this, AlbumDataListActivity.class);
			intent.putExtra("dropboxtype", 1);
			// Only a hidden-to-hidden move sends the moved items back to the album list screen.
			if (moveType.equals("hidden2hidden")) {
				intent.putParcelableArrayListExtra("templist", movedPhotos);
			}
			if (failedPhotos.size() > 0) {
				Toast.makeText(
						this,
						this.getString(R.string.break_photos,
								String.valueOf(failedPhotos.size())), Toast.LENGTH_SHORT).show();
			}

			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else if (backTag.equals("SinglePhotoActivity1")) {
			Intent intent = new Intent(this, SinglePhotoActivity1.class);
			if (failedPhotos.size() > 0) {
				Toast.makeText(
						this,
						this.getString(R.string.break_photos,
								String.valueOf(failedPhotos.size())), Toast.LENGTH_SHORT).show();
				this.setResult(Activity.RESULT_CANCELED, intent);
			} else {
				this.setResult(Activity.RESULT_OK, intent);
			}
			this.finish();
		} else if (backTag.equals("SelectPhotosActivity")) {
			Intent intent = new Intent(this, SelectPhotosActivity.class);
			intent.putParcelableArrayListExtra("templist", movedPhotos);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else if (backTag.equals("ChatSinglePhotoActivity")) {
			Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
			if (failedPhotos.size() == 0) {
				this.setResult(Activity.RESULT_OK, intent);
			} else {// 隐藏一部分成功
				this.setResult(Activity.RESULT_CANCELED, intent);
			}
			this.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The id comes from the album map, so it is compared with albumId as a string.
		String itemId = String.valueOf(albumList.get(position).get("id"));

		// 将相册中移动，不包括相同相册之间移
		if (moveType.equals("hidden2hidden")) {
			// The source album is already left out of the list; this check guards the move a
			// second time.
			if (!itemId.equals(albumId)) {
				final String albumName = albumList.get(position).get("name").toString();
				String messageString = "";
				String titleString = "";
				if (albumDatas.get(0).order == 0) { // order为0和1分别表示照片相册和视频相册
					messageString = getResources().getString(R.string.moving_photos_to_album, albumName);
					titleString = getResources().getString(R.string.select_album_dialog_move_photos);
				} else {
					messageString = getResources().getString(R.string.moving_videos_to_album,albumName);
					titleString = getResources().getString(R.string.select_album_dialog_move_videos);
				}

				// Must be true before the worker starts, or its loop breaks on the first item.
				cancelled = true;

				dialog = new MessageDialog(this, true);
				dialog.setTitleText(titleString);
				dialog.setMessage(messageString);
				progressBar = dialog.showProgressBar();

				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false); // 禁止退出

				// One progress step per item, so the bar's maximum equals the batch size.
				progressMax = albumDatas.size();
				progressBar.setMax(progressMax);
				// The dialog's only button cancels: clearing the flag stops the worker at its next
				// item, and the caller gets whatever was moved so far.
				dialog.setSinglePositiveButton(R.string.cancel,
						new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelled = false;
						progressCount = 0;
						returnToTarget(backTag);
					}
				});
				dialog.show();

				final String itemIdTemp = itemId;
				new Thread() {
					@Override
					public void run() {
						// Runs off the UI thread; each item is checked against the flag before any
						// work, so a cancel takes effect between items.
						for (AlbumData data : albumDatas) {
							if (cancelled) {
								File photoFile;
								// A photo is located by its title path and a video by its
								// thumbnail path; only the file's existence decides success.
								if (data.order == 0) {
									final String photoPath = data.title;
									photoFile = new File(photoPath);
								} else {
									final String videoPath = data.thumbnail;
									photoFile = new File(videoPath);
								}

								if (photoFile.exists()) {
									movedPhotos.add(data);
									// The move changes only the album assignment in the database;
									// no file is copied.
									AlbumDataDao.reassignAlbumAuthority(
											itemIdTemp, String.valueOf(data.albumId),
											SelectAlbumActivity.this);
								} else {
									failedPhotos.add(data);
								}
								// Posted for failed items as well, so the progress count reaches
								// the batch size and the handler can finish.
								messageHandler.obtainMessage(5, albumName).sendToTarget();
							} else {
								break;
							}
						}
					}
				}.start();
			}
		} else if (moveType.equals("receive2hidden")
				|| moveType.equals("chat2hidden")) {
			// Imports only the first item of albumDatas into the tapped album.
			new Thread() {
				@Override
				public void run() {
					// A second tap while an import is running sees the flag already set and
					// returns without starting another copy.
					if (cancelled) {
						return;
					}
					AlbumData data = albumDatas.get(0);
					AlbumData newAlbumData = new AlbumData();
					cancelled = true;

					try {
						File originFile = null;
						File destinyFile = null;
						File originFile2 = null;
						File destinyFile2 = null;
						File thumbOriginFile = null;
						File thumbDestinyFile = null;
						String destinyPicPath2 = null;
						// Cleared so that returnToTarget sees only the outcome of this import.
						failedPhotos.clear();
						// One millisecond timestamp names every destination file of this import,
						// so the image, thumbnail and second thumbnail share a base name.
						String timestamp = String.valueOf(System
								.currentTimeMillis());
						if (data.order == 0) { // order为0和1分别表示照片相册和视频相册
							String originPicPath = data.title;
							originFile = new File(originPicPath);
							String destinyPicPath = StoragePaths.hiddenImagesDir
									+ timestamp + ".dat";
							destinyFile = new File(destinyPicPath);
							// The thumbnail sits beside the full image with "fcompress" replaced
							// by "scompress", e.g. .../fcompress/a.dat gives .../scompress/a.dat,
							// and the second thumbnail is .../scompress/a_2.dat.
							String thumbOriginPicPath = originPicPath.replace(
									"fcompress", "scompress");
							thumbOriginFile = new File(thumbOriginPicPath);
							String thumbDestinyPicPath = StoragePaths.hiddenThumbnailsDir
									+ timestamp + ".dat";
							thumbDestinyFile = new File(thumbDestinyPicPath);
							destinyPicPath2 = StoragePaths.hiddenThumbnailsDir
									+ timestamp + "_2.dat";
							originFile2 = new File(thumbOriginFile.getAbsolutePath().replace(
									".dat", "_2.dat"));
							destinyFile2 = new File(destinyPicPath2);

							// The tapped album id is stored as type; position 1 here and 4 for
							// videos match the values passed to the album queries in onStart.
							newAlbumData.type = Integer.parseInt(itemId);
							newAlbumData.title = destinyPicPath;
							newAlbumData.count = 0;
							newAlbumData.position = 1;
							newAlbumData.flags = 0;
							newAlbumData.order = 0;
							newAlbumData.visible = AppDataManager.peekInstance()
									.getCurrentUserId();
						} else {
							String originVideoPath = data.thumbnail;
							originFile = new File(originVideoPath);
							String destinyVideoPath = StoragePaths.hiddenVideoDir
									+ timestamp + ".dat";
							destinyFile = new File(destinyVideoPath);
							// Only the first "videos" in the path is replaced to find the video
							// thumbnail.
							String thumbOriginVideoPath = originVideoPath
									.replaceFirst("videos", "videothumb");
							thumbOriginFile = new File(thumbOriginVideoPath);
							String thumbDestinyVideoPath = StoragePaths.hiddenVideoThumbnailsDir
									+ timestamp + ".dat";
							thumbDestinyFile = new File(thumbDestinyVideoPath);

							newAlbumData.type = Integer.parseInt(itemId);
							newAlbumData.thumbnail = destinyVideoPath;
							newAlbumData.count = 0;
							newAlbumData.position = 4;
							newAlbumData.flags = 0;
							newAlbumData.order = 1;
							newAlbumData.name = data.name;
							newAlbumData.visible = AppDataManager.peekInstance()
									.getCurrentUserId();
						}
						// Any copy or insert failure lands in the catch block, which records the
						// partly filled record as failed.
						FileUtil.copyFile(originFile, destinyFile);
						FileUtil.copyFile(thumbOriginFile, thumbDestinyFile);
						// For photos the second thumbnail is created from the full image when it
						// is missing, then copied like the others.
						if (data.order == 0) {
							if (destinyFile2 != null) {
								// 缩略图不存在时先从大图生成
								if (!originFile2.exists())
									writeThumbnailFile(originFile
											.getAbsolutePath(), AppDataManager
											.peekInstance().getCurrentUserId());
								FileUtil.copyFile(originFile2, destinyFile2);
							}
						}
						// The record is inserted only after every file copy succeeded.
						AlbumDataDao.insertAlbum(newAlbumData,
								SelectAlbumActivity.this);
					} catch (Exception e) {
						failedPhotos.add(newAlbumData);
						e.printStackTrace();
						Logger.log(logTag4, "save failed with:" + e.getMessage());
					}
					// Sent on both success and failure so the screen always closes.
					messageHandler.obtainMessage(7).sendToTarget();
				}
			}.start();
		}
	}

	/**
	 * Decrypts the full image to a temporary file, decodes a downsampled bitmap, rotates it by its
	 * EXIF angle and saves it encrypted as the "_2" thumbnail.
	 */
	private void writeThumbnailFile(String originFilePath2, int userId) {
		// The decrypted copy is written beside the source under "original" and deleted once the
		// thumbnail work ends, whether or not it succeeds.
		final String picPathTemp = originFilePath2
				.replace("fcompress", "original");
		LocalCrypto localCrypto = new LocalCrypto();
		localCrypto.decryptFile(originFilePath2, picPathTemp, userId);

		WindowManager wm = (WindowManager) AppDataManager.peekInstance()
				.getContext().getSystemService(Context.WINDOW_SERVICE);
		// The shorter screen side is used, so portrait and landscape give the same size.
		int widthORheight = 0;
		if (wm.getDefaultDisplay().getWidth() > wm.getDefaultDisplay()
				.getHeight()) {
			widthORheight = wm.getDefaultDisplay().getHeight();
		} else {
			widthORheight = wm.getDefaultDisplay().getWidth();
		}
		// E.g. a 720x1280 screen gives 720 / 4 - 5 = 175 pixels.
		int thumbnailWidth = widthORheight / 4 - 5;

		// 判断照片方向
		int rotate = BitmapUtil.readExifRotation(picPathTemp);
		// The first decode reads only the image dimensions, which the sample size needs; a missing
		// temporary file ends the method with no thumbnail written.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(new FileInputStream(picPathTemp), null,
					opts);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			new File(picPathTemp).delete();
			return;
		}

		// 缩略图
		if (thumbnailWidth > 0 && opts.outWidth > 0) {
			// The target height keeps the aspect ratio: a 4000x3000 image with width 175 asks for
			// 175 * 3000 / 4000 = 131, with the product taken before the division.
			opts.inSampleSize = BitmapUtil.calculateSampleSize(opts.outWidth,
					opts.outHeight, thumbnailWidth, thumbnailWidth
							* opts.outHeight / opts.outWidth);
		} else {
			// A failed bounds decode reports a width of 0, so no downsampling is asked for.
			opts.inSampleSize = 1;
		}
		// The second pass decodes real pixels with the chosen sample size.
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;

		try {
			Bitmap bmp = BitmapUtils.rotateBitmap(BitmapFactory.decodeStream(
					new FileInputStream(picPathTemp), null, opts), (float) rotate);
			byte[] thumbnailDate = BitmapUtil.compressToJpeg(bmp);
			// For a path such as .../original/a.dat this gives .../scompress/a_2.dat, the file the
			// caller copies next.
			String destPicPath2 = picPathTemp.replaceFirst("original",
					"scompress").replace(".dat", "_2.dat");
			Logger.log(logTag4, "cloudRestore chat image produce:"
					+ destPicPath2);
			// The thumbnail is encrypted with the user id passed in, not with the current user
			// looked up again.
			localCrypto.saveEncryptedThumb(thumbnailDate, destPicPath2,
					String.valueOf(userId));
			BitmapUtils.recycleBitmap(bmp);

			// 删除解密出的临时文件
			File originalFscompress = new File(picPathTemp);
			originalFscompress.delete();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(logTag4, "writeThumb2PicFile error");
			new File(picPathTemp).delete();
		}
	}

	/**
	 * Turns the album cursor into row maps; the caller must have moved the cursor to its first
	 * row.
	 */
	private ArrayList<Map<String, Object>> buildAlbumList(Cursor c) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		LocalCrypto localCrypto = new LocalCrypto();
		// A continue inside this do/while still reaches moveToNext, so skipping the source album
		// does not stop the loop.
		do {
			int id = c.getInt(0);
			// 将本相册排除，不包括这一相册
			if (moveType.equals("hidden2hidden")) {
				if (id == Integer.parseInt(albumId)) {
					continue;
				}
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("orderId", c.getInt(1));
			// Album names are stored encrypted and are decrypted with the current user's id.
			String name = localCrypto.decryptText(c.getString(2), AppDataManager.peekInstance().getCurrentUserId());
			// When column 5 is 1, the stored default names are replaced by their localized
			// strings; other names are kept as stored.
			if (c.getInt(5) == 1) {
				if (name.equals("Default Album")) { // 判断是否是默认相册
					name = getResources().getString(R.string.default_album);
				} else if (name.equals("Default Video Album")) { // 判断是否是默认视频相册
					name = getResources().getString(R.string.default_video);
				}
			}
			map.put("name", name);
			// Column 3 holds the cover image path, converted to an app path for the image loader.
			map.put("imageUrl", PathUtil.toAppPath(c.getString(3)));
			map.put("count", c.getInt(4));
			list.add(map);
		} while (c.moveToNext());
		return list;
	}

}
