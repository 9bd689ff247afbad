/*
 * Serializable price reply for an app ID, with three product lists, the accepted payment type
 * codes and payment provider info strings.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

/**
 * 批量获取普通虚拟商品的商品价格 返回
 * 
 * 
 */
public class GetVirtualProductResponse implements Serializable {
	private static final long serialVersionUID = -4406343092995478809L;
	public String appId;
	public Vector<VirtualProduct> multiCountryPlanList; // 普通产品
	public Vector<VirtualProduct> selfProductList; // 自己公司的套餐
	public Vector<VirtualProduct> iapProductList; // 苹果的套餐
	/**
	 * Each element is one payment type code, so the array length is the number of types offered;
	 * it is null if never set.
	 */
	public int[] paymentTypes; // 支付方式
	public String paypalInfo;
	public String braintreeInfo;
	/**
	 * Raw int code with no mapping or range check in this class.
	 */
	public int enum_product_os_type;
}
