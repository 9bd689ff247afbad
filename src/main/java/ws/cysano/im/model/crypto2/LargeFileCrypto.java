/*
 * Encrypts and decrypts files with CryptoKeyManager block calls, and resets a few app storage
 * directories. An encrypted file is written in two parts. encryptToFile first writes an encrypted
 * in-memory buffer, then cryptFileChunked appends the source file encrypted in 65536-byte blocks.
 * In each part, the boolean flag is true only for the last block. encryptAndStore runs the two
 * steps in that order and reports both sizes. decryptFile decrypts the first availableSize bytes
 * as one block, and decryptFileTo skips that many bytes and decrypts the rest block by block.
 */
package ws.cysano.im.model.crypto2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

public class LargeFileCrypto {

    /**
     * Creates the document directory and any missing parents; the result of mkdirs is not checked.
     */
    public static void createAppDir() {
        String FILE_PATH = StoragePaths.docDir;
        if (!new File(FILE_PATH).exists() && !new File(FILE_PATH).isDirectory())
            new File(FILE_PATH).mkdirs();
    }

    public static void resetDir() {
        String filePath = StoragePaths.hiddenThumbnailsDir;
        if (new File(filePath).exists()) {
            // Deletes the whole parent of the hidden thumbnails directory, siblings included, then
            // recreates only the thumbnails directory. If the directory did not exist, nothing is
            // deleted.
            File dir = (new File(filePath)).getParentFile();
            FileUtil.deleteFile(dir);
        }

        new File(filePath).mkdirs();
    }

    public static void resetSecondaryDir() {
        String filePath = StoragePaths.hiddenVideoThumbnailsDir;
        String fpTrashBin = StoragePaths.trashBinDir;
        if (new File(filePath).exists()) {
            // Same steps as resetDir but for the video thumbnails directory's parent; the trash
            // bin directory is then created if it is missing.
            File dir = (new File(filePath)).getParentFile();
            FileUtil.deleteFile(dir);
        }

        new File(filePath).mkdirs();

        if (!new File(fpTrashBin).exists()) {
            new File(fpTrashBin).mkdirs();
        }
    }

    /**
     * Returns the number of encrypted bytes written. It returns 0 when the path is empty, the
     * buffer is null, encryption returns null or writing throws, and in the last two cases the
     * partial file is deleted.
     */
    public static int encryptToFile(String destFilePath, byte[] buf, long algorithmKey, long algorithmInitVector, int version) {
        if (StringUtil.isEmpty(destFilePath))
            return 0;

        if (buf == null)
            return 0;

        int size = 0;
        BufferedOutputStream bos = null;
        boolean failed = false;

        try {
            // Opening without append truncates any existing file, so this part must be written
            // before cryptFileChunked appends to it.
            bos = new BufferedOutputStream(new FileOutputStream(new File(destFilePath)));
            if (bos != null) {
                CryptoKeyManager keyManager = new CryptoKeyManager();
                if (buf != null) {
                    // The whole buffer is encrypted as a single block with the last-block flag
                    // true.
                    byte[] encBuf = keyManager.encryptBlock(buf, algorithmKey, algorithmInitVector, version, true);
                    if (encBuf != null) {
                        bos.write(encBuf);
                        bos.flush();
                        size = encBuf.length;
                    } else {
                        failed = true;
                    }
                }
            }
        } catch (Exception e) {
            failed = true;
            Logger.error(LargeFileCrypto.class.getSimpleName(), e.getMessage());
        } finally {

            closeStreams(null, bos);
            if (failed) {
                File file = new File(destFilePath);
                if (file != null) {
                    if (file.exists())
                        file.delete();
                }

                size = 0;
            }

        }

        return size;
    }

    public static boolean encryptAndStore(String srcFilePath, String destFilePath, byte[] buf, long algorithmKey,
            long algorithmInitVector, int version, int[] size) {
        // On success, size[0] receives the length of the buffer part and size[1] the length of the
        // appended file part.
        if (size == null || (size != null && size.length != 2)) //must have two elements, first for the buffer part, second for the file part
        {
            return false;
        }

        int part1Size = encryptToFile(destFilePath, buf, algorithmKey, algorithmInitVector, version);
        if (part1Size == 0) {
            return false;
        }

        size[0] = part1Size;
        // This appends to the file just written. On failure, cryptFileChunked deletes the whole
        // destination, first part included, so both sizes are reset to 0.
        int part2Size = cryptFileChunked(srcFilePath, destFilePath, algorithmKey, algorithmInitVector, version);
        if (part2Size == 0) {
            size[0] = 0;
            size[1] = 0;
            return false;
        } else {
            size[1] = part2Size;
            return true;
        }
    }

