package ws.cysano.im.model.cloud.media;

/**
 * Plain holder with no checks. data, fileName, filePath and mimeType stay null until a caller sets them.
 */
public class MediaBlob {

    public int mediaType;
    public byte[] data;
    public String fileName;
    public String filePath;
    public String mimeType;
}
