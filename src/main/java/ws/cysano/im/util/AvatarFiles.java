package ws.cysano.im.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.others.CropPictureActivity;

/**
 * Files and picker screens for profile, group and contact pictures: where a picture is kept, the
 * camera, gallery and crop screens that produce one, and the encrypted avatar files of hidden
 * contacts.
 */
public class AvatarFiles {
    private static final String TAG = "AvatarFiles";

    /** A new file path for a head picture (camera output, downloaded head image). */
    public static String createPhotoPath() {
        FileUtil.ensureMediaHidden(StoragePaths.headImagesDir);
        return StoragePaths.headImagesDir + System.currentTimeMillis() + ".jpg";
    }

    /**
     * The encrypted avatar file of a hidden contact, named md5Hex(contact id) + ".png", the name
     * the cloud backup of head pictures (PrivateHeadPicCloudManager) looks for.
     */
    public static String getAvatarPath(String name) {
        FileUtil.ensureMediaHidden(StoragePaths.hiddenContactImagesDir);
        return StoragePaths.hiddenContactImagesDir + new ws.cysano.im.model.local_crypto.Md5Hasher().md5Hex(name.getBytes()) + ".png";
    }

    /** Writes the picture encrypted for the current user, readable by LocalCrypto.decryptPic. */
    public static boolean saveAvatarFile(byte[] image, String path, Context context) {
        if (image == null || path == null) {
            return false;
        }
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        return new LocalCrypto().encryptBytesToFile(image, path, userId);
    }

    public static void deleteAvatar(Context context, long contactId) {
        FileUtil.deleteFile(new File(getAvatarPath(String.valueOf(contactId))));
    }

    /**
     * The file behind a picked picture: a file uri gives its path, a media uri the path the
     * media store has for it; other content is copied into the cache folder first.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "getPathFromUri query: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            Logger.error(TAG, "getPathFromUri copy: " + e.getMessage());
            return null;
        }
    }

    /** Opens the camera; the picture is written to path. */
    public static void startCamera(Activity activity, String path, int requestCode) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the gallery to pick one picture; its uri comes back as the result data. */
    public static void startGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the app's crop screen on the picture; the cropped bytes come back as "bitmap". */
    public static void startCrop(Activity activity, Uri source, int requestCode) {
        Intent intent = new Intent(activity, CropPictureActivity.class);
        intent.putExtra("headPath", source.getPath());
        activity.startActivityForResult(intent, requestCode);
    }
}
