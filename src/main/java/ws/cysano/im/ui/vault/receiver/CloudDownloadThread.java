/*
 * Runs on a worker thread to fetch a zipped database from cloud storage into a temp directory,
 * unzip it, and copy the database file into the app's databases directory. It reports back to the
 * UI through the Handler: message 11 on any failure, 12 on success. The Activity is checked so the
 * thread stops early if the screen is closing. The cloud call reads its credentials from static
 * StorageConstants fields that must already be filled in.
 */
package ws.cysano.im.ui.vault.receiver;

import android.app.Activity;
import android.os.Handler;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.ZipUtil;

public class CloudDownloadThread extends Thread {
	private Activity activity;
	private Handler handler;
	private LoadingDialog progressDialog;

	public CloudDownloadThread(Handler handler, Activity activity, LoadingDialog progressDialog) {
		this.handler = handler;
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		super.run();
		String tempDir = StoragePaths.cloudTempDir;
		String dbDir = "/data/data/" + activity.getApplicationContext().getPackageName() + "/databases/";
		// Ensure cloud temp dir
		PrivateNumberUtils.ensureDirectory(tempDir);

		// Stopping here sends no message at all, so the handler gets neither 11 nor 12.
		if (activity.isFinishing()) {
			return;
		}

		boolean result = downloadFile(tempDir, dbDir, "BTL_2015.db", StorageConstants.btlZipName);
		if (!result) {
			handler.sendEmptyMessage(11);
			return;
		} else {
			handler.sendEmptyMessage(12);
			return;
		}
	}

	private boolean downloadFile(String tempDir, String dbDir, String filename, String zipName) {
		AppDataManager kexinData = AppDataManager.peekInstance();

		// Only connectState 2 lets the download go ahead. Any other state closes the progress
		// dialog and fails at once.
		if (kexinData.connectState != 2) {
			dismissDialog();
			return false;
		}

		String remoteZip = tempDir + zipName;
		String remoteFile = StorageConstants.otherDir + zipName;

		Jucore mJucore = Jucore.getInstance();

		if (mJucore.getS3StorageInstance().DownloadFileFromCloud(
				remoteZip,
				remoteFile,
				"",
				"",
				"",
				StorageConstants.emptyTextB,
				StorageConstants.emptyTextA))
		{
			// A zero-length or missing zip counts as a failure, even when the cloud call returned
			// true.
			if (new File(remoteZip).length() > 0) {
				if (extractFile(tempDir, filename, zipName) == null) {
					return false;
				}
				// The temp copy is deleted after copying, so tempDir keeps neither the zip nor the
				// extracted file once this succeeds.
				PrivateNumberUtils.copyFile(tempDir + filename, dbDir + filename);
				File file = new File(tempDir + filename);
				file.delete();
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the expected extracted path, such as tempDir + "BTL_2015.db", without checking that
	 * the file exists. It returns null only when unzipping throws. The zip is deleted only after a
	 * successful unzip.
	 */
	private String extractFile(String tempDir, String filename, String zipName) {
		String zipPath = tempDir + zipName;
		String btlPath = tempDir + filename;

		try {
			File zipFile = new File(zipPath);
			ZipUtil.unzipFile(zipFile, tempDir);
			zipFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return btlPath;
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
			progressDialog.dismiss();
		}
	}
}
