/*
 * Converts message text, byte buffers and files between two local schemes, LocalFileCrypto (codec)
 * and LocalCrypto (keyCipher). Each conversion is keyed by a key string, or by a contact id turned
 * into one with String.valueOf. Most byte and file paths first get the key's type from
 * LocalKeyManager.extractKeyPartsNoHash: type -1 fails, type 2 leaves the data as it is, and type
 * 1 decrypts under one scheme and re-encrypts under the other. Video paths also pass through
 * temporary files and FfmpegHelper.
 */
package ws.cysano.im.model.local_crypto.cipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ffmpeg.FfmpegHelper;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;

public class LocalCryptoManager {

    /**
     * Both ciphers are static and are set by the constructor, so one instance must exist before
     * any call, and each new instance replaces them for all instances.
     */
    private static LocalCrypto keyCipher = null;
    private static LocalFileCrypto codec = null;

    public LocalCryptoManager() {
        keyCipher = new LocalCrypto();
        codec = new LocalFileCrypto();
    }

    /**
     * encryptString, decryptString and their aliases use codec only, with an int key whose meaning
     * is defined inside LocalFileCrypto.
     */
    public String encryptString(String string, int key) {
        return codec.encryptText(string, key);
    }

    public String decryptString(String string, int key) {
        return codec.decryptText(string, key);
    }

    public String encrypt(String string, int key) {
        return encryptString(string, key);
    }

    public String decrypt(String string, int key) {
        return decryptString(string, key);
    }

    /**
     * Strings written by the older format, wrapped under the contact's key.
     */
    public String decryptLegacy(String string, int contactId) {
        return unwrapStringForId(string, contactId);
    }

    // cloud backup of message files, by module: voice, media (photo, video), documents, others

    public int encryptVoiceFile(String sourceFile, String destFile, String key) {
        return encryptRaw(sourceFile, destFile, key);
    }

    public int decryptVoiceFile(String sourceFile, String destFile, String key) {
        return decryptRaw(sourceFile, destFile, key);
    }

    /**
     * This shares decryptFile, and its -1, 0 and 1 result codes, with decryptMediaFile and
     * newFileModuleDecrypt.
     */
    public int decryptLfVoiceFile(String sourceFile, String destFile, String key) {
        return decryptFile(sourceFile, destFile, key);
    }

    /**
     * Routes to encryptFileForId, which in turn calls decryptFile with the contact id as the key.
     */
    public int encryptMediaFile(String sourceFile, String destFile, int contactId) {
        return encryptFileForId(sourceFile, destFile, contactId);
    }

    public int decryptMediaFile(String sourceFile, String destFile, String key) {
        return decryptFile(sourceFile, destFile, key);
    }

    public int newFileModuleEncrypt(String sourceFile, String destFile, String key) {
        return encryptFileDirect(sourceFile, destFile, key);
    }

    public int newFileModuleDecrypt(String sourceFile, String destFile, String key) {
        return decryptFile(sourceFile, destFile, key);
    }

    /**
     * Rewrites the file through unwrapBytesForId, going from keyCipher to codec; decryptDocFile
     * goes the other way through rewrapBytesForId. Neither returns a result, and both leave
     * destFile unwritten when reading or conversion fails.
     */
    public void encryptDocFile(String sourceFile, String destFile, int contactId) {
        encryptFileTo(sourceFile, destFile, contactId);
    }

    public void decryptDocFile(String sourceFile, String destFile, int contactId) {
        decryptFileTo(sourceFile, destFile, contactId);
    }

    public byte[] encryptToBytes(String sourceFile, int contactId) {
        return encryptFileBytes(sourceFile, contactId);
    }

    public int decryptFileForId(String sourceFile, String destFile, int contactId) {
        return decryptVideoFileForId(sourceFile, destFile, contactId);
    }

