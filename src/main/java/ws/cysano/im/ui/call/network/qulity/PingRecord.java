/*
 * Holds one ping's request tag with its send tick and reply-arrival tick; toString logs all three
 * and returns the default Object string.
 */
package ws.cysano.im.ui.call.network.qulity;

import ws.cysano.im.util.Logger;

public class PingRecord {
	public int startTick;
	public int requestTag;
	public int responseArrivalTick;
	public String toString(){
		Logger.log("RecevieNetworkPackage","requestTag = " + requestTag + " nStartTick = " + startTick + " nResponseArrivalTick = " + responseArrivalTick);
		return super.toString();
	}
}
