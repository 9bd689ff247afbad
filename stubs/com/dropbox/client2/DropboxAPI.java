/*
 * Stand-in for com.dropbox.client2.DropboxAPI (Dropbox Core API client2 SDK, not served by Maven
 * Central). There is no Dropbox server: the account's files are kept on this device under
 * <app files dir>/dropbox/files ("/" of the account), uploads in progress under
 * <app files dir>/dropbox/uploads. Listing, metadata, search, folder creation, upload (chunked),
 * download and delete work on those files. Every call needs a linked session
 * (DropboxUnlinkedException otherwise). Differences from the service: paths are case-sensitive,
 * and no old revisions are kept, so a rev argument always reads the current file. A file's rev
 * changes whenever its content or time changes; a folder's hash changes whenever its listing
 * does. An upload to a path that holds a file of another rev (or to any existing path when no
 * parent rev is given) is stored under a free name "name (1).ext", as the service does.
 */
package com.dropbox.client2;

import android.content.Context;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxAPI<SESS_T extends Session> {

    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session must not be null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * fileLimit caps a folder listing (406 beyond it); a hash equal to the folder's current one
     * gives 304; rev is not checked (no history).
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = existing(path);
        Entry entry = toEntry(file);
        if (file.isDirectory()) {
            if (hash != null && hash.equals(entry.hash)) {
                throw new DropboxServerException(DropboxServerException._304_NOT_MODIFIED, "folder unchanged");
            }
            if (list) {
                File[] children = sortedChildren(file);
                int limit = fileLimit <= 0 ? 25000 : fileLimit;
                if (children.length > limit) {
                    throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE,
                            "too many entries in " + path);
                }
                entry.contents = new ArrayList<Entry>();
                for (File child : children) {
                    entry.contents.add(toEntry(child));
                }
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = resolve(path);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN,
                    "a file or folder already exists at " + path);
        }
        if (!folder.mkdirs()) {
            throw new DropboxIOException("cannot create folder " + path);
        }
        return toEntry(folder);
    }

    public void delete(String path) throws DropboxException {
        File file = existing(path);
        if (file.equals(filesRoot())) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "cannot delete the root");
        }
        if (!deleteRecursively(file)) {
            throw new DropboxIOException("cannot delete " + path);
        }
    }

    /**
     * Entries below path whose names hold every word of query (ignoring case), at most
     * fileLimit of them (1000 when 0 or more). Nothing is ever deleted-but-kept, so
     * includeDeleted changes nothing.
     */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted)
            throws DropboxException {
        File folder = existing(path);
        if (!folder.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, path + " is not a folder");
        }
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.US).trim().split("\\s+");
        if (words.length == 0 || (words.length == 1 && words[0].length() == 0)) {
            throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "empty query");
        }
        int limit = (fileLimit <= 0 || fileLimit > 1000) ? 1000 : fileLimit;
        List<Entry> results = new ArrayList<Entry>();
        searchInto(folder, words, limit, results);
        return results;
    }

    public ChunkedUploader getChunkedUploader(InputStream stream, long length) {
        return new ChunkedUploader(stream, length);
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = existing(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path + " is a folder");
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    // ---- the local store ----

    private File storeDir() throws DropboxException {
        Context context = applicationContext();
        if (context == null) {
            throw new DropboxIOException("no application context for the Dropbox folder");
        }
        return new File(context.getFilesDir(), "dropbox");
    }

    private static Context applicationContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }

    private File filesRoot() throws DropboxException {
        File root = new File(storeDir(), "files");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new DropboxIOException("cannot create " + root);
        }
        return root;
    }

    private File uploadsDir() throws DropboxException {
        File dir = new File(storeDir(), "uploads");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DropboxIOException("cannot create " + dir);
        }
        return dir;
    }

    /** Checks the link and maps a Dropbox path to its file (which need not exist). */
    private File resolve(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        if (path == null) {
            throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "null path");
        }
        File file = filesRoot();
        for (String part : path.split("/")) {
            if (part.length() == 0 || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "bad path " + path);
            }
            file = new File(file, part);
        }
        return file;
    }

    private File existing(String path) throws DropboxException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "no file or folder at " + path);
        }
        return file;
    }

    private String pathOf(File file) throws DropboxException {
        String root = filesRoot().getAbsolutePath();
        String abs = file.getAbsolutePath();
        if (abs.equals(root)) {
            return "/";
        }
        return abs.substring(root.length()).replace(File.separatorChar, '/');
    }

    private static File[] sortedChildren(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    private void searchInto(File folder, String[] words, int limit, List<Entry> results) throws DropboxException {
        for (File child : sortedChildren(folder)) {
            if (results.size() >= limit) {
                return;
            }
            String name = child.getName().toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                if (!name.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                results.add(toEntry(child));
            }
            if (child.isDirectory()) {
                searchInto(child, words, limit, results);
            }
        }
    }

    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : sortedChildren(file)) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    private static String revOf(File file) {
        return Long.toHexString(file.lastModified()) + Long.toHexString(file.length());
    }

    private String hashOf(File folder) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (File child : sortedChildren(folder)) {
                md5.update(child.getName().getBytes("UTF-8"));
                md5.update((byte) 0);
                md5.update((child.isDirectory() ? "d" : revOf(child)).getBytes("UTF-8"));
                md5.update((byte) 0);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest()) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String readableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    private Entry toEntry(File file) throws DropboxException {
        Entry entry = new Entry();
        entry.path = pathOf(file);
        entry.root = "dropbox";
        entry.isDir = file.isDirectory();
        entry.isDeleted = false;
        entry.modified = formatDate(file.lastModified());
        if (entry.isDir) {
            entry.bytes = 0;
            entry.size = "0 bytes";
            entry.hash = hashOf(file);
            entry.icon = "folder";
            entry.thumbExists = false;
        } else {
            entry.bytes = file.length();
            entry.size = readableSize(entry.bytes);
            entry.rev = revOf(file);
            entry.clientMtime = entry.modified;
            entry.mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (entry.mimeType == null) {
                entry.mimeType = "application/octet-stream";
            }
            entry.thumbExists = entry.mimeType.startsWith("image/");
            entry.icon = entry.thumbExists ? "page_white_picture" : "page_white";
        }
        return entry;
    }

    /** Finds the name an upload is stored under (see the class comment). */
    private File commitTarget(String path, String parentRev) throws DropboxException {
        File target = resolve(path);
        if (!target.exists() || (target.isFile() && parentRev != null && parentRev.equals(revOf(target)))) {
            return target;
        }
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(target.getParentFile(), base + " (" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    // ---- nested types ----

    /**
     * A file or folder of the account. contents is set on a listed folder only.
     */
    public static class Entry {
        public long bytes;
        public String hash;
        public String icon;
        public boolean isDir;
        public String modified;
        public String clientMtime;
        public String path;
        public String root;
        public String size;
        public String mimeType;
        public String rev;
        public boolean thumbExists;
        public boolean isDeleted;
        public List<Entry> contents;

        public Entry() {
        }

        public String fileName() {
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    /**
     * Sends a stream of known length; upload() blocks until it is all sent or abort() is
     * called, and finish() then stores it at a path.
     */
    public class ChunkedUploader {
        private final InputStream stream;
        private final long targetLength;
        private long offset;
        private volatile boolean aborted;
        private boolean streamEnded;
        private File partFile;

        ChunkedUploader(InputStream stream, long targetLength) {
            this.stream = stream;
            this.targetLength = targetLength;
        }

        public void upload(ProgressListener listener) throws DropboxException, IOException {
            if (!session.isLinked()) {
                throw new DropboxUnlinkedException();
            }
            if (partFile == null) {
                partFile = new File(uploadsDir(), UUID.randomUUID().toString());
            }
            long lastReport = 0;
            byte[] buffer = new byte[64 * 1024];
            OutputStream out = new FileOutputStream(partFile, true);
            try {
                while (!aborted && !isComplete()) {
                    int want = buffer.length;
                    if (targetLength >= 0) {
                        want = (int) Math.min(want, targetLength - offset);
                    }
                    int n = stream.read(buffer, 0, want);
                    if (n == -1) {
                        streamEnded = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    offset += n;
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= listener.progressInterval()) {
                            lastReport = now;
                            listener.onProgress(offset, targetLength);
                        }
                    }
                }
            } finally {
                out.close();
            }
            if (aborted) {
                // nothing is committed after an abort; the part sent so far is dropped
                partFile.delete();
                partFile = null;
                return;
            }
            if (listener != null) {
                listener.onProgress(offset, targetLength);
            }
        }

        public boolean isComplete() {
            if (aborted) {
                return false;
            }
            return targetLength >= 0 ? offset >= targetLength : streamEnded;
        }

        public void abort() {
            aborted = true;
        }

        public Entry finish(String path, String parentRev) throws DropboxException {
            if (!isComplete()) {
                throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "upload not complete");
            }
            if (partFile == null) {
                // an empty stream: nothing was written yet
                try {
                    partFile = new File(uploadsDir(), UUID.randomUUID().toString());
                    if (!partFile.createNewFile()) {
                        throw new DropboxIOException("cannot create " + partFile);
                    }
                } catch (IOException e) {
                    throw new DropboxIOException(e);
                }
            }
            File target = commitTarget(path, parentRev);
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new DropboxIOException("cannot create folder for " + path);
            }
            if (target.exists() && !target.delete()) {
                throw new DropboxIOException("cannot replace " + path);
            }
            if (!partFile.renameTo(target)) {
                throw new DropboxIOException("cannot store " + path);
            }
            partFile = null;
            return toEntry(target);
        }
    }
}
