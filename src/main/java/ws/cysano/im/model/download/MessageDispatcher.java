/*
 * Turns transfer commands into Handler messages for the upload and download workers.
 * startMessageServices creates UploadDispatcher and DownloadController, stores them in
 * AppDataManager and starts them. Each later sender takes a Message from the matching factory,
 * fills what, arg1 and an optional task or Bundle, and sends it, dropping the request silently
 * when the factory returns null. setHandler and releaseServices connect and disconnect the UI
 * handler that receives their events.
 */
package ws.cysano.im.model.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ws.cysano.im.database3.TransferTaskDao;
import ws.cysano.im.model.AppDataManager;

public class MessageDispatcher {
	/**
	 * Starts true, so resumeIfPaused does nothing until resume has run; pause sets it back to
	 * true.
	 */
	private static boolean active = true;

	/**
	 * Must run before setHandler, which skips workers that are still null; a second call replaces
	 * both workers with new ones.
	 */
	public static void startMessageServices() {
		AppDataManager.uploadDispatcher = new UploadDispatcher();
		AppDataManager.uploadDispatcher.startProcessThread();

		AppDataManager.downloadController = new DownloadController();
		AppDataManager.downloadController.startWorker();
	}

	public static void setHandler(Handler handler) {
		if (AppDataManager.uploadDispatcher != null) {
			AppDataManager.uploadDispatcher.setReplyHandler(handler);
		}
		
		if (AppDataManager.downloadController != null) {
			AppDataManager.downloadController.setHandler(handler);
		}
		// the managers post their progress, record time and finish events to this handler
		attachHandler(handler);
	}

	public static void attachHandler(Handler handler) {
		UploadManager.setHandler(handler);
		DownloadManager2.setUiHandler(handler);
	}

	/**
	 * Only the managers' handlers are cleared; the workers keep the handler last passed to
	 * setHandler.
	 */
	public static void releaseServices() {
		UploadManager.clearHandler();
		DownloadManager2.clearUiHandler();
	}
	
	/**
	 * The pause messages are only queued when deleteTasks is called, so the delete does not wait
	 * for the workers to handle them.
	 */
	public static void resetMode(int loginUserId) {
		pauseUploads();
		pauseDownloads();
		TransferTaskDao.deleteTasks(loginUserId);
	}

	public static void sendStartMessages() {
		Message uploadMsg = UploadDispatcher.obtainMessage2();
		if (uploadMsg != null) {
			uploadMsg.what = 1;
			uploadMsg.arg1 = 1;
			uploadMsg.sendToTarget();
		}

		Message downloadMsg = DownloadController.newMessage();
		if (downloadMsg != null) {
			downloadMsg.what = 2;
			downloadMsg.arg1 = 1;
			downloadMsg.sendToTarget();
		}
	}

	public static void pause() {
		// The flag only matters to resumeIfPaused, which resumes both queues when it is false.
		active = true;
		pauseUploads();
		pauseDownloads();
	}

	public static void resume() {
		active = false;
		resumeUploads();
		resumeDownloads();
	}

	/**
	 * Needs an AppDataManager instance with isLoggedIn set; otherwise nothing is sent.
	 */
	public static void resumeIfPaused() {
		if (AppDataManager.peekInstance() != null
				&& AppDataManager.peekInstance().isLoggedIn) {
			if (!active) {
				resumeUploads();
				resumeDownloads();
			}
		}
	}

	/**
	 * Sends only the download resume command; uploads are left as they are.
	 */
	public static void flushPending() {
		resumeDownloads();
	}

	public static void sendStateMessage(UploadTask task) {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 2;
			message.obj = task;
			message.sendToTarget();
		}
	}

	/**
	 * Built from UploadDispatcher's factory, yet what is 2, the value the download messages use.
	 */
	public static void sendReloadRequest() {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			message.what = 2;
			message.arg1 = 18;
			message.sendToTarget();
		}
	}

	/**
	 * The type argument travels under the key "length" beside "id"; updateDownload uses the same
	 * "length" key beside "msgId".
	 */
	public static void sendLengthWithId(long taskId, int type) {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			Bundle bundle = new Bundle();
			bundle.putLong("id", taskId);
			bundle.putInt("length", type);

			message.what = 1;
			message.arg1 = 17;
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	public static void sendUpdateMessage(UploadTask task) {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 12;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void pauseUploads() {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	public static void resumeUploads() {
		Message message = UploadDispatcher.obtainMessage2();
		if (message != null) {
			message.what = 1;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}

	public static void sendServiceState(DownloadTask task) {
		Message message = DownloadController.newMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 2;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void updateDownload(long msgId, int type) {
		Message message = DownloadController.newMessage();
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

	public static void sendServiceUpdate(DownloadTask task) {
		Message message = DownloadController.newMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 10;
			message.obj = task;
			message.sendToTarget();
		}
	}

	public static void pauseDownloads() {
		Message message = DownloadController.newMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 15;
			message.sendToTarget();
		}
	}

	public static void resumeDownloads() {
		Message message = DownloadController.newMessage();
		if (message != null) {
			message.what = 2;
			message.arg1 = 14;
			message.sendToTarget();
		}
	}
}
