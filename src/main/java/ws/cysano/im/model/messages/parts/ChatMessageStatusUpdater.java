package ws.cysano.im.model.messages.parts;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Fetches the picture parts of a long (picture) SMS of a private number. Such a message keeps
 * its picture links as JSON {"small": link, "big": link} in subPath, and the path of its small
 * picture in message ("&lt;vmScompressDir&gt;/&lt;fileId&gt;"); the big picture goes to the same name
 * under vmFcompressDir. A part is downloaded, stored encrypted for its authority, and the screens
 * are told with "action_virtualnumber_pic_downloaded".
 */
public class ChatMessageStatusUpdater extends Thread {
    private static final String TAG = "ChatMessageStatusUpdater";
    public static final String ACTION_PIC_DOWNLOADED = "action_virtualnumber_pic_downloaded";
    /** Part type of the full picture. */
    public static final int PART_BIG = 1;
    /** Part type of the preview picture. */
    public static final int PART_SMALL = 2;

    private final long messageRowId;
    private final int authorityId;
    private final String link;
    private final int partType;
    private final int partCount;
    private final String fileId;

    public ChatMessageStatusUpdater(long messageRowId, int authorityId, String link, int partType,
            int partCount, String fileId) {
        super(TAG);
        this.messageRowId = messageRowId;
        this.authorityId = authorityId;
        this.link = link;
        this.partType = partType;
        this.partCount = partCount;
        this.fileId = fileId;
    }

    public static String buildFilePath(String dir, String name) {
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }

    /**
     * The file id is the last part of the stored picture path.
     */
    public static String getFileId(String rawMessage) {
        if (StringUtil.isEmpty(rawMessage)) {
            return "";
        }
        int slash = rawMessage.lastIndexOf(File.separatorChar);
        return slash >= 0 ? rawMessage.substring(slash + 1) : rawMessage;
    }

    public static String extractFileIds(String message) {
        return getFileId(message);
    }

    /**
     * Fetches both parts of a picture SMS again, for example when its picture is opened before
     * it was downloaded.
     */
    public static void startDownload(ChatGroupMessage chatMessage, int userId) {
        String fileId = getFileId(chatMessage.message);
        try {
            JSONObject links = new JSONObject(chatMessage.subPath);
            int count = links.length();
            String small = links.optString("small", "");
            String big = links.optString("big", "");
            if (!StringUtil.isEmpty(small)) {
                new ChatMessageStatusUpdater(chatMessage.id, userId, small, PART_SMALL, count, fileId).start();
            }
            if (!StringUtil.isEmpty(big)) {
                new ChatMessageStatusUpdater(chatMessage.id, userId, big, PART_BIG, count, fileId).start();
            }
        } catch (JSONException e) {
            Logger.log(TAG, "no picture links in message " + chatMessage.id);
        }
    }

    /**
     * Keeps the part of a newly received picture SMS: it is fetched at once.
     */
    public void save() {
        start();
    }

    @Override
    public void run() {
        String targetDir = (PART_BIG == partType) ? StoragePaths.vmFcompressDir : StoragePaths.vmScompressDir;
        new File(targetDir).mkdirs();
        new File(StoragePaths.vmDownloadVnTmpDir).mkdirs();
        File tmp = new File(StoragePaths.vmDownloadVnTmpDir, fileId + "_" + partType);
        String target = buildFilePath(targetDir, fileId);
        boolean ok = false;
        try {
            download(tmp);
            ok = new LocalCrypto().encryptFile(tmp.getPath(), target, authorityId);
        } catch (IOException e) {
            Logger.log(TAG, "part " + partType + " of " + messageRowId + " failed: " + e.getMessage());
        } finally {
            tmp.delete();
        }
        Logger.log(TAG, "part " + partType + "/" + partCount + " of " + messageRowId + " stored " + ok);
        if (ok) {
            Context context = AppDataManager.peekInstance() == null ? null
                    : AppDataManager.peekInstance().getContext();
            if (context != null) {
                Bundle data = new Bundle();
                data.putLong("id", messageRowId);
                data.putInt("partType", partType);
                BroadcastActions.sendBroadcast(ACTION_PIC_DOWNLOADED, context, data);
            }
        }
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("response " + connection.getResponseCode());
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }
}
