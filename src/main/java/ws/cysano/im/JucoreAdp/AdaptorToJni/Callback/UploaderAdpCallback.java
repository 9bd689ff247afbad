/*
 * Relays upload events to the uploader handler from the Jucore singleton, logging most of them
 * under the UPLOAD tag and returning true in every case. Only object creation is tied to a request
 * timeout. Its result reaches the handler only if TimeoutManager reports the create-upload tag's
 * response as valid, and in that case the timeout entry is deleted before the handler runs.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;

public class UploaderAdpCallback {
	public boolean OnCreateObject(int nResult, long nObjectID) {
		Log.i("UPLOAD", String.format(
				"OnCreateObject -- nResult: %d, nObjectID: %d", nResult,
				nObjectID));

		// Only forward the response if its request has not timed out yet
		if (TimeoutManager
				.isValidResponse(CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG)) {
			// The create-upload tag is passed as both the first and second argument, together with
			// the create-upload timeout constant.
			TimeoutManager.DeleteTimeoutItem(
					CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG,
					CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG, CONSTANTS.TIME_OUT_OnCreateUpload);

			Jucore.getInstance().getUploaderCallback()
					.OnCreateObject(nResult, nObjectID);
		}
		// A response rejected by the check is logged above but otherwise dropped; true is returned
		// either way.
		return true;
	}

	public boolean OnStartUpload(int nResult, long nAckedContentLength) {
		Log.i("UPLOAD",
				String.format(
						"OnStartUpload -- nResult: %d, nAckedContentLength: %d",
						nResult, nAckedContentLength));

		Jucore.getInstance().getUploaderCallback()
				.OnStartUpload(nResult, nAckedContentLength);
		return true;
	}

	public boolean OnUploadReady() {
		Log.i("UPLOAD", String.format("Upload Ready"));

		Jucore.getInstance().getUploaderCallback().OnUploadReady();
		return true;
	}

	public boolean OnCloseUpload(long nTransferPos, long nContentLength) {
		Log.i("UPLOAD", String.format(
				"OnCloseUpload -- nTransferPos: %d, nContentLength: %d",
				nTransferPos, nContentLength));

		Jucore.getInstance().getUploaderCallback()
				.OnCloseUpload(nTransferPos, nContentLength);
		return true;
	}

	public boolean OnUploadConfirm(long nContentOffset, int nAckedSize) {
		Log.i("UPLOAD", String.format(
				"OnUploadConfirm -- nContentOffset: %d, nAckedSize: %d",
				nContentOffset, nAckedSize));

		Jucore.getInstance().getUploaderCallback()
				.OnUploadConfirm(nContentOffset, nAckedSize);
		return true;
	}

	public boolean OnWTUploadDataAndTime(byte[] buffer, long upload_duration,
			int upload_Time) {
		// Unlike the other upload events, this one is forwarded without being logged.
		Jucore.getInstance().getUploaderCallback()
				.OnWTUploadDataAndTime(buffer, upload_duration, upload_Time);
		return true;
	}
}
