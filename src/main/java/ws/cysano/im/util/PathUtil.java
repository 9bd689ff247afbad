package ws.cysano.im.util;

import ws.cysano.im.model.paths.StoragePaths;

/**
 * Converts file paths between the form the app uses (absolute, under the current storage root)
 * and the form kept in the databases (relative to the storage root), so stored paths stay valid
 * when the root moves: another mount point (/sdcard, /storage/emulated/0 ...) or another root
 * folder name (StoragePaths.KNOWN_ROOT_DIRS). Paths outside the root, URLs and names such as
 * "R.drawable...", pass through unchanged.
 */
public class PathUtil {

    /** The stored form: the part after the storage root, e.g. "images/hidden/a.dat". */
    public static String toExternalPath(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        String root = StoragePaths.rootDir;
        if (root != null && path.startsWith(root)) {
            return path.substring(root.length());
        }
        for (String knownRoot : StoragePaths.KNOWN_ROOT_DIRS) {
            if (path.startsWith(knownRoot)) {
                return path.substring(knownRoot.length());
            }
        }
        return path;
    }

    /**
     * The app form: a stored relative path (one with a folder) is put under the current root; an
     * absolute path under an older root is moved under the current one. Other text, such as a map
     * message's "lng,lat,zoom" or a document's name, passes through.
     */
    public static String toAppPath(String path) {
        if (path == null || path.length() == 0 || path.startsWith("R.") || path.contains("://")) {
            return path;
        }
        String root = StoragePaths.rootDir;
        if (!path.startsWith("/")) {
            return path.contains("/") ? root + path : path;
        }
        if (path.startsWith(root)) {
            return path;
        }
        for (String knownRoot : StoragePaths.KNOWN_ROOT_DIRS) {
            if (path.startsWith(knownRoot)) {
                return root + path.substring(knownRoot.length());
            }
        }
        return path;
    }
}
