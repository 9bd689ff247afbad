/*
 * Builds the app's absolute folder layout on external storage as static strings; each directory
 * below SDCARD_ROOT ends in File.separator. Apart from the two name arrays, every field is built
 * from SDCARD_ROOT, either directly or through rootDir and a chain of parent fields declared
 * before it. setRootFolder rebuilds most of that chain for another folder name, and the three
 * rename methods call it with an entry of ROOT_FOLDER_NAMES, renameToCmnnews then also moving
 * logDir. Ten fields are never rebuilt and keep the class-load root: the cloud group, the bcl, btl
 * and msg backups and hiddenContactImagesDir. The final fields are not rebuilt either.
 */
package ws.cysano.im.model.paths;

import android.os.Environment;

import java.io.File;

import ws.cysano.im.util.Logger;

public class StoragePaths {

    /**
     * Hard-coded absolute paths: seven mount-point prefixes for each of the four folder names in
     * ROOT_FOLDER_NAMES, 28 in all. They are fixed strings, not derived from SDCARD_ROOT, and no
     * rename changes them.
     */
    public static final String[] KNOWN_ROOT_DIRS = {"/storage/emulated/0/cysano/", "/mnt/sdcard/cysano/", "/sdcard/cysano/",
            "/storage/sdcard0/cysano/", "/storage/emulated/legacy/cysano/", "/storage/sdcard1/cysano/", "/mnt/shell/emulated/0/cysano/",
            "/storage/emulated/0/sentry/", "/mnt/sdcard/sentry/", "/sdcard/sentry/", "/storage/sdcard0/sentry/",
            "/storage/emulated/legacy/sentry/", "/storage/sdcard1/sentry/", "/mnt/shell/emulated/0/sentry/",
            "/storage/emulated/0/cysano_valut/", "/mnt/sdcard/cysano_valut/", "/sdcard/cysano_valut/", "/storage/sdcard0/cysano_valut/",
            "/storage/emulated/legacy/cysano_valut/", "/storage/sdcard1/cysano_valut/", "/mnt/shell/emulated/0/cysano_valut/",
            "/storage/emulated/legacy/newscmn/", "/mnt/sdcard/newscmn/", "/storage/emulated/0/newscmn/",
            "/sdcard/newscmn/", "/storage/sdcard0/newscmn/", "/storage/sdcard1/newscmn/", "/mnt/shell/emulated/0/newscmn/"};
    /**
     * Index 0 gives the default root and is used by both renameToCysano and renameToCmnnews.
     * Index 2 is used by renameToVault.
     */
    public static final String[] ROOT_FOLDER_NAMES = {"cysano", "sentry", "cysano_valut", "newscmn"};

    /**
     * Read once from Environment.getExternalStorageDirectory() when the class loads; it is final,
     * so every later setRootFolder call reuses this class-load value. The absolute path has no
     * trailing separator, for example /storage/emulated/0, which is why each path appends
     * File.separator right after it.
     */
    public static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The DCIM paths sit outside the app folder and are final, so no rename touches them; for
     * example, DCIM_CAMERA_DIR is /storage/emulated/0/DCIM/Camera/.
     */
    public static final String DCIM_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("DCIM").append(File.separator).toString();
    public static final String DCIM_CAMERA_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("DCIM").append(File.separator).append("Camera").append(File.separator).toString();
    public static final String DCIM_100MEDIA_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("DCIM").append(File.separator).append("100MEDIA").append(File.separator).toString();
    /**
     * CYSANO_DIR and CYSANO_BASE_DIR hold the same string. VAULT_DIR is always built from the
     * cysano_valut name. These finals keep their values after any rename.
     */
    public static final String CYSANO_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("cysano").append(File.separator).toString();
    public static final String CYSANO_BASE_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("cysano").append(File.separator).toString();
    /**
     * VAULT_DIR equals rootDir after renameToVault, and CYSANO_DIR equals rootDir at class load
     * and after renameToCysano or renameToCmnnews.
     */
    public static final String VAULT_DIR = new StringBuffer(SDCARD_ROOT).append(File.separator).append("cysano_valut").append(File.separator).toString();

