/*
 * Copies received media, notes and documents into the app's private storage on background threads.
 * Each Async method starts a new thread that calls a synchronized private method on the shared
 * instance, so saves made through that instance run one at a time. saveMedia looks up the album
 * row for a message, copies the main file and its thumbnail to time-named .dat files and inserts a
 * new album row; for photos, writeThumbnail builds a missing second thumbnail. saveNote decrypts a
 * note file and stores its text as a note row. saveDocument copies a document under a
 * non-colliding name and writes its manifest.
 */
package ws.cysano.im.model.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.ui.private_document.PrivateDocLister;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class FileSaver {
    private static FileSaver instance;

    private FileSaver() {
    }

    /**
     * Creates the instance on the first call; later calls return that same object, whose monitor
     * the synchronized save methods share.
     */
    public static FileSaver getInstance() {
        if (instance == null) {
            instance = new FileSaver();
        }
        return instance;
    }

    /**
     * Returns at once; the save runs on a new thread and its outcome is only logged, never
     * reported back to the caller.
     */
    public void saveMediaAsync(final long msgId, final int visible,
            final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveMedia(msgId, visible, context);
            }
        }).start();
    }

    /**
     * Looks up the album row for msgId; order 0 is handled as a photo and any other value as a
     * video. The current millisecond time names every new file, so 12345 gives 12345.dat in the
     * image or video directory, 12345.dat in the thumbnail directory and, for photos, also
     * 12345_2.dat there.
     */
    private synchronized void saveMedia(long msgId, int visible,
            Context context) {

        AlbumData albumData = AlbumDataDao.queryAlbumByMsgId(msgId, context);
        AlbumData resultAlbumData = new AlbumData();
        File compressSrc = null;
        File dst = null;
        File compressDst = null;
        File copySrc = null;
        File copyDst = null;
        String dstPath;
        long millis = System.currentTimeMillis();
        String nowStr = String.valueOf(millis);
        String thumbnailPatcher = String.valueOf(millis) + "_2.dat";
        String thumbnailsDir = "";

        if (null == albumData) {
            Logger.i("SaveRequestSaveFile", "albumData null.msgid = "
                    + msgId);
        } else {
            try {
                if (0 == albumData.order) { // save photo
                    copySrc = new File(albumData.title);

                    dstPath = StoragePaths.hiddenImagesDir + nowStr + ".dat";
                    dst = new File(dstPath);

                    // String.replace changes every "fcompress" in the path, so
                    // ".../fcompress/a.dat" becomes ".../scompress/a.dat", the file copied into
                    // the thumbnail directory.
                    compressSrc = new File(albumData.title.replace(
                            "fcompress", "scompress"));

                    thumbnailsDir = StoragePaths.hiddenThumbnailsDir + nowStr
                            + ".dat";
                    compressDst = new File(thumbnailsDir);

                    copyDst = new File(StoragePaths.hiddenThumbnailsDir
                            + thumbnailPatcher);

                    // The type argument is 1 here and 2 for videos; a result of 0 ends the save
                    // before any file is copied or any row is inserted.
                    int defaultAlbumId = AlbumDao.getDefaultAlbumId(
                            String.valueOf(visible), 1, context);
                    if (defaultAlbumId == 0) {
                        Logger.i("SaveRequestSaveFile", "save photo id = 0");
                        return;
                    }
                    resultAlbumData.type = defaultAlbumId;

                    // The saved photo path goes into title, where the source photo path was read
                    // from, and order 0 keeps the new row on the photo side of the same order
                    // test.
                    resultAlbumData.title = dstPath;
                    resultAlbumData.count = 0;
                    resultAlbumData.position = 1;
                    resultAlbumData.flags = 0;
                    resultAlbumData.order = 0;
                    resultAlbumData.visible = visible;
                } else { // save video
                    copySrc = new File(albumData.thumbnail); // video

                    dstPath = StoragePaths.hiddenVideoDir + nowStr + ".dat";
                    dst = new File(dstPath);

                    // replaceFirst takes a regular expression and changes only the first "videos",
                    // so a path containing that word twice keeps the second one.
                    compressSrc = new File(albumData.thumbnail.replaceFirst(
                            "videos", "videothumb"));

                    thumbnailsDir = StoragePaths.hiddenVideoThumbnailsDir
                            + nowStr + ".dat";
                    compressDst = new File(thumbnailsDir);

                    int videoAlbumId = AlbumDao.getDefaultAlbumId(
                            String.valueOf(visible), 2, context);

                    if (videoAlbumId == 0) {
                        Logger.i("SaveRequestSaveFile", "save video .id = 0");
                        return;
                    }

                    resultAlbumData.type = videoAlbumId;

                    // Video rows keep the saved path in thumbnail, where the source video path was
                    // read from, and copy over the source row's name.
                    resultAlbumData.thumbnail = dstPath;
                    resultAlbumData.count = 0;
                    resultAlbumData.position = 4;
                    resultAlbumData.flags = 0;
                    resultAlbumData.order = 1;
                    resultAlbumData.name = albumData.name;
                    resultAlbumData.visible = visible;
                }

                // Files are copied before the row is inserted; if a copy throws, the catch below
                // skips the insert, but any files already copied stay on disk.
                FileUtil.copyFile(copySrc, dst);
                FileUtil.copyFile(compressSrc, compressDst);
                // Only photos get the second thumbnail, and copyDst is set only in the photo
                // branch. For compressSrc ".../scompress/a.dat" the expected file is
                // ".../scompress/a_2.dat"; when it is absent, writeThumbnail builds it from the
                // full image, and its output path follows the same naming.
                if (0 == albumData.order) {
                    if (null != copyDst) {
                        File newCopySrc = new File(
                                compressSrc.getAbsolutePath().replace(".dat",
                                        "_2.dat"));
                        if (!newCopySrc.exists()) {
                            writeThumbnail(copySrc.getAbsolutePath(), visible);
                        }

                        FileUtil.copyFile(newCopySrc, copyDst);
                    }
                }

                // The row is inserted with the application context held by AppDataManager, not
                // with the context passed in.
                AlbumDataDao.insertAlbum(resultAlbumData, AppDataManager
                        .peekInstance().getContext());

            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.i("SaveRequestSaveFile", "save failed with:"
                        + ex.getMessage());
            }
        }

    }

    /**
     * Decrypts the full image to a temporary path, with "original" in place of "fcompress". It
     * then decodes a downscaled bitmap, applies the EXIF rotation, and stores it as an encrypted
     * JPEG. The temporary file is deleted afterwards, whether or not that write succeeds.
     */
    private void writeThumbnail(String path, int visible) {
        String srcPath = path.replace("fcompress", "original");
        LocalCrypto localEncrapt = new LocalCrypto();
        localEncrapt.decryptFile(path, srcPath, visible);

        WindowManager windowManager = (WindowManager) AppDataManager
                .peekInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Uses the shorter display side so the thumbnail size is the same in portrait and
        // landscape; on a 1080x1920 display SIZE is 1080 / 4 - 5 = 265.
        int screenWidth;
        if (windowManager.getDefaultDisplay().getWidth() > windowManager
                .getDefaultDisplay().getHeight()) {
            screenWidth = windowManager.getDefaultDisplay().getHeight();
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
        }
        int sampleSize = 1;
        int SIZE = screenWidth / 4 - 5;

        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int angle = 0;

        angle = BitmapUtil.readExifRotation(srcPath);

        // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight and
        // allocates no pixels.
        opts.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(srcPath), null,
                    opts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e("SaveRequestSaveFile",
                    "save photot ex = " + e.getLocalizedMessage());
            return;
        }

        // The guard avoids a division by zero and leaves sampleSize at 1 when the size is unknown;
        // for a 4000x3000 image and SIZE 265, scale is 3000 * 265 / 4000 = 198.
        if (SIZE > 0 && opts.outWidth > 0) {
            int scale = opts.outHeight * SIZE / opts.outWidth;
            sampleSize = BitmapUtil.calculateSampleSize(opts.outWidth,
                    opts.outHeight, SIZE, scale);
        }

        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;

        try {
            bm = BitmapFactory.decodeStream(new FileInputStream(srcPath), null,
                    opts);
            bm = BitmapUtils.rotateBitmap(bm, (float) angle);
            byte[] imageBuffer = BitmapUtil.compressToJpeg(bm);
            // Derives the thumbnail name from the temporary path, so ".../original/a.dat" becomes
            // ".../scompress/a_2.dat"; the dot is escaped because replaceFirst takes a regular
            // expression.
            String dstPath2 = srcPath.replaceFirst("original", "scompress")
                    .replaceFirst("\\.dat", "_2.dat");

            Logger.i("SaveRequestSaveFile", "cloudRestore chat image produce:"
                    + dstPath2);
            localEncrapt.saveEncryptedThumb(imageBuffer, dstPath2,
                    String.valueOf(visible));

            BitmapUtils.recycleBitmap(bm);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.i("SaveRequestSaveFile",
                    "writeThumb2PicFile error");
        } finally {
            // Runs after both success and failure, so the decrypted copy does not stay on disk
            // once decoding has been attempted.
            File srcFile = new File(srcPath);
            srcFile.delete();
        }
    }

    public void saveNoteAsync(final Context context, final String path,
            final int visible) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveNote(context, path, visible);
            }
        }).start();
    }

    /**
     * Decrypts the note file using visible and builds the text with the platform default charset;
     * if the file cannot be read or decryption returns null, the text stays empty and nothing is
     * saved.
     */
    private synchronized void saveNote(Context context, String path, int visible) {
        if (!StringUtil.isEmpty(path)) {
            String resultText = "";
            byte[] bytes = DisplayNoteContentActivity.readFileBytes(path);
            if (bytes != null) {
                LocalCrypto localCrypto = new LocalCrypto();
                byte[] byteText = localCrypto.decrypt(bytes, visible);
                if (byteText != null) {
                    try {
                        resultText = new String(byteText, 0,
                                byteText.length);
                    } catch (Throwable e) {
                        Logger.e("ReadTextAsyncTask", "ReadTextAsyncTask error");
                    }
                }
            }

            if (!StringUtil.isEmpty(resultText)) {
                NumberInfo number = new NumberInfo();
                // code holds a prefix of the text: a 25-character note gives its first 11
                // characters, while a note of 10 or fewer characters is used whole.
                if (resultText.length() > 10) {
                    number.code = resultText.substring(0, 11);
                } else {
                    number.code = resultText;
                }
                number.value = resultText.toString();
                number.name = DateUtil.getCurrentDateTime();
                number.type = visible;
                NoteTableOperation.saveNote(number, context);
            } else {
                Logger.i("SaveRequestSaveFile", "save note result null");
            }
        } else {
            Logger.i("SaveRequestSaveFile", "save note path null");
        }
    }

    public void saveDocumentAsync(final Context context, final String path,
            final int visible) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveDocument(context, path, visible);
            }
        }).start();
    }

    /**
     * Reads the manifest at path, then lists the documents already under docDir plus the visible
     * value to pick a name that collides with no non-folder entry; a null manifest or a null
     * unique name ends the save before anything is copied.
     */
    private synchronized void saveDocument(Context context, String path,
            int visible) {
        PrivateDocData mDocData = null;
        File file = new File(path);
        mDocData = PrivateDocUtils.readManifest(file, String.valueOf(visible));
        if (null == mDocData) {
            Logger.i("SaveRequestSaveFile", "mDocData null");
        } else {
            String documentDir = "";
            documentDir = StoragePaths.docDir + String.valueOf(visible);
            new File(documentDir);
            PrivateDocLister lister = new PrivateDocLister(context, documentDir);
            ArrayList<PrivateDocData> list = lister.renameAndList();

            // resolve name collision
            ArrayList<String> nameLst = new ArrayList<String>();
            collectFileNames(list, nameLst);
            String uniqueName = PrivateDocUtils.uniqueName(mDocData.name,
                    nameLst);
            if (null == uniqueName) {
                Logger.i("SaveRequestSaveFile", "name null");
                return;
            }

            File dst = null;
            String dstDirPath = "";
            String dstPath;
            String srcPath = "";
            long millis = System.currentTimeMillis();
            String nowStr = String.valueOf(millis);

            File copySrc = null;

            // Strips a trailing ".dat" from the manifest's path, so "docs/abc.dat" becomes
            // "docs/abc"; a path without that suffix is used as is.
            if (mDocData.path.endsWith(".dat")) {
                srcPath = mDocData.path.substring(0,
                        mDocData.path.length() - 4);
            } else {
                srcPath = mDocData.path;
            }

            // The copy is named by the current millisecond time, for example documentDir +
            // "/12345.dat", and the manifest is then written for that same path.
            dstDirPath = documentDir + "/" + nowStr;
            copySrc = new File(srcPath);

            dstPath = dstDirPath + ".dat";
            dst = new File(dstPath);
            try {
                FileUtil.copyFile(copySrc, dst);
                if (!uniqueName.equals(mDocData.name)) {
                    mDocData.name = uniqueName;
                }

                PrivateDocFile privateDocFile = new PrivateDocFile(AppDataManager
                        .peekInstance().getContext(), dstDirPath + ".dat");
                privateDocFile.writeManifest(mDocData);
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.e("SaveRequestSaveFile",
                        "save document ex = " + e1.getLocalizedMessage());
            }
        }
    }

    /**
     * Clears lstNames first so it holds only names from this collection; entries whose type is
     * "folder" in any letter case are skipped, and a null or empty collection leaves the list
     * empty.
     */
    private void collectFileNames(List<PrivateDocData> collection,
            ArrayList<String> lstNames) {
        lstNames.clear();
        if (null != collection && collection.size() > 0) {
            for (PrivateDocData data : collection) {
                if (!data.type.equalsIgnoreCase("folder")) {
                    lstNames.add(data.name);
                }
            }
        }
    }
}
