/*
 * Uploads the keys.txt file from the cloud directory to the account's cloud storage space, trying
 * up to three times. If no space URL is stored yet, one is created from the account name and saved
 * first. On success the URL is registered with the client together with the account's MD5 digest
 * and the URL-encoded name; if every attempt fails, the "uploadCloud" setting is saved as true.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.StringUtil;

public class KeysUploadThread extends Thread {
    private Context context;
    private String encodedName;
    private String accountName;

    public KeysUploadThread(Context context, String encodedName, String accountName) {

        this.context = context;
        this.encodedName = encodedName;
        this.accountName = accountName;

    }

    @Override
    public void run() {
        // Thread.run does nothing here because this thread was not given a Runnable.
        super.run();
        String urlRoot = SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, context);//s3 space url
        String accountMD5 = Jucore.getInstance().getClientInstance().MD5Digest(accountName);

        try {
            // If encoding fails, encodedName keeps its raw value.
            encodedName = URLEncoder.encode(encodedName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (StringUtil.isEmpty(urlRoot)) {
            urlRoot = Jucore.getInstance().getS3StorageInstance().CreateStorageSpaceRootUrl(accountName);//获取s3 空间地址
            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, urlRoot, context);
        }


        boolean sucess = false;

        // The loop stops at the first attempt whose result reports completed.
        for (int i = 0; i < 3; i++) {
            if (Jucore.getInstance()
                    .getS3StorageInstance().UploadSmallFileToCloud(StoragePaths.cloudDir + "keys.txt", "keys.txt", null, null, null, "text/plain", accountName, urlRoot).completed) {
                sucess = true;
                break;
            }
        }
        if (!sucess) {
            SettingDao.saveSetting("uploadCloud", true, context);
        } else {


            Jucore.getInstance().getClientInstance().setSpaceUrl(0, 14, accountMD5, encodedName, urlRoot, 0);
            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, urlRoot, context);


        }
    }
}
