/*
 * Plain holder that binds an email address to a Facebook ID and token.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class BindEmailWithFacebook {
    public String facebookID;
    public String facebookToken;
    public String email;

}
