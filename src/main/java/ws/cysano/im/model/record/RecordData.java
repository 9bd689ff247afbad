/*
 * Holds one call recording's metadata. RecordScanner fills it from a decrypted manifest, and
 * RecordFileWriter reads it to write a manifest. Parcelable carries it between Android components,
 * and Serializable lets Java serialization store it. A Parcel carries no field names, so
 * writeToParcel and readFromParcel must handle the same fields in the same order with the same
 * types.
 */
package ws.cysano.im.model.record;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RecordData implements Parcelable, Serializable {
    public int type;
    public String name;
    public int userId;
    public String filePath;
    public String createTime;
    public String duration;
    public String aesKey;
    public String tempPath;
    public long fileSize;
    public String extension;
    public long modifiedTime;
    /**
     * RecordScanner sets status to 0 when the manifest file name is a valid timestamp and to 1
     * otherwise.
     */
    public int status = 0;
    public String remark;
    // manifest fields of a saved call recording
    public long msgId;
    public String fileShowName;
    public long fileTimeDuration;
    /**
     * 0 for a recording named by its timestamp, 1 for one named otherwise.
     */
    public int recordType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. A new field needs a write appended here and the matching
        // read at the same position in readFromParcel; otherwise every later field is read
        // shifted.
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(userId);
        dest.writeString(filePath);
        dest.writeString(createTime);
        dest.writeString(duration);
        dest.writeString(aesKey);
        dest.writeString(tempPath);
        dest.writeLong(fileSize);
        dest.writeString(extension);
        dest.writeLong(modifiedTime);
        dest.writeInt(status);
        dest.writeString(remark);
        dest.writeLong(msgId);
        dest.writeString(fileShowName);
        dest.writeLong(fileTimeDuration);
        dest.writeInt(recordType);
    }

    /**
     * Android finds CREATOR by this exact public static name when it rebuilds a RecordData from a
     * Parcel.
     */
    public static final Parcelable.Creator<RecordData> CREATOR = new Parcelable.Creator<RecordData>() {

        @Override
        public RecordData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public RecordData[] newArray(int size) {
            return createArray(size);
        }

        // Reads fields back in the order writeToParcel wrote them. A String written as null comes
        // back as null.
        public RecordData readFromParcel(Parcel dest) {
            RecordData data = new RecordData();
            data.type = dest.readInt();
            data.name = dest.readString();
            data.userId = dest.readInt();
            data.filePath = dest.readString();
            data.createTime = dest.readString();
            data.duration = dest.readString();
            data.aesKey = dest.readString();
            data.tempPath = dest.readString();
            data.fileSize = dest.readLong();
            data.extension = dest.readString();
            data.modifiedTime = dest.readLong();
            data.status = dest.readInt();
            data.remark = dest.readString();
            data.msgId = dest.readLong();
            data.fileShowName = dest.readString();
            data.fileTimeDuration = dest.readLong();
            data.recordType = dest.readInt();
            return data;
        }

        public RecordData[] createArray(int size) {
            return new RecordData[size];
        }
    };

}
