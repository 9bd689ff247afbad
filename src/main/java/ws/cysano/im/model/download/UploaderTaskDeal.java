/*
 * Builds upload payloads for chat attachments. Each prepare method decrypts a locally encrypted
 * source, re-encrypts it with keys chosen by the task's group type, and writes the result to the
 * task's filePath. It then records thumbnailLength and contentLength on the task. A payload is a
 * thumbnail section followed by a content section, so thumbnailLength is also the offset where
 * content starts. Small items are encrypted in memory through encryptAes and concat, while
 * original photos and videos stream through encryptFile, which reports both section lengths in a
 * two-slot array. finishUpload picks the message sender that matches the task type and updates a
 * send counter for some types.
 */
package ws.cysano.im.model.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.LargeFileCrypto;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Declares no fields; the crypto helpers are created fresh inside each call, so an instance keeps
 * no state between tasks.
 */
public class UploaderTaskDeal
{
    /**
     * Encrypt and compress thumbnail
     */
    private void encryptThumbnail(UploadTask uploaderTask, byte[] photoByte) {
        // A null picture is only logged, so no "_2.dat" thumbnail file is written for this task.
        if (photoByte == null) {
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "fBitmapByte is null");
            return;
        }

        LocalCrypto localCrypto = new LocalCrypto();

        AppDataManager instance = AppDataManager.peekInstance();

        WindowManager windowManager = (WindowManager) instance.getContext().getSystemService(Context.WINDOW_SERVICE);

        int relativeSize = 0;
        // The shorter screen side is the base, so the thumbnail size does not depend on
        // orientation.
        if (windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay().getHeight()) {
            relativeSize = windowManager.getDefaultDisplay().getHeight();
        } else {
            relativeSize = windowManager.getDefaultDisplay().getWidth();
        }

