/*
 * Serializable reply type with no fields of its own; its constructor only calls Object's
 * constructor.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class FindUserResponse implements  Serializable{
    private static final long serialVersionUID = -6767752641209895334L;
	public FindUserResponse() {
        super();
    }
}
