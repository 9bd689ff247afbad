/*
 * Plain holder for an activation request's push provider, push token and confirmation code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivationCmd {
    public int enum_pushProvider;
    public String pushMsgToken;
    public int confirmCode;
    public ActivationCmd() {
    }
}
