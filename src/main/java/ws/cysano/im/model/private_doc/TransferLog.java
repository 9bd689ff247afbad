package ws.cysano.im.model.private_doc;

/**
 * A row of the "privatedoctransferlog" table (PrivateDocTransferLogTable): one Dropbox download
 * (operation 0) or upload (operation 1) of a private document. inputPath is the file read (the
 * Dropbox path for a download, the local file for an upload), outputPath the file written,
 * revision the Dropbox revision or hash, data1 the media type ("0" document, "1" photo, "2"
 * video). state: 0 failed or stopped, 1 done, 2 waiting, 3 running; handleSize counts the bytes
 * moved so far.
 */
public class TransferLog {
	public int id;
	public String name;
	public int authorityId;
	public String optTime;
	public int operation;
	public int state;
	public long totalSize;
	public long handleSize;
	public String inputPath;
	public String outputPath;
	public String revision;
	public String data1;
}
