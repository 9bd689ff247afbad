/*
 * Finds and decodes the current user's saved recordings, each a .dat file paired with an encrypted
 * .manifest plist in a per-user folder. listRecords filters that folder for manifest names and
 * hands them to parseManifests, which keeps only entries whose .dat still exists. parseManifest
 * decrypts each manifest into the temp subfolder, reads fields out by their <key> tags and deletes
 * the plain copy. Both folder paths are fixed in the constructor from the user id at that moment,
 * so a store must be rebuilt after the user changes. ensureDirs creates the folder and the temp
 * subfolder that decryption writes into.
 */
package ws.cysano.im.model.recordfile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.StringUtil;

public class RecordFileStore {
	
	public static String queryTimeKey = "query_time";
	private String tempDir;
	private String recordDir;
	
	public String getRecordDir() {
		return recordDir;
	}

	public RecordFileStore() {
		// tempDir has no trailing slash, so callers add "/" before a name, while recordDir ends
		// with one; for user 42 they are <recordMsgsDir>42/temp and <recordMsgsDir>42/.
		tempDir = StoragePaths.recordMsgsDir + AppDataManager.peekInstance().getCurrentUserId() + "/temp";
		recordDir = StoragePaths.recordMsgsDir + AppDataManager.peekInstance().getCurrentUserId() + "/";
	}
	
	/**
	 * Returns null when decryption fails or the decrypted text lacks the plist version marker;
	 * otherwise both file paths are built from the manifest's own name, not from its content.
	 */
	private RecordData parseManifest(File file) {
		RecordData rd = null;
		
		String decryptedFilePath = tempDir + "/" + file.getName();
		String encryptedFilePath = file.getAbsolutePath();
		LocalCrypto lc = new LocalCrypto();
        //将清单文件解密到临时目录
        boolean result = lc.decryptFile(file.getAbsolutePath(), decryptedFilePath, AppDataManager.peekInstance().getCurrentUserId());
        if (result) {
	 		String plistContent = PrivateDocUtils.readFileText(decryptedFilePath);
	 		if (plistContent.contains("plist version")) {
	 			String manifestName = file.getName();
	 			// Assumes the name ends with ".manifest" and drops those 9 characters, so
	 			// abc.manifest gives abc, which names the .dat in temp.
	 			String filename = file.getName().substring(0, file.getName().length() - ".manifest".length());
	 			rd = new RecordData();
	 			rd.name = PrivateDocUtils.extractStringValue(plistContent, "<key>name</key>");
		 		rd.createTime = PrivateDocUtils.extractDateValue(plistContent, "<key>createtime</key>");
		 		rd.aesKey = PrivateDocUtils.extractStringValue(plistContent, "<key>aes</key>");
		 		rd.duration = PrivateDocUtils.extractStringValue(plistContent, "<key>duration</key>");
		 		rd.userId = AppDataManager.peekInstance().getCurrentUserId();
		 		rd.filePath = encryptedFilePath.substring(0, encryptedFilePath.length() - ".manifest".length()) + ".dat";
		 		rd.tempPath = tempDir + "/" + filename + ".dat";
		 		String tempStr = PrivateDocUtils.extractStringValue(plistContent, "<key>msgId</key>");
		 		// A missing msgId key gives 0; a non-numeric value makes Long.valueOf throw
		 		// NumberFormatException out of this method, as does the same for fileTimeDuration
		 		// below.
		 		if (StringUtil.isEmpty(tempStr)) {
					rd.msgId = 0;
				} else {
					rd.msgId = Long.valueOf(tempStr);
				}
		 		rd.fileShowName = PrivateDocUtils.extractStringValue(plistContent, "<key>fileShowName</key>");
		 		tempStr = PrivateDocUtils.extractStringValue(plistContent, "<key>fileTimeDuration</key>");
		 		if (StringUtil.isEmpty(tempStr)) {
					rd.fileTimeDuration = 0;
				} else {
					rd.fileTimeDuration = Long.valueOf(tempStr);
				}
				
		 		// A manifest whose base name is a valid timestamp becomes type 0; any other name
		 		// becomes type 1 and also has its createTime shortened.
		 		if(BackupUtils.isValidTimestamp(manifestName.replace(".manifest", ""))){
		 			rd.recordType = 0;
		 			rd.filePath = encryptedFilePath.substring(0, encryptedFilePath.length() - ".manifest".length()) + ".dat";
		 		}else {
		 			rd.filePath = encryptedFilePath.substring(0, encryptedFilePath.length() - ".manifest".length()) + ".dat";
		 			String date = rd.createTime;
					// Longer stamps keep only their first 19 characters, so a 23-character value
					// loses its last 4.
					if(date.length() > 19){
						date = date.substring(0,19);
						rd.createTime = date;
					}
		 			rd.recordType = 1;
		 		}
	 		}
	 		// The plain copy is removed whether or not the content parsed, but only when
	 		// decryption succeeded, since otherwise no copy was written.
	 		FileUtil.deleteFile(new File(decryptedFilePath));
        }
	return rd;
	}
	/**
	 * Directories are skipped, and a manifest that failed to parse or whose .dat is missing is
	 * dropped without notice, so the result can be shorter than the input.
	 */
	private ArrayList<RecordData> parseManifests(File[] files) {
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		
		for (File file : files) {
			//如果不是目录。
			if (!file.isDirectory()) {
				//解析每个记录文件。
				RecordData rd = parseManifest(file);
				//如果解析失败或录音文件不存在，则忽略该文件。
				if (rd == null || rd.filePath == null || !(new File(rd.filePath).exists())) {
					continue;
				}
				
				list.add(rd);
			}
			
		}
		
		return list;
	}

	/**
	 * Returns an empty list when the record folder is absent; the filter matches ".manifest"
	 * anywhere in a name, not only at its end.
	 */
	public ArrayList<RecordData> listRecords() {
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		
		File dir = new File(recordDir);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.contains(".manifest");
				}
			});
			list = parseManifests(files);
		}
		
		return list;
	}
	/**
	 * Looks only at names, without decrypting or checking for the .dat, so it can return true
	 * while listRecords returns an empty list.
	 */
	public boolean hasManifests(){
		boolean rst = false;
		File dir = new File(recordDir);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					
					File file = new File(dir.getAbsolutePath()+"/"+name);
					
					return name.contains(".manifest");
				}
			});
			if(files == null || files.length == 0)
				rst= false;
			else rst = true;
		}
		
		return rst;
	}
	
	/**
	 * Rebuilds the same paths as the constructor from the user id at call time; mkdirs also
	 * creates missing parents, and folders that exist are left as they are.
	 */
	public void ensureDirs() {
		String recDir = StoragePaths.recordMsgsDir + AppDataManager.peekInstance().getCurrentUserId();
		File dir = new File(recDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File tdir = new File(recDir + "/temp");
		if (!tdir.exists()) {
			tdir.mkdirs();
		}
	}
}
