/*
 * Carries a lock-screen image's mode, image and thumbnail paths and size across Parcels or Java
 * serialization; the parcel layout is the five fields in declaration order, written by
 * writeToParcel and read back by parseLockScreen.
 */
package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LockScreenData implements Parcelable, Serializable {

	public int mode;
	public String imagePath;
	public String thumbPath;
	public int width;
	public int height;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// parseLockScreen must read in this exact order: mode, imagePath, thumbPath, width,
		// height.
		out.writeInt(mode);
		out.writeString(imagePath);
		out.writeString(thumbPath);
		out.writeInt(width);
		out.writeInt(height);
	}

	public static final Parcelable.Creator<LockScreenData> CREATOR
			= new Parcelable.Creator<LockScreenData>() {

		@Override
		public LockScreenData createFromParcel(Parcel in) {
			return parseLockScreen(in);
		}

		public LockScreenData parseLockScreen(Parcel in) {
			LockScreenData lockScreen = new LockScreenData();
			lockScreen.mode = in.readInt();
			lockScreen.imagePath = in.readString();
			lockScreen.thumbPath = in.readString();
			lockScreen.width = in.readInt();
			lockScreen.height = in.readInt();
			return lockScreen;
		}

		@Override
		public LockScreenData[] newArray(int size) {
			return createLockScreenArray(size);
		}

		// Returns an array of nulls of the given size, as Parcelable.Creator.newArray expects.
		public LockScreenData[] createLockScreenArray(int size) {
			return new LockScreenData[size];
		}
	};
}
