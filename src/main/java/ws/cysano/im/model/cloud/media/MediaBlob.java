package ws.cysano.im.model.cloud.media;

/**
 * Plain holder with no checks. data, name, path and extra stay null until a caller sets them.
 */
public class MediaBlob {

    public int type;
    public byte[] data;
    public String name;
    public String path;
    public String extra;
}
