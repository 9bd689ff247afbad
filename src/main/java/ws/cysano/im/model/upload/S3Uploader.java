/*
 * Uploads a local file through Jucore's S3 storage object using one of three fixed parameter sets,
 * and returns whatever string S3Upload returns. One lazily built instance serves all callers, and
 * every upload method is synchronized on it, so only one upload at a time runs through this class.
 */
package ws.cysano.im.model.upload;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3Uploader {

	private static S3Uploader instance;

	private S3Uploader() {
	}

	/** singleton pattern */
	public static synchronized S3Uploader getInstance() {
		if (instance == null) {
			instance = new S3Uploader();
		}
		return instance;
	}

	public synchronized String uploadOctetStream(String fullPath, String fileName) {
		S3UploadParams params = new S3UploadParams();
		params.fullPath = fullPath;
		params.fileName = fileName;
		params.enum_storage_object_domain = 4;
		params.enum_storage_acl = 1;
		params.fileType = "application/octet-stream";
		params.bCDN = true;
		// Expiry is an absolute Unix time in seconds: now plus 10 * 365 * 24 * 3600 = 315,360,000
		// s, ten 365-day years.
		params.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 10 * 365 * 24 * 3600);
		params.enum_storage_object_lifeCycle = 5;
		params.accessFlag = 0;
		params.bPublic = false;
		params.bHttps = false;
		return Jucore.getInstance().getS3StorageInstance().S3Upload(params);
	}

	public synchronized String uploadPng(String fullPath, String fileName) {
		S3UploadParams params = new S3UploadParams();
		params.fullPath = fullPath;
		params.fileName = fileName;
		params.enum_storage_object_domain = 4;
		params.enum_storage_acl = 1;
		params.fileType = "image/png";
		params.bCDN = true;
		// Here expiry is now plus 7 * 24 * 3600 = 604,800 s, one week; storage domain and
		// lifecycle values also differ from uploadOctetStream.
		params.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 1 * 7 * 24 * 3600);
		params.enum_storage_object_lifeCycle = 1;
		params.accessFlag = 0;
		params.bPublic = false;
		params.bHttps = false;
		return Jucore.getInstance().getS3StorageInstance().S3Upload(params);
	}

	public synchronized String uploadHtml(String fullPath, String fileName) {
		S3UploadParams params = new S3UploadParams();
		params.fullPath = fullPath;
		params.fileName = fileName;
		params.enum_storage_object_domain = 1;
		params.enum_storage_acl = 1;
		params.fileType = "text/html";
		params.bCDN = true;
		params.urlLife = String.valueOf(System.currentTimeMillis() / 1000 + 1 * 7 * 24 * 3600);
		params.enum_storage_object_lifeCycle = 1;
		params.accessFlag = 0;
		// Only the HTML upload sets bPublic true and uses storage domain 1; its expiry is the same
		// one week as uploadPng.
		params.bPublic = true;
		params.bHttps = false;
		return Jucore.getInstance().getS3StorageInstance().S3Upload(params);
	}
}
