/*
 * The product IDs are kept as one comma-separated string with no trailing comma, so splitting it
 * on "," yields exactly eight IDs.
 */
package ws.cysano.im.model.premium;

public class PremiumFeatures {

    public static String premiumFeatures = // 高级特权功能的产品ID列表
            "CM_AND_IAP_PREMIUM_FEATURES," +
            "CM_AND_IAP_PREMIUM_FEATURES_PART1," +
            "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1," +
            "CM_AND_IAP_PREMIUM_FEATURES_PART2," +
            "CM_AND_IAP_NEW_PREMIUM_FEATURES," +
            "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT," +
            "CM_IAP_ADV_DOODLE_007," +
            "DA1_IAP_ADV_DOODLE_007";
}