    // 根目录
    public static String rootDir = new StringBuffer(SDCARD_ROOT).append(File.separator).append(ROOT_FOLDER_NAMES[0]).append(File.separator).toString();
    //备份目录
    public static String backupDir = new StringBuffer(rootDir).append("backup").append(File.separator).toString();
    /**
     * Static fields are initialised in the order written, and each path reads a field declared
     * above it. If a child is moved above its parent, the StringBuffer constructor gets a null and
     * throws, and class loading fails. Example: with storage at /storage/emulated/0 this is
     * /storage/emulated/0/cysano/data/.
     */
    public static String dataDir = new StringBuffer(rootDir).append("data").append(File.separator).toString();
    /**
     * httpImagesDir is rootDir/httpImages/, a different folder from imagesHttpDir, which is
     * rootDir/images/http/.
     */
    public static String httpImagesDir = new StringBuffer(rootDir).append("httpImages").append(File.separator).toString();
    //图片文件夹
    public static String imagesDir = new StringBuffer(rootDir).append("images").append(File.separator).toString();
    //日志
    public static String logDir = new StringBuffer(rootDir).append("log").append(File.separator).toString();
    //视频
    public static String videoDir = new StringBuffer(rootDir).append("video").append(File.separator).toString();
    public static String recordDir = new StringBuffer(rootDir).append("record").append(File.separator).toString();
    /**
     * docTempDir reads docDir, so docDir must stay declared before it; this docDir is absolute,
     * unlike the relative StorageConstants.docDir.
     */
    public static String docDir = new StringBuffer(rootDir).append("doc").append(File.separator).toString();
    public static String voicemailDir = new StringBuffer(rootDir).append("voicemail").append(File.separator).toString();
    public static String recordMsgsDir = new StringBuffer(rootDir).append("recordMsgs").append(File.separator).toString();
    /**
     * vmDir is the parent of vmChatDir and, through it, of the six vm folders built from vmChatDir
     * further down.
     */
    public static String vmDir = new StringBuffer(rootDir).append("vm").append(File.separator).toString();
    /**
     * recentThumbDir is built from recentDir, so recentDir must be declared first.
     */
    public static String recentDir = new StringBuffer(rootDir).append("recent").append(File.separator).toString();
    public static String downloadDir = new StringBuffer(rootDir).append("download").append(File.separator).toString();
    public static String appDownloadDir = new StringBuffer(rootDir).append("appdownload").append(File.separator).toString();
    //迁移文件夹
    public static String migrateDir = new StringBuffer(rootDir).append("migrate").append(File.separator).toString();
    // 回收站
    public static String trashBinDir = new StringBuffer(rootDir).append("trash").append(File.separator).toString();
    /**
     * setRootFolder never reassigns cloudDir or anything built on it, so the cloud tree keeps the
     * class-load root. After renameToVault, cloudDir is still /storage/emulated/0/cysano/cloud/
     * while imagesDir is /storage/emulated/0/cysano_valut/images/.
     */
    public static String cloudDir = new StringBuffer(rootDir).append("cloud").append(File.separator).toString();

    /**
     * Only backupSmallDir is rebuilt by setRootFolder; backupBclDir, backupBtlDir and backupMsgDir
     * keep the class-load backupDir. After renameToVault, backupSmallDir is
     * /storage/emulated/0/cysano_valut/backup/s/ but backupBclDir stays
     * /storage/emulated/0/cysano/backup/bcl/.
     */
    public static String backupSmallDir = new StringBuffer(backupDir).append("s").append(File.separator).toString();
    public static String backupBclDir = new StringBuffer(backupDir).append("bcl").append(File.separator).toString();
    public static String backupBtlDir = new StringBuffer(backupDir).append("btl").append(File.separator).toString();
    public static String backupMsgDir = new StringBuffer(backupDir).append("msg").append(File.separator).toString();

