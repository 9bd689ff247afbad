/*
 * Shows and edits the lock-screen backgrounds stored through LockScreenTable. onResume reloads the
 * records only after the activity was stopped. loadLockScreenData then builds one of two views: a
 * single album row when the first record's width is 3, or otherwise a row of thumbnails with
 * delete buttons. It also sets needsRefresh. onWindowFocusChanged decodes the bitmaps once the
 * views have sizes, on a worker thread for the thumbnails (results go back through imageHandler by
 * child index) and inline for the album. The three choice rows open picker activities, and two of
 * them are only open to premium buyers.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import ws.cysano.im.database3.LockScreenTable;
import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingBitmapDrawable;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class LockScreenSetActivity extends BaseActivity implements OnClickListener{
	private Button backButton;
	private RelativeLayout defaultLayout,albumsLayout,photoLayout;
	private LinearLayout selectedImageLayout,selectedImageListLayout;
	private RelativeLayout selectedAlbumLayout, gridPictureLayout;
	/**
	 * Records in the order LockScreenTable returns them. The first entry's width picks the layout,
	 * and the delete handlers remove entries here so that the size keeps pace with the thumbnails
	 * on screen.
	 */
	private ArrayList<LockScreenData> lockScreenDataList;
	/**
	 * Holds the most recently decoded thumbnail drawable, written by the decode thread before it
	 * posts the same object to imageHandler.
	 */
	private Drawable lastDrawable;
	/**
	 * Set whenever loadLockScreenData has built views needing images. Cleared at the end of
	 * onWindowFocusChanged, so images decode once per load and not on every focus gain.
	 */
	private boolean needsRefresh = false;
	/**
	 * Starts true so that the first onResume loads. onStop sets it again, so coming back from a
	 * picker activity reloads the table.
	 */
	private boolean resumeRefresh = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lockscreen_set);
		bindViews();
		
	}
	
	/**
	 * Rebuilds the visible selection from the table. It fills in imagePath for album records and
	 * tags each image view with its record, so that onWindowFocusChanged can decode later.
	 */
	private void loadLockScreenData(){
		
		String albumsName = null ;
		lockScreenDataList = LockScreenTable.getLockScreenImages(this);
		// With an empty table the layouts keep their XML state. onWindowFocusChanged also returns
		// early on an empty list.
		if(lockScreenDataList.size() ==0){
			return ;
		}
		if(lockScreenDataList.get(0).width==3){
			gridPictureLayout.setVisibility(View.GONE);
			selectedImageListLayout.setVisibility(View.GONE);
			selectedAlbumLayout.setVisibility(View.VISIBLE);
			
			LockScreenData lockScreenData = lockScreenDataList.get(0);
			final RecyclingImageView imageview = (RecyclingImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_item_pic);
			TextView textview = (TextView) selectedAlbumLayout.findViewById(R.id.appear_album_list_name);
			ImageView delImageView = (ImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_DelPic);
			// The record's thumbPath is used as the media bucket id, so this query returns every
			// image of that album, newest _id first.
			Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{String.valueOf(lockScreenData.thumbPath)}, "_id desc");
			
			// Deleting the album resets the table to the default images and reloads, which now
			// takes the thumbnail branch. The posted onWindowFocusChanged(true) 500 ms later
			// decodes those new thumbnails, because the window already has focus and would not
			// call it by itself.
			delImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LockScreenTable.clearLockScreenImages(LockScreenSetActivity.this);
					LockScreenTable.insertDefaultLockScreenImages(LockScreenSetActivity.this);
					loadLockScreenData();
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							onWindowFocusChanged(true);
						}
					}, 500);
				}
			});

			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Each row overwrites imagePath and albumsName, so the loop leaves the last row's
				// values. With ids 9, 7 and 4 in that order, the album shows image 4.
				while(!cursor.isAfterLast())
				{
					String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					lockScreenData.imagePath = imagePath;
					albumsName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					cursor.moveToNext();	
				}
				// 获取相册图片数量
				int count = cursor.getCount();
				// The shown count is capped at 32. An album of 40 images reads "Name (32)", and
				// one of 5 reads "Name (5)".
				textview.setText(albumsName +" ("+ (count > 32 ? 32:count)+")");
				cursor.close();
			}
			
			// The tag is the same object as lockScreenDataList.get(0), which the album decode in
			// onWindowFocusChanged reads.
			imageview.setTag(lockScreenData);
			needsRefresh = true;
			
		}else{
			gridPictureLayout.setVisibility(View.VISIBLE);
			selectedImageListLayout.setVisibility(View.VISIBLE);
			selectedAlbumLayout.setVisibility(View.GONE);
			// Cleared first so that a reload on resume does not append a second copy of every
			// thumbnail.
			selectedImageLayout.removeAllViews();
			
			//no image path yet, so reset to the default images
			if(lockScreenDataList.get(0).width==1 && lockScreenDataList.get(0).imagePath == null ){
				LockScreenTable.clearLockScreenImages(LockScreenSetActivity.this);
				LockScreenTable.insertDefaultLockScreenImages(LockScreenSetActivity.this);
				// Reread so the loop below uses the freshly inserted default records.
				lockScreenDataList = LockScreenTable.getLockScreenImages(this);
			}
			for(int i=0;i<lockScreenDataList.size();i++){
				final LockScreenData lockScreenData = lockScreenDataList.get(i);
				// Inflated without attaching, then added. The child index therefore equals the
				// list index, and imageHandler relies on this to place each decoded bitmap.
				RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(LockScreenSetActivity.this).inflate(R.layout.choose_imageview, selectedImageLayout,false);				
				selectedImageLayout.addView(relativeLayout);
				final RecyclingImageView imageView = (RecyclingImageView) relativeLayout.findViewById(R.id.bgImage);
        		ImageView delImageView = (ImageView) relativeLayout.findViewById(R.id.DelPic);
        		
        		// A lone image gets no delete button, so at least one background always remains
        		// selectable.
        		if(lockScreenDataList.size()==1){
        			delImageView.setVisibility(View.GONE);
        		}
        		
        		// Both views carry the record: the decode thread reads it from the image view, and
        		// the delete handler reads it from the button.
        		imageView.setTag(lockScreenData);
        		delImageView.setTag(lockScreenData);
        		needsRefresh = true;
        		//add delete function for image view
        		delImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Despite its name, this local is the LockScreenData record taken from the
						// delete button's tag.
						LockScreenData imageView = (LockScreenData) v.getTag();	
						lockScreenDataList.remove(imageView);
						// The table row is removed by the record's mode value.
						LockScreenTable.deleteLockScreenImage(imageView.mode,LockScreenSetActivity.this);
						// Width 2 and 4 records point to an image file, which is deleted as well.
						// Other records name bundled drawables, so nothing is deleted from disk
						// for them.
						if(imageView.width == 2 || imageView.width == 4){
							File myFile =new File(imageView.imagePath); 
							FileUtil.deleteFile(myFile);
	        			}
						
						// The button's parent is the inflated item root, so the whole thumbnail
						// goes and later children move down one index.
						selectedImageLayout.removeView((View) v.getParent());
						
						//only one image left, so hide the delete buttons
						if(lockScreenDataList.size()==1){
							
							for(int i=0;i<selectedImageLayout.getChildCount();i++){
								RelativeLayout relativeLayout = (RelativeLayout) selectedImageLayout.getChildAt(i);
								ImageView delImageView = (ImageView) relativeLayout.findViewById(R.id.DelPic);
								delImageView.setVisibility(View.GONE);
								
							}
							
						}
					}
				});
			}
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//reload only when the activity was stopped before
		if(resumeRefresh){
			
			loadLockScreenData();
			resumeRefresh = false;
		}	
		
	}
	
	/**
	 * Must run before loadLockScreenData and onWindowFocusChanged, since both dereference the
	 * layout fields set here.
	 */
	private void bindViews(){
		backButton = (Button) findViewById(R.id.appearance_lockscreen_back_btn);
		backButton.setOnClickListener(this);
		defaultLayout = (RelativeLayout) findViewById(R.id.appear_choose_default_relativelayout);
		defaultLayout.setOnClickListener(this);
		albumsLayout = (RelativeLayout) findViewById(R.id.appear_choose_albums_relativelayout);
		albumsLayout.setOnClickListener(this);
		photoLayout = (RelativeLayout) findViewById(R.id.appear_choose_photo_relativelayout);
		photoLayout.setOnClickListener(this);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);		
		selectedAlbumLayout = (RelativeLayout) findViewById(R.id.appear_selected_album_relativelayout);
		gridPictureLayout = (RelativeLayout) findViewById(R.id.appear_screen_grid_picture_relativelayout);
		selectedImageListLayout = (LinearLayout) findViewById(R.id.ll_selected_image_layout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	
	@Override
	protected void onStop() {
		// Marks that the next onResume must reload, because a picker activity may have changed the
		// table while this one was stopped.
		resumeRefresh=true;
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(!needsRefresh || lockScreenDataList.size() ==0){
			return ;
		}
		if(lockScreenDataList.get(0).width!=3){
			
			// The views are collected on the UI thread. The worker thread then only reads their
			// tags and sizes.
			final ArrayList<RecyclingImageView> imageViews = new ArrayList<RecyclingImageView>();
			for(int i=0;i<selectedImageLayout.getChildCount();i++){
				imageViews.add((RecyclingImageView) selectedImageLayout.getChildAt(i).findViewById(R.id.bgImage));
			}
			new Thread(){
	        	@Override
	        	public void run() {
	        		
	        		
	        		for(int i=0;i<imageViews.size();i++){
			    		RecyclingImageView imageView = imageViews.get(i);
			    		LockScreenData lockScreenData = (LockScreenData) imageView.getTag();
			    		Bitmap bitmap = null;
		    			
	    				// Width 2 and 4 records are files, decoded and sampled down to the view's
	    				// size.
	    				if(lockScreenData.width==2 || lockScreenData.width ==4){
	    					bitmap = BitmapUtils.decodeSampledFile(lockScreenData.imagePath, imageView.getWidth(), imageView.getHeight());
	    				}else{
	    					
	    					
	    					Resources res =getResources();
	    					BitmapFactory.Options options = new BitmapFactory.Options();
	    					// With inJustDecodeBounds only outWidth and outHeight are filled in.
	    					// No pixels are allocated.
	    					options.inJustDecodeBounds = true;
	    					
	    					try {
		    					InputStream in =null;
		    					
		    					// imagePath is matched case-insensitively against the six default
		    					// names, and any other string falls back to lockout_6. The chosen
		    					// resource id is stored in height, because
		    					// AppLockManager.loadBitmap takes it from there.
		    					if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_1")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_1);
		    						lockScreenData.height=R.drawable.lockout_1;
		    						
		    					}else if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_2")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_2);
		    						lockScreenData.height=R.drawable.lockout_2;
		    					}else if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_3")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_3);
		    						lockScreenData.height=R.drawable.lockout_3;
		    					}else if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_4")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_4);
		    						lockScreenData.height=R.drawable.lockout_4;
		    					}else if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_5")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_5);
		    						lockScreenData.height=R.drawable.lockout_5;
		    					}else if(lockScreenData.imagePath.equalsIgnoreCase("R.drawable.lockout_6")){
		    						
		    						in = res.openRawResource(R.drawable.lockout_6);
		    						lockScreenData.height=R.drawable.lockout_6;
		    					}else{
		    							    					
		    						in = res.openRawResource(R.drawable.lockout_6);
		    						lockScreenData.height=R.drawable.lockout_6;
		    					}
		    				
		    					BitmapFactory.decodeStream(in, null, options);
		    					int sampleSize = BitmapUtil.calculateFillSampleSize(options.outWidth, options.outHeight, imageView.getWidth(), imageView.getHeight());
		                    	// A computed sample size of zero or less is clamped to 1, meaning
		                    	// full resolution.
		                    	if(sampleSize<=0){
		                    		sampleSize=1;
		                    	}    					
		                    	bitmap =AppLockManager.loadBitmap(LockScreenSetActivity.this, lockScreenData.height, sampleSize);
								
							} catch (Throwable e) {
								e.printStackTrace();
							} 
	    				}
		    			    			
		    			if(bitmap!=null){
		    			
			    			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			    			lastDrawable = drawable;
			    			// Views may not be touched from this thread, so the index goes in arg1
			    			// and the drawable in obj for imageHandler.
			    			Message msg = imageHandler.obtainMessage();
			    			msg.what = 1;
			    			msg.arg1 = i;
			    			msg.obj = lastDrawable;
			    			imageHandler.sendMessage(msg);
		    			}
	        		}
	        		
	        	}
	        }.start();
		
		}else{
			RecyclingImageView imageView =(RecyclingImageView) selectedAlbumLayout.findViewById(R.id.appear_album_list_item_pic);
			LockScreenData lockScreenData = lockScreenDataList.get(0);
			String path = lockScreenData.imagePath;
			try {
				
				Bitmap bitmap =  BitmapUtils.decodeSampledFile(path, imageView.getWidth(), imageView.getHeight()); 
				// When the file cannot be decoded, the album row shows the nophoto drawable.
				if(bitmap==null){
					bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.nophoto);
				}
				imageView.setImageDrawable(new RecyclingBitmapDrawable(null, bitmap));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		// Cleared so that later focus changes do not start another decode pass until the next
		// load.
		needsRefresh = false;
	}
	
	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update views.
	 */
	private Handler imageHandler = new Handler()  
    {  
        @Override
        public void handleMessage(Message msg)  
        {  
        	switch (msg.what) {
			case 1:
				Drawable d = (Drawable) msg.obj;	
				int position = msg.arg1;			
				RelativeLayout layout = (RelativeLayout) selectedImageLayout.getChildAt(position);
				// getChildAt returns null when the index is past the last child, for example after
				// thumbnails were deleted during decoding.
				if(layout!=null){
					Logger.debug("LockScreenSetActivity", "show bitmap");
					RecyclingImageView imageView = (RecyclingImageView) layout.findViewById(R.id.bgImage);
					imageView.setImageDrawable(d);// 设置图像   
				}
				break;

			default:
				break;
			}
       
        }
    };
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.appearance_lockscreen_back_btn:
			finish();
			break;
		case R.id.appear_choose_default_relativelayout:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();			
			// Tells RecommandPhotoActivity that it is choosing a lock-screen image, not a chat
			// background.
			bundle.putBoolean("isChatBg", false);
			intent.setClass(LockScreenSetActivity.this, RecommandPhotoActivity.class);	
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.appear_choose_albums_relativelayout:

			//PREMIUM version only
			if (!PremiumFeatures.isPremiumPurchased()) {
				// Without the premium purchase the guide screen opens and no picker starts. The
				// photo row below does the same.
				GuideManager.startPremiumGuide("B3", this);
				return ;
			}

			Intent intent_albums = new Intent();
			Bundle bundle_albums = new Bundle();			
			// The checktype extra is true for the album picker here and false for the photo
			// picker.
			bundle_albums.putBoolean("checktype", true);
			intent_albums.setClass(LockScreenSetActivity.this, VisibleAlbumListActivity.class);	
			intent_albums.putExtras(bundle_albums);
			startActivity(intent_albums);			
			break;
		case R.id.appear_choose_photo_relativelayout:

			//PREMIUM version only
			if (!PremiumFeatures.isPremiumPurchased()) {
				GuideManager.startPremiumGuide("B3", this);
				return ;
			}
			Intent intent_photo = new Intent();
			Bundle bundle_photo = new Bundle();			
			bundle_photo.putBoolean("checktype", false);
			intent_photo.setClass(LockScreenSetActivity.this, LockScreenPhotoActivity.class);	
			intent_photo.putExtras(bundle_photo);
			startActivity(intent_photo);
			break;
		default:
			break;
		}
	
	}

	
}
