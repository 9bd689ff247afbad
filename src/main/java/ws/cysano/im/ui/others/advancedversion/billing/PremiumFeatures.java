/*
 * Static helpers that answer premium-purchase questions from stored boolean flags, one per
 * purchase key, and from the purchase table. Each method first gets the app context from
 * AppDataManager and returns false or a default value when that context is null.
 * isPremiumPurchased combines the flags differently for vault and non-vault builds, while
 * featureNames holds the identifiers that the guide screens compare child types against.
 */
package ws.cysano.im.ui.others.advancedversion.billing;

import android.content.Context;

import java.util.Date;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.IntPair;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.StringUtil;

public class PremiumFeatures {
    /**
     * The index order matters: PremiumFeaturesChlidActivity maps indexes 0 to 5 to the CMN, lock
     * screen, notification, decoy password, private call and storage screens.
     */
    public static final String[] featureNames = { "cmn", "lockScreen", "notification", "decoyPassword", "privateCall", "storage" };

    /**
     * Trial end: 28 Feb 2014, 24:00 local time
     * @return true if premium feature trial period is over
     */
    public static boolean isTrialExpired() {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null) {
            // With no context, the trial is treated as not expired.
            return false;
        }
        @SuppressWarnings("deprecation")
        long trailEndTime = new Date(114, 1, 28, 24, 00, 00).getTime();
        long curTime = System.currentTimeMillis();
        return curTime > trailEndTime;
    }


    public static boolean isPremiumInUse() {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null) {
            return false;
        }

        boolean inUse = false;
        // Vault and non-vault builds keep the in-use state under different keys, and only a stored
        // value of exactly 1 counts as in use.
        if (AppPackageUtil.isVaultApp(context)) {
            inUse = PreferenceKeys.getInt2("PremiumUseState", context) == 1;
        } else {
            inUse = PreferenceKeys.getInt2("NewPremiumUseState", context) == 1;
        }
        return inUse;
    }

    public static boolean isPremiumPurchased() {
        boolean purchased = false;
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null) {
            return false;
        }
        // Vault builds accept any one flag through isAnyPurchasedExt. Other builds accept the
        // legacy flag or one of the full-purchase flags, while a Part1 flag counts only together
        // with Part2; for example, Part1 set and Part2 unset gives false.
        if (AppPackageUtil.isVaultApp(context)) {
            purchased = isAnyPurchasedExt();
        } else {
            if (PreferenceKeys.getBooleanDefaultFalse("premiunFeatursPurchase", context)) {
                purchased = true;
            } else if (isFeaturePurchased("NewPremiunFeatursPurchase")) {
                purchased = true;
            } else if (isFeaturePurchased("NewPremiunExtFeatursPurchase")) {
                purchased = true;
            } else if (isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")) {
                purchased = true;
            } else if (isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")) {
                purchased = true;
            } else if (isFeaturePurchased("PremiumPart1FeatursPurchase") ||
                    isFeaturePurchased("NewPremiumPart1FeatursPurchase")) {
                if (isFeaturePurchased("PremiumPart2FeatursPurchase")) {
                    purchased = true;
                }
            }
        }
        return purchased;
    }

    public static boolean isAnyPurchased() {
        boolean purchased = false;
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null) {
            return false;
        }
        // Unlike isPremiumPurchased, Part1 alone counts here, NewPremiumPart1 is not checked, and
        // Part2 alone never counts.
        if (PreferenceKeys.getBooleanDefaultFalse("premiunFeatursPurchase", context)) {
            purchased = true;
        } else if (isFeaturePurchased("NewPremiunFeatursPurchase")) {
            purchased = true;
        } else if (isFeaturePurchased("NewPremiunExtFeatursPurchase")) {
            purchased = true;
        }  else if (isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")) {
            purchased = true;
        } else if (isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")) {
            purchased = true;
        } else if (isFeaturePurchased("PremiumPart1FeatursPurchase")) {
            purchased = true;
        }
        return purchased;
    }

    public static void setFeaturePurchased(boolean value, Context context, String feature) {
        // A null context or an empty key makes the write silently do nothing.
        if (context == null || StringUtil.isEmpty(feature)) {
            return;
        }
        PreferenceKeys.putBoolean2(feature, value, context);
    }

    public static boolean isFeaturePurchased(String feature) {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null || StringUtil.isEmpty(feature)) {
            return false;
        }

        // A key that was never stored reads as false.
        return PreferenceKeys.getBooleanDefaultFalse(feature, context);
    }

    /**
     * Get the stored check state for the key
     * @return -999999987 if there is no context or the key is empty
     */
    public static int getIntSetting(String selectKey) {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null || StringUtil.isEmpty(selectKey)) {
            return -999999987;
        }
        // Otherwise the check state comes straight from the purchase table.
        return PurchaseTableOperation.getCheckState(context, selectKey);
    }

    /**
     * @param key
     * @return a pair starting with -999999987 if there is no context or the key is empty
     */
    public static IntPair getSettingInfo(String key) {
        Context context = AppDataManager.peekInstance().getContext();
        if (context == null || StringUtil.isEmpty(key)) {
            return new IntPair(-999999987, 0);
        }
        return PurchaseTableOperation.getPurchaseStatus(context, key);
    }

    public static boolean isAnyPurchasedExt() {
        // The checks run in order and stop at the first true flag; any one of the seven keys is
        // enough.
        return isFeaturePurchased("premiunFeatursPurchase")||
               isFeaturePurchased("NewPremiunFeatursPurchase")||
               isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")||
               isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")||
               isFeaturePurchased("PremiumPart1FeatursPurchase")||
               isFeaturePurchased("NewPremiumPart1FeatursPurchase")||
               isFeaturePurchased("NewPremiunExtFeatursPurchase");
    }
}