    // head
    public static String headImagesDir = new StringBuffer(imagesDir).append("head").append(File.separator).toString();
    // hidden
    public static String hiddenContactImagesDir = new StringBuffer(imagesDir).append("hiddencontact").append(File.separator).toString();
    /**
     * hiddenContactImagesDir, declared just before, is the one imagesDir child that setRootFolder
     * skips, so after a rename it stays under the old root while hiddenImagesDir moves.
     */
    public static String hiddenImagesDir = new StringBuffer(imagesDir).append("hidden").append(File.separator).toString();
    public static String loginImagesDir = new StringBuffer(imagesDir).append("loginImage").append(File.separator).toString();
    public static String imagesHttpDir = new StringBuffer(imagesDir).append("http").append(File.separator).toString();
    /**
     * thumbnailsDir is images/thumbnails/, distinct from hiddenThumbnailsDir under images/hidden/
     * and from hiddenVideoThumbnailsDir under video/hidden/.
     */
    public static String thumbnailsDir = new StringBuffer(imagesDir).append("thumbnails").append(File.separator).toString();
    public static String chatImagesDir = new StringBuffer(imagesDir).append("chat").append(File.separator).toString();
    // password
    public static String passwordImagesDir = new StringBuffer(imagesDir).append("password").append(File.separator).toString();
    public static String chatBackgroundDir = new StringBuffer(imagesDir).append("chatbackground").append(File.separator).toString();
    public static String lockScreenDir = new StringBuffer(imagesDir).append("lockscreen").append(File.separator).toString();
    public static String imagesCameraDir = new StringBuffer(imagesDir).append("Camera").append(File.separator).toString();
    public static String receiveImagesDir = new StringBuffer(imagesDir).append("receive").append(File.separator).toString();
    /**
     * The video children read videoDir, which is rootDir/video/; chatVideoDir, under images/chat/,
     * is a separate tree.
     */
    public static String hiddenVideoDir = new StringBuffer(videoDir).append("hidden").append(File.separator).toString();
    public static String videoTempDir = new StringBuffer(videoDir).append("temp").append(File.separator).toString();
    public static String docTempDir = new StringBuffer(docDir).append("temp").append(File.separator).toString();

    public static String vmChatDir = new StringBuffer(vmDir).append("chat").append(File.separator).toString();
    public static String recentThumbDir = new StringBuffer(recentDir).append("thumb").append(File.separator).toString();

    /**
     * cloudTempDir and msgTempDir inherit cloudDir's fixed root, as do iosUploadBlockDir,
     * msgRestoreDir and iosRestoreBlockDir, which are built from msgTempDir.
     */
    public static String cloudTempDir = new StringBuffer(cloudDir).append("cloudTemp").append(File.separator).toString();
    public static String msgTempDir = new StringBuffer(cloudDir).append("msgTemp").append(File.separator).toString();

    /**
     * Example with the default root: /storage/emulated/0/cysano/images/hidden/thumbnails/.
     */
    public static String hiddenThumbnailsDir = new StringBuffer(hiddenImagesDir).append("thumbnails").append(File.separator).toString();
    // 聊天路径
    public static String chatImgDir = new StringBuffer(chatImagesDir).append("img").append(File.separator).toString();
    /**
     * These chat subfolders all hang off chatImagesDir, which is rootDir/images/chat/; with the
     * default root, for example, chatStickerDir is
     * /storage/emulated/0/cysano/images/chat/sticker/.
     */
    public static String chatVideoDir = new StringBuffer(chatImagesDir).append("video").append(File.separator).toString();
    public static String chatVcardDir = new StringBuffer(chatImagesDir).append("vcard").append(File.separator).toString();
    public static String chatLocationDir = new StringBuffer(chatImagesDir).append("location").append(File.separator).toString();
    public static String chatTalkDir = new StringBuffer(chatImagesDir).append("talk").append(File.separator).toString();
    public static String chatNoteDir = new StringBuffer(chatImagesDir).append("note").append(File.separator).toString();
    public static String chatDocumentDir = new StringBuffer(chatImagesDir).append("document").append(File.separator).toString();
    public static String chatHtmlDir = new StringBuffer(chatImagesDir).append("html").append(File.separator).toString();
    public static String chatStickerDir = new StringBuffer(chatImagesDir).append("sticker").append(File.separator).toString();

