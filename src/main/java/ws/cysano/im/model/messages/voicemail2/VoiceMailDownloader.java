/*
 * Fetches a voicemail's HLS playlist on a background thread, reads the key and segment locations
 * from it, and downloads both. It then passes them to VoicemailHelper.decryptFile and passes the
 * result to LocalCrypto.encryptFile into the chat directory, and finally points the message row at
 * that file. openUrlStream leaves the open stream in the shared inputStream field, and
 * writeStreamToFile drains and closes that field, so the two must run in that order on the same
 * instance. Temporary files are deleted whatever the outcome, and the id is then removed from the
 * static downloadingIds set.
 */
package ws.cysano.im.model.messages.voicemail2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.virtual_number.media.VoicemailHelper;
import ws.cysano.im.ui.chat.file.ChatFileUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PathUtil;

public class VoiceMailDownloader {
	/**
	 * Set by the constructor; keyUrl and mp3Url below stay null until parseLine derives them from
	 * this URL and the playlist's lines.
	 */
	private String m3u8Url;
	private String keyUrl;
	private String mp3Url;
	private long voiceMailId;
	private long ownerId;
	private int messageType;
	// set by openUrlStream, read and closed by writeStreamToFile
	private InputStream inputStream = null;
	/**
	 * Shared by all instances and synchronized; each download thread removes its own id on exit,
	 * whether or not any step succeeded.
	 */
	public static Set<Long> downloadingIds = Collections.synchronizedSet(new HashSet<Long>());

	public VoiceMailDownloader(String m3u8Url, long voiceMailId, int messageType, long ownerId) {
		this.m3u8Url = m3u8Url;
		this.voiceMailId = voiceMailId;
		this.messageType = messageType;
		this.ownerId = ownerId;
	}

	public void startDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String m3u8TmpPath = buildFilePath(StoragePaths.vmDownloadTmpDir, "m3u8_");
				String keyTmpPath = buildFilePath(StoragePaths.vmDownloadTmpDir, "key_");
				String mp3TmpPath = buildFilePath(StoragePaths.vmDownloadTmpDir, "mp3_");
				String decryptedTmpPath = buildFilePath(StoragePaths.vmDownDecTmpDir, "mp3_");
				String chatMp3Path = buildFilePath(StoragePaths.vmChatDir, "mp3_");

