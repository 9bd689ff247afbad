/*
 * Holds one shared list of sticker names grouped into pages, and reads sticker files that it
 * decrypts with AES. The 40 names are Aa10 followed by a two-digit number, 01 to 40. loadFileNames
 * maps each small name (ending in s.png) and each large name to its MD5 digest once, and
 * groupPages splits the small names into pages sized by the current screen orientation.
 * readDecryptedFile is static and is called from the photo loader's worker thread.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.res.Configuration;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.media.FileUtil;

public class StickerManager {
    /**
     * Created and regrouped only inside the synchronized getInstance.
     */
    private static StickerManager instance = null;

    /**
     * Maps each small name, for example Aa1007s.png, to its MD5 digest. encodedNames holds the
     * same for the large names such as Aa1007.png.
     */
    private HashMap<String, String> encodedSmallNames = new HashMap<String, String>();
    private HashMap<String, String> encodedNames = new HashMap<String, String>();
    /**
     * Each grouping swaps in a new list, so a caller holding an earlier list keeps the old page
     * layout.
     */
    public List<List<String>> pages = new ArrayList<List<String>>();

    private boolean initialized = false;

    private StickerManager() {
    }

    /**
     * Every call regroups the pages, so the page size follows the current orientation and pages is
     * replaced with a new list.
     */
    public static synchronized StickerManager getInstance() {
        if (null == instance) {
            instance = new StickerManager();
            instance.loadFileNames();
            instance.groupPages();
        } else {
            instance.groupPages();
        }
        return instance;
    }

    /**
     * The initialized flag turns repeat calls into no-ops. For example, i=7 produces Aa1007s.png
     * and Aa1007.png, and i=12 produces Aa1012s.png and Aa1012.png.
     */
    public void loadFileNames() {
        if (true != initialized) {
            String prefix = "Aa10";
            StringBuffer sbr = new StringBuffer(prefix);
            for (int i = 1; i <= 40; i++) {
                String littleName = "";
                String bigName = "";
                if (i < 10) {
                    littleName = sbr.append("0").append(i).append("s.png").toString();
                    bigName = new StringBuffer(prefix).append("0").append(i).append(".png").toString();
                } else {
                    littleName = sbr.append(i).append("s.png").toString();
                    bigName = new StringBuffer(prefix).append(i).append(".png").toString();
                }

                String encodedLittleName = FileUtil.md5(littleName);
                String encodedBigName = FileUtil.md5(bigName);
                encodedSmallNames.put(littleName, encodedLittleName);
                encodedNames.put(bigName, encodedBigName);
                // append changes the buffer it is called on, so the buffer is rebuilt each round;
                // otherwise every name would carry the text of the names before it.
                sbr = new StringBuffer(prefix);
            }
            initialized = true;
        }
    }

    /**
     * A page holds 8 names, or 10 in portrait, so the 40 names give 5 or 4 pages. With
     * index = (i-1)/size, i=9 at size 8 lands on page 1. Names arrive in order, so index never
     * exceeds pages.size().
     */
    public void groupPages() {
        pages = new ArrayList<List<String>>();
        int defaultTableRows = 8;
        if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation) {
            defaultTableRows = 10;
        }

        String prefix = "Aa10";
        StringBuffer sbr = new StringBuffer(prefix);
        for (int i = 1; i <= 40; i++) {
            String littleName;
            if (i < 10) {
                littleName = sbr.append("0").append(i).append("s.png").toString();
            } else {
                littleName = sbr.append(i).append("s.png").toString();
            }

            int index = (i - 1) / defaultTableRows;
            List<String> lst = null;
            if (pages.size() > index) {
                lst = pages.get(index);
                lst.add(littleName);
            } else {
                lst = new ArrayList<String>();
                lst.add(littleName);
                pages.add(lst);
            }
            sbr = new StringBuffer(prefix);
        }

    }

    /* decode */
    public static byte[] readDecryptedFile(String realFilePath) {
        byte[] buffer = null;
        try {
            buffer = readFile(realFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        CryptoKeyManager keyManager = new CryptoKeyManager();
        buffer = keyManager.decryptAesWithKey(buffer, Base64.decode("33Pgm7rcN5JEqFEWCCbgrA==", Base64.NO_WRAP));
        return buffer;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks until read returns -1. An IOException
     * goes to the caller.
     */
    private static byte[] readFile(String fileName) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int len;
        while (-1 != (len = bis.read(buf))) {
            baos.write(buf, 0, len);
        }

        bis.close();
        return baos.toByteArray();
    }

}
