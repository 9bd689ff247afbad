/*
 * Forwards download events from the content-object loader as Android Messages obtained from
 * DownloadController. Each message has what set to 2 and a distinct arg1 that tells the receiver
 * which callback fired. Event values travel in arg2 or in a Bundle, and every method returns true
 * after sending.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.os.Bundle;
import android.os.Message;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.model.download.DownloadController;
import ws.cysano.im.util.Logger;

public class ContentObjectDownloadCallback implements IContentObjectDownloadCallback {

	@Override
	public boolean OnStartDownload(int nAckedCode, long nAckedContentLength, long totalContentLen) {
		Logger.log("DOWNLOAD-OnStartDownload", "nAckedContentLength:"
						+ nAckedContentLength + " totalContentLen:"
						+ totalContentLen);
		Message tMsg = DownloadController.newMessage();
		tMsg.what = 2;
		tMsg.arg1 = 4;
		tMsg.arg2 = nAckedCode;
		tMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnDataDownload(long nContentOffset, byte[] pData, long nDownContentLength) {
		Logger.log("DOWNLOAD-OnDataDownload", "nContentOffset:"
						+ nContentOffset + " nDown ContentLength:"
						+ nDownContentLength);
		Message tMsg = DownloadController.newMessage();
		tMsg.what = 2;
		tMsg.arg1 = 6;
		Bundle tBundle = new Bundle();
		// A null chunk becomes an empty array, so the receiver always finds a byte array under
		// "data", while "dataLen" still carries the reported length.
		byte[] tData = (pData == null) ? new byte[0] : pData;
		tBundle.putLong("offset", nContentOffset);
		tBundle.putLong("dataLen", nDownContentLength);
		tBundle.putByteArray("data", tData);
		tMsg.setData(tBundle);
		tMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnCloseDownload(long nTransferPos, long nContentLength) {
		Logger.log("DOWNLOAD-OnCloseDownload", "nTransferPos:"
						+ nTransferPos + " nContentLength:" + nContentLength);
		Message tMsg = DownloadController.newMessage();
		tMsg.what = 2;
		tMsg.arg1 = 7;
		// arg2 is an int, so only the low 32 bits of the transfer position are carried; a position
		// of 5,000,000,000 arrives as 705,032,704.
		tMsg.arg2= (int)nTransferPos;
		tMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnWTReceiveVoiceReadyToPlay() {
		Logger.log("DOWNLOAD", "OnWTReceiveVoiceReadyToPlay");
		Message tMsg = DownloadController.newMessage();
		tMsg.what = 2;
		tMsg.arg1 = 17;
		tMsg.sendToTarget();
		return true;
	}

	@Override
	public boolean OnWTReceiveVoiceDataOver(long length) {
		Logger.log("DOWNLOAD", "OnWTReceiveVoiceDataOver");
		Message tMsg = DownloadController.newMessage();
		Bundle tBundle = new Bundle();
		tMsg.what = 2;
		tMsg.arg1 = 18;
		// The final voice data size goes in the Bundle as a long under "dataSize", unlike the ack
		// code of OnStartDownload, which rides in arg2.
		tBundle.putLong("dataSize", length);
		tMsg.setData(tBundle);
		tMsg.sendToTarget();

		return true;
	}
}
