package ws.cysano.im.model.private_doc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A private document: a file kept encrypted in the document vault together with its manifest
 * (name, type, size, aes key, create time), or an entry of a Dropbox listing (path, rev, hash).
 */
public class PrivateDocData implements Parcelable {
	public long id;
	public int userId;
	public String name;
	public String displayName;
	public String fileName;
	public String fileShowName;
	public String type;
	public String fileType;
	public String extension;
	public long size;
	public long fileSize;
	public long duration;
	public long fileTimeDuration;
	public String createTime;
	public String createDate;
	public String date;
	public String path;
	public String filePath;
	public String srcPath;
	public String sourcePath;
	public String encryptedPath;
	public String decryptedPath;
	public String tempPath;
	public String targetPath;
	public String storePath;
	public String displayPath;
	public String remotePath;
	public String aes;
	public String aesKey;
	public String key;
	public String docKey;
	public String content;
	public String hash;
	public String rev;
	public String revision;
	public String folderId;
	public String tag;
	public long msgId;

	public PrivateDocData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeLong(id);
		out.writeInt(userId);
		out.writeString(name);
		out.writeString(displayName);
		out.writeString(fileName);
		out.writeString(fileShowName);
		out.writeString(type);
		out.writeString(fileType);
		out.writeString(extension);
		out.writeLong(size);
		out.writeLong(fileSize);
		out.writeLong(duration);
		out.writeLong(fileTimeDuration);
		out.writeString(createTime);
		out.writeString(createDate);
		out.writeString(date);
		out.writeString(path);
		out.writeString(filePath);
		out.writeString(srcPath);
		out.writeString(sourcePath);
		out.writeString(encryptedPath);
		out.writeString(decryptedPath);
		out.writeString(tempPath);
		out.writeString(targetPath);
		out.writeString(storePath);
		out.writeString(displayPath);
		out.writeString(remotePath);
		out.writeString(aes);
		out.writeString(aesKey);
		out.writeString(key);
		out.writeString(docKey);
		out.writeString(content);
		out.writeString(hash);
		out.writeString(rev);
		out.writeString(revision);
		out.writeString(folderId);
		out.writeString(tag);
		out.writeLong(msgId);
	}

	public static final Parcelable.Creator<PrivateDocData> CREATOR
			= new Parcelable.Creator<PrivateDocData>() {

		@Override
		public PrivateDocData createFromParcel(Parcel in) {
			PrivateDocData data = new PrivateDocData();
			data.id = in.readLong();
			data.userId = in.readInt();
			data.name = in.readString();
			data.displayName = in.readString();
			data.fileName = in.readString();
			data.fileShowName = in.readString();
			data.type = in.readString();
			data.fileType = in.readString();
			data.extension = in.readString();
			data.size = in.readLong();
			data.fileSize = in.readLong();
			data.duration = in.readLong();
			data.fileTimeDuration = in.readLong();
			data.createTime = in.readString();
			data.createDate = in.readString();
			data.date = in.readString();
			data.path = in.readString();
			data.filePath = in.readString();
			data.srcPath = in.readString();
			data.sourcePath = in.readString();
			data.encryptedPath = in.readString();
			data.decryptedPath = in.readString();
			data.tempPath = in.readString();
			data.targetPath = in.readString();
			data.storePath = in.readString();
			data.displayPath = in.readString();
			data.remotePath = in.readString();
			data.aes = in.readString();
			data.aesKey = in.readString();
			data.key = in.readString();
			data.docKey = in.readString();
			data.content = in.readString();
			data.hash = in.readString();
			data.rev = in.readString();
			data.revision = in.readString();
			data.folderId = in.readString();
			data.tag = in.readString();
			data.msgId = in.readLong();
			return data;
		}

		@Override
		public PrivateDocData[] newArray(int size) {
			return new PrivateDocData[size];
		}
	};
}
