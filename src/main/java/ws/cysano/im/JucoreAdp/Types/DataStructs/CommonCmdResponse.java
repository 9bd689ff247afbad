/*
 * Serializable generic command reply. It carries an error code and reason plus int flags that turn
 * trial number features on or off.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;

public class CommonCmdResponse implements Serializable {

	private static final long serialVersionUID = 9143879108336721596L;
	public int errCode;
	public String errReason;
    public int featuredNumTrialEnabled;
    public int autoTrialRandomNumEnabled;
    public int autoTrialSelectedNumEnabled;
    /**
     * The limit in days is held as a String, not an int, so callers must parse it.
     */
    public String privateNumberLimitDays;

}
