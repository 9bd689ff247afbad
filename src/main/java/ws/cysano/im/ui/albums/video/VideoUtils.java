/*
 * Static helpers for the album video screens: building thumbnails of a video file, resolving a Uri
 * to a file path, reading a video's length, and launching the camera or the in-app player. Capture
 * and playback both set the app-wide isExternalLaunch flag before starting another activity. Above
 * API 17, capture writes into a timestamped file that createMediaFile makes under the camera
 * directory, and the returned Uri is the caller's only handle to that file. Failures are logged
 * and become null or zero results rather than exceptions.
 */
package ws.cysano.im.ui.albums.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.PlayVideoActivity;
import ws.cysano.im.util.DeviceChecker;
import ws.cysano.im.util.Logger;

/**
 * Video helpers: thumbnails, paths, duration, capture and playback.
 * @see android.provider.MediaStore.Video.Thumbnails
 */
public class VideoUtils {
	/**
	 * Uses the MICRO_KIND size; any Throwable is logged and null is returned, as it also is when
	 * no frame can be decoded.
	 */
	public static Bitmap getMiniThumbnail(String path) {
		Bitmap miniThumb = null;
		
		try {
			miniThumb = ThumbnailUtils.createVideoThumbnail(path,MediaStore.Video.Thumbnails.MICRO_KIND);
		} catch (Throwable er) {			
			Logger.e("VideoUtil", "getVideoThumbnail error : " + er.getMessage());
		}
		
		return miniThumb;
	}

	/**
	 * Uses the MINI_KIND size; errors are logged and give null.
	 */
	public static Bitmap getMicroThumbnail(Context context, String path) {
		Bitmap microThumb = null;

		try {
			microThumb = ThumbnailUtils.createVideoThumbnail(path,MediaStore.Video.Thumbnails.MINI_KIND);
		} catch (Throwable er) {			
			Logger.e("VideoUtil", "getVideoThumbnail error : " + er.getMessage());
		}

		return microThumb;
	}

	/**
	 * 
	 * @param context
	 * @param uri can be :
	 * 1 /storage/sdcard/DCIM/Camera/PIC_20140120_192439.jpg 
	 * 2 uri:content://media/external/images/media/138		
	 * @return the path of file . eg /storage/sdcard/DCIM/Camera/PIC_20140120_192439.jpg	
	 */
	public static String getPathFromUri(Context context ,Uri uri){
		String returnPath = null ; 
		if(uri==null){
			Logger.e("VideoUtil","getPathFromUri param uri==null");
			returnPath = null ; 
		}else{
			Logger.i("VideoUtil","getPathFromUri uri="+uri);
		  int apiLevel = Build.VERSION.SDK_INT;
		  // Above API 17 a non-content uri's path part is returned as is, with no MediaStore lookup.
		  if(apiLevel>Build.VERSION_CODES.JELLY_BEAN_MR1 && !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){//JELLY_BEAN_MR1 level=17
		  	returnPath = uri.getPath();
	  	}else{
	  		if(context == null){
	  		  returnPath = null ;
	  		}else{
			  	ContentResolver cr = context.getContentResolver();
			  	Cursor c = null;
					try {
				  	
				  	// Asks for the images DATA column, which holds the file path, sorted newest id
				  	// first, and takes only the first row; a Uri the resolver cannot answer either
				  	// throws or returns no row, and both cases end as null.
				  	c = cr.query(uri, new String[] {MediaStore.Images.Media.DATA},null, null, "_id desc");  
				  	if(c!=null){
				    	if(c.moveToFirst()) {  
				    		returnPath = c.getString(0);  
				    	}  
				    
				  	}					
					} catch (Throwable errorTip) {				
						Logger.e("VideoUtil","getPathFromUri failed, message:"+errorTip.getMessage());
						returnPath = null;
					}finally{
						// The cursor is closed on every path, including after a failed read.
						if( (c != null) && (!c.isClosed()) ){
							c.close();
						}
					}
					if(returnPath==null){
						Logger.e("VideoUtil","error occurs in getPathFromUri");
					}else{
						Logger.i("VideoUtil","getPathFromUri return path="+returnPath);
					}
	  		}
	  	}
		}
	  
  	return returnPath ;  
	}

