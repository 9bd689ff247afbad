package ws.cysano.im.model.virtual_number.media;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.upload.S3Uploader;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Voicemail work of the private numbers: whether a number takes voicemail, uploading a recorded
 * greeting, and opening a downloaded voicemail.
 */
public class VoicemailHelper {
    private static final String TAG = "VoicemailHelper";

    /** fileStatus of actionVoicemailUploadFile when the greeting is stored and "url" is set */
    public static final int UPLOAD_FINISHED = 12;
    /** fileStatus of actionVoicemailUploadFile when the upload failed */
    public static final int UPLOAD_FAILED = -1;

    private Context context;

    public VoicemailHelper() {
    }

    public VoicemailHelper(Context context) {
        this.context = context;
    }

    /**
     * True when the local number belongs to a user here and has voicemail switched on.
     */
    public boolean isVoicemailEnabled(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return false;
        }
        String userId = PrivateNumberTableOperation.findUserIdByPhoneNumber(phoneNumber);
        if (StringUtil.isEmpty(userId)) {
            return false;
        }
        List<PhoneBean> phones = PrivateNumberTableOperation.getAllPhones(userId);
        if (phones == null) {
            return false;
        }
        for (PhoneBean phone : phones) {
            if (phoneNumber.equals(phone.phoneNumber)) {
                return phone.useVoicemail == 1;
            }
        }
        return false;
    }

    /**
     * Uploads the greeting file in the background. The result is sent as the broadcast
     * actionVoicemailUploadFile: "fileStatus" 12 with the stored file's "url", or -1.
     */
    public void uploadGreeting(final String filePath) {
        new Thread("VoicemailUpload") {
            @Override
            public void run() {
                String url = null;
                File file = filePath == null ? null : new File(filePath);
                if (file != null && file.exists()) {
                    try {
                        url = S3Uploader.getInstance().uploadOctetStream(filePath, file.getName());
                    } catch (Exception e) {
                        Logger.error(TAG, "upload greeting failed: " + e.getMessage());
                    }
                } else {
                    Logger.error(TAG, "no greeting file: " + filePath);
                }
                Bundle bundle = new Bundle();
                if (StringUtil.isEmpty(url)) {
                    bundle.putInt("fileStatus", UPLOAD_FAILED);
                } else {
                    bundle.putInt("fileStatus", UPLOAD_FINISHED);
                    bundle.putString("url", url);
                }
                if (context != null) {
                    BroadcastActions.sendBroadcast(BroadcastActions.actionVoicemailUploadFile, context, bundle);
                }
            }
        }.start();
    }

    /**
     * Decrypts a downloaded voicemail segment (HLS AES-128: the key file holds the 16-byte key,
     * the segment is AES/CBC with PKCS#7 padding and, with no IV in the playlist, the IV of media
     * sequence 0).
     *
     * @return true when outPath holds the decrypted audio
     */
    public boolean decryptFile(String keyPath, String encryptedPath, String outPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] key = readKey(keyPath);
            if (key == null) {
                Logger.error(TAG, "bad key file " + keyPath);
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            File outFile = new File(outPath);
            File dir = outFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            in = new CipherInputStream(new FileInputStream(encryptedPath), cipher);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "decrypt voicemail failed: " + e.getMessage());
            new File(outPath).delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private byte[] readKey(String keyPath) throws IOException {
        File file = new File(keyPath);
        if (!file.exists() || file.length() < 16) {
            return null;
        }
        byte[] key = new byte[16];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < 16) {
                int read = in.read(key, off, 16 - off);
                if (read < 0) {
                    return null;
                }
                off += read;
            }
        } finally {
            in.close();
        }
        return key;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
