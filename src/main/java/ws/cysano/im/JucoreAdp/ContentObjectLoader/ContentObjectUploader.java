/*
 * Forwards upload operations to the adapter API from the Jucore singleton and keeps no state of
 * its own. Before creating an upload whose objid is -1, it registers a timeout item with
 * TimeoutManager, keyed by the create-upload cookie and tag. That item lets a later create-upload
 * response be matched or timed out. All other calls pass straight through and return the adapter's
 * result unchanged.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;

public class ContentObjectUploader implements IContentObjectUploader {

  public boolean CreateUpload(long objid, long fileLen, int iFileType) {
    CMJTracer.i("UPLOAD", "sessionID:" + fileLen + " totalLength:" + iFileType);
    // Only an objid of -1 arms the timeout; any other objid reaches the adapter without one.
    if (objid == -1) {
      TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnCreateUpload, 6000, CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG,
          CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG);
    }
    return Jucore.getInstance().getJucoreAdpApi().CreateUpload(objid, fileLen, iFileType);
  }

  public boolean CreateWalkieTalkieUpload(long objid, long fileLen, int messageType) {
    CMJTracer.i("UPLOAD", "sessionID:" + fileLen + " totalLength:" + messageType);
    if (objid == -1) {
      TimeoutManager.AddTimeoutItem(CONSTANTS.TIME_OUT_OnCreateUpload, 6000, CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG,
          CmdCookieAndTag.CREATE_UPLOAD_COOKIE_TAG);
    }
    return Jucore.getInstance().getJucoreAdpApi().CreateWalkieTalkieUpload(objid, fileLen,
        messageType);
  }

  public long GetObjectID() {
    return Jucore.getInstance().getJucoreAdpApi().GetUploadObjectID();
  }

  public long GetSessionID() {
    return Jucore.getInstance().getJucoreAdpApi().GetUploadSessionID();
  }

  public boolean StartUpload() {
    return Jucore.getInstance().getJucoreAdpApi().StartUpload();
  }

  /**
   * Returns the adapter's int result as is; the byte array and the offset argument are forwarded
   * without any null or length check.
   */
  public int UploadData(int objectSeq, byte[] index, int offset) {
    CMJTracer.i("UPLOAD", "nContentOffset:" + objectSeq + " nDataLength:" + offset);
    return Jucore.getInstance().getJucoreAdpApi().UploadData(objectSeq, index, offset);
  }

  public boolean PauseTransfer() {
    return Jucore.getInstance().getJucoreAdpApi().PauseUploadTransfer();
  }

  public boolean ResumeTransfer() {
    return Jucore.getInstance().getJucoreAdpApi().ResumeUploadTransfer();
  }

  public boolean CloseUpload() {
    return Jucore.getInstance().getJucoreAdpApi().CloseUpload();
  }
}
