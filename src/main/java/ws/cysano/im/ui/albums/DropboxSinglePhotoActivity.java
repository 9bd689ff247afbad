/*
 * Downloads one Dropbox file to a timestamped path under the images directory and shows it full
 * size. From this screen the user can delete the file on Dropbox or store an encrypted copy in the
 * hidden album. onCreate shows a loading dialog through message 1, reads the PrivateDocData and
 * the current Dropbox folder from the intent, and queues a DropboxDownloadTask that reports back
 * to this activity. onComplete posts message 2, which decodes the file into the ImageView. Delete
 * and save report through messages 3 and 4, which show a toast and finish. Callbacks post to the
 * handler, which runs each message on the thread that created the activity.
 */
package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.vault.doc.DeleteFilesTask;
import ws.cysano.im.ui.vault.doc.DropboxDownloadTask;
import ws.cysano.im.ui.vault.doc.DropboxHelper;
import ws.cysano.im.ui.vault.doc.TransferManager;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Shows a single photo from Dropbox and lets it be deleted or saved into the hidden album.
 */
public class DropboxSinglePhotoActivity extends BaseActivity implements View.OnClickListener, DropboxHelper.DropboxLoadListener {
	private Button backButton;

	private Button deleteButton;
	private TextView nameText;

	private RelativeLayout topLayout;
	/**
	 * Set by initScreenSize; thumbnails are sized from shortSide / 4 - 5, so a 1080-pixel short
	 * side gives 265.
	 */
	public int shortSide;
	public int longSide;

	private Button downloadButton;

	private PrivateDocData docData;
	private ImageView photoView;
	private String photoPath;
	/**
	 * Always 1 for the image download; onDestroy uses it as the id when cancelling.
	 */
	private int taskType;
	private DropboxAPI<AndroidAuthSession> dropboxApi;
	/**
	 * The Dropbox folder handed to DeleteFilesTask together with the file path.
	 */
	private String dropboxPath;
	private LoadingDialog loadingDialog;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					if (loadingDialog != null) {
						loadingDialog.show();
						loadingDialog.setCancelable(true);
					}
					// closes the dialog after one minute per megabyte, between 1 and 5 minutes
					new Thread() {
						@Override
						public void run() {
							// Integer division rounds the size down to whole megabytes, and the
							// result is clamped to 1 to 5 minutes. For example, 200 KB gives 0 and
							// becomes 1 minute, 3.5 MB gives 3, and 20 MB becomes 5.
							int minutes = (int) (docData.size / 1048576L);
							if (minutes < 1) {
								minutes = 1;
							}
							if (minutes > 5) {
								minutes = 5;
							}
							// The wait is made of one-second sleeps; an interrupt is only logged,
							// and the loop continues.
							for (int second = 0; second < minutes * 60; second++) {
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						}
					}.start();
					break;
				case 2:
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// If decoding fails, the dialog is still dismissed and the view stays empty.
					Bitmap bitmap = BitmapUtils.decodeSampledFile(photoPath, 0, 0);
					if (bitmap != null) {
						BitmapDrawable drawable = new BitmapDrawable(bitmap);
						photoView.setImageDrawable(drawable);
					}
					break;
				case 3:
					Toast.makeText(DropboxSinglePhotoActivity.this, R.string.privatedoc_delete_success,
							Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 4:
					Toast.makeText(DropboxSinglePhotoActivity.this, R.string.privatedoc_download_success, Toast.LENGTH_SHORT).show();
					finish();
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dropbox_single_photo);

		initViews();

		loadingDialog = new LoadingDialog(this);
		// The message is only handled after onCreate returns, so docData, which the timeout thread
		// reads, is already filled in from the intent.
		handler.sendEmptyMessage(1);
		dropboxApi = DropboxHelper.getApi(this);
		Intent intent = getIntent();
		if (intent != null) {
			docData = intent.getParcelableExtra("data");
			dropboxPath = intent.getStringExtra("mCurDropboxPath");
		}
		initScreenSize();
		String name = "";
		if (docData != null) {
			name = docData.name;
		}
		nameText.setText(name);

		TransferManager transferManager = TransferManager.getInstance();

		String time = String.valueOf(System.currentTimeMillis());
		// The download target is named with the current time in milliseconds and has no extension.
		photoPath = StoragePaths.imagesDir + time;
		taskType = 1;
		// This needs the "data" extra: docData is used here without a null check.
		DropboxDownloadTask imageTask = new DropboxDownloadTask(dropboxApi, docData.path, docData.rev, taskType, docData.size,
				photoPath, this);
		imageTask.setPriority(1);// priority image
		transferManager.addDownloadTask(imageTask);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.select_sendphoto_back_btn);
		backButton.setOnClickListener(this);

		nameText = (TextView) findViewById(R.id.chatsinglephoto_name_textview);

		topLayout = (RelativeLayout) findViewById(R.id.select_sendphoto_top_relativelayout);

		deleteButton = (Button) findViewById(R.id.chatsinglephoto_single_delete_btn);
		deleteButton.setOnClickListener(this);

		downloadButton = (Button) findViewById(R.id.singlephoto_down_btn);
		downloadButton.setOnClickListener(this);

