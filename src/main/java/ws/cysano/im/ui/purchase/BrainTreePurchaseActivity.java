/*
 * Collects credit card details on one screen, checks them locally, and sends a purchase through
 * Jucore's PurchaseByBrainTree call with a command tag chosen from the calling screen. Text
 * watchers reformat the card number and expiry while typing, and focus changes recolour fields
 * that fail their checks. submitPurchase arms a 30-second timeout and then waits for a
 * WAIT_CREDITCARD broadcast. The receiver cancels that timeout, writes the number, call plan or
 * gift records locally, and on success shows a blocking dialog and posts finishRunnable.
 * finishRunnable sets the caller's result according to the returned command tag and closes the
 * screen.
 */
package ws.cysano.im.ui.purchase;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.billing2.CouponItem;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.purchase.credit.BillingAddress;
import ws.cysano.im.model.purchase.credit.CreditCardInfo;
import ws.cysano.im.model.purchase.credit.CreditPayBuyInfo;
import ws.cysano.im.model.purchase.credit.DeviceData;
import ws.cysano.im.model.purchase.config.SignatureConfig;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivateInterimActivity;
import ws.cysano.im.ui.privatenumber.PrivatePackageDetailsActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.RsaHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The activity is its own click, focus and editor-action listener, so every view wired in
 * bindListeners is routed through the switch statements in onClick and onFocusChange.
 */
