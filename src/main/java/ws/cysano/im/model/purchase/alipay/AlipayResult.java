package ws.cysano.im.model.purchase.alipay;

import ws.cysano.im.model.purchase.billing.ParamUtil;
import ws.cysano.im.model.purchase.billing.SignatureVerifier;
import ws.cysano.im.util.StringUtil;

/**
 * The text the Alipay client hands back after a payment, in the form
 * resultStatus={9000};memo={...};result={partner="..."&...&success="true"&sign_type="RSA"&sign="..."}.
 * parse() splits it; the payment counts (verified) only when the result says success="true" and
 * its RSA signature, over the text before &sign_type, verifies against Alipay's public key.
 */
public class AlipayResult {
    /**
     * Alipay's public key (X.509, Base64). It is not part of this source; while it is empty no
     * result verifies.
     */
    public static String alipayPublicKey = "";

    private String rawResult;
    public String resultStatus;
    public String statusCode;
    public String memo;
    private String content = "";
    public boolean verified = false;

    public AlipayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        if (StringUtil.isEmpty(rawResult)) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        statusCode = resultStatus;
        memo = getValue(rawResult, "memo");
        String result = getValue(rawResult, "result");
        content = result == null ? "" : result;
        verified = checkSign(content);
    }

    public String getContent() {
        return content;
    }

    private static boolean checkSign(String result) {
        if (StringUtil.isEmpty(result)) {
            return false;
        }
        if (!"true".equals(ParamUtil.getParamValue(result, "success"))) {
            return false;
        }
        int signTypeStart = result.indexOf("&sign_type=");
        String sign = ParamUtil.getParamValue(result, "sign");
        if (signTypeStart < 0 || StringUtil.isEmpty(sign) || StringUtil.isEmpty(alipayPublicKey)) {
            return false;
        }
        return SignatureVerifier.verifySignature(result.substring(0, signTypeStart), sign, alipayPublicKey);
    }

    // the text between "key={" and the matching "}"
    private static String getValue(String src, String key) {
        String prefix = key + "={";
        int start = src.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = src.lastIndexOf("}");
        int next = src.indexOf("};", start);
        if (next >= 0) {
            end = next;
        }
        if (end < start) {
            return null;
        }
        return src.substring(start, end);
    }
}
