/*
 * Turns the JSON text of REST replies into result objects, one method per reply type. Each method
 * parses the string with org.json and branches on the top-level Result: 1 is success and fills the
 * reply-specific fields, while any other value marks failure. Optional keys are guarded either by
 * has() or by contains() on the raw string, a substring test that also matches text inside values.
 * Every exception is caught and logged; some methods then return null and others return the partly
 * filled object, as noted on each. The methods share no state.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestCreateOrderRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestDeliverRespone;
import ws.cysano.im.JucoreAdp.CbImplement.androidPay.CommonRestVerifyPurchaseDataRespone;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonSuperPasswordResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ExtendedBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetQuestionAndGpsHintResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PaypalRefundResponse;
import ws.cysano.im.analytics.AdInfo;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.billing2.CouponList;
import ws.cysano.im.model.profile.ProfileItem;
import ws.cysano.im.util.Logger;

public class CommonRestCBDataParser {

    /**
     * Maps each products[i].productId to its status; a later duplicate productId overwrites the
     * earlier one. Returns null when Result is not 1. svrSign and TrackCode must be present even
     * though only products feeds the map: if either is missing, the getter throws and the empty
     * map is returned. An exception inside the loop keeps the entries already put, so a caller
     * gets a partial map rather than null.
     */
    public HashMap<String, Integer> ParseOnQueryFriendProductPurchasedResponse(String recvJsonString) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");

            if (errCode != 1) {
                // error happens
                result = null;
            } else {
                String svrSign = mJSONObject.getString("svrSign");

                long trackCode = mJSONObject.getLong("TrackCode");

                long userId = AppDataManager.peekInstance().getOrCreateUserSettings().userId;

                JSONArray productArray = mJSONObject.getJSONArray("products");
                int productLen = productArray.length();
                for (int i = 0; i < productLen; i++) {
                    JSONObject tempObject = productArray.getJSONObject(i);

                    String productId = tempObject.getString("productId");

                    int status = tempObject.getInt("status");

                    result.put(productId, status);
                }
            }
        } catch (Exception e) {
            Logger.logError("OnQueryFriendProductPurchasedResponse", "Exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * Gives errCode 0 on success, or the server's ErrCode with Reason as errReason on failure.
     * Example: {"Result":0,"ErrCode":0,"Reason":"x"} yields errCode 1 and errReason "x", so a
     * failed Result never reads as 0. A missing ErrCode or Reason on failure, or unparsable text,
     * makes the method return null.
     */
    public CommonCmdResponse ParseCommonResponse(String recvJsonString) {
        CommonCmdResponse result = new CommonCmdResponse();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                if (result.errCode == 0) {
                    //Reason里面也有可能有ErrCode=0这种错误，我们认为是假的成功
                    result.errCode = 1;
                }
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseCommonResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Builds one Callplan per callPlans entry; the JSON keys flag, id, type and name land in
     * giftFlag, planId, planType and planName. Every key is read with a throwing getter, so one
     * missing key stops the loop. Returns null when Result is not 1, but after an exception it
     * returns the object anyway, holding the plans added before the failure.
     */
    public ExtendedBalanceInfo ParseOnExtendCallPlanResponse(String recvJsonString) {
        ExtendedBalanceInfo result = new ExtendedBalanceInfo();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");

            if (errCode != 1) {
                // error happens
                result = null;
            } else {
                // Created before the loop, so a reply with an empty callPlans array still yields
                // an empty list.
                result.thePlansList = new Vector<Callplan>();
                JSONArray callPlansArray = mJSONObject.getJSONArray("callPlans");
                int callPlanLen = callPlansArray.length();
                for (int i = 0; i < callPlanLen; i++) {
                    JSONObject tempObject = callPlansArray.getJSONObject(i);

                    Callplan tempPlan = new Callplan();
                    tempPlan.giftSender = tempObject.getLong("giftSender");

                    tempPlan.giftFlag = tempObject.getInt("flag");
                    tempPlan.planId = tempObject.getInt("id");
                    tempPlan.planType = tempObject.getInt("type");
                    tempPlan.productId = tempObject.getString("productId");
                    tempPlan.phoneNum = tempObject.getString("phoneNum");
                    tempPlan.planName = tempObject.getString("name");

                    tempPlan.usedMinutesIn = tempObject.getInt("usedMinutesIn");
                    tempPlan.usedMinutesOut = tempObject.getInt("usedMinutesOut");
                    tempPlan.maxTotalMinutes = tempObject.getInt("maxTotalMinutes");

                    tempPlan.usedTextsIn = tempObject.getInt("usedTextsIn");
                    tempPlan.usedTextsOut = tempObject.getInt("usedTextsOut");
                    tempPlan.maxTotalTexts = tempObject.getInt("maxTotalTexts");

                    tempPlan.expiration = tempObject.getInt("expiration");
                    tempPlan.startTime = tempObject.getLong("startTime");
                    tempPlan.endTime = tempObject.getLong("endTime");

                    JSONArray callScopeArray = tempObject.getJSONArray("callScope");
                    int callScopeLen = callScopeArray.length();
                    // Copied element by element into an array of the same length; an empty
                    // callScope gives a zero-length array, and textScope below is handled the same
                    // way.
                    int[] tempScopeArray = new int[callScopeLen];
                    for (int j = 0; j < callScopeLen; j++) {
                        tempScopeArray[j] = callScopeArray.getInt(j);
                    }
                    tempPlan.callScope = tempScopeArray;

                    JSONArray textScopeArray = tempObject.getJSONArray("textScope");
                    int textScopeLen = textScopeArray.length();
                    int[] tempScopeArray1 = new int[textScopeLen];
                    for (int j = 0; j < textScopeLen; j++) {
                        tempScopeArray1[j] = textScopeArray.getInt(j);
                    }
                    tempPlan.textScope = tempScopeArray1;

                    result.thePlansList.add(tempPlan);
                }
            }
        } catch (Exception e) {
            Logger.logError("OnExtendCallPlanResponse", "Exception:" + e.getMessage());
        }
        return result;
    }

    /**
     * On success, copies userId, spaceUrl, secureCookie, lng and lat when their names occur in the
     * text. On failure, copies ErrCode as sent, even when it is 0, and Reason, plus leftTryTimes,
     * leftLockTime and gpsHint when present. Fields whose names do not occur keep the defaults of
     * CommonSuperPasswordResponse.
     */
    public CommonSuperPasswordResponse ParseCommonSuperPasswordResponse(String recvJsonString) {
        CommonSuperPasswordResponse result = new CommonSuperPasswordResponse();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
                // contains() scans the whole raw string, so a name that shows up only inside some
                // value passes the check; the getter then throws and the method returns null.
                if (recvJsonString.contains("userId")) {
                    result.userId = mJSONObject.getLong("userId");
                }
                if (recvJsonString.contains("spaceUrl")) {
                    result.spaceUrl = mJSONObject.getString("spaceUrl");
                }
                if (recvJsonString.contains("secureCookie")) {
                    result.secureCookie = mJSONObject.getString("secureCookie");
                }
                if (recvJsonString.contains("lng")) {
                    result.lng = mJSONObject.getInt("lng");
                }
                if (recvJsonString.contains("lat")) {
                    result.lat = mJSONObject.getInt("lat");
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
                if (recvJsonString.contains("leftTryTimes")) {
                    result.leftTryTimes = mJSONObject.getInt("leftTryTimes");
                }
                if (recvJsonString.contains("leftLockTime")) {
                    result.leftLockTime = mJSONObject.getInt("leftLockTime");
                }
                if (recvJsonString.contains("gpsHint")) {
                    result.gpsHint = mJSONObject.getString("gpsHint");
                }
            }
        } catch (Exception e) {
            Logger.logError("ParseCommonResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * On success, fills questions in order from the Questions array, which must be present, and
     * sets gpsHint when its name occurs in the text. Any exception, including a missing Questions
     * array, returns null.
     */
    public GetQuestionAndGpsHintResponse ParseOnGetSecretQuestionsResponse(String recvJsonString) {
        GetQuestionAndGpsHintResponse result = new GetQuestionAndGpsHintResponse();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");

            if (errCode == 1) {
                result.errCode = 0;
                result.questions = new Vector<String>();
                JSONArray questionArray = mJSONObject.getJSONArray("Questions");
                int queLen = questionArray.length();
                for (int i = 0; i < queLen; i++) {
                    String tempQuestion = questionArray.getString(i);
                    result.questions.add(tempQuestion);
                }

                if (recvJsonString.contains("gpsHint")) {
                    result.gpsHint = mJSONObject.getString("gpsHint");
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
                // A failed reply still gets an empty questions list, so callers can iterate it
                // without a null check.
                result.questions = new Vector<String>();
            }
        } catch (Exception e) {
            Logger.logError("ParseOnGetSecretQuestionsResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    //0=成功，1=失败，2=服务未到期，3=无法连接，
    public CommonCmdResponse ParseParseOncheckEmailConfirmed(String recvJsonString) {
        // For Result 1, confirmed is checked before expired: confirmed 1 gives 0, confirmed 0
        // gives 1, otherwise expired 0 gives 1 and expired 1 gives 2. Example: confirmed 0 with
        // expired 1 yields 1, since confirmed is checked first. Any other Result gives 3 plus
        // Reason, and ErrCode is not read.
        CommonCmdResponse result = new CommonCmdResponse();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                //这里比较复杂，涉及到confirmed和expired两个参数。
                int confirmed = mJSONObject.getInt("confirmed");

                // -1 marks expired as absent and matches neither branch below, so a confirmed
                // value other than 0 or 1 with no expired leaves errCode at its initial value.
                int expired = -1;

                if (recvJsonString.contains("expired")) {
                    expired = mJSONObject.getInt("expired");
                }

                if (confirmed == 1) {
                    //confirm 成功
                    result.errCode = 0;
                } else if (confirmed == 0 || expired == 0) {
                    result.errCode = 1;
                } else if (expired == 1) {
                    result.errCode = 2;
                }
            } else {
                // error happens
                result.errCode = 3;
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseParseOncheckEmailConfirmed", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * On success, reads the snake_case keys transaction_id and payment_type into transactionId and
     * paymentType when they occur; on failure, copies ErrCode and Reason. Any exception returns
     * null.
     */
    public PaypalRefundResponse ParsePaypalRefundResponse(String recvJsonString) {
        PaypalRefundResponse result = new PaypalRefundResponse();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
                if (recvJsonString.contains("transaction_id")) {
                    result.transactionId = mJSONObject.getString("transaction_id");
                }
                if (recvJsonString.contains("payment_type")) {
                    result.paymentType = mJSONObject.getString("payment_type");
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseOnGetSecretQuestionsResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * On success, copies each of domainId, bid, productId, developerPayload and TrackCode as a
     * string when its name occurs in the text; absent ones keep their defaults. On failure, copies
     * ErrCode and Reason. Any exception returns null.
     */
    public CommonRestCreateOrderRespone ParseCreateOrderCommonResponse(String recvJsonString) {
        CommonRestCreateOrderRespone result = new CommonRestCreateOrderRespone();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
                if (recvJsonString.contains("domainId")) {
                    result.domainId = mJSONObject.getString("domainId");
                }
                if (recvJsonString.contains("bid")) {
                    result.bid = mJSONObject.getString("bid");
                }
                if (recvJsonString.contains("productId")) {
                    result.productId = mJSONObject.getString("productId");
                }
                if (recvJsonString.contains("developerPayload")) {
                    result.developerPayload = mJSONObject.getString("developerPayload");
                }
                if (recvJsonString.contains("TrackCode")) {
                    result.TrackCode = mJSONObject.getString("TrackCode");
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseCreateOrderCommonResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Follows the same pattern as order creation but reads only developerPayload and TrackCode on
     * success; exceptions return null.
     */
    public CommonRestVerifyPurchaseDataRespone ParseVerifyPurchaseDataCommonResponse(String recvJsonString) {
        CommonRestVerifyPurchaseDataRespone result = new CommonRestVerifyPurchaseDataRespone();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
                if (recvJsonString.contains("developerPayload")) {
                    result.developerPayload = mJSONObject.getString("developerPayload");
                }
                if (recvJsonString.contains("TrackCode")) {
                    result.TrackCode = mJSONObject.getString("TrackCode");
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseVerifyPurchaseDataCommonResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * On success, reads callPlanId and developerPayload from the nested purchase object and the
     * coupon id into couponId, each only when present. Exceptions return null.
     */
    public CommonRestDeliverRespone ParseDeliverCommonResponse(String recvJsonString) {
        CommonRestDeliverRespone result = new CommonRestDeliverRespone();
        try {
            JSONObject mJSONObject = new JSONObject(recvJsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                result.errCode = 0;
                // Only this outer check uses contains(); the inner keys and coupon use has(),
                // which tests the object's actual keys.
                if (recvJsonString.contains("purchase")) {
                    JSONObject tempObject = mJSONObject.getJSONObject("purchase");
                    if (tempObject.has("callPlanId")) {
                        result.callPlanId = tempObject.getInt("callPlanId");
                    }
                    if (tempObject.has("developerPayload")) {
                        result.developerPayload = tempObject.getString("developerPayload");
                    }
                }
                if (mJSONObject.has("coupon")) {
                    JSONObject couponObj = mJSONObject.getJSONObject("coupon");
                    if (couponObj.has("id")) {
                        result.couponId = couponObj.getInt("id");
                    }
                }
            } else {
                // error happens
                result.errCode = mJSONObject.getInt("ErrCode");
                result.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("ParseDeliverCommonResponse", "Exception:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Keeps only coupons whose schema is exactly coupon_pay_discount, assigning couponId to
     * endTime, lifeTime to startTime and discount to value. Example: one entry with schema
     * coupon_pay_discount and discount 20, plus one with another schema, gives a one-item list
     * with value 20. Never returns null: an exception returns cli as filled so far.
     */
    public CouponList parseDiscountResponse(String jsonString) {
        CouponList cli = new CouponList();
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                cli.code = 0;
                // items is created only when coupons occurs in the text; otherwise it keeps the
                // CouponList default.
                if (jsonString.contains("coupons")) {
                    cli.items = new ArrayList<>();
                    JSONArray arrays = mJSONObject.getJSONArray("coupons");
                    int couponLen = arrays.length();
                    for (int i = 0; i < couponLen; i++) {
                        JSONObject couponObj = arrays.getJSONObject(i);
                        if (couponObj.has("schema") && "coupon_pay_discount".equals(couponObj.getString("schema"))) {
                            CouponItem ci = new CouponItem();
                            if (couponObj.has("couponId"))
                                ci.endTime = couponObj.getLong("couponId");
                            if (couponObj.has("lifeTime"))
                                ci.startTime = couponObj.getLong("lifeTime");
                            if (couponObj.has("discount"))
                                ci.value = couponObj.getInt("discount");
                            cli.items.add(ci);
                        }
                    }

                    return cli;
                }
            } else {
                // error happens
                cli.code = mJSONObject.getInt("ErrCode");
                cli.label = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("parseDiscountResponse", "Exception:" + e.getMessage());
        }
        return cli;
    }

    /**
     * Returns the first coupon_pay_discount entry whose discount is exactly 20, with couponId in
     * endTime and lifeTime in startTime. id carries the status, 0 on success or ErrCode on
     * failure, and couponCode carries Reason. Example: discounts 10, 20, 20 copy the second entry
     * and stop. With no match, value and the times keep the CouponItem defaults; exceptions return
     * the item as filled so far.
     */
    public CouponItem parseDiscount8RateResponse(String jsonString) {
        CouponItem ci = new CouponItem();
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                ci.id = 0;
                if (jsonString.contains("coupons")) {
                    JSONArray arrays = mJSONObject.getJSONArray("coupons");
                    int couponLen = arrays.length();
                    for (int i = 0; i < couponLen; i++) {
                        JSONObject couponObj = arrays.getJSONObject(i);
                        if (couponObj.has("schema") && "coupon_pay_discount".equals(couponObj.getString("schema"))) {
                            if (couponObj.has("discount")) {
                                int discount = couponObj.getInt("discount");
                                if (20 == discount) {
                                    ci.value = discount;
                                    if (couponObj.has("couponId"))
                                        ci.endTime = couponObj.getLong("couponId");
                                    if (couponObj.has("lifeTime"))
                                        ci.startTime = couponObj.getLong("lifeTime");
                                    // The break keeps the first match; without it, a later 20
                                    // would overwrite the times.
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // error happens
                ci.id = mJSONObject.getInt("ErrCode");
                ci.couponCode = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("parseDiscountResponse", "Exception:" + e.getMessage());
        }
        return ci;
    }

    /**
     * On success, reads region, countryName and city from QueryIPResult.location, each only when
     * present; on failure, copies ErrCode and Reason. Exceptions are logged and the profile is
     * returned as filled, so a missing Result leaves errCode at its initial value.
     */
    public ProfileItem parseIp2Loc(String jsonString) {
        ProfileItem retProfile = new ProfileItem();
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                retProfile.errCode = 0;
                if (mJSONObject.has("QueryIPResult")) {
                    JSONObject objQueryIPResult = mJSONObject.getJSONObject("QueryIPResult");
                    if (objQueryIPResult.has("location")) {
                        JSONObject objlocation = objQueryIPResult.getJSONObject("location");
                        if (objlocation.has("region"))
                            retProfile.region = objlocation.getString("region");
                        if (objlocation.has("countryName"))
                            retProfile.countryName = objlocation.getString("countryName");
                        if (objlocation.has("city"))
                            retProfile.city = objlocation.getString("city");
                    }
                }
            } else {
                // error happens
                retProfile.errCode = mJSONObject.getInt("ErrCode");
                retProfile.errReason = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("parseIp2Loc", "Exception:" + e.getMessage());
        }
        return retProfile;
    }

    /**
     * AdInfo fields carry the reply as the code assigns them: adType is the status (0 on success,
     * or ErrCode), adVersion is reportType and adUrl is Reason. Exceptions return the object as
     * filled.
     */
    public AdInfo parseReportAd(String jsonString) {
        AdInfo adInfoItem = new AdInfo();
        try {
            JSONObject mJSONObject = new JSONObject(jsonString);

            int errCode = mJSONObject.getInt("Result");
            if (errCode == 1) {
                adInfoItem.adType = 0;
                if (mJSONObject.has("reportType")){
                    adInfoItem.adVersion = mJSONObject.getInt("reportType");
                }
            } else {
                // error happens
                adInfoItem.adType = mJSONObject.getInt("ErrCode");
                adInfoItem.adUrl = mJSONObject.getString("Reason");
            }
        } catch (Exception e) {
            Logger.logError("InstallReferResponse", "Exception:" + e.getMessage());
        }
        return adInfoItem;
    }
}
