package ws.cysano.im.model.albums;

/**
 * A row of the album table (AlbumDao, AlbumDb). albumName is stored encrypted with authorityId,
 * the local account owning the album. albumType is 1 for photo albums, 4 for video albums, 2 and
 * 5 for albums of received media, whose albumSubType holds the other party's id. defaultFlag is 1
 * for the default album of a type.
 */
public class Album {
	public int id;
	public String albumName;
	public int albumType;
	public long albumSubType;
	public int authorityId;
	public int defaultFlag;
	public int orderId;
	public int field1;
	public int field2;
	public String field3;
	public String field4;
}