		photoView = (ImageView) findViewById(R.id.select_sendphoto_select_imageview);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		// The download was queued with taskType 1, so the id "1" is the one cancelled here.
		String id = "";
		try {
			id = String.valueOf(taskType);
		} catch (Exception e) {
		}
		TransferManager.getInstance().cancelDownload(id);
	}

	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
	}

	private void initScreenSize() {
		Display display = this.getWindowManager().getDefaultDisplay();
		// shortSide and longSide hold the smaller and larger screen dimension whatever the
		// orientation.
		if (display.getWidth() > display.getHeight()) {
			shortSide = display.getHeight();
			longSide = display.getWidth();
		} else {
			shortSide = display.getWidth();
			longSide = display.getHeight();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.select_sendphoto_back_btn:
				finish();
				break;
			case R.id.chatsinglephoto_single_delete_btn:
				MessageDialog deleteDialog = new MessageDialog(DropboxSinglePhotoActivity.this);
				deleteDialog.setTitle(R.string.privatedoc_single_deletefile_title);
				deleteDialog.setMessage(R.string.privatedoc_delete_file);
				deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					public void onClick(View v) {
						// Repeated taps on OK are ignored, so the delete task is not started
						// twice.
						if (!DoubleClickGuard.isFastDoubleClick()) {
							
			                ArrayList<String> deleteList = new ArrayList<String>();
			                deleteList.add(docData.path);
			                // Each entry reported by the task posts message 3, which shows a toast
			                // and closes the screen.
			                DeleteFilesTask deleteTask = new DeleteFilesTask(new DropboxHelper.DropboxEntryCallback() {
			                    public void onEntry(DropboxAPI.Entry entry) {
			                    	handler.sendEmptyMessage(3);
			                    }
			                }, dropboxApi, dropboxPath);
			                deleteTask.execute(deleteList);
						}
					}
				});
				deleteDialog.show();
				break;
			case R.id.singlephoto_down_btn:
				if (docData != null) {

					LocalCrypto encryptor = new LocalCrypto();
					String orginPath = photoPath;

					// Saving only happens after the download has produced the file; otherwise the
					// tap does nothing.
					if (new File(orginPath).exists()) {

						String strTime = String.valueOf(System.currentTimeMillis());
						// Two thumbnails are made at the same size, one through decodeRotatedFile
						// and one through decodeFileThumbnail.
						Bitmap bmp = BitmapUtils.decodeRotatedFile(orginPath, shortSide / 4 - 5);
						if (bmp == null) {
							Logger.info("DropboxSinglePhotoActivity", "get thumbnail bmp fail " + orginPath);
						}
						Bitmap bmp2 = BitmapUtils.decodeFileThumbnail(orginPath, shortSide / 4 - 5);
						if (bmp2 == null) {
							Logger.info("DropboxSinglePhotoActivity", "get thumbnail bmp2 fail " + orginPath);
						}

						// Only when both thumbnails fail does the save stop here, before anything
						// is written.
						if (bmp == null && bmp2 == null) {
							Logger.error("DropboxSinglePhotoActivity", "get thumb photo fail!" + orginPath);
							break;
						}

						byte[] thumbnailByte = BitmapUtil.compressToJpeg(bmp);
						byte[] thumbnailByte2 = BitmapUtil.compressToJpeg(bmp2);

						// Both thumbnails and the encrypted image share one timestamp base name:
						// "<t>.dat" and "<t>_2.dat" in the thumbnails directory, and "<t>.dat" in
						// the images directory.
						String thumbPath = StoragePaths.hiddenThumbnailsDir + strTime + ".dat";
						String thumbPath2 = StoragePaths.hiddenThumbnailsDir + strTime + "_2.dat";
						boolean encryptThumbBoo = encryptor.encryptData(thumbnailByte, thumbPath,AppDataManager
								.peekInstance().getCurrentUserId());
						if (!encryptThumbBoo) {
							Logger.info("DropboxSinglePhotoActivity", "encryptThumb thumbnail fail " + orginPath);
						}

						boolean encryptThumbBoo2 = encryptor.encryptData(thumbnailByte2, thumbPath2,AppDataManager
								.peekInstance().getCurrentUserId());
						if (!encryptThumbBoo2) {
							Logger.info("DropboxSinglePhotoActivity", "encryptThumb thumbnail2 fail " + orginPath);
						}

						BitmapUtils.recycleBitmap(bmp);
						BitmapUtils.recycleBitmap(bmp2);

						// The whole downloaded file is encrypted into the hidden images directory,
						// with the current user id passed to encryptFile.
						boolean encryptBoo = encryptor.encryptFile(orginPath,
								StoragePaths.hiddenImagesDir
										+ strTime + ".dat",  AppDataManager
										.peekInstance().getCurrentUserId());

						if (encryptBoo) {
							// The album record stores the encrypted file's path as its title and
							// the current user id in visible.
							AlbumData albumData = new AlbumData();
							albumData.type = AlbumDao.getAlbumId(String.valueOf(AppDataManager
									.peekInstance().getCurrentUserId()), 1, this);
							albumData.title = StoragePaths.hiddenImagesDir
									+ strTime + ".dat";
							albumData.state = 0;
							albumData.position = 1;
							albumData.flags = 0;
							albumData.visible = AppDataManager
									.peekInstance().getCurrentUserId();
							AlbumDataDao.insertAlbum(albumData, this);
							// The finish triggered by message 4 runs only after this click handler
							// returns, so the database update below still completes.
							handler.sendEmptyMessage(4);
							PrivateDocUtils.updateInDatabase(docData.path, photoPath, true,
									docData.size, docData.rev, "1");
						} else {
							// If encryption fails, both thumbnail files are removed; the
							// downloaded file is left in place.
							Logger.info("DropboxSinglePhotoActivity", "encrypt photo fail!" + orginPath);
							FileUtil.deleteFile(new File(thumbPath));
							FileUtil.deleteFile(new File(thumbPath2));
						}
					}
				}
				break;
		}

	}

	@Override
	public void onProgress(int id, int percent) {

	}

	@Override
	public void onComplete(int id, int result) {
		// The task id and result are not checked; any completion triggers a decode attempt of
		// photoPath.
		handler.sendEmptyMessage(2);
	}

}
