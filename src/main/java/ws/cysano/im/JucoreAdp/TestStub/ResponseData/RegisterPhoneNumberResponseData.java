package ws.cysano.im.JucoreAdp.TestStub.ResponseData;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;

/**
 * imitate response of register phone number command
 */
public class RegisterPhoneNumberResponseData {
    private CommonCmdResponse rData;
    
    /**
     * create rData, then return it
     */
    public CommonCmdResponse getResponseData() {
        // Each call replaces rData with a fresh, unfilled response, so a response handed out
        // earlier is never changed by a later call.
        rData = new CommonCmdResponse();
        
        return rData;
    }
}