				// The playlist has to be on disk first, because parseM3u8 reads
				// vmDownloadTmpDir/m3u8_<id>, the same name this download writes; a parse error is
				// only printed, and the key and segment downloads are still tried with whatever
				// URLs were set.
				if (isDownloaded(m3u8Url, "m3u8_" + voiceMailId)) {
					try {
						parseM3u8();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Both downloads always run, because both results are computed before the &&
					// test.
					boolean isKeyDownloadSuccess = isDownloaded(keyUrl, "key_" + voiceMailId);
					boolean isMp3DownloadSuccess = isDownloaded(mp3Url, "mp3_" + voiceMailId);
					if (isKeyDownloadSuccess && isMp3DownloadSuccess) {
						Logger.log("VoiceMailDownloadUtil", "download all success . id =" + voiceMailId);
						// Calls ChatFileUtil.resolveFile for the two destination names before
						// anything is written to them.
						saveFile(StoragePaths.vmChatDir, "mp3_" + voiceMailId);
						saveFile(StoragePaths.vmDownDecTmpDir, "mp3_" + voiceMailId);
						// decrypt
						VoicemailHelper voicemailHelper = new VoicemailHelper();
						// keyTmpPath and mp3TmpPath name the files just written, because
						// downloadFile writes fileName under vmDownloadTmpDir, and buildFilePath
						// used the same directory and prefixes.
						if (voicemailHelper.decryptFile(keyTmpPath, mp3TmpPath, decryptedTmpPath)) {
							Logger.log("VoiceMailDownloadUtil", "decryptVoiceMailMp3 success . id =" + voiceMailId);
							LocalCrypto localCrypto = new LocalCrypto();
							if (localCrypto.encryptFile(decryptedTmpPath, chatMp3Path, messageType)) {
								Logger.log("VoiceMailDownloadUtil", "encryptFileSuccess success . id =" + voiceMailId);
								// Only when download, decryption and encryption have all succeeded
								// is the row updated, with the external form of chatMp3Path; any
								// failure leaves the row as it was.
								ChatGroupMessageTableOperation.updateEncryptedFieldById(null, voiceMailId, PathUtil.toExternalPath(chatMp3Path), "message",
										messageType);
							}
						}
					}
				}

				// deleteFile
				FileUtil.deleteFile(new File(m3u8TmpPath));
				// Cleanup runs on every path through run; only the chat copy at chatMp3Path is
				// kept.
				FileUtil.deleteFile(new File(keyTmpPath));
				FileUtil.deleteFile(new File(mp3TmpPath));
				FileUtil.deleteFile(new File(decryptedTmpPath));

				downloadingIds.remove(voiceMailId);
			}
		}).start();
	}

	/**
	 * For example, dir "/d", prefix "key_" and id 7 give "/d/key_7".
	 */
	private String buildFilePath(String dir, String prefix) {
		return dir + File.separator + prefix + voiceMailId;
	}

	/**
	 * True only when resolveFile does not throw and downloadFile returns 0; the file always lands
	 * in vmDownloadTmpDir under fileName.
	 */
	private boolean isDownloaded(String downloadUrl, String fileName) {
		if (saveFile(StoragePaths.vmDownloadTmpDir, fileName)) {
			return downloadFile(downloadUrl, fileName) == 0;
		} else {
			return false;
		}
	}

	/**
	 * Success means only that ChatFileUtil.resolveFile did not throw IOException for dir and
	 * fileName.
	 */
	private boolean saveFile(String dir, String fileName) {
		ChatFileUtil fileUtil = new ChatFileUtil();
		boolean saveFileSuccess = true;
		try {
			File downloadkeyMp3File = fileUtil.resolveFile(dir, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			saveFileSuccess = false;
		}
		return saveFileSuccess;
	}

	/**
	 * localFilePath is used as a file name inside vmDownloadTmpDir. The method returns 0 unless an
	 * exception comes out of the open or write step, in which case it returns -1. The finally
	 * block closes the shared inputStream field if it is still set.
	 */
	public int downloadFile(String m3u8downloadUrl, String localFilePath) {
		int downResult = 0;
		try {
			// get inputStream
			InputStream inputStream = openUrlStream(m3u8downloadUrl);
			// write inputStream
			File file = writeStreamToFile(StoragePaths.vmDownloadTmpDir, localFilePath);
		} catch (Exception e) {
			Logger.log("VoiceMailDownloadUtil", "downFile exception " + e.getLocalizedMessage());
			e.printStackTrace();
			downResult = -1;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downResult;
	}

	/**
	 * Uses 10-second connect and read timeouts; only a 200 response stores its stream in the
	 * inputStream field, which is how writeStreamToFile gets the data. URL and I/O errors are
	 * logged and swallowed here.
	 */
	public InputStream openUrlStream(String m3u8downloadUrl) {
		try {
			URL url = new URL(m3u8downloadUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.connect();
			Logger.log("VoiceMailDownloadUtil", "response Code = " + connection.getResponseCode() + " id = " + voiceMailId);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Logger.log("VoiceMailDownloadUtil", "GetInputStream is ok. id = " + voiceMailId + " url = " + m3u8downloadUrl);
				inputStream = connection.getInputStream();
			}
		} catch (MalformedURLException e) {
			Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("VoiceMailDownloadUtil", "getInputStreamFromURL exception =" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the inputStream field into dirName/fileName in 1024-byte chunks, replacing any
	 * existing file, then closes both streams. Any exception is rethrown after printing, which
	 * downloadFile turns into -1.
	 */
	public File writeStreamToFile(String dirName, String fileName) throws IOException {
		File file = new File(dirName, fileName);
		FileOutputStream output = null;
		byte buffer[] = null;
		try {
			output = new FileOutputStream(file);
			buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.flush();
			Log.i("VoiceMailDownloadUtil", "write finished all length " + bytesRead + " lengths from inputStream fileName=" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Reads the downloaded playlist line by line; parseLine may take the next line itself. If
	 * resolveFile returns null, nothing is parsed and keyUrl and mp3Url keep their current values.
	 */
	private void parseM3u8() throws IOException {
		ChatFileUtil fileUtil = new ChatFileUtil();
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		File file = fileUtil.resolveFile(StoragePaths.vmDownloadTmpDir, "m3u8_" + voiceMailId);
		if (file != null) {
			inputStreamReader = new InputStreamReader(new FileInputStream(file));
			reader = new BufferedReader(inputStreamReader);
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				parseLine(tempString, reader);
			}
		}
	}

	/**
	 * The key tag must start the line; the URI runs from after URI=" to the line's last character,
	 * which is dropped as the closing quote. For example, URI="/p/q/k.key" gives pathPart "/p/q"
	 * and keyName "k.key".
	 */
	private void parseLine(String line, BufferedReader reader) throws IOException {
		final String KEY_URL = "#EXT-X-KEY:METHOD=AES-128";
		final String SEG_URI = "#EXTINF";
		if (line.contains(KEY_URL) && line.indexOf(KEY_URL) == 0) {
			int keyUrlIndex = line.indexOf("URI=\"");
			String keyUrlPart = line.substring(keyUrlIndex + 5, line.length() - 1);
			Logger.log("VoiceMailDownloadUtil", "keyUrlPart = " + keyUrlPart);
			int lastIndexOfSlash = keyUrlPart.lastIndexOf("/");
			if (lastIndexOfSlash > 0) {
				String pathPart = keyUrlPart.substring(0, lastIndexOfSlash);
				String keyName = keyUrlPart.substring(lastIndexOfSlash + 1);
				// keyUrl is set only if m3u8Url contains the key's directory, by replacing the
				// first "trial.m3u8" in m3u8Url with keyName; otherwise keyUrl is left unchanged.
				if (m3u8Url.contains(pathPart)) {
					keyUrl = m3u8Url.replaceFirst("trial.m3u8", keyName);
				}
			}
		} else if (line.contains(SEG_URI)) {
			// the segment file name is on the line after #EXTINF
			String mp3Name = reader.readLine();
			// Every #EXTINF overwrites mp3Url, so with several segments the last one wins; for
			// example, ".../v/trial.m3u8" with "s0.mp3" becomes ".../v/s0.mp3".
			mp3Url = m3u8Url.replaceFirst("trial.m3u8", mp3Name);
		}
	}
}
