/*
 * Builds zip archives from files and directory trees and extracts them back. zipFiles opens a zip
 * stream and hands each source to the recursive zipFile, zipDirectory feeds it the children of one
 * folder, and unzipFile writes every entry under a target directory. All copying uses 3 MB
 * buffers.
 */
package ws.cysano.im.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

/**
 * Use the Zip technology to compression or decompression directory or file
 */
public class ZipUtil {

    /**
     * SneakyThrows rethrows checked IOExceptions from this overload even though it declares none.
     */
    @SneakyThrows
    public static void zipFiles(Collection<File> resFileList, File zipFile) {
        ZipOutputStream zipout =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),
                        1024 * 3 * 1024));
        for (File resFile : resFileList) {
            // Passing an empty root makes each top-level file or directory name the first segment
            // of its entry paths.
            zipFile(resFile, zipout, "");
        }
        zipout.close();

    }

    public static void zipFiles(Collection<File> resFileList, File zipFile, String comment)
            throws IOException {
        ZipOutputStream zipout = null;
        zipout =
                new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),
                        1024 * 3 * 1024));
        for (File resFile : resFileList) {
            zipFile(resFile, zipout, "");
        }
        // The comment can be set any time before close, which writes it into the archive.
        zipout.setComment(comment);
        zipout.close();
    }

    public static void unzipFile(File unzipFile, String outputDirectory)
            throws IOException {

        File outputFile;

        File outputFileDirectory = new File(outputDirectory);
        if (!outputFileDirectory.exists()) {
            outputFileDirectory.mkdirs();
        }
        // The canonical base gets a trailing separator so that a sibling such as /out/data2 cannot
        // pass a prefix check against /out/data.
        String canonicalBase = outputFileDirectory.getCanonicalPath();
        if (!canonicalBase.endsWith(File.separator)) {
            canonicalBase = canonicalBase + File.separator;
        }

        try (ZipFile zipFile = new ZipFile(unzipFile)) {
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {

                ZipEntry zipEntry = enumeration.nextElement();

                InputStream input;
                input = zipFile.getInputStream(zipEntry);

                String outputFilePath = outputDirectory + File.separator + zipEntry.getName();

                outputFile = new File(outputFilePath);
                // An entry whose name resolves outside the target, for example "../x", stops the
                // extraction with an IOException. Entries already written stay on disk.
                if (!outputFile.getCanonicalPath().startsWith(canonicalBase)) {
                    input.close();
                    throw new IOException("Entry is outside of the target directory: "
                            + zipEntry.getName());
                }

                // Directory entries only create folders. File entries also create any missing
                // parent folders, since an archive need not list its directories.
                if (zipEntry.isDirectory()) {
                    outputFile.mkdirs();
                    input.close();
                    continue;
                }

                if (!outputFile.exists()) {
                    File outputBaseFile = outputFile.getParentFile();

                    if (!outputBaseFile.exists()) {
                        outputBaseFile.mkdirs();
                    }

                    outputFile.createNewFile();
                }

                // An existing file at this path is overwritten.
                OutputStream output = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024 * 3 * 1024];
                int readLen;
                while ((readLen = input.read(buffer)) > 0) {
                    output.write(buffer, 0, readLen);
                }
                input.close();
                output.close();
            }
        }
    }

    public static void zipFile(File resFile, ZipOutputStream zipout, String rootpath)
            throws IOException {
        // Entry names join segments with File.separator: a root of "" gives "a.txt", and a root of
        // "dir" gives "dir/a.txt" on Android.
        String tmpRootPath = rootpath;
        tmpRootPath = tmpRootPath
                + ((tmpRootPath.trim().length() == 0) ? "" : File.separator)
                + resFile.getName();
        // Only regular files become entries, so an empty directory adds nothing to the archive.
        if (resFile.isDirectory()) {
            File[] fileList = resFile.listFiles();
            for (File file : fileList) {
                zipFile(file, zipout, tmpRootPath);
            }
        } else {
            byte buffer[] = new byte[1024 * 3 * 1024];
            BufferedInputStream in =
                    new BufferedInputStream(new FileInputStream(resFile), 1024 * 3 * 1024);
            zipout.putNextEntry(new ZipEntry(tmpRootPath));
            int realLength;
            while ((realLength = in.read(buffer)) != -1) {
                zipout.write(buffer, 0, realLength);
            }
            in.close();
            zipout.flush();
            zipout.closeEntry();
        }
    }

    /**
     * Any existing archive is deleted first. The children of the source directory, not the
     * directory itself, become top-level entries, and an empty or missing source leaves no archive
     * at all. Errors are printed or ignored, never rethrown.
     */
    public static void zipDirectory(String sourcePath, File zipFile) {
        if (zipFile.exists()) {
            zipFile.delete();
        }

        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            File[] files = sourceFile.listFiles();
            if (files.length > 0) {
                ArrayList<File> fileList = new ArrayList<File>();
                for (int i = 0; i < files.length; i++) {
                    fileList.add(files[i]);
                }
                try {
                    zipFiles(fileList, zipFile, "");
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                }
            }
        }
    }
}
