/*
 * Plain holder for one album entry.
 */
package ws.cysano.im.model.albums;

public class AlbumItem {
	public int sortIndex;
	public String name;
	public int count;
	public String coverPath;
	public String url;
	public String thumbPath;

	/**
	 * Arguments land in differently named fields: id goes to count, url to coverPath, st to url
	 * and et to thumbPath.
	 */
	public AlbumItem(int sortIndex, String name, int id, String url, String st, String et) {
		super();
		this.sortIndex = sortIndex;
		this.name = name;
		this.count = id;
		this.coverPath = url;
		this.url = st;
		this.thumbPath = et;
	}
}
