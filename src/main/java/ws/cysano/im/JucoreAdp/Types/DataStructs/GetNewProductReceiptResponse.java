/*
 * Field-only reply carrying a product receipt: error status, buyer, product, quantity, and the
 * server signature and data string that come with it.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * 获取应用内的虚拟商品信息 返回
 * 
 * 
 */
public class GetNewProductReceiptResponse {
	public int errCode;
	public String errReason;
	public long userId;
	public String productId;
	public long quantity;
	public String countryCode;
	public String randomKey;
	public String serverSign;
	public String appId;
	public String dataString;
	
}
