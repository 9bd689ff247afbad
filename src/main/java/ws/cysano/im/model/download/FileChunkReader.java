/*
 * Hands out a file's bytes piece by piece. openFile records the path and byte length. Each
 * readChunk reopens the file, skips to the shared position, reads up to the requested size and
 * advances the position by the count read. isAllDataRead reports once the position reaches the
 * recorded length.
 */
package ws.cysano.im.model.download;

import java.io.File;
import java.io.FileInputStream;

import ws.cysano.im.util.StringUtil;

/**
 * Reads a single file in consecutive chunks. All state is static, so only one file can be open at
 * a time. openFile does not reset position; call setOffset(0) for a new file.
 */
public class FileChunkReader {
	private static int position = 0;
	private static String filePath = null;
	private static int totalLength = 0;

	public static boolean openFile(String filename) {
		boolean result = false;
		if (filename != null) {
			File file = new File(filename);
			if (file.exists()) {
				filePath = filename;
				totalLength = (int) file.length();
				result = true;
			}
		}
		return result;
	}

	public static void deleteFile(String filePath) {
		if (!StringUtil.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static boolean isAllDataRead() {
		if (position >= totalLength)
			return true;
		else
			return false;
	}

	public static byte[] readChunk(int chunkSize, int sliceSize) {
		byte[] chunk = null;

		// Trims the last chunk to what remains: with length 100, position 90 and chunkSize 64,
		// only 10 bytes are asked for.
		if (position + chunkSize >= totalLength)
			chunkSize = totalLength - position;

		if (chunkSize > 0) {
			byte[] buffer = new byte[chunkSize];
			File file = new File(filePath);
			if (file.exists()) {
				int result;
				try {
					FileInputStream inputStream = new FileInputStream(file);

					if (position != 0) {
						inputStream.skip(position);
					}
					// The position moves only by the count actually read, so a short read is
					// continued on the next call; if opening or reading throws, null is returned
					// and the position is unchanged.
					result = inputStream.read(buffer, 0, chunkSize);
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					return chunk;
				}
				if (result != -1) {
					position += result;
				}
				chunk = buffer;
			}
		}
		return chunk;
	}

	public static void setOffset(int pos) {
		position = pos;
	}
}
