/*
 * Static helpers behind the private phone number screens: they route renewals to the right
 * activity, show status dialogs, build the JSON bodies for number, gift and card purchases, turn
 * Alipay results into local records and core notifications, and look up device contacts. Several
 * methods share state through the AppDataManager singleton. openInterimPage stores a phone number
 * as the refresh token, startRenewal clears it, and insertPhoneRecord deletes the stored number
 * from the local table before saving a purchase and then clears the token. The dialog helpers
 * return true when they showed something, so the caller stops; selectPhoneForQuery returns a phone
 * directly only in its single-number case and otherwise hands the choice to an activity or a
 * dialog. The rest are standalone helpers for number and price formatting, pinyin, sorting
 * PhoneBean lists, files, folder sizes and renew-window day counts.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.PurchaseSuccessReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.purchase.alipay.AlipayResult;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ParamUtil;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.purchase.credit.CreditPayBuyInfo;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.listener.Callback;
import ws.cysano.im.ui.privatenumber.PrivateInterimActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.privatenumber.PrivateRenewDetailActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPackageActivity;
import ws.cysano.im.ui.privatenumber.StatusHandler;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

/**
 * Whole API for Private Number
 *
 */
public class PrivateNumberUtils {
    /**
     * Package service id sent and stored whenever a CodeBean's isoCountryName is exactly "CA".
     * buildPhoneJson, buildPhoneRequestJson and savePhoneRecord all use it in place of the bean's
     * own packageServiceId, so the request body and the local row carry the same value.
     */
    private static final String PACKAGE_SERVICE_ID_FOR_CA = "CM00001";

    /**
     * Shared output format for toPinyin, set up once by the static block below; every conversion
     * reads this same instance.
     */
    private static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

    static {
        // Lower case with tones dropped, so pinyin output sits alongside the lower-cased ASCII
        // that toPinyin keeps for characters at or below 128.
        pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    /**
     * Chooses the renewal screen for a number. The refresh token is cleared first because
     * insertPhoneRecord deletes whatever number the token holds; a token left over from an earlier
     * interim page could otherwise make a later purchase delete that row. Numbers with sortIndex 4
     * go to the interim page, which sets the token again, and all others are routed by their local
     * call plan.
     */
    public static final void startRenewal(Activity activity, PhoneBean phone) {
        AppDataManager.peekInstance().setRefreshToken(null);
        // sortIndex 4 is also the value showExpiredDialog reports as expired. Such numbers skip
        // the call plan lookup and, when a network is available, re-enter through openInterimPage.
        if (phone.sortIndex == 4) {
            openInterimPage(activity, phone.phoneNumber);
            return;
        }

        // The lookup key is the current user id rendered as a decimal string together with the raw
        // phone number, the same key showNoMinutesDialog uses.
        Callplan callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(
            String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
            phone.phoneNumber);
        // No local plan, or a plan whose name is exactly "Trial calling plan", sends the user to
        // pick a package. The comparison is case-sensitive, so any other name counts as a regular
        // plan and opens the renew detail screen instead.
        if (callPlan == null || "Trial calling plan".equals(callPlan.planName)) {
            Intent intent = new Intent(activity, PrivateSelectPackageActivity.class);
            intent.putExtra("phone_number", phone.phoneNumber);
            intent.putExtra("phone_number_format", phone.formatLocalNumber());
            CodeBean bean = new CodeBean();
            bean.phoneNumber = phone.phoneNumber;
            bean.countryCode = phone.countryCode;
            bean.areaCode = phone.areaCode;
            // CodeBean.enabled carries the PhoneBean's hidden flag: buildPhoneJson turns it into
            // specialNumber 1 or 0 and savePhoneRecord copies it back into hidden, so the flag
            // survives the purchase round trip.
            bean.enabled = phone.hidden;
            intent.putExtra("code_bean", bean);
            intent.putExtra("is_renew", true);
            intent.putExtra("go_to", 1);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, PrivateRenewDetailActivity.class);
            intent.putExtra("phone_number", phone.phoneNumber);
            CodeBean bean = new CodeBean();
            bean.phoneNumber = phone.phoneNumber;
            bean.countryCode = phone.countryCode;
            bean.areaCode = phone.areaCode;
            bean.enabled = phone.hidden;
            intent.putExtra("code_bean", bean);
            intent.putExtra("is_renew", true);
            // The callPlanId extra is filled from phone.voicemailLimit; the Callplan found above
            // only decides which branch runs.
            intent.putExtra("callPlanId", phone.voicemailLimit);
            activity.startActivity(intent);
            // Only the renew detail branch reports this analytics event; the package selection
            // branch sends none.
            AnalyticsReporter.sendEvent(activity, "private_number_refill", "私密号码—打电话界面续费", null,
                0L);
        }

    }

    /**
     * With a network, remembers phoneNumber as the refresh token and opens PrivateInterimActivity;
     * insertPhoneRecord later deletes that number from the local table and clears the token.
     * Without a network it shows the error dialog and leaves the token as it was.
     */
    public static final void openInterimPage(Context mContext, String phoneNumber) {
        if (AppDataManager.peekInstance().hasNetwork) {
            Intent intent = new Intent(mContext,
                    PrivateInterimActivity.class);
            AppDataManager.peekInstance().setRefreshToken(phoneNumber);
            mContext.startActivity(intent);

        } else {
            MessageDialog dlg = new MessageDialog(mContext);
            dlg.setTitle(R.string.net_error_title);
            dlg.setMessage(R.string.net_error2);
            dlg.setSinglePositiveButton(R.string.ok, null);
            dlg.show();
        }
    }

    /**
     * Shows the "Transaction pending" dialog.
     */
    public static final void showPendingTransactionDialog(Context mContext, int style) {
        // Style 1 shows the Alipay pending text and style 2 the generic pending text; any other
        // style shows nothing and returns quietly.
        if (style == 1) {
            MessageDialog dlg = new MessageDialog(mContext);
            dlg.setTitle(R.string.info);
            dlg.setMessage(R.string.ali_transaction_pending);
            dlg.setSinglePositiveButton(R.string.ok, null);
            dlg.show();
        } else if (style == 2) {
            MessageDialog dlg = new MessageDialog(mContext);
            dlg.setTitle(R.string.pn_pending_trans_title);
            dlg.setMessage(R.string.pn_pending_trans_content);
            dlg.setSinglePositiveButton(R.string.ok, null);
            dlg.show();
        }
    }

    /**
     * Shows the "Transaction pending" dialog.
     */
    public static final void showPendingTransactionDialogWithListener(Context mContext, int style,
            android.view.View.OnClickListener listener) {
        // Same two styles as showPendingTransactionDialog, but listener runs when OK is pressed;
        // passing null behaves like the plain version.
        if (style == 1) {
            MessageDialog dlg = new MessageDialog(mContext);
            dlg.setTitle(R.string.info);
            dlg.setMessage(R.string.ali_transaction_pending);
            dlg.setSinglePositiveButton(R.string.ok, listener);
            dlg.show();
        } else if (style == 2) {
            MessageDialog dlg = new MessageDialog(mContext);
            dlg.setTitle(R.string.pn_pending_trans_title);
            dlg.setMessage(R.string.pn_pending_trans_content);
            dlg.setSinglePositiveButton(R.string.ok, listener);
            dlg.show();
        }
    }

    /**
     * Shows the "Friend has gotten Premium" dialog.
     */
    public static final void showGiftPremiumDialog(Context mContext) {
        MessageDialog dlg = new MessageDialog(mContext);
        dlg.setTitle(R.string.info);
        dlg.setMessage(R.string.gift_friend_has_get_premium);
        dlg.setSinglePositiveButton(R.string.ok, null);
        dlg.show();
    }

    /**
     * Shows the "gift failed" dialog.
     */
    public static final void showGiftFailedDialog(Context mContext) {
        MessageDialog dlg = new MessageDialog(mContext);
        dlg.setTitle(R.string.info);
        // Resolves the text through the context's resources before handing it to the dialog, while
        // the other dialogs here pass resource ids.
        dlg.setMessage(mContext.getResources().getString(R.string.gift_friend_failed));
        dlg.setSinglePositiveButton(R.string.ok, null);
        dlg.show();
    }

