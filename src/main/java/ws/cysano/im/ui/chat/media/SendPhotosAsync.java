/*
 * Turns photos picked in the chat screen into outgoing photo messages on a background thread. The
 * Bundle's "albumType" picks the source: "2" reads VisibleAlbumData items, "1" reads AlbumData
 * items, and "3" reads plain file paths under "imgpaths". Each item gets a fresh MsgFilePaths
 * whose localFileName records the type, PhotoUtil.savePhotoWithCopies prepares the files, and each
 * item it accepts is published to onProgressUpdate, which sends it on the UI thread through the
 * activity.
 */
package ws.cysano.im.ui.chat.media;

import android.os.Bundle;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class SendPhotosAsync extends AsyncTaskBase<Bundle, MsgFilePaths, Boolean> {
	/**
	 * The activity is read both in the background (chatType2 and the static image sizes) and on
	 * the UI thread for sending.
	 */
	ChatListViewActivity activity;
	
	public SendPhotosAsync(ChatListViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Bundle... params) {
		Bundle bundle = params[0];

		String type = bundle.getString("albumType");
		Logger.log("SendPhotosAsync", "type = " + type);
		// An empty or unrecognized type publishes nothing, and the task still returns true.
		if (!StringUtil.isEmpty(type)) {
			if ("2".equals(type)) {
				ArrayList<VisibleAlbumData> datas = bundle.getParcelableArrayList("datas");
				for (VisibleAlbumData vData : datas) {
					if (vData != null && activity != null) {
						String path = vData.path;
						MsgFilePaths metas = new MsgFilePaths();
						// initPaths runs before imageDirPath is overwritten with the picked file's
						// path, so the remaining paths keep their initialized values.
						metas.initPaths();
						metas.imageDirPath = path;
						metas.localFileName = type;
						boolean isValid = PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight, ChatListViewActivity.imageWidth,
								activity.chatType2, metas, true);
						Logger.log("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);
						if (isValid) {
							LocalCrypto lc = new LocalCrypto(); 
							// Only the sources "2" and "3" call encryptFile on the image and
							// thumbnail paths here, after a successful save and before publishing.
							lc.encryptFile(metas.imageDirPath, metas.thumbDirPath, activity.chatType2);
							publishProgress(metas);
						}
					}
				}
			} else if ("1".equals(type)) {
				ArrayList<AlbumData> datas = bundle.getParcelableArrayList("datas");
				for (AlbumData album : datas) {
					// 隐藏相册解密
					if (album != null && activity != null) {
						String encryptPath = album.title;
						boolean isValid;
						// For type "1", album.title is passed to PhotoUtil.encryptPhotoFile
						// together with the chat type and these metas, and savePhotoWithCopies
						// then runs on the same metas with false as its last argument.
						MsgFilePaths metas = new MsgFilePaths();
						metas.initPaths();
						metas.localFileName = type;
						// 隐藏相册解密保存图片
						PhotoUtil.encryptPhotoFile(encryptPath, activity.chatType2, metas);
						// 保存图片并创建图片副本
						isValid = PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight, ChatListViewActivity.imageWidth,
								activity.chatType2, metas, false);
						Logger.log("SendPhotosAsync", "Getting hidden photo isValid =  " + isValid);
						if (isValid) {
							publishProgress(metas);
						}
					}
				}
			} else if ("3".equals(type)) {
				ArrayList<String> paths = bundle.getStringArrayList("imgpaths");
				// An empty list ends the task at once with true.
				if (paths.size() == 0)
					return true;
				for (String path : paths) {
					if (path != null && activity != null) {
						MsgFilePaths metas = new MsgFilePaths();
						metas.initPaths();
						metas.imageDirPath = path;
						metas.localFileName = type;
						boolean isValid = PhotoUtil.savePhotoWithCopies(
								ChatListViewActivity.imageHeight, ChatListViewActivity.imageWidth,
								activity.chatType2, metas, true);
						Logger.log("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);
						if (isValid) {
							LocalCrypto lc = new LocalCrypto(); 
							lc.encryptFile(metas.imageDirPath, metas.thumbDirPath, activity.chatType2);
							publishProgress(metas);
						}
					}
				}
			}
		}
		return true;
	}
	
	@Override
	protected void onProgressUpdate(MsgFilePaths... metas) {
		// Each publishProgress call carries one MsgFilePaths, so only the first element is read.
		MsgFilePaths meta = metas[0];
		// Types "2" and "3" and type "1" are routed the same way; a null item or any other type is
		// ignored.
		if (meta != null && ("2".equals(meta.localFileName) || 
				"3".equals(meta.localFileName))) {
			if (activity != null) {
				// chatMode 10 sends through sendPreparedMedia; any other mode calls
				// sendPhotoMessage with 2 and the paths.
				if (10 == activity.chatMode) {
					// 预创建聊天，修改预聊天场景
					activity.sendPreparedMedia(meta);
				} else {
					// 正常聊天
					activity.sendPhotoMessage(2, meta);
				}
			}
		} else if (meta != null && "1".equals(meta.localFileName)) {		
			if (activity != null) {
				if (10 == activity.chatMode) {
					// 预创建聊天，修改预聊天场景
					activity.sendPreparedMedia(meta);
				} else {
					// 正常聊天
					activity.sendPhotoMessage(2, meta);
				}
			}
		}
	}
}
