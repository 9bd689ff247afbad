/*
 * Contract for driving a download: create it, start it, fetch data, pause or resume, and close it,
 * plus queries for the current object and session IDs.
 */
package ws.cysano.im.JucoreAdp.ContentObjectLoader;

public interface IContentObjectDownloader {

  boolean CreateDownload(long objid, long fileLen, int iFileType);

  boolean CreateWalkieTalkieDownload(long objid, long fileLen, int messageType);

  long GetObjectID();

  long GetSessionID();

  boolean StartDownload(int reserve);

  boolean PauseTransfer();

  boolean ResumeTransfer();

  boolean DownloadData(long objectSeq, int index);

  boolean CloseDownload();
}
