/*
 * Holds shared static values for the storage and cloud code: media type numbers, archive file
 * names, settings key names, platform and size labels, and relative folder paths under the
 * message, sms, audio and other folders. No field is final, so an assignment anywhere is seen by
 * every reader. The relative paths are concatenated once when the class loads, so later changes to
 * rootDir or to any parent field do not reach the paths already built from it.
 */
package ws.cysano.im.model.paths;

import java.io.File;

public class StorageConstants {

    public static int mediaTypeOne = 1;
    public static int mediaTypeTwo = 2;
    public static int mediaTypeThree = 3;
    /**
     * otherDbZipPath repeats the file name as its own literal rather than building on dbZipName,
     * so changing one leaves the other as it was.
     */
    public static String dbZipName = "miliao_db.zip";
    public static String otherDbZipPath = "other/miliao_db.zip";
    public static String btlZipName = "btl_2015.zip";
    public static String bclZipName = "bcl.zip";
    public static String msgZipName = "msg.zip";
    /**
     * These literals are the key names themselves, spelling included, so editing one changes which
     * stored value is looked up.
     */
    public static String cloudSpaceUrlKey = "CloudSpaceUrl";
    public static String keychainKey = "keychain";
    public static String cloudEncryptKeyKey = "CloudEncyptKey";
    public static String autoBackupKey = "AutoBackup";
    /**
     * Name of the key file in the cloud space; StoragePaths.cloudDir holds the local copy.
     */
    public static String CLOUD_KEY_FILE = "keys.txt";

    /**
     * Cloud access of the signed-in account, set by the screens that open the cloud space before
     * any transfer starts: emptyTextB the account (bound e-mail), emptyTextA the space url,
     * cloudEncryptValue the stored encryption key (setting cloudEncryptKeyKey) and userCacheDir
     * the URL-safe Base64 of that key's MD5. Null until set.
     */
    public static String emptyTextA;
    public static String emptyTextB;
    public static String cloudEncryptValue;
    public static String userCacheDir;

    /**
     * Every path below is built from rootDir or from a parent path declared before it, because
     * static fields initialise in written order; audioMessageDir, for example, is rootDir + audio/
     * + audioMessage/ with the platform separator.
     */
    public static String rootDir = "";
    public static String pictureDir = rootDir + "picture" + File.separator;
    public static String pmDir = rootDir + "pm" + File.separator;
    public static String videoDir = rootDir + "video" + File.separator;
    public static String contactDir = rootDir + "contact" + File.separator;
    public static String otherDir = rootDir + "other" + File.separator;
    private static String audioDir = rootDir + "audio" + File.separator;
    public static String documentDir = rootDir + "document" + File.separator;
    public static String messageDir = rootDir + "message" + File.separator;
    private static String smsDir = rootDir + "sms" + File.separator;
    private static String backupDir = rootDir + "backup" + File.separator;
    public static String audioMessageDir = audioDir + "audioMessage" + File.separator;
    public static String audioBoxDir = audioDir + "audioBox" + File.separator;
    public static String contactPath = contactDir;
    // 发送
    private static String messageSentDir = messageDir + "sent" + File.separator;
    // 接收
    private static String messageReceivedDir = messageDir + "received" + File.separator;
    // 短信发送目录
    public static String smsSentDir = smsDir + "sent" + File.separator;
    // 短信接收目录
    public static String smsReceivedDir = smsDir + "received" + File.separator;
    public static String msgBigFileDir = messageDir + "msgBigFile" + File.separator; // 大文件保存目录
    public static String msgSmallFileDir = messageDir + "msgSmallFile" + File.separator; // 小文件保存目录

    public static String messagePath = messageDir;

    public static String blank = " ";
    public static String emptyFirst = "";
    public static String emptySecond = "";
    public static String emptyThird = "";

    public static String sizeBig = "big";
    public static String sizeMedium = "medium";
    public static String sizeSmall = "small";
    public static int levelZero = 0;
    public static int levelOne = 1;
    public static String videoKey = "video";
    public static String smallKey = "small";
    public static String platformKey = "platform";
    public static String platformAndroid = "android";
    public static String platformIos = "ios";

    // sending
    public static String sentPictureDir = messageSentDir + File.separator + "picture" + File.separator;
    /**
     * messageSentDir already ends in File.separator, so each sent path has two separators in a
     * row; with '/' as separator, sentPictureDir ends in message/sent//picture/.
     */
    public static String sentVideoDir = messageSentDir + File.separator + "video" + File.separator;
    public static String sentAudioDir = messageSentDir + File.separator + "audio" + File.separator;
    public static String sentDocumentDir = messageSentDir + File.separator + "document" + File.separator;
    public static String sentNoteDir = messageSentDir + File.separator + "note" + File.separator;
    // receiving
    public static String receivedPictureDir = messageReceivedDir + File.separator + "picture" + File.separator;
    /**
     * The received paths have the same doubled separator after messageReceivedDir, for example
     * message/received//video/.
     */
    public static String receivedVideoDir = messageReceivedDir + File.separator + "video" + File.separator;
    public static String receivedAudioDir = messageReceivedDir + File.separator + "audio" + File.separator;
    public static String receivedDocumentDir = messageReceivedDir + File.separator + "document" + File.separator;
    public static String receivedNoteDir = messageReceivedDir + File.separator + "note" + File.separator;
    /**
     * firstExtra and secondExtra stay null until some caller assigns them.
     */
    public static String firstExtra;
    public static String secondExtra;
    /**
     * Unlike the other folders here, docDir is a plain literal and does not start from rootDir.
     */
    public static String docDir = "doc" + File.separator;
}
