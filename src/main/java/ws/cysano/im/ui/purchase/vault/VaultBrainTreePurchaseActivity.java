/*
 * Collects card details for a Braintree purchase, formats and checks them as the user types, and
 * sends an encrypted request through Jucore for either a private-number plan or a purchase started
 * from VaultAdvancedVersionActivity. onCreate finds the views, reads the launching intent's
 * extras, then binds listeners and registers payReceiver; the buy button runs attemptPurchase,
 * which validates the form and calls sendPurchase. sendPurchase arms a 30-second timeout and marks
 * the purchase pending in AppDataManager. The result comes back as a WAIT_CREDITCARD broadcast
 * that cancels the timeout, clears those flags, stores the plan and phone locally for command tag
 * 13, and shows a failure dialog or a success dialog that finishes the activity one second later.
 */
package ws.cysano.im.ui.purchase.vault;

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
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.purchase.credit.BillingAddress;
import ws.cysano.im.model.purchase.credit.CreditCardInfo;
import ws.cysano.im.model.purchase.credit.CreditPayBuyInfo;
import ws.cysano.im.model.purchase.credit.DeviceData;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.purchase.config.SignatureConfig;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivatePackageDetailsActivity;
import ws.cysano.im.ui.purchase.BrainTreeCVVExplanationActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.RsaHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class VaultBrainTreePurchaseActivity extends BasePrivateActivity implements View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    private EditText cardNumEdit;
    private EditText expirationEdit;
    private EditText cvvEdit;
    private EditText fullNameEdit;
    private EditText postalCodeEdit;
    private TextView cvvExplainText;
    private TextView countryText;
    private TextView errorText;
    private TextView postalCodeLabel;

    private ImageView backImage;
    private Button buyButton;

    /**
     * Billing country chosen in CountryListActivity; it starts as an empty Country, so postal
     * validation fails until a country with a domainName is picked.
     */
    private Country country;

    /**
     * Set only when launched from PrivatePackageDetailsActivity or PrivateRenewActivity;
     * attemptPurchase refuses to send for those sources while it is null, so savePhoneBean can
     * rely on it.
     */
    private CodeBean codeBean;
    private boolean isRenew;
    /**
     * True when no primary phone existed at launch, so the bean saved after purchase becomes the
     * primary one.
     */
    private boolean primaryFlag;

    /**
     * Created in onCancelled and cancelled in onDestroy; it runs the purchase timeout on its own
     * background thread.
     */
    private Timer timer;
    private PurchaseTimeoutTask timeoutTask;

    private LoadingDialog progressDialog6;
    private Dialog successDialog;
    /**
     * Intent string shown on the buy button and parsed as a BigDecimal in sendPurchase, so it must
     * be a plain decimal such as "9.99".
     */
    private String price = "";
    private String planId = "";
    private String productId = "";
    private String coupon = "";
    /**
     * Stays 1 unless the result broadcast reports errorCode 0; it is saved as the phone's
     * sortIndex and returned to PrivatePackageDetailsActivity.
     */
    private int orderStatus = 1;
    /**
     * Launch source from the "from" extra; it decides which checks run, which command tag is sent
     * and what result is returned.
     */
    private String fromSource = "";
    /**
     * Taken from the result broadcast; -1 until a result arrives, and finishRunnable reads it to
     * pick the activity result.
     */
    private int commandTag = -1;

    private int counter = 0;
    /**
     * Trimmed cardholder name cached on focus loss and on the buy click; isNameValid reads this
     * field rather than the edit text.
     */
    private String fullName = "";
    /**
     * smsCount, telTime and validDays come from intent extras and are parsed as integers only when
     * multiCountryTag selects insertCallplanFromInput.
     */
    private String smsCount;
    private String telTime;
    private String validDays;
    private boolean multiCountryTag;

    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the credit-card result action is handled; the filter in bindListeners registers
            // just this action.
            if ("ws.cysano.im.model.constant.WAIT_CREDITCARD".equals(intent.getAction())) {
                // The result arrived, so the pending timeout is cancelled to keep the timeout
                // dialog from appearing after the real outcome.
                if (timeoutTask != null) {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        Logger.log("PrivateCreditCardPurchaseActivity", "task cancell:" + e.toString());
                    }
                }
                final int errorCode = intent.getIntExtra("errCode", -1);
                Logger.log("PrivateCreditCardPurchaseActivity", "receive errorCode:" + errorCode);
                commandTag = intent.getIntExtra("command_tag", -1);
                // These flags were set to true by sendPurchase and are cleared for every result
                // code.
                AppDataManager.peekInstance().purchasePending = false;
                AppDataManager.peekInstance().purchaseActive = false;

                // Codes 0 and 7 count as success; the listed failure codes get a dialog, and any
                // other code only closes the progress dialog.
                switch (errorCode) {
                case 0:
                case 7:
                    productId = intent.getStringExtra("productId");
                    // Local bookkeeping happens only for tag 13, the private-number purchase; tag
                    // 14 just shows success and finishes.
                    if (commandTag == 13) {
                        // A renewal keeps the existing number and only resets its fetch time; a
                        // new purchase records the plan and the phone.
                        if (isRenew) {
                            activatePhone();
                        } else {
                            coupon = intent.getStringExtra("coupon");
                            // Code 7 also reaches here but leaves orderStatus at 1, which is how
                            // the two success codes stay distinct in the saved bean.
                            if (errorCode == 0) {
                                orderStatus = 0;
                            }

                            // Multi-country purchases take minutes, texts and days from intent
                            // extras; others look them up from string resources keyed by planId.
                            if (multiCountryTag) {
                                insertCallplanFromInput();
                            } else {
                                insertCallplanFromCatalog();
                            }

                            // Runs after the call plan is stored and needs codeBean, which
                            // attemptPurchase required for this source.
                            savePhoneBean();
                        }
                    }
                    break;
                case 1:
                case 3:
                case 60:
                case 61:
                case 63:
                    showPayFailDialog(errorCode);
                    break;
                case 64:
                    showPayFailDialog(errorCode);
                    break;
                case 9001:
                    showPayFailDialog(errorCode);
                    break;
                case 9002:
                    showPayFailDialog(errorCode);
                    break;
                default:
                    break;
                }

                // The progress dialog closes for every result, including codes that show no
                // dialog.
                dismissProgressDialog();
                // The success dialog stays up for 1000 ms before finishRunnable closes it, sets
                // the result and finishes.
                if ((errorCode == 0 || errorCode == 7) && !isFinishing()) {
                    showSuccessDialog();
                    handler.postDelayed(finishRunnable, 1000);
                }
            }
        }
    };

    /**
     * Created on the main thread, so finishRunnable posted here runs on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the activity result for the caller: PrivatePackageDetailsActivity gets go_to 1 and
     * orderStatus, PrivateRenewActivity gets command_tag 5 with needToFinish, and tag 14 returns a
     * bare RESULT_OK.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            dismissSuccessDialog();
            if (commandTag == 13) {
                if (fromSource.equals("PrivatePackageDetailsActivity")) {
                    Intent intent = new Intent(VaultBrainTreePurchaseActivity.this, PrivatePackageDetailsActivity.class);
                    intent.putExtra("go_to", 1);
                    intent.putExtra("is_braintree", true);
                    intent.putExtra("orderStatus", orderStatus);
                    setResult(RESULT_OK, intent);
                } else if (fromSource.equals("PrivateRenewActivity")) {
                    Intent intent = new Intent();
                    intent.putExtra("is_braintree", true);
                    intent.putExtra("command_tag", 5);
                    intent.putExtra("needToFinish", true);
                    setResult(RESULT_OK, intent);
                }
            } else if (commandTag == 14) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    };

    /**
     * Scheduled by sendPurchase for 30 seconds; it runs on the Timer thread and acts only if no
     * result has closed the progress dialog by then.
     */
    class PurchaseTimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (progressDialog6 != null && progressDialog6.isShowing() && !isFinishing()) {
                progressDialog6.dismiss();
                isCancelled();
            }
        }
    }

    /**
     * Posts the timeout dialog to the UI thread because PurchaseTimeoutTask runs on the Timer's
     * background thread.
     */
    private void isCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MessageDialog messageDialog = new MessageDialog(VaultBrainTreePurchaseActivity.this);

                messageDialog.setTitle(R.string.private_credit_card_pay_time_out_title);

                messageDialog.setMessage(R.string.private_credit_card_pay_time_out_content);

                messageDialog.setSinglePositiveButton(R.string.ok, null);

                messageDialog.show();
            }
        });
    }

    /**
     * The message joins a reason string with the error-code string formatted with the code, so
     * code 64 shows the exceed-quota text followed by the code itself.
     */
    private void showPayFailDialog(int errorCode) {
        if (!this.isFinishing()) {
            MessageDialog messageDialog = new MessageDialog(VaultBrainTreePurchaseActivity.this);
            messageDialog.setTitle(R.string.private_credit_card_pay_fail_title);
            // Codes outside these cases get only the title and the OK button.
            switch (errorCode) {
            case 1:
            case 3:
            case 60:
            case 61:
            case 63:
            case -1:
                messageDialog.setMessage(getResources()
                        .getString(R.string.private_credit_card_pay_fail_content) +
                        getResources().getString(R.string.private_credit_card_errorcode,errorCode));;
                break;
            case 64:
                messageDialog.setMessage(getResources()
                        .getString(R.string.private_credit_card_pay_ExceedQuota) +
                        getResources().getString(R.string.private_credit_card_errorcode,errorCode));;
                break;
            case 9001:
                messageDialog.setMessage(getResources()
                        .getString(R.string.private_credit_card_pay_block) +
                        getResources().getString(R.string.private_credit_card_errorcode,errorCode));;
                break;
            case 9002:
                messageDialog.setMessage(getResources()
                        .getString(R.string.private_credit_card_pay_black_list) +
                        getResources().getString(R.string.private_credit_card_errorcode,errorCode));;
                break;
            }
            messageDialog.setSinglePositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before onCancelled, which sets the buy button text, and before
        // bindListeners attaches listeners to them.
        setContentView(R.layout.view_private_credit_card);
        onFailed();
        onCancelled();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the double-click guard so a click after returning to the screen is not treated as
        // a repeat.
        DoubleClickGuard.resetLastButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops its thread and drops the scheduled timeout, so the task
        // cannot touch dialogs of a destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                Logger.log("PrivateCreditCardPurchaseActivity", "task cancell:" + e.toString());
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is caught and logged.
        try {
            unregisterReceiver(payReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log("PrivateCreditCardPurchaseActivity", "unRegRec:" + e.toString());
        }
    }

    private void onFailed() {
        cardNumEdit = (EditText) findViewById(R.id.card_num_edittext);
        expirationEdit = (EditText) findViewById(R.id.expiration_date_edittext);
        cvvEdit = (EditText) findViewById(R.id.cvv_code_edittext);
        fullNameEdit = (EditText) findViewById(R.id.full_name_edittext);
        postalCodeEdit = (EditText) findViewById(R.id.postal_code_edittext);
        cvvExplainText = (TextView) findViewById(R.id.cvv_explation_text);
        countryText = (TextView) findViewById(R.id.country_show_text);
        errorText = (TextView) findViewById(R.id.show_error_text);
        postalCodeLabel = (TextView) findViewById(R.id.postal_code_text);
        backImage = (ImageView) findViewById(R.id.iv_back);
        buyButton = (Button) findViewById(R.id.btn_buy_package);
        errorText.setText("");

        // One non-cancelable loading dialog is reused for the country list and for the purchase;
        // only code paths dismiss it, never the user.
        progressDialog6 = new LoadingDialog(this);
        progressDialog6.setCancelable(false);
        progressDialog6.setCanceledOnTouchOutside(false);

        successDialog = createSuccessDialog(this);
    }

    /**
     * Reads the purchase parameters from the launching intent; fromSource is compared with equals,
     * so the "from" extra must be present.
     */
    private void onCancelled() {
        country = new Country();
        timer = new Timer();
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        price = intent.getStringExtra("price");
        planId = intent.getStringExtra("planId");

        if (fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity")) {
            isRenew = intent.getBooleanExtra("is_renew", false);
            codeBean = intent.getParcelableExtra("code_bean");
            // The default display name is stored in verifyCode so savePhoneBean can copy it into
            // the bean's displayName.
            codeBean.verifyCode = PrivateNumberTableOperation.getDefaultDisplayName();
            primaryFlag = !PrivateNumberTableOperation.hasPrimaryPhone();
        }

        Logger.log("PrivateCreditCardPurchaseActivity", "FROM：" + fromSource + "isRenew:" + isRenew + "codeBean is null?" + (codeBean == null));

        // The price string is inserted into the button label through the formatted
        // R.string.private_btn_buy resource.
        buyButton.setText(getString(R.string.private_btn_buy, price));

        smsCount = intent.getStringExtra("sms_count");
        telTime = intent.getStringExtra("tel_time");
        validDays = intent.getStringExtra("valid");
        multiCountryTag = intent.getBooleanExtra("multi_country_number_tag", false);
    }


    private void bindListeners() {
        findViewById(R.id.cvv_code_text).setOnClickListener(this);
        cvvExplainText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        countryText.setOnClickListener(this);
        cardNumEdit.addTextChangedListener(cardNumWatcher);
        cardNumEdit.setOnFocusChangeListener(this);
        cardNumEdit.setOnEditorActionListener(this);
        // Every field uses the Done IME action; onEditorAction returns false, so the keyboard's
        // default Done handling applies.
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
        // The receiver is registered here and unregistered in onDestroy; it listens for the result
        // of sendPurchase.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.WAIT_CREDITCARD");
        registerBroadcastReceiver(payReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.cvv_code_text:
                openCvvExplanation();
                break;
            case R.id.country_show_text:
                // The keyboard is hidden and the progress dialog shown while the country list
                // opens; onActivityResult dismisses it on RESULT_OK.
                PrivateNumberUtils.hideSoftKeyboard(this, v);
                showProgressDialog();
                openCountryList();
                break;
            case R.id.btn_buy_package:
                // A click that DoubleClickGuard flags for this button with the 3000 interval is
                // dropped, so one purchase cannot be sent twice quickly.
                if (DoubleClickGuard.isFastDoubleClickOnButton(3000, R.id.btn_buy_package)) {
                    break;
                }
                Logger.log("PrivateCreditCardPurchaseActivity", "pay btn clicked!");
                // The name is cached before validation because isNameValid reads fullName, not the
                // edit text.
                fullName = fullNameEdit.getText().toString().trim();
                // Clearing focus fires onFocusChange for each field, repainting its colour from
                // its current validity before the purchase is checked.
                fullNameEdit.clearFocus();
                cardNumEdit.clearFocus();
                expirationEdit.clearFocus();
                cvvEdit.clearFocus();
                postalCodeEdit.clearFocus();
                attemptPurchase();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void openCvvExplanation() {
        Intent intent = new Intent(this, BrainTreeCVVExplanationActivity.class);
        startActivity(intent);
    }

    private void openCountryList() {
        Intent intent = new Intent(this, CountryListActivity.class);
        intent.putExtra("tag", "PrivateCreditCardPurchaseActivity");
        // The current country is passed back only when one has been chosen, so the list can show
        // it as selected.
        if (!StringUtil.isEmpty(country.domainName)) {
            intent.putExtra("country", country);
        }
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 101:
            if (resultCode == RESULT_OK) {
                dismissProgressDialog();
                country = (Country) data.getSerializableExtra("country");
                if (country != null && !StringUtil.isEmpty(country.domainName)) {
                    // The label uses the Chinese country name for a CN locale and the English name
                    // otherwise.
                    if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")) {
                        countryText.setText(country.chineseName);
                    } else {
                        countryText.setText(country.englishName);
                    }
                    // 设置zip code label
                    if (country.domainName.equals("US")) {
                        // 美国
                        postalCodeLabel.setText(getResources().getString(R.string.private_card_zip_code));
                    } else {
                        postalCodeLabel.setText(getResources().getString(R.string.private_card_postal_code));
                    }

                    postalCodeEdit.clearFocus();

                    // The postal code is checked again only when something was entered, because
                    // the new country may change its rules, such as US requiring 5 digits and CN
                    // 6.
                    String s = postalCodeEdit.getText().toString().trim().replaceAll(" ", "");
                    if (!StringUtil.isEmpty(s)) {
                        boolean b = isPostalValid(country);
                        setPostalCodeState(b);
                    }
                }
            }
            break;
        }
    }

    private void showSuccessDialog() {
        if (successDialog != null && !isFinishing() && !successDialog.isShowing()) {
            successDialog.show();
        }
    }

    private void dismissSuccessDialog() {
        if (successDialog != null && !isFinishing() && successDialog.isShowing()) {
            successDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (progressDialog6 != null && !progressDialog6.isShowing() && !isFinishing()) {
            progressDialog6.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog6 != null && progressDialog6.isShowing() && !isFinishing()) {
            progressDialog6.dismiss();
        }
    }

    /**
     * The progress dialog is shown first and dismissed on every exit except a sent request, where
     * the result broadcast or the timeout closes it.
     */
    private void attemptPurchase() {
        Logger.log("PrivateCreditCardPurchaseActivity", "onClick Purchase");
        showProgressDialog();
        boolean isform = isFormValid();
        if (isform) {

            setErrorVisible(false);

            // The private-number sources need both a plan id and a codeBean to build the request;
            // without them the purchase silently stops.
            if ((fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity"))
                    && (StringUtil.isEmpty(planId) || codeBean == null)) {
                dismissProgressDialog();
                return;
            }

            if (fromSource.equals(VaultAdvancedVersionActivity.logTag9) && StringUtil.isEmpty(planId)) {
                dismissProgressDialog();
                return;
            }

            // The purchase is sent only when AppDataManager reports hasActivePlan; otherwise the
            // base class's network error is shown.
            if (AppDataManager.peekInstance().hasActivePlan) {
                sendPurchase();
            } else {
                dismissProgressDialog();
                showNetworkError();
            }

        } else {
            // Each setXState call also toggles the shared error text, so the last one would win;
            // the final setErrorVisible call sets it from the whole form.
            boolean b0 = isCardNumberValid();
            setCardNumberState(b0);
            boolean b1 = isExpirationValid();
            setExpirationState(b1);
            boolean b2 = isCvvValid();
            setCvvState(b2);
            boolean b3 = isNameValid();
            setNameState(b3);
            boolean b4 = isPostalValid(country);
            setPostalCodeState(b4);
            setErrorVisible(!isFormValid());

            dismissProgressDialog();
        }
    }

    private void sendPurchase() {
        Logger.log("PrivateCreditCardPurchaseActivity", "all params is ok");
        // 开始计时, 超时后提示
        timeoutTask = new PurchaseTimeoutTask();
        // The timeout fires after 30 * 1000 ms, 30 seconds, unless payReceiver cancels it first.
        timer.schedule(timeoutTask, 30 * 1000);
        try {
            // Spaces added by cardNumWatcher are removed, so "4111 1111 1111 1111" is sent as 16
            // digits.
            String cardNumber = cardNumEdit.getText().toString().trim().replaceAll(" ", "");
            String cardCvv = cvvEdit.getText().toString().trim().replaceAll(" ", "");
            String cardExpires = expirationEdit.getText().toString().trim();
            String postalCode = postalCodeEdit.getText().toString().trim();

            // Both flags stay true until payReceiver clears them on a result.
            AppDataManager.peekInstance().purchasePending = true;
            AppDataManager.peekInstance().purchaseActive = true;

            // isExpirationValid already required the MM/YY shape, so "07/27" splits into month
            // "07" and year "27".
            String cardMonth = cardExpires.split("/")[0].toString();
            String cardYear = cardExpires.split("/")[1].toString();

            BrainTreePurchaseParam pay = new BrainTreePurchaseParam();
            // Two payloads are built: CreditPayBuyInfo holds the plain card data and becomes the
            // encrypted buyInfo, while the pay parameter carries each card field encrypted on its
            // own.
            CreditPayBuyInfo creditPayBuyInfo = new CreditPayBuyInfo();
            // publicId
            creditPayBuyInfo.publicId = AppDataManager.peekInstance().userSettings.kexinId;
            // userId
            creditPayBuyInfo.userId = AppDataManager.peekInstance().userSettings.userId;
            creditPayBuyInfo.productId = planId;
            pay.productId = planId;

            // quantity
            creditPayBuyInfo.quantity = 1;
            pay.quantity = 1;

            // The price is parsed once; the exact BigDecimal goes into the JSON payload and a
            // float copy into pay.amount, so "9.99" becomes 9.99 and about 9.99f.
            BigDecimal decimal = new BigDecimal(price);
            creditPayBuyInfo.amount = decimal;
            pay.amount = (float) decimal.doubleValue();

            creditPayBuyInfo.currency = "USD";
            pay.currency = "USD";

            creditPayBuyInfo.isoCountryCode = "US";
            pay.isoCountryCode = "US";

            creditPayBuyInfo.couponId = 0;
            pay.couponId = 0;
            creditPayBuyInfo.couponCode = 0;
            pay.couponCode = 0;

            creditPayBuyInfo.platform = "Android";
            pay.platform = "Android";

            CreditCardInfo cardInfo = new CreditCardInfo();

            cardInfo.number = cardNumber;
            String card = RsaHelper.getInstance().encrypt(cardNumber);
            pay.number = card;

            cardInfo.cvv = cardCvv;
            String cvv = RsaHelper.getInstance().encrypt(cardCvv);
            pay.cvv = cvv;

            cardInfo.month = cardMonth;
            String monthStr = RsaHelper.getInstance().encrypt(cardMonth);
            pay.month = monthStr;

            cardInfo.year = cardYear;
            String yearStr = RsaHelper.getInstance().encrypt(cardYear);
            pay.year = yearStr;

            DeviceData deviceData = new DeviceData();
            // A UUID without its hyphens gives a 32-character session id shared by cardInfo and
            // the fraud JSON in pay.deviceData.
            deviceData.deviceSessionId = UUID.randomUUID().toString().replaceAll("-", "");
            deviceData.fraudMerchantId = "YOUR_FRAUD_MERCHANT_ID";

            cardInfo.deviceData = deviceData;

            pay.deviceData = PrivateNumberUtils.buildFraudJson(deviceData.deviceSessionId, deviceData.fraudMerchantId).toString();

            cardInfo.cardholderName = this.fullName;

            // Only the country code and postal code come from the form; the other address fields
            // are sent empty.
            BillingAddress billingAddress = new BillingAddress();
            billingAddress.firstName = "";
            billingAddress.lastName = "";
            billingAddress.streetAddress = "";
            billingAddress.locality = "";
            billingAddress.region = "";
            billingAddress.countryCodeAlpha2 = country.domainName;
            billingAddress.postalCode = postalCode;

            cardInfo.billingAddress = billingAddress;

            creditPayBuyInfo.cardInfo = cardInfo;

            // The whole card JSON is encrypted with SignatureConfig.signKey and then
            // Base64-encoded so it can travel as a string in buyInfo.
            String creditJson = PrivateNumberUtils.buildCreditPayJson(creditPayBuyInfo);
            // 加密后再编码
            String finalBraintreeJson = Base64Encoder.encodeBase64(Base64Encoder.encryptWithPublicKey(creditJson.getBytes(), SignatureConfig.signKey));
            pay.buyInfo = finalBraintreeJson;

            // The launch source picks the command tag: 13 with a phone request built from codeBean
            // and isRenew, or 14 with an empty action; payReceiver later branches on the tag
            // echoed back.
            if (fromSource.equals("PrivatePackageDetailsActivity") || fromSource.equals("PrivateRenewActivity")) {
                pay.action = PrivateNumberUtils.buildPhoneRequestJson(codeBean, isRenew);
                Jucore.getInstance().getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId), 13, pay);
            } else if (fromSource.equals(VaultAdvancedVersionActivity.logTag9)) {
                pay.action = "";
                Jucore.getInstance().getClientInstance()
                        .PurchaseByBrainTree(new ProductCatalog().getProductId(planId), 14, pay);
            }
        } catch (Exception ex) {
            Logger.log("PrivateCreditCardPurchaseActivity", "buyInfo  error->" + ex.toString());
            dismissProgressDialog();
            ex.printStackTrace();
        }
    }

    /**
     * The error line is shared by all fields; the state setters overwrite it, so it reflects
     * whichever was called last.
     */
    private void setErrorVisible(boolean isVisible) {
        if (isVisible) {
            errorText.setText(getResources().getString(R.string.private_card_show_error_text));
        } else {
            errorText.setText("");
        }
    }

    private boolean isFormValid() {
        // The checks run in order and stop at the first failure; isPostalValid uses the currently
        // selected country.
        boolean isValid = (isExpirationValid() && isCardNumberValid() && isCvvValid() && isNameValid() && isPostalValid(country));
        return isValid;
    }

    private boolean isExpirationValid() {
        String cardExpiration = expirationEdit.getText().toString().trim();

        boolean isValid = true;
        // Exactly five characters containing a slash are required, e.g. "07/27" gives month 7 and
        // year 27, which passes, while "13/27" fails the month range of 1 to 12.
        if (StringUtil.isEmpty(cardExpiration) || (!cardExpiration.contains("/"))) {
            isValid = false;
        } else {

            if (cardExpiration.length() != 5) {
                isValid = false;
            } else {
                int month = Integer.parseInt(cardExpiration.split("/")[0].toString());
                int year = Integer.parseInt(cardExpiration.split("/")[1].toString());

                if (month <= 0 || month >= 13 || year < 0) {
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    private void setExpirationState(boolean valid) {
        if (valid) {
            expirationEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            expirationEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private boolean isCardNumberValid() {
        boolean isValid = false;
        String cardNum = cardNumEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(cardNum)) {
            // Spaces from the formatter are not counted, so 12 to 19 characters of the remaining
            // text are accepted, e.g. a 16-digit number shown as 19 characters passes.
            int cardLength = cardNum.replaceAll(" ", "").length();
            if (cardLength >= 12 && cardLength <= 19) {
                isValid = true;
            }
        }
        return isValid;
    }

    private void setCardNumberState(boolean valid) {
        if (valid) {
            cardNumEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            cardNumEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private boolean isCvvValid() {
        String ccvStr = cvvEdit.getText().toString().trim();
        boolean valid = true;

        // Trimmed input of three or more characters passes, so "123" and "1234" are valid and "12"
        // is not.
        if (StringUtil.isEmpty(ccvStr) || ccvStr.length() <= 2) {
            valid = false;
        }
        return valid;
    }

    private void setCvvState(boolean valid) {
        if (valid) {
            cvvEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            cvvEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private boolean isNameValid() {
        boolean valid = true;
        // Reads the cached fullName, so the result reflects the last focus loss or buy click
        // rather than keystrokes since.
        if (StringUtil.isEmpty(fullName) || fullName.length() <= 0) {
            valid = false;
        }

        return valid;
    }

    private void setNameState(boolean valid) {
        if (valid) {
            fullNameEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            fullNameEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private boolean isPostalValid(Country country) {
        boolean valid = true;
        String postalStr = postalCodeEdit.getText().toString().trim().replaceAll(" ", "");
        // 没有国家信息也属于false
        if (country == null || StringUtil.isEmpty(postalStr) || StringUtil.isEmpty(country.domainName)) {
            valid = false;
        } else if (postalStr.length() <= 0 || StringUtil.isEmpty(country.domainName)) {
            valid = false;
        } else {
            // 则是美国和中国的处理
            if (country.domainName.equals("US")) {
                if (postalStr.length() != 5 || !StringUtil.isDigitsOnly(postalStr)) {
                    valid = false;
                }
            } else if (country.domainName.equals("CN")) {
                if (postalStr.length() != 6 || !StringUtil.isDigitsOnly(postalStr)) {
                    valid = false;
                }
            } else {
                if (postalStr.length() <= 0) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    private void setPostalCodeState(boolean valid) {
        if (valid) {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    // 回车事件不处理
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean isHandledAction = false;
        // Returning false leaves the editor action unconsumed, so the framework's default handling
        // runs.
        return isHandledAction;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v != null) {
            switch (v.getId()) {
            case R.id.card_num_edittext:
                // Losing focus shows the field's validity; gaining focus resets it to the normal
                // colour so the user is not shown an error while typing.
                if (!hasFocus) {
                    setCardNumberState(isCardNumberValid());
                } else {
                    setCardNumberState(true);
                }
                break;
            case R.id.expiration_date_edittext:
                if (!hasFocus) {
                    setExpirationState(isExpirationValid());
                } else {
                    setExpirationState(true);
                }
                break;
            case R.id.cvv_code_edittext:
                if (!hasFocus) {
                    setCvvState(isCvvValid());
                } else {
                    setCvvState(true);
                }
                break;
            case R.id.full_name_edittext:
                if (!hasFocus) {
                    // The cache is refreshed here so later calls to isNameValid see the latest
                    // entry.
                    fullName = fullNameEdit.getText().toString().trim();
                    setNameState(isNameValid());
                } else {
                    setNameState(true);
                    // The trimmed name is written back and the cursor placed before its last
                    // character, e.g. at 6 for "Ann Lee".
                    if (fullName.length() > 0) {
                        fullNameEdit.setText(fullName);
                        fullNameEdit.setSelection(fullName.length() - 1);
                    }
                }
                break;
            case R.id.postal_code_edittext:
                if (!hasFocus) {
                    setPostalCodeState(isPostalValid(country));
                } else {
                    setPostalCodeState(true);
                }
                break;
            }
        }
    }

    /**
     * Keeps the card number grouped in fours; beforeTextChanged records the old state,
     * onTextChanged copies the new text into sb, and afterTextChanged rewrites the field.
     */
    TextWatcher cardNumWatcher = new TextWatcher() {
        int previousLength = 0;
        int currentLength = 0;
        boolean pending = false;
        int cursor = 0;
        private StringBuffer sb = new StringBuffer();
        private char[] buf;
        int spaceNum = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currentLength = s.length();
            sb.append(s.toString());
            // The pending toggle stops recursion: the setText in afterTextChanged runs this
            // watcher again while pending is still true, so that nested pass sets it false and
            // does nothing.
            if (currentLength != previousLength && currentLength > 3 && !pending) {
                pending = true;
            } else {
                pending = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // sb is emptied here so onTextChanged leaves it holding only the new text, and the old
            // space count is kept to shift the cursor later.
            previousLength = arg0.length();
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            spaceNum = 0;
            // 统计当前的空格数
            for (int i = 0; i < arg0.length(); i++) {
                if (arg0.charAt(i) == ' ') {
                    spaceNum++;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (pending) {
                cursor = cardNumEdit.getSelectionEnd();

                // 我们先把所有的空格都去掉
                int i = 0;
                while (i < sb.length()) {
                    if (sb.charAt(i) == ' ') {
                        sb.deleteCharAt(i);
                        continue;
                    }
                    i++;
                }
                // 每4位插入一个空格
                int tempSpace = 0;
                // Inserting shifts later characters, so checking positions 4, 9, 14 and 19 yields
                // groups of four: 16 digits become "4111 1111 1111 1111" with three spaces and
                // length 19.
                for (int j = 0; j < sb.length(); j++) {
                    if ((j == 4) || (j == 9) || (j == 14) || (j == 19)) {
                        sb.insert(j, ' ');
                        tempSpace++;
                    }
                }

                // The cursor moves right by the number of spaces added, e.g. from 2 spaces to 3 it
                // moves one place, and is then clamped to the text bounds.
                if (tempSpace > spaceNum) {
                    cursor = tempSpace - spaceNum + cursor;
                }
                buf = new char[sb.length()];
                sb.getChars(0, sb.length(), buf, 0);
                String str = sb.toString();
                if (cursor > str.length()) {
                    cursor = str.length();
                } else if (cursor < 0) {
                    cursor = 0;
                }

                cardNumEdit.setText(str);
                Selection.setSelection(cardNumEdit.getText(), cursor);
                pending = false;
                return;
            }
        }
    };

    /**
     * Applies the card-number scheme to the expiry date, keeping a single slash after the two
     * month digits.
     */
    TextWatcher expirationWatcher = new TextWatcher() {
        int previousLength = 0;
        int currentLength = 0;
        boolean pending = false;
        int cursor = 0;
        private StringBuffer sb = new StringBuffer();
        private char[] buf;
        int slashNum = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            currentLength = s.length();
            sb.append(s.toString());
            // Formatting starts at two characters; the same pending toggle as in cardNumWatcher
            // stops the setText below from looping.
            if (currentLength != previousLength && currentLength > 1 && !pending) {
                pending = true;
            } else {
                pending = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            previousLength = arg0.length();
            if (sb.length() > 0) {
                sb.delete(0, sb.length());
            }
            slashNum = 0;
            // 统计当前/的个数
            for (int i = 0; i < arg0.length(); i++) {
                if (arg0.charAt(i) == '/') {
                    slashNum++;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (pending) {
                cursor = expirationEdit.getSelectionEnd();

                // 我们先把所有的/都去掉
                int i = 0;
                while (i < sb.length()) {
                    if (sb.charAt(i) == '/') {
                        sb.deleteCharAt(i);
                        continue;
                    }
                    i++;
                }
                // 在月份后插入/
                int tempSlash = 0;
                // Only index 2 gets a slash, so "0727" becomes "07/27" and "072" becomes "07/2",
                // while "07" is left as it is.
                for (int j = 0; j < sb.length(); j++) {
                    if ((j == 2)) {
                        sb.insert(j, '/');
                        tempSlash++;
                    }
                }

                if (tempSlash > slashNum) {
                    cursor = tempSlash - slashNum + cursor;
                }
                buf = new char[sb.length()];
                sb.getChars(0, sb.length(), buf, 0);
                String str = sb.toString();
                if (cursor > str.length()) {
                    cursor = str.length();
                } else if (cursor < 0) {
                    cursor = 0;
                }

                expirationEdit.setText(str);
                Selection.setSelection(expirationEdit.getText(), cursor);
                pending = false;
                return;
            }
        }
    };

    TextWatcher postalCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Input is cut to 5 characters for US and 6 for CN; the setText re-enters this
            // watcher, but the text is then within the limit, so it stops.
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
        };
    };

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
     * For a renewal, resets the stored fetch time of the number passed in the phone_number extra
     * for the current user.
     */
    private void activatePhone() {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        String phoneNumber = getIntent().getStringExtra("phone_number");
        PrivateNumberTableOperation.resetGetNumberTime(userId, phoneNumber);
    }

    /**
     * Builds the local record of a newly bought number from codeBean and the result broadcast,
     * using orderStatus, coupon and productId set by payReceiver just before.
     */
    private void savePhoneBean() {
        PhoneBean phoneBean = new PhoneBean();
        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = primaryFlag;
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
        // CA numbers get the fixed package service id "CM00001"; others keep codeBean's id, or an
        // empty string when it is null.
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = codeBean.packageServiceId != null ? codeBean.packageServiceId : "";
        }
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        // 插入数据库
        PrivateNumberTableOperation.insertPhoneBean(userId, phoneBean);
    }

    private void insertCallplanFromCatalog() {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        String phoneNumber = getIntent().getStringExtra("phone_number");
        // An existing trial plan for this number has its product id updated; a new Callplan is
        // inserted only when that update reports false.
        if (!PrivateNumberTableOperation.updateTrialCallProductId(userId, phoneNumber, planId)) {
            Callplan callplan = new Callplan();
            callplan.phoneNum = getIntent().getStringExtra("phone_number");
            // Each plan's resource string is comma-separated; indexes 1, 2 and 3 hold total
            // minutes, total texts and valid days, and unknown plan ids fall back to the upgrade
            // resource.
            String[] planDesc;
            if ("CM_AND_IAP_CALLINGPLAN_01".equals(planId)) {
                planDesc = getString(R.string.private_one_desc_package_old_tag).split(",");
                callplan.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01".equals(planId)) {
                planDesc = getString(R.string.private_one_desc_package_tag).split(",");
                callplan.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".equals(planId)) {
                planDesc = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
                callplan.planName = getString(R.string.small_package);
            } else if ("CM_AND_IAP_CALLINGPLAN_03".equals(planId)) {
                planDesc = getString(R.string.private_three_desc_package_tag).split(",");
                callplan.planName = getString(R.string.private_three_months_package);
            } else if ("CM_AND_IAP_CALLINGPLAN_06".equals(planId)) {
                planDesc = getString(R.string.private_six_desc_package_tag).split(",");
                callplan.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planId)) {
                planDesc = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
                callplan.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_IAP_CALLINGPLAN_11".equals(planId)) {
                planDesc = getString(R.string.private_year_desc_package_tag).split(",");
                callplan.planName = "1 Year Plan";
            } else {
                planDesc = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
                callplan.planName = getString(R.string.small_package);
            }
            Logger.log("PrivateCreditCardPurchaseActivity",
                    "robin note : " + VaultBrainTreePurchaseActivity.class.getName() + "insertCallplan");
            callplan.productId = planId;
            callplan.maxTotalMinutes = Integer.parseInt(planDesc[1]);
            callplan.maxTotalTexts = Integer.parseInt(planDesc[2]);
            callplan.expiration = Integer.parseInt(planDesc[3]);
            // The end time is in seconds: now plus days times 86400, so 30 days adds 2,592,000
            // seconds.
            callplan.endTime = System.currentTimeMillis() / 1000 + Integer.parseInt(planDesc[3]) * 24 * 60 * 60;
            // 插入数据库
            PrivateNumberTableOperation.insertCallPlan(userId, callplan);
        }
    }

    private void insertCallplanFromInput() {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        String phoneNumber = getIntent().getStringExtra("phone_number");
        // Same update-or-insert rule as insertCallplanFromCatalog, but the plan limits come from
        // the tel_time, sms_count and valid extras.
        if (!PrivateNumberTableOperation.updateTrialCallProductId(userId, phoneNumber, planId)) {
            Callplan callplan = new Callplan();
            callplan.phoneNum = getIntent().getStringExtra("phone_number");
            if ("CM_AND_IAP_CALLINGPLAN_01".equals(planId)) {
                callplan.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_NEWCALLINGPLAN_04".equals(planId)) {
                callplan.planName = getString(R.string.Key_5065_Mini_Plan);
            } else if ("CM_AND_NEWCALLINGPLAN_03".equals(planId)) {
                callplan.planName = getString(R.string.private_three_months_package);
            } else if ("CM_AND_NEWCALLINGPLAN_02".equals(planId)) {
                callplan.planName = getString(R.string.Key_5031_call_plan_180day);
            } else if ("CM_AND_NEWCALLINGPLAN_01".equals(planId)) {
                callplan.planName = getString(R.string.Key_5065_Unlimited_Plan);
            } else {
                callplan.planName = getString(R.string.Key_5065_Mini_Plan);
            }
            callplan.productId = planId;
            callplan.maxTotalMinutes = Integer.parseInt(telTime);
            callplan.maxTotalTexts = Integer.parseInt(smsCount);
            callplan.expiration = Integer.parseInt(validDays);
            // As in the catalog path, the end time is now in seconds plus days times 86400.
            callplan.endTime = System.currentTimeMillis() / 1000 + Integer.parseInt(validDays) * 24 * 60 * 60;
            // 插入数据库
            PrivateNumberTableOperation.insertCallPlan(userId, callplan);
        }
    }

    /**
     * Built once in onFailed and reused by showSuccessDialog; its content fills the dialog and it
     * cannot be dismissed with the back key, so only finishRunnable closes it.
     */
    public Dialog createSuccessDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 得到加载view
        View v = inflater.inflate(R.layout.kexin_braintree_paysuccess_dialog, null);
        // 加载布局
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        // 创建自定义样式的Dialog
        Dialog loadingDialog = new Dialog(context, R.style.braintree_pay_success_dialog);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }
}
