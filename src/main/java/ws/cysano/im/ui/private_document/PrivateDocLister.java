/*
 * Lists private documents under a root folder. Each readable manifest becomes a PrivateDocData
 * through PrivateDocUtils.readDocData, and each subfolder becomes an entry of type "folder".
 * listDocuments walks the whole tree and keeps only entries whose name contains the keyword, while
 * renameAndList looks at one level with no keyword. Both skip the user's temp folder and put the
 * My Document folder first under its localized name. The constructor sets the static tempDir from
 * the current user ID, so every instance uses the value from the most recent construction.
 */
package ws.cysano.im.ui.private_document;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.private_doc.PrivateDocData;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

public class PrivateDocLister {

    private Context context;
    private String rootDir;
    private String keyword;
    private static String tempDir;

    public PrivateDocLister(Context context, String rootDir) {
        super();
        this.context = context;
        this.rootDir = rootDir;
        tempDir = StoragePaths.docDir + AppDataManager.getInstance().getCurrentUserId() + "/temp";
    }

    /**
     * 删除文件夹
     */
    public void deleteDirectory() {
        FileUtil.deleteFile(new File(this.rootDir));
    }

    /**
     * mkdir creates only the last path level, so the parent must already exist; its result is not
     * checked.
     */
    public void ensureDirectory() {

        File file = new File(this.rootDir);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * 迭代获取所有目录下的文件
     */
    private ArrayList<PrivateDocData> listDocumentsRecursive(File parent) {
        // At each level, the keyword-matching entries are converted first, then every subfolder
        // except temp is searched, whether or not its own name matched. A folder therefore appears
        // in the results only when its name matches, but its contents are always searched. This
        // level's matches come first, then each subfolder's results in listFiles order.
        ArrayList<PrivateDocData> tempDocuments = new ArrayList<PrivateDocData>();
        File[] files = parent.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {

                return matchesKeyword(dir, filename);
            }
        });
        ArrayList<PrivateDocData> documents = toDocuments(files);
        // 获取到文件夹
        File[] directories = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (directories == null) {
            return documents;
        }
        for (File directory : directories) {
            if (directory.getAbsolutePath().equals(tempDir)) {
                continue;
            }
            tempDocuments = listDocumentsRecursive(directory);
            documents.addAll(tempDocuments);
        }
        return documents;
    }

    /**
     * The keyword is kept in a field for matchesKeyword. It must not be null, and an empty keyword
     * matches every name, since contains("") is always true.
     */
    public ArrayList<PrivateDocData> listDocuments(String keyword) {
        File parent = new File(this.rootDir);
        this.keyword = keyword;
        return listDocumentsRecursive(parent);
    }

    private boolean matchesKeyword(File dir, String filename) {

        File file = new File(dir.getAbsolutePath() + "/" + filename);
        // 如果是文件夹
        if (file.isDirectory()) {
            if (filename.contains(this.keyword)) {
                return true;
            }
        } else {
            // 文件
            if (filename.contains(".manifest")) {
                PrivateDocData docData = PrivateDocUtils.readDocData(file);
                if (docData != null && docData.name.contains(this.keyword)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Files that readDocData cannot read, or whose data file at docData.path is missing, are
     * dropped. For folders, the My Document path is derived from tempDir, so ".../5/temp" gives
     * ".../5/My Document"; that entry is inserted at index 0 so it comes first.
     */
    private ArrayList<PrivateDocData> toDocuments(File[] files) {
        ArrayList<PrivateDocData> docList = new ArrayList<PrivateDocData>();
        if (files == null) {
            return docList;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                PrivateDocData docData = PrivateDocUtils.readDocData(file);
                if (docData == null
                        || docData.path == null) {
                    continue;
                }
                File srcFile = new File(docData.path);
                if (!srcFile.exists()) {
                    continue;
                }
                docList.add(docData);
            } else {
                PrivateDocData docData = new PrivateDocData();
                String defaultFolderPath = tempDir.replace("temp", "My Document");
                docData.path = file.getAbsolutePath();
                docData.type = "folder";
                docData.createTime = DateUtil.formatDateTime(new Date(file.lastModified()));
                if (docData.path.equalsIgnoreCase(tempDir)) {
                    continue;
                }
                if (docData.path.equalsIgnoreCase(defaultFolderPath)) {
                    docData.name = context.getString(R.string.privatedoc_my_folder);
                    docList.add(0, docData);
                } else {
                    docData.name = file.getName();
                    docList.add(docData);
                }
            }
        }
        return docList;
    }

    /**
     * Reads only the immediate contents of rootDir, with no recursion. The filter passes only
     * folders and names containing ".manifest", and a missing root gives an empty list.
     */
    public ArrayList<PrivateDocData> renameAndList() {
        // 文件夹下的文件
        File file = new File(rootDir);
        if (!file.isDirectory()) {
            return new ArrayList<PrivateDocData>();
        }
        // 所有文件夹和携带.manifest的文件
        File[] files = file.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir.getAbsolutePath() + "/" + filename);
                if (file.isDirectory() || filename.contains(".manifest")) {
                    return true;
                } else {
                    if (filename.endsWith("")) {
                        return false;
                    } else {
                        file.renameTo(new File(dir.getAbsolutePath() + "/" + filename + ""));
                        return false;
                    }
                }
            }
        });
        ArrayList<PrivateDocData> docList = toDocuments(files);
        return docList;
    }

}