public class BrainTreePurchaseActivity extends BasePrivateActivity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private static final String TAG = "BrainTreePurchaseActivity";
    //other
    private PurchaseTimeoutTask timeoutTask;
    /**
     * Created in readIntentExtras and cancelled in onDestroy; every PurchaseTimeoutTask runs on
     * this timer's own thread rather than the UI thread.
     */
    private Timer timer;
    //view
    private EditText cardNumEdit, expirationEdit, cvvEdit, fullNameEdit, postalCodeEdit;
    private TextView countryText, errorText, postalCodeText, cvvExplainText;
    private Button buyButton;
    private ImageView backButton;

    //data
    private String planId = "", productId = "", price = "", coupon = "";
    /**
     * The "from" extra decides which command tag is sent and which local records are written; it
     * is compared with equals, so callers must always supply it.
     */
    private String fromActivity = "";
    /**
     * Trimmed cardholder name. isFullNameValid reads this field and not the edit text, so it is
     * current only after the name field loses focus or the buy button copies it.
     */
    private String fullName = "";

    private Dialog paySuccessDialog;

    /**
     * Taken from the broadcast's command_tag extra, not from the tag that was sent; both the
     * receiver and finishRunnable branch on this value.
     */
    private int commandTag = -1;//Braintree 指令
    /**
     * isRenew and isPrimary are set only for the private-number origins; isPrimary is true when no
     * primary phone is stored yet.
     */
    private boolean isRenew, isPrimary;
    private String smsCount, telTime, validDays;
    private CodeBean codeBean;
    private String receiverUserId = "";
    private String orderAction = "";
    /**
     * Server order result carried by tags 13, 15 and 16. For gifts, 0 and 34 are the only values
     * handled, and the value is handed back to the caller by finishRunnable.
     */
    private int orderNumberErrCode = -1;
    private LoadingDialog progressDialog5;
    // 是否是多国本地号码购买
    private boolean multiCountryTag;
    private ChatGroup chatGroup = null;
    /**
     * Starts true. It turns false after a failed broadcast or a validation error, and
     * onBackPressed adds the AndroidPayAlert result only in that case.
     */
    private boolean resultPending = true;
    private Country country;

    /**
     * Written into saveNumber's sortIndex: it stays 1 for errorCode 7, becomes 0 for errorCode 0,
     * and becomes 2 when errorCode is 0 but orderNumberErrCode is non-zero.
     */
    private int orderStatus = 1; // 订单状态，默认 1
    /**
     * Optional discount. submitPurchase applies it only when value, startTime and endTime are all
     * positive.
     */
    private CouponItem creditCardDiscount; // 折扣信息, if creditCardDiscount == null，说明没有折扣

    /**
     * Receives the outcome of every PurchaseByBrainTree call made here. It first dispatches on
     * errorCode, then on commandTag, then decides whether to show the success dialog or leave the
     * screen open.
     */
    BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.WAIT_CREDITCARD".equals(intent.getAction())) {
                // A result has arrived, so the timeout must not fire afterwards and show a second,
                // contradictory dialog.
                if (timeoutTask != null) {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        Logger.log(TAG, "task cancell:" + e.toString());
                    }
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                int mCmdCookie = intent.getIntExtra("cmdCookie", -1);
                commandTag = intent.getIntExtra("command_tag", -1);
                Logger.log(TAG, "receive errorCode:" + errorCode + ", cmdCookie" + mCmdCookie + ", commandTag"
                        + commandTag);
                // Clears the two flags that submitPurchase set just before sending, marking that
                // no credit card purchase is in flight any more.
                AppDataManager.peekInstance().purchasePending = false;
                AppDataManager.peekInstance().purchaseSent = false;
                switch (errorCode) {
                    // Codes 0 and 7 both take the success path; only code 0 can change orderStatus
                    // below.
                    case 0:
                    case 7:
                        // 成功
                        productId = intent.getStringExtra("productId");
                        // Tag 13 is the private-number purchase or renewal. A renewal only resets
                        // the fetch time, while a new number also stores its call plan and the
                        // number itself.
                        if (commandTag == 13) {
                            if (isRenew) {
                                activateRenewal();
                            } else {
                                orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);
                                coupon = intent.getStringExtra("coupon");
                                if (errorCode == 0) {
                                    orderStatus = 0;
                                    if (orderNumberErrCode != 0) {
                                        orderStatus = 2;
                                    }
                                }
                                // A multi-country number takes its minutes, texts and days from
                                // intent extras; otherwise they come from a comma-separated string
                                // resource chosen by planId.
                                if (multiCountryTag) {
                                    saveCallPlanByStored();
                                } else {
                                    saveCallPlanByDays();
                                }
                                // Depends on codeBean, which readIntentExtras loads only for the
                                // private-number origins that send tag 13.
                                saveNumber();
                            }
                        } else if (commandTag == 15) {
                            // Tag 15 is the gift path. orderNumberErrCode 0 records the purchase,
                            // creates the gift chat group and reports success, while 34 reports
                            // failure after the balance and premium checks.
                            ProductCatalog pc = new ProductCatalog();
                            orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);
                            Logger.log(
                                    TAG,
                                    "Brain tree purchase receiver(chooseGift): orderNumberErrCode:"
                                            + orderNumberErrCode + ", receiverUserId:" + receiverUserId
                                            + ", productId:" + productId);
                            if (orderNumberErrCode == 0) {
                                PurchaseTableOperation.insertBraintreePurchase(0, productId,
                                        receiverUserId, context);
                                // receiverUserId must be numeric, because parseLong on it is
                                // called outside any try block inside the receiver.
                                chatGroup = GiftGroupHelper.createGiftGroup(
                                        Long.parseLong(receiverUserId), new ProductCatalog()
                                                .getPlanGroup(productId), context);
                                // 发送送礼成功的sender
                                SecretaryNotifier.sendGiftResult(new ProductCatalog().getPlanTitle(context, productId),
                                        Long.parseLong(receiverUserId), true, context);

                            } else if (orderNumberErrCode == 34) {
                                // A failed gift of a calling plan triggers a balance query;
                                // checkBalance also shows the network-error message afterwards.
                                if (pc.isCallingPlan(productId)) {
                                    checkBalance();
                                }
                                // A premium-extension gift the user does not already own opens the
                                // advanced-version screen and queries purchased products through
                                // isCancelled.
                                if (pc.isPremiumExtension(productId)) {
                                    if (!PremiumFeatures.isPremiumPurchased()) {
                                        pc.openAdvancedVersion(context, productId);
                                        isCancelled();
                                    }
                                }
                                // 发送送礼失败的sender
                                SecretaryNotifier.sendGiftResult(new ProductCatalog().getPlanTitle(context, productId),
                                        Long.parseLong(receiverUserId), false, context);
                            }
                            // finishRunnable puts chatGroup into the result intent, so an empty
                            // group is used when no gift group was created.
                            if (chatGroup == null) {
                                chatGroup = new ChatGroup();
                            }

                        } else if (commandTag == 16) {
                            // Tag 16 is the ChooseFriendToUseActivity path; it mirrors tag 15
                            // except that a calling-plan failure does not query the balance.
                            ProductCatalog pc = new ProductCatalog();
                            orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);
                            Logger.log(TAG,
                                    "Brain tree purchase receiver(advencedToFriend): orderNumberErrCode:" + orderNumberErrCode
                                            + ", receiverUserId:" + receiverUserId + ", productId:" + productId);
                            if (orderNumberErrCode == 0) {
                                PurchaseTableOperation.insertBraintreePurchase(0, productId,
                                        receiverUserId, context);
                                chatGroup = GiftGroupHelper.createGiftGroup(Long.parseLong(receiverUserId),
                                        new ProductCatalog().getPlanGroup(productId), context);

                                // 发送成功的sender
                                SecretaryNotifier.sendGiftResult(new ProductCatalog().getPlanTitle(context, productId),
                                        Long.parseLong(receiverUserId), true, context);
                            } else if (orderNumberErrCode == 34) {
                                if (pc.isPremiumExtension(productId)) {
                                    if (!PremiumFeatures.isPremiumPurchased()) {
                                        pc.openAdvancedVersion(context, productId);
                                        isCancelled();
                                    }
                                }
                                // 发送失败的sender
                                SecretaryNotifier.sendGiftResult(new ProductCatalog().getPlanTitle(context, productId),
                                        Long.parseLong(receiverUserId), false, context);
                            }
                            if (chatGroup == null) {
                                chatGroup = new ChatGroup();
                            }
                        } else if (commandTag == 21) {
                        }
                        break;
                    // Every failure code falls through to showPayFailDialog, which picks the
                    // message text; any code not listed here shows no dialog.
                    case 1:
                    case 3:
                    case 60:
                    case 61:
                    case 63:
                    case -1: {
                        showPayFailDialog(errorCode);
                        break;
                    }
                    case 64: {
                        showPayFailDialog(errorCode);
                        break;
                    }
                    case 9001: {
                        showPayFailDialog(errorCode);
                        break;
                    }
                    case 9002: {
                        showPayFailDialog(errorCode);
                        break;
                    }
                }
                // The loading spinner from onPurchaseClicked is hidden for every result, including
                // codes that match no case.
                hideLoading();
                // On success the blocking pay-success dialog stays up for 1000 ms before
                // finishRunnable sets the result and closes the screen; any other code re-enables
                // the back-button alert.
                if ((errorCode == 0 || errorCode == 7)
                        && !isFinishing()) {
                    resultPending = true;
                    showProgress();
                    handler.postDelayed(finishRunnable, 1000L);

                } else {
                    resultPending = false;
                }
            }
        }
    };

    /**
     * Called from the timer thread, so the dialog is built and shown on the UI thread through
     * runOnUiThread.
     */
    private void onFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(BrainTreePurchaseActivity.this);
                messageDialog.setTitle(R.string.private_credit_card_pay_time_out_title);
                messageDialog.setMessage(R.string.private_credit_card_pay_time_out_content);
                messageDialog.setPositiveButton(R.string.ok, null);
                messageDialog.show();
            }
        });
    }

    /**
     * Builds the message as a reason string followed by the formatted error code, for example the
     * generic failure text plus the code 61. A code outside these groups gets a dialog with only
     * the title.
     */
    private void showPayFailDialog(int errorCode) {
        if (!isFinishing()) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.private_credit_card_pay_fail_title);

            // These six codes share the generic failure text; this matches the grouped cases in
            // the receiver.
            if (errorCode == 1 || errorCode == 3 || errorCode == 60 || errorCode == 61 || errorCode == 63 || errorCode == -1) {
                messageDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_fail_content)
                        + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 64) {
                messageDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_ExceedQuota)
                        + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 9001) {
                messageDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_block)
                        + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 9002) {
                messageDialog.setMessage(getResources().getString(R.string.private_credit_card_pay_black_list)
                        + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            }
            messageDialog.setPositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    /**
     * onCancelled must run before bindListeners because it looks up the views that bindListeners
     * wires; readIntentExtras creates the timer and country used later by submitPurchase and
     * validation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_private_credit_card);
        onCancelled();
        readIntentExtras();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears DoubleClickGuard's record of the last button, so the 3000 ms buy-button guard
        // does not carry over after the screen is left.
        DoubleClickGuard.resetLastButton();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Stops the timer and any pending timeout, then unregisters the receiver; the
     * IllegalArgumentException catch covers a receiver that was never registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                Logger.log(TAG, "task cancell:" + e.toString());
            }
        }
        try {
            unregisterReceiver(purchaseReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(TAG, "unRegRec:" + e.toString());
        }
    }

    /**
     * handleMessage does nothing beyond the default; the handler is used only to post
     * finishRunnable with a delay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Despite its name, this looks up every view, clears the error text and builds both dialogs;
     * the spinner cannot be dismissed by back or an outside touch.
     */
    private void onCancelled() {
        cardNumEdit = (EditText) findViewById(R.id.card_num_edittext);
        expirationEdit = (EditText) findViewById(R.id.expiration_date_edittext);
        cvvEdit = (EditText) findViewById(R.id.cvv_code_edittext);
        fullNameEdit = (EditText) findViewById(R.id.full_name_edittext);
        postalCodeEdit = (EditText) findViewById(R.id.postal_code_edittext);
        cvvExplainText = (TextView) findViewById(R.id.cvv_explation_text);
        countryText = (TextView) findViewById(R.id.country_show_text);
        errorText = (TextView) findViewById(R.id.show_error_text);
        postalCodeText = (TextView) findViewById(R.id.postal_code_text);
        backButton = (ImageView) findViewById(R.id.iv_back);
        buyButton = (Button) findViewById(R.id.btn_buy_package);
        errorText.setText("");

        /* 转圈条 */
        progressDialog5 = new LoadingDialog(this);
        progressDialog5.setCancelable(false);
        progressDialog5.setCanceledOnTouchOutside(false);

        paySuccessDialog = createPaySuccessDialog(this);
    }

    /**
     * Reads the launch extras. Only the private-number origins load codeBean and only the gift and
     * friend origins load receiverUserId and orderAction, so later code that uses these fields
     * depends on fromActivity.
     */
    private void readIntentExtras() {
        country = new Country();
        timer = new Timer();
        fromActivity = getIntent().getStringExtra("from");
        price = getIntent().getStringExtra("price");
        planId = getIntent().getStringExtra("planId");
        if (fromActivity.equals("PrivatePackageDetailsActivity") || fromActivity.equals("PrivateRenewActivity")) {
            isRenew = getIntent().getBooleanExtra("is_renew", false);
            codeBean = getIntent().getParcelableExtra("code_bean");
            // Replaces whatever verifyCode held with the default display name; saveNumber later
            // stores it as the phone's displayName.
            codeBean.verifyCode = PrivateNumberTableOperation.getDefaultDisplayName();
            this.isPrimary = !PrivateNumberTableOperation.hasPrimaryPhone();
        } else if (fromActivity.equals("ChooseFriendToUseActivity") || fromActivity.equals("GiftChooseActivity")) {
            receiverUserId = getIntent().getStringExtra("receiver_user_id");
            orderAction = getIntent().getStringExtra("orderAction");
        } else if (fromActivity.equals("CloudPackageInfoActivity")) {

        } else if (fromActivity.equals("CloudPackageRefillUpgradeNewActivity")) {

        }
        Logger.log(
                TAG,
                "FROM："
                        + fromActivity
                        + "isRenew:"
                        + isRenew
                        + "codeBean is null?"
                        + (codeBean == null));
        // Kept as strings and parsed by saveCallPlanByStored only on a multi-country success, so
        // they must then be decimal integers.
        smsCount = getIntent().getStringExtra("sms_count");
        telTime = getIntent().getStringExtra("tel_time");
        validDays = getIntent().getStringExtra("valid");

        // Selects saveCallPlanByStored over saveCallPlanByDays in the receiver.
        multiCountryTag = getIntent().getBooleanExtra("multi_country_number_tag", false);
        // 信用卡折扣信息
        creditCardDiscount = (CouponItem) getIntent().getSerializableExtra("CreditCardDiscount");
    }

    /**
     * The receiver is registered last, after all views are wired, and stays registered until
     * onDestroy.
     */
    private void bindListeners() {
        findViewById(R.id.cvv_code_text).setOnClickListener(this);
        cvvExplainText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        countryText.setOnClickListener(this);

        cardNumEdit.addTextChangedListener(cardNumWatcher);
        cardNumEdit.setOnFocusChangeListener(this);
        cardNumEdit.setOnEditorActionListener(this);
        // Each field gets IME_ACTION_DONE; onEditorAction returns false, so the keyboard's default
        // Done handling still applies.
        cardNumEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        expirationEdit.addTextChangedListener(expirationWatcher);
        expirationEdit.setOnFocusChangeListener(this);
        expirationEdit.setOnEditorActionListener(this);
        expirationEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);


        cvvEdit.setOnFocusChangeListener(this);
        cvvEdit.setOnEditorActionListener(this);
        cvvEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        cvvEdit.addTextChangedListener(cvvWatcher);


        fullNameEdit.setOnFocusChangeListener(this);
        fullNameEdit.setOnEditorActionListener(this);
        fullNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fullNameEdit.addTextChangedListener(fullNameWatcher);


        postalCodeEdit.addTextChangedListener(postalCodeWatcher);
        postalCodeEdit.setOnFocusChangeListener(this);
        postalCodeEdit.setOnEditorActionListener(this);
        postalCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        IntentFilter purchaseIntentFilter = new IntentFilter("ws.cysano.im.model.constant.WAIT_CREDITCARD");
        registerBroadcastReceiver(purchaseReceiver, purchaseIntentFilter);
    }

    @Override
    public void onClick(View v) {
        // The view id selects the action; ids not listed are ignored.
        if (v != null) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.cvv_code_text:
                    openCvvExplanation();
                    break;
                case R.id.country_show_text:
                    // The loading spinner shown here is hidden in onActivityResult only when the
                    // country list returns RESULT_OK.
                    PrivateNumberUtils.hideSoftKeyboard(this, v);
                    showLoading3();
                    openCountryList();
                    break;
                case R.id.btn_buy_package:
                    // Clicks on the buy button within 3000 ms of the previous one are dropped, so
                    // a purchase is not sent twice.
                    if (!DoubleClickGuard.isFastDoubleClickOnButton(3000L, R.id.btn_buy_package)) {
                        Logger.log(TAG, "pay btn clicked!");
                        // The name is copied and every field loses focus before validation,
                        // because isFullNameValid reads the cached fullName and focus loss
                        // recolours each field.
                        fullName = fullNameEdit.getText().toString().trim();
                        fullNameEdit.clearFocus();
                        cardNumEdit.clearFocus();
                        expirationEdit.clearFocus();
                        cvvEdit.clearFocus();
                        postalCodeEdit.clearFocus();
                        onPurchaseClicked();
                    }
                    break;
            }
        }
    }

    /**
     * When resultPending is false, a failure or validation error has been seen, and the caller
     * receives RESULT_OK with AndroidPayAlert set to true.
     */
    @Override
    public void onBackPressed() {
        if (!resultPending) {
            Intent intent = new Intent();
            intent.putExtra("AndroidPayAlert", true);
            setResult(RESULT_OK, intent);
        }

        finish();
        super.onBackPressed();
    }

    private void openCvvExplanation() {
        Intent cvvExIntent = new Intent(this, BrainTreeCVVExplanationActivity.class);
        startActivity(cvvExIntent);
    }

    /**
     * Passes the current country only when one has been chosen, so the list can mark it; the
     * choice comes back in onActivityResult under request code 101.
     */
    private void openCountryList() {
        Intent intent = new Intent(this, CountryListActivity.class);
        intent.putExtra("tag", "BrainTreePurchaseActivity");
        if (!StringUtil.isEmpty(country.domainName)) {
            intent.putExtra("country", country);
        }
        startActivityForResult(intent, 101);
    }

    /**
     * Handles only request 101. It shows the chosen country's name, switches the postal label, and
     * revalidates a postal code that was typed before the country was chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    hideLoading();
                    country = (Country) data.getSerializableExtra("country");
                    if (country != null && !StringUtil.isEmpty(country.domainName)) {
                        // The Chinese name is shown when the device locale's country is CN; every
                        // other locale gets the English name.
                        if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")) {
                            countryText.setText(country.chineseName);
                        } else {
                            countryText.setText(country.englishName);
                        }
                        // The label reads "zip code" for US and "postal code" for every other
                        // country, matching the per-country rules in isPostalCodeValid.
                        if (country.domainName.equals("US")) {
                            postalCodeText.setText(getResources().getString(R.string.private_card_zip_code));
                        } else {
                            postalCodeText.setText(getResources().getString(R.string.private_card_postal_code));
                        }
                        if (postalCodeEdit != null) {
                            postalCodeEdit.clearFocus();
                        }
                        // An empty postal field is not recoloured here, so it is not flagged red
                        // just because a country was picked.
                        if (!StringUtil.isEmpty(postalCodeEdit.getText().toString().trim().replaceAll(" ", ""))) {
                            setPostalCodeColor(isPostalCodeValid(country));
                        }
                    }
                }
                break;
        }
    }

    /**
     * The pay-success dialog cannot be cancelled by the user; finishRunnable dismisses it after
     * the success delay.
     */
    private void showProgress() {
        if (paySuccessDialog != null && !isFinishing() && !paySuccessDialog.isShowing()) {
            paySuccessDialog.show();
        }
    }

    private void dismissProgress() {
        if (paySuccessDialog != null && !isFinishing() && paySuccessDialog.isShowing()) {
            paySuccessDialog.dismiss();
        }
    }

    /**
     * Both show and hide skip a finishing activity and check isShowing first, so repeated calls
     * are harmless.
     */
    private void showLoading3() {
        if (progressDialog5 != null && !progressDialog5.isShowing() && !isFinishing()) {
            progressDialog5.show();
        }
    }

    private void hideLoading() {

        if (progressDialog5 != null && progressDialog5.isShowing() && !isFinishing()) {
            progressDialog5.dismiss();
        }
    }

    /**
     * Runs validation first. With valid fields, a private-number, advanced or cloud origin that
     * lacks planId, or lacks codeBean for private numbers, only hides the spinner, and a purchase
     * is sent only after the settings are loaded.
     */
    private void onPurchaseClicked() {
        Logger.log(TAG, "onClick Purchase");
        showLoading3();
        if (allFieldsValid()) {
            setErrorVisible(false);
            if ((fromActivity.equals("PrivatePackageDetailsActivity") || fromActivity.equals("PrivateRenewActivity"))
                    && (StringUtil.isEmpty(planId) || codeBean == null)) {
                hideLoading();
            } else if (fromActivity.equals("AdvancedVersionActivity") && (StringUtil.isEmpty(planId))) {
                hideLoading();
            } else if ((fromActivity.equals("CloudPackageInfoActivity") || fromActivity
                    .equals("CloudPackageRefillUpgradeNewActivity")) && (StringUtil.isEmpty(planId))) {
                hideLoading();
            } else {
                // When the settings are not loaded yet, no purchase is sent; the user sees the
                // network-error message instead.
                if (AppDataManager.peekInstance().settingsReady) {
                    submitPurchase();
                } else {
                    hideLoading();
                    showNetworkError();
                }

            }
        } else {
            // Each setter calls setErrorVisible with its own field's result, so the last call with
            // the combined result decides whether the error text stays visible.
            setExpirationColor(isExpirationValid());
            setCardNumColor(isCardNumValid());
            setCvvColor(isCvvValid());
            setFullNameColor(isFullNameValid());
            setPostalCodeColor(isPostalCodeValid(country));
            setErrorVisible(!allFieldsValid());
            hideLoading();
        }
    }

    /**
     * Runs 30 s after submitPurchase on the timer thread. If the spinner is still up, no broadcast
     * has hidden it, so it is dismissed and the timeout dialog is posted.
     */
    class PurchaseTimeoutTask extends TimerTask {

        @Override
        public void run() {

            if (progressDialog5 != null && progressDialog5.isShowing() && !isFinishing()) {
                progressDialog5.dismiss();
                onFailed();
            }
        }
    }

    /**
     * Builds two request objects. CreditPayBuyInfo holds the plain card data, is turned into JSON
     * and signed. BrainTreePurchaseParam carries RSA-encrypted card fields plus that signature,
     * and is sent with the tag chosen by fromActivity.
     */
    private void submitPurchase() {
        Logger.log(TAG, "all params is ok");
        // The timeout is armed before any parsing, so it covers both building the request and
        // waiting for the broadcast.
        timeoutTask = new PurchaseTimeoutTask();
        timer.schedule(timeoutTask, 30000L);
        try {
            String cardNum = cardNumEdit.getText().toString().trim().replaceAll(" ", "");
            String cvv = cvvEdit.getText().toString().trim().replaceAll(" ", "");
            String expiration = expirationEdit.getText().toString().trim();
            String postalCode = postalCodeEdit.getText().toString().trim();

            // Both flags stay true until the receiver clears them on a result.
            AppDataManager.peekInstance().purchasePending = true;
            AppDataManager.peekInstance().purchaseSent = true;

            // Relies on isExpirationValid having accepted the text, so it holds a slash with a
            // part on each side, for example "12/25" giving month "12" and year "25".
            String month = expiration.split("/")[0].toString();
            String year = expiration.split("/")[1].toString();

            BrainTreePurchaseParam buyInfo = new BrainTreePurchaseParam();
            CreditPayBuyInfo buyInfoParam = new CreditPayBuyInfo();
            buyInfoParam.publicId = AppDataManager.peekInstance().userSettings.kexinId;
            buyInfoParam.userId = AppDataManager.peekInstance().userSettings.userId;

            buyInfoParam.productId = planId;
            buyInfo.productId = planId;


            buyInfoParam.quantity = 1;
            buyInfo.quantity = 1;

            // buyInfo.amount is a float copy of the undiscounted price; the discount further down
            // changes only buyInfoParam.amount.
            buyInfoParam.amount = new BigDecimal(price);
            buyInfo.amount = (float) buyInfoParam.amount.doubleValue();

            buyInfoParam.currency = "USD";
            buyInfo.currency = "USD";

            // The ISO country comes from the number's calling code when one is set; otherwise
            // calling code 1 is used.
            if (codeBean != null && codeBean.countryCode != 0) {
                String countryShort = PhoneNumbers.countryCodeToIso(codeBean.countryCode);
                Logger.log(TAG, "jsmith countryShort:" + countryShort);
                buyInfoParam.isoCountryCode = countryShort;
                buyInfo.isoCountryCode = countryShort;
            } else {
                // countryCode 默认为 1
                String countryShort = PhoneNumbers.countryCodeToIso(1);
                buyInfoParam.isoCountryCode = countryShort;
                buyInfo.isoCountryCode = countryShort;
            }
            buyInfoParam.couponId = 0L;
            buyInfo.couponId = 0L;

            buyInfoParam.couponCode = 0L;
            buyInfo.couponCode = 0L;

            buyInfoParam.platform = "Android";
            buyInfo.platform = "Android";

            buyInfoParam.isRecurring = false;

            // 优惠活动
            if (creditCardDiscount != null && creditCardDiscount.value > 0 && creditCardDiscount.endTime > 0
                    && creditCardDiscount.startTime > 0) {
                // With an active discount, couponId takes the discount's endTime value and
                // isRecurring becomes true.
                buyInfoParam.couponId = creditCardDiscount.endTime;

                // For example, a price of 10 with a value of 25 gives 10 × (1 − 0.25) = 7.5, which
                // the pattern below formats as "7.50000".
                double discount = (buyInfo.amount) * (1.0 - creditCardDiscount.value / 100.0f);

                // A US-locale format keeps a dot as the decimal separator, so new BigDecimal can
                // parse the string whatever the device locale is.
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                df.applyPattern("#.00000");
                String priceStr = df.format(discount);

                Logger.log(TAG, "price = " + priceStr + " couponId = " + creditCardDiscount.endTime + " discount = "
                        + creditCardDiscount.value + " lifeTime = " + creditCardDiscount.startTime);

                buyInfoParam.amount = new BigDecimal(priceStr);
                buyInfoParam.isRecurring = true;
            }

            CreditCardInfo cardInfo = new CreditCardInfo();

            cardInfo.number = cardNum;
            // The plain number stays in cardInfo, which goes into the signed JSON; the sent
            // parameter carries only the RSA-encrypted form, and the CVV, month and year follow
            // the same pattern.
            buyInfo.number = RsaHelper.getInstance().encrypt(cardNum);

            cardInfo.cvv = cvv;
            buyInfo.cvv = RsaHelper.getInstance().encrypt(cvv);

            cardInfo.month = month;
            buyInfo.month = RsaHelper.getInstance().encrypt(month);

            cardInfo.year = year;
            buyInfo.year = RsaHelper.getInstance().encrypt(year);

            DeviceData deviceData = new DeviceData();
            // A fresh random UUID without dashes serves as the session id for each attempt; the
            // same id goes into cardInfo and into the JSON string sent in buyInfo.deviceData.
            deviceData.deviceSessionId = UUID.randomUUID().toString().replaceAll("-", "");
            deviceData.fraudMerchantId = "YOUR_FRAUD_MERCHANT_ID";
            cardInfo.deviceData = deviceData;

            buyInfo.deviceData = PrivateNumberUtils.buildFraudJson(deviceData.deviceSessionId, deviceData.fraudMerchantId)
                    .toString();

            cardInfo.cardholderName = fullName;

            BillingAddress billingAddress = new BillingAddress();
            billingAddress.firstName = "";
            billingAddress.lastName = "";
            billingAddress.streetAddress = "";
            billingAddress.locality = "";
            billingAddress.region = "";
            // The billing country is the one picked from the list; the name and street fields are
            // always sent empty.
            billingAddress.countryCodeAlpha2 = country.domainName;
            billingAddress.postalCode = postalCode;
            cardInfo.billingAddress = billingAddress;

            buyInfoParam.cardInfo = cardInfo;

            // 字符串加密
            String params = PrivateNumberUtils.buildCreditPayJson(buyInfoParam);
            // The JSON is signed with SignatureConfig.signKey and only the Base64 signature is
            // placed in buyInfo.buyInfo; the JSON text itself is not stored in buyInfo.
            byte[] sign = Base64Encoder.sign(params.getBytes(), SignatureConfig.signKey);
            String signString = Base64Encoder.encodeBase64(sign);
            buyInfo.buyInfo = signString;

            // The tag sent here comes back as command_tag in the broadcast: 13 for private
            // numbers, 14 for advanced version, 15 for gifts, 16 for ChooseFriendToUseActivity,
            // and 21 for the cloud screens.
            if (fromActivity.equals("PrivatePackageDetailsActivity") || fromActivity.equals("PrivateRenewActivity")) {
                buyInfo.action = PrivateNumberUtils.buildPhoneRequestJson(codeBean, isRenew);
                Jucore.getInstance().getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId), 13, buyInfo);
            } else if (fromActivity.equals(AdvancedVersionActivity.ACTIVITY_TAG)) {
                buyInfo.action = "";
                Jucore.getInstance()
                        .getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId),
                                14, buyInfo);
            } else if (fromActivity.equals("GiftChooseActivity")) {
                buyInfo.action = orderAction;
                Jucore.getInstance()
                        .getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId),
                                15, buyInfo);
            } else if (fromActivity.endsWith("ChooseFriendToUseActivity")) {
                // This branch uses endsWith while the others use equals.
                buyInfo.action = orderAction;
                Jucore.getInstance()
                        .getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId),
                                16, buyInfo);
            } else if (fromActivity.equals("CloudPackageInfoActivity")
                    || fromActivity.equals("CloudPackageRefillUpgradeNewActivity")) {
                buyInfo.action = "";
                Jucore.getInstance()
                        .getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId), 21, buyInfo);
            }

        } catch (Exception e) {
            // Any exception while building or sending, such as an unparsable price, is logged and
            // reported to analytics, and the spinner is hidden.
            Logger.log(TAG, "buyInfo  error->" + e.toString());
            AnalyticsReporter.sendEvent(this, "brain tree purchase", "信用卡购买本地过程失败", e.toString(), 0L);
            hideLoading();
            e.printStackTrace();
        }
    }

    /**
     * Showing the error also sets resultPending to false, so backing out after a validation error
     * returns the AndroidPayAlert result.
     */
    private void setErrorVisible(boolean isVisible) {
        if (isVisible) {
            resultPending = false;

            errorText.setText(getResources().getString(R.string.private_card_show_error_text));
        } else {
            errorText.setText("");
        }

    }

    /**
     * The && operators stop at the first failing check; the separate set*Color calls in
     * onPurchaseClicked are what mark each field.
     */
    private boolean allFieldsValid() {
        return isExpirationValid() && isCardNumValid() && isCvvValid() && isFullNameValid() && isPostalCodeValid(country);
    }

    /**
     * Checks only the shape: five characters containing a slash, a month from 1 to 12, and a year
     * that is not negative. For example "12/25" passes and "13/25" fails.
     */
    private boolean isExpirationValid() {
        boolean result = true;
        String expiration = expirationEdit.getText().toString().trim();
        if (StringUtil.isEmpty(expiration) || !expiration.contains("/") || expiration.length() != 5) {
            result = false;
        } else {
            String month = expiration.split("/")[0].toString();
            String year = expiration.split("/")[1].toString();
            int monthInt = Integer.parseInt(month);
            int yearInt = Integer.parseInt(year);

            if (!(monthInt > 0 && monthInt < 13 && yearInt >= 0)) {
                result = false;
            }
        }
        return result;
    }

    private void setExpirationColor(boolean isCorrect) {
        if (isCorrect) {
            expirationEdit.setTextColor(getResources().getColor(R.color.black));

            setErrorVisible(false);
        } else {
            expirationEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }


    /**
     * Counts characters other than spaces, so "1234 5678 9012" has length 12 and passes, while 11
     * or 20 characters fail.
     */
    private boolean isCardNumValid() {
        boolean result = false;

        String cardNum = cardNumEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(cardNum)) {
            int length = cardNum.replaceAll(" ", "").length();
            //12-19位
            if (length >= 12 && length <= 19) {
                result = true;
            }
        }
        return result;
    }

    private void setCardNumColor(boolean isCorrect) {
        if (isCorrect) {
            cardNumEdit.setTextColor(getResources().getColor(R.color.black));

            setErrorVisible(false);
        } else {
            cardNumEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    /**
     * After trimming, a CVV passes with three or more characters; "12" fails and "123" passes.
     */
    private boolean isCvvValid() {
        String cvv = cvvEdit.getText().toString().trim();
        if (StringUtil.isEmpty(cvv) || cvv.length() <= 2) {
            return false;
        }
        return true;
    }

    private void setCvvColor(boolean isCorrect) {
        if (isCorrect) {
            cvvEdit.setTextColor(getResources().getColor(R.color.black));

            setErrorVisible(false);
        } else {
            cvvEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));

            setErrorVisible(true);
        }
    }

    /**
     * An empty cached name fails; the length test adds nothing beyond the isEmpty check.
     */
    private boolean isFullNameValid() {
        if (StringUtil.isEmpty(fullName) || fullName.length() <= 0) {
            return false;
        }

        return true;
    }

    private void setFullNameColor(boolean isCorrect) {
        if (isCorrect) {
            fullNameEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            fullNameEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    /**
     * A country with a domainName is required. US needs exactly 5 digits and CN exactly 6, while
     * any other country only needs a non-empty code. For example "9410" fails for US.
     */
    private boolean isPostalCodeValid(Country country) {
        boolean result = true;
        //美国5位，中国6位，其他不做判断。
        String postalCode = postalCodeEdit.getText().toString().trim().replaceAll(" ", "");
        // Spaces are removed before these checks, and a country without a domainName fails, so the
        // user must pick a country from the list before buying.
        if (country == null || StringUtil.isEmpty(postalCode) || StringUtil.isEmpty(country.domainName)) {
            result = false;
        } else if (postalCode.length() <= 0 || StringUtil.isEmpty(country.domainName)) {
            result = false;
        } else if (country.domainName.equals("US")) {
            if ((postalCode.length() != 5 || !StringUtil.isDigitsOnly(postalCode))) {
                result = false;
            }
        } else if (country.domainName.equals("CN")) {
            if ((postalCode.length() != 6 || !StringUtil.isDigitsOnly(postalCode))) {
                result = false;
            }
        } else if (postalCode.length() <= 0) {
            result = false;
        }

        return result;
    }

    private void setPostalCodeColor(boolean isCorrect) {
        if (isCorrect) {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Gaining focus always clears a field's error colour. Losing focus recolours it from its own
     * check, and that call also sets or clears the shared error text.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.card_num_edittext:
                    if (!hasFocus) {
                        setCardNumColor(isCardNumValid());
                    } else {
                        setCardNumColor(true);
                    }
                    break;
                case R.id.expiration_date_edittext:
                    if (!hasFocus) {
                        setExpirationColor(isExpirationValid());
                    } else {
                        setExpirationColor(true);
                    }
                    break;
                case R.id.cvv_code_edittext:
                    if (!hasFocus) {
                        setCvvColor(isCvvValid());
                    } else {
                        setCvvColor(true);
                    }
                    break;
                case R.id.full_name_edittext:
                    if (!hasFocus) {
                        // The name cache is refreshed only here and on the buy click, so
                        // isFullNameValid sees what was typed only after one of those.
                        fullName = fullNameEdit.getText().toString().trim();
                        setFullNameColor(isFullNameValid());
                    } else {
                        setFullNameColor(true);
                        // Re-setting the text puts the cursor just before the last character; for
                        // "Ann" the selection lands at index 2.
                        if (fullName.length() > 0) {
                            fullNameEdit.setText(fullName);
                            fullNameEdit.setSelection(fullName.length() - 1);
                        }
                    }
                    break;
                case R.id.postal_code_edittext:
                    if (!hasFocus) {
                        setPostalCodeColor(isPostalCodeValid(country));
                    } else {
                        setPostalCodeColor(true);
                    }
                    break;
            }
        }
    }

    /**
     * Regroups the card number into blocks of four. beforeTextChanged counts the old spaces,
     * onTextChanged copies the new text and sets formatPending, and afterTextChanged rebuilds the
     * text and moves the cursor past any spaces it added.
     */
    TextWatcher cardNumWatcher = new TextWatcher() {

        int previousLength = 0;
        int currentLength = 0;
        boolean formatPending = false;
        int cursorPos = 0;
        private char[] chars;
        private StringBuffer digits = new StringBuffer();
        int spaceCount = 0;

        public void afterTextChanged(Editable s) {
            try {
                // The setText below runs this watcher again. In that nested pass onTextChanged
                // finds formatPending already true and turns it off, so the rebuilt text is not
                // formatted a second time.
                if (formatPending) {
                    cursorPos = cardNumEdit.getSelectionEnd(); // The cursor position.
                    int tempPos = cursorPos;
                    // Spaces are removed first, so text the user spaced or pasted is regrouped
                    // from bare digits.
                    for (int i = 0; i < digits.length(); ) { // Remove any space the user might
                        if (digits.charAt(i) == ' ') { // have entered.
                            digits.deleteCharAt(i);
                        } else {
                            i++;
                        }
                    }
                    int spaceCount1 = 0;
                    for (int i = 0; i < digits.length(); i++) {
                        // Because inserting a space shifts later characters, the positions 4, 9,
                        // 14 and 19 yield groups of four. For example "1234567890123" becomes
                        // "1234 5678 9012 3".
                        if (i == 4 ||  //插入隔离符的位置
                                i == 9 || i == 14 || i == 19) {
                            digits.insert(i, ' ');
                            spaceCount1++;
                        }
                    }
                    // The cursor moves right by the number of new spaces. For example, typing a
                    // fifth digit after "1234" gives "1234 5" and moves the cursor from 5 to 6.
                    if (spaceCount1 > spaceCount) {
                        tempPos += (spaceCount1 - spaceCount);
                    }

                    chars = new char[digits.length()];
                    digits.getChars(0, digits.length(), chars, 0);
                    String str = digits.toString();

                    // The cursor is clamped to the text's bounds so that setSelection gets a valid
                    // index.
                    if (tempPos > str.length()) {
                        tempPos = str.length();
                    } else if (tempPos < 0) {
                        tempPos = 0;
                    }
                    cardNumEdit.setText(str);

                    Editable sn = cardNumEdit.getText();
                    Selection.setSelection(sn, tempPos);

                    formatPending = false;
                }
            } catch (Exception e) {
                Logger.log(TAG, "card num exception:" + e.toString());
            }
        }

        // Records the old length and space count and empties the buffer, which onTextChanged then
        // refills with the new text.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { // Keep a record of the existing
            previousLength = s.length(); // string length before any changes occur.
            if (digits.length() > 0) {
                digits.delete(0, digits.length()); // Delete data from stringbuffer.
            }
            spaceCount = 0;
            for (int it = 0; it < s.length(); it++) {
                if (s.charAt(it) == ' ') {
                    spaceCount++;
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currentLength = s.length();
            digits.append(s.toString()); // Keep a copy of the string in a stringbuffer.
            // Formatting starts only when the length has changed and exceeds 3; a second call
            // while the flag is still set clears it, which is how the nested pass from setText is
            // skipped.
            if(currentLength != previousLength && currentLength > 3) {
                if(!formatPending) {
                    formatPending = true;
                }else {
                    formatPending = false;
                }
            } else {
                formatPending = false;
            }
        }
    };

    /**
     * Works like cardNumWatcher, but it inserts a single slash after the first two characters, so
     * "1225" becomes "12/25".
     */
    TextWatcher expirationWatcher = new TextWatcher() {

        int previousLength = 0;
        int currentLength = 0;
        boolean formatPending = false;
        int cursorPos = 0;
        private char[] chars;
        private StringBuffer slashes = new StringBuffer();
        int slashCount = 0;

        public void afterTextChanged(Editable s) {
            if (formatPending) {
                cursorPos = expirationEdit.getSelectionEnd();   // The cursor position.
                int commaPos = cursorPos;
                for (int i = 0; i < slashes.length(); ){   // Remove any slash the user might
                    if (slashes.charAt(i) == '/') {   // have entered.
                        slashes.deleteCharAt(i);
                    } else {
                        i++;
                    }
                }
                int spaceCount1 = 0;
                // The loop inserts only at index 2, so text longer than two characters gets
                // exactly one slash.
                for (int i = 0; i < slashes.length(); i++) {
                    if (i == 2) {
                        slashes.insert(i, '/');
                        spaceCount1 ++;
                    }
                }

                // The cursor skips forward over a newly added slash; for example, typing "123"
                // moves the cursor from 3 to 4 in "12/3".
                if(spaceCount1 > slashCount) {
                    commaPos += (spaceCount1 - slashCount);
                }

                chars = new char[slashes.length()];
                slashes.getChars(0, slashes.length(), chars, 0);
                String str = slashes.toString();

                if (commaPos > str.length()) {
                    commaPos = str.length();
                }
                else if (commaPos < 0) {
                    commaPos = 0;
                }
                expirationEdit.setText(str);
                Editable etext = expirationEdit.getText();
                Selection.setSelection(etext, commaPos);
                formatPending = false;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  // Keep a record of the existing
            previousLength = s.length();   // string length before any changes occur.
            if (slashes.length() > 0)
                slashes.delete(0, slashes.length());  // Delete data from stringbuffer.
            slashCount = 0;
            for(int it=0; it<s.length(); it++){
                if(s.charAt(it) == '/'){
                    slashCount ++;
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currentLength = s.length();
            slashes.append(s.toString());    // Keep a copy of the string in a stringbuffer.
            // The threshold is 1 here instead of 3, so formatting starts once the text grows past
            // one character.
            if(currentLength != previousLength && currentLength > 1) {
                if(!formatPending) {
                    formatPending = true;
                }else {
                    formatPending = false;
                }

            } else {
                formatPending = false;
            }
        }
    };

    /**
     * Trims a postal code that runs past the country's length: 5 for US and 6 for CN, so "941051"
     * becomes "94105". The setText call runs this watcher again, and it then stops because the
     * length fits.
     */
    TextWatcher postalCodeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (country != null && !StringUtil.isEmpty(country.domainName)) {
                String postalCode = s.toString().trim();
                if (country.domainName.equals("US")) {
                    if (postalCode.length() > 5) {
                        postalCodeEdit.setText(postalCode.subSequence(0, 5));
                        postalCodeEdit.setSelection(5);
                    }
                } else if (country.domainName.equals("CN")) {
                    if (postalCode.length() > 6) {
                        postalCodeEdit.setText(postalCode.subSequence(0, 6));
                        postalCodeEdit.setSelection(6);
                    }
                }
            }
        }
    };

    /**
     * Attached but does nothing; the CVV length is checked only by isCvvValid.
     */
    TextWatcher cvvWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };

    /**
     * Does nothing; the name is cached in onFocusChange and onClick instead.
     */
    TextWatcher fullNameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * A renewal creates no new records; it only resets the stored fetch time for the current
     * user's number taken from the phone_number extra.
     */
    private void activateRenewal() {
        // 当前用户id
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        // 手机号码
        String phoneNumber = getIntent().getStringExtra("phone_number");
        PrivateNumberTableOperation.resetGetNumberTime(userId, phoneNumber);
    }

    /**
     * Stores the purchased number for the current user from codeBean. The result fields from the
     * broadcast are reused here: orderStatus goes into sortIndex, coupon into greetingUrl and
     * productId into planCode.
     */
    private void saveNumber() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = isPrimary;
        phoneBean.displayName = codeBean.verifyCode;
        phoneBean.sortIndex = orderStatus;
        phoneBean.greetingUrl = coupon;
        phoneBean.planCode = productId;
        phoneBean.extra = 3;
        phoneBean.provision = 15;
        phoneBean.hidden = codeBean.enabled;
        phoneBean.voicemailTime = System.currentTimeMillis();
        phoneBean.serviceFlag = 0;
        phoneBean.providerId = codeBean.providerId;
        // 包服务信息
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = (codeBean.packageServiceId == null ? "" : codeBean.packageServiceId);
        }
        // 当前用户id
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        PrivateNumberTableOperation.insertPhoneBean(userId, phoneBean);
    }

    /**
     * Creates a call plan only when updateTrialCallProductId reports that there was no existing
     * record to update.
     */
    private void saveCallPlanByDays() {
        //当前用户id
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        //手机号码
        String phoneNumber = getIntent().getStringExtra("phone_number");
        //将试用通话计划升级
        boolean hasCallPlanRecord = PrivateNumberTableOperation.updateTrialCallProductId(userId, phoneNumber, planId);
        if (!hasCallPlanRecord) {//没有记录
            Callplan callplanBean = new Callplan();
            callplanBean.phoneNum = getIntent().getStringExtra("phone_number");
            String[] strTemp = null;
            // Each planId selects a comma-separated string resource and a display name; any
            // unlisted id falls back to the one-month upgrade resource.
            if ("CM_AND_IAP_CALLINGPLAN_01".equals(planId)) {
                strTemp = getString(R.string.private_one_desc_package_old_tag).split(",");
                callplanBean.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01".equals(planId)) {
                strTemp = getString(R.string.private_one_desc_package_tag).split(",");
                callplanBean.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".equals(planId)) {
                strTemp = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
                callplanBean.planName = getString(R.string.small_package);
            } else if ("CM_AND_IAP_CALLINGPLAN_03".equals(planId)) {
                strTemp = getString(R.string.private_three_desc_package_tag).split(",");
                callplanBean.planName = getString(R.string.private_three_months_package);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planId)) {
                strTemp = getString(R.string.private_six_desc_package_tag).split(",");
                callplanBean.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId)) {
                strTemp = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
                callplanBean.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_IAP_CALLINGPLAN_11".equals(planId)) {
                strTemp = getString(R.string.private_year_desc_package_tag).split(",");
                callplanBean.planName = getString(R.string.Key_5065_Unlimited_Plan);
            } else {
                strTemp = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
                callplanBean.planName = getString(R.string.small_package);
            }

            callplanBean.productId = planId;
            // Fields 1, 2 and 3 of the resource are minutes, texts and days. For example
            // "a,300,100,30" gives 300 minutes, 100 texts and an endTime 2,592,000 seconds after
            // now.
            callplanBean.maxTotalMinutes = Integer.parseInt(strTemp[1]);
            callplanBean.maxTotalTexts = Integer.parseInt(strTemp[2]);
            callplanBean.expiration = Integer.parseInt(strTemp[3]);

            //当前时间（秒）加上有效天数
            callplanBean.endTime = System.currentTimeMillis() / 1000L + Integer.parseInt(strTemp[3]) * 24 * 60 * 60;
            PrivateNumberTableOperation.insertCallPlan(userId, callplanBean);
        }
    }

    /**
     * Same upgrade-or-insert flow as saveCallPlanByDays, except that the quotas come from the
     * sms_count, tel_time and valid extras and planId only picks the display name.
     */
    private void saveCallPlanByStored() {
        //当前用户id
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        //手机号码
        String phoneNumber = getIntent().getStringExtra("phone_number");
        //将试用通话计划升级
        boolean hasCallPlanRecord = PrivateNumberTableOperation.updateTrialCallProductId(userId, phoneNumber, planId);
        if (!hasCallPlanRecord) {//没有记录
            Callplan callplanBean = new Callplan();
            callplanBean.phoneNum = getIntent().getStringExtra("phone_number");
            if ("CM_AND_IAP_CALLINGPLAN_01".equals(planId)) {
                callplanBean.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_NEWCALLINGPLAN_04".equals(planId)) {
                callplanBean.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_NEWCALLINGPLAN_03".equals(planId)) {
                callplanBean.planName = getString(R.string.private_three_months_package);
            } else if ("CM_AND_NEWCALLINGPLAN_02".equals(planId)) {
                callplanBean.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_NEWCALLINGPLAN_01".equals(planId)) {
                callplanBean.planName = getString(R.string.Key_5065_Unlimited_Plan);
            } else {
                callplanBean.planName = getString(R.string.Key_5065_Mini_Plan);
            }

            callplanBean.productId = planId;
            // telTime, smsCount and validDays must be integer strings here; endTime is the current
            // time in seconds plus validDays × 86,400.
            callplanBean.maxTotalMinutes = Integer.parseInt(telTime);
            callplanBean.maxTotalTexts = Integer.parseInt(smsCount);
            callplanBean.expiration = Integer.parseInt(validDays);

            //当前时间（秒）加上有效天数
            callplanBean.endTime = System.currentTimeMillis() / 1000L + Integer.parseInt(validDays) * 24 * 60 * 60;
            PrivateNumberTableOperation.insertCallPlan(userId, callplanBean);
        }
    }

    /**
     * Asks for the balance through getVirtualNumberInst; the network-error message is shown
     * whether or not the call throws.
     */
    private void checkBalance() {
        try {
            Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0L, 3);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e.getMessage());
            dismissLoading();
        }
        showNetworkError();

    }

    /**
     * Sends a QueryFriendProductPurchased request for the current user with the premium feature
     * list; nothing here waits for its answer.
     */
    public void isCancelled() {
        Jucore.getInstance().getClientInstance()
                .QueryFriendProductPurchased(0L, 3, 6754958L,
                        AppDataManager.peekInstance().getUserSettings(true).userId, ws.cysano.im.model.premium.PremiumFeatures.premiumFeatures);
    }

    /**
     * Builds the full-screen success dialog from its layout. It is not cancelable, so only
     * finishRunnable can dismiss it.
     */
    public Dialog createPaySuccessDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.kexin_braintree_paysuccess_dialog, null);
        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_view);

        Dialog noticeDialog = new Dialog(context, R.style.braintree_pay_success_dialog);
        noticeDialog.setCancelable(false);
        noticeDialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        return noticeDialog;
    }

    /**
     * Marks the number as special when codeBean.enabled is set or when planId is one of the four
     * listed plans.
     */
    private void openPrivateInterim(String coupon, String phoneNumber, String planId) {
        Intent intent = new Intent(BrainTreePurchaseActivity.this, PrivateInterimActivity.class);
        intent.putExtra("coupon", coupon);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra(
                "is_pretty_number",
                codeBean.enabled || "CM_AND_IAP_CALLINGPLAN_06".equals(planId)
                        || "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planId)
                        || "CM_AND_IAP_CALLINGPLAN_11".equals(planId)
                        || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId));
        startActivity(intent);
    }

    /**
     * Runs 1000 ms after a successful broadcast. It hides the success dialog, sets the caller's
     * result according to commandTag, and always finishes.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
            if (commandTag == 13) {
                if (fromActivity.equals("PrivatePackageDetailsActivity")) {
                    // When a coupon came back, the interim screen is opened and no result is set
                    // for the caller.
                    if (!StringUtil.isEmpty(coupon)) {
                        openPrivateInterim(coupon, codeBean.phoneNumber, productId);
                    } else {
                        Intent intent = new Intent(BrainTreePurchaseActivity.this, PrivatePackageDetailsActivity.class);
                        intent.putExtra("go_to", 1);
                        intent.putExtra("is_braintree", true);
                        intent.putExtra("orderStatus", orderStatus);
                        setResult(RESULT_OK, intent);
                    }
                } else if (fromActivity.equals("PrivateRenewActivity")) {
                    //续期成功关闭Renew页面
                    Intent intent = new Intent();
                    // command_tag 5 and needToFinish tell the renew screen to close itself as
                    // well.
                    intent.putExtra("is_braintree", true);
                    intent.putExtra("command_tag", 5);
                    intent.putExtra("needToFinish", true);
                    setResult(RESULT_OK, intent);
                }
            } else if (commandTag == 14) {
                // Tags 14 and 21 return an empty RESULT_OK intent; tags 15 and 16 also return
                // orderNumberErrCode and the gift chat group.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            } else if (commandTag == 15) {
                Intent intent = new Intent();
                intent.putExtra("orderNumberErrCode", orderNumberErrCode);
                intent.putExtra("get_chatgroup", chatGroup);
                setResult(RESULT_OK, intent);
            } else if (commandTag == 16) {
                Intent intent = new Intent();
                intent.putExtra("orderNumberErrCode", orderNumberErrCode);
                intent.putExtra("get_chatgroup", chatGroup);
                setResult(RESULT_OK, intent);
            } else if (commandTag == 21) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    };
}