    // 密码图片
    public static String passwordImgDir = new StringBuffer(passwordImagesDir).append("img").append(File.separator).toString();
    /**
     * Two levels below imagesDir, at images/chatbackground/img/. Its four children follow:
     * original, encrypttmp, fcompress and scompress.
     */
    public static String chatBackgroundImgDir = new StringBuffer(chatBackgroundDir).append("img").append(File.separator).toString();
    public static String hiddenVideoThumbnailsDir = new StringBuffer(hiddenVideoDir).append("thumbnails").append(File.separator).toString();

    // 下载路径
    public static String vmDownloadVnTmpDir = new StringBuffer(vmChatDir).append("downloadVnTmp").append(File.separator).toString();

    /**
     * vmDownloadTmpDir and vmDownloadVnTmpDir are siblings under vmChatDir; for example,
     * vmDownloadTmpDir is /storage/emulated/0/cysano/vm/chat/downloadTmp/.
     */
    public static String vmDownloadTmpDir = new StringBuffer(vmChatDir).append("downloadTmp").append(File.separator).toString();

    public static String vmFcompressDir = new StringBuffer(vmChatDir).append("fcompress").append(File.separator).toString();
    public static String vmScompressDir = new StringBuffer(vmChatDir).append("scompress").append(File.separator).toString();
    public static String vmDecTmpDir = new StringBuffer(vmChatDir).append("decTmp").append(File.separator).toString();
    public static String vmDownDecTmpDir = new StringBuffer(vmChatDir).append("downDecTmp").append(File.separator).toString();

    /**
     * Both sit under msgTempDir and so under the fixed cloudDir; for example, iosUploadBlockDir
     * stays /storage/emulated/0/cysano/cloud/msgTemp/iosUploadBlock/ whichever rename has run.
     */
    public static String iosUploadBlockDir = new StringBuffer(msgTempDir).append("iosUploadBlock").append(File.separator).toString();
    public static String msgRestoreDir = new StringBuffer(msgTempDir).append("msgRestore").append(File.separator).toString();

    /**
     * Three levels below imagesDir. With the default root and storage at /storage/emulated/0 this
     * is /storage/emulated/0/cysano/images/chat/img/original/.
     */
    public static String chatImgOriginalDir = new StringBuffer(chatImgDir).append("original").append(File.separator).toString();

    /**
     * The chatImgDir children share one pattern: original, fcompress, tmp and scompress.
     * passwordImgDir repeats it without tmp, and chatBackgroundImgDir adds encrypttmp.
     */
    public static String chatImgFcompressDir = new StringBuffer(chatImgDir).append("fcompress").append(File.separator).toString();
    public static String chatImgTmpDir = new StringBuffer(chatImgDir).append("tmp").append(File.separator).toString();
    public static String chatImgScompressDir = new StringBuffer(chatImgDir).append("scompress").append(File.separator).toString();
    public static String chatVideoTmpDir = new StringBuffer(chatVideoDir).append("tmp").append(File.separator).toString();
    public static String chatVideosDir = new StringBuffer(chatVideoDir).append("videos").append(File.separator).toString();
    public static String chatVideoThumbDir = new StringBuffer(chatVideoDir).append("videothumb").append(File.separator).toString();
    public static String passwordImgOriginalDir = new StringBuffer(passwordImgDir).append("original").append(File.separator).toString();
    public static String passwordImgFcompressDir = new StringBuffer(passwordImgDir).append("fcompress").append(File.separator).toString();
    public static String passwordImgScompressDir = new StringBuffer(passwordImgDir).append("scompress").append(File.separator).toString();
    public static String chatBackgroundOriginalDir = new StringBuffer(chatBackgroundImgDir).append("original").append(File.separator).toString();
    public static String chatBackgroundEncryptTmpDir = new StringBuffer(chatBackgroundImgDir).append("encrypttmp").append(File.separator).toString();
    public static String chatBackgroundFcompressDir = new StringBuffer(chatBackgroundImgDir).append("fcompress").append(File.separator).toString();
    public static String chatBackgroundScompressDir = new StringBuffer(chatBackgroundImgDir).append("scompress").append(File.separator).toString();
    /**
     * The deepest cloud path, four levels below rootDir at
     * cloud/msgTemp/msgRestore/iosRestoreBlock/. None of its parents is rebuilt, so no rename
     * moves it.
     */
    public static String iosRestoreBlockDir = new StringBuffer(msgRestoreDir).append("iosRestoreBlock").append(File.separator).toString();

