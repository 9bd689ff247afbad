/*
 * Declares the notifications sent back during an upload: readiness, object creation and start
 * results, confirmation, close with total bytes, and walkie-talkie data.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectUploadCallback {

  boolean OnUploadReady();

  boolean OnCreateObject(int retValue, long objid);

  boolean OnStartUpload(int retValue, long objid);

  boolean OnUploadConfirm(long objid, int retType);

  boolean OnCloseUpload(long objid, long totalBytes);

  boolean OnWTUploadDataAndTime(byte[] recData, long groupid, int messageType);
}
