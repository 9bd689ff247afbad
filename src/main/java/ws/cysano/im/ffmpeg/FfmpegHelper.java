/*
 * Runs an ffmpeg binary, copied from the app assets into the app's data directory, to convert one
 * media file into another. Each public conversion method goes through convertIfExists. That method
 * calls prepareFfmpeg, which sets the shared static ffmpegPath and extracts the binary if the file
 * is missing, then calls execFfmpeg to run it. execFfmpeg reads ffmpegPath, so it relies on this
 * order. removeLegacyFfmpeg deletes an already extracted binary once, so the next preparation
 * extracts the asset chosen for the current SDK level.
 */
package ws.cysano.im.ffmpeg;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class FfmpegHelper {
	
	/**
	 * Set by prepareFfmpeg and removeLegacyFfmpeg; null until one of them has run.
	 */
	private static String ffmpegPath;
	
	private static void prepareFfmpeg(Context context) {
		ffmpegPath="data/data/";
		ffmpegPath +=context.getPackageName()+"/ffmpeg";
		try {

			
			File f = new File(ffmpegPath);
			if (!f.exists()) {
				// The existence check is repeated inside the class lock so that two threads cannot
				// both extract to the same file.
				synchronized(FfmpegHelper.class){
					if (!f.exists()) {
						try {
							extractBinary(context, ffmpegPath);
						} catch (IOException e) {
							// A failed copy leaves a partial file. Deleting it lets a later call
							// extract again instead of treating that file as present.
							f.delete();
							throw e;
						}
						// Grants execute permission to the owner only.
						f.setExecutable(true, true);
					}
				}
			
				
			}
		} catch (IOException exc) {
			Logger.error("Ffmpeg", exc.getMessage());
		}

	}

	/**
	 * On SDK 20 and above, deletes the extracted ffmpeg binary once, guarded by a preference flag.
	 */
	public static void removeLegacyFfmpeg(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			final Context context = AppDataManager.peekInstance().getContext();
			boolean alreadyRemoved=PreferenceKeys.getBooleanDefaultFalse(PreferenceKeys.usingFFmpegPieKey, context);
			if(!alreadyRemoved){
				// The flag is written before the delete, so removal is tried at most once, even if
				// delete fails.
				PreferenceKeys.putBoolean2(PreferenceKeys.usingFFmpegPieKey, true, context);
			}else{
				return;
			}
			ffmpegPath="data/data/";
			ffmpegPath +=context.getPackageName()+"/ffmpeg";
			File f = new File(ffmpegPath);
			if(f.exists()){
				f.delete();
			}
		}
	}
	
	/**
	 * Does nothing for an empty path or a missing source file. An IOException from extraction or
	 * from the run is logged, not thrown.
	 */
	private static void convertIfExists(String src, String des, String option) {
		if(StringUtil.isEmpty(src)||StringUtil.isEmpty(des)){
			return ;
		}
		Context context = AppDataManager.peekInstance().getContext();
		File in = new File(src);
		if (in.exists()) {
			try {
				prepareFfmpeg(context);
				execFfmpeg(context, src,des,option);

			} catch (IOException exc) {
				Logger.error("Ffmpeg", exc.getMessage());
			}
		}
	}
	
	public static void copyStreams(String src, String des) {
		convertIfExists(src, des, " -c copy ");
	}

	public static void remuxVideo(String src, String des) {
		File in = new File(src);
		if (in.exists()) 
		  convertIfExists(src, des, " -vcodec copy -acodec libvo_aacenc ");
			
		
	}
	
	public static void transcodeToMpeg4(String src, String des) {
		convertIfExists(src, des, " -vcodec mpeg4 -acodec libvo_aacenc ");
		
	}
	
	private static void execFfmpeg(Context context, String src, String des,String option) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(ffmpegPath);
		cmd.add("-y");
		cmd.add("-i");
		cmd.add(src);
		// Example: option " -vcodec mpeg4 -acodec libvo_aacenc " gives <ffmpegPath> -y -i src
		// -vcodec mpeg4 -acodec libvo_aacenc des; -y lets ffmpeg overwrite an existing output
		// file.
		for (String part : option.trim().split("\\s+")) {
			if (part.length() > 0) {
				cmd.add(part);
			}
		}
		cmd.add(des);
		Process p =new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream is=p.getInputStream();
		InputStreamReader isr=new InputStreamReader(is);
		BufferedReader reader=new BufferedReader(isr);
		String line;
		// Standard output, with standard error merged in, is read to the end before waitFor, so the
		// process cannot stall on a full pipe.
		while((line=reader.readLine())!=null){
			Log.e("########", line); 
		}
		
		try {
			// On interruption the stack trace is printed and the method returns normally.
			p.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private static void extractBinary(Context context, String str)
	throws IOException {
		OutputStream os = new FileOutputStream(str);
		
		InputStream is;
		// SDK 20 and above use the ffmpeg-pie asset; older versions use the plain ffmpeg asset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			 is = context.getAssets().open("ffmpeg-pie");
		}else{
			is= context.getAssets().open("ffmpeg");
		}
		
		byte[] data = new byte[1024];
		int count = is.read(data);
		// read returns -1 at the end of the stream, which ends the loop.
		while (count > 0) {
			os.write(data, 0, count);
			count = is.read(data);
		}
		os.flush();
		is.close();
		os.close();

	}

}
