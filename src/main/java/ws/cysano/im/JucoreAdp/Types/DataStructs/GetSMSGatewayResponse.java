/*
 * Reply listing the SMS gateways for one app ID as a Vector of SMSGatewayItem.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

/**
 * 获取短信发送通道 返回
 * 
 * 
 */
public class GetSMSGatewayResponse {
	public String appId;
	public Vector<SMSGatewayItem> gatewayList;
}
