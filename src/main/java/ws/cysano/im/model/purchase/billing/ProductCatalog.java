/*
 * Translates in-app billing product codes into numeric ids, plan groups, localized names and
 * titles, price strings, price in cents, icon keys and vault names, and records premium-feature
 * purchases. Every lookup is a chain of string comparisons over a fixed set of codes, and an
 * unmatched code falls through to 0, false or an empty string rather than failing.
 * normalizeProductCode folds alias and prefixed codes into canonical codes, so a caller holding
 * such a code can pass the result to the other lookups, which match exact canonical codes. No
 * method keeps state; only openAdvancedVersion has a side effect, through PremiumFeatures. A null
 * productCode throws NullPointerException in every method that takes one, because each calls
 * productCode.equals, startsWith or endsWith first.
 */
package ws.cysano.im.model.purchase.billing;

import android.content.Context;

import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The class has no fields, so any instance answers every query the same way and instances can be
 * created freely.
 */
public class ProductCatalog {

    /**
     * Matching is exact and case-sensitive, so "cm_and_iap_basic_vault" gets 0. The branch order
     * is not id order, but each code maps to one id from 1 to 24 and getProductCode inverts it.
     * For example, "CM_AND_IAP_PREMIUM_FEATURES_PART2" gives 11, and getProductCode(11) returns
     * that code again. Alias codes such as "CM_IAP_CALLINGPLAN_08" also get 0 unless
     * normalizeProductCode is applied first.
     */
    public int getProductId(String productCode) {
        // 0 is the "unknown" result, and no listed product uses it.
        int id = 0;
        if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            id = 1;
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")) {
            id = 9;
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            id = 12;
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1")) {
            id = 10;
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")) {
            id = 13;
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            id = 11;
        } else if (productCode.equals("CM_IAP_ADV_DOODLE_007")) {
            id = 7;
        } else if (productCode.equals("DA1_IAP_ADV_DOODLE_007")) {
            id = 8;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")) {
            id = 6;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            id = 2;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            id = 3;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06")) {
            id = 4;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")) {
            id = 14;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11")) {
            id = 5;
        } else if (productCode.equals("CM_AND_IAP_BASIC_VAULT")) {
            id = 15;
        } else if (productCode.equals("CM_AND_IAP_STANDARD_VAULT")) {
            id = 16;
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            id = 17;
        } else if (productCode.equals("CM_AND_IAP_SUPER_VAULT")) {
            id = 18;
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_04")) {
            id = 19;
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_03")) {
            id = 20;
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_02")) {
            id = 21;
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
            id = 22;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            id = 23;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            id = 24;
        }
        return id;
    }

    /**
     * The cast keeps only the low 32 bits, so 4294967297L (2^32 + 1) becomes 1 and returns
     * "CM_AND_IAP_PREMIUM_FEATURES". Values from 1 to 24 pass through unchanged.
     */
    public String getProductCodeById(long id) {
        return getProductCode((int) id);
    }

    /**
     * Ids outside 1 to 24, including 0 and negatives, match no case and return the empty string. A
     * change here must stay in step with getProductId so the two remain inverses.
     */
    public String getProductCode(int id) {
        String productCode = "";
        switch (id) {
            case 1:
                productCode = "CM_AND_IAP_PREMIUM_FEATURES";
                break;
            case 2:
                productCode = "CM_AND_IAP_CALLINGPLAN_01";
                break;
            case 3:
                productCode = "CM_AND_IAP_CALLINGPLAN_03";
                break;
            case 4:
                productCode = "CM_AND_IAP_CALLINGPLAN_06";
                break;
            case 5:
                productCode = "CM_AND_IAP_CALLINGPLAN_11";
                break;
            case 6:
                productCode = "CM_AND_IAP_NEW_CALLINGPLAN_01";
                break;
            case 7:
                productCode = "CM_IAP_ADV_DOODLE_007";
                break;
            case 8:
                productCode = "DA1_IAP_ADV_DOODLE_007";
                break;
            case 9:
                productCode = "CM_AND_IAP_NEW_PREMIUM_FEATURES";
                break;
            case 10:
                productCode = "CM_AND_IAP_PREMIUM_FEATURES_PART1";
                break;
            case 11:
                productCode = "CM_AND_IAP_PREMIUM_FEATURES_PART2";
                break;
            case 12:
                productCode = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";
                break;
            case 13:
                productCode = "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1";
                break;
            case 14:
                productCode = "CM_AND_IAP_NEW_CALLINGPLAN_06";
                break;
            case 15:
                productCode = "CM_AND_IAP_BASIC_VAULT";
                break;
            case 16:
                productCode = "CM_AND_IAP_STANDARD_VAULT";
                break;
            case 17:
                productCode = "CM_AND_IAP_PREMIUM_VAULT";
                break;
            case 18:
                productCode = "CM_AND_IAP_SUPER_VAULT";
                break;
            case 19:
                productCode = "CM_AND_NEWCALLINGPLAN_04";
                break;
            case 20:
                productCode = "CM_AND_NEWCALLINGPLAN_03";
                break;
            case 21:
                productCode = "CM_AND_NEWCALLINGPLAN_02";
                break;
            case 22:
                productCode = "CM_AND_NEWCALLINGPLAN_01";
                break;
            case 23:
                productCode = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
                break;
            case 24:
                productCode = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
                break;
        }
        return productCode;
    }

    /**
     * Branches are tested top to bottom and the first match wins. Codes that match no branch,
     * including vault and premium codes, are returned unchanged. For example,
     * "CM_IAP_CALLINGPLAN_08" and "DA1_IAP_CALLINGPLAN_08" both become
     * "CM_AND_IAP_NEW_CALLINGPLAN_06", which getProductId then maps to 14.
     */
    public String normalizeProductCode(String productCode) {
        // A code that is already canonical is reassigned to itself. That branch is still needed,
        // because it stops the code from reaching the later alias branches.
        if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            productCode = "CM_AND_IAP_CALLINGPLAN_01";
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                productCode.equals("CM_IAP_CALLINGPLAN_01") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_01")) {
            productCode = "CM_AND_IAP_NEW_CALLINGPLAN_01";
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                productCode.equals("CM_IAP_CALLINGPLAN_01_UPGRADE") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_01_UPGRADE") ||
                productCode.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_01") ||
                productCode.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_01") ||
                productCode.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_01")) {
            productCode = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                productCode.equals("CM_IAP_CALLINGPLAN_03") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_03")) {
            productCode = "CM_AND_IAP_CALLINGPLAN_03";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                productCode.equals("CM_IAP_CALLINGPLAN_06") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_06") ||
                productCode.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_06") ||
                productCode.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_06") ||
                productCode.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_06")) {
            productCode = "CM_AND_IAP_CALLINGPLAN_06";
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                productCode.equals("CM_IAP_CALLINGPLAN_08") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_08")) {
            productCode = "CM_AND_IAP_NEW_CALLINGPLAN_06";
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") ||
                productCode.equals("CM_IAP_CALLINGPLAN_08_UPGRADE") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_08_UPGRADE") ||
                productCode.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_08") ||
                productCode.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_08") ||
                productCode.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_08")) {
            productCode = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11") ||
                productCode.equals("CM_IAP_CALLINGPLAN_11") ||
                productCode.equals("DA1_IAP_CALLINGPLAN_11") ||
                productCode.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_11") ||
                productCode.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_11") ||
                productCode.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_11")) {
            productCode = "CM_AND_IAP_CALLINGPLAN_11";
        } else if (productCode.equals("CM_TRIAL_CALLINGPLAN")) {
            productCode = "CM_TRIAL_CALLINGPLAN";
        }
        return productCode;
    }

    /**
     * Group numbers are not product ids. For example, "CM_AND_IAP_CALLINGPLAN_11" is group 5 but
     * id 5 too, while "CM_AND_IAP_NEW_CALLINGPLAN_06" is group 6 but id 14. Both mini-plan codes
     * share group 2, and the three premium codes share group 1. The PART1 and PART2 codes, the
     * vaults, the trial and the four CM_AND_NEWCALLINGPLAN codes all fall to 0.
     */
    public int getPlanGroup(String productCode) {
        if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES") ||
                productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES") ||
                productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            return 1;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            return 2;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            return 3;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06")) {
            return 4;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")) {
            return 6;
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11")) {
            return 5;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            return 7;
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            return 8;
        } else {
            return 0;
        }
    }

    /**
     * Each branch reads a localized string through the Context, so the result follows the device
     * locale. Different codes can share a string; for example, "CM_AND_NEWCALLINGPLAN_04" and both
     * 01 codes all show the mini-plan name. Vault and PART codes get the empty string.
     */
    public String getPlanName(Context context, String productCode) {
        String title = "";
        if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")) {
            title = context.getString(R.string.Key_5065_Mini_Plan);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            title = context.getString(R.string.Key_5065_Mini_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            title = context.getString(R.string.small_package);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            title = context.getString(R.string.private_three_months_package);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06")) {
            title = context.getString(R.string.Key_5066_Medium_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            title = context.getString(R.string.Key_5031_call_plan_180day);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11")) {
            title = context.getString(R.string.Key_5065_Unlimited_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            title = context.getString(R.string.premium_feature);
        } else if (productCode.equals("CM_TRIAL_CALLINGPLAN")) {
            // This title is a fixed literal rather than a resource, so it reads the same in every
            // locale.
            title = "Trial calling plan";
        }
        else if (productCode.equals("CM_AND_NEWCALLINGPLAN_04")) {
            title = context.getString(R.string.Key_5065_Mini_Plan);
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_03")) {
            title = context.getString(R.string.Key_5066_Medium_Plan);//mediumplan
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_02")) {
            title = context.getString(R.string.Key_5031_call_plan_180day);
        } else if (productCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
            title = context.getString(R.string.Key_5065_Unlimited_Plan);//unlimited
        }

        return title;
    }

    /**
     * This method matches getPlanName for the eight CM_AND_IAP calling-plan codes. It differs in
     * two ways: the premium extension uses the gift_premium_advance string instead of
     * premium_feature, and there are no branches for the trial or the CM_AND_NEWCALLINGPLAN codes,
     * which therefore get an empty title.
     */
    public String getPlanTitle(Context context, String productCode) {
        String title = "";
        if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")) {
            title = context.getString(R.string.Key_5065_Mini_Plan);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            title = context.getString(R.string.Key_5065_Mini_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            title = context.getString(R.string.small_package);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            title = context.getString(R.string.private_three_months_package);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06")) {
            title = context.getString(R.string.Key_5066_Medium_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            title = context.getString(R.string.Key_5031_call_plan_180day);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11")) {
            title = context.getString(R.string.Key_5065_Unlimited_Plan);
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            title = context.getString(R.string.gift_premium_advance);
        }
        return title;
    }

    /**
     * The twelve codes here are the eight that getPlanGroup puts in groups 2 to 8, plus the four
     * CM_AND_NEWCALLINGPLAN codes. The trial code and any alias not yet normalized return false.
     */
    public boolean isCallingPlan(String productCode) {
        return productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
        productCode.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                productCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                productCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_IAP_CALLINGPLAN_11") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_04") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_03") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_02") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_01");
    }

    /**
     * Only the extension code qualifies; "CM_AND_IAP_NEW_PREMIUM_FEATURES" and
     * "CM_AND_IAP_PREMIUM_FEATURES" return false.
     */
    public boolean isPremiumExtension(String productCode) {
        return productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
    }

    /**
     * Marks the advanced version as purchased for the given product
     *
     * @param productCode billing item product
     */
    public void openAdvancedVersion(Context context, String productCode) {
        // Each of the three premium codes sets its own purchase flag, and only ever to true;
        // nothing here clears a flag. Any other code, including the PART1 and PART2 codes, writes
        // nothing.
        if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            PremiumFeatures.setFeaturePurchased(true, context, "NewPremiunExtFeatursPurchase");
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")) {
            PremiumFeatures.setFeaturePurchased(true, context, "NewPremiunFeatursPurchase");
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES")) {
            PremiumFeatures.setFeaturePurchased(true, context, "premiunFeatursPurchase");
        }
    }

    /**
     * The price comes from getPlanPrice as a decimal string. It is parsed as a float, multiplied
     * by 100 and truncated toward zero by the cast. For example, "2.5" gives 250. An empty string
     * skips parsing and returns 0.
     */
    public long getPlanPriceCents(
            Context context, String productCode) {
        long price = 0;
        String priceStr = getPlanPrice(context, productCode);
        if (!StringUtil.isEmpty(priceStr)) {
            float priceF = 0;
            try {
                // Float.parseFloat rejects a currency symbol or a comma used as the decimal
                // separator, so such strings end up as 0 cents.
                priceF = Float.parseFloat(priceStr);
            } catch (NumberFormatException ex) {
            }
            price = (long) (priceF * 100);
        }
        return price;
    }

    /**
     * Several codes share one price resource. For example, "CM_AND_IAP_CALLINGPLAN_06",
     * "CM_AND_NEWCALLINGPLAN_03", "CM_AND_IAP_NEW_CALLINGPLAN_06" and "CM_AND_NEWCALLINGPLAN_02"
     * all read private_six_desc_package_money. Unmatched codes, including the base premium codes,
     * the trial and the 01 alias forms, return the empty string.
     */
    public String getPlanPrice( Context context, String productCode) {
        String price = "";
        if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_04")) {
            price = context.getString(R.string.private_one_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            price = context.getString(R.string.private_one_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            price = context.getString(R.string.private_one_desc_package_money_upgrade);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            price = context.getString(R.string.private_six_desc_package_money_upgrade);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            price = context.getString(R.string.private_three_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_03")) {
            price = context.getString(R.string.private_six_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_02")) {
            price = context.getString(R.string.private_six_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11") ||
                productCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
            price = context.getString(R.string.private_year_desc_package_money);
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")) {
            price = context.getString(R.string.advan_ver_price);
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")) {
            price = context.getString(R.string.advan_ver_part1_price);
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            price = context.getString(R.string.advan_ver_part2_price);
        } else if (productCode.equals("CM_AND_IAP_BASIC_VAULT")) {
            // The vault price is the second comma-separated field of the tag string; a tag "A,B,C"
            // yields "B". The tag must contain at least one comma, otherwise indexing [1] throws
            // ArrayIndexOutOfBoundsException.
            price = context.getString(R.string.cloud_package_basic_tag).split(",")[1];
        } else if (productCode.equals("CM_AND_IAP_STANDARD_VAULT")) {
            price = context.getString(R.string.cloud_package_standard_tag).split(",")[1];
        } else if (productCode.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            price = context.getString(R.string.cloud_package_premium_tag).split(",")[1];
        } else if (productCode.equals("CM_AND_IAP_SUPER_VAULT")) {
            price = context.getString(R.string.cloud_package_super_tag).split(",")[1];
        }
        return price;
    }

    /**
     * The method returns a key string rather than a resource id. The upgrade variants share their
     * base plan's key, so both 01 codes and the 01 upgrade map to "callingplan_mini". Vault, trial
     * and CM_AND_NEWCALLINGPLAN codes get the empty string.
     */
    public String getPlanIconKey(String productCode) {
        String iconKey = "";
        if (productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            iconKey = "callingplan_mini";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            iconKey = "callingplan_mini";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_03")) {
            iconKey = "callingplan_small";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                productCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            iconKey = "callingplan_medium";
        } else if (productCode.equals("CM_AND_IAP_CALLINGPLAN_11")) {
            iconKey = "callingplan_large";
        } else if (productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT") ||
                productCode.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1") ||
                productCode.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")) {
            iconKey = "premiumversion";
        }
        return iconKey;
    }

    /**
     * Unlike the other lookups, this uses endsWith, so a code with any prefix still matches. For
     * example, "XYZ_CM_AND_IAP_SUPER_VAULT" gets the super-vault name. No vault suffix ends
     * another, so the branch order does not change the result.
     */
    public String getVaultName(Context context, String productCode) {
        String vaultName = "";
        if (productCode.endsWith("CM_AND_IAP_BASIC_VAULT")) {
            vaultName = context.getString(R.string.Key_6609_product_1g_online_vault);
        } else if (productCode.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
            vaultName = context.getString(R.string.Key_6219_standard_plan);
        } else if (productCode.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
            vaultName = context.getString(R.string.Key_6610_product_4g_online_vault);
        } else if (productCode.endsWith("CM_AND_IAP_SUPER_VAULT")) {
            vaultName = context.getString(R.string.Key_6611_product_16g_online_vault);
        }
        return vaultName;
    }
}
