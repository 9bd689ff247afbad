package ws.cysano.im.model.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.database3.TransferTaskDao;
import ws.cysano.im.model.AppDataManager;

/**
 * Static front end that posts Messages to the upload and download threads. Each helper silently
 * drops its request when obtainMessage returns null. Messages from UploadDispatcher carry what 1
 * and those from DownloadController what 2, with arg1 picking the action.
 */
public class MessageDispatcher {
	private static boolean active = true;

	/**
	 * Calling this again replaces and starts new dispatcher instances in AppDataManager.
	 */
	public static void init() {
		AppDataManager.uploadDispatcher = new UploadDispatcher();
		AppDataManager.uploadDispatcher.start();

		AppDataManager.downloadController = new DownloadController();
		AppDataManager.downloadController.start();
	}

	public static void setHandler(Handler handler) {
		if (AppDataManager.uploadDispatcher != null) {
			AppDataManager.uploadDispatcher.setHandler(handler);
		}
		
		if (AppDataManager.downloadController != null) {
			AppDataManager.downloadController.setHandler(handler);
		}
	}

	public static void registerHandler(Handler handler) {
		UploadManager.registerHandler(handler);
		DownloadManager2.registerHandler(handler);
	}

	public static void clearHandlers() {
		UploadManager.clearHandler();
		DownloadManager2.clearHandler();
	}
	
	/**
	 * The pause requests are only queued, so the rows may be deleted before either thread handles
	 * them.
	 */
	public static void clearTasks(int loginUserId) {
		pauseUploads();
		pauseDownloads();
		TransferTaskDao.deleteTasks(loginUserId);
	}

	public static void startAll() {
		Message uploadMsg = UploadDispatcher.obtainMessage();
		if (uploadMsg != null) {
			uploadMsg.what = 1;
			uploadMsg.arg1 = 1;
			uploadMsg.sendToTarget();
		}

		Message downloadMsg = DownloadController.obtainMessage();
		if (downloadMsg != null) {
			downloadMsg.what = 2;
			downloadMsg.arg1 = 1;
			downloadMsg.sendToTarget();
		}
	}

	public static void pauseAll() {
		// The flag only matters to resumeIfInactive, which resumes both queues when it is false.
		active = true;
		pauseUploads();
		pauseDownloads();
	}

	public static void resumeAll() {
		active = false;
		resumeUploads();
		resumeDownloads();
	}

	/**
	 * This resumes only while a user is logged in and active is false.
	 */
	public static void resumeIfInactive() {
		if (AppDataManager.peekInstance() != null
				&& AppDataManager.peekInstance().loggedIn) {
			if (!active) {
				resumeUploads();
				resumeDownloads();
			}
		}
	}

	public static void restartDownloads() {
		resumeDownloads();
	}

	public static void addUploadTask(UploadTask task) {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			message.what = 1;
			message.arg1 = 2;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void refreshUploads() {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 18;
			message.sendToTarget();
		}
	}

	public static void updateUpload(long taskId, int type) {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			// The bundle keys must match what the receiving handler reads. "length" carries the
			// type argument.
			Bundle bundle = new Bundle();
			bundle.putLong("id", taskId);
			bundle.putInt("length", type);

			message.what = 1;
			message.arg1 = 17;
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	public static void removeUploadTask(UploadTask task) {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			message.what = 1;
			message.arg1 = 12;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void pauseUploads() {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			message.what = 1;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	public static void resumeUploads() {
		Message message = UploadDispatcher.obtainMessage();
		if (message != null) {
			message.what = 1;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}

	public static void addDownloadTask(DownloadTask task) {
		Message message = DownloadController.obtainMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 2;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void updateDownload(long msgId, int type) {
		Message message = DownloadController.obtainMessage();
		if (message != null) {
			Bundle bundle = new Bundle();
			bundle.putLong("msgId", msgId);
			bundle.putInt("length", type);

			message.what = 2;
			message.arg1 = 16;
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	public static void removeDownloadTask(DownloadTask task) {
		Message message = DownloadController.obtainMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 10;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void pauseDownloads() {
		Message message = DownloadController.obtainMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	public static void resumeDownloads() {
		Message message = DownloadController.obtainMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}
}
