/*
 * Always returns the fixed int 1 as the session-close result.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

public class SessionCloseResponseData {
    public int getResponseData() {
        return 1;
    }
}
