/*
 * Forwards each download operation to the adapter API obtained from the Jucore singleton, logging
 * some arguments under the DOWNLOAD tag first. The class keeps no state of its own, so the current
 * object ID, session ID and transfer progress are held behind the adapter. Each result comes back
 * as the adapter's boolean or long value, unchanged.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;

public class ContentObjectDownloader implements IContentObjectDownloader {

  public boolean CreateDownload(long objid, long fileLen, int iFileType) {
    CMJTracer.i("DOWNLOAD", "objid:" + objid + " totalLength:" + iFileType);
    return Jucore.getInstance().getJucoreAdpApi().CreateDownload(objid, fileLen, iFileType);
  }

  public boolean CreateWalkieTalkieDownload(long objid, long fileLen, int messageType) {
    CMJTracer.i("DOWNLOAD", "objid:" + objid + " totalLength:" + messageType);
    return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieDownload(objid, fileLen,
        messageType);
  }

  public long GetObjectID() {
    return Jucore.getInstance().getJucoreAdpApi().GetDownloadObjectID();
  }

  public long GetSessionID() {
    return Jucore.getInstance().getJucoreAdpApi().GetDownloadSessionID();
  }

  public boolean StartDownload(int reserve) {
    CMJTracer.i("DOWNLOAD", "nStartPos:" + reserve);
    return Jucore.getInstance().getJucoreAdpApi().StartDownload(reserve);
  }

  public boolean PauseTransfer() {
    return Jucore.getInstance().getJucoreAdpApi().PauseDownloadTransfer();
  }

  public boolean ResumeTransfer() {
    return Jucore.getInstance().getJucoreAdpApi().ResumeDownloadTransfer();
  }

  public boolean CloseDownload() {
    return Jucore.getInstance().getJucoreAdpApi().CloseDownload();
  }

  /**
   * Logs objectSeq and index under the labels nContentOffset and nBlockSize, then passes both to
   * the adapter as they are, with no range checks here.
   */
  public boolean DownloadData(long objectSeq, int index) {
    CMJTracer.i("DOWNLOAD", "nContentOffset:" + objectSeq + " nBlockSize:" + index);
    return Jucore.getInstance().getJucoreAdpApi().DownloadData(objectSeq, index);
  }
}
