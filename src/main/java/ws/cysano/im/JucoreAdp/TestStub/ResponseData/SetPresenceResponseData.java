/*
 * Returns a new CommonCmdResponse with no fields assigned here; each call replaces rData with a
 * fresh object.
 */
package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;

public class SetPresenceResponseData {
    private CommonCmdResponse rData;

    /**
     * create rData, then return it
     */
    public CommonCmdResponse getResponseData() {
        rData = new CommonCmdResponse();

        return rData;
    }
}
