/*
 * Implements the storage interface by delegating every call to the adapter API, reached through
 * the Jucore singleton. For cloud uploads that API returns a JSON string, which the two upload
 * methods parse into an S3CloudUploadResult. The other methods return the API's result, if any,
 * unchanged.
 */
package ws.cysano.im.JucoreAdp.S3Storage;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3UploadParams;

public class S3StorageInstance implements IS3StorageInstance {

	@Override
	public void S3CancelUpload() {
		Jucore.getInstance().getJucoreAdpApi().S3CancelUpload();
	}

	@Override
	public String S3Upload(S3UploadParams upload_params) {
		// Unpacks S3UploadParams into positional arguments; the order here must match the
		// adapter's S3Upload parameters, because the fields are passed by position only.
		return Jucore.getInstance().getJucoreAdpApi()
				.S3Upload(upload_params.fullPath, upload_params.fileName,
						upload_params.enum_storage_object_domain,
						upload_params.enum_storage_acl,
						upload_params.fileType, upload_params.bCDN,
						upload_params.urlLife,
						upload_params.enum_storage_object_lifeCycle,
						upload_params.accessFlag, upload_params.bPublic,
						upload_params.bHttps);
	}

	@Override
	public boolean S3Download(String storeToken, String objKey,
			String localPath, int downloadType, boolean isThumb,
			boolean isLocal) {
		return Jucore.getInstance().getJucoreAdpApi()
				.S3Download(storeToken, objKey, localPath, downloadType,
						isThumb, isLocal);
	}

	@Override
	public String CreateStorageSpaceRootUrl(String storageSpace) {
		return Jucore.getInstance().getJucoreAdpApi()
				.CreateStorageSpaceRootUrl(storageSpace);
	}

	@Override
	public S3CloudUploadResult UploadSmallFileToCloud(String key,
			String imageFileName, String fileName, String domain,
			String contentType, String uploadToken, String timeout,
			String globalSetting) {
		// The adapter answers with JSON text carrying the keys completed, uploadId, version, eTag
		// and contentType.
		String cloudResult = Jucore
				.getInstance()
				.getJucoreAdpApi()
				.UploadSmallFileToCloud(key, imageFileName, fileName, domain,
						contentType, uploadToken, timeout, globalSetting);
		S3CloudUploadResult result = new S3CloudUploadResult();
		// Parsing stops at the first missing or mistyped key: fields set before it keep their
		// values, and the rest stay as the new result left them. For example,
		// {"completed":true,"uploadId":"u1"} yields completed true and uploadId "u1", then fails
		// on version, prints the stack trace and still returns the partial result.
		try {
			JSONObject cloudResultJo = new JSONObject(cloudResult);
			result.completed = cloudResultJo.getBoolean("completed");
			result.uploadId = cloudResultJo.getString("uploadId");
			result.version = cloudResultJo.getString("version");
			result.eTag = cloudResultJo.getString("eTag");
			result.contentType = cloudResultJo.getString("contentType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public S3CloudUploadResult UploadLargeFileToCloud(String filePath,
			String key, String domain, int chunkSize, String uploadId,
			String version, String partNumber, String uploadToken,
			String timeout, String globalSetting,
			Vector<String> existingPartETags) {
		String cloudResult = Jucore
				.getInstance()
				.getJucoreAdpApi()
				.UploadLargeFileToCloud(filePath, key, domain, chunkSize,
						uploadId, version, partNumber, uploadToken, timeout,
						globalSetting, existingPartETags);
		// Same keys and partial-result behaviour as the small upload; if the adapter's JSON
		// changes, change both parsers together.
		S3CloudUploadResult result = new S3CloudUploadResult();
		try {
			JSONObject cloudResultJo = new JSONObject(cloudResult);
			result.completed = cloudResultJo.getBoolean("completed");
			result.uploadId = cloudResultJo.getString("uploadId");
			result.version = cloudResultJo.getString("version");
			result.eTag = cloudResultJo.getString("eTag");
			result.contentType = cloudResultJo.getString("contentType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * All seven arguments are forwarded unchanged; the interface names them differently, but only
	 * position counts.
	 */
	@Override
	public boolean DownloadFileFromCloud(String savePath, String domain,
			String key, String downloadUrl, String timeout,
			String globalsetting, String isHttps) {
		return Jucore.getInstance().getJucoreAdpApi()
				.DownloadFileFromCloud(savePath, domain, key, downloadUrl, timeout,
						globalsetting, isHttps);
	}

	@Override
	public void CloudCancelUpload() {
		// Cancels through the adapter's Cloud call, which is separate from S3CancelUpload, the
		// call that targets S3 uploads.
		Jucore.getInstance().getJucoreAdpApi().CloudCancelUpload();
	}

	@Override
	public void CloudCancelDownload() {
		Jucore.getInstance().getJucoreAdpApi().CloudCancelDownload();
	}

}