    /**
     * Returns the total encrypted bytes appended to destFilePath, or 0 for an empty source or any
     * failure.
     */
    public static int cryptFileChunked(String srcFilePath, String destFilePath, long algorithmKey, long algorithmInitVector,
            int version) {
        CryptoKeyManager keyManager = new CryptoKeyManager();
        boolean cryptFailed = false;
        int destFileSize = 0;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            //open source file
            File file = new File(srcFilePath);
            bis = new BufferedInputStream(new FileInputStream(file));

            //open destination file
            file = new File(destFilePath);
            // Append mode keeps the part that encryptToFile already wrote at the start of the
            // file.
            bos = new BufferedOutputStream(new FileOutputStream(file, true));

            if (bis == null || bos == null) {
                return 0;
            }

            //check file size
            int fileSize = bis.available();
            if (fileSize == 0) {
                return 0; //encrypted file is with no content
            } else {
                //1.calculate the number of blocks
                int offset = 0; //file has none processed content
                int blockSize = 65536;
                // Ceiling division: for 150000 bytes, (150000 + 65535) / 65536 = 3 blocks, the
                // first two full and the last one of 18928 bytes.
                int iterations = (fileSize - offset + blockSize - 1) / blockSize;

                int left = 0;
                byte[] fileBlockBuf = null;

                // Every block except the last is read into one reused 64 KiB buffer and encrypted
                // with the flag false.
                for (int i = 0; i < (iterations - 1); i++) {
                    if (fileBlockBuf == null) {
                        fileBlockBuf = new byte[blockSize];
                    }

                    if (fileBlockBuf == null) {
                        cryptFailed = true;
                        break;
                    }

                    left = bis.read(fileBlockBuf, 0, fileBlockBuf.length);
                    if (left != -1) {
                        byte[] encBuf = keyManager.encryptBlock(fileBlockBuf, algorithmKey, algorithmInitVector, version, false);
                        if (encBuf != null) {
                            // The size counts encrypted bytes written, not source bytes read.
                            destFileSize += encBuf.length;
                            bos.write(encBuf);
                            bos.flush();
                        } else {
                            cryptFailed = true;
                            break;
                        }
                    }

                }

                //handle rest of the file
                if (!cryptFailed) {
                    // Length of the last block: 150000 - 65536 * 2 = 18928. For a file under 64
                    // KiB there is one block holding the whole file. When the length is an exact
                    // multiple of 65536, left equals blockSize and the reused buffer is kept.
                    left = fileSize - blockSize * (iterations - 1);
                    if (left != blockSize)
                        fileBlockBuf = new byte[left];
                    else if (fileBlockBuf == null)
                        fileBlockBuf = new byte[blockSize];

                    if (fileBlockBuf != null) {
                        bis.read(fileBlockBuf);
                        // Only the final block uses the flag true, which ends this part the same
                        // way encryptToFile ends the first.
                        byte[] encBuf = keyManager.encryptBlock(fileBlockBuf, algorithmKey, algorithmInitVector, version, true);
                        if (encBuf != null) {
                            destFileSize += encBuf.length;
                            bos.write(encBuf);
                            bos.flush();
                        } else {
                            cryptFailed = true;
                        }
                    } else {
                        cryptFailed = true;
                    }
                }

            }
        } catch (Exception e) {
            cryptFailed = true;
            Logger.error(LargeFileCrypto.class.getSimpleName(), e.getMessage());
        } finally {
            closeStreams(bis, bos);
            // Because the file was opened for append, deleting it here also removes the part
            // written earlier by encryptToFile.
            if (cryptFailed) {
                File file = new File(destFilePath);
                if (file != null) {
                    if (file.exists())
                        file.delete();
                }
            }

            if (cryptFailed)
                destFileSize = 0;

        }

