/*
 * Shows the user's private phone numbers, and optionally a row for the device SIM, so the caller
 * can pick one in one of two modes, "query_min" or "query_text", taken from the "title" extra.
 * onCreate builds the list, reads the caller's extras and loads rows through refreshPhoneList,
 * which may finish at once when there is at most one usable choice. Tapping a row runs the mode
 * rules in itemClickListener, which either returns a result, opens a chat, or keeps the screen
 * open. A suspended number leads to a restore dialog whose request goes through Jucore, and
 * paramReceiver applies the broadcast reply to selectedPhone.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.adapter.ManagePhoneAdapter;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.privatecall.R;

/**
 * private phone number list,select phone number
 */
public class PrivatePhoneNumberSelectToUseForRestActivity extends BasePrivateActivity
        implements OnClickListener {
    /**
     * Request code for PrivateRenewDetailActivity; a RESULT_OK reply from it reloads the list in
     * onActivityResult.
     */
    private static final int RequestCode_Renew = 201;
    private static final int RequestCode_Refill = 202;

    private TextView titleText = null;
    private ListView phoneListView = null;
    private ManagePhoneAdapter phoneAdapter = null;
    /**
     * Rows shown by the adapter; refreshPhoneList reuses and clears this list, so the index sent
     * back on a tap is a position in it.
     */
    private ArrayList<PhoneBean> phoneBeans = null;

    /**
     * Read from the "title" extra and compared with equals throughout, so the caller must supply
     * it.
     */
    private String queryMode = null;
    private String phoneNumber = null;
    private String friendName = null;
    private String fromActivity = "";
    /**
     * Set on each row tap and read later by paramReceiver, so a restore reply is applied to the
     * last tapped number.
     */
    private PhoneBean selectedPhone = null;

    private String searchPhoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_phone_number_select_touse);
        // Views come first because initData writes the title and refreshPhoneList hands rows to
        // phoneAdapter.
        initViews();
        initData();
        registerParamReceiver();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        phoneListView = (ListView) findViewById(R.id.lv_phone);
        phoneListView = (ListView) findViewById(R.id.lv_phone);
        phoneAdapter = new ManagePhoneAdapter(this);
        phoneListView.setAdapter(phoneAdapter);
    }

    private void initData() {
        if (getIntent().getStringExtra("phone_number") != null) {
            phoneNumber = getIntent().getStringExtra("phone_number");
        }
        if (getIntent().getStringExtra("from") != null) {
            fromActivity = getIntent().getStringExtra("from");
        }
        if (getIntent().getStringExtra("friendName") != null) {
            friendName = getIntent().getStringExtra("friendName");
        }
        // Either "query_min" or "query_text" selects the filtering and tap behaviour; any other
        // value shows an empty list.
        queryMode = getIntent().getStringExtra("title");
        titleText.setText(getResources().getString(
                R.string.Key_5033_choose_number_to_use_title));
        if (!StringUtil.isEmpty(getIntent().getStringExtra(
                "search_input_phone_number"))) {
            searchPhoneNumber = getIntent().getStringExtra(
                    "search_input_phone_number");
        }
        // May call finish() and set a result before the user sees anything, when there is zero or
        // one usable choice.
        refreshPhoneList();
    }

    private void registerParamReceiver() {
        // The same action string is checked again in paramReceiver before the reply is used.
        IntentFilter filter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerBroadcastReceiver(paramReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * A row is selectable when it is the SIM row in text mode with SIM selection on, or when it
     * has a plan code, has not expired, is not suspended and passes the mode's allowance check; a
     * null bean or one with no plan code is never selectable.
     */
    private boolean isSelectable(PhoneBean pb) {
        boolean isSelectable = false;
        if (pb != null) {
            if (queryMode.equals("query_text")
                    && PhoneUtil.simSelectionEnabled
                    && getIntent().getBooleanExtra("is_show_sim", false)
                    && !StringUtil.isEmpty(pb.filterString)
                    && pb.filterString.equals("is_show_sim")) {
                isSelectable = true;
            } else if (!StringUtil.isEmpty(pb.planCode)) {
                // Expiry is judged in whole days, so a number with zero or fewer days left counts
                // as expired.
                int days = DateUtil.millisToDays(pb.expireTime);
                int discounu = pb.greetingType;
                int minute = pb.callLimit;
                boolean maturity = days <= 0;
                boolean suspend = pb.suspendFlag;
                boolean isFreePlan = pb.planCode
                        .equals("CM_AND_IAP_CALLINGPLAN_11") || pb.planCode.equals("CM_AND_NEWCALLINGPLAN_01");
                // In "query_text" a plan outside the two listed codes needs callLimit above 0; in
                // "query_min" greetingType must be above 0; other modes add no check. Example:
                // query_min, greetingType 3, 10 days left, not suspended gives discountUse false
                // and the row is selectable.
                boolean discountUse = queryMode.equals("query_text") ? isFreePlan ? false : minute <= 0
                        : queryMode.equals("query_min") ? (discounu <= 0)
                                : false;

                isSelectable = !maturity && !suspend && !discountUse;
            }
        }
        return isSelectable;
    }

    /**
     * Opens the renew screen for one number, passing it both as a plain extra and inside a
     * CodeBean copied from the row; the reply arrives in onActivityResult under RequestCode_Renew.
     */
    private void openRenewActivity(PhoneBean pb) {
        Intent intent = new Intent(PrivatePhoneNumberSelectToUseForRestActivity.this,
                PrivateRenewDetailActivity.class);
        intent.putExtra("phone_number", pb.phoneNumber);
        CodeBean codeBean = new CodeBean();
        codeBean.phoneType = pb.payType;
        codeBean.phoneNumber = pb.phoneNumber;
        codeBean.countryCode = pb.countryCode;
        codeBean.areaCode = pb.areaCode;
        codeBean.enabled = pb.hidden;
        intent.putExtra("code_bean", codeBean);
        startActivityForResult(intent, RequestCode_Renew);
    }

    /**
     * Handles both the row background and its refill button; the adapter tags each view with its
     * PhoneBean under the view's own id.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_bg: {
                    PhoneBean pb = (PhoneBean) v.getTag(v.getId());
                    selectedPhone = pb;
                    // indexOf gives -1 if the bean is not in phoneBeans.
                    int index = phoneBeans.indexOf(pb);
                    Intent intent = new Intent();
                    if (queryMode.equals("query_min")) {
                        if (isSelectable(pb)) {
                            intent.putExtra("result", index);
                            intent.putExtra("phone_item", pb);
                            intent.putExtra("count", phoneBeans.size());
                            // Copies every extra the caller sent into the reply, so the caller
                            // gets back its own parameters along with the chosen row.
                            intent.putExtras(getIntent());
                            setResult(RESULT_OK, intent);
                        } else {
                            // Leaving the switch here skips finish(), so an unusable number keeps
                            // the screen open with no result set.
                            break;
                        }
                    } else if (queryMode.equals("query_text")) {
                        if (fromActivity.equals("FriendActivity")
                                || fromActivity
                                        .equals("PrivateHistoryActivity")) {
                            // Opens a chat from the tapped number to phoneNumber; no result is set
                            // before finish().
                            PhoneUtil.openVirtualChat(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber, pb.phoneNumber, friendName);
                        } else if ("ChooseFriendActivity".equals(fromActivity)
                                || "ContactsDetailsShowActivity1_Sms"
                                        .equals(fromActivity)
                                || "FriendActivity_ContactsSms"
                                        .equals(fromActivity)) {
                            if (PhoneUtil.simSelectionEnabled
                                    && getIntent().getBooleanExtra(
                                            "is_show_sim", false)) {
                                if (!StringUtil.isEmpty(pb.filterString)
                                        && pb.filterString.equals("is_show_sim")) {
                                    // The SIM row answers with an empty intent, so the caller sees
                                    // RESULT_OK without a "phone_number" extra.
                                    setResult(RESULT_OK, new Intent());
                                } else {
                                    // A suspended number asks to be restored instead of being
                                    // returned; break keeps the screen open so paramReceiver can
                                    // update the row.
                                    if (selectedPhone != null
                                            && selectedPhone.suspendFlag) {
                                        showRestoreDialog(selectedPhone);
                                        break;
                                    } else if (pb != null
                                            && pb.callLimit <= 0
                                            && !pb.planCode.equals("CM_AND_IAP_CALLINGPLAN_11") && !pb.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
                                        ToastUtil
                                                .show(PrivatePhoneNumberSelectToUseForRestActivity.this,
                                                        R.string.pn_chat_out_of_balance);
                                        break;

                                    }
                                    if (isSelectable(pb)) {

                                        setResult(
                                                RESULT_OK,
                                                new Intent()
                                                        .putExtra(
                                                                "phone_number",
                                                                pb.phoneNumber)
                                                        .putExtra(
                                                                "country_code",
                                                                pb.countryCode));
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                // Same checks as the SIM branch, for callers that did not ask for
                                // the SIM row.
                                if (selectedPhone != null
                                        && selectedPhone.suspendFlag) {
                                    showRestoreDialog(selectedPhone);
                                    break;
                                } else if (pb != null
                                        && pb.callLimit <= 0
                                        && !pb.planCode.equals("CM_AND_IAP_CALLINGPLAN_11") && !pb.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
                                    ToastUtil.show(
                                            PrivatePhoneNumberSelectToUseForRestActivity.this,
                                            R.string.pn_chat_out_of_balance);
                                    break;

                                }
                                if (isSelectable(pb)) {
                                    setResult(
                                            RESULT_OK,
                                            new Intent().putExtra("phone_number",
                                                    pb.phoneNumber).putExtra("country_code",
                                                    pb.countryCode));
                                } else {
                                    break;
                                }
                            }
                        } else if ("ChatListViewActivity"
                                .equals(fromActivity)) {

                            // Opens a refill chat using the tapped number and its local format,
                            // then the screen finishes below.
                            VirtualNumberDialogs.openRefillChat(
                                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                                    phoneNumber, pb.phoneNumber,
                                    pb.formatLocalNumber());
                        }
                    }
                    // Reached by every path that did not break, including unknown "from" values,
                    // which close with no result set.
                    finish();
                    break;
                }
                case R.id.tv_refill:
                    // The tag is null for rows without a bean, and such taps do nothing.
                    if (v.getTag(v.getId()) != null) {
                        AnalyticsReporter
                                .sendEvent(
                                        PrivatePhoneNumberSelectToUseForRestActivity.this,
                                        "private_number_refill",
                                        "select to use rest for refill", null,
                                        0L);
                        PhoneBean pb = (PhoneBean) v.getTag(v.getId());
                        openRenewActivity(pb);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.iv_back:
                    this.onBackPressed();
                    break;
                case R.id.btn_apply:
                    // Opens the interim page only when PrivateNumberUtils does not block refill
                    // for this context.
                    if (!PrivateNumberUtils.shouldBlockRefill(this)) {
                        PrivateNumberUtils.openInterimPage(this, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens leave the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode_Renew:
                    refreshPhoneList();
                    break;
                case RequestCode_Refill:
                    refreshPhoneList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds phoneBeans for the current mode from the local table and, for some callers, returns
     * a result and finishes when there is nothing to choose.
     */
    private void refreshPhoneList() {
        // update phone list based on mode
        if (phoneBeans == null) {
            phoneBeans = new ArrayList<PhoneBean>();
        } else {
            phoneBeans.clear();
        }

        String userId = String.valueOf(AppDataManager.peekInstance()
                .getCurrentUserId());

        if (queryMode.equals("query_min")) {
            List<PhoneBean> result = PrivateNumberTableOperation
                    .queryPhoneNumbersFiltered(userId, queryMode, true);
            for (PhoneBean sp : result) {
                // Only rows with sortIndex 0 are listed; the rest are dropped.
                if (sp.sortIndex == 0) {
                    phoneBeans.add(sp);
                }
            }
            // The auto-pick tests the full query size, not the filtered list, and its reply
            // carries no "result" index, unlike a tap.
            if (result.size() == 1) {
                PhoneBean pb = result.get(0);
                if (isSelectable(pb)) {
                    Intent intent = new Intent();
                    intent.putExtra("phone_item", pb);
                    intent.putExtra("count", phoneBeans.size());
                    intent.putExtras(getIntent());
                    setResult(RESULT_OK, intent);
                    this.finish();
                }
            }

        } else if (queryMode.equals("query_text")) {
            List<PhoneBean> result = PrivateNumberTableOperation
                    .queryPhoneNumbersFiltered(userId, queryMode, true);
            for (PhoneBean sp : result) {
                if (sp.sortIndex == 0) {
                    phoneBeans.add(sp);
                }
            }

            if (PhoneUtil.simSelectionEnabled
                    && getIntent().getBooleanExtra("is_show_sim", false)) {
                // The SIM number is read from the device and a leading "+" is removed, so
                // "+15551234567" becomes "15551234567".
                String phoneNumberTmp = PhoneUtil.getPhoneNumber(this);
                if (StringUtil.isEmpty(phoneNumberTmp)) {
                    phoneNumberTmp = "";
                }
                if (phoneNumberTmp.startsWith("+")) {
                    phoneNumberTmp = phoneNumberTmp.substring(1);
                }
                PhoneBean pb = new PhoneBean();
                pb.displayName = getString(R.string.privacy_sim);
                pb.filterString = "is_show_sim";
                pb.sortIndex = 0;
                // Only numbers longer than five digits on a CN or US device get a number and
                // country code; otherwise the SIM row shows just its name.
                if (!StringUtil.isEmpty(phoneNumberTmp)
                        && phoneNumberTmp.length() > 5) {
                    Country country = PhoneUtil.getLocalCountry(this);
                    if (!StringUtil.isEmpty(country.domainName)
                            && country.domainName.equals("CN")) {
                        pb.phoneNumber = phoneNumberTmp;
                        pb.countryCode = 86;
                    } else if (!StringUtil.isEmpty(country.domainName)
                            && country.domainName.equals("US")) {
                        pb.countryCode = 1;
                        // For US the area code is digits two to four: "15551234567" gives areaCode
                        // 555.
                        pb.areaCode = Integer.parseInt(phoneNumberTmp.substring(
                                1, 4));
                        pb.phoneNumber = phoneNumberTmp;
                    }
                }
                // The SIM row is always appended after the private numbers.
                phoneBeans.add(phoneBeans.size(), pb);
            }
            if ("ChooseFriendActivity".equals(fromActivity)
                    || "ContactsDetailsShowActivity1_Sms".equals(fromActivity)
                    || "FriendActivity_ContactsSms".equals(fromActivity)) {
                if (getIntent().getBooleanExtra("is_show_sim", false)) {
                    if (PhoneUtil.simSelectionEnabled) {
                        // Here the list already holds the SIM row, so a size of one or less means
                        // there are no private numbers and the caller gets an empty result.
                        if (phoneBeans.size() <= 1) {
                            setResult(RESULT_OK, new Intent());
                            this.finish();
                        }
                    } else {
                        // SIM was requested but selection is off, so no SIM row exists: zero rows
                        // return an empty result and one row returns that number directly.
                        if (phoneBeans.size() == 0) {
                            setResult(RESULT_OK, new Intent());
                            this.finish();
                        } else if (phoneBeans.size() == 1) {
                            PhoneBean pb = phoneBeans.get(0);
                            setResult(
                                    RESULT_OK,
                                    new Intent().putExtra("phone_number",
                                            pb.phoneNumber).putExtra(
                                            "country_code", pb.countryCode));
                            this.finish();
                        }
                    }
                } else {
                    // Without the SIM option the same zero-or-one rule applies to the private
                    // numbers alone.
                    if (phoneBeans.size() == 0) {
                        setResult(RESULT_OK, new Intent());
                        this.finish();
                    } else if (phoneBeans.size() == 1) {
                        PhoneBean pb = phoneBeans.get(0);
                        setResult(RESULT_OK,
                                new Intent().putExtra("phone_number",
                                        pb.phoneNumber).putExtra("country_code",
                                        pb.countryCode));
                        this.finish();
                    }
                }
            }

        }
        // The adapter is updated even when finish() was called above.
        phoneAdapter.setData(phoneBeans, queryMode);
        phoneAdapter.setItemClickListener(itemClickListener);
    }

    /**
     * Asks before restoring; only the positive button sends the request.
     */
    private void showRestoreDialog(final PhoneBean pb) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_6214_restore_suspended);
        dialog.setPositiveButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreNumber(pb);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void restoreNumber(PhoneBean pb) {
        // A number with sortIndex 4 gets the lapsed toast and no request is sent.
        if (pb.sortIndex == 4) {
            Toast.makeText(
                    PrivatePhoneNumberSelectToUseForRestActivity.this,
                    R.string.private_toast_number_lapsed,
                    Toast.LENGTH_LONG).show();
        } else {
            // The loading indicator is cleared by paramReceiver, or by the catch below if the call
            // throws.
            showLoading();
            PrivateNumberSettingParam setting = new PrivateNumberSettingParam();
            setting.phoneNumber = pb.phoneNumber;
            setting.displayName = pb.displayName;
            setting.primaryFlag = pb.primaryFlag ? 1 : 0;
            setting.silentFlag = pb.silentFlag ? 1 : 0;
            // suspendFlag is sent as the opposite of its current value, so a suspended number
            // (true) is sent as 0; the other settings are copied unchanged.
            setting.suspendFlag = pb.suspendFlag ? 0 : 1;
            setting.callForwardFlag = pb.callForwardFlag ? 1 : 0;
            setting.forwardNumber = pb.forwardNumber;
            setting.forwardCountryCode = pb.forwardCountryCode;
            setting.forwardDestCode = pb.forwardDestCode;
            setting.useVoicemail = pb.useVoicemail;
            setting.defaultGreetings = pb.defaultGreetings;
            setting.autoSMSReply = pb.autoSMSReply;
            setting.voicemailId = pb.voicemailId;
            setting.autoSMSContent = pb.autoSMSContent;
            Logger.debug("PrivatePhoneNumberSelectToUseForRestActivity", "pause: " + setting.suspendFlag);
            try {
                // Cookie 4 is the value paramReceiver checks, tying the broadcast reply to this
                // request.
                Jucore.getInstance().getVirtualNumberInst()
                        .PrivateNumberSetting(4L, 1, setting);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivatePhoneNumberSelectToUseForRestActivity", e.getMessage());
                dismissLoading();
            }
            showNetworkError();
        }
    }

    private void notifyAdapterChanged() {
        phoneAdapter.notifyDataSetChanged();
    }

    /**
     * Handles replies to the settings request; it works on selectedPhone, so it relies on a row
     * tap having set that field first.
     */
    BroadcastReceiver paramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing cookie reads as -1 and is ignored along with any cookie other than 4.
            int requestId = intent.getIntExtra("cmdCookie", -1);

            // only answer the request sent by restoreNumber (cookie 4)
            if (requestId != 4) {
                return;
            }

            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                int commandTag = intent.getIntExtra("command_tag", 0);
                boolean result = intent.getBooleanExtra("param_staus", false);
                if (result) {
                    // The primary flag is captured before any toggle and passed to
                    // updatePrivatePhone in both cases.
                    boolean primaryOri = selectedPhone.primaryFlag;
                    switch (commandTag) {
                        case 0: // primary flag
                            selectedPhone.primaryFlag = !(primaryOri);
                            new VirtualNumberHelper()
                                    .checkCallPolicy(selectedPhone.silentFlag,
                                            selectedPhone.suspendFlag,
                                            selectedPhone.phoneNumber);
                            PrivateNumberTableOperation.updatePrivatePhone(
                                    String.valueOf(AppDataManager.peekInstance()
                                            .getCurrentUserId()),
                                    selectedPhone, primaryOri);
                            break;
                        case 1: // suspend flag
                            // After a successful restore the local flag flips, for example from
                            // true to false, then the call policy and the stored row are updated
                            // to match.
                            selectedPhone.suspendFlag = !(selectedPhone.suspendFlag);
                            new VirtualNumberHelper()
                                    .checkCallPolicy(selectedPhone.silentFlag,
                                            selectedPhone.suspendFlag,
                                            selectedPhone.phoneNumber);
                            PrivateNumberTableOperation.updatePrivatePhone(
                                    String.valueOf(AppDataManager.peekInstance()
                                            .getCurrentUserId()),
                                    selectedPhone, primaryOri);

                            break;

                        default:
                            break;
                    }
                    // Redraws the list so the changed flags show.
                    notifyAdapterChanged();
                } else {
                    Toast.makeText(
                            context,
                            R.string.private_toast_server_failure,
                            Toast.LENGTH_LONG).show();
                }
                // Clears the loading indicator on both success and failure.
                dismissLoading();
            }
        }
    };

}
