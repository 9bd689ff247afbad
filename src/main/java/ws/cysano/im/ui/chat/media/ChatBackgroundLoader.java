/*
 * Loads and applies a chat screen background to a RelativeLayout, choosing between built-in
 * drawables named chat_background_01 to 07 and an image file on disk. As an AsyncTask,
 * onPreExecute picks the path on the UI thread and doInBackground decodes a file image scaled to
 * the layout size captured at construction. onPostExecute then hands the result to showBackground,
 * which falls back to a drawable resource when no bitmap was decoded. applyBackground is a
 * separate synchronous path that also follows the shared screen orientation held in
 * ChatBackgroundBitmaps.
 */
package ws.cysano.im.ui.chat.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatBackgroundLoader extends AsyncTask<Void, Void, Bitmap> {
	private String userPath;
	private String defaultPath;
	private String resolvedPath;
	private int layoutWidth;
	private int layoutHeight;
	private RelativeLayout layout;
	private Context context;
	
	public ChatBackgroundLoader(RelativeLayout layout, Context context) {
		this.layout = layout;
		this.context = context;
		// Width and height are read once here, so a layout that has not been measured yet gives 0,
		// and the later sample-size calculation works with those values.
		layoutWidth = layout.getWidth();
		layoutHeight = layout.getHeight();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Precedence is userPath, then defaultPath, then the name of the first built-in
		// background; null and empty strings are both skipped.
		if (userPath != null && !"".equals(userPath))
			resolvedPath = userPath;
		else if (defaultPath != null && !"".equals(defaultPath))
			resolvedPath = defaultPath;
		else 
			resolvedPath = "R.drawable.chat_background_01";
	}
	
	@Override
	protected Bitmap doInBackground(Void... args) {
		Bitmap bitmap = null;
		// The chosen path is published through a shared static field in ChatBackgroundBitmaps
		// before any decode happens, even for built-in names.
		ChatBackgroundBitmaps.backgroundPath = resolvedPath;
		// i from 0 to 6 tests the names chat_background_01 through chat_background_07, ignoring
		// case; a match returns null so that showBackground sets a resource instead of decoding a
		// file.
		for (int i = 0; i < 7; i++) {
			if (resolvedPath
					.equalsIgnoreCase("R.drawable.chat_background_0"
							+ (i + 1))) {
				return bitmap;
			}
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// 该属性设置为true只会加载图片的边框进来，并不会加载图片具体的像素点，可以算出缩放值
		opt.inJustDecodeBounds = true;
		try {
			// 使用绝对路径可以获取
			File imageFile = new File(resolvedPath);
			// This first pass only fills outWidth and outHeight; the stream is opened again for
			// the real decode because this one has been consumed.
			BitmapFactory.decodeStream(new FileInputStream(imageFile), null, opt);
			opt.inJustDecodeBounds = false;
			// 计算inSampleSize值（缩放值）
			int sampleSize = BitmapUtil.calculateFillSampleSize(opt.outWidth, opt.outHeight,
					layoutWidth, layoutHeight);
			// A sample size of 0 or less from the helper is replaced by 1, which decodes at full
			// resolution.
			if (sampleSize > 0)
				opt.inSampleSize = sampleSize;
			else
				opt.inSampleSize = 1;
			opt.inPurgeable = true;
			// 新的压缩图片
			bitmap = BitmapFactory.decodeStream(new FileInputStream(imageFile), null, opt);
		} catch (FileNotFoundException e1) {
			// A missing file leaves bitmap null, so showBackground ends with a default background;
			// any other Throwable, including out-of-memory errors, is logged and handled the same
			// way.
			e1.printStackTrace();
		} catch (Throwable e1) {
			Logger.logError(e1);
		}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		showBackground(result);
	}
	
	protected void showBackground(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// A decoded bitmap wins; otherwise the path name decides which resource is used.
		if (bitmap != null) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			layout.setBackgroundDrawable(bitmapDrawable);
		} else {
			if (resolvedPath
					.equalsIgnoreCase("R.drawable.chat_background_01")) {
				layout.setBackgroundResource(R.drawable.chat_background_01);
			} else if (resolvedPath.equalsIgnoreCase("R.drawable.chat_background_07")) {
				layout.setBackgroundResource(R.drawable.chat_background_07);
			} else {
				// i from 1 to 5 matches chat_background_02 through 06, which are applied through
				// BitmapUtils.setViewBackground with chat_background_01 passed as the third
				// argument; a file path that failed to decode ends with chat_background_01
				// directly.
				for (int i = 1; i < 6; i++) {
					if (resolvedPath.equalsIgnoreCase("R.drawable.chat_background_0" + (i + 1))) {
						BitmapUtils.setViewBackground(layout, resolvedPath, R.drawable.chat_background_01);
						return;
					}
				}
				Logger.log("LoadChatBgAsync", "chat bg photo bitmap null");
				layout.setBackgroundResource(R.drawable.chat_background_01);
			}
		}
	}
	
	/**
	 * 应用聊天背景
	 */
	public void applyBackground(String result) {
		// Portrait uses the plain resources and any other orientation the _land variants; for 02
		// to 06 "_land" is appended to the name, so "R.drawable.chat_background_03" becomes
		// "R.drawable.chat_background_03_land".
		if (ChatBackgroundBitmaps.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (result.equalsIgnoreCase("R.drawable.chat_background_01")) {
				layout.setBackgroundResource(R.drawable.chat_background_01);
			} else if (result.equalsIgnoreCase("R.drawable.chat_background_07")) {
				layout.setBackgroundResource(R.drawable.chat_background_07);
			} else {
				for (int i = 1; i < 6; i++) {
					if (result.equalsIgnoreCase("R.drawable.chat_background_0"
							+ (i + 1))) {
						BitmapUtils.setViewBackground(layout, result, R.drawable.chat_background_01);
						return;
					}
				}
				// 自选背景或者 拍摄选择的
				Bitmap bitmap = ChatBackgroundBitmaps.decodeScaledBitmap(layout, result);
				if (bitmap != null) {
					BitmapDrawable bitmapDrawable =  new BitmapDrawable(bitmap);
					layout.setBackgroundDrawable(bitmapDrawable);
					return;
				}
				layout.setBackgroundResource(R.drawable.chat_background_01);
			}
		} else {
			if (result.equalsIgnoreCase("R.drawable.chat_background_01")) {
				layout.setBackgroundResource(R.drawable.chat_background_01_land);
			} else if (result.equalsIgnoreCase("R.drawable.chat_background_07")) {
				layout.setBackgroundResource(R.drawable.chat_background_07_land);
			} else {
				for (int i = 1; i < 6; i++) {
					if (result.equalsIgnoreCase("R.drawable.chat_background_0"
							+ (i + 1))) {
						BitmapUtils.setViewBackground(layout, result + "_land", R.drawable.chat_background_01_land);
						return;
					}
				}
				// 自选背景或者 拍摄选择的
				Bitmap bitmap = ChatBackgroundBitmaps.decodeCroppedLandscape(layout, result);
				if (bitmap != null) {
					BitmapDrawable bitmapDrawable =  new BitmapDrawable(bitmap);
					layout.setBackgroundDrawable(bitmapDrawable);
					return;
				}
				layout.setBackgroundResource(R.drawable.chat_background_01_land);
			}
		}
	}
}
