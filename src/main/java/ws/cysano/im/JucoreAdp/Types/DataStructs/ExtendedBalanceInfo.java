/*
 * Balance details: the total, primary and secondary balances, the credit exchange ratio and the
 * list of Callplan entries.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class ExtendedBalanceInfo {
	public float balance;
	public Vector<Callplan> thePlansList;
	public float primaryBalance;
	public float viceBalance;
	public float creditExchangeRatio;
}
