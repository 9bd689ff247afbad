/*
 * Contract for driving an upload: create it, start it, send data blocks, pause or resume, and
 * close it, plus queries for the current object and session IDs.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectUploader {

  boolean CreateUpload(long objid, long fileLen, int iFileType);

  boolean CreateWalkieTalkieUpload(long objid, long fileLen, int messageType);

  long GetObjectID();

  long GetSessionID();

  boolean StartUpload();

  int UploadData(int objectSeq, byte[] sData, int nLength);

  boolean PauseTransfer();

  boolean ResumeTransfer();

  boolean CloseUpload();
}
