package ws.cysano.im.shadows;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.URI;

/**
 * Host setting for the invite server (see InviteServer): where "invite.server.host" is given, a
 * request of the app's HTTP client (Apache HttpClient, as HttpPostClient uses it) for the invite
 * host goes to the invite stand-in on this machine. Every other request, and every request
 * without the setting, keeps the target its address names, as CloseableHttpClient finds it.
 */
@Implements(className = "org.apache.http.impl.client.CloseableHttpClient", isInAndroidSdk = false)
public class ShadowInviteHost {

    @Implementation
    protected static HttpHost determineTarget(HttpUriRequest request) throws ClientProtocolException {
        URI uri = request.getURI();
        if (uri.isAbsolute() && InviteServer.settingHost() != null && InviteServer.HOST.equalsIgnoreCase(uri.getHost())) {
            try {
                return new HttpHost(InviteServer.settingHost(), InviteServer.port(), uri.getScheme());
            } catch (IOException e) {
                throw new ClientProtocolException("invite stand-in: " + e.getMessage(), e);
            }
        }
        return Shadow.directlyOn(CloseableHttpClient.class, "determineTarget",
                ClassParameter.from(HttpUriRequest.class, request));
    }
}
