/*
 * Gathers every file stored under StoragePaths.docDir inside subdirectories whose names are
 * positive numbers, and returns each path converted by PathUtil.toExternalPath. listDocumentPaths
 * picks those directories with numericDirFilter and feeds each one to collectFiles. collectFiles
 * walks them recursively, appends to one shared result list and skips the "temp" branch.
 */
package ws.cysano.im.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.paths.StoragePaths;

public class DocumentUtil {

    /**
     * list document file paths
     */
    public static ArrayList<String> listDocumentPaths() {
        ArrayList<String> pathArr = new ArrayList<String>();
        File mediaDocDir = new File(StoragePaths.docDir);

        if (mediaDocDir.exists()) {
            // filter all numeric directory
            File[] UIDDirs = mediaDocDir.listFiles(numericDirFilter());

            if (UIDDirs != null && UIDDirs.length > 0) {
                for (File tempFile : UIDDirs) {
                    File docDir = new File(tempFile.getAbsolutePath());
                    collectFiles(docDir, pathArr);
                }
            }
        }

        return pathArr;
    }

    /**
     * Appends to results in place and returns the same list, so the recursive calls all fill one
     * list.
     */
    public static List<String> collectFiles(File file, List<String> results) {
        if (file.exists()) {
            // do not collect temp document
            if (file.isDirectory()) {
                // exclude temp dir
                String uidPath = file.getAbsolutePath().replace(StoragePaths.docDir, "");
                // The path relative to docDir is split on the separator, and the directory is
                // skipped when the second field is "temp". For example, docDir followed by "/temp"
                // gives ["", "temp"] when docDir has no trailing separator.
                if (!"".equals(uidPath)) {
                    String[] uid_path_fields = uidPath.split(File.separator);
                    // do not collect any temp files
                    if (uid_path_fields.length > 1 && uid_path_fields[1].equals("temp")) {
                        return results;
                    }
                }
            }

            File[] list = file.listFiles();
            for (File tempFile : list) {
                if (tempFile.isDirectory()) {
                    collectFiles(tempFile, results);
                } else {
                    Logger.debug("DocumentUtil", tempFile.getAbsolutePath());
                    results.add(PathUtil.toExternalPath(tempFile.getAbsolutePath()));
                }
            }
        }

        return results;
    }

    /**
     * @return filter of numeric directory
     */
    public static FilenameFilter numericDirFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                boolean accept = false;
                try {
                    // Names that do not parse as an int, such as "temp", throw and are rejected.
                    // Zero and negative numbers are rejected as well, while "007" is accepted.
                    if (Integer.parseInt(filename) > 0) {
                        if (dir.isDirectory()) {
                            accept = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return accept;
            }
        };
    }

}
