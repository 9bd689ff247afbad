/*
 * Declares the notifications for a download's life: start, each received data block with its
 * content offset, close, and two walkie-talkie voice events.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectDownloadCallback {

  boolean OnStartDownload(int iStartPos, long objid, long fileLen);

  boolean OnDataDownload(long objid, byte[] sData, long nContentOffset);

  boolean OnCloseDownload(long objid, long fileLen);

  boolean OnWTReceiveVoiceReadyToPlay();

  boolean OnWTReceiveVoiceDataOver(long iTimeSec);
}
