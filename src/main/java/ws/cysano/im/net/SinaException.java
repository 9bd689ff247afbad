package ws.cysano.im.net;

/**
 * An error answered by the weibo server: its error text and numeric error_code.
 */
public class SinaException extends Exception {

    private int statusCode = -1;

    public SinaException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public SinaException(Throwable cause) {
        super(cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