	/**
	 * Returns the length in whole seconds rounded up: 61500 ms gives 61.5, which becomes 62. A
	 * null argument or any playback error gives 0.
	 */
	public static int getVideoDuration(Context context, Uri videoUri) {
		int durationMin = 0;
		if( videoUri==null || context == null ){ 
			durationMin = 0;
		}else{
	    MediaPlayer player = new MediaPlayer();  
	     try {
		      player.setDataSource(context, videoUri);
		      // prepare blocks until the source is loaded, so the calling thread waits for the
		      // whole load.
		      player.prepare();
		      float durationSec =  player.getDuration()/(float)1000 ;
		      durationMin = (int)Math.ceil(durationSec);
	     
	     } catch (Throwable ee) {
	      ee.printStackTrace();  
	    } finally{
	    	 // Releasing the player frees its native resources whether or not prepare succeeded.
	    	 if(player!=null){
	    	   player.release();  
	    	 } 
	    }  
		}


    return durationMin ;
	}

	/**
	 * Returns the output Uri only above API 17 and only when the file was created; otherwise it
	 * returns null. On that newer path, a failed file creation means the camera is never launched.
	 */
	public static Uri captureVideo(Activity activity, int videoRequestCode) {
		Uri videoUri = null ;
		if(activity != null){
			AppDataManager.peekInstance().isExternalLaunch = true;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			// Recording is capped at 120 seconds.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120);
			
			int apiLevel = Build.VERSION.SDK_INT;
			if(apiLevel > Build.VERSION_CODES.JELLY_BEAN_MR1){//JELLY_BEAN_MR1 level=17
	      File videoFile = null ;
				// HTC devices get a .3gp file and all other devices get .mp4.
				if(!DeviceChecker.isHtcDevice()) {
					videoFile = createMediaFile(TYPE_VIDEO_MP4);
				}  else {
					videoFile = createMediaFile(TYPE_VIDEO_3GP);
				}
      	
      	if(videoFile!=null){
      		videoUri = Uri.fromFile(videoFile);
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
      		
      		activity.startActivityForResult(intent,videoRequestCode);
      	}
			}else{
				activity.startActivityForResult(intent, videoRequestCode);
			}
		}		               
    
    return videoUri ;
	}

	public static void playVideo(Activity activity, File file,
			int requestCode) {
		// Nothing happens unless the file exists; the player receives its absolute path in the
		// "path" extra.
		if( (activity!=null) && (file!=null) && (file.exists()) ){
			AppDataManager.peekInstance().isExternalLaunch = true;
			Intent intent = new Intent(activity, PlayVideoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("path",file.getAbsolutePath());			
			try{
				activity.startActivityForResult(intent,requestCode);
			}catch(Throwable errorTip){
				Logger.e("VideoUtil","playvideo error, videoPath"+file.toString());
				errorTip.printStackTrace();
			}
		}
	}

  
  /**
   * Returns null when external storage is not mounted, the directory cannot be created, or the
   * type is unknown.
   */
  private static File createMediaFile(int type){
  	File mediaFile = null ; //media file to return
  	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  		
  		File videodir = new File(StoragePaths.DCIM_CAMERA_DIR) ;  			
    	if(!videodir.exists()){ //try create folder, if can't create then return null directly
    		boolean b = videodir.mkdirs(); //mkdirs() returns true if the folders were created, false otherwise
    		if(!b){
    			return mediaFile;
    		}
    	}  	  
	    // Names have one-second precision, so two files of the same type created within the same
	    // second get the same path.
	    SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");  
	    String closestSecond = sTimeFormat.format(new Date());
  		if(type==TYPE_IMAGE){
  			mediaFile = new File( videodir, "IMG_"+ closestSecond +".jpg"); 			
  		}else if(type==TYPE_VIDEO_MP4){
  			mediaFile = new File( videodir, "VID_"+ closestSecond +".mp4"); 			
  		} else if (type == TYPE_VIDEO_3GP) {
  			mediaFile = new File( videodir, "VID_"+ closestSecond +".3gp"); 			
  		}else{
  			return mediaFile;
  		}
  		
  		Logger.i("mediafile","mediaFile path:"+mediaFile.getAbsolutePath());
  	}
  	return mediaFile;
  }
  
	/**
	 * Type codes accepted by createMediaFile.
	 */
	private static int TYPE_IMAGE  = 0;
	private static int TYPE_VIDEO_MP4 = 1 ;
	private static int TYPE_VIDEO_3GP = 2 ;
}
