/*
 * Writes the encrypted manifest that describes a saved recording. save turns a RecordData into
 * plist text, writes it to the user's temp folder, encrypts it under the user id into the record
 * folder as <fileShowName>.manifest and deletes the plain copy. saveRecord is the entry point for
 * a new recording: it creates the folders, copies the source audio to <showName>.dat, fills a
 * RecordData and calls save. The shared show name is what lets RecordFileStore pair each .dat with
 * its manifest when listing.
 */
package ws.cysano.im.model.recordfile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.private_document.PrivateDocFile;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;

public class RecordManifestSaver extends PrivateDocFile {
	
	private String logTag = "RecordMsgFileOpt";
	public RecordManifestSaver(Context context, String path) {
		super(context, path);
	}
	
	@Override
	public void deleteFiles() {
		// srcPath is the field inherited from PrivateDocFile; it is logged before the base class
		// removes the files.
		Logger.debug(logTag, "delete file:" + srcPath);
		
		super.deleteFiles();
	}
	
	/**
	 * Produces a key line followed by a string line, so key duration with value 00:05 gives
	 * <key>duration</key>\n<string>00:05</string>\n; the value is inserted as given.
	 */
	private String buildStringEntry(String key, String value) {
		String prefix = "<key>" + key + "</key>\n";
    	String suffix = "<string>" + value + "</string>\n";
    
    	return (prefix + suffix);
    }
	
	// Writes the plist manifest to the temp folder, encrypts it into the record folder and deletes the plain copy.
	public void save(RecordData record) throws IOException {
		// Both paths end in the same file name and differ only by the temp folder, which must
		// already exist or FileOutputStream throws FileNotFoundException.
		String manifestFile = StoragePaths.recordMsgsDir + AppDataManager.peekInstance().getCurrentUserId() + File.separator + "temp" + File.separator + record.fileShowName + ".manifest";
		String encryptedFile = StoragePaths.recordMsgsDir + AppDataManager.peekInstance().getCurrentUserId() + File.separator + record.fileShowName + ".manifest";
		File file = new File(manifestFile);
		FileOutputStream fos = new FileOutputStream(file);
		PrivateDocData dd = new PrivateDocData();
		dd.filePath = record.filePath;
        dd.name = record.name;
        dd.aes = record.aesKey;
        // File.length returns 0 for a file that does not exist, which is the case when saveRecord
        // passes an empty tempPath.
        dd.size = (new File(record.tempPath)).length();
        dd.type = ".wav".substring(1); // ext
        dd.createTime = record.createTime;
        dd.msgId = record.msgId;						// msgID
        dd.fileShowName = record.fileShowName; 						// fileshowname
        dd.fileTimeDuration = record.fileTimeDuration;
        
        String result = "";
        // The "plist version" text in this header is the marker RecordFileStore.parseManifest
        // checks before it accepts a decrypted manifest.
        result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            +"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            +"<plist version=\"1.0\">\n<dict>\n";
        
        // buildManifestXml comes from PrivateDocFile; the four entries after it are the ones
        // RecordFileStore.parseManifest reads back as duration, msgId, fileShowName and
        // fileTimeDuration.
        result += buildManifestXml(dd);
        result += buildStringEntry("duration", record.duration);
        result += buildStringEntry("msgId", String.valueOf(record.msgId));
        result += buildStringEntry("fileShowName", String.valueOf(record.fileShowName));
        result += buildStringEntry("fileTimeDuration", String.valueOf(record.fileTimeDuration));
        result += "</dict>\n</plist>";
        
        // An exception from the write leaves save before encryption, so no encrypted manifest is
        // produced for this record.
        fos.write(result.getBytes());
        fos.flush();
        fos.close();
        LocalCrypto lc = new LocalCrypto();
        lc.encryptFile(manifestFile, encryptedFile, AppDataManager.peekInstance().getCurrentUserId());
        // The plain copy is deleted after encryption regardless of the value encryptFile returns.
        FileUtil.deleteFile(file);
	}
	
	// Copies the recording into the record folder and writes its manifest.
	public boolean saveRecord(Context context, String srcPath, String recName, long duration, long msgId) {
		// Becomes true only when the copy succeeded and save threw nothing; any exception is
		// logged and the method returns false.
		boolean result = false;
		try {
	        int userId = AppDataManager.peekInstance().getCurrentUserId();
	        RecordFileStore rfs = new RecordFileStore();
	        rfs.ensureDirs();
	        
	        // This one string names both the .dat created here and the .manifest created in save,
	        // which is how the two are matched later.
	        String recShowName = PrivateNumberUtils.currentTimeString();
			String recDstPath = StoragePaths.recordMsgsDir + userId + "/"
					+ recShowName + ".dat";
			boolean copyFileResult = PrivateNumberUtils.copyFile(
					srcPath, recDstPath);
			
			if(copyFileResult) {
				RecordData record = new RecordData();
		        record.filePath = recDstPath;
		        record.aesKey = "";
		        record.userId = userId;
		        // Integer division drops the remainder, so 65500 becomes 65 before formatting,
		        // while fileTimeDuration below keeps the raw 65500.
		        record.duration = CallPlusManager.formatDuration(duration/1000);
		        record.createTime = DateUtil.getCurrentDateTime();
		        record.name = recName;
		        record.tempPath = "";
		        record.msgId = msgId;

		        record.fileShowName = recShowName;
		        record.fileTimeDuration = duration;
				// Listing starts from manifests, so if save throws, the copied .dat is never
				// returned by RecordFileStore.
				save(record);
				
				Logger.debug(logTag, "save record success : name:" + recName + ", sourcePath:" + srcPath + ", showName:" + recShowName);
				result = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			Logger.debug(logTag, "save record failed : name:" + recName + ", sourcePath:" + srcPath);
		}
		
		return result;
	}
}
