package ws.cysano.im.model.billing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.privatenumber.bean.CodeBean;

/**
 * Builds the form-style bodies (each field as "&name=value") of the /billing/gpiab/* calls.
 * Purchase data and signatures are URL-encoded, since they may hold '&', '=' or '+'.
 */
public class PurchaseUrlBuilder {

    public static String buildCreateOrderParams(String userId, String productId, SkuDetails skuDetails,
                                                CodeBean codeBean, boolean isRenew, IClientInstance client) {
        StringBuffer postBody = new StringBuffer();
        appendLogin(postBody, userId, client);
        postBody.append("&productId=").append(productId);
        postBody.append("&price=").append(encode(skuDetails.getPrice()));
        postBody.append("&priceAmountMicros=").append(skuDetails.getPriceAmountMicros());
        postBody.append("&currency=").append(skuDetails.getPriceCurrencyCode());
        if (codeBean != null) {
            postBody.append("&packageServiceId=").append(codeBean.packageServiceId);
            postBody.append("&countryCode=").append(codeBean.countryCode);
            postBody.append("&areaCode=").append(codeBean.areaCode);
            postBody.append("&phoneNumber=").append(codeBean.phoneNumber);
            postBody.append("&isRenew=").append(isRenew ? 1 : 0);
        }
        return postBody.toString();
    }

    public static String buildVerifyParams(String userId, Purchase purchase, IClientInstance client) {
        StringBuffer postBody = new StringBuffer();
        appendLogin(postBody, userId, client);
        postBody.append("&productId=").append(purchase.getSku().toUpperCase());
        postBody.append("&developerPayload=").append(encode(purchase.getDeveloperPayload()));
        postBody.append("&purchaseData=").append(encode(purchase.getOriginalJson()));
        postBody.append("&signature=").append(encode(purchase.getSignature()));
        return postBody.toString();
    }

    public static String buildDeliverParams(String userId, Purchase purchase, IClientInstance client) {
        StringBuffer postBody = new StringBuffer();
        appendLogin(postBody, userId, client);
        postBody.append("&productId=").append(purchase.getSku().toUpperCase());
        postBody.append("&developerPayload=").append(encode(purchase.getDeveloperPayload()));
        postBody.append("&orderId=").append(encode(purchase.getOrderId()));
        postBody.append("&purchaseToken=").append(encode(purchase.getToken()));
        return postBody.toString();
    }

    public static String buildPurchaseFailedParams(String userId, String developerPayload, String errCode,
                                                   IClientInstance client) {
        StringBuffer postBody = new StringBuffer();
        appendLogin(postBody, userId, client);
        postBody.append("&developerPayload=").append(encode(developerPayload));
        postBody.append("&errCode=").append(errCode);
        return postBody.toString();
    }

    private static void appendLogin(StringBuffer postBody, String userId, IClientInstance client) {
        postBody.append("&userId=").append(userId);
        postBody.append("&token=").append(client.GetLoginToken());
        postBody.append("&deviceId=").append(client.GetDeviceID(null, 0));
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
