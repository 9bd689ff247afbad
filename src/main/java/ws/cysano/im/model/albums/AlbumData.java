/*
 * Holds one album's fields and carries them across Android Parcels or Java serialization.
 * writeToParcel and the CREATOR's parseAlbum must write and read the same seventeen fields in the
 * same order, because a Parcel stores no field names; localState and messageType are left out of
 * that layout.
 */
package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AlbumData implements Parcelable, Serializable {

	public int albumId;
	public int type;
	public String title;
	public String coverPath;
	public String description;
	public int count;
	public int position;
	public int flags;
	public long dateAdded;
	public String name;
	public int order;
	public String thumbnail;
	public int visible;
	/**
	 * Both this and messageType read 0 after a Parcel round trip, yet Java serialization still
	 * carries them since neither is transient.
	 */
	public int localState; // not written to the parcel
	public int messageType; // chat message type of a chat picture, not written to the parcel
	public int sort;
	public int state;
	public String url;
	public String extra;

	@Override
	public int describeContents() {
		// 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(albumId);
		out.writeInt(type);
		out.writeString(title);
		out.writeString(coverPath);
		out.writeString(description);
		out.writeInt(count);
		out.writeInt(position);
		out.writeInt(flags);
		out.writeLong(dateAdded);
		// order is written before name, the reverse of their declaration; parseAlbum reads them in
		// this same order, and swapping one side alone would mix the two up.
		out.writeInt(order);
		out.writeString(name);
		out.writeString(thumbnail);
		out.writeInt(visible);
		out.writeInt(sort);
		out.writeInt(state);
		out.writeString(url);
		out.writeString(extra);
	}

	/**
	 * Android uses this to rebuild instances and arrays; createFromParcel and newArray only
	 * delegate to the two helper methods below.
	 */
	public static final Parcelable.Creator<AlbumData> CREATOR
			= new Parcelable.Creator<AlbumData>() {

		@Override
		public AlbumData createFromParcel(Parcel in) {
			return parseAlbum(in);
		}

		public AlbumData parseAlbum(Parcel in) {
			AlbumData album = new AlbumData();
			album.albumId = in.readInt();
			album.type = in.readInt();
			album.title = in.readString();
			album.coverPath = in.readString();
			album.description = in.readString();
			album.count = in.readInt();
			album.position = in.readInt();
			album.flags = in.readInt();
			album.dateAdded = in.readLong();
			album.order = in.readInt();
			album.name = in.readString();
			album.thumbnail = in.readString();
			album.visible = in.readInt();
			album.sort = in.readInt();
			album.state = in.readInt();
			album.url = in.readString();
			album.extra = in.readString();
			return album;
		}

		@Override
		public AlbumData[] newArray(int size) {
			return createAlbumArray(size);
		}

		public AlbumData[] createAlbumArray(int size) {
			return new AlbumData[size];
		}
	};
}
