/*
 * Checks a remote manifest for a build meant for this app's channel and queues its download
 * through DownloadManager, keeping the download id and file name in preferences. checkForUpdate
 * does anything only when PinyinHelper reports availability and more than 30 MB is free; it then
 * starts a thread that reads a URL from the version endpoint and reads the manifest from that URL.
 * The thread walks the "cysaNoVault" array, and the first entry whose channel matches decides the
 * outcome. The stored download_apk_id controls whether an existing apk is left alone or queued
 * again, and an entry that is not newer clears old apk files and the stored values.
 */
package ws.cysano.im.model.update;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.others.DownloadHelper;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class AppUpdater {
	public static String TAG = "GetNewVersionUtils";

	private static AppUpdater instance = null;

	private AppUpdater() {
	}

	public static AppUpdater getInstance() {
		if (instance == null) {
			instance = new AppUpdater();
		}
		return instance;
	}

	/**
	 * Compares dot-separated parts in turn, as longs where both parse and as strings otherwise,
	 * with missing parts counted as "0". For example, "1.10" against "1.9" is positive (10 > 9),
	 * "1.2" equals "1.2.0", and "1.2a" against "1.2" compares "2a" with "2" as strings, which is
	 * positive.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int r;
			try {
				r = Long.valueOf(x).compareTo(Long.valueOf(y));
			} catch (NumberFormatException e) {
				r = x.compareTo(y);
			}
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}

	/**
	 * The lock covers only the checks and the thread start; the network and file work runs after
	 * this method returns.
	 */
	public synchronized void checkForUpdate() {
		// Both checks must pass; the free-space limit is 31457280 = 30 × 1024 × 1024 bytes.
		if (PinyinHelper.isPinyinAvailable(AppDataManager.peekInstance().getContext())) {
			// requires more than 30 MB
			if (FileUtil.getAvailableSpace(AppDataManager.peekInstance().getContext()) > 31457280L) {

				new Thread() {
					@Override
					public void run() {
						// Two fetches happen here: the first response is itself a URL, and the
						// content behind that URL is the manifest. An empty result at either step
						// ends the thread without doing anything.
						String updateXmlUrl = DownloadHelper.getSimpleVersionUrl();
						try {
							String urlData = FileUtil.getUrlContent(updateXmlUrl);
							Logger.log(TAG, " urlData:" + urlData);

							if (StringUtil.isEmpty(urlData)) {
								return;
							}

							String fileString = FileUtil.getUrlContent(urlData);
							Logger.log(TAG, " update self string.length : " + fileString.length());

							// The manifest must contain the array key before JSON parsing is
							// tried.
							if (StringUtil.isEmpty(fileString) || !fileString.contains("cysaNoVault")) {
								return;
							}

							String curChannel = FileUtil.getChannel(AppDataManager.peekInstance().getContext());

							JSONTokener jsonTokener = new JSONTokener(fileString);
							// A top-level value that is not an object throws ClassCastException,
							// which the Throwable handler below catches.
							JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
							JSONArray jsonArray = jsonObj.getJSONArray("cysaNoVault");

							String downloadDir = DownloadHelper.getDownloadDir();
							File dirFile = new File(downloadDir);
							if (!dirFile.exists()) {
								dirFile.mkdirs();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = (JSONObject) jsonArray.get(i);
								String channel = jsonObject.optString("channel");
								if (curChannel.equals(channel)) {
									Logger.log(TAG, " update self channel  : " + channel);
									String localVersion = JPushManager.getVersionName(AppDataManager.peekInstance().getContext());
									String version = jsonObject.optString("version");
									String name = jsonObject.optString("name");
									long apkSize = jsonObject.optLong("size");
									String downXmlUrl = jsonObject.optString("url");

									// For example, name "app", version "2.1" and size 5000 give
									// "app_2.1_5000"; apkFilePath appends this to downloadDir with
									// no separator in between.
									String downFileName = name + "_" + version + "_" + apkSize;
									String apkFilePath = downloadDir + downFileName + ".apk";
									File apkFile = new File(apkFilePath);

									Logger.log(TAG, " update apkFile: " + apkFile);

									// When the exact file already exists, the versions are not
									// compared. With no stored id (≤ 0) or no matching
									// DownloadManager row, nothing happens. A running, paused,
									// pending or successful download also ends here. Any other
									// status deletes the file and queues a new download under a
									// new stored id.
									if (apkFile.exists()) {
										Logger.log(TAG, " update self apkFile.exists" );
										long localDownId = PreferenceKeys.getLong2("download_apk_id",
												AppDataManager.peekInstance().getContext());
										if (localDownId > 0) {

											DownloadManager downloadManager = (DownloadManager) AppDataManager.peekInstance().getContext()
													.getSystemService(Context.DOWNLOAD_SERVICE);

											DownloadManager.Query query = new DownloadManager.Query();
											query.setFilterById(localDownId);
											Cursor c = downloadManager.query(query);
											if (c.moveToFirst()) {
												int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
												if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED
														|| status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_SUCCESSFUL) {
													Logger.log(TAG, " update self localDownId status" + status);
													return;
												} else {
													boolean delResult = apkFile.delete();

													long id = DownloadHelper.enqueueDownload(AppDataManager.peekInstance().getContext(), downXmlUrl,
															downFileName);
													Logger.log(TAG, " update delete self result:" + delResult + ", downManager download id : "
															+ id + ", status: " + status);
													PreferenceKeys.putLong2("download_apk_id", id, AppDataManager.peekInstance()
															.getContext());
													PreferenceKeys.putString2("download_apk_name", downFileName, AppDataManager
															.peekInstance().getContext());
													return;
												}
											}

										}
										return;
									} else {
										// Only a strictly newer manifest version is queued; either
										// branch then breaks, so no later entries are looked at.
										if (compareVersions(version, localVersion) > 0) {
											// An empty url skips queueing, but the loop still
											// stops.
											if (!StringUtil.isEmpty(downXmlUrl)) {
												long id = DownloadHelper.enqueueDownload(AppDataManager.peekInstance().getContext(), downXmlUrl,
														downFileName);

												Logger.log(TAG, " update self downManager download id : " + id);
												PreferenceKeys.putLong2("download_apk_id", id, AppDataManager.peekInstance()
														.getContext());
												PreferenceKeys.putString2("download_apk_name", downFileName, AppDataManager
														.peekInstance().getContext());
											}
											break;
										} else {
											// The entry is not newer, so every file in downloadDir
											// starting with the vault prefix is deleted, and the
											// stored id is reset to 0 and the name to "", so a
											// later run finds no tracked download.
											Logger.log(TAG, " update self del apk ");
											File downloadDirFile = new File(downloadDir);
											File[] files = downloadDirFile.listFiles();
											for (File file : files) {
												String name2 = file.getName();
												if (name2.startsWith(DownloadHelper.getVaultFilePrefix())) {
													file.delete();
												}
											}

											PreferenceKeys
													.putLong2("download_apk_id", 0L, AppDataManager.peekInstance().getContext());
											PreferenceKeys.putString2("download_apk_name", "", AppDataManager.peekInstance()
													.getContext());
											break;

										}
									}

								}
							}

						} catch (Throwable e) {
							// Any failure, including network, JSON or cast errors, is logged and
							// ends the thread with no retry.
							Logger.log("open http", "failed with exception! " + e.getMessage());
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

	}

}
