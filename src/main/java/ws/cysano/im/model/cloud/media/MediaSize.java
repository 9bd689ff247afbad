/*
 * Mutable width and height pair; both fields start at zero.
 */
package ws.cysano.im.model.cloud.media;

public class MediaSize {

    public int width;
    public int height;
}
