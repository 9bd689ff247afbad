/*
 * Throwable built from a WebView load error, keeping the error code and the failing URL with the
 * message.
 */
package ws.cysano.im.net;

public class SinaAuthError extends Throwable {

    private int errorCode;
    private String failingUrl;

    public SinaAuthError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }
}
