package ws.cysano.im.ui.my_account.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ws.cysano.im.util.Logger;

/**
 * Writes and reads the small text files of the account's keys and flags (keys.txt in the cloud
 * directory, commonSecure.txt on the SD card), as UTF-8.
 */
public class KeyFileWriter {
	private static final String TAG = "KeyFileWriter";

	/**
	 * Replaces the file name in dir with content, making dir first when it is missing.
	 */
	public void writeFile(String dir, String name, String content) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		OutputStream out = new FileOutputStream(new File(folder, name), false);
		try {
			out.write(content.getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * The whole file as text, or null when it is missing or cannot be read.
	 */
	public String readFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int count;
			while ((count = in.read(bytes)) != -1) {
				buffer.write(bytes, 0, count);
			}
			return new String(buffer.toByteArray(), "UTF-8");
		} catch (IOException e) {
			Logger.log(TAG, "read " + path + " failed: " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
