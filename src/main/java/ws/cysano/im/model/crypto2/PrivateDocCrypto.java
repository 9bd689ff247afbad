/*
 * Encrypts and decrypts whole files with a 16-byte key, in blocks of up to 65536 bytes, handing
 * each block to CryptoKeyManager. encryptFile writes a block count followed by length-prefixed
 * encrypted blocks. decryptFile reads that layout back block by block, so a file must be decrypted
 * with the same key that encrypted it. Both methods return their failure value when the
 * constructor rejected the key. Both delete the output file when a later step fails.
 */
package ws.cysano.im.model.crypto2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class PrivateDocCrypto {
    private boolean initialized = false;

    /**
     * A null key, or one that is not exactly 16 bytes, leaves the instance unusable. Field
     * initializers run before this body, so both 16-byte arrays already exist when the key is
     * copied.
     */
    public PrivateDocCrypto(byte[] key) {
        if (key == null || key.length != 16) {
            initialized = false;
            Logger.error("PrivateDocCrypto", "key error!");
        } else {
            initialized = true;
            // The key is copied into this instance's own field, which the file methods use, and
            // into the static field as well.
            System.arraycopy(key, 0, this.instanceKey, 0, 16);
            System.arraycopy(key, 0, this.key, 0, 16);
        }
    }

    /**
     * Shared by every instance; each accepted key overwrites it.
     */
    public static byte[] key = new byte[16];

    /**
     * The key accepted by this instance's constructor, used by encryptFile and decryptFile.
     */
    private final byte[] instanceKey = new byte[16];

    /**
     * Encrypts the whole file with this instance's key, in blocks of 65536 bytes.
     * Output layout: block count, then for each block its encrypted length and data;
     * counts and lengths are written as 4-byte little-endian ints.
     *
     * @return the total length of the encrypted block data, 0 for an empty file, or -1 on failure
     */
    public int encryptFile(String srcPath, String desPath) {
        int dataLen = 0;
        if (!initialized) {
            return -1;
        }

        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        FileInputStream fileInputStream = null;
        FileOutputStream outputStream = null;
        boolean state = false; // false :success true:failure
        try {
            fileInputStream = new FileInputStream(new File(srcPath));
            outputStream = new FileOutputStream(new File(desPath));
            if (fileInputStream == null || outputStream == null) {
                return dataLen;
            }

            // The total size comes from available() before any reading. It fixes the block count,
            // so the file must not change while it is being encrypted.
            int availableCount = fileInputStream.available();
            if (availableCount == 0) {
                return 0;
            }
            // Ceiling division. For 150000 bytes, (150000 + 65535) / 65536 = 3 blocks: two full
            // blocks, and a last one of 150000 - 131072 = 18928 bytes.
            int bufCount = (availableCount + 65536 - 1) / 65536;
            writeInt(bufCount, outputStream);
            byte[] buf = null;
            // Every block but the last is read into one reused 65536-byte buffer. The last block
            // is handled after the loop because its size can differ.
            for (int i = 0; i < (bufCount - 1); ++i) {
                if (buf == null) {
                    buf = new byte[65536];
                }
                if (buf == null) {
                    state = true;
                    break;
                }
                int len = fileInputStream.read(buf, 0, buf.length);
                if (len != -1) {
                    byte[] encryptData = cryptoKeyManager.encryptAesWithKey(
                            buf, instanceKey);
                    if (encryptData == null) {
                        state = true;
                        break;
                    }
                    dataLen += encryptData.length;
                    writeInt(encryptData.length, outputStream);
                    outputStream.write(encryptData);
                }
            }
            if (state == false) {
                // When the size is an exact multiple, for example 131072 bytes, bufCount is 2 and
                // lastBlockLen is 65536, so the full-size buffer is reused.
                int lastBlockLen = availableCount - 65536
                        * (bufCount - 1);
                if (lastBlockLen != 65536) {
                    buf = new byte[lastBlockLen];
                } else {
                    if (buf == null) {
                        buf = new byte[65536];
                    }
                }
                if (buf != null) {
                    fileInputStream.read(buf);
                    byte[] encryptData = cryptoKeyManager.encryptAesWithKey(
                            buf, instanceKey);
                    if (encryptData != null) {
                        dataLen += encryptData.length;
                        writeInt(encryptData.length, outputStream);
                        outputStream.write(encryptData);
                    } else {
                        state = true;
                    }
                } else {
                    state = true;
                }
            }
        } catch (Exception e) {
            state = true;
            Logger.debug("Private Doc encrypt", e.getMessage());
        } finally {
            try {
                fileInputStream.close();
                outputStream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // On failure the partly written output is removed, so no truncated file is left
            // behind.
            if (state) {
                File decFile = new File(desPath);
                if (decFile.exists()) {
                    decFile.delete();
                }
            }
        }
        if (state) {
            dataLen = -1;
        }
        return dataLen;
    }

    /**
     * Returns true on success. Reads the count written by encryptFile, then for each block its
     * length and that many ciphertext bytes, and appends each decrypted block to the output.
     */
    public boolean decryptFile(String srcPath, String desPath) {
        boolean state = false; // false means success; true means failure.
        FileInputStream fileInputStream = null;
        FileOutputStream outputStream = null;
        if (!initialized || StringUtil.isEmpty(srcPath) || StringUtil.isEmpty(desPath)) {
            return false;
        }

        try {
            fileInputStream = new FileInputStream(new File(srcPath));
            outputStream = new FileOutputStream(new File(desPath));
            if (outputStream == null
                    || fileInputStream == null) {
                return true;
            }
            if (fileInputStream.available() < 0) {
                return false;
            }
            int bufCount = readInt(fileInputStream);
            CryptoKeyManager keyManager = new CryptoKeyManager();
            byte[] buf = null;
            for (int i = 0; i < bufCount; ++i) {
                int bufLen = readInt(fileInputStream);
                // A new buffer is made for every length other than 65536, so a short last block
                // gets an array of exactly its size.
                if (buf == null || bufLen != 65536) {
                    buf = new byte[bufLen];
                }
                if (buf == null) {
                    state = true;
                    break;
                }
                fileInputStream.read(buf);
                // A block that fails to decrypt, for example under a different key, stops the
                // loop; the finally block then deletes the output.
                byte[] decryptData = keyManager.decryptAesWithKey(buf, instanceKey);
                if (decryptData != null) {
                    outputStream.write(decryptData);
                } else {
                    state = true;
                    break;
                }
            }
        } catch (Exception e) {
            state = true;
            Logger.debug("Private Doc decrypt", e.getMessage());
        } finally {
            try {
                fileInputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (state) {
                File decFile = new File(desPath);
                if (decFile.exists()) {
                    decFile.delete();
                }
            }
        }
        return (state) ? false : true;
    }

    /**
     * Reads 4 bytes as a little-endian int: bytes 0x10, 0x00, 0x01, 0x00 give 0x00010010, which is
     * 65552. Returns -1 only when the stream is null or the read throws.
     */
    private int readInt(FileInputStream inputStream) {
        int bufLen = -1;
        if (inputStream != null) {
            try {
                byte[] buf = new byte[4];
                inputStream.read(buf);
                bufLen = (buf[0] & 0xFF) | 0;
                bufLen |= (buf[1] & 0xFF) << 0x0008;
                bufLen |= (buf[2] & 0xFF) << 0x0010;
                bufLen |= (buf[3] & 0xFF) << 0x0018;
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return bufLen;
    }

    /**
     * write(int) keeps only the low 8 bits of its argument, so the four calls emit the value least
     * significant byte first. For example, 65552 becomes 0x10, 0x00, 0x01, 0x00, which readInt
     * reverses.
     */
    private boolean writeInt(int bufLen, FileOutputStream outputStream) {
        boolean ret = false;
        if (outputStream != null) {
            try {
                outputStream.write(bufLen);
                outputStream.write(bufLen >> 0x0008);
                outputStream.write(bufLen >> 0x0010);
                outputStream.write(bufLen >> 0x0018);
                ret = true;
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
