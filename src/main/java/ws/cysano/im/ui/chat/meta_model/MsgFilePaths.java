package ws.cysano.im.ui.chat.meta_model;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;

/**
 * The local files of one media message. Each init method picks a new file name and fills one
 * group of paths with it, creating the folders:
 * <ul>
 * <li>initImagePaths (chat photo): imageDirPath the plain original, thumbDirPath the encrypted
 * original (original/encrypttmp), voiceDirPath the large copy (fcompress), videoDirPath the small
 * copy (scompress). The three encrypted files share the name, so one path gives the others by
 * replacing the folder.</li>
 * <li>initFilePaths (hidden album photo): fileDirPath the plain original, fileTempDirPath the
 * encrypted original, docDirPath and docTempDirPath its small and medium thumbnails.</li>
 * <li>initAudioPaths (password photo): audioDirPath the plain original, audioTempDirPath the
 * encrypted original, gifDirPath the large copy, gifTempDirPath the small copy.</li>
 * <li>initStickerPaths (chat background): stickerDirPath the camera picture, stickerTempDirPath
 * the saved background.</li>
 * <li>initMixedPaths (video): ownerDirPath its thumbnail (videothumb), ownerTempDirPath the video
 * (videos), under the same name.</li>
 * <li>initContactPath (voice message): contactDirPath.</li>
 * <li>initLocationPath (vCard): locationDirPath.</li>
 * </ul>
 * progress and retryCount carry the width and height of a saved photo.
 */
public class MsgFilePaths {

	private static final String IMAGE_SUFFIX = ".jpg";
	private static final String HIDDEN_SUFFIX = ".dat";
	private static final String VIDEO_SUFFIX = ".mp4";

	private static long lastName = 0;

	public String imageDirPath;
	public String thumbDirPath;
	public String voiceDirPath;
	public String videoDirPath;

	public String fileDirPath;
	public String fileTempDirPath;
	public String docDirPath;
	public String docTempDirPath;

	public String audioDirPath;
	public String audioTempDirPath;
	public String gifDirPath;
	public String gifTempDirPath;

	public String stickerDirPath;
	public String stickerTempDirPath;

	public String ownerDirPath;
	public String ownerTempDirPath;

	public String contactDirPath;
	public String locationDirPath;

	public String cacheDirPath;
	public String cacheFilePath;
	public String thumbCacheDirPath;

	// video sending
	public String sourceVideoPath;
	public String tempFilePath;
	public String pathSuffix;
	public int msgTypeCode;
	public int sendState;
	public ChatGroupMessage currentMessage;

	public String localFileName;
	public int progress;
	public int retryCount;

	private String name;

	/**
	 * A new name from the clock, never equal to one given before in this process.
	 */
	private static synchronized String newName() {
		long now = System.currentTimeMillis();
		if (now <= lastName) {
			now = lastName + 1;
		}
		lastName = now;
		return String.valueOf(now);
	}

	private String getName() {
		if (name == null) {
			name = newName();
		}
		return name;
	}

	private static String inDir(String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return dir + fileName;
	}

	public void init() {
		initPaths();
	}

	/**
	 * Fills every group of paths with one name.
	 */
	public void initPaths() {
		initImagePaths();
		initFilePaths();
		initAudioPaths();
		initStickerPaths();
		initMixedPaths();
		initContactPath();
		initLocationPath();
	}

	public void initImagePaths() {
		String fileName = getName() + IMAGE_SUFFIX;
		imageDirPath = inDir(StoragePaths.chatImgOriginalDir, fileName);
		thumbDirPath = inDir(StoragePaths.chatImgOriginalEncryptTmpDir, fileName);
		voiceDirPath = inDir(StoragePaths.chatImgFcompressDir, fileName);
		videoDirPath = inDir(StoragePaths.chatImgScompressDir, fileName);
	}

	public void initFilePaths() {
		String baseName = getName();
		fileDirPath = inDir(StoragePaths.imagesCameraDir, baseName + IMAGE_SUFFIX);
		fileTempDirPath = inDir(StoragePaths.hiddenImagesDir, baseName + HIDDEN_SUFFIX);
		docDirPath = inDir(StoragePaths.hiddenThumbnailsDir, baseName + HIDDEN_SUFFIX);
		docTempDirPath = inDir(StoragePaths.hiddenThumbnailsDir, baseName + "_2" + HIDDEN_SUFFIX);
	}

	public void initAudioPaths() {
		String fileName = getName() + IMAGE_SUFFIX;
		audioDirPath = inDir(StoragePaths.passwordImgOriginalDir, fileName);
		audioTempDirPath = inDir(StoragePaths.passwordImgOriginalEncryptTmpDir, fileName);
		gifDirPath = inDir(StoragePaths.passwordImgFcompressDir, fileName);
		gifTempDirPath = inDir(StoragePaths.passwordImgScompressDir, fileName);
	}

	public void initStickerPaths() {
		String fileName = getName() + IMAGE_SUFFIX;
		stickerDirPath = inDir(StoragePaths.chatBackgroundOriginalDir, fileName);
		stickerTempDirPath = inDir(StoragePaths.chatBackgroundFcompressDir, fileName);
	}

	public void initMixedPaths() {
		String fileName = getName() + VIDEO_SUFFIX;
		ownerDirPath = inDir(StoragePaths.chatVideoThumbDir, fileName);
		ownerTempDirPath = inDir(StoragePaths.chatVideosDir, fileName);
	}

	public void initContactPath() {
		contactDirPath = inDir(StoragePaths.chatTalkDir, getName());
	}

	public void initLocationPath() {
		locationDirPath = inDir(StoragePaths.chatVcardDir, getName());
	}

	/**
	 * A new file in the given folder, as cacheDirPath and cacheFilePath.
	 */
	public void setCachePath(String dir) {
		cacheDirPath = inDir(dir, getName());
		cacheFilePath = cacheDirPath;
	}

	/**
	 * Two new video files in the given folder: cacheDirPath and thumbCacheDirPath.
	 */
	public void setCacheAndThumbPaths(String dir) {
		String baseName = getName();
		cacheDirPath = inDir(dir, baseName + VIDEO_SUFFIX);
		thumbCacheDirPath = inDir(dir, baseName + "_thumb" + VIDEO_SUFFIX);
	}

	/**
	 * Takes the paths of a stored photo message, whose text is the small copy (scompress).
	 */
	public void setMessage(String message) {
		videoDirPath = message;
		if (message != null) {
			voiceDirPath = message.replaceFirst("scompress", "fcompress");
			thumbDirPath = message.replaceFirst("scompress", "original/encrypttmp");
		}
	}

	/**
	 * The text after the last '.', or null when there is none.
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int last = fileName.lastIndexOf('.');
		if (last < 0) {
			return null;
		}
		return fileName.substring(last + 1);
	}

	/**
	 * The name without the text from the last '.' on.
	 */
	public static String removeFileExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int last = fileName.lastIndexOf('.');
		if (last < 0) {
			return fileName;
		}
		return fileName.substring(0, last);
	}
}
