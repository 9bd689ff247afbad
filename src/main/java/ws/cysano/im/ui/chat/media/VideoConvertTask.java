package ws.cysano.im.ui.chat.media;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.Logger;

/**
 * Prepares a video for sending: the source (sourceVideoPath; for a hidden-album video, sendState
 * 2, the album's encrypted file, which is decrypted to tempFilePath first) is stored encrypted
 * for the chat's authority at ownerTempDirPath, with an encrypted thumbnail at ownerDirPath. For
 * a hidden-album video the message is created only here, through the activity's message 35,
 * once the thumbnail exists. When done, the activity sends the video (finishVideoSend).
 */
public class VideoConvertTask extends AsyncTask<MsgFilePaths, Void, MsgFilePaths> {
    private static final String TAG = "VideoConvertTask";
    private static final int THUMB_QUALITY = 80;

    private final ChatListViewActivity activity;

    public VideoConvertTask(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Saves the first frame of the video, encrypted for the chat's authority, at thumbPath.
     */
    public boolean generateThumbnail(String videoPath, String thumbPath) {
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb == null) {
            Logger.log(TAG, "no thumbnail for " + videoPath);
            return false;
        }
        return PhotoUtil.saveEncryptedBitmapChecked(thumb, thumbPath, activity.chatType2, THUMB_QUALITY);
    }

    @Override
    protected MsgFilePaths doInBackground(MsgFilePaths... params) {
        MsgFilePaths meta = params[0];
        meta.setCacheAndThumbPaths(StoragePaths.chatVideoTmpDir);
        LocalCrypto localCrypto = new LocalCrypto();
        String plainVideo = meta.sourceVideoPath;
        if (2 == meta.sendState) {
            // hidden album: the source is stored encrypted under the album's file name
            meta.tempFilePath = meta.ownerTempDirPath + ".tmp";
            if (!localCrypto.decryptFile(meta.sourceVideoPath, meta.tempFilePath, activity.chatType2)) {
                Logger.log(TAG, "cannot open hidden video " + meta.sourceVideoPath);
                return null;
            }
            plainVideo = meta.tempFilePath;
            generateThumbnail(plainVideo, meta.ownerDirPath);
            activity.postMediaUpdate(meta);
        }
        new File(meta.ownerTempDirPath).getParentFile().mkdirs();
        if (!localCrypto.encryptFile(plainVideo, meta.ownerTempDirPath, activity.chatType2)) {
            Logger.log(TAG, "cannot store video " + plainVideo);
            return null;
        }
        return meta;
    }

    @Override
    protected void onPostExecute(MsgFilePaths meta) {
        if (meta != null && meta.currentMessage != null && !activity.isFinishing()) {
            activity.finishVideoSend(meta);
        }
    }
}
