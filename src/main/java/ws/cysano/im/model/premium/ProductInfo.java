package ws.cysano.im.model.premium;

/**
 * Plain data holder. price is kept as text, not as a number.
 */
public class ProductInfo {
    public String productId;//产品id
    public String productName;//产品名字
    public int quantity;//数量
    public String price;//产品价格
    public int productType;//产品类型
    public String paymentId;//订单号
    public String receiverUserId;//受赠人id
}
