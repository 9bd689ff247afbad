/*
 * Relays upload events to UploadDispatcher as Messages with what set to 1 and a distinct arg1 per
 * callback, so one handler can tell them apart. Result codes go in arg2, and extra values go in a
 * Bundle, some of them attached only on success. Every method returns true once the message is
 * sent.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.os.Bundle;
import android.os.Message;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.model.download.UploadDispatcher;
import ws.cysano.im.util.Logger;

public class ContentObjectUploadCallback implements
		IContentObjectUploadCallback {

	@Override
	public boolean OnCreateObject(int nCreateCode, long objectId) {
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 5;
		uMsg.arg2 = nCreateCode;
		// The object id is bundled only when the create code is 0; for any other code, such as 3,
		// the receiver gets the code in arg2 and no data Bundle.
		if (nCreateCode == 0) {
			Bundle tBundle = new Bundle();
			tBundle.putLong("objectId", objectId);
			uMsg.setData(tBundle);
		}
		uMsg.sendToTarget();

		return true;
	}

	@Override
	public boolean OnStartUpload(int nAckedCode, long nAckedContentLength) {
		Logger.log("UPLOAD", "nAckedContentLength:" + nAckedContentLength);
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 7;
		uMsg.arg2 = nAckedCode;
		// As in OnCreateObject, the acknowledged length is attached only when the ack code is 0.
		if (nAckedCode == 0) {
			Bundle tBundle = new Bundle();
			tBundle.putLong("nAckedContentLength", nAckedContentLength);
			uMsg.setData(tBundle);
		}
		uMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnUploadReady() {
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 8;
		uMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnUploadConfirm(long nContentOffset, int nAckedSize) {
		Logger.log("UPLOAD",
				"nContentOffset:" + nContentOffset + " nAckedSize:" + nAckedSize);
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 9;
		uMsg.arg2 = nAckedSize;
		uMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnCloseUpload(long nTransferPos, long nContentLength) {
		Logger.log("UPLOAD", "nTransferPos:" + nTransferPos + " nContentLength:"
				+ nContentLength);
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 10;
		uMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnWTUploadDataAndTime(byte[] pData, long nContentLength, int timeLength) {
		// Only a zero-length call skips the log; the message below is sent either way.
		if (nContentLength != 0) {
			Logger.log("UPLOAD",
					"OnWTUploadDataReady - nContentLength:" + nContentLength + " ,timeLength:" + timeLength);
		}
		Message uMsg = UploadDispatcher.obtainMessage2();
		uMsg.what = 1;
		uMsg.arg1 = 16;
		Bundle tBundle = new Bundle();

		// A null buffer becomes an empty array, so the receiver always finds bytes under "data"
		// beside the "dataLen" and "timeLength" values.
		byte[] tData = (pData == null) ? new byte[0] : pData;
		tBundle.putLong("dataLen", nContentLength);
		tBundle.putByteArray("data", tData);
		tBundle.putInt("timeLength", timeLength);
		uMsg.setData(tBundle);
		uMsg.sendToTarget();
		return true;
	}
}
