/*
 * Relays download events to the downloader handler held by the Jucore singleton. Each method logs
 * its arguments under the DOWNLOAD tag, passes them on unchanged and returns true. The handler is
 * looked up on every call rather than cached here.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import ws.cysano.im.JucoreAdp.Jucore;

public class DownloaderAdpCallback {
	public boolean OnStartDownload(int nResult, long nAckedContentLength,
			long totalContentLen) {
		Log.i("DOWNLOAD", String.format(
				"OnStartDownload -- nResult: %d, nAckedContentLength: %d, totalContentLen: %d", nResult,
				nAckedContentLength, totalContentLen));

		Jucore.getInstance().getDownloaderCallback()
				.OnStartDownload(nResult, nAckedContentLength, totalContentLen);
		// Returns true no matter what the handler does, so the result tells the caller nothing
		// about success.
		return true;
	}

	public boolean OnDataDownload(long nContentOffset, byte[] pBuffer,
			long nContentLength) {
		Log.i("DOWNLOAD", String.format(
				"OnDataDownload -- nContentOffset: %d, nContentLength: %d",
				nContentOffset, nContentLength));

		Jucore.getInstance().getDownloaderCallback()
				.OnDataDownload(nContentOffset, pBuffer, nContentLength);
		return true;
	}

	public boolean OnCloseDownload(long nTransferPos, long nContentLength) {
		Log.i("DOWNLOAD", String.format(
				"OnCloseDownload -- nTransferPos: %d, nContentLength: %d",
				nTransferPos, nContentLength));

		Jucore.getInstance().getDownloaderCallback()
				.OnCloseDownload(nTransferPos, nContentLength);
		return true;
	}

	public boolean OnWTReceiveVoiceReadyToPlay() {
		Log.i("DOWNLOAD", String.format("OnWTReceiveVoiceReadyToPlay"));

		Jucore.getInstance().getDownloaderCallback()
				.OnWTReceiveVoiceReadyToPlay();
		return true;
	}

	public boolean OnWTReceiveVoiceDataOver(long nTransferPos) {
		// Only the event name is logged; nTransferPos reaches the handler but never appears in the
		// log.
		Log.i("DOWNLOAD", String.format("OnWTReceiveVoiceDataOver"));

		Jucore.getInstance().getDownloaderCallback()
				.OnWTReceiveVoiceDataOver(nTransferPos);
		return true;
	}
}
