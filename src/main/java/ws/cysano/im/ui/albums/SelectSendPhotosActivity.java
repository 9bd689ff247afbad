/*
 * Shows a grid of photos, either the rows of one album looked up by `albumId` or the device
 * gallery images, and lets the user pick some of them. The `selecttype` extra sets `selectType`,
 * which decides the data source, the selection cap and what the confirm button does. Picks are
 * kept in `selectedItems`, keyed by item id. `toggleSelection`, the file-existence checks, the
 * export thread and `onActivityResult` all read or change that map. Modes 1 to 4 return the picked
 * items to the caller as a serializable list in the result Intent. Mode 5 decrypts them into
 * lock-screen images on a background thread and then finishes through `handler`.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.privatecall.R;

/**
 * 隐藏相册、系统相册的选择发送
 *
 */
public class SelectSendPhotosActivity extends BaseActivity implements OnClickListener {
	private Button backButton;
	private TextView sendButton;
	private TextView nameTextView;
	private GridView gridView;
	private AlbumAdapter adapter;
	/**
	 * Backing rows for modes 2, 4 and 5, indexed by grid position; filled by `loadData`.
	 */
	private ArrayList<AlbumData> albumList;
	/**
	 * Set by `updateColumns` to the smaller display dimension; `getView` derives each cell's image
	 * height from it.
	 */
	private int shortSide;
	private int longSide;
	/**
	 * Rebuilt by `hasMissingAlbumFile` or `isAlbumMissing` just before it is put into the result
	 * bundle.
	 */
	private ArrayList<AlbumData> selectedAlbums;
	private ArrayList<VisibleAlbumData> selectedVisibleAlbums;
	/**
	 * Backing rows for modes 1 and 3, indexed by grid position.
	 */
	private ArrayList<VisibleAlbumData> visibleAlbums;
	private String albumId;
	/**
	 * 3, 4 and 5 come from "passwordsystem", "passwordhidden" and "lockscrhidden"; modes 3 and 5
	 * reuse the gallery and album sources of 1 and 2.
	 */
	private int selectType;//2为private 1为visible
	private LoadingDialog loadingDialog;
	/**
	 * Lets the export body run once per activity instance; the worker thread sets it false and
	 * nothing resets it.
	 */
	private boolean copying = true;
	private final int limit = 3;
	/**
	 * Count passed in by the caller; modes 3 and 4 allow only 10 minus this many new picks.
	 */
	private int currentNums;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_send_photos);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			albumId = extras.getString("albumId");
			currentNums = getIntent().getIntExtra("currentnums", 0);
			// Falls back to 2 when the extra matches none of the five known strings; with no
			// extras at all `selectType` stays 0, so no data loads and the grid is empty.
			selectType = 2;//private
			if(extras.getString("selecttype").equals("hidden")) selectType = 2;
			if(extras.getString("selecttype").equals("system")) selectType = 1;
			//密码功能
			if(extras.getString("selecttype").equals("passwordsystem")) selectType = 3;
			if(extras.getString("selecttype").equals("passwordhidden")) selectType = 4;
			if(extras.getString("selecttype").equals("lockscrhidden")) selectType = 5;
		}
		// Builds the views and the adapter; it must run before `updateColumns`, which uses
		// `gridView`, and before `onStart` calls `loadData`, which fills `adapter`.
		this.clearSelection();
		updateColumns();
	}	

	private void clearSelection(){
		loadingDialog = new LoadingDialog(this);
		backButton = (Button) this.findViewById(R.id.select_sendphoto_back_btn);
		backButton.setOnClickListener(this);
		
		sendButton = (TextView) this.findViewById(R.id.select_sendphoto_send_btn);
		sendButton.setOnClickListener(this);
		nameTextView = (TextView) this.findViewById(R.id.select_sendphoto_name_textveiw);
		
		// In modes 1 and 2 the button stays hidden until something is picked; in modes 3 to 5 it
		// shows the done text at once, so the user can confirm with nothing picked.
		if(selectType == 1 || selectType ==2){
			String sendText = getResources().getString(R.string.send);
			sendButton.setText(sendText);
			sendButton.setVisibility(View.GONE);
		}else if(selectType == 3 || selectType == 4 || selectType == 5 ){//密码 功能
			String sendText = getResources().getString(R.string.done);
			sendButton.setText(sendText);
			sendButton.setVisibility(View.VISIBLE);
		}
		gridView = (GridView) this.findViewById(R.id.select_sendphoto_select_gridview);
		adapter = new AlbumAdapter(this);
		gridView.setAdapter(adapter);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every start, so returning to the activity queries the data again.
		loadData();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Drops the loader's cached bitmaps along with the activity.
		ImageLoader.getInstance(this).clearCache();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Built during field initialisation on the main thread, so `handleMessage` runs there and may
	 * touch the dialog and call `finish` for the export thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent only by `exportSelectedPhotos` when it is done; no result Intent is set on this
			// path.
			case 3:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				finish();
				break;
			}
		}
	};
	
	/**
	 * Modes 2, 4 and 5 load rows of the given album with type "1"; modes 1 and 3 load gallery
	 * images. A null query result closes the activity instead of showing an empty grid.
	 */
	private void loadData(){
		if(selectType == 2 || selectType == 4 || selectType ==5){
			albumList = AlbumDataDao.queryAlbumsByType(this, albumId, "1");
			if(albumList != null){
				adapter.setAlbumData(albumList);
				adapter.notifyDataSetChanged();
			}else{
				finish();
			}
		}else if(selectType == 1 || selectType == 3){
			visibleAlbums = AlbumDataDao.queryGalleryImages(this);
			if(visibleAlbums != null){
				adapter.setVisibleData(visibleAlbums);
				adapter.notifyDataSetChanged();
			}else{
				finish();
			}
		}
		
	}
	
	/**
	 * Reads all lock-screen rows before clearing the table, so their paths are still known. It
	 * then deletes the image files only for rows whose `width` is 2 or 4; files for rows with
	 * other values are kept.
	 */
	private void clearLockScreenFiles(){
		ArrayList<LockScreenData> lockscreenList = LockScreenTable.getLockScreenImages(this);
		LockScreenTable.clearLockScreenImages(this);
		for(LockScreenData albumData:lockscreenList){
			if(albumData.width == 2 || albumData.width == 4){
				FileUtil.deleteFile(new File(albumData.imagePath));
			}
		}
	}
	
	
	/**
	 * Runs on a worker thread while the non-cancelable loading dialog is showing, and finishes
	 * through `handler` message 3. Each picked row's `title` is read as an encrypted file path and
	 * decrypted with the current user id. The result is saved as `lockScreenDir` plus a running
	 * index, and one lock-screen row is stored per success. The index only advances on a
	 * successful save, so names stay consecutive: with three picks and the second file missing,
	 * files 1 and 2 are written. The order follows HashMap iteration, not pick order.
	 */
	private void exportSelectedPhotos(){
		new Thread(){
			@Override
			public void run() {
				if(copying){
					copying = false;
					// Old lock-screen images are removed first, so the new set replaces them
					// rather than adding to them.
					clearLockScreenFiles();
					
					Iterator<Map.Entry<Integer, Object>> iterator = selectedItems.entrySet().iterator();
					int i =1;
					while (iterator.hasNext()) {
						Map.Entry<Integer, Object> entry = iterator.next();
						AlbumData cell = (AlbumData) entry.getValue();
						String fileName = cell.title;
						File file = new File(fileName);
						if(file.exists()){
							String storePath = StoragePaths.lockScreenDir;
							File dir = new File(storePath);
							if(!dir.exists()){
								dir.mkdirs();
							}
							// The index is appended straight to the directory string; no separator
							// is added here.
							storePath = storePath + String.valueOf(i);
							Bitmap bitmap = new LocalCrypto().decryptPicByFileSize(fileName,0,0, String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
							if (BitmapUtils.saveBitmap(bitmap, storePath)) {
								LockScreenData lockscreenImage = new LockScreenData();
								// The marker 4 makes `clearLockScreenFiles` delete this file on
								// the next export.
								lockscreenImage.width  =4;//from lock screen photo
								lockscreenImage.imagePath = storePath;
								// `thumbPath` holds only the index as text, not a file path.
								lockscreenImage.thumbPath = String.valueOf(i);
								i++;
								LockScreenTable.saveLockScreenImage(lockscreenImage, SelectSendPhotosActivity.this);
							}
						}
					}
					
				}
				// Sent whether or not the body ran, so the dialog is always dismissed and the
				// activity always closes.
				handler.obtainMessage(3).sendToTarget();
						
			}
			}.start();

	}
	
	
	/**
	 * In landscape, columns are the long side divided by the width of a portrait cell. At
	 * 1920×1080, for example, the cell is 1080/4 − 5 = 265 and 1920/265 gives 7 columns. In
	 * portrait there are always 4 columns. `shortSide` is stored here for `getView` to size cells.
	 */
	private void updateColumns(){
		Display display = this.getWindowManager().getDefaultDisplay();
		int numColumns = 4;
		if(display.getWidth() > display.getHeight()){
			shortSide = display.getHeight();
			longSide = display.getWidth();
			int padding = 5;
			int cellSize = (shortSide / 4) - padding;
			int quant = longSide / cellSize;
			numColumns = quant; 
		}else{
			shortSide = display.getWidth();
			longSide = display.getHeight();
			numColumns = 4;
		}
		gridView.setNumColumns(numColumns);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recounts the columns after rotation; cell heights follow on the next `getView`, which
		// reads the new `shortSide`.
		updateColumns();
	}
	
	/**
	 * Copies every picked gallery item into `selectedVisibleAlbums` and returns true at the first
	 * path that no longer exists; the list is then partial, but the caller stops anyway. An empty
	 * map gives false and an empty list. The cast means it may only run in modes 1 and 3.
	 */
	private boolean hasMissingVisibleFile(){
		boolean byes = false;
		selectedVisibleAlbums = new ArrayList<VisibleAlbumData>();
		Iterator<java.util.Map.Entry<Integer,Object>> iterator = selectedItems.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, Object> entry = iterator.next();
			VisibleAlbumData albumData = (VisibleAlbumData) entry.getValue();
			selectedVisibleAlbums.add(albumData);
			String tempPath = albumData.path;
			File file = new File(tempPath);
			if(!file.exists()){
				byes = true;
				break;
			}
		}
		return byes;
	}

	
	/**
	 * Puts at most the one entry whose id matches into `selectedVisibleAlbums`. It returns true
	 * when that file is gone or when no entry matched, because `byes` then stays false.
	 */
	private boolean isVisibleAlbumMissing(int albumId){
		boolean byes = false;
		selectedVisibleAlbums = new ArrayList<VisibleAlbumData>();
		Iterator<java.util.Map.Entry<Integer,Object>> iterator = selectedItems.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, Object> entry = iterator.next();
			VisibleAlbumData albumData = (VisibleAlbumData) entry.getValue();
			if(albumData.id == albumId){
				selectedVisibleAlbums.add(albumData);
				byes = new File(albumData.path).exists();
				break;
			}
		}
		return !byes;
	}
	
	/**
	 * Album version of `hasMissingAlbumFile`'s gallery counterpart: `title` is used as the file
	 * path. It fills `selectedAlbums` for the result and is only valid for modes 2 and 4.
	 */
	private boolean hasMissingAlbumFile(){
		boolean byes = false;
		selectedAlbums = new ArrayList<AlbumData>();
		Iterator<java.util.Map.Entry<Integer,Object>> iterator = selectedItems.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, Object> entry = iterator.next();
			AlbumData albumData = (AlbumData) entry.getValue();
			String tempPath = albumData.title;
			selectedAlbums.add(albumData);
			File file = new File(tempPath);
			if(!file.exists()){
				byes = true;
				break;
			}
		}
		return byes;
	}

	
	/**
	 * Like `isVisibleAlbumMissing`, but matches on `albumId` and fills `selectedAlbums` with the
	 * single matching row.
	 */
	private boolean isAlbumMissing(int albumId){
		boolean byes = false;
		selectedAlbums = new ArrayList<AlbumData>();
		Iterator<java.util.Map.Entry<Integer,Object>> iterator = selectedItems.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<Integer, Object> entry = iterator.next();
			AlbumData albumData = (AlbumData) entry.getValue();
			if(albumData.albumId == albumId){
				String tempPath = albumData.title;
				selectedAlbums.add(albumData);
				byes = new File(tempPath).exists();
				break;
			}
		}
		return !byes;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v){
		// One Intent is shared by every confirm branch, and each branch fills it only after its
		// checks pass.
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.select_sendphoto_back_btn:
			finish();
			break;
		case R.id.select_sendphoto_send_btn:
			if(selectType == 2){
				
				// More than five picks shows a toast and leaves the activity open.
				if(selectedItems.size() > 5){
					FileUtil.showToast(SelectSendPhotosActivity.this, R.string.share_no_more_than, Toast.LENGTH_SHORT);
					break;
				}
				// Besides checking the files, this call builds `selectedAlbums`, so it must come
				// before the list is put into the bundle.
				if(hasMissingAlbumFile()){
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
					break;
				}
				Bundle bundle = new Bundle();
				// "1" tells the caller the list holds AlbumData rows; the gallery branches send
				// "2" with VisibleAlbumData.
				bundle.putString("entryType", "1");
				bundle.putSerializable("albumData", selectedAlbums);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			}else if(selectType == 4){//密码功能
				// Cap is 10 minus the caller's count; with `currentNums` 7, a fourth pick is
				// rejected.
				if(selectedItems.size() > 10-currentNums){
					FileUtil.showToast(SelectSendPhotosActivity.this, R.string.share_no_more_than, Toast.LENGTH_SHORT);
					break;
				}
				if(hasMissingAlbumFile()){
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
					break;
				}
				Bundle bundle = new Bundle();
				bundle.putString("entryType", "1");
				bundle.putSerializable("albumData", selectedAlbums);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			}else if (selectType == 5){
				// No count check here; `toggleSelection` already limits mode 5 to 32 picks.
				if(loadingDialog != null){
					loadingDialog.show();
					loadingDialog.setCancelable(false);
				}
				exportSelectedPhotos();
			}
			else if(selectType ==1){
				if(selectedItems.size() > 5){
					FileUtil.showToast(SelectSendPhotosActivity.this, R.string.share_no_more_than, Toast.LENGTH_SHORT);
					break;
				}
				if(hasMissingVisibleFile()){
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
					break;
				}
				Bundle bundle = new Bundle();
				bundle.putString("entryType", "2");
				bundle.putSerializable("albumData", selectedVisibleAlbums);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			}else if(selectType ==3){//密码功能
				if(selectedItems.size() > 10-currentNums){
					FileUtil.showToast(SelectSendPhotosActivity.this, R.string.share_no_more_than, Toast.LENGTH_SHORT);
					break;
				}
				if(hasMissingVisibleFile()){
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
					break;
				}
				Bundle bundle = new Bundle();
				bundle.putString("entryType", "2");
				bundle.putSerializable("albumData", selectedVisibleAlbums);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens a single-photo preview with the row's position, path and mode. Request code 1 marks
	 * album rows and 2 gallery rows, and `onActivityResult` uses the code to pick the list. The
	 * adapter only calls this in modes 1 and 2.
	 */
	public void openPreview(int position){
		String imgurl = "";
		if(selectType == 2 || selectType == 4|| selectType == 5){
			imgurl = albumList.get(position).title;
		}else if(selectType == 1 || selectType == 3){
			int tempAlbumId = visibleAlbums.get(position).id;
			imgurl = visibleAlbums.get(position).path;
		}
		Intent intent = new Intent(this, SelectSendSinglePhotoActivity.class);
		intent.putExtra("pos", position);
		intent.putExtra("imgurl", imgurl);
		intent.putExtra("phototype", this.selectType);
		if(selectType == 2 || selectType == 4|| selectType == 5){
			this.startActivityForResult(intent, 1);
		}else if(selectType == 1 || selectType == 3){
			this.startActivityForResult(intent, 2);
		}
		
	}
	
	/**
	 * Key is `albumId` for album rows or `id` for gallery rows, and the value is the row itself;
	 * one entry per id, so picking the same item again removes it.
	 */
	private HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();

	/**
	 * Caps are 10 − `currentNums` for modes 3 and 4, 5 for modes 1 and 2, and 32 for mode 5. The
	 * key is taken from the row at `position`. A new key is added unless a mode 3 to 5 cap is
	 * already reached, in which case a dialog is shown. The button text is then refreshed from the
	 * map size.
	 */
	public void toggleSelection(int position){
		//密码
		int maxPhotoNums = 5;
		if(selectType == 3 || selectType == 4){
			maxPhotoNums= 10-currentNums;
		}else if(selectType == 2 || selectType == 1){
			maxPhotoNums = 5;
		}else if(selectType == 5){
			maxPhotoNums = 32;
		}
		
		
		Integer key = 0;
		if(selectType == 2 || selectType == 4|| selectType == 5){
			key = albumList.get(position).albumId;
		}else if(selectType == 1 || selectType == 3){
			key = visibleAlbums.get(position).id;
		}
		
		if(selectedItems.get(key) == null ){
			// Only modes 3 to 5 block an addition with this dialog; mode 5 shows its own message.
			if(selectedItems.size() >= maxPhotoNums&&(selectType == 3 ||selectType == 4||selectType ==5)){
				MessageDialog dialog = new MessageDialog(SelectSendPhotosActivity.this);
				String content = getResources().getString(R.string.password_most_photo_nums);
				if(selectType ==5){
					content = getResources().getString(R.string.password_most_photo_nums2);
				}
				
				dialog.setTitle(R.string.activation_dialog_title);
				dialog.setMessage(content);
				dialog.setPositiveButton(R.string.more_activity_rate_ok,null);
				dialog.setCancelable(false);
				dialog.show();
			}else{
				if(selectedItems.size() <= maxPhotoNums){
					if(selectType == 2 || selectType == 4|| selectType == 5){
						selectedItems.put(key, albumList.get(position));
					}else if(selectType == 1 || selectType == 3){
						selectedItems.put(key, visibleAlbums.get(position));
					}
				}
				
				if(selectedItems.size()>0){
				if(selectType == 1 || selectType ==2){//visible和private相册
					// Shown count is clamped to the cap, so two picks in mode 1 read as the send
					// text plus " (2/5)".
					int count = selectedItems.size() <= maxPhotoNums ? selectedItems.size(): maxPhotoNums;
					sendButton.setVisibility(View.VISIBLE);
					String sendText = getResources().getString(R.string.send) + " (" + count + "/"+ (maxPhotoNums) + ")";
					sendButton.setText(sendText);
				}else if(selectType == 3 || selectType == 4|| selectType == 5){//密码
					sendButton.setVisibility(View.VISIBLE);
					String sendText = getResources().getString(R.string.done) +  " (" + selectedItems.size() + ")";
					sendButton.setText(sendText);
				}
				}else if(selectType == 1 || selectType == 2){
					sendButton.setVisibility(View.GONE);
				}
				
				// Reaching the cap in modes 1 and 2 switches the adapter so unchecked boxes ignore
				// touches and are hidden on redraw.
				if(selectedItems.size() >= maxPhotoNums && !adapter.isSelectable() &&(selectType == 1 || selectType == 2)){
					adapter.setSelectable(true);
				}
			}
		}else{
			// Removal is guarded by a size check, so an empty map is never touched.
			if(selectedItems.size() > 0){
				selectedItems.remove(key);
			}
			if(selectedItems.size()>0){
			if(selectType == 1 || selectType ==2){//visible和private相册
				int count = selectedItems.size() <= maxPhotoNums ? selectedItems.size(): maxPhotoNums;
				sendButton.setVisibility(View.VISIBLE);
				String sendText = getResources().getString(R.string.send) + " (" + count + "/"+ (maxPhotoNums) + ")";
				sendButton.setText(sendText);
			}else if(selectType == 3||selectType ==4||selectType == 5){//密码
				sendButton.setVisibility(View.VISIBLE);
				String sendText = getResources().getString(R.string.done) +  " (" + selectedItems.size() + ")";
				sendButton.setText(sendText);
			}
			}else if(selectType == 3||selectType ==4||selectType == 5){//密码
				sendButton.setVisibility(View.VISIBLE);
				String sendText = getResources().getString(R.string.done);
				sendButton.setText(sendText);
			}else{
				sendButton.setVisibility(View.GONE);
			}
			
			// Dropping below the cap makes unchecked boxes usable and visible again.
			if(selectedItems.size() < maxPhotoNums && adapter.isSelectable() &&(selectType == 1||selectType ==2)){
				adapter.setSelectable(false);
			}
		}
	}

	
	/**
	 * result 1 来自隐藏相册 2 来自系统相册
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		// Code 1 is for album rows and 2 for gallery rows; the preview returns the position as a
		// string under "pos".
		super.onActivityResult(requestCode,resultCode, data);
		switch (requestCode){
		case 1:
			if(resultCode==RESULT_OK){
				String pos = data.getStringExtra("pos");
				int index = 0;
				try{
					// A missing or non-numeric "pos" is caught and leaves `index` at 0, the first
					// row.
					index = Integer.valueOf(pos);
				}catch(Exception e){
					
				}
				int delId = albumList.get(index).albumId;
				// A previewed row that was not picked replaces the whole selection. If it was
				// already picked, the map is kept, but `isAlbumMissing` puts only that row into
				// `selectedAlbums`. With A and B picked, confirming B's preview returns just [B].
				if(selectedItems.get(delId) == null){
					selectedItems.clear();
					selectedItems.put(delId, albumList.get(index));
				}
				if(!isAlbumMissing(delId)){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("entryType", "1");
					bundle.putSerializable("albumData", selectedAlbums);
					intent.putExtras(bundle);
					this.setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 2:
			if(resultCode==RESULT_OK){
				String pos = data.getStringExtra("pos");
				int index = 0;
				try{
					index = Integer.valueOf(pos);
				}catch(Exception e){
					
				}
				// Gallery version of the steps above, keyed by `id` and returning `entryType` "2".
				int delId = visibleAlbums.get(index).id;
				if(selectedItems.get(delId) == null){
					selectedItems.clear();
					selectedItems.put(delId, visibleAlbums.get(index));
				}
				if(!isVisibleAlbumMissing(delId)){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("entryType", "2");
					bundle.putSerializable("albumData", selectedVisibleAlbums);
					intent.putExtras(bundle);
					this.setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(this, R.string.share_losed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 相册图片网格适配器
	 * 
	 *
	 */
	class AlbumAdapter extends BaseAdapter{
		/**
		 * Only one of the two lists is used, chosen by `selectType`: `albumData` for modes 2, 4
		 * and 5, and `visibleData` for modes 1 and 3.
		 */
		private ArrayList<AlbumData> albumData;
		private ArrayList<VisibleAlbumData> visibleData;
		/**
		 * True only while modes 1 and 2 are at their cap; `toggleSelection` drives it.
		 */
		private boolean selectable = false;
		private Context context;
		/**
		 * Checked flag per grid position, parallel to the data list, so recycled views can restore
		 * their boxes.
		 */
		List<Boolean> checkedStates = new ArrayList<Boolean>();
		
		public AlbumAdapter(Context context){
			this.context = context;
			this.checkedStates.clear();
		}
		
		public void setSelectable(boolean selectable){
			this.selectable = selectable;
		}
		
		public boolean isSelectable(){
			return selectable;
		}

		//获取全部数据，总数
		@Override
		public int getCount(){
			// Album rows for modes 2, 4 and 5 once loaded, gallery rows for modes 1 and 3 once
			// loaded, otherwise 0.
			if((selectType != 2 && selectType !=4&& selectType !=5)|| albumData == null){
				if((selectType != 1 && selectType!=3)|| visibleData == null){
					return 0;
				}else{
					return visibleData.size();
				}
			}else{
				return albumData.size();
			}
		}

		@Override
		public Object getItem(int position){
			// Follows the same branching as `getCount`.
			if((selectType != 2 && selectType !=4&& selectType !=5)|| albumData == null){
				if((selectType != 1 && selectType!=3)|| visibleData == null){
					return albumData.get(position);
				}else{
					return visibleData.get(position);
				}
			}else{
				return albumData.get(position);
			}
		}

		@Override
		public long getItemId(int position){
			return position;
		}
		
		//保存全部数据
		public void setAlbumData(ArrayList<AlbumData> albumData){
			this.albumData = albumData;
			if(albumData != null){
				for(int i=0; i < albumData.size(); i++){
					this.checkedStates.add(false);
				}
			}
		}
		
		public void setVisibleData(ArrayList<VisibleAlbumData> visibleList){
			this.visibleData = visibleList;
			if(visibleList != null){
				for(int i=0; i < visibleList.size(); i++){
					this.checkedStates.add(false);
				}
			}
		}

		/**
		 * Reuses rows through `ViewHolder` and rebinds every listener on each call, so a recycled
		 * view acts on its current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.select_photo_item, null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.select_photo_item_image);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.select_photo_item_check_image);
				int padding = 5;
				// Same cell formula as `updateColumns`, which keeps the image height equal to the
				// portrait column width.
				int cellSize = (shortSide / 4) - padding ;
				((RelativeLayout.LayoutParams)holder.imageView.getLayoutParams()).height = cellSize;
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
				int padding = 5;
				// Set again on reuse because `shortSide` may have changed since the view was first
				// sized.
				int cellSize = (shortSide / 4) - padding ;
				((RelativeLayout.LayoutParams)holder.imageView.getLayoutParams()).height = cellSize;
			}
			
			holder.imageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					SelectSendPhotosActivity activity = ((SelectSendPhotosActivity)context);
					// Modes 1 and 2 open a preview on image tap; modes 3 to 5 toggle the pick in
					// place.
					if(selectType == 1 || selectType == 2){
						activity.openPreview(position);
					}else if(selectType == 3 || selectType == 4|| selectType == 5){
						int maxPhotoNums = 10;
						if(selectType == 5){
							maxPhotoNums = 32;
						}
						boolean isCheck = checkedStates.get(position);
						// The box flips only if it is already checked or there is room under the
						// cap. `toggleSelection` is called either way, so at the cap it shows the
						// limit dialog instead of adding.
						if(isCheck || (!isCheck && selectedItems.size() < maxPhotoNums-currentNums)){
							RelativeLayout layout = (RelativeLayout) v.getParent();
							CheckBox check = (CheckBox)layout.findViewById(R.id.select_photo_item_check_image);
							check.setChecked(!isCheck);
							checkedStates.set(position, check.isChecked());
						}
						activity.toggleSelection(position);
					}
				}
			});
			
			// Restores the stored state, because a recycled view still carries the previous row's
			// box.
			holder.checkBox.setChecked(checkedStates.get(position)); 
			if(selectType == 3 || selectType == 4|| selectType == 5 ){
				holder.checkBox.setButtonDrawable(R.drawable.select_on_checkbox3);
			}else if(selectType == 1 || selectType == 2 ){
				holder.checkBox.setButtonDrawable(R.drawable.select_on_checkbox2);
			}
			
			holder.checkBox.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					CheckBox cb = (CheckBox) v;
					// Consuming the touch stops unchecked boxes from being checked once the cap is
					// reached; checked boxes still get touches and can be cleared.
					if(selectable && !cb.isChecked() && (selectType == 1 || selectType ==2) ){
						return true;
					}
					return false;
				}
			});
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox toggles itself before its click listener runs, so `isChecked`
					// already holds the new state when it is saved here.
					if(selectType==1||selectType==2){
						CheckBox cb = (CheckBox) v;
						cb.isChecked();
						((SelectSendPhotosActivity) context).toggleSelection(position);
						checkedStates.set(position, cb.isChecked());
					}else{
						boolean isCheck = checkedStates.get(position);
						int maxPhotoNums = 10;
						if(selectType == 5){
							maxPhotoNums = 32;
						}
						// Sets the box from the stored flag rather than the self-toggled value, so
						// both agree.
						if(isCheck || (!isCheck && selectedItems.size() < maxPhotoNums-currentNums)){
							RelativeLayout layout = (RelativeLayout) v.getParent();
							CheckBox check = (CheckBox)layout.findViewById(R.id.select_photo_item_check_image);
							check.setChecked(!isCheck);
							((SelectSendPhotosActivity) context).toggleSelection(position);

							checkedStates.set(position, check.isChecked());
						}else{
							// Over the cap, the self-toggle is undone and `toggleSelection` shows
							// the limit dialog.
							CheckBox cb = (CheckBox) v;
							cb.setChecked(false);
							((SelectSendPhotosActivity) context).toggleSelection(position);
						}
						
					}
				}
			});
			
			// Album rows load their `title` path through the "hidden" loader mode. Gallery rows
			// use a thumbnail path, looked up once and cached on the row, and fall back to the
			// full image path when none is found.
			if(selectType == 2|| selectType ==4|| selectType ==5){
				String fileName = albumData.get(position).title;
				ImageLoader.getInstance(context).loadImage(holder.imageView, fileName, "hidden", R.drawable.nophoto);
			}else if (selectType==1|| selectType ==3 ){
				int albumId = visibleData.get(position).id;
				String path = visibleData.get(position).thumbnailPath;
				if(path == null){
					path = AlbumDataDao.getThumbnailPath(SelectSendPhotosActivity.this, albumId);
					visibleData.get(position).thumbnailPath = path;
				}
				String key = path;
				if(path == null){
					key = visibleData.get(position).path;
				}
				ImageLoader.getInstance(context).loadImage(holder.imageView, key, "visible", R.drawable.nophoto);
			}
			
			// Hiding happens only while `selectable` is true, which only modes 1 and 2 set;
			// otherwise every box is shown.
			if(selectable){
				if(!checkedStates.get(position)){
					holder.checkBox.setVisibility(View.GONE);
				}else{
					holder.checkBox.setVisibility(View.VISIBLE);
				}
			}else{
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		

		/**
		 * Holds the child views in the row's tag so reuse skips `findViewById`.
		 */
		class ViewHolder{
			ImageView imageView;
			CheckBox checkBox;
		}
	}

}
