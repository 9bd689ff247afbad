/*
 * Declares the storage transfer operations: S3 upload and download, small and large uploads to
 * cloud storage, cloud downloads, and cancelling either kind of transfer. S3StorageInstance
 * implements each one by forwarding to the native adapter API.
 */
package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public interface IS3StorageInstance {

	void S3CancelUpload();

	String S3Upload(S3UploadParams upload_params);

	boolean S3Download(String token, String objkey, String storespace,
			int storage_enum_domain, boolean enable_cdn, boolean enable_https);

	String CreateStorageSpaceRootUrl(String storage_space);

	/**
	 * Flags and timeouts here travel as strings. The shown implementation passes every argument on
	 * by position, so only the order matters, not the names.
	 */
	S3CloudUploadResult UploadSmallFileToCloud(String cloudBucketName,
			String key, String eTag, String version, String contentType,
			String token, String timeout, String enable_cdn);

	S3CloudUploadResult UploadLargeFileToCloud(String filePath,
			String key, String domain, int chunkSize, String uploadId,
			String version, String partNumber, String token, String timeout,
			String enable_cdn, Vector<String> existingPartETags);

	boolean DownloadFileFromCloud(String s3endpoint,
			String downLoadStorageSpace, String objkey, String downloadToken,
			String timeout, String enable_cdn, String enable_https);

	void CloudCancelUpload();

	void CloudCancelDownload();

}