    /**
     * These three are the deepest image paths and must stay after their parents chatImgTmpDir,
     * chatImgOriginalDir and passwordImgOriginalDir. For example, chatImgTmpFcompressDir is
     * /storage/emulated/0/cysano/images/chat/img/tmp/fcompress/.
     */
    public static String chatImgTmpFcompressDir = new StringBuffer(chatImgTmpDir).append("fcompress").append(File.separator).toString();
    public static String chatImgOriginalEncryptTmpDir = new StringBuffer(chatImgOriginalDir).append("encrypttmp").append(File.separator).toString();

    public static String passwordImgOriginalEncryptTmpDir = new StringBuffer(passwordImgOriginalDir).append("encrypttmp").append(File.separator).toString();

    // 以给定的根目录名重新计算各目录路径（cloud 相关目录与部分备份目录不随之改变）
    private static void setRootFolder(String folder) {
        // Assignments run parent before child, and each line reads a field set earlier in this
        // method. Reordering would build a child on the old root. Example: folder cysano_valut
        // gives rootDir /storage/emulated/0/cysano_valut/ and imagesDir
        // /storage/emulated/0/cysano_valut/images/.
        rootDir = new StringBuffer(SDCARD_ROOT).append(File.separator).append(folder).append(File.separator).toString();

        // rootDir must already hold the new folder here, since backupDir and every other
        // first-level path read it.
        backupDir = new StringBuffer(rootDir).append("backup").append(File.separator).toString();
        dataDir = new StringBuffer(rootDir).append("data").append(File.separator).toString();
        httpImagesDir = new StringBuffer(rootDir).append("httpImages").append(File.separator).toString();
        // imagesDir is set before its children, from headImagesDir on; placing it lower would
        // build those children on the old images folder.
        imagesDir = new StringBuffer(rootDir).append("images").append(File.separator).toString();
        logDir = new StringBuffer(rootDir).append("log").append(File.separator).toString();
        videoDir = new StringBuffer(rootDir).append("video").append(File.separator).toString();
        recordDir = new StringBuffer(rootDir).append("record").append(File.separator).toString();
        docDir = new StringBuffer(rootDir).append("doc").append(File.separator).toString();
        voicemailDir = new StringBuffer(rootDir).append("voicemail").append(File.separator).toString();
        recordMsgsDir = new StringBuffer(rootDir).append("recordMsgs").append(File.separator).toString();
        vmDir = new StringBuffer(rootDir).append("vm").append(File.separator).toString();
        recentDir = new StringBuffer(rootDir).append("recent").append(File.separator).toString();
        downloadDir = new StringBuffer(rootDir).append("download").append(File.separator).toString();

        appDownloadDir = new StringBuffer(rootDir).append("appdownload").append(File.separator).toString();
        migrateDir = new StringBuffer(rootDir).append("migrate").append(File.separator).toString();
        trashBinDir = new StringBuffer(rootDir).append("trash").append(File.separator).toString();
        // backupSmallDir is the only backup child rebuilt; backupBclDir, backupBtlDir and
        // backupMsgDir are not assigned in this method.
        backupSmallDir = new StringBuffer(backupDir).append("s").append(File.separator).toString();
        // Of the imagesDir children, hiddenContactImagesDir is the one not assigned here.
        headImagesDir = new StringBuffer(imagesDir).append("head").append(File.separator).toString();
        hiddenImagesDir = new StringBuffer(imagesDir).append("hidden").append(File.separator).toString();
        loginImagesDir = new StringBuffer(imagesDir).append("loginImage").append(File.separator).toString();
        imagesHttpDir = new StringBuffer(imagesDir).append("http").append(File.separator).toString();
        thumbnailsDir = new StringBuffer(imagesDir).append("thumbnails").append(File.separator).toString();
        // chatImagesDir, passwordImagesDir and chatBackgroundDir are second-level parents, and
        // each of their children is assigned only after them.
        chatImagesDir = new StringBuffer(imagesDir).append("chat").append(File.separator).toString();
        passwordImagesDir = new StringBuffer(imagesDir).append("password").append(File.separator).toString();
        chatBackgroundDir = new StringBuffer(imagesDir).append("chatbackground").append(File.separator).toString();
        lockScreenDir = new StringBuffer(imagesDir).append("lockscreen").append(File.separator).toString();
        imagesCameraDir = new StringBuffer(imagesDir).append("Camera").append(File.separator).toString();
        receiveImagesDir = new StringBuffer(imagesDir).append("receive").append(File.separator).toString();
        hiddenVideoDir = new StringBuffer(videoDir).append("hidden").append(File.separator).toString();
        videoTempDir = new StringBuffer(videoDir).append("temp").append(File.separator).toString();
        docTempDir = new StringBuffer(docDir).append("temp").append(File.separator).toString();
        // vmChatDir is set here so that the six vm folders later in the method start from the new
        // vmDir.
        vmChatDir = new StringBuffer(vmDir).append("chat").append(File.separator).toString();
        recentThumbDir = new StringBuffer(recentDir).append("thumb").append(File.separator).toString();
        // hiddenThumbnailsDir reads hiddenImagesDir, which was assigned earlier in this call, so
        // it lands under the new root's images/hidden/.
        hiddenThumbnailsDir = new StringBuffer(hiddenImagesDir).append("thumbnails").append(File.separator).toString();
        chatImgDir = new StringBuffer(chatImagesDir).append("img").append(File.separator).toString();
        chatVideoDir = new StringBuffer(chatImagesDir).append("video").append(File.separator).toString();
        chatVcardDir = new StringBuffer(chatImagesDir).append("vcard").append(File.separator).toString();
        chatLocationDir = new StringBuffer(chatImagesDir).append("location").append(File.separator).toString();
        chatTalkDir = new StringBuffer(chatImagesDir).append("talk").append(File.separator).toString();
        chatNoteDir = new StringBuffer(chatImagesDir).append("note").append(File.separator).toString();
        chatDocumentDir = new StringBuffer(chatImagesDir).append("document").append(File.separator).toString();
        chatHtmlDir = new StringBuffer(chatImagesDir).append("html").append(File.separator).toString();
        chatStickerDir = new StringBuffer(chatImagesDir).append("sticker").append(File.separator).toString();

        // 密码图片
        passwordImgDir = new StringBuffer(passwordImagesDir).append("img").append(File.separator).toString();
        chatBackgroundImgDir = new StringBuffer(chatBackgroundDir).append("img").append(File.separator).toString();
        hiddenVideoThumbnailsDir = new StringBuffer(hiddenVideoDir).append("thumbnails").append(File.separator).toString();

        vmDownloadVnTmpDir = new StringBuffer(vmChatDir).append("downloadVnTmp").append(File.separator).toString();
        vmDownloadTmpDir = new StringBuffer(vmChatDir).append("downloadTmp").append(File.separator).toString();

        vmFcompressDir = new StringBuffer(vmChatDir).append("fcompress").append(File.separator).toString();
        vmScompressDir = new StringBuffer(vmChatDir).append("scompress").append(File.separator).toString();
        vmDecTmpDir = new StringBuffer(vmChatDir).append("decTmp").append(File.separator).toString();
        vmDownDecTmpDir = new StringBuffer(vmChatDir).append("downDecTmp").append(File.separator).toString();

        // Third level: these read chatImgDir, chatVideoDir, passwordImgDir and
        // chatBackgroundImgDir, all set earlier in this call. With folder cysano_valut,
        // chatVideosDir becomes /storage/emulated/0/cysano_valut/images/chat/video/videos/.
        chatImgOriginalDir = new StringBuffer(chatImgDir).append("original").append(File.separator).toString();
        chatImgFcompressDir = new StringBuffer(chatImgDir).append("fcompress").append(File.separator).toString();
        chatImgTmpDir = new StringBuffer(chatImgDir).append("tmp").append(File.separator).toString();
        chatImgScompressDir = new StringBuffer(chatImgDir).append("scompress").append(File.separator).toString();
        chatVideoTmpDir = new StringBuffer(chatVideoDir).append("tmp").append(File.separator).toString();
        chatVideosDir = new StringBuffer(chatVideoDir).append("videos").append(File.separator).toString();
        chatVideoThumbDir = new StringBuffer(chatVideoDir).append("videothumb").append(File.separator).toString();
        passwordImgOriginalDir = new StringBuffer(passwordImgDir).append("original").append(File.separator).toString();
        passwordImgFcompressDir = new StringBuffer(passwordImgDir).append("fcompress").append(File.separator).toString();
        passwordImgScompressDir = new StringBuffer(passwordImgDir).append("scompress").append(File.separator).toString();
        chatBackgroundOriginalDir = new StringBuffer(chatBackgroundImgDir).append("original").append(File.separator).toString();
        chatBackgroundEncryptTmpDir = new StringBuffer(chatBackgroundImgDir).append("encrypttmp").append(File.separator).toString();
        chatBackgroundFcompressDir = new StringBuffer(chatBackgroundImgDir).append("fcompress").append(File.separator).toString();
        chatBackgroundScompressDir = new StringBuffer(chatBackgroundImgDir).append("scompress").append(File.separator).toString();

        // Last level, reading chatImgTmpDir, chatImgOriginalDir and passwordImgOriginalDir from
        // this same call. Nothing under msgTempDir or msgRestoreDir is rebuilt, so
        // iosRestoreBlockDir does not move.
        chatImgTmpFcompressDir = new StringBuffer(chatImgTmpDir).append("fcompress").append(File.separator).toString();
        chatImgOriginalEncryptTmpDir = new StringBuffer(chatImgOriginalDir).append("encrypttmp").append(File.separator).toString();
        passwordImgOriginalEncryptTmpDir = new StringBuffer(passwordImgOriginalDir).append("encrypttmp").append(File.separator).toString();
    }

