/*
 * Shows the private phone numbers offered for one country and takes the user from picking a number
 * to binding it. A number is either rebound to an existing call plan when the launching intent
 * carries a coupon, or locked and passed on to package selection. A single broadcast receiver
 * drives the flow. Each request sent through the Jucore virtual-number instance is answered by a
 * broadcast whose action chooses the branch, and for orders and settings the command tag does too.
 * On a successful order or rebind, the number is saved locally, the list and balance are refetched
 * and a setting request follows. The setting answer stores the number and moves on to the interim
 * screen, with the selected code, display name and primary flag shared by these branches.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.privatenumber.adapter.CodeAdapter;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Implements the click, scroll and item-click listener interfaces itself, so taps, list taps and
 * scroll-state changes all arrive in this activity's methods.
 */
public class PrivateMultiCountrySelectNumberActivity extends
        BasePrivateActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {
    private StretchListView phoneList;
    /**
     * Holds the offered codes with a checked flag each; its selected code is what the continue,
     * save, setting and binding steps read.
     */
    private CodeAdapter phoneListAdapter;
    /**
     * Copy of the adapter's selection taken in onContinueClicked; the lock answer and package
     * selection use this field rather than asking the adapter again.
     */
    private CodeBean selectedCode;

    /**
     * Built in initViews and attached to the list's parent only when no numbers are offered or the
     * list request fails.
     */
    private TextView emptyView;
    /**
     * Created with the activity, so it posts to the main thread; initData uses it for the delayed
     * first request and the list worker thread posts its adapter update through it.
     */
    private Handler handler = new Handler();
    /**
     * Country to request numbers for, taken from the launching intent's country_code extra; it is
     * -1 when that extra is missing.
     */
    private int countryCode;
    private Button backButton;
    /**
     * Registered twice with two filters, so one receiver answers list, check, lock, order and
     * setting broadcasts; every branch ends in the shared dismissLoading at the bottom unless it
     * returns early.
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // List answer: closes the dialog, leaves multi-select mode, and then either fills the
            // adapter or shows the sold-out view.
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                dismissLoading();
                requestingNumber = false;
                phoneListAdapter.setMultiSelect(false);
                Logger.info("PrivateMultiCountrySelectNumberActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER result:" + intent.getBooleanExtra("result", false));
                if (intent.getBooleanExtra("result", false)) {
                    // Shared list held by AppDataManager; the worker below removes entries from
                    // this same list in place.
                    final List<CodeBean> codes = AppDataManager.peekInstance().applicableNumbers;
                    Logger.info("PrivateMultiCountrySelectNumberActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER codes:" + codes);
                    // A null or empty result still sets an empty map, so the adapter drops any
                    // rows left from an earlier answer.
                    if (codes == null || codes.isEmpty()) {
                        ((ViewGroup) phoneList.getParent()).addView(emptyView);
                        phoneList.setEmptyView(emptyView);
                        LinkedHashMap<CodeBean, Boolean> codeMap = new LinkedHashMap<CodeBean, Boolean>();
                        phoneListAdapter.setCheckedStates(codeMap);
                    } else {
                        // The database query runs off the main thread; only the adapter update is
                        // posted back through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final LinkedHashMap<CodeBean, Boolean> codeMap = new LinkedHashMap<CodeBean, Boolean>();
                                final int freechance = intent.getIntExtra("freechance", 0);
                                //delete bought number
                                List<String> normalPhoneList = PrivateNumberTableOperation.queryPhoneNumberList();
                                // Walking from the end keeps indices valid after remove; for
                                // example, with three codes where index 1 is already owned,
                                // removing it at i=1 leaves index 0 still to visit without
                                // shifting.
                                for (int i = codes.size() - 1; i >= 0; i--) {
                                    if (normalPhoneList.contains(codes.get(i).phoneNumber)) {
                                        codes.remove(i);
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each remaining code gets the freechance extra as its
                                        // status (0 when the extra is absent) and starts
                                        // unchecked; LinkedHashMap keeps the server's order.
                                        for (CodeBean code : codes) {
                                            code.status = freechance;
                                            codeMap.put(code, false);
                                        }
                                        phoneListAdapter.setCheckedStates(codeMap);
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    ((ViewGroup) phoneList.getParent()).addView(emptyView);
                    phoneList.setEmptyView(emptyView);
                    LinkedHashMap<CodeBean, Boolean> codeMap = new LinkedHashMap<CodeBean, Boolean>();
                    phoneListAdapter.setCheckedStates(codeMap);

                    // Same error mapping as the check answer: -1 and -2 show the timeout toast, 0
                    // shows nothing, and any other code says the number is unavailable; -1 is also
                    // the fallback when errCode is missing.
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context,
                                    R.string.timeout_content,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(
                                    context,
                                    R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }

            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                dismissLoading();
                // A positive check opens the confirm page for the adapter's current selection.
                if (intent.getBooleanExtra("result", false)) {
                    openConfirmPage();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context,
                                    R.string.timeout_content,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        default:
                            Toast.makeText(
                                    context,
                                    R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
                // Tag 6 matches the setting and balance requests made after an order; tag 2
                // matches the rebind request sent by rebindToCallPlan.
                if (intent.getIntExtra("command_tag", 0) == 6) {
                    switch (intent.getIntExtra("errCode", -1)) {
                        case -2:
                        case -1:
                            Toast.makeText(context,
                                    R.string.timeout_content,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0: // success
                            // Success clears the session token, tells the reselect screen to
                            // close, saves the number and starts three follow-up requests; the
                            // return skips the final dismissLoading, so the dialog stays up while
                            // they run.
                            AppDataManager.peekInstance().setSessionToken(null);
                            Intent intent2 = new Intent(
                                    "ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                            // setPackage limits the close broadcast to this app.
                            intent2.setPackage(getPackageName());
                            sendBroadcast(intent2);
                            saveSelectedNumber();
                            fetchPrivateNumberList();
                            fetchBalance();
                            updatePrivateNumberSetting();
                            return;
                        // Codes 631, 638 and 641 each get their own toast (no free chance, no
                        // coupon, change failed); any other code reports server failure.
                        case 631:
                            Toast.makeText(context,
                                    R.string.private_toast_no_freechance,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 638:
                            Toast.makeText(context,
                                    R.string.private_toast_no_coupon,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 641:
                            Toast.makeText(context,
                                    R.string.private_toast_change_failed,
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context,
                                    R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                } else if (intent.getIntExtra("command_tag", 0) == 2) {
                    switch (intent.getIntExtra("errCode", -1)) {
                        // In the tag-2 branch only -2 shows the timeout toast; -1 falls to default
                        // and reports server failure.
                        case -2:
                            Toast.makeText(context,
                                    R.string.timeout_content,
                                    Toast.LENGTH_LONG).show();
                            dismissLoading();
                            break;
                        case 0:
                            // Only result 0 takes the rebind path; any other result falls through
                            // to default and reports server failure.
                            if (intent.getIntExtra("result", -1) == 0) {
                                String coupon = intent.getStringExtra("coupon");
                                // A coupon present in the answer's extras is treated as failure
                                // here, with a server-failure toast.
                                if (!StringUtil.isEmpty(coupon)) {
                                    Toast.makeText(context,
                                            R.string.private_toast_server_failure,
                                            Toast.LENGTH_LONG).show();
                                    dismissLoading();
                                    break;
                                }
                                int callPlanId = intent.getIntExtra("callPlanId", 0);
                                Logger.info("PrivateMultiCountrySelectNumberActivity", "has confirm rebind phonenumber:" + PrivateMultiCountrySelectNumberActivity.this.selectedCode.phoneNumber + ", callplanid:" + callPlanId);
                                Callplan callplan = PrivateNumberTableOperation.findCallplanById(callPlanId);
                                // Gift plans (giftFlag 1, a product id and a positive sender) have
                                // their gift message updated before the plan is deleted.
                                if (callplan != null && callplan.giftFlag == 1 && !StringUtil.isEmpty(callplan.productId) && callplan.giftSender > 0) {
                                    Logger.info("PrivateMultiCountrySelectNumberActivity", "giftCallPlan , update msg with no msgId , productId:" + callplan.productId + ", giftSender:" + callplan.giftSender);

                                    ChatGroupMessageTableOperation.updateGiftMessage(null, 1, "messageHigh", callplan.giftSender, new ProductCatalog().getPlanGroup(callplan.productId));
                                }
                                final String remoteAccount = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
                                // The call plan that was just rebound is removed from the local
                                // table for the current user.
                                PrivateNumberTableOperation.deleteCallPlan(remoteAccount, (long) callPlanId);
                                AppDataManager.peekInstance().setSessionToken(null);
                                Intent intent2 = new Intent(
                                        "ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
                                intent2.setPackage(getPackageName());
                                sendBroadcast(intent2);
                                saveSelectedNumber();
                                fetchPrivateNumberList();
                                fetchBalance();
                                updatePrivateNumberSetting();
                                // Unlike the tag-6 success, this break lets the final
                                // dismissLoading run.
                                break;
                            }
                        default:
                            Toast.makeText(context,
                                    R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            dismissLoading();
                            break;
                    }
                }
            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM"
                    .equals(action)) {
                // Accepts setting answers for both tags; updatePrivateNumberSetting itself sends
                // tag 6.
                if (intent.getIntExtra("command_tag", 0) == 6 || intent.getIntExtra("command_tag", 0) == 2) {
                    boolean paramStatus = intent.getBooleanExtra(
                            "param_staus", false);
                    // param_staus decides in completeBinding whether the stored display name and
                    // primary flag are copied onto the code before it is saved.
                    completeBinding(paramStatus);
                }
            } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
                if (intent.getBooleanExtra("lock_phone_number", false)) {
                    // displayName and primaryFlag hold whatever updatePrivateNumberSetting last
                    // stored, or null and false if it has not run in this activity.
                    selectedCode.verifyCode = displayName;
                    selectedCode.verified = primaryFlag;
                    openPackageSelect();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    switch (errCode) {
                        case -2:
                        case -1:
                            Toast.makeText(context,
                                    R.string.timeout_content,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                            break;
                        // 660 is the only code the lock answer reports as unavailable; other
                        // nonzero codes show server failure.
                        case 660:
                            Toast.makeText(
                                    context,
                                    R.string.private_toast_phone_number_unavailable,
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context,
                                    R.string.private_toast_server_failure,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                dismissLoading();
            }
            // Runs after every branch except the tag-6 success return; dismissLoading tolerates a
            // dialog that is already closed.
            dismissLoading();
        }

    };
    private boolean requestingNumber;
    private boolean initialized = true;
    /**
     * Filled by updatePrivateNumberSetting from the default display name; copied onto the selected
     * code by the lock and setting answers.
     */
    private String displayName;
    /**
     * True when no primary phone exists yet, so the new number is sent as primary.
     */
    private boolean primaryFlag;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.private_multi_country_select_number);

        /*---- init view ----*/
        initViews();
        /*---- init data ----*/
        initData();
        /*---- listener ----*/
        registerReceivers();
    }

    /**
     * Builds the list, its adapter and the sold-out view, and registers the receiver for the list
     * and check answers before initData sends its first request.
     */
    private void initViews() {
        phoneList = (StretchListView) findViewById(R.id.lv_phone);
        phoneListAdapter = new CodeAdapter(this);
        phoneList.setAdapter(phoneListAdapter);
        emptyView = new TextView(this);
        emptyView.setText(getResources().getString(R.string.key_6653_number_sold_out));
        // FILL_PARENT in both directions plus center gravity puts the sold-out text in the middle
        // of the list's parent; setTextSize(15) is measured in sp.
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(R.color.dark_black));
        emptyView.setTextSize(15);
        phoneList.setOnItemClickListener(this);
        backButton = (Button) findViewById(R.id.private_select_number_back_btn);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        registerResultReceiver(filter);
    }

    /**
     * On API 33 and newer the receiver is flagged not exported; older versions instead require
     * senders to hold the app's dynamic-receiver permission, and the null handler runs onReceive
     * on the main thread.
     */
    private void registerResultReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Creates the indeterminate loading dialog first, because showLoading and every dismissLoading
     * call work on progressDialog.
     */
    private void initData() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        countryCode = getIntent().getIntExtra("country_code", -1);

        // The dialog stays up until the GET_ORDER_PRIVATE_NUMBER answer arrives or the delayed
        // request throws.
        showLoading();
        // request the numbers after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A throwing request only logs and closes the dialog, so the list stays empty
                    // with no toast.
                    Jucore
                            .getInstance()
                            .getVirtualNumberInst()
                            .RequestPrivateNumber(0, 0, countryCode, 0, 0, false);
                } catch (Exception e) {
                    e.printStackTrace();

                    Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
                    dismissLoading();
                }
            }
        }, 500);
    }

    /**
     * Adds the lock, order and setting actions to the same receiver object, so the single
     * unregister in onDestroy removes both filters.
     */
    private void registerReceivers() {
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
        filter2.addAction("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER");
        filter2.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerResultReceiver(filter2);
    }

    @Override
    protected void dismissLoading() {
        // The null and isShowing checks make the call harmless when the dialog is missing or
        // already closed, which matters because onReceive can dismiss twice in one pass.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Starts the confirm screen with request code 1, copying all of this activity's extras plus
     * the selected code; onActivityResult finishes this screen when that one returns OK.
     */
    private void openConfirmPage() {
        Intent confirmIntent = new Intent(PrivateMultiCountrySelectNumberActivity.this,
                PrivateConfirmPhoneNumberActivity.class);
        CodeBean code = phoneListAdapter.getSelectedCode();
        confirmIntent.putExtras(getIntent());
        confirmIntent.putExtra("code_bean", code);
        startActivityForResult(confirmIntent, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.private_select_number_back_btn:
                finish();
                break;
            case R.id.btn_continue:
                onContinueClicked();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // In multi-select mode a tap toggles that row and continues at once with the resulting
        // selection.
        if (phoneListAdapter.getMultiSelect()) { // multi select
            phoneListAdapter.toggleSelection(position);
            onContinueClicked();
        } else {
            PrivateNumberUtils.hideSoftKeyboard(this, view);
            phoneListAdapter.getCodeAt(position);
            requestingNumber = true;
            try {
                // Otherwise the tap requests the country's number list again with the same
                // arguments as initData, and the answer refills the adapter.
                Jucore.getInstance().getVirtualNumberInst()
                        .RequestPrivateNumber(0, 0, countryCode, 0, 0, false);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
                dismissLoading();
            }
            showNetworkError();
        }
    }

    /**
     * Does nothing without a selection; otherwise it copies the selection into selectedCode and
     * picks the coupon rebind path or the lock path.
     */
    private void onContinueClicked() {
        CodeBean selectedCode = phoneListAdapter.getSelectedCode();
        if (selectedCode != null) {
            // When a phone_number extra is present, the loading dialog is made non-cancelable.
            if (!StringUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
                progressDialog.setCancelable(false);
            }
            this.selectedCode = phoneListAdapter.getSelectedCode();
            Logger.info("PrivateMultiCountrySelectNumberActivity", "continue -- Selected Number:" + this.selectedCode.phoneNumber + " ,Number Type:" + this.selectedCode.phoneType);

            String coupon = getIntent().getStringExtra("coupon");
            // A non-empty coupon extra routes to rebinding onto the callPlanId extra, again with a
            // non-cancelable dialog.
            if (!StringUtil.isEmpty(coupon)) { //coupon case
                progressDialog.setCancelable(false);
                rebindToCallPlan(this.selectedCode);
            } else {
                lockOrProceed();
            }
        }
    }

    /**
     * All three branches send cookie 0 and command tag 2 with the callPlanId extra (0 if absent);
     * they differ only in the package service id and provider id sent.
     */
    private void rebindToCallPlan(CodeBean code) {
        if (code != null) {
            showLoading();

            try {
                Logger.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum:"
                        + code.isoCountryName);
                // Numbers whose ISO country name is CA always send the fixed package service id
                // CM00001 with the code's provider id.
                if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
                    Logger.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum_CA:"
                            + code.phoneNumber);
                    Jucore
                            .getInstance()
                            .getVirtualNumberInst()
                            .RebindPhoneNumToCallPlan(
                                    0,
                                    2,
                                    code.countryCode,
                                    code.areaCode,
                                    code.phoneNumber,
                                    code.phoneType,
                                    getIntent().getIntExtra("callPlanId", 0),
                                    code.enabled,
                                    "CM00001",
									code.providerId);

                } else if (code.isForeign()) {
                    // Other foreign numbers send their own package service id and provider id.
                    Logger.info("PrivateConfirmPhoneNumberActivity", "RebindPhoneNum" + code.phoneNumber);
                    Jucore
                            .getInstance()
                            .getVirtualNumberInst()
                            .RebindPhoneNumToCallPlan(
                                    0,
                                    2,
                                    code.countryCode,
                                    code.areaCode,
                                    code.phoneNumber,
                                    code.phoneType,
                                    getIntent().getIntExtra("callPlanId", 0),
                                    code.enabled, code.packageServiceId, code.providerId);
                } else {
                    // All remaining numbers use the eight-argument overload, which takes no
                    // package or provider id.
                    Logger.info("PrivateMultiCountrySelectNumberActivity", "RebindPhoneNum: "
                            + "cmdCookie--" + 0
                            + "commandTag--" + 2
                            + "countryCode--" + code.countryCode
                            + "areaCode--" + code.areaCode
                            + "phoneNumber--" + code.phoneNumber
                            + "phoneType--" + code.phoneType
                            + "rebindToCallPlanId--" + getIntent().getIntExtra("callPlanId", 0)
                            + "specialNumber--" + code.enabled);
                    Jucore
                            .getInstance()
                            .getVirtualNumberInst()
                            .RebindPhoneNumToCallPlan(
                                    0,
                                    2,
                                    code.countryCode,
                                    code.areaCode,
                                    code.phoneNumber,
                                    code.phoneType,
                                    getIntent().getIntExtra("callPlanId", 0),
                                    code.enabled);
                }
            } catch (Exception e) {
                // A throwing call only logs and closes the dialog; the receiver never hears of the
                // failure.
                e.printStackTrace();
                Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
                dismissLoading();
            }
            showNetworkError();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll-state change hides the soft keyboard for the list.
        PrivateNumberUtils.hideSoftKeyboard(this, view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 (the confirm page) returning RESULT_OK finishes this screen; every other
        // result is ignored.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering removes the receiver for both filters it was registered with.
        unregisterReceiver(resultReceiver);
    }

    /**
     * Writes the newly bound number to the local table for the current user; the adapter's
     * selection is dereferenced, so it must be set when this runs.
     */
    private void saveSelectedNumber() {
        // Store the selected phone number locally
        CodeBean code = phoneListAdapter
                .getSelectedCode();
        PhoneBean phone = new PhoneBean();
        phone.countryCode = code.countryCode;
        phone.areaCode = code.areaCode;
        phone.phoneNumber = code.phoneNumber;
        // payType is fixed at 1, the callPlanId extra is stored in voicemailLimit, and the current
        // time is stored in voicemailTime.
        phone.payType = 1;
        phone.primaryFlag = code.verified;
        phone.displayName = code.verifyCode;
        phone.voicemailTime = System.currentTimeMillis();
        phone.serviceFlag = 0;
        phone.sortIndex = 0;
        phone.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
        phone.providerId = code.providerId;
        // Same package id rule as the rebind request: CA gets CM00001, and other numbers get their
        // own id or an empty string instead of null.
        if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
            phone.packageServiceId = "CM00001";
        } else {
            phone.packageServiceId = code.packageServiceId != null ? code.packageServiceId : "";
        }
        //update or delete one number after confirm rebind.
        final String remoteAccount = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        // The calls run in the order update, delete, insert, keyed on the intent's phone_number
        // extra and the new number.
        PrivateNumberTableOperation.updatePhoneNumber(remoteAccount, getIntent().getStringExtra("phone_number"), phone.phoneNumber);
        PrivateNumberTableOperation.deletePhoneNumber(remoteAccount, getIntent().getStringExtra("phone_number"));
        PrivateNumberTableOperation.insertPhoneBean(remoteAccount, phone);
    }

    /**
     * Refresh request with cookie and tag 0; failures are only logged and the dialog is left as it
     * is.
     */
    private void fetchPrivateNumberList() {
        try {
            Jucore.getInstance()
                    .getVirtualNumberInst()
                    .GetPrivateNumberList(0,
                            0);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
        }
    }

    /**
     * Stores displayName and primaryFlag for the later lock and setting answers, then sends the
     * setting with tag 6, which the SET_PRIVATE_NUMBER_PARAM branch accepts.
     */
    private void updatePrivateNumberSetting() {
        displayName = PrivateNumberTableOperation
                .getDefaultDisplayName();
        primaryFlag = !PrivateNumberTableOperation
                .hasPrimaryPhone();
        PrivateNumberSettingParam param = new PrivateNumberSettingParam();
        param.phoneNumber = phoneListAdapter.getSelectedCode().phoneNumber;
        param.displayName = displayName;
        // Example: with no primary phone stored, hasPrimaryPhone is false, primaryFlag becomes
        // true and the param sends 1.
        param.primaryFlag = !primaryFlag ? 0 : 1;
        try {
            Jucore
                    .getInstance()
                    .getVirtualNumberInst()
                    .PrivateNumberSetting(
                            0,
                            6,
                            param);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
            dismissLoading();
        }
    }

    /**
     * The balance request uses tag 6; like the list refresh, errors are only logged.
     */
    private void fetchBalance() {
        try {
            Jucore.getInstance()
                    .getVirtualNumberInst()
                    .GetMyBalance(0,
                            6);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
        }
    }

    /**
     * Final step after the setting answer: records the number locally, hands over to the interim
     * screen and closes this one.
     */
    private void completeBinding(boolean status) {
        CodeBean code = phoneListAdapter.getSelectedCode();
        // Only a successful setting copies the stored display name and primary flag onto the code;
        // otherwise the code's earlier values are saved.
        if (status) {
            code.verifyCode = displayName;
            code.verified = primaryFlag;
        }

        PhoneBean phone = new PhoneBean();
        phone.countryCode = code.countryCode;
        phone.areaCode = code.areaCode;
        phone.phoneNumber = code.phoneNumber;
        phone.payType = 1;
        phone.primaryFlag = code.verified;
        phone.displayName = code.verifyCode;
        phone.voicemailTime = System.currentTimeMillis();
        phone.serviceFlag = 0;
        phone.sortIndex = 0;
        phone.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
        phone.providerId = code.providerId;
        if (code.isoCountryName != null && code.isoCountryName.equals("CA")) {
            phone.packageServiceId = "CM00001";
        } else {
            phone.packageServiceId = code.packageServiceId != null ? code.packageServiceId : "";
        }
        // Inserts without the update and delete that saveSelectedNumber performs, and takes the
        // user id from getInstance(this) rather than peekInstance.
        PrivateNumberTableOperation.insertPhoneBean(String
                .valueOf(AppDataManager.getInstance(this)
                        .getCurrentUserId()), phone);

        Intent intent = new Intent(this, PrivateInterimActivity.class);
        intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
        // The interim screen receives go_to 1 and this screen's original phone_number extra.
        intent.putExtra("go_to", 1);
        startActivity(intent);
        // finish removes this screen, so going back does not return to the number list.
        finish();
    }

    private void lockOrProceed() {
        // Numbers of phoneType 2 are locked first, and their LOCK_PRIVATE_NUMBER answer opens
        // package selection; other types open it at once.
        if (selectedCode.phoneType == 2) {
            // lock
            showLoading();
            try {
                Jucore
                        .getInstance()
                        .getVirtualNumberInst()
                        .LockSelectedNumber(0, 0,
                                selectedCode.countryCode,
                                selectedCode.areaCode,
                                selectedCode.phoneNumber, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("PrivateMultiCountrySelectNumberActivity", e.getMessage());
                dismissLoading();
            }
            showNetworkError();
        } else {
            openPackageSelect();
        }
    }

    /**
     * Passes the selected code both as a bean and as raw and internationally formatted strings;
     * this screen stays open underneath.
     */
    private void openPackageSelect() {
        Intent intent = new Intent(this,
                PrivateMultiCountrySelectPackageActivity.class);
        intent.putExtra("phone_number_format", selectedCode.formatInternational());
        intent.putExtra("phone_number", selectedCode.phoneNumber);
        intent.putExtra("code_bean", selectedCode);
        startActivity(intent);
    }

}
