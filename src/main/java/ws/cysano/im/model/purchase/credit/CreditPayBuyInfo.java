/*
 * Describes one card purchase: buyer, product, quantity, price, coupon and platform, with the card
 * details nested in cardInfo.
 */
package ws.cysano.im.model.purchase.credit;

import java.math.BigDecimal;

public class CreditPayBuyInfo {
	/**
	 * Primitive fields default to 0 or false when unset, while reference fields default to null.
	 */
	public long publicId;
	public long userId;
	public String productId;
	public String isoCountryCode;
	public int quantity;
	/**
	 * BigDecimal keeps the price exact, with no binary floating-point rounding.
	 */
	public BigDecimal amount;
	public String currency;
	public long couponId;
	public long couponCode;
	public String platform;
	public CreditCardInfo cardInfo;
	public boolean isRecurring;

	@Override
	public String toString() {
		return "CreditPayBuyInfo [publicId=" + publicId + ", userId=" + userId
				+ ", productId=" + productId + ", isoCountryCode="
				+ isoCountryCode + ", quantity=" + quantity + ", amount="
				+ amount + ", currency=" + currency + ", couponId=" + couponId
				+ ", couponCode=" + couponCode + ", platform=" + platform
				+ ", cardInfo=" + cardInfo + "]";
	}

}
