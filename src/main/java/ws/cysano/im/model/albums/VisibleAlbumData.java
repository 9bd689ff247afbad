package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture or video of the visible (not hidden) media, as listed for import or sending. id is
 * the media store or database id, path the file, url the shown location.
 */
public class VisibleAlbumData implements Parcelable {

	public int id;
	public String path;
	public String url;
	public String thumbnailPath;
	public String title;
	public String folderName;
	public String bucketName;
	public long dateModified;
	public long duration;
	public int imported;
	public int importState;

	public VisibleAlbumData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(id);
		out.writeString(path);
		out.writeString(url);
		out.writeString(thumbnailPath);
		out.writeString(title);
		out.writeString(folderName);
		out.writeString(bucketName);
		out.writeLong(dateModified);
		out.writeLong(duration);
		out.writeInt(imported);
		out.writeInt(importState);
	}

	public static final Parcelable.Creator<VisibleAlbumData> CREATOR
			= new Parcelable.Creator<VisibleAlbumData>() {

		@Override
		public VisibleAlbumData createFromParcel(Parcel in) {
			VisibleAlbumData data = new VisibleAlbumData();
			data.id = in.readInt();
			data.path = in.readString();
			data.url = in.readString();
			data.thumbnailPath = in.readString();
			data.title = in.readString();
			data.folderName = in.readString();
			data.bucketName = in.readString();
			data.dateModified = in.readLong();
			data.duration = in.readLong();
			data.imported = in.readInt();
			data.importState = in.readInt();
			return data;
		}

		@Override
		public VisibleAlbumData[] newArray(int size) {
			return new VisibleAlbumData[size];
		}
	};
}
