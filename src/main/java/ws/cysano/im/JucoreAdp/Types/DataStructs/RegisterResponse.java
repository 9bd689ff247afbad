/*
 * Serializable registration result carrying an error code and reason, a HowgetActiveCode value and
 * the activation code the server returned.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class RegisterResponse implements Serializable {
	
	private static final long serialVersionUID = 6087036345600252586L;
	
	public int HowgetActiveCode;
	
	public int errCode;
	
	public String errReason;
	
	// return identity code
	public int returnedActiveCode;
}
