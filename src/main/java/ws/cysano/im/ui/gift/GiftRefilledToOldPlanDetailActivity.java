/*
 * Shows the chosen phone's current plan beside the received gift plan and, on request, asks the
 * client core to extend the old plan with the gift. readExtras takes the phone number and both
 * plan ids from the intent, and refreshPlanInfo fills both columns from the local plan and phone
 * tables. A refill click starts a ten-second timer, shows a blocking loading dialog and sends
 * ExtendCallPlan. The outcome arrives as an EXTEND_CALLPLAN broadcast to resultReceiver, which
 * either shows an error or records the gift on the phone and returns RESULT_OK. The timeout task
 * runs on the Timer's thread, while the receiver and clicks run on the UI thread, and all of them
 * share the dialog and timer fields.
 */
package ws.cysano.im.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GiftRefilledToOldPlanDetailActivity extends BasePrivateActivity implements View.OnClickListener {
    private TextView phoneNameView;
    private TextView phoneNumberView;
    private TextView oldPlanNameView;
    private TextView minsView;
    private TextView smsView;
    private TextView daysView;
    private TextView newPlanNameView;
    private TextView remainMinsView;
    private TextView remainSmsView;
    private TextView remainDaysView;

    private Button refillButton;
    private String TAG = "GiftRefilledToOldPlanDetailActivity";
    /**
     * Created once in bindViews and reused for every refill attempt. It is dismissed by the
     * receiver on failure, by the timeout task, and in onDestroy.
     */
    private LoadingDialog progressDialog2 = null;

    private String phoneNumber = "";
    /**
     * Id of the received gift plan, read from the giftplanId extra. It is 0 when the extra is
     * absent.
     */
    private long giftPlanId = 0;
    /**
     * Id of the phone's current plan, read from the planId extra that the list screen fills from
     * the phone's voicemailLimit. It is 0 when the extra is absent.
     */
    private long oldPlanId = 0;

    /**
     * Both are assigned in readExtras. onPause and the refill click rely on them, so readExtras
     * must run during onCreate.
     */
    private Jucore jucore = null;
    private IClientInstance clientInstance = null;

    /**
     * At most one timer and task pair exists: cancelTimers clears both before a new pair is made,
     * and again on failure and on destroy.
     */
    private Timer timer = null;
    private RefillTimeoutTask timeoutTask = null;

    /**
     * Handles the outcome of ExtendCallPlan. It acts only on the EXTEND_CALLPLAN action, and it
     * expects the extras bundle to be present, since getInt is called on it directly.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.EXTEND_CALLPLAN".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                int cmdCookie = bundle.getInt("cmdCookie");
                int command_tag = bundle.getInt("command_tag");
                boolean result = bundle.getBoolean("result");
                // On failure the loading dialog and the pending timeout are cleared first, so no
                // timeout dialog follows the error dialog.
                if (result == false) {
                    dismissProgress();
                    cancelTimers();
                    MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                    messageDialog.setTitle(R.string.error);
                    messageDialog.setMessage(R.string.my_account_show_operate_fail);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                } else {
                    Callplan gift = PrivateNumberTableOperation.findCallplanById(giftPlanId);
                    if (gift != null) {
                        // Only a plan with giftFlag 2, a non-empty productId and a positive
                        // giftSender updates the chat gift message. The message is grouped by
                        // ProductCatalog.getPlanGroup of that product.
                        if(gift.giftFlag == 2 && !StringUtil.isEmpty(gift.productId)&& gift.giftSender > 0) {
                            Logger.log(TAG, "giftCallPlan , update msg with no msgId , productId:" + gift.productId + ", giftSender:" + gift.giftSender);
                            ProductCatalog catalog = new ProductCatalog();
                            ChatGroupMessageTableOperation.updateGiftMessage(null, 1, "messageHigh", gift.giftSender, catalog.getPlanGroup(gift.productId));
                        }
                    }
                    // Records the gift plan id against this phone for the current user, then calls
                    // notifyPlanChanged. The loading dialog and timer are not cleared on this
                    // path; onDestroy clears them after finish.
                    PrivateNumberTableOperation.updatePhonePlan(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneNumber, giftPlanId);
                    AppDataManager.peekInstance().notifyPlanChanged();
                    Intent i = new Intent();
                    GiftRefilledToOldPlanDetailActivity.this.setResult(RESULT_OK, i);
                    finish();
                }
            }
        }

    };

    private void dismissProgress() {
        // isFinishing is checked here, so a closing screen keeps its dialog until onDestroy, which
        // dismisses it without that check.
        if (progressDialog2 != null && progressDialog2.isShowing() && !this.isFinishing()) {
            progressDialog2.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_gift_refill_to_old_plan_detail);
        bindViews();
        registerListeners();

        readExtras();
    }

    private void bindViews() {
        phoneNameView = (TextView) findViewById(R.id.choose_old_plan_to_refill_phone_name);
        phoneNumberView = (TextView) findViewById(R.id.choose_old_plan_to_refill_phone_number);

        oldPlanNameView = (TextView) findViewById(R.id.old_plan_name);
        minsView = (TextView) findViewById(R.id.tv_mins);
        smsView = (TextView) findViewById(R.id.tv_sms);
        daysView = (TextView) findViewById(R.id.tv_days);

        newPlanNameView = (TextView) findViewById(R.id.fill_plan_name);
        remainMinsView = (TextView) findViewById(R.id.tv_remain_mins);
        remainSmsView = (TextView) findViewById(R.id.tv_remain_sms);
        remainDaysView = (TextView) findViewById(R.id.tv_remain_days);

        refillButton = (Button) findViewById(R.id.btn_refill_to_old_plan);

        progressDialog2 = new LoadingDialog(this);
    }

    private void registerListeners() {
        refillButton.setOnClickListener(this);
        // Registered in onCreate and unregistered in onDestroy, so a result broadcast is still
        // handled while the screen is paused.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.EXTEND_CALLPLAN");
        // From API 33 the RECEIVER_NOT_EXPORTED flag limits the receiver to broadcasts sent by
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
    }

    private void readExtras() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        // The gift id uses the key giftplanId and the old plan uses planId. Both arrive through
        // extras copied along from the first gift screen and the list screen.
        giftPlanId = getIntent().getLongExtra("giftplanId", 0);
        oldPlanId = getIntent().getLongExtra("planId", 0);
        Logger.log(TAG, "phone:" + phoneNumber + "， giftPlanid:" + giftPlanId + ", oldplanId:" + oldPlanId);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        refreshPlanInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called on every pause. jucore is assigned in onCreate, which always runs before any
        // pause.
        jucore.unRegistInstCallback();
    }

    @Override
    protected void onDestroy() {
        // Besides dismissing the dialog, the timers are cancelled so that a pending timeout cannot
        // post a dialog after the screen is gone.
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
        cancelTimers();
        // Pairs with the registration in registerListeners.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A click flagged by isRepeatClick(700) is dropped entirely, whether it is back or refill.
        if (!DoubleClickGuard.isRepeatClick(700)) {
            switch (view.getId()) {
                case R.id.iv_back:
                    finish();
                    break;

                case R.id.btn_refill_to_old_plan: {
                    if (AppDataManager.peekInstance().hasNetwork) {
                        // Any earlier timer is cancelled first. A cancelled java.util.Timer cannot
                        // schedule again, so a new one is built for each attempt.
                        cancelTimers();
                        timer = new Timer();
                        timeoutTask = new RefillTimeoutTask();
                        // The 10000 ms timeout starts before the request is sent. If no broadcast
                        // arrives in that time, the task shows the timeout dialog. The request
                        // itself is not withdrawn, so a later broadcast is still handled by
                        // resultReceiver.
                        timer.schedule(timeoutTask, 10000L);

                        progressDialog2.show();
                        // Not cancelable, so the user waits for either the broadcast or the
                        // timeout.
                        progressDialog2.setCancelable(false);

                        // The gift plan id is passed twice, around oldPlanId. The result comes
                        // back only through resultReceiver, not as a return value.
                        clientInstance.ExtendCallPlan(giftPlanId, 2, oldPlanId, giftPlanId);
                        Logger.log(TAG, "refill " + giftPlanId + " to " + oldPlanId);
                    } else {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setTitle(R.string.net_error_title);
                        messageDialog.setMessage(R.string.net_error2);
                        messageDialog.setSinglePositiveButton(R.string.ok, null);
                        messageDialog.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Cancels and clears the timer and its task independently, logging any exception instead of
     * rethrowing. Calling it when neither exists does nothing.
     */
    private void cancelTimers() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {
                Logger.log(TAG, "timer cancel:" + e.toString());
            }
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                Logger.log(TAG, "task cancel:" + e.toString());
            }
        }
    }

    /**
     * Fills the phone header and both plan columns from local tables. Each part is skipped when
     * its lookup returns null, leaving the layout's text in place.
     */
    private void refreshPlanInfo(){
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneNumber);
        if (phoneBean != null) {
            phoneNameView.setText(phoneBean.displayName);
            phoneNumberView.setText(phoneBean.formatLocalNumber());
        }
        Callplan oldPlan = PrivateNumberTableOperation.findCallplanById(oldPlanId);
        if (oldPlan != null) {
            Logger.log(TAG, "proid:" + oldPlan.productId + ", planid:" + oldPlan.planId);
            ProductCatalog productCatalog = new ProductCatalog();
            String oldPlanName = productCatalog.getPlanName(GiftRefilledToOldPlanDetailActivity.this, oldPlan.productId);
            oldPlanNameView.setText(oldPlanName);

            // Remaining minutes are the plan total less incoming and outgoing use. Example: 100 -
            // 40 - 59 = 1 takes the singular string and shows 1. 100 - 40 - 70 = -10 also takes it
            // and shows 0. The clamp only matters in that first branch.
            int minute = oldPlan.maxTotalMinutes - oldPlan.usedMinutesIn - oldPlan.usedMinutesOut;
            if (minute <= 1) {
                minsView.setText(getString(R.string.private_text_mins_single, (minute <= 0 ? 0 : minute)));
            } else {
                minsView.setText(getString(R.string.private_text_mins, (minute <= 0 ? 0 : minute)));
            }

            int sms = oldPlan.maxTotalTexts - oldPlan.usedTextsIn - oldPlan.usedTextsOut;
            // CM_AND_IAP_CALLINGPLAN_11 shows the unlimited text whatever the count. productId
            // must be non-null because equals is called on it.
            if (oldPlan.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                smsView.setText(R.string.private_unlimited_text);
            } else if (sms <= 1) {
                smsView.setText(getString(R.string.private_text_sms_single, (sms <= 0 ? 0 : sms)));
            } else {
                smsView.setText(getString(R.string.private_text_sms, (sms <= 0 ? 0 : sms)));
            }

            // Days for the old plan come from the phone's expireTime, not from the plan. A value
            // of 0 or less shows the expired text. Without a phone record the layout's text stays.
            if (phoneBean != null) {
                int days = DateUtil.millisToDays((long) phoneBean.expireTime);
                if (days <= 0) {
                    daysView.setText(R.string.private_phone_expired);
                } else {
                    daysView.setText(getString(R.string.private_text_valid_days, days));
                }
            }
        }
        Callplan giftPlan = PrivateNumberTableOperation.findCallplanById(giftPlanId);
        if (giftPlan != null) {
            Logger.log(TAG, "proid:" + giftPlan.productId + ", planid:" + giftPlan.planId);
            ProductCatalog productCatalog = new ProductCatalog();
            // The gift column uses getPlanTitle, while the old plan column uses getPlanName.
            String titleLanguageText = productCatalog.getPlanTitle(GiftRefilledToOldPlanDetailActivity.this, giftPlan.productId);
            newPlanNameView.setText(titleLanguageText);

            // Uses the same subtraction, clamp and singular/plural choice as the old plan.
            int minute = giftPlan.maxTotalMinutes - giftPlan.usedMinutesIn - giftPlan.usedMinutesOut;
            if (minute <= 1) {
                remainMinsView.setText(getString(R.string.private_text_mins_single, (minute <= 0 ? 0 : minute)));
            } else {
                remainMinsView.setText(getString(R.string.private_text_mins, (minute <= 0 ? 0 : minute)));
            }

            int sms = giftPlan.maxTotalTexts - giftPlan.usedTextsIn - giftPlan.usedTextsOut;
            if (giftPlan.productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {
                remainSmsView.setText(R.string.private_unlimited_text);
            } else if (sms <= 1) {
                remainSmsView.setText(getString(R.string.private_text_sms_single, (sms <= 0 ? 0 : sms)));
            } else {
                remainSmsView.setText(getString(R.string.private_text_sms, (sms <= 0 ? 0 : sms)));
            }

            // Unlike the old plan, days come straight from the plan's expiration field, with no
            // phone lookup. Zero or less shows the expired text.
            int days = giftPlan.expiration;
            if (days <= 0) {
                remainDaysView.setText(R.string.private_phone_expired);
            } else {
                remainDaysView.setText(getString(R.string.private_text_valid_days, days));
            }
        }
    }

    /**
     * Runs once on the Timer's background thread, ten seconds after a refill click, unless
     * cancelTimers ran first.
     */
    class RefillTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // The loading dialog is dismissed from the Timer thread; only the timeout dialog is
            // posted to the UI thread.
            if (progressDialog2 != null && progressDialog2.isShowing() && !GiftRefilledToOldPlanDetailActivity.this.isFinishing()) {
                progressDialog2.dismiss();
            }
            Logger.log(TAG, "task time out");
            showTimeoutDialog();
        }

    }

    /**
     * Posts to the UI thread because it is called from the Timer's background thread.
     */
    private void showTimeoutDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MessageDialog messageDialog = new MessageDialog(GiftRefilledToOldPlanDetailActivity.this);
                messageDialog.setTitle(R.string.timeout_title);
                messageDialog.setMessage(R.string.timeout_content);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
            }
        });
    }

}
