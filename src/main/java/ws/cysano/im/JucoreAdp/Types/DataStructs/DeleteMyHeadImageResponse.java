/*
 * Serializable result of deleting the user's head image, returning the profile's latest version
 * code.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DeleteMyHeadImageResponse implements Serializable {
    private static final long serialVersionUID = -913259855157164103L;
    public int errCode;
    public String errReason;
    public int LatestProfileVerCode;
}