    public byte[] rewrapBytes(byte[] buffer, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        // Null arrays are passed because only the returned key type is used here.
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                buffer = null;
                break;
            case 2:
                // no need to do anything
                break;
            // For type 1, the bytes are decrypted under codec and then encrypted under keyCipher,
            // the reverse of unwrapBytes. Any unknown type gives null, the same as type -1.
            case 1:
                byte[] decryptBytesWithKey = codec.decryptBytesWithKey(buffer, key);
                buffer = keyCipher.encrypt(decryptBytesWithKey, key);
                break;
            default:
                buffer = null;
                break;
        }
        return buffer;
    }

    public byte[] rewrapBytesForId(byte[] buffer, int contactId) {
        return rewrapBytes(buffer, String.valueOf(contactId));
    }

    public byte[] unwrapBytes(byte[] buffer, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                buffer = null;
                break;
            case 2:
                // no need to do anything
                break;
            // For type 1, the bytes are decrypted under keyCipher and then re-encrypted under
            // codec, so for the same key unwrapBytes undoes rewrapBytes.
            case 1:
                byte[] decryptBytesWithKey = keyCipher.decrypt(buffer, key);
                buffer = codec.encryptBytesWithKey(decryptBytesWithKey, key);
                break;
            default:
                buffer = null;
                break;
        }
        return buffer;
    }

    public byte[] unwrapBytesForId(byte[] buffer, int contactId) {
        return unwrapBytes(buffer, String.valueOf(contactId));
    }

    /**
     * The string variants skip the key-type check and always convert, even for keys that the byte
     * paths would pass through untouched.
     */
    public String rewrapString(String string, String key) {
        String plainText = codec.decryptTextWithKey(string, key);
        String rewrapedText = keyCipher.encryptText(plainText, key);
        return rewrapedText;
    }

    public String rewrapStringForId(String string, int contactId) {
        return rewrapString(string, String.valueOf(contactId));
    }

    public String unwrapString(String string, String key) {
        String plainText = keyCipher.decryptText(string, key);
        String unwrapedText = codec.encryptTextWithKey(plainText, key);
        return unwrapedText;
    }

    public String unwrapStringForId(String string, int contactId) {
        return unwrapString(string, String.valueOf(contactId));
    }

    // returns 1 on success, 0 when no conversion is needed, -1 on failure
    public int encryptFile(String sourceFile, String destFile, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                return -1;
            case 2:
                // no need to do anything
                return 0;
            case 1:
                // The conversion runs inside codec, with keyCipher handed to it, and a false
                // result maps to -1.
                return codec.decryptSegmentedFileReencrypt(sourceFile, destFile, key, keyCipher,
                        null) ? 1 : -1;
        }
        // Key types other than -1, 1 and 2 also give -1 here, whereas decryptRaw and encryptRaw
        // return 0 for them.
        return -1;
    }

    public int decryptFile(String sourceFile, String destFile, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                return -1;
            case 2:
                // no need to do anything
                return 0;
            case 1:
                // This mirrors encryptFile: keyCipher drives the conversion and codec is handed to
                // it.
                return keyCipher.decryptFileWithCipher(sourceFile, destFile, key, codec, null) ? 1 : -1;
        }
        return -1;
    }

    public int encryptFileForId(String sourceFile, String destFile, int contactId) {
        // Calls decryptFile, not encryptFile, using the contact id as the key string.
        return decryptFile(sourceFile, destFile, String.valueOf(contactId));
    }

    public boolean importVoiceData(String voiceFile, String voiceFileId, String key) {
        boolean result = false;

        // 1. decrypt file with user key
        String tempFile = StoragePaths.chatTalkDir + "tmp.sec";

        codec.decryptFile(voiceFile, tempFile, key);

        File f = new File(tempFile);
        // An empty or missing temp file means codec produced nothing, and the import returns
        // false.
        if (f.length() < 1l)
            return result;

        // The whole decrypted file is read into memory, and the int cast limits it to under 2 GiB.
        byte[] voiceData = new byte[(int) f.length()];

        try {

            FileInputStream in = new FileInputStream(f);
            in.read(voiceData);
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // The plaintext temp copy is removed as soon as it is in memory, before the key is
        // extracted.
        f.delete();


        byte[] iv = new byte[16];
        byte[] key16 = new byte[16];
        LocalKeyManager localKeyManager = new LocalKeyManager();
        // Only the 16-byte key part goes to the walkie-talkie store, and the iv array is not used
        // afterwards.
        localKeyManager.extractKeyPartsNoHash(key16, iv, key);

        // 2. hand the voice data to the walkie-talkie store with the 16-byte key part
        result = Jucore.getInstance().getWalkieTalkie().WTVoiceDataBuffer2Local(
                voiceFileId, voiceData, voiceData.length, key16);

        return result;
    }

    public boolean exportVoiceData(String voiceFileId, String voiceFile, String key) {
        boolean result = false;
        byte[] encryptionKey = new byte[16];
        byte[] iv = new byte[16];
        LocalKeyManager localKeyManager = new LocalKeyManager();
        localKeyManager.extractKeyPartsNoHash(encryptionKey, iv, key);

        // The store returns the voice data for this id and key. A null or empty result ends the
        // export with false, and no file is written.
        byte[] voiceData = Jucore.getInstance().getWalkieTalkie()
                .WTVoiceDataLocal2Buffer(voiceFileId, encryptionKey);

        if (voiceData == null || voiceData.length == 0) {
            return result;
        }

        String tempFile = StoragePaths.chatTalkDir + "tmp.sec";

        File f = new File(tempFile);

        try {
            FileOutputStream out = new FileOutputStream(f);
            out.write(voiceData);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        // codec encrypts the plaintext temp file into voiceFile, and its result is returned. The
        // temp file is deleted whatever that result is.
        result = codec.encryptFile(tempFile, voiceFile, key);
        f.delete();
        return result;
    }

    public int encryptFileDirect(String sourceFile, String destFile, String key) {
        // Runs codec's segmented decryption of sourceFile into destFile and maps the boolean
        // result to 1 or -1. No key-type check is made.
        return codec.decryptSegmentedFile(sourceFile, destFile, key, null) ? 1
                : -1;
    }

    public void encryptFileTo(String sourceFile, String destFile, int contactId) {
        // readFileBytes gives null for an unreadable file, and the conversion gives null for key
        // type -1 or an unknown type; either case ends the call silently. For key type 2, the
        // source bytes are copied to destFile unchanged.
        byte[] sourceData = readFileBytes(sourceFile);
        if (sourceData == null) {
            return;
        }

        byte[] data = unwrapBytesForId(sourceData, contactId);
        if (data == null) {
            return;
        }

        writeFileBytes(destFile, data);
    }

    public void decryptFileTo(String sourceFile, String destFile, int contactId) {
        byte[] sourceData = readFileBytes(sourceFile);
        if (sourceData == null) {
            return;
        }

        byte[] data = rewrapBytesForId(sourceData, contactId);
        if (data == null) {
            return;
        }

        writeFileBytes(destFile, data);
    }

    public byte[] encryptFileBytes(String sourceFile, int contactId) {
        byte[] sourceData = readFileBytes(sourceFile);
        if (sourceData == null) {
            return null;
        }

        // Returns the converted bytes without writing any file. The result is null on a read
        // failure or an unusable key.
        return unwrapBytesForId(sourceData, contactId);
    }

    public int decryptVideo(String sourceFile, String destFile, String key) {
        // Returns 0 when FileUtil.isEmpty reports the source empty, -1 when a cipher step fails,
        // and 1 on success.
        if (FileUtil.isEmpty(sourceFile))
            return 0;

        // Every video method here shares these fixed temp names under videoTempDir, so only one
        // video conversion may run at a time.
        String tmpFile = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMoov = StoragePaths.videoTempDir + "tmp.mov";

        // Clearing the temp files first means no step starts on leftovers from an earlier run. On
        // failure, the temp files stay until the next call clears them.
        deleteFile(tmpFile);
        deleteFile(tmpMoov);

        if (!codec.decryptSegmentedFile(sourceFile, tmpMoov, key, null))
            return -1;
        // The FfmpegHelper result is not checked, and whatever tmpFile then holds is encrypted
        // under keyCipher into destFile.
        FfmpegHelper.copyStreams(tmpMoov, tmpFile);
        if (!keyCipher.encryptFile(tmpFile, destFile, key))
            return -1;
        deleteFile(tmpFile);
        deleteFile(tmpMoov);
        return 1;
    }

    public int decryptVideoFileForId(String sourceFile, String destFile, int contactId) {
        return decryptVideo(sourceFile, destFile, String.valueOf(contactId));
    }

    public int decryptRawForId(String sourceFile, String destFile, int contactId) {
        return decryptRaw(sourceFile, destFile, String.valueOf(contactId));
    }

    public int decryptRaw(String sourceFile, String destFile, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                return -1;
            case 2:
                // no need to do anything
                return 0;
            case 1:
                // For type 1, keyCipher decrypts the source into memory and codec encrypts that
                // buffer into destFile. A failed write falls through to -1.
                byte[] decrypted = keyCipher.decryptThumbToByte(sourceFile, 0, 0, key);
                if (codec.encryptBufferToFile(decrypted, destFile, key)) {
                    return 1;
                }
                break;
            default:
                // Unknown key types count as a no-op here and return 0.
                return 0;
        }
        return -1;
    }

    public int encryptRawForId(String sourceFile, String destFile, int contactId) {
        return encryptRaw(sourceFile, destFile, String.valueOf(contactId));
    }

    public int encryptRaw(String sourceFile, String destFile, String key) {
        LocalKeyManager localKeyManager = new LocalKeyManager();
        int keyType = localKeyManager.extractKeyPartsNoHash(null, null, key);
        switch (keyType) {
            case -1:
                return -1;
            case 2:
                // no need to do anything
                return 0;
            case 1:
                // This reverses decryptRaw: codec decrypts the source into memory and keyCipher
                // writes the encrypted result.
                byte[] buffer = codec.decryptFileToBytes(sourceFile, 0, 0, key);
                if (keyCipher.saveEncryptedThumb(buffer, destFile, key)) {
                    return 1;
                }
                break;
            default:
                return 0;
        }
        return -1;
    }

    public int encryptVideoDirect(String sourceFile, String destFile, String key) {
        if (FileUtil.isEmpty(sourceFile))
            return 0;

        String tmpFile = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMoov = StoragePaths.videoTempDir + "tmp.mov";

        deleteFile(tmpFile);
        deleteFile(tmpMoov);

        // keyCipher decrypts into tmp.mp4, FfmpegHelper remuxes that into tmp.mov, and codec
        // encrypts it into destFile, the reverse order of decryptVideoDirect.
        if (!keyCipher.decryptFile(sourceFile, tmpFile, key))
            return -1;
        FfmpegHelper.remuxVideo(tmpFile, tmpMoov);
        if (!codec.encryptFile(tmpMoov, destFile, key))
            return -1;
        deleteFile(tmpFile);
        deleteFile(tmpMoov);
        return 1;
    }

    public int decryptVideoDirect(String sourceFile, String destFile, String key) {
        if (FileUtil.isEmpty(sourceFile))
            return 0;

        String tmpFile = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMoov = StoragePaths.videoTempDir + "tmp.mov";

        deleteFile(tmpFile);
        deleteFile(tmpMoov);

        // The pipeline matches decryptVideo, except that codec.decryptFile replaces the segmented
        // decryption.
        if (!codec.decryptFile(sourceFile, tmpMoov, key))
            return -1;
        FfmpegHelper.copyStreams(tmpMoov, tmpFile);
        if (!keyCipher.encryptFile(tmpFile, destFile, key))
            return -1;
        deleteFile(tmpFile);
        deleteFile(tmpMoov);
        return 1;
    }

    public int encryptVideo(String sourceFile, String destFile, String ext, String key) {
        if (FileUtil.isEmpty(sourceFile))
            return 0;

        String tmpExtractFile = StoragePaths.videoTempDir + "tmp.3gp";
        String tmpRemuxFile = StoragePaths.videoTempDir + "tmp.mp4";
        String tmpMoov = StoragePaths.videoTempDir + "tmp.mov";

        deleteFile(tmpExtractFile);
        deleteFile(tmpRemuxFile);
        deleteFile(tmpMoov);

        // A 3gp extension in any case, such as "3GP", decrypts into tmp.3gp and is then transcoded
        // to tmp.mp4. Any other extension, or a null one, decrypts straight into tmp.mp4.
        String useExtractFile = (ext != null && ext.equalsIgnoreCase("3gp")) ? tmpExtractFile
                : tmpRemuxFile;

        if (!keyCipher.decryptFile(sourceFile, useExtractFile, key))
            return -1;

        if (ext != null && ext.equalsIgnoreCase("3gp")) {
            FfmpegHelper.transcodeToMpeg4(tmpExtractFile, tmpRemuxFile);
        }
        FfmpegHelper.remuxVideo(tmpRemuxFile, tmpMoov);

        // Unlike encryptVideoDirect, the output is written with codec's segmented encryption.
        if (!codec.encryptSegmentedFile(tmpMoov, destFile, key, null))
            return -1;

        deleteFile(tmpExtractFile);
        deleteFile(tmpRemuxFile);
        deleteFile(tmpMoov);

        return 1;
    }

    public int encryptVideoForId(String sourceFile, String destFile, String ext, int contactId) {
        return encryptVideo(sourceFile, destFile, ext, String.valueOf(contactId));
    }

    /**
     * Missing files are ignored, and a failed delete is not reported.
     */
    public void deleteFile(String sourceFile) {
        File file = new File(sourceFile);
        if (file.exists()) {
            file.delete();
        }
    }

    private byte[] readFileBytes(String sourceFile) {
        File source = new File(sourceFile);
        // The buffer is sized from File.length, which is 0 for a missing file; FileInputStream
        // then throws, and the method returns null.
        byte[] data = new byte[(int) source.length()];
        FileInputStream sourceReader = null;
        try {
            sourceReader = new FileInputStream(sourceFile);
            sourceReader.read(data);

            return data;
        } catch (Exception e) {
            data = null;
        } finally {
            if (sourceReader != null) {
                try {
                    sourceReader.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return data;
    }

    private void writeFileBytes(String destFile, byte[] data) {
        File dest = new File(destFile);
        FileOutputStream destWriter = null;
        try {
            // Write errors are swallowed, so callers cannot tell whether destFile was written. The
            // stream is closed in finally either way.
            destWriter = new FileOutputStream(dest);
            destWriter.write(data);
            destWriter.flush();
        } catch (Exception e) {

        } finally {
            if (destWriter != null) {
                try {
                    destWriter.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