    /**
     * Returns the language part of the default locale, such as "en" or "zh", read on each call so
     * a locale change is picked up.
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Toggles the soft keyboard.
     *
     * @param context A context needed for accessing the input method service.
     */
    public static final void toggleSoftKeyboard(Context context) {
        InputMethodManager inputMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Show flags 0 with HIDE_NOT_ALWAYS: the keyboard is shown if hidden and hidden if shown,
        // except that HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
        inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sends the number's settings to the core with a new display name. Every other field is copied
     * from phone as it stands, so callers must update phone's flags and forwarding fields first if
     * those should change in the same request.
     */
    public static final void updatePhoneSettings(PhoneBean phone, String displayName, long uid,
            int cifrom) {
        // An empty or null displayName sends nothing at all, so this method cannot be used to
        // clear a name.
        if (!StringUtil.isEmpty(displayName)) {
            PrivateNumberSettingParam psParam = new PrivateNumberSettingParam();
            psParam.phoneNumber = phone.phoneNumber;
            psParam.displayName = displayName;
            // PrivateNumberSettingParam takes the four boolean switches as ints, true becoming 1
            // and false 0.
            psParam.primaryFlag = phone.primaryFlag ? 1 : 0; // primary flag
            psParam.silentFlag = phone.silentFlag ? 1 : 0; // silent flag
            psParam.suspendFlag = phone.suspendFlag ? 1 : 0; // suspend flag
            psParam.callForwardFlag = phone.callForwardFlag ? 1 : 0; // call forward
                                                                     // flag
            psParam.forwardNumber = phone.forwardNumber;
            psParam.forwardCountryCode = phone.forwardCountryCode;
            psParam.forwardDestCode = phone.forwardDestCode;
            psParam.useVoicemail = phone.useVoicemail;
            psParam.defaultGreetings = phone.defaultGreetings;
            psParam.autoSMSReply = phone.autoSMSReply;
            psParam.voicemailId = phone.voicemailId;
            psParam.autoSMSContent = phone.autoSMSContent;
            // uid and cifrom pass straight through to the core request; no result is read here.
            Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(uid, cifrom, psParam);
        }
    }

    /**
     * Hides the keyboard of the window v belongs to, found through v's window token, with the same
     * HIDE_NOT_ALWAYS rule as toggleSoftKeyboard.
     */
    public static final void hideSoftKeyboard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = v.getWindowToken();
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Copy asset to target path
     *
     * @param assetManager
     * @param inputFile
     * @param targetPath
     */
    public static final void copyAsset(AssetManager assetManager, String inputFile, String targetPath) {
        InputStream myInput = null;
        FileOutputStream fos = null;
        // Copies the asset into targetPath in 4 KiB chunks, creating the parent folder first. A
        // file already there is kept when it is at least 1 MiB (1,048,576 bytes) and otherwise
        // deleted and copied again: an existing 2,000,000-byte file is left alone, while a
        // 500,000-byte one is replaced, so an asset under 1 MiB is rewritten on every call.
        File outputFile = new File(targetPath);
        if (outputFile.exists()) {
            if (outputFile.length() >= 1024 * 1024) {
                return;
            } else {
                outputFile.delete();
            }
        }
        // targetPath must contain a slash; with none, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException before anything is opened.
        File folder = new File(targetPath.substring(0, targetPath.lastIndexOf("/")));
        folder.mkdirs();
        try {
            myInput = assetManager.open(inputFile);
            fos = new FileOutputStream(targetPath);

            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the partial target, so the next call does not find a truncated
            // file that might still pass the 1 MiB size test.
            new File(targetPath).delete();
        } finally {
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks if 's' contains only digits
     *
     * @param s
     * @return
     */
    public static final boolean isDigitsOnly(String s) {
        // The anchored pattern needs at least one ASCII digit, so "" gives false and "0123" gives
        // true; a null argument throws NullPointerException from matches.
        return s.matches("^[0-9]+$");
    }

    /**
     * Moves primary numbers ahead of the rest. Collections.sort is stable, so numbers keep their
     * previous relative order inside each group; lists of zero or one element return untouched.
     */
    public static final void sortPrimaryFirst(List<PhoneBean> listPhones) {
        if (listPhones.size() <= 1) {
            return;
        }

        class ComparatorByPrimary implements Comparator<PhoneBean> {

            @Override
            public int compare(PhoneBean object1, PhoneBean object2) {
                return compareByPrimary(object1, object2);
            }

            public int compareByPrimary(PhoneBean object1, PhoneBean object2) {
                int ret = 0;
                int x = (object1.primaryFlag ? 1 : 0);
                int y = (object2.primaryFlag ? 1 : 0);
                // Gives -1 when only object1 is primary, 1 when only object2 is, and 0 otherwise;
                // for primary against non-primary y - x is 0 - 1 = -1, so the primary sorts first.
                ret = y - x;
                return ret;
            }
        }

        Collections.sort(listPhones, new ComparatorByPrimary());
    }

    /**
     * Orders numbers by ascending sortIndex, keeping the previous order among equal indexes since
     * Collections.sort is stable.
     */
    public static final void sortByType(List<PhoneBean> listPhones) {
        if (listPhones.size() <= 1) {
            return;
        }

        class ComparatorByType implements Comparator<PhoneBean> {

            @Override
            public int compare(PhoneBean lhs, PhoneBean rhs) {
                return compareByType(lhs, rhs);
            }

            public int compareByType(PhoneBean lhs, PhoneBean rhs) {
                int ret = 0;
                // Plain subtraction: sortIndex 2 against 5 gives -3, so index 2 comes first. This
                // relies on the indexes staying far from the int limits.
                ret = lhs.sortIndex - rhs.sortIndex;
                return ret;
            }
        }

        Collections.sort(listPhones, new ComparatorByType());
    }

    /**
     * Lower-cases the input and keeps characters at or below 128 as they are. Each higher
     * character is replaced with the first string returned by
     * PinyinHelper.toHanyuPinyinStringArray with pinyinFormat. A character that makes that call
     * throw is dropped. Null gives "", and an empty result falls back to the input.
     */
    public static final String toPinyin(String chinese) {
        if (chinese == null) {
            return "";
        }
        // Characters are lower-cased before the 128 test, so ASCII letters come out in lower case
        // like the pinyin.
        char[] chars = chinese.toLowerCase().toCharArray();
        String hanyupinyin = "";
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 128) {
                try {
                    // For a character with several readings only the first is used. pinyin4j
                    // returns null for a character with no Chinese reading, and indexing that null
                    // throws the NullPointerException caught below.
                    hanyupinyin += PinyinHelper.toHanyuPinyinStringArray(chars[i], pinyinFormat)[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                hanyupinyin += chars[i];
            }
        }
        // Fallback example: "éé" lower-cases to itself, both characters are above 128 and have no
        // pinyin, so the loop builds "" and the original input is returned unchanged.
        if (hanyupinyin.length() == 0) {
            return chinese;
        } else {
            return hanyupinyin;
        }
    }

    /**
     * Sorts the list by the alias of the phones, digits compared by value.
     *
     * @param listBuddies The list to be sorted
     */
    public static final void sortByPhoneNumber(List<PhoneBean> listBuddies) {
        // Lists with zero or one element are returned as they are; longer ones get a stable
        // Collections.sort with the comparator below.
        if (listBuddies.size() <= 1) {
            return;
        }

        class ComparatorByPhoneNumber implements Comparator<PhoneBean> {

            @Override
            public int compare(PhoneBean object1, PhoneBean object2) {
                return compareByPhoneNumber(object1, object2);
            }

            public int compareByPhoneNumber(PhoneBean object1, PhoneBean object2) {
                int ret = 0;
                String x = object1.alias;
                String y = object2.alias;

                // A null alias sorts before any non-null one, and two null aliases are equal.
                if (x == null && y == null) {
                    ret = 0;
                } else if (x == null && y != null) {
                    ret = -1;
                } else if (y == null && x != null) {
                    ret = 1;
                } else {
                    x = object1.alias;
                    y = object2.alias;
                    // traversality
                    int len = Math.min(x.length(), y.length());
                    for (int i = 0; i < len; i++) {
                        String x_i = x.substring(i, i + 1);
                        String y_i = y.substring(i, i + 1);
                        // When both characters at a position are digits and the aliases differ in
                        // length, the longer alias is larger outright, so "9" sorts before "10"
                        // and "a9" before "a10". Only when the lengths match are the two digits
                        // compared by value.
                        if (isDigitsOnly(x_i) && isDigitsOnly(y_i)) { // digits
                                                                      // first
                            if (x.length() != y.length()) {
                                ret = x.length() - y.length();
                                return ret;
                            } else {
                                ret = Integer.parseInt(x_i) - Integer.parseInt(y_i);
                                if (ret != 0) {
                                    return ret;
                                }
                            }
                        } else {
                            // Any other pair is compared by String.compareTo on the single
                            // characters, that is by UTF-16 value, so case matters and "B" sorts
                            // before "a".
                            ret = x_i.compareTo(y_i);
                            if (ret != 0) {
                                return ret;
                            }
                        }
                    }
                    // Reached when every compared position matches, e.g. "ab" against "abc". The
                    // shorter alias is then reported as smaller, and equal aliases give 0.
                    ret = x.length() - y.length();
                }

                return ret;
            }
        }

        Collections.sort(listBuddies, new ComparatorByPhoneNumber());
    }

    /**
     * Copies the values of all fields declared by cls and its superclasses
     * from one object to another.
     */
    public static void copyFields(Object from, Object to, Class<?> cls) throws Exception {
        // from and to must both be instances of cls, or Field.get and Field.set throw
        // IllegalArgumentException. Values are assigned by reference, so objects held in fields
        // end up shared between the two. The walk recurses up the superclass chain and stops once
        // the next superclass is Object.
        if (from == null || to == null) {
            throw new Exception("源对象和目标对象不能为null");
        }
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            Object value = fields[i].get(from);
            fields[i].set(to, value);
        }
        if (cls.getSuperclass() != Object.class) {
            copyFields(from, to, cls.getSuperclass());
        }
    }

    /**
     * Builds the purchase body {"type":1,"args":{...}} for a number. A renewal sends type 2 and
     * payFlag 22; a new purchase sends cb.phoneType and payFlag 21. If any step throws, the
     * exception is logged and the object built so far is returned, so a failing device id call
     * leaves just {"type":1}.
     */
    public static final String buildPhoneJson(CodeBean cb, boolean isRenew) {
        JSONObject jsonAction = new JSONObject();
        try {
            jsonAction.put("type", 1);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", isRenew ? 2 : cb.phoneType);
            jsonParam.put("deviceId", Jucore.getInstance().getClientInstance().GetDeviceID("", 0));
            jsonParam.put("payFlag", isRenew ? 22 : 21);
            jsonParam.put("countryCode", cb.countryCode);
            jsonParam.put("areaCode", cb.areaCode);
            jsonParam.put("phoneNumber", cb.phoneNumber);
            // specialNumber is 1 when cb.enabled is true and 0 otherwise; startRenewal fills
            // enabled from the PhoneBean's hidden flag.
            jsonParam.put("specialNumber", cb.enabled ? 1 : 0);

            jsonParam.put("providerId", cb.providerId);
            // The "CA" test is exact and case-sensitive. Other countries send the bean's
            // packageServiceId, or an empty string when it is null, so the key is present whenever
            // args is built.
            if (cb.isoCountryName != null && cb.isoCountryName.equals("CA")) {
                jsonParam.put("packageServiceId", PACKAGE_SERVICE_ID_FOR_CA);
            } else {
                if (cb.packageServiceId != null) {
                    jsonParam.put("packageServiceId", cb.packageServiceId);
                } else {
                    jsonParam.put("packageServiceId", "");
                }

            }

            jsonAction.put("args", jsonParam);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getJsonAction", e.getMessage());
        }
        return jsonAction.toString();
    }

    /**
     * Builds {"type":2,"args":{"receiverId":N}} with the receiver id parsed as a long, so "123"
     * gives receiverId 123. A null or non-numeric id throws inside the try, is logged, and leaves
     * only {"type":2}.
     */
    public static final String buildGiftJson(String receiverId) {
        JSONObject jsonAction = new JSONObject();
        try {
            jsonAction.put("type", 2);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("receiverId", Long.parseLong(receiverId));
            jsonAction.put("args", jsonParam);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getGiftJsonAction", e.getMessage());
        }
        return jsonAction.toString();
    }

    /**
     * Builds the card payment body: order fields at the top level and a nested cardInfo whose
     * number, cvv, month, year and holder name are each RSA-encrypted separately by RsaHelper.
     * Only JSONException is caught, so a null cardInfo, deviceData or billingAddress reaches the
     * caller as NullPointerException. A null value is dropped, because JSONObject.put with null
     * removes the key.
     */
    public static final String buildCreditPayJson(CreditPayBuyInfo creditPayBuyInfo) {
        JSONObject jsonAction = new JSONObject();
        try {
            jsonAction.put("publicId", creditPayBuyInfo.publicId);
            jsonAction.put("userId", creditPayBuyInfo.userId);
            jsonAction.put("productId", creditPayBuyInfo.productId);
            jsonAction.put("isoCountryCode", creditPayBuyInfo.isoCountryCode);
            jsonAction.put("quantity", creditPayBuyInfo.quantity);
            jsonAction.put("amount", creditPayBuyInfo.amount);
            jsonAction.put("currency", creditPayBuyInfo.currency);
            jsonAction.put("couponId", creditPayBuyInfo.couponId);
            jsonAction.put("couponCode", creditPayBuyInfo.couponCode);
            jsonAction.put("platform", creditPayBuyInfo.platform);
            // The hasDiscount key carries creditPayBuyInfo.isRecurring.
            jsonAction.put("hasDiscount", creditPayBuyInfo.isRecurring);

            JSONObject cardInfo = new JSONObject();
            cardInfo.put("number",
                    RsaHelper.getInstance().encrypt(creditPayBuyInfo.cardInfo.number));
            cardInfo.put("cvv",
                    RsaHelper.getInstance().encrypt(creditPayBuyInfo.cardInfo.cvv));
            cardInfo.put("month",
                    RsaHelper.getInstance().encrypt(creditPayBuyInfo.cardInfo.month));
            cardInfo.put("year",
                    RsaHelper.getInstance().encrypt(creditPayBuyInfo.cardInfo.year));
            cardInfo.put("cardholderName",
                    RsaHelper.getInstance().encrypt(creditPayBuyInfo.cardInfo.cardholderName));
            // device_data holds the fraud object rendered as a JSON string rather than a nested
            // object, so the receiver sees a quoted string value.
            cardInfo.put("device_data", buildFraudJson(creditPayBuyInfo.cardInfo.deviceData.deviceSessionId,
                    creditPayBuyInfo.cardInfo.deviceData.fraudMerchantId).toString());

            // The billing address stays unencrypted and is nested under cardInfo as
            // billing_address.
            JSONObject billingAddress = new JSONObject();
            billingAddress.put("firstName", creditPayBuyInfo.cardInfo.billingAddress.firstName);
            billingAddress.put("lastName", creditPayBuyInfo.cardInfo.billingAddress.lastName);
            billingAddress.put("streetAddress", creditPayBuyInfo.cardInfo.billingAddress.streetAddress);
            billingAddress.put("locality", creditPayBuyInfo.cardInfo.billingAddress.locality);
            billingAddress.put("region", creditPayBuyInfo.cardInfo.billingAddress.region);
            billingAddress.put("countryCodeAlpha2", creditPayBuyInfo.cardInfo.billingAddress.countryCodeAlpha2);
            billingAddress.put("postalCode", creditPayBuyInfo.cardInfo.billingAddress.postalCode);

            cardInfo.put("billing_address", billingAddress);
            jsonAction.put("cardInfo", cardInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("getCreditpayBuyInfo", e.getMessage());
        }

        return jsonAction.toString();
    }

    /**
     * Same envelope, type and payFlag rules and packageServiceId choice as buildPhoneJson, but
     * without specialNumber. On an exception the partial object is returned, so a failing device
     * id call again leaves only {"type":1}, because args is attached last.
     */
    public static final String buildPhoneRequestJson(CodeBean cb, boolean isRenew) {
        JSONObject jsonAction = new JSONObject();
        try {
            jsonAction.put("type", 1);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("phoneNumber", cb.phoneNumber);
            jsonParam.put("countryCode", cb.countryCode);
            jsonParam.put("areaCode", cb.areaCode);

            jsonParam.put("type", isRenew ? 2 : cb.phoneType);
            jsonParam.put("payFlag", isRenew ? 22 : 21);
            jsonParam.put("deviceId", Jucore.getInstance().getClientInstance().GetDeviceID("", 0));

            jsonParam.put("providerId", cb.providerId);
            if (cb.isoCountryName != null && cb.isoCountryName.equals("CA")) {
                jsonParam.put("packageServiceId", PACKAGE_SERVICE_ID_FOR_CA);
            } else {
                if (cb.packageServiceId != null) {
                    jsonParam.put("packageServiceId", cb.packageServiceId);
                } else {
                    jsonParam.put("packageServiceId", "");
                }
            }

            jsonAction.put("args", jsonParam);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getJsonAction", e.getMessage());
        }
        return jsonAction.toString();
    }

    /**
     * Returns the object rather than a string; buildCreditPayJson stringifies it into device_data.
     * The isoCountryCode argument is written under fraud_merchant_id, and buildCreditPayJson
     * passes deviceData.fraudMerchantId into it.
     */
    public static final JSONObject buildFraudJson(String deviceSessionId, String isoCountryCode) {
        JSONObject fraudObj = new JSONObject();
        try {
            fraudObj.put("device_session_id", deviceSessionId);
            fraudObj.put("fraud_merchant_id", isoCountryCode);

        } catch (JSONException e) {
            Logger.error("getJsonAction", e.getMessage());
            e.printStackTrace();
        }
        return fraudObj;
    }

    /**
     * create alipay handler
     */
    public static final StatusHandler createAlipayHandler(final String userId,
            final Activity mContext, final Callback callback,
            final CodeBean cb, final boolean isRenew, final String queryResult) {
        // Handler for one Alipay purchase. Message what 21000 with arg1 101 carries the order in
        // its Bundle and marks a purchase as running, and arg1 104 reports failure through
        // callback.onFailed. Messages 1 and 2 carry the Alipay result string in msg.obj: the flags
        // are cleared, then a verified status 9000 saves the trade locally, notifies the core,
        // stores the purchase row and sends analytics, while any other result calls
        // callback.onCancelled.
        return new StatusHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 21000: {
                        switch (msg.arg1) {
                            case 101: {
                            Bundle b = msg.getData();
                            // productId goes to setPath and the trade number to setUrl on this
                            // same handler, and the result branch reads them back with getPath and
                            // getUrl, so a 101 message has to come before the result message.
                            String productId = b.getString("productId"); // response
                            setPath(productId);
                            // dataString is Base64; its decoded bytes become a String in the
                            // platform default charset, and ParamUtil pulls the out_trade_no value
                            // from it.
                            String response = b.getString("dataString"); // response
                            String data = new String(Base64Encoder.decodeBase64(response));
                            String outTradeNo = ParamUtil.getParamValue(data, "out_trade_no");
                            // Both flags stay true until a result message with what 1 or 2 arrives
                            // and clears them.
                            AppDataManager.peekInstance().alipayPaying = true;
                            AppDataManager.peekInstance().purchasing = true;
                            setUrl(outTradeNo);
                            try {
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            break;
                        }
                        // Failure of the order step goes straight to callback.onFailed.
                        case 104:
                            callback.onFailed();
                            break;
                    }
                        break;
                    }

                    // What 1 first calls callback.isCancelled and then falls through, so it runs
                    // the same result handling as what 2.
                    case 1:
                        callback.isCancelled();
                        // fall through
                    case 2: // after Alipay payment is done
                    {
                        AppDataManager.peekInstance().alipayPaying = false;
                        AppDataManager.peekInstance().purchasing = false;
                        // msg.obj must be the raw result String. The flags are cleared before
                        // parsing, so any result message, including one whose status fails to
                        // parse, ends the running state.
                        final AlipayResult alipayResult = new AlipayResult(
                                (String) msg.obj);
                        // verify the Alipay result
                        alipayResult.parse();
                        long status = 0L;
                        try {
                            // A statusCode that is not a number logs the error, calls onCancelled
                            // and returns early, so nothing is saved and the resultStatus line at
                            // the end is skipped.
                            status = Long.parseLong(alipayResult.statusCode);
                        } catch (Exception e) {
                            Logger.error("Alipay - get numberStatus", "Exception! " + e.getMessage());
                            callback.onCancelled();
                            return;
                        }
                        // Both a status of 9000 and a true verified flag are needed; either one
                        // alone leads to onCancelled.
                        if (status == 9000 && alipayResult.verified) { // Pay successfully.
                            // Do Base64 encoding for raw payment result...
                            byte[] byteResult = alipayResult.getContent().getBytes();
                            String rawData = Base64Encoder.encodeBase64(byteResult);

                            // A non-empty queryResult stores only the trade number, with an empty
                            // phone and the product id; otherwise the full record goes through
                            // insertPhoneRecord with sort index 5 and primary flag 1. getUrl()
                            // must hold a decimal trade number here, since nothing in this branch
                            // catches the NumberFormatException from Long.parseLong.
                            if (!StringUtil.isEmpty(queryResult)) {
                                PrivateNumberUtils.insertTradeNo(userId, "", Long.parseLong(getUrl()), getPath(), null);
                            } else {
                                PrivateNumberUtils.insertPhoneRecord(userId, cb, Long.parseLong(getUrl()), null, null, 5, null, 0, 1, isRenew);
                            }
                            // The core receives the product id mapped through ProductCatalog, the
                            // handler's status, the Base64 form of the raw result, the numeric
                            // status and the trade number.
                            Jucore.getInstance().getClientInstance()
                                    .NotifyAlixpayPurchaseResult(
                                            new ProductCatalog().getProductId(getPath()),
                                            getStatus(), rawData,
                                            status, getUrl());

                            // The purchase table gets the same Base64 raw result, the product path
                            // and queryResult together with the trade number.
                            PurchaseTableOperation.insertAlipayPurchase(getUrl(),
                                    96125487, rawData,
                                    getPath(), queryResult, mContext);
                            ProductCatalog productCatalog = new ProductCatalog();
                            // Renewals and first purchases report under different event names;
                            // both pass the plan price in cents from ProductCatalog as the event
                            // value.
                            if (isRenew) {
                                AnalyticsReporter.sendEvent(mContext, "Purchase",
                                        "purchase_buy_renew_success_payway_alipay",
                                        getPath(), productCatalog
                                                .getPlanPriceCents(mContext, getPath()));

                            } else {

                                AnalyticsReporter.sendEvent(mContext, "Purchase",
                                        "purchase_buy_success_payway_alipay",
                                        getPath(), productCatalog
                                                .getPlanPriceCents(mContext, getPath()));
                            }
                            PurchaseSuccessReporter.trackPurchaseSuccess("alipay", getPath(), 0L);
                        } else {
                            callback.onCancelled();
                        }
                        // Logged after both success and cancellation, but not when the status
                        // failed to parse and the method returned above.
                        Logger.info("Alipay - get resultStatus",
                                "resultStatus = " + alipayResult.resultStatus + ", tradeNo:" + getUrl());
                        break;
                    }
                }
            }
        };
    }

    /**
     * Saves the outcome of a purchase. If a refresh token is set by openInterimPage, the number it
     * holds is first deleted from the user's local rows. The token is then cleared in every case,
     * so a later purchase cannot delete it again. A renewal records only the trade data against
     * cb.phoneNumber; a new purchase writes a full PhoneBean row with sort index 5 and voicemail
     * limit 0.
     */
    public static final void insertPhoneRecord(String userId, CodeBean cb, long updateTime,
            String planCode, String planName, int sortIdx, String greetingUrl, int voicemailLimit,
            int primaryFlag, final boolean isRenew) {
        Logger.info("insertPhone", "isRenew:" + isRenew + ", phone:" + cb.phoneNumber);
        if (!StringUtil.isEmpty(AppDataManager.peekInstance().getRefreshToken())) {
            Logger.info("insertPhone", "isRenew:" + isRenew + ", getDeletePhoneNumber:"
                    + AppDataManager.peekInstance().getRefreshToken());
            PrivateNumberTableOperation.deletePhoneNumber(userId, AppDataManager.peekInstance()
                    .getRefreshToken());
        } else {
            Logger.info("insertPhone", userId + ", KexinData.getInstance().getDeletePhoneNumber()"
                    + "==null:" + cb.phoneNumber);
        }
        AppDataManager.peekInstance().setRefreshToken(null);
        if (isRenew) {
            saveTradeNoRecord(userId, cb.phoneNumber, updateTime, planCode, planName);
        } else {
            savePhoneRecord(userId, cb, updateTime, planCode, planName, 5, greetingUrl,
                    0, primaryFlag);
        }
    }

    /**
     * 插入號碼，只插入對應的tradeno
     */
    public static final void insertTradeNo(String userId, String phone, long tradeNo,
            String productId, String paymentId) {
        // Records only the trade data and, unlike insertPhoneRecord, neither reads nor clears the
        // refresh token.
        saveTradeNoRecord(userId, phone, tradeNo, productId, paymentId);
    }

    /**
     * PhoneBean is used as a carrier: updateTime holds the trade number, planCode the product id
     * and planName the payment id, while other fields stay as the constructor sets them before
     * insertTradeNo2 stores the bean.
     */
    private static final void saveTradeNoRecord(String userId, String phone, long tradeNo,
            String productId, String paymentId) {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.phoneNumber = phone;
        phoneBean.updateTime = tradeNo;
        phoneBean.planCode = productId;
        phoneBean.planName = paymentId;
        PrivateNumberTableOperation.insertTradeNo2(userId, phoneBean);
        Logger.info("insertTradeNo", "insertTradeNo2,tradeNo:" + tradeNo + ", productId:" + productId
                + ",paymentId:" + paymentId);
    }

    /**
     * Builds the stored row from the purchase bean. primaryFlag comes from cb.verified and
     * displayName from cb.verifyCode, the int primaryFlag argument goes into extra, hidden comes
     * from cb.enabled, and voicemailTime is the current time in milliseconds. payType 1, provision
     * 15 and serviceFlag 0 are fixed for every row written here.
     */
    private static final void savePhoneRecord(String userId, CodeBean cb, long updateTime,
            String planCode, String planName, int sortIdx, String greetingUrl, int voicemailLimit,
            int primaryFlag) {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = cb.countryCode;
        phoneBean.areaCode = cb.areaCode;
        phoneBean.phoneNumber = cb.phoneNumber;

        phoneBean.payType = 1;
        phoneBean.primaryFlag = cb.verified;
        phoneBean.displayName = cb.verifyCode;
        phoneBean.sortIndex = sortIdx;
        phoneBean.updateTime = updateTime;
        phoneBean.greetingUrl = greetingUrl;
        phoneBean.planCode = planCode;
        phoneBean.planName = planName;
        phoneBean.extra = primaryFlag;
        phoneBean.provision = 15;
        phoneBean.voicemailLimit = voicemailLimit;
        phoneBean.hidden = cb.enabled;
        phoneBean.voicemailTime = System.currentTimeMillis();
        phoneBean.serviceFlag = 0;
        phoneBean.providerId = cb.providerId;
        // Same packageServiceId rule as the JSON builders, so the row matches the value sent with
        // the purchase.
        if (cb.isoCountryName != null && cb.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = PACKAGE_SERVICE_ID_FOR_CA;
        } else {
            if (cb.packageServiceId != null) {
                phoneBean.packageServiceId = cb.packageServiceId;
            } else {
                phoneBean.packageServiceId = "";
            }

        }
        // The boolean from insertPhoneBean goes to the log only; this method returns nothing.
        boolean ret = PrivateNumberTableOperation.insertPhoneBean(userId, phoneBean);
        Logger.info("insertPhone", "phoneNumber:" + phoneBean.phoneNumber + ", primaryFlag:"
                + cb.verified + ", success:" + ret + ", tradeNo:" + updateTime + ",productId:"
                + planCode + ", paymentId:" + planName);

    }

    /**
     * Determines if the dialing number is a valid short number
     *
     * @param phoneStr
     * @return
     */
    public static final boolean isValidShortNumber(String phoneStr) {
        // Only the trimmed length is checked, 5 to 11 characters inclusive, not the characters: "
        // 1234 " trims to 4 and fails, "12345" passes, and so would "abcde". null gives false.
        boolean ret = false;
        if (phoneStr != null) {
            phoneStr = phoneStr.trim();
            if (phoneStr.length() >= 5 && phoneStr.length() <= 11) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Determines if the dialing number is a valid long number
     *
     * @param phoneStr
     * @return true if valid, false otherwise
     */
    public static final boolean isValidLongNumber(String phoneStr) {
        // Same length-only test with an upper bound of 13: a trimmed 13-character string passes
        // and a 14-character one fails; null gives false.
        boolean ret = false;
        if (phoneStr != null) {
            phoneStr = phoneStr.trim();
            if (phoneStr.length() >= 5 && phoneStr.length() <= 13) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Aha, I'm doing both shows the dialog and returns true if no primary phone
     * found
     *
     * @param context
     * @return
     */
    public static final boolean showNoPrimaryPhoneDialog(Context context) {
        // Returns true when the dialog was shown, that is when no primary number exists, so the
        // caller can stop. The dialog is marked non-cancelable and closes through OK.
        boolean bRet = false;
        if (!PrivateNumberTableOperation.hasPrimaryPhone()) {
            MessageDialog dlg = new MessageDialog(context);
            dlg.setTitle(R.string.info);
            dlg.setMessage(R.string.private_text_no_primary_phone);
            dlg.setCancelable(false);
            dlg.setSinglePositiveButton(R.string.ok, null);
            dlg.show();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Shows the pause message only for a non-null phone with suspendFlag set, picking the
     * primary-number text when primaryFlag is also set. With finish true the dialog is
     * non-cancelable and OK finishes the activity, so context must then be an Activity or the cast
     * throws ClassCastException. Returns true when the dialog is shown.
     */
    private static final boolean showSuspendedDialog(final Context context, final PhoneBean phone,
            final boolean finish) {
        boolean bRet = false;
        if (phone != null && phone.suspendFlag) {
            MessageDialog dlg = new MessageDialog(context);
            dlg.setTitleText(phone.formatLocalNumber());
            if (phone.primaryFlag) {
                dlg.setMessage(R.string.private_pause_primary_number_message);
            } else {
                dlg.setMessage(R.string.private_pause_message);
            }
            if (!finish) {
                dlg.setSinglePositiveButton(R.string.ok, null);
            } else {
                final Activity activity = (Activity) context;
                dlg.setCancelable(false);
                dlg.setSinglePositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
            dlg.show();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Builds the expiry dialog for any non-null phone: sortIndex 4 shows the expired text and 7
     * the not-exists text. Other indexes show the expired text only when expireTime, cast to long,
     * is 0 or less, and otherwise return false without showing anything. With finish true, OK
     * opens the number manager for this number and then finishes the activity, which needs an
     * Activity context.
     */
    private static final boolean showExpiredDialog(final Context context, final PhoneBean phone,
            boolean finish) {
        boolean bRet = false;
        if (phone != null) {
            MessageDialog dlg = new MessageDialog(context);
            dlg.setTitleText(phone.formatLocalNumber());
            if (phone.sortIndex == 4) {
                dlg.setMessage(R.string.private_text_has_expired);
            } else if (phone.sortIndex == 7) {
                dlg.setMessage(R.string.private_text_not_exists);
            } else {
                long expireTime = (long) phone.expireTime;
                if (expireTime > 0) {
                    return bRet;
                }
                dlg.setMessage(R.string.private_text_has_expired);
            }
            if (!finish) {
                dlg.setSinglePositiveButton(R.string.ok, null);
            } else {
                final Activity activity = (Activity) context;
                dlg.setCancelable(false);
                dlg.setSinglePositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,
                                PrivatePhoneNumberManagerActivity.class);
                        intent.putExtra("phone_number", phone.phoneNumber);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
            dlg.show();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns true and shows the network error dialog when AppDataManager reports no network;
     * otherwise shows nothing and returns false.
     */
    public static final boolean showNetErrorDialog(final Context context) {
        boolean bRet = false;
        if (!AppDataManager.peekInstance().hasNetwork) {
            MessageDialog dlg = new MessageDialog(context);
            dlg.setTitle(R.string.net_error_title);
            dlg.setMessage(R.string.net_error2);
            dlg.setSinglePositiveButton(R.string.ok, null);
            dlg.show();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Reads the current user's numbers for query type "query_min" through
     * getAvailablePhoneNumbers. If any come back, shows a dialog whose OK opens the number manager
     * and returns true; an empty list shows nothing and returns false. selectPhoneForQuery calls
     * this when its filtered query found no number.
     */
    public static boolean checkSuspendedPhones(final Context context) {
        boolean ret = false;
        ArrayList<PhoneBean> phoneListWithAvailableMinButSuspend = PrivateNumberTableOperation
                .getAvailablePhoneNumbers(String.valueOf(AppDataManager.peekInstance()
                        .getCurrentUserId()), "query_min");
        Logger.info("query valid but suspend",
                "phoneListWithAvailableMinButSuspend:" + phoneListWithAvailableMinButSuspend.size());
        if (phoneListWithAvailableMinButSuspend.size() > 0) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(R.string.attention);
            dialog.setMessage(R.string.private_suspend_all_valid_phone_Number);
            dialog.setSinglePositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                    context.startActivity(intent);
                }
            });
            dialog.show();
            ret = true;
        }
        return ret;

    }

    /**
     * Returns false for every context, so the refill button in showNoMinutesDialog goes on to
     * startRenewal each time.
     */
    public static final boolean shouldBlockRefill(final Context context) {
        return false;

    }

    /** A private-number call is going on (PrivateCallActivity is in its call). */
    public static boolean isInCall(Context context) {
        // Reads the shared flag only; context is not used.
        return AppDataManager.peekInstance().callInProgress;
    }

    /**
     * Shows the out-of-minutes dialog when the number's local plan has nothing left. Remaining
     * minutes are maxTotalMinutes minus inbound and outbound use: a 100-minute plan with 60 in and
     * 40 out leaves 0 and shows the dialog, while 30 and 20 leave 50 and return false. A null
     * phone or no local plan also returns false.
     */
    public static final boolean showNoMinutesDialog(final Context context, final PhoneBean phone) {
        boolean bRet = false;
        if (phone != null) {
            final Callplan callPlan = PrivateNumberTableOperation.findCallplanByUserAndPhone(
                    String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
                    phone.phoneNumber);
            if (callPlan == null) {
                return bRet;
            }

            int minutesAvailable = callPlan.maxTotalMinutes - callPlan.usedMinutesIn
                    - callPlan.usedMinutesOut;
            if (minutesAvailable > 0) {
                return bRet;
            }

            MessageDialog dlg = new MessageDialog(context);
            dlg.setTitleText(phone.formatLocalNumber());
            dlg.setMessage(context.getString(R.string.private_dialog_message_no_minute,
                    callPlan.maxTotalMinutes));
            // The cast runs before the buttons are set, so a non-Activity context throws
            // ClassCastException before the dialog is ever shown.
            final Activity activity = (Activity) context;
            dlg.setCancelable(false);
            // Refill goes to startRenewal and then finishes the activity; Cancel only finishes it.
            // The dialog is non-cancelable, so one of the two buttons has to be pressed.
            dlg.setPositiveButton(R.string.private_refill, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!shouldBlockRefill(context)) {
                        startRenewal(activity, phone);
                        activity.finish();
                    }

                }
            });
            dlg.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            dlg.show();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Checks run in the order minutes, suspension, expiry and stop at the first that shows a
     * dialog, so at most one appears; true tells the caller to stop. The suspension and expiry
     * dialogs run in finish mode and close the activity when confirmed.
     */
    public static final boolean checkPhoneStatus(final Context context, final PhoneBean phone) {
        return showNoMinutesDialog(context, phone) || showSuspendedDialog(context, phone, true)
                || showExpiredDialog(context, phone, true);
    }

    /**
     * Returns false for every context and phone.
     */
    public static final boolean isBlockedForCall(final Context context, final PhoneBean phone) {
        return false;
    }

    /**
     * 获取联系人名字和头像，找不到联系人时返回null
     *
     * @param context
     * @param contactId
     * @return
     */
    public static final HistoryBean loadContactWithPhoto(Context context, long contactId) {
        InputStream input = null;
        HistoryBean hb = null;
        // A contactId of 0 or less returns null without querying. The bean is created as soon as
        // the row is found, so an exception while reading the photo is printed and the bean still
        // comes back with its name and no avatar.
        if (contactId <= 0) {
            return hb;
        }
        Cursor cursor = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            cursor = context.getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hb = new HistoryBean();
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                hb.displayName = name;
                // openContactPhotoInputStream returns null when the contact has no photo.
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), contactUri);
                hb.avatar = BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hb;
    }

    /**
     * 按号码获取联系人对象，只含名字，找不到时返回null
     *
     * @param context
     * @param number
     * @return
     */
    public static final HistoryBean loadContactByNumber(Context context, String number) {
        HistoryBean hb = null;
        if (StringUtil.isEmpty(number)) {
            return hb;
        }
        // The lookups use the application context's resolver from AppDataManager, not the context
        // argument, which is only passed on to loadContactName.
        ContentResolver contentResolver = AppDataManager.peekInstance().getContext()
                .getContentResolver();
        // A single-column projection, so getLong(0) reads that column. Contacts.Phones._ID is the
        // name "_id", which on PhoneLookup rows is the contact's id, so the value can be passed on
        // as a contact id.
        String[] projection = new String[] {
            Contacts.Phones._ID,
        };
        Cursor cursor = null;
        try {
            // The number is URI-encoded so characters such as + and # stay inside one path
            // segment.
            cursor = contentResolver.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number)), projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseSchema.closeCursor(null, null);
            // If the ContactsContract lookup throws, the same lookup is retried on the older
            // Contacts.Phones filter URL; if that also throws, cursor stays null and the method
            // returns null.
            try {
                cursor = contentResolver.query(Uri.withAppendedPath(
                        Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number)),
                        projection, null, null, null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
        if (cursor == null) {

            return hb;
        }

        // phoneId stays -1 when no row matches or getLong fails, and loadContactName returns null
        // for ids of 0 or less.
        long phoneId = -1;
        if (cursor.moveToFirst()) {
            try {
                phoneId = cursor.getLong(0);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally and in the else branch closes the cursor on every path once
                // it is non-null.
                DatabaseSchema.closeCursor(null, cursor);
            }
        }
        else {
            DatabaseSchema.closeCursor(null, cursor);
        }

        return loadContactName(context, phoneId);
    }

    /**
     * 获取联系人显示名，没有时返回空
     *
     * @param context
     * @param number
     * @return
     */
    public static final String getContactNameByNumber(Context context, String number) {
        String name = null;

        if (StringUtil.isEmpty(number)) {
            return name;
        }
        // The app's own contact record, found through HiddenContactDao2, wins when it has a
        // non-empty name. Otherwise the same two-stage system lookup as loadContactByNumber runs
        // and getContactDisplayName reads the name, which is null when nothing matches.
        Contact mContact = HiddenContactDao2.findCurrentContactByPhone(number, context);
        if (mContact != null && !StringUtil.isEmpty(mContact.displayName)) {
            return mContact.displayName;
        }
        ContentResolver contentResolver = AppDataManager.peekInstance().getContext()
                .getContentResolver();
        String[] projection = new String[] {
            Contacts.Phones._ID,
        };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number)), projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseSchema.closeCursor(null, null);
            try {
                cursor = contentResolver.query(Uri.withAppendedPath(
                        Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number)),
                        projection, null, null, null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
        if (cursor == null) {
            return name;
        }

        long phoneId = -1;
        if (cursor.moveToFirst()) {
            try {
                phoneId = cursor.getLong(0);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                DatabaseSchema.closeCursor(null, cursor);
            }
        }
        else {
            DatabaseSchema.closeCursor(null, cursor);
        }

        return getContactDisplayName(context, phoneId);
    }

    /**
     * 获取直接联系人对象，只含名字
     *
     * @param context
     * @param contactId
     * @return
     */
    public static final HistoryBean loadContactName(Context context, long contactId) {
        HistoryBean hb = null;
        // Like loadContactWithPhoto without the photo: ids of 0 or less and unmatched ids give
        // null, and any exception is printed and swallowed.
        if (contactId <= 0) {
            return hb;
        }
        Cursor cursor = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            cursor = context.getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hb = new HistoryBean();
                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                hb.displayName = name;
                // callTime is reused to carry the contact id back to the caller.
                hb.callTime = contactId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hb;
    }

    /**
     * Decodes the full photo for a contact, or returns null for ids of 0 or less. Exceptions are
     * printed and give null, and the stream is closed whenever it was opened.
     */
    public static final Bitmap loadContactPhoto(Context context, long contactId) {
        Bitmap bitmap = null;
        if (contactId <= 0) {
            return bitmap;
        }
        InputStream input = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri);
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;

    }

    /**
     * original true loads the full photo through loadContactPhoto; false goes to
     * AvatarImageLoader.decodeAvatar. Ids of 0 or less return null before either.
     */
    public static final Bitmap getContactAvatar(Context context, long contactId, boolean original) {
        if (contactId <= 0) {
            return null;
        }

        if (original) {
            return loadContactPhoto(context, contactId);
        } else {
            return AvatarImageLoader.decodeAvatar(context, contactId);
        }

    }

    /**
     * 联系人名字，如果没有设置则返回空
     *
     * @param context
     * @param contactId
     * @return
     */
    public static final String getContactDisplayName(Context context, long contactId) {
        String name = null;
        // Returns the display_name of the contact row, or null for ids of 0 or less, unmatched ids
        // or any exception.
        if (contactId <= 0) {
            return name;
        }
        Cursor cursor = null;
        try {
            Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            cursor = context.getContentResolver().query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("display_name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Null, or whatever StringUtil.isEmpty treats as empty, counts; both formatting methods turn
     * such input into "".
     */
    private static boolean isEmptyString(String number) {
        return (number == null || StringUtil.isEmpty(number));
    }

    /**
     * Formats a stored number for display; null or empty gives "". Branches are tried in order, so
     * a number starting with "11" takes the North American layout even when mCountryCode is 86.
     */
    public static String formatPhoneNumber(String phoneNumber, int mCountryCode) {
        if (isEmptyString(phoneNumber)) {
            phoneNumber = "";
        } else {
            // North American layout: the three characters after the first become the area code,
            // and the first (digits of mCountryCode + 3) characters are cut. "12125550123" with
            // code 1 gives area "212" and rest "5550123". A number shorter than four characters
            // throws StringIndexOutOfBoundsException here.
            if ((mCountryCode == 1) || phoneNumber.startsWith("11") || phoneNumber.startsWith("+11")) {
                StringBuilder sb = new StringBuilder();
                String cityCode = phoneNumber.substring(1, 4);
                phoneNumber = phoneNumber.substring((String.valueOf(mCountryCode) + String
                        .valueOf(cityCode)).length());
                sb.append(phoneNumber);
                // Dashes go in every four characters counted from the right, stopping before
                // position 0: "5550123" becomes "555-0123", giving "(212)555-0123", and
                // "123456789" becomes "1-2345-6789".
                for (int i = sb.length() - 4; i > 0; i -= 4) {
                    sb.insert(i, "-");
                }
                phoneNumber = "(" + cityCode + ")" + sb.toString();
            } else if (PhoneNumberUtils.isSpecialRegion(mCountryCode)) {
                String country = "+" + mCountryCode;
                String area_phone_number = PhoneNumberUtils.stripRegionPrefix(phoneNumber,
                        (short) mCountryCode);
                phoneNumber = country + " " + area_phone_number;
            } else if (mCountryCode == 86) {
                if (phoneNumber.startsWith("86")) {
                    phoneNumber = "+86 " + phoneNumber.substring(2);
                } else if (phoneNumber.startsWith("+86")) {
                    phoneNumber = "+86 " + phoneNumber.substring(3);
                }
            } else if (phoneNumber.startsWith("86")) {
                phoneNumber = "+86 " + phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("+86")) {
                phoneNumber = "+86 " + phoneNumber.substring(3);
            }
        }
        return phoneNumber;
    }

    /**
     * Same branches as formatPhoneNumber, but the North American case keeps the digits together
     * after "+1 " and the area code, so "12125550123" with code 1 gives "+1 2125550123". The
     * prefix is "+1 " in that branch even when it was reached through a leading "11" with another
     * code.
     */
    public static String formatPhoneNumberSimple(String phoneNumber, int mCountryCode) {
        if (isEmptyString(phoneNumber)) {
            phoneNumber = "";
        } else {
            if ((mCountryCode == 1) || phoneNumber.startsWith("11") || phoneNumber.startsWith("+11")) {
                String cityCode = phoneNumber.substring(1, 4);
                phoneNumber = "+1 " + cityCode
                        + phoneNumber.substring(String.valueOf(mCountryCode).length()
                                + String.valueOf(cityCode).length());
            } else if (PhoneNumberUtils.isSpecialRegion(mCountryCode)) {
                String country = "+" + mCountryCode;
                String area_phone_number = PhoneNumberUtils.stripRegionPrefix(phoneNumber,
                        (short) mCountryCode);
                phoneNumber = country + " " + area_phone_number;
            } else if (mCountryCode == 86) {
                if (phoneNumber.startsWith("86")) {
                    phoneNumber = "+86 " + phoneNumber.substring(2);
                } else if (phoneNumber.startsWith("+86")) {
                    phoneNumber = "+86 " + phoneNumber.substring(3);
                }
            } else if (phoneNumber.startsWith("86")) {
                phoneNumber = "+86 " + phoneNumber.substring(2);
            } else if (phoneNumber.startsWith("+86")) {
                phoneNumber = "+86 " + phoneNumber.substring(3);
            }
        }
        return phoneNumber;
    }

    /**
     * Sums file lengths below folder and divides the total by 1024 once. A path that is not a
     * readable directory makes listFiles return null and the loop throw; the async callers catch
     * that.
     */
    private static long getFolderSize(File folder) {
        long sumLen = 0L;
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isDirectory()) {
                sumLen += getPathSize(files[i].getPath());
            } else {
                sumLen += files[i].length();
            }
        }
        // Integer division by 1024: files of 2048 and 1024 bytes give 3, and a folder holding 1000
        // bytes in total gives 0.
        return sumLen / 1024L;
    }

    /**
     * Returns the total bytes of all files below path, recursing into subfolders. A missing path
     * or a non-directory makes listFiles return null; the resulting exception is printed and 0 is
     * returned. An unreadable subfolder catches its own failure the same way and adds 0.
     */
    public static long getPathSize(String path) {
        long sumLen = 0L;
        try {
            File folder = new File(path);
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    sumLen += getPathSize(files[i].getPath());
                } else {
                    sumLen += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sumLen;
    }

    /**
     * Measures the folder on a new thread and stores the result, in KiB, in folderSizeKb when
     * done. Nothing signals completion, so readers see the previous value until then, and a
     * failure leaves the field unchanged.
     */
    public static void asyncCalcFolderSize(final String path) {
        final File folder = new File(path);
        new Thread() {
            @Override
            public void run() {
                try {
                    long size = getFolderSize(folder);
                    AppDataManager.peekInstance().folderSizeKb = size;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Same as asyncCalcFolderSize but writes altFolderSizeKb, so two folders can be measured
     * independently.
     */
    public static void asyncCalcFolderSizeAlt(final String path) {
        final File folder = new File(path);
        new Thread() {
            @Override
            public void run() {
                try {
                    long size = getFolderSize(folder);
                    AppDataManager.peekInstance().altFolderSizeKb = size;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // Copy file
    public static boolean copyFile(String s, String t) {
        // Returns true only when transferTo returns without throwing. The source stream is opened
        // first, so a missing source throws FileNotFoundException before the destination is
        // created or truncated, and false comes from the outer catch. An existing destination is
        // overwritten.
        File file1 = new File(s);
        File file2 = new File(t);
        try {
            FileChannel srcChannel = new FileInputStream(file1).getChannel();
            // Create channel on the destination
            FileChannel dstChannel = new FileOutputStream(file2).getChannel();
            // Copy file contents from source to destination
            if (file1.exists()) {
                try {
                    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                }
                return false;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Current time in milliseconds since the epoch, as a decimal string.
     */
    public static String currentTimeString() {
        return "" + System.currentTimeMillis();
    }

    /**
     * Deletes only regular files: a directory, a missing path, an empty path or a failed delete
     * gives false.
     */
    public static boolean deleteFile(String filePath) {
        boolean ret = false;
        if (StringUtil.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            if (file.delete()) {
                ret = true;
            }
        }
        return ret;

    }

    /**
     * Picks the number to use for a call ("query_min") or a text ("query_text"). More than one
     * candidate opens PrivatePhoneNumberSelectToUseActivity with the list and returns null. With
     * exactly one, the chooser also opens when isPhoneBeanUsable is true, and only when it is
     * false is that phone returned. With none, a dialog is shown. Any other queryType shows
     * nothing and returns null.
     */
    public static PhoneBean selectPhoneForQuery(final Context context, final String queryType,
            final int extra_dest_type, final String extra_dest_phone_number, final String from) {
        PhoneBean retPhoneBean = null;
        ArrayList<PhoneBean> listQueryablePhones = PrivateNumberTableOperation
                .queryPhoneNumbersFiltered(String.valueOf(AppDataManager.peekInstance()
                        .getCurrentUserId()), queryType, true);
        Logger.info("Utils", "QueNumByType,size:" + listQueryablePhones.size() + ", queryType:"
                + queryType + ", TAG" + from);

        if (queryType.equals("query_min")) {
            if (listQueryablePhones.size() > 1) {
                Intent intent = new Intent(context, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", queryType);
                intent.putExtra("extra_dest_type", extra_dest_type);
                intent.putParcelableArrayListExtra("phone_list", listQueryablePhones);
                intent.putExtra("extra_dest_phone_number", extra_dest_phone_number);
                intent.putExtra("from", from);
                context.startActivity(intent);
            } else if (listQueryablePhones.size() == 1) { // The number of
                                                          // PhoneBean == 1
                if (PhoneBeanChecker.isPhoneBeanUsable(1, listQueryablePhones.get(0), "use_to_call")) {
                    Intent intent = new Intent(context,
                            PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", queryType);
                    intent.putExtra("extra_dest_type", extra_dest_type);
                    intent.putParcelableArrayListExtra("phone_list", listQueryablePhones);
                    intent.putExtra("extra_dest_phone_number", extra_dest_phone_number);
                    intent.putExtra("from", from);
                    context.startActivity(intent);
                } else {
                    retPhoneBean = listQueryablePhones.get(0);
                }
            } else { // 查询到的PhoneBean数目==0

                // checkSuspendedPhones shows its own dialog when its query finds numbers; the
                // generic used-up dialog appears only when it showed nothing, so the user sees a
                // single dialog.
                boolean bRet = checkSuspendedPhones(context); // check suspended
                                                              // phones
                if (!bRet) {
                    MessageDialog dialog = new MessageDialog(context);
                    dialog.setTitle(R.string.main_system_tip);
                    dialog.setMessage(R.string.friend_all_phone_usedup_expired);
                    dialog.setSinglePositiveButton(R.string.ok,
                            new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            PrivatePhoneNumberManagerActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                    dialog.show();
                }

            }
        } else if (queryType.equals("query_text")) {
            if (listQueryablePhones.size() > 1) {
                Intent intent = new Intent(context, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("title", queryType);
                intent.putExtra("extra_dest_type", extra_dest_type);
                intent.putParcelableArrayListExtra("phone_list", listQueryablePhones);
                intent.putExtra("from", from);
                intent.putExtra("extra_dest_phone_number", extra_dest_phone_number);
                // is_show_sim is passed only in this multi-number text case.
                intent.putExtra("is_show_sim", PhoneUtil.simSelectionEnabled);
                context.startActivity(intent);
            } else if (listQueryablePhones.size() == 1) {

                if (PhoneBeanChecker.isPhoneBeanUsable(1, listQueryablePhones.get(0), "use_to_sms")) {
                    Intent intent = new Intent(context,
                            PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", queryType);
                    intent.putExtra("extra_dest_type", extra_dest_type);
                    intent.putParcelableArrayListExtra("phone_list", listQueryablePhones);
                    intent.putExtra("extra_dest_phone_number", extra_dest_phone_number);
                    intent.putExtra("from", from);
                    context.startActivity(intent);
                } else {
                    retPhoneBean = listQueryablePhones.get(0);
                }
            } else { // 查询到的PhoneBean数目==0
                // With SIM selection enabled, a text with no private number goes straight to the
                // regular SMS chat for the destination and no dialog is shown.
                if (PhoneUtil.simSelectionEnabled) {
                    PhoneUtil.openSmsChat(context, extra_dest_phone_number);
                    return null;
                }
                boolean bRet = checkSuspendedPhones(context); // check suspended
                                                              // phones
                if (!bRet) {
                    MessageDialog dialog = new MessageDialog(context);
                    dialog.setTitle(R.string.main_system_tip);
                    dialog.setMessage(R.string.friend_all_phone_usedup_expired);
                    dialog.setSinglePositiveButton(R.string.ok,
                            new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,
                                            PrivatePhoneNumberManagerActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                    dialog.show();
                }
            }
        }
        return retPhoneBean;
    }

    // change to 99.00
    public static String formatDecimal(float price) {
        // Pads String.valueOf(float) to two decimals without rounding: 99.0f gives "99.00", 99.5f
        // gives "99.50", 99.25f stays "99.25" and 9.999f stays "9.999". Values of 10,000,000 and
        // above print in exponent form such as "1.0E7", which is returned unchanged, and NaN has
        // no dot and becomes "NaN.00".
        String priceStr = String.valueOf(price);

        try {
            if (priceStr.contains(".")) {
                int length = priceStr.length();
                int index = priceStr.lastIndexOf(".");
                if (index == length - 2) {
                    priceStr = priceStr + "0";
                }
            } else {
                priceStr = priceStr + ".00";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return priceStr;
    }

    /**
     * Creates the directory and any missing parents; an existing path, even a file, is left alone.
     */
    public static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Everything before the last slash: "/a/b.txt" gives "/a" and "/x" gives "". A path without a
     * slash throws StringIndexOutOfBoundsException.
     */
    public static String getParentPath(String path) {
        return path.substring(0, path.lastIndexOf("/"));
    }

    /**
     * True for an existing file or directory; a null or empty path gives false.
     */
    public static boolean fileExists(String filePath) {
        if (!StringUtil.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text after the last slash: "a/b/c.mp3" gives "c.mp3", "dir/" gives "", and a path with no
     * slash comes back whole; null or empty gives "".
     */
    public static String getFileName(String filePath) {
        String name = "";
        if (StringUtil.isEmpty(filePath)) {
            return name;
        }
        if (filePath.contains("/")) {
            return filePath.substring(filePath.lastIndexOf("/") + 1);
        } else
            return filePath;

    }

    /**
     * Empties the folder through deleteFolderContents; the folder itself and its subfolders are
     * not removed. Any exception is printed, and the log line is written only when none occurs.
     */
    public static void deleteFolder(String folderPath) {
        try {
            // 删除完里面所有内容
            deleteFolderContents(folderPath);
            Logger.info("delete folder", "folderPath：" + folderPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file below path, logging each attempt, and recurses into subfolders, which
     * remain as empty directories. A missing path or a non-directory returns at once. The return
     * value is false on every path.
     */
    public static boolean deleteFolderContents(String path) {
        File dir = new File(path);
        if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        String[] tempList = dir.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // A separator is added only when path does not already end in one, so "/a/" and "/a"
            // both yield "/a/x" for an entry named x.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                boolean ret = temp.delete();
                Logger.info("DataMigrate", "delete " + temp.getAbsolutePath() + " " + ret);
            }
            if (temp.isDirectory()) {
                deleteFolderContents(temp.getPath());
            }
        }
        return false;
    }

    /**
     * True when the server time and expireTime are both non-zero and calcDaysBetween puts the
     * expiry 0 to 70 days ahead. An expiry already past gives -1 there and so false.
     */
    public static boolean isWithinRenewWindow(long phoneExpireTime) {
        long currentTime = AppDataManager.peekInstance().serverTime;
        if ((0 == currentTime) || (0 == phoneExpireTime)) {
            return false;
        }
        int daysBetweenExpireDateAndToday = calcDaysBetween(phoneExpireTime, currentTime);
        boolean bRet = (daysBetweenExpireDateAndToday >= 0)
                && (daysBetweenExpireDateAndToday <= 70);
        return bRet;
    }

    /**
     * Days from currentTime until expireTime, or -1 when expireTime is already past. If expireTime
     * has fewer decimal digits, it is scaled by a power of ten to the same length first, so 2000
     * against 100000 becomes 200000, a difference of 100000. The day count is the first element of
     * DateUtil.splitDuration for that difference.
     */
    public static int calcDaysBetween(long expireTime, long currentTime) {
        int ret = -1;
        int currentTimeLen = 0;
        int expireTimeLen = 0;

        currentTimeLen = String.valueOf(currentTime).length();
        expireTimeLen = String.valueOf(expireTime).length();
        if (expireTimeLen < currentTimeLen) {
            expireTime = (long) (expireTime * Math.pow(10, (currentTimeLen - expireTimeLen)));
        }

        long timeDiff = expireTime - currentTime;
        if (timeDiff >= 0) {
            ret = DateUtil.splitDuration(timeDiff)[0];
        }
        return ret;
    }

    /**
     * Maps a day count to a multiple of 30: 61 to 70 gives 90, 37 to 60 gives 60, 13 to 36 gives
     * 30, and 12 or fewer or above 70 gives 0. For example 65 gives 3 * 30 = 90 and 36 gives 1 *
     * 30 = 30.
     */
    public static int getRenewDays(int daysBetweenExpireDateAndToday) {
        int nCount = 0;
        if ((daysBetweenExpireDateAndToday <= 70) && (daysBetweenExpireDateAndToday > 60)) {
            nCount = 3;
        } else if ((daysBetweenExpireDateAndToday <= 60) && (daysBetweenExpireDateAndToday > 36)) {
            nCount = 2;
        } else if ((daysBetweenExpireDateAndToday <= 36) && (daysBetweenExpireDateAndToday > 12)) {
            nCount = 1;
        }
        return nCount * 30;

    }

    /**
     * Lower-cases, trims and splits on runs of whitespace, then upper-cases the first letter of
     * each word and joins with single spaces, so "hello   WORLD" gives "Hello World". A string of
     * only spaces gives "", and null or empty is returned as is.
     */
    public static final String toTitleCase(String displayname) {
        if (!StringUtil.isEmpty(displayname)) {
            String[] strs = displayname.toLowerCase().trim().split("\\s+");
            if (displayname.length() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < strs.length; i++) {
                    if (StringUtil.isEmpty(strs[i])) {
                        continue;
                    }
                    strs[i] = Character.toUpperCase(strs[i].charAt(0)) + strs[i].substring(1);

                    sb.append(strs[i] + " ");
                }
                displayname = sb.toString().trim();
            }
        }
        return displayname;

    }

    /**
     * ASCII digits and letters count, and so does the space character; everything else, including
     * accented letters, does not.
     */
    public static boolean isAlphanumeric(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == ' ';
    }

    /**
     * ASCII letters only; accented or non-Latin letters give false.
     */
    public static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /**
     * True only for '0' to '9'.
     */
    public static boolean isDigit(char c) {
        if (c < '0') {
            return false;
        }
        if (c <= '9') {
            return true;
        }

        return false;
    }

    /**
     * True at the first ASCII digit or at any character isAlphanumeric rejects; letters and spaces
     * alone give false. "abc def" gives false, "abc1" and "ab-c" give true, and an empty string
     * gives false.
     */
    public static boolean containsDigitOrSymbol(String s) {
        char[] ca = s.toCharArray();
        boolean contains = true;
        for (char c : ca) {
            if ((c >= 48 && c <= 57) || !PrivateNumberUtils.isAlphanumeric(c)) {
                return contains;
            }
        }
        return false;
    }

    /**
     * True at the first ASCII letter or at any character isAlphanumeric rejects: "123 456" gives
     * false, while "12a" and "12-3" give true.
     */
    public static boolean containsLetterOrSymbol(String s) {
        char[] ca = s.toCharArray();
        boolean contains = true;
        for (char c : ca) {
            if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) || !PrivateNumberUtils.isAlphanumeric(c)) {
                return contains;
            }
        }
        return false;
    }

    /**
     * True when every character is an ASCII digit. Unlike isDigitsOnly, an empty string gives
     * true; null throws NullPointerException.
     */
    public static boolean isAllDigits(String s) {
        char[] ca = s.toCharArray();
        boolean isAllDigits = false;
        for (char c : ca) {
            if (c < 48 || c > 57) {
                return isAllDigits;
            }
        }
        return true;
    }

}
