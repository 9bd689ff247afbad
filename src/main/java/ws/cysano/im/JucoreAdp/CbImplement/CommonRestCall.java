/*
 * Sends two REST requests through the client instance from Jucore, each with a body built as
 * &-joined key=value pairs rather than JSON. ip2loc passes 34 with path /websvr/ip2loc, and
 * requestTrialNumberInfo passes 35 with /pstn/share/requestTrialNumberInfo; both pass 0 as the
 * first and last arguments.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;

public class CommonRestCall {
    public static void ip2loc(String remoteUrl) {
        IClientInstance clinstance = Jucore.getInstance().getClientInstance();
        clinstance.CommonRestCall(0L,
                34,
                createJsonIp2loc(clinstance, remoteUrl),
                "/websvr/ip2loc",
                0L);
    }

    private static String createJsonIp2loc(IClientInstance clientInstance, String remoteUrl) {
        StringBuffer postBody = new StringBuffer();
        // Values are appended without encoding, giving a body such as
        // &QueryIP=<remoteUrl>&token=...&userId=...&TrackCode=...&deviceId=..., which starts with
        // '&'.
        postBody.append("&QueryIP=").append(remoteUrl);

        postBody.append("&token=").append(clientInstance.GetLoginToken());
        postBody.append("&userId=").append(AppDataManager.peekInstance().getOrCreateUserSettings().userId);
        postBody.append("&TrackCode=").append("290417108725763");
        postBody.append("&deviceId=").append(clientInstance.GetDeviceID(null, 0));
        return postBody.toString();
    }

    public static void requestTrialNumberInfo() {
        IClientInstance clinstance = Jucore.getInstance().getClientInstance();
        clinstance.CommonRestCall(0L,
                35,
                createJsonTrialNumberInfo(clinstance),
                "/pstn/share/requestTrialNumberInfo",
                0L);
    }

    private static String createJsonTrialNumberInfo(IClientInstance clientInstance) {
        StringBuffer postBody = new StringBuffer();
        // apiVersion is fixed at 0 and comes first, so this body also starts with '&'.
        postBody.append("&apiVersion=0");
        postBody.append("&userId=").append(AppDataManager.peekInstance().getOrCreateUserSettings().userId);
        postBody.append("&token=").append(clientInstance.GetLoginToken());
        postBody.append("&deviceId=").append(clientInstance.GetDeviceID(null, 0));
        return postBody.toString();
    }
}