        // Target width is a quarter of the shorter side minus 5; for example, a 1080x1920 display
        // gives 1080 / 4 - 5 = 265.
        relativeSize = relativeSize / 4 - 5;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length, options);

        // Original image size
        int w = options.outWidth;
        int h = options.outHeight;

        // Get scale
        options.inSampleSize = BitmapUtil.calculateSampleSize(w, h, relativeSize, h * relativeSize / w);
        // The second decode, now with the sample size set, builds the actual downscaled bitmap.
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length, options);
        byte[] thumByte = BitmapUtil.compressToJpeg(bitmap);

        // Encrypt and store the thumbnail
        localCrypto.encryptToFile(thumByte, uploaderTask.filePath.replaceFirst("\\.dat", "_2.dat"),
                AppDataManager.peekInstance().getCurrentUserId());
        // Only the JPEG bytes are kept, so the decoded bitmap is recycled once it has been
        // compressed.
        BitmapUtils.recycleBitmap(bitmap);
    }


    /**
     * Encrypted photos upload
     */
    public void prepareFile(UploadTask uploaderTask) throws IOException {
        int totoalLength = 0;
        int thumLength = 0;

        LocalCrypto localCrypto = new LocalCrypto();
        // Get thumnail thum byte
        byte[] thumbBByte =
                localCrypto.decryptThumbToByte(uploaderTask.sourcePath, 0, 0, "" + uploaderTask.ownerType);
        // Sequence 1 selects the original full-size photo, and any other number sends the
        // compressed picture; a non-numeric sequence makes parseInt throw NumberFormatException.
        final int photoNumber = Integer.parseInt(uploaderTask.sequence);
        if (1 == photoNumber) {
            // Original picture
            String originalPath = uploaderTask.sourcePath.replaceFirst("scompress", "original");

            // The locally encrypted original sits under "original/encrypttmp" beside the plaintext
            // location.
            String tmpFileName = originalPath.replace("original", "original/encrypttmp");
            // Local Decryption
            localCrypto.decryptFile(tmpFileName, originalPath, uploaderTask.ownerType);
            int lengthArray[] = new int[2];
            // The file is streamed rather than loaded into memory; lengthArray[0] receives the
            // thumbnail section length and lengthArray[1] the content section length.
            encryptFile(originalPath, uploaderTask.filePath, uploaderTask, thumbBByte, lengthArray);
            // Lengths are recorded only when both sections are positive; for example, 3000 and
            // 500000 give a contentLength of 503000 and a thumbnailLength of 3000.
            if (lengthArray[0] > 0 && lengthArray[1] > 0) {
                uploaderTask.thumbnailLength = lengthArray[0];
                uploaderTask.contentLength = lengthArray[0] + lengthArray[1];
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Uploading original photo, allLength = " + uploaderTask.contentLength + " thumbnailLength=" + uploaderTask.thumbnailLength);
            } else {
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Uploading original photo  failed");
            }
            // delete the decrypted temp file in the original directory
            File originalFile = new File(originalPath);
            // The plaintext copy is removed whether or not encryption succeeded.
            FileUtil.deleteFile(originalFile);
        } else {
            // Compress picture
            String sourceFilePath = uploaderTask.sourcePath.replaceFirst("scompress", "fcompress");

            byte[] piByte = localCrypto.decryptPicToByte(sourceFilePath, "" + uploaderTask.ownerType);
            // Writes a separate, locally encrypted, screen-sized thumbnail next to the upload
            // file; it is not part of the payload.
            encryptThumbnail(uploaderTask, piByte);
            byte[] thByte = encryptAes(thumbBByte, uploaderTask);
            byte[] piaByte = encryptAes(piByte, uploaderTask);
            if (thByte != null && piaByte != null) {
                // The encrypted thumbnail comes first, then the encrypted picture; for example,
                // 4096 + 120000 bytes give a contentLength of 124096 and a thumbnailLength of
                // 4096.
                byte[] alByte = concat(thByte, piaByte);
                totoalLength = alByte.length;
                thumLength = thByte.length;
                uploaderTask.thumbnailLength = thumLength;
                uploaderTask.contentLength = totoalLength;
                writeFile(uploaderTask.filePath, alByte);
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Uploading unoriginal photo, allLength = " + totoalLength + " thumbnailLength=" + thumLength);
            } else {
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Uploading unoriginal photo failed");
            }
        }
    }


    /**
     * Write Files
     *
     * @throws IOException
     */
    private void writeFile(String fileName, byte[] contentByte) throws IOException {
        // Creates or truncates the target, so the payload always replaces any earlier file at that
        // path.
        FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(contentByte);
        fos.flush();
        fos.close();
    }


    /**
     * Returns null when the key manager cannot encrypt, and every caller treats null as failure.
     * Group type 0 passes 0 as the third argument. Other group types first pass ownerId and, if
     * that yields null, retry with sentLength in that position.
     */
    private byte[] encryptAes(byte[] aesByte, UploadTask uploaderTask) {
        byte[] thumBBB = null;
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        Logger.log(UploaderTaskDeal.class.getSimpleName(),
                "encryptAESBitmap targetId = " + uploaderTask.sentLength +
                        " ownerId = " + uploaderTask.ownerId +
                        " groupType = " + uploaderTask.groupType);
        if (uploaderTask.groupType == 0) {
            thumBBB = cryptoKeyManager.encrypt(aesByte, uploaderTask.sentLength, 0L, uploaderTask.groupType);
        } else {
            thumBBB = cryptoKeyManager.encrypt(aesByte, uploaderTask.sentLength, uploaderTask.ownerId,
                    uploaderTask.groupType);
            if (thumBBB == null) {
                thumBBB = cryptoKeyManager.encrypt(aesByte, uploaderTask.sentLength, uploaderTask.sentLength,
                        uploaderTask.groupType);
            }
        }
        return thumBBB;
    }

    /**
     * Concatenate two byte arrays
     */
    private byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Send a message
     */
    public void finishUpload(UploadTask task) {
        // if all task field done, then send message
        if (task != null) {
            // Voice message
            if (6 == task.type) {
                // A type 6 task whose voiceStatus is UNFINISHED_VOICE_RECORDING goes to the same
                // sender as type 4; other type 6 tasks are forwarded instead.
                if ("UNFINISHED_VOICE_RECORDING".equals(task.voiceStatus)) {
                    MsgSendUtil.sendVoiceLastTransfer(task);
                    Logger.log(UploaderTaskDeal.class.getSimpleName(), "unfinished voice recording done!");
                } else {
                    MsgSendUtil.sendVoiceForward(task);
                }
            } else if (4 == task.type) {
                MsgSendUtil.sendVoiceLastTransfer(task);
            } else if (8 == task.type) {
                // Only document (type 8) and default file transfers go on to the send counter
                // check.
                MsgSendUtil.sendDocumentFileTransfer(task);
                updateUploadState(task);
            } else {
                MsgSendUtil.sendFileTransfer(task);
                updateUploadState(task);
            }
            // The reminder fires for every non-null task, whatever its type.
            SecretaryNotifier.triggerSecurityReminder();
        } else {
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "uploaderTask null");
        }
    }

    /**
     * Increments the send counter when the task uses send mode 2
     */
    private void updateUploadState(UploadTask task) {
        // Only send mode 2 is counted; a missing data manager or session skips the count without
        // error.
        if (2 == task.sendMode) {
            AppDataManager dataManager = AppDataManager.peekInstance();
            if (dataManager != null) {
                UsageStats usageStats = dataManager.getGroupSession();
                if (usageStats != null) {
                    usageStats.addPhotoSendNum(1);
                }
            }
        }
    }


    /**
     * Vcard encrypt
     *
     * @throws IOException
     */
    public void prepareAudio(UploadTask uploadTask) throws IOException {
        int totalLength = 0;
        int fileLength = 0;

        LocalCrypto localCrypto = new LocalCrypto();

        // Reads the whole source into memory; readFileBytes returns null for an empty path, in
        // which case nothing is written and the lengths stay unchanged.
        byte[] vcfByte = readFileBytes(uploadTask.sourcePath);
        if (vcfByte != null) {
            byte[] vcaByte = localCrypto.decrypt(vcfByte, uploadTask.ownerType);
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "Vcard local decrypt file length = "
                    + vcaByte.length + " vcard jucoreMsgId = " + uploadTask.taskKey);
            // encrypted aes
            byte[] vByte = encryptAes(vcaByte, uploadTask);

            if (vByte != null) {
                totalLength = vByte.length;
                // A vCard has no thumbnail section, so thumbnailLength is 0 and contentLength
                // covers all of the encrypted bytes.
                fileLength = 0;

                uploadTask.thumbnailLength = fileLength;
                uploadTask.contentLength = totalLength;
                writeFile(uploadTask.filePath, vByte);
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Vcard encrypt file length =" + vByte.length);
            } else {
                Logger.log(UploaderTaskDeal.class.getSimpleName(), "Vcard encrypt failed!");
            }
        }
    }


    /**
     * Read local files
     *
     * @throws IOException
     */
    private byte[] readFileBytes(String fileName) throws IOException {
        byte[] bytes = null;
        // An empty name returns null instead of opening a stream.
        if (!StringUtil.isEmpty(fileName)) {
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(fileName));

            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

            byte[] buffer = new byte[1024];

            int length = 0;

            // Copies in 1 KB reads until end of stream, so the result has the file's full length.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

            input.close();
            bytes = output.toByteArray();
        }
        return bytes;
    }

    /**
     * Appends the bytes of fileName to the end of encryFileName and returns the number of bytes
     * counted. It returns -1 for an empty name or on error, and on error it also deletes the
     * target.
     */
    private int appendFile(String fileName, String encryFileName) {
        int l = -1;
        if (StringUtil.isEmpty(encryFileName) || StringUtil.isEmpty(fileName)) {
            return l;
        }

        BufferedInputStream input = null;
        BufferedOutputStream output = null;

        boolean close = false;
        try {
            input = new BufferedInputStream(new FileInputStream(new File(fileName)));
            // Opening in append mode keeps the section already written at the start of the target.
            output = new BufferedOutputStream(new FileOutputStream(new File(encryFileName), true));
            if (input != null && output != null) {
                // The available() value is taken as the total size to copy, and an empty source
                // returns 0 right away; the finally block still closes both streams.
                int len = input.available();
                if (len == 0) {
                    return 0;
                }
                // Copy in 64 KB chunks
                int max = 64 * 1024;
                // Ceiling division gives the chunk count; for example, 153600 bytes with
                // 65536-byte chunks gives 3.
                int count = (len + max - 1) / max;
                byte[] buffer = null;
                l = 0;
                int i = 0;

                // Every chunk except the last is copied as a full 64 KB buffer.
                while (i < count - 1) {
                    if (buffer == null) {
                        buffer = new byte[max];
                    }
                    int t = input.read(buffer, 0, buffer.length);
                    if (t != -1) {
                        l += buffer.length;
                        output.write(buffer);
                        output.flush();
                    }
                    i++;
                }

                // The last chunk is sized to the remainder; for example, 153600 - 2 * 65536 =
                // 22528 bytes.
                int leftLen = len - max * i;
                if (max != leftLen) {
                    buffer = new byte[leftLen];
                } else {
                    buffer = new byte[max];
                }

                input.read(buffer);

                l += buffer.length;
                output.write(buffer);
                output.flush();
            }
        } catch (Exception e) {
            // Any exception sets this flag, so the finally block deletes the whole target,
            // including the section written before, and returns -1.
            close = true;
            Logger.log(UploaderTaskDeal.class.getSimpleName(), e.getMessage());
        } finally {
            closeStreams(input, output);
            if (close) {
                File file = new File(encryFileName);
                if (file.exists()) {
                    file.delete();
                }
                l = -1;
            }
        }
        return l;
    }

    /**
     * Creates or truncates path, writes the bytes, and returns their count. It returns 0 for null
     * bytes, an empty path or a failed write, and deletes the file after a failed write;
     * prepareDocument reads 0 as failure.
     */
    private int writeBytesToFile(byte[] encryBytes, String path) {
        int len = 0;
        if (encryBytes == null || StringUtil.isEmpty(path)) {
            return len;
        }

        BufferedOutputStream output = null;
        boolean close = false;
        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(path)));
            output.write(encryBytes);
            output.flush();
            len = encryBytes.length;
        } catch (Exception e) {
            close = true;
            Logger.log(UploaderTaskDeal.class.getSimpleName(), e.getMessage());
        } finally {
            closeStreams(null, output);
            if (close) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                len = 0;
            }
        }
        return len;
    }

    /**
     * Each stream is closed in its own try, so a failure closing the input still lets the output
     * close.
     */
    private void closeStreams(BufferedInputStream input, BufferedOutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Logger.log(UploaderTaskDeal.class.getSimpleName(), e.getMessage());
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Logger.log(UploaderTaskDeal.class.getSimpleName(), e.getMessage());
            }
        }
    }


    /**
     * Map Encryption
     *
     * @throws IOException
     */
    public void prepareImage(UploadTask uploadTask) throws IOException {
        int totalLength = 0;
        int thumbnailLength = 0;
        int fileLength = 0;

        LocalCrypto localCrypto = new LocalCrypto();

        // The decoded image forms the thumbnail section, and the encrypted title forms the content
        // section after it.
        byte[] mapByte =
                localCrypto.decryptThumbToByte(uploadTask.sourcePath, 0, 0, "" + uploadTask.ownerType);
        byte[] aes = encryptAes(mapByte, uploadTask);
        // getBytes() with no argument uses the platform default charset.
        byte[] maByte = encryptAes(uploadTask.title.getBytes(), uploadTask);

        if (aes != null && maByte != null) {
            byte[] mapContentByte = concat(aes, maByte);
            totalLength = mapContentByte.length;
            thumbnailLength = aes.length;
            // fileLength stays 0, so totalLength equals the concatenated length.
            fileLength = 0;
            totalLength = totalLength + fileLength;

            uploadTask.thumbnailLength = thumbnailLength;
            uploadTask.contentLength = totalLength;

            writeFile(uploadTask.filePath, mapContentByte);
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "Map encrypt thumbnail length = "
                    + thumbnailLength + " content length = " + totalLength);
        } else {
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "Map encrypt failed!");
        }
    }

    /**
     * Video encryption:
     */
    public void prepareVideo(UploadTask uploaderTask) throws IOException {
        LocalCrypto localCrypto = new LocalCrypto();
        int totalLength = 0;
        int thumbLength = 0;


        // thum
        byte[] thumbByte =
                localCrypto.decryptThumbToByte(uploaderTask.sourcePath, 0, 0, "" + uploaderTask.ownerType);
        MsgFilePaths filePaths = new MsgFilePaths();
        // Sets up temporary paths under the chat video temp directory: one for the decrypted video
        // and one for the remuxed output.
        filePaths.setCacheAndThumbPaths(StoragePaths.chatVideoTmpDir);
        String videoPath = filePaths.cacheDirPath;
        String videoThumbPath = filePaths.thumbCacheDirPath;


        // Local Decryption
        localCrypto.decryptFile(uploaderTask.sourcePath.replaceFirst("videothumb", "videos"), videoPath, uploaderTask.ownerType);

        // Muxing
        FfmpegHelper.remuxVideo(videoPath, videoThumbPath);

        int lengthArray[] = new int[2];
        encryptFile(videoThumbPath, uploaderTask.filePath, uploaderTask, thumbByte, lengthArray);

        if (lengthArray[0] > 0 && lengthArray[1] > 0) {
            totalLength = lengthArray[0] + lengthArray[1];
            thumbLength = lengthArray[0];
            uploaderTask.thumbnailLength = thumbLength;
            uploaderTask.contentLength = totalLength;
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "upload video , encrypt video file thumbnail length = "
                    + thumbLength + " content length = " + totalLength);
        } else {
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "upload video , encrypt video file failed!");
            // On failure, a message row with a non-zero taskKey is updated through
            // updateReadStatusSelf with 0.
            if (0 != uploaderTask.taskKey) {
                ChatGroupMessageTableOperation.updateReadStatusSelf(null, uploaderTask.taskKey, 0);
            }
        }
        // delete the tmp file
        FileUtil.deleteFile(new File(videoPath));
        FileUtil.deleteFile(new File(videoThumbPath));
    }


    /**
     * Document encryption
     */
    public void prepareDocument(UploadTask uploaderTask) throws IOException {
        String path = uploaderTask.sourcePath;

        LocalCrypto localCrypto = new LocalCrypto();
        int totalLength = 0;

        byte[] bytes = localCrypto.decryptPicToByte(path, "" + uploaderTask.ownerType);
        byte[] encryBytes = encryptAes(bytes, uploaderTask);

        // The encrypted bytes are written first and become the thumbnail section.
        int thumB = writeBytesToFile(encryBytes, uploaderTask.filePath);


        // The file named by extraInfo is appended after the first section as the content section.
        int fileB = appendFile(uploaderTask.extraInfo, uploaderTask.filePath);


        // A zero-byte first section or an append error (-1) counts as failure; for example, 2048
        // and 1000000 give a contentLength of 1002048.
        if (thumB == 0 || -1 == fileB) {
            Logger.log(UploaderTaskDeal.class.getSimpleName(), "document encrypt failed!");
        } else {
            totalLength = thumB + fileB;
            uploaderTask.thumbnailLength = thumB;
            uploaderTask.contentLength = totalLength;
        }
    }


    /**
     * Chooses keys like encryptAes, passing 0 for group type 0 and ownerId otherwise, but without
     * a retry. lengthArray needs at least two slots, and callers read both of them.
     */
    public void encryptFile(String source, String target, UploadTask uploadTask, byte[] thumbBByte, int[] lengthArray) {
        if (uploadTask.groupType == 0) {
            LargeFileCrypto.encryptAndStore(source, target, thumbBByte, uploadTask.sentLength,
                    0L, uploadTask.groupType, lengthArray);
        } else {
            LargeFileCrypto.encryptAndStore(source, target, thumbBByte, uploadTask.sentLength,
                    uploadTask.ownerId, uploadTask.groupType, lengthArray);
        }
    }
}