    /**
     * Uses the same folder as renameToCysano. The only difference is that logs go to cmnlog
     * instead of log.
     */
    public static void renameToCmnnews() {
        Logger.log("AppConsts", "renameToCmnnews with sdcard root:" + SDCARD_ROOT);
        // setRootFolder first sets logDir to the log folder, so the next line must run after it or
        // cmnlog would be overwritten. Example: logDir ends as /storage/emulated/0/cysano/cmnlog/.
        setRootFolder(ROOT_FOLDER_NAMES[0]);
        logDir = new StringBuffer(rootDir).append("cmnlog").append(File.separator).toString();
    }

    /**
     * Rebuilds every path for the cysano folder, which also undoes the cmnlog folder set by
     * renameToCmnnews.
     */
    public static void renameToCysano() {
        Logger.log("AppConsts", "renameToCysano with sdcard root:" + SDCARD_ROOT);
        // For every field that setRootFolder assigns, this restores the class-load value, since
        // the folder name and SDCARD_ROOT are the ones used at class load.
        setRootFolder(ROOT_FOLDER_NAMES[0]);
    }

    /**
     * Moves the rebuilt paths under cysano_valut. The paths setRootFolder skips stay where they
     * were.
     */
    public static void renameToVault() {
        Logger.log("AppConsts", "renameToVault with sdcard root:" + SDCARD_ROOT);
        // Example: chatImgOriginalDir becomes
        // /storage/emulated/0/cysano_valut/images/chat/img/original/, rootDir equals VAULT_DIR,
        // and logDir returns to log/ even after renameToCmnnews.
        setRootFolder(ROOT_FOLDER_NAMES[2]);
    }
}