        return destFileSize;

    }

    /**
     * Each stream is closed separately, so a failing close on one still closes the other; close
     * errors are only logged.
     */
    private static void closeStreams(BufferedInputStream bis, BufferedOutputStream bos) {
        if (bis != null) {
            try {
                bis.close();
            } catch (IOException e) {
                Logger.error(LargeFileCrypto.class.getSimpleName(), e.getMessage());
            }
        }

        if (bos != null) {
            try {
                bos.close();
            } catch (IOException e) {
                Logger.error(LargeFileCrypto.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * NOTE: 处理文件的前若干字节数据, srcFilePath 和 destFilePath 不要相同. 将结果写入 destFilePath
     * 所指文件.
     */
    public static void decryptFile(String srcFilePath, String destFilePath, int availableSize, long algorithmKey,
            long algorithmInitVector, int version) {

        // Reads availableSize bytes from the start of the source and decrypts them as one block
        // with the flag true, the same way encryptToFile encrypted its buffer.
        if (StringUtil.isEmpty(srcFilePath) || StringUtil.isEmpty(destFilePath))
            return;

        if (availableSize <= 0) {
            return;
        }

        boolean cryptSuccess = false;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = null;
        CryptoKeyManager keyManager = new CryptoKeyManager();

        try {
            //open source file
            file = new File(srcFilePath);
            bis = new BufferedInputStream(new FileInputStream(file));

            //open destination file
            file = new File(destFilePath);
            // Opening the destination truncates it before any size check runs.
            bos = new BufferedOutputStream(new FileOutputStream(file));

            if (bis == null || bos == null) {
                return;
            }

            //check  file size
            int fileSize = bis.available();

            if (fileSize < availableSize) {
                return;
            }

            byte[] fileBlockBuf = null;

            fileBlockBuf = new byte[availableSize];

            if (fileBlockBuf != null) {
                bis.read(fileBlockBuf);

                byte[] decBuf = keyManager.decryptBlock(fileBlockBuf, algorithmKey, algorithmInitVector, version, true);

                if (decBuf != null) {
                    bos.write(decBuf);
                    bos.flush();
                    cryptSuccess = true;
                } else {
                    cryptSuccess = false;
                }
            } else {
                cryptSuccess = false;
            }

        } catch (Exception e) {
            Logger.warn(LargeFileCrypto.class.getSimpleName(), e.getMessage());
            cryptSuccess = false;
        } finally {
            closeStreams(bis, bos);
        }

        // If decryption returned null or an exception was caught, no destination file is left
        // behind; this method has no return value to report the failure.
        if (!cryptSuccess) {
            if (file != null) {
                if (file.exists())
                    file.delete();
            }
        }

    }

    /**
     * NOTE: 跳过文件的前 offset 字节数据进行处理, srcFilePath 和 destFilePath
     * 不要相同. 将结果写入 destFilePath 所指文件.
     */
    public static boolean decryptFileTo(String srcFilePath, String destFilePath, int offset, long algorithmKey,
            long algorithmInitVector, int version) {
        // Uses the same 65536-byte blocks as cryptFileChunked: full blocks are decrypted with the
        // flag false and the remainder with true. Returns true when every block decrypts and is
        // written.
        if (StringUtil.isEmpty(srcFilePath) || StringUtil.isEmpty(destFilePath))
            return false;

        boolean cryptFailed = false;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            //open source file
            File file = new File(srcFilePath);
            bis = new BufferedInputStream(new FileInputStream(file));

            //open destination file
            file = new File(destFilePath);
            bos = new BufferedOutputStream(new FileOutputStream(file));

            if (bos == null || bis == null) {
                return true;
            }

            //check file size
            int fileSize = bis.available();
            if (fileSize < offset) {
                return false;
            }

            if (offset != 0) //skip data
            {
                bis.skip(offset);
            }

            //1.calculate the number of blocks
            int blockSize = 65536;
            // The block count covers only the bytes after offset.
            int iterations = (fileSize - offset + blockSize - 1) / blockSize;

            int left = 0;
            byte[] fileBlockBuf = null;

            CryptoKeyManager keyManager = new CryptoKeyManager();
            // handle the blocks whose size always equals blockSize
            for (int i = 0; i < (iterations - 1); i++) {
                if (fileBlockBuf == null) {
                    fileBlockBuf = new byte[blockSize];
                }

                if (fileBlockBuf == null) {
                    cryptFailed = true;
                    break;
                }

                bis.read(fileBlockBuf);
                byte[] decBuf = keyManager.decryptBlock(fileBlockBuf, algorithmKey, algorithmInitVector, version, false);
                if (decBuf != null) {
                    bos.write(decBuf);
                    bos.flush();
                } else {
                    cryptFailed = true;
                    break;
                }

            }

            //handle rest of the file
            if (!cryptFailed) {
                // Example: fileSize 150100 and offset 100 give 3 blocks, and the last one is
                // 150100 - 100 - 65536 * 2 = 18928 bytes.
                left = fileSize - offset - blockSize * (iterations - 1);
                if (left != blockSize)
                    fileBlockBuf = new byte[left];
                else if (fileBlockBuf == null)
                    fileBlockBuf = new byte[blockSize];

                if (fileBlockBuf != null) {
                    bis.read(fileBlockBuf);
                    byte[] decBuf = keyManager.decryptBlock(fileBlockBuf, algorithmKey, algorithmInitVector, version, true);
                    if (decBuf != null) {
                        bos.write(decBuf);
                        bos.flush();
                    } else {
                        cryptFailed = true;
                    }
                } else {
                    cryptFailed = true;
                }
            }

        } catch (Exception e) {
            cryptFailed = true;
            Logger.error(LargeFileCrypto.class.getSimpleName(), e.getMessage());

        } finally {
            closeStreams(bis, bos);
            // When a block fails to decrypt or an exception is caught, the partial output is
            // deleted before returning false.
            if (cryptFailed) {
                File file = new File(destFilePath);
                if (file != null) {
                    if (file.exists())
                        file.delete();
                }
            }
        }

        return !cryptFailed;
    }

}
