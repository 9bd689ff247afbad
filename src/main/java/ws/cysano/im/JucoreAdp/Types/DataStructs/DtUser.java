/*
 * Serializable user record with an ID, email, phone and address type.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class DtUser implements Serializable {

    private static final long serialVersionUID = 5976950485860715990L;
    public long userID;            // 调用返回userID
    public String  uEmail;         // 只有在加用户时调用
    public String  uPhone;

    public int addressType;
}
