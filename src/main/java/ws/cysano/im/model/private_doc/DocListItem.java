package ws.cysano.im.model.private_doc;

/**
 * One row of a document list: type 1 for a folder, 2 for a file; data holds the row's
 * PrivateDocData.
 */
public class DocListItem {
	public int type;
	public Object data;
}
