package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Premium 产品包，高级会员服务
 * 
 * 
 */
public class PremiumPackage {
	public int packetId;// 产品id，如1或6
	public long startTime;// 开始时间，单位：秒
	/**
	 * Because endTime is exclusive, a start of 1000 and an end of 1060 covers 60 seconds.
	 */
	public long endTime;// 结束时间，不包含这个时间点
	public long expiration;// 过期时间，截止到这个时间点，不包含这个时间点
	public long lifeTime;// 套餐的有效期，单位：秒
	public String packetName;// 产品名，如：12 Months Premium Plus、No Ads
	public String unifiedProductId;// 统一产品ID，今后iOS和Android客户端匹配产品统一以此为准
}
