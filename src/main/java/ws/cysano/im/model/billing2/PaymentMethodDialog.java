/*
 * Requests coupon data through the shared client instance and shows payment-method pick lists
 * built from the private_paymethod_choose string array. The static couponFetched flag gates
 * requestCouponsOnce, which clears it and starts at most one background request each time the flag
 * has been set. The two static show methods work apart from those requests. The caller passes a
 * CouponItem or null, plus an OnClickListener that gets the index of the tapped row, so the
 * listener must know which layout was shown.
 */
package ws.cysano.im.model.billing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class PaymentMethodDialog {

    /**
     * Static, so one value is shared by every instance; requestCouponsOnce does nothing while it
     * is false.
     */
    public static boolean couponFetched = false;

    public void requestCoupons() {
        // Runs on the caller's thread, unlike requestCouponsOnce, and passes 32 where that method
        // passes 33, with the same path and query suffix.
        Jucore.getInstance().getClientInstance().CommonRestCall(0L, 32, "&version=2", "/billing/coupon/get", 0L);
    }

    public void requestCouponsOnce(final IClientInstance clientInstance) {
        // The flag is cleared before the setting check, so a second call returns at once, and the
        // flag is used up even when the alert setting suppresses the request.
        if (couponFetched) {
            couponFetched = false;
            if (!SettingDao.getBooleanSetting(PreferenceKeys.creditCardDiscountAlertKey, AppDataManager.peekInstance().getContext())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clientInstance.CommonRestCall(0L, 33, "&version=2", "/billing/coupon/get", 0L);
                    }
                }) .start();
            }
        }
    }

    public static void showPaymentMethodsWithAndroidPay(Activity context,
            CouponItem couponItem, DialogInterface.OnClickListener onClickListener) {
        // The array must hold at least two entries, because both show methods index [0] and [1]
        // directly.
        String[] payMethods =
                context.getResources().getStringArray(R.array.private_paymethod_choose);
        // private call don't show these payment method
        if (AppPackageUtil.isPrivateCallApp(context)) {
            // Here the single row is index 0, so the listener sees 0 for Android Pay, whereas in
            // the three-row layouts Android Pay is index 2.
            payMethods = new String[] { "Android Pay" };
            new AlertDialog.Builder(context).setTitle(R.string.private_payment_method)
                    .setItems(payMethods, onClickListener).show();
        } else {
            if (couponItem != null) {
                SpannableStringBuilder[] ssb = new SpannableStringBuilder[3];

                // With value 5 the first row reads the first array entry, then " (5", then the
                // Key_6714 text, all in red because the span covers the whole string.
                StringBuffer sb = new StringBuffer(payMethods[0]).append(" (" + couponItem.value).
                        append(context.getString(R.string.Key_6714));
                SpannableString ss = new SpannableString(sb.toString());
                ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.text_red));
                ss.setSpan(fcs, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // Row order is the same with or without a coupon, so indices 0 and 1 mean the same
                // method in both branches.
                ssb[0] = new SpannableStringBuilder(ss);
                ssb[1] = new SpannableStringBuilder(payMethods[1]);
                ssb[2] = new SpannableStringBuilder("Android Pay");

                new AlertDialog.Builder(context).setTitle(R.string.private_payment_method)
                        .setItems(ssb, onClickListener).show();
            } else {
                // no coupon
                payMethods = new String[] { payMethods[0], payMethods[1], "Android Pay" };
                new AlertDialog.Builder(context).setTitle(R.string.private_payment_method)
                        .setItems(payMethods, onClickListener).show();
            }
        }
    }

    public static void showPaymentMethodsWithoutAndroidPay(Activity context,
            CouponItem couponItem, DialogInterface.OnClickListener onClickListener) {
        String[] payMethods =
                context.getResources().getStringArray(R.array.private_paymethod_choose);
        // In the private call app this returns without showing any dialog, so the listener is
        // never invoked.
        if(AppPackageUtil.isPrivateCallApp(context)) {
            return;
        }

        if (couponItem != null) {
            SpannableStringBuilder[] ssb = new SpannableStringBuilder[2];

            StringBuffer sb = new StringBuffer(payMethods[0]).append(" (" + couponItem.value).
                                                             append(context.getString(R.string.Key_6714));
            SpannableString ss = new SpannableString(sb.toString());
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.text_red));
            ss.setSpan(fcs, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            ssb[0] = new SpannableStringBuilder(ss);
            ssb[1] = new SpannableStringBuilder(payMethods[1]);

            new AlertDialog.Builder(context).setTitle(R.string.private_payment_method)
                    .setItems(ssb, onClickListener).show();
        } else {
            // no coupon
            payMethods = new String[] { payMethods[0], payMethods[1] };
            new AlertDialog.Builder(context).setTitle(R.string.private_payment_method)
                    .setItems(payMethods, onClickListener).show();
        }
    }
}
