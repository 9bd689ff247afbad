/*
 * Second step of resetting or changing the master password: the user picks a security question,
 * types an answer, and the screen asks the server for secure info before opening
 * SetSuperPasswordActivity. onClick checks the answer and stores it with the question index in
 * AppDataManager. It then either pings and connects first (when connectState is 0) or calls
 * requestSecureInfo at once; a successful connect reaches handler as message 100000 and sends the
 * request. The server's reply comes back as a MODIFY_SUPERPASSWORD broadcast handled by
 * modifyReceiver, which either shows an error dialog or decodes the returned cookie into
 * AppDataManager fields. A forgot-answer path emails the saved question and starts the shared
 * AccountTimer.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.AccountTimer;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.purchase.billing.Base64Encoder;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ReSetSuperPasswordSecondActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleTv, sendAnswerTv, forgetAnswerTv, questionTv, locationTipTv, nextStepView, alertTitleTv, forgetAnswerTipTv;
    private EditText answerEditText;
    private RelativeLayout locationLayout, sendAnswerLayout, chooseLayout;
    private String[] securityQuestions;
    private Jucore jucore;
    private IClientInstance clientInstance;
    private String fromAction;
    private KexinApp app6;
    private String questionIndex;
    private LoadingDialog loadingDialog = null;
    private AppDataManager appDataManager = null;
    private String gpsHint;

    private boolean loaded = false;
    private LocationManager locationManager;
    private String userAccount = "";
    private AccountTimer secureManager;
    /**
     * These five constants are the codes showErrorDialog switches on; modifyReceiver maps the
     * server codes 80854, 80861, 80851, 80852 and 80865 onto them, while showErrorDialog also
     * takes the literal codes 5, 6 and 9 for network and location problems.
     */
    private final int errorEmailNotFound = 0;
    private final int errorQasNotSet = 1;
    private final int errorWrongAnswer = 2;
    private final int errorWrongAnswerAgain = 3;
    private final int errorLoginLocked = 4;
    private final int errorNetworkRetry = 3;

    /**
     * Set only when the answer was submitted while no connection was up; the first successful
     * connect indication then sends the request once and clears the flag, so later reconnects do
     * not send it again.
     */
    private boolean waitingForConnect = false;
    /**
     * Counts ping failures over the whole life of the screen; handlePingFailure offers a retry for
     * the first two and shows the final network error from the third on.
     */
    private int pingFailCount = 0;

    /**
     * Main-thread handler that is given to AccountTimer in onResume and also posted to by the
     * location listener; it dispatches on msg.what.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 5 closes the loading dialog once a location fix has arrived.
                case 5:
                    dismissLoading();
                    break;
                // Message 100000 carries a ClientConnectedIndication under the "connect" key; only
                // a result of 0 counts as connected.
                case 100000:
                    ClientConnectedIndication connectInd = (ClientConnectedIndication) msg
                            .getData().getSerializable("connect");
                    if (connectInd.result == 0 && waitingForConnect) {
                        waitingForConnect = false;
                        requestSecureInfo();
                    }
                    break;
                case 50:
                    // Message 50 re-enables the send-answer row and restores its normal label and
                    // blue color.
                    sendAnswerLayout.setEnabled(true);
                    sendAnswerTv.setText(ReSetSuperPasswordSecondActivity.this.getString(R.string.Key_6131_send_secret_question));
                    sendAnswerTv.setTextColor(ReSetSuperPasswordSecondActivity.this.getResources().getColor(R.color.contact_text_color_blue));

                    break;
                case 60:
                    // Message 60 disables the row, formats arg1 into the resend label and greys it
                    // out; for example an arg1 of 30 is passed as the string "30".
                    sendAnswerLayout.setEnabled(false);
                    sendAnswerTv.setText(getString(R.string.Key_6132_send_secret_question_again, msg.arg1 + ""));
                    sendAnswerTv.setTextColor(ReSetSuperPasswordSecondActivity.this.getResources().getColor(R.color.contact_text_color_light_gray));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_super_password_second_step);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is a shared instance, so handing it this activity's handler on each resume
        // sends its messages to the screen now in front.
        secureManager = AccountTimer.getInstance();
        secureManager.setHandler(handler);
        // Registered here and unregistered in onPause, so server replies are only processed while
        // this screen is resumed.
        registerModifyReceiver();
    }

    private void initViews() {
        appDataManager = AppDataManager.getInstance(this);
        locationTipTv = (TextView) findViewById(R.id.reset_super_password_second_step_location_tip_tv);
        chooseLayout = (RelativeLayout) findViewById(R.id.choose_layout);
        chooseLayout.setOnClickListener(this);
        questionTv = (TextView) findViewById(R.id.label);
        answerEditText = (EditText) findViewById(R.id.set_super_password_answer_edit_text);
        titleTv = (TextView) findViewById(R.id.reset_super_password_first_step_title_textview);
        // The "from" extra picks the title: "modifypwd" means the user is changing the password,
        // and anything else, null included, is treated as the forgot-password path.
        fromAction = getIntent().getStringExtra("from");
        nextStepView = (TextView) findViewById(R.id.reset_super_password_seconde_step_next_step);
        nextStepView.setOnClickListener(this);
        locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
        locationLayout.setVisibility(View.GONE);
        if ("modifypwd".equals(fromAction)) {
            // Each title has a rewrite_ variant used when the super password is already active,
            // and on the forgot path also when appDataManager.newProcess is set.
            if (SuperPassword.isSuperPasswordActive()) {
                titleTv.setText(getString(R.string.rewrite_Key_5238_change_master_password));
            } else {
                titleTv.setText(getString(R.string.Key_5238_change_master_password));
            }

        } else {// forget password
            if (SuperPassword.isSuperPasswordActive() || appDataManager.newProcess) {
                titleTv.setText(getString(R.string.rewrite_Key_5283_forget_master_password));
            } else {
                titleTv.setText(getString(R.string.Key_5283_forget_master_password));
            }
        }
        gpsHint = getIntent().getStringExtra("gpshint");
        locationTipTv.setText(gpsHint);

        locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
        locationLayout.setVisibility(View.GONE);

        sendAnswerTv = (TextView) findViewById(R.id.tv_send_answer2email);
        sendAnswerLayout = (RelativeLayout) findViewById(R.id.send_answer2email_layout);
        sendAnswerLayout.setOnClickListener(this);

        forgetAnswerTv = (TextView) findViewById(R.id.tv_forget_answer);
        forgetAnswerTv.setVisibility(View.VISIBLE);
        forgetAnswerTv.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        alertTitleTv = (TextView) findViewById(R.id.reset_super_password_second_step_alert_title_tv);
        forgetAnswerTipTv = (TextView) findViewById(R.id.tv_forget_answer_tip);
    }

    private void initData() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        securityQuestions = getResources().getStringArray(R.array.security_question_array);
        userAccount = PhoneUtil.getLocalCountry(this).englishName;
        // Runs after initViews, so when the user came from the login warning this title replaces
        // the one chosen from fromAction.
        if (appDataManager.fromLoginWarning) {
            if (SuperPassword.isSuperPasswordActive()) {
                titleTv.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            } else {
                titleTv.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            }
        }
        // The answer field stays disabled until a question is chosen; the request-3 branch of
        // onActivityResult enables it.
        answerEditText.setEnabled(false);
        if (SuperPassword.isSuperPasswordActive() || appDataManager.newProcess) {
            alertTitleTv.setText(getString(R.string.rewrite_Key_5188_forget_master_password_note));
        } else {
            alertTitleTv.setText(getString(R.string.Key_5188_forget_master_password_note));
        }

        // The forgot-answer tip embeds the account email held by AppDataManager.
        forgetAnswerTipTv.setText(getString(R.string.Key_6916, appDataManager.email));
    }

    private void registerModifyReceiver() {
        IntentFilter pswFilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD");
        // Android 13 and later require an explicit export flag for receivers registered at run
        // time; older versions restrict senders by requiring
        // BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(modifyReceiver, pswFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(modifyReceiver, pswFilter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped so the request or the email is not sent twice.
        if (DoubleClickGuard.isFastDoubleClick())
            return;
        switch (v.getId()) {
            case R.id.reset_super_password_first_step_back_btn:
                finish();
                break;
            case R.id.reset_super_password_seconde_step_next_step:
                Logger.log("ReSetSuperPasswordSecondActivity", "On click reset_super_password_seconde_step_next_step next step");
                KeyboardUtil.hideKeyboard(ReSetSuperPasswordSecondActivity.this);
                // Answers are trimmed and lower-cased, so " Blue" and "blue" produce the same hash
                // in buildSecureQAs.
                String answer = answerEditText.getText().toString().trim();
                answer = answer.toLowerCase();
                int len = answer.length();
                // Length is checked first in characters, then in bytes, so short answers in
                // multibyte scripts can still pass. Example: two Chinese characters have length 2
                // but 6 bytes in UTF-8 and are accepted, while "abc" stays at 3 and is rejected.
                if (len < 4) {
                    len = answer.getBytes().length;
                }
                if (len < 4) {
                    Toast toast = Toast.makeText(ReSetSuperPasswordSecondActivity.this,
                            R.string.shape_psw_answer_too_short, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                app6 = (KexinApp) getApplication();
                // On the legacy path (super password not enabled and not the new process) the
                // request must carry the location, and a latitude of 0 is read as no fix yet, so
                // dialog 9 asks for the location instead.
                if (app6.latitude == 0 && !SuperPassword.isSuperPasswordEnabled() && !appDataManager.newProcess) {
                    showErrorDialog(9);
                    return;
                }
                // With connectState 0 the client must ping and connect first; the answer is stored
                // now and waitingForConnect lets the later connect indication send the request.
                // Otherwise the loading dialog is shown and the request goes out directly.
                if (isConnectionIdle()) {
                    appDataManager.securityAnswer = answer;
                    appDataManager.securityQuestionIndex = questionIndex;
                    waitingForConnect = true;
                    pingAndConnect();
                } else {
                    appDataManager.securityAnswer = answer;
                    appDataManager.securityQuestionIndex = questionIndex;
                    loadingDialog.show();
                    requestSecureInfo();
                }
                break;
            case R.id.choose_layout:
                Intent i = new Intent(ReSetSuperPasswordSecondActivity.this,
                        SelectSecurityQuestionActivity.class);
                // Passes the current question index to the picker, or -1 when none has been chosen
                // yet.
                i.putExtra("index", StringUtil.isEmpty(questionIndex) ? -1 : Integer.valueOf(questionIndex));
                startActivityForResult(i, 3);
                break;
            case R.id.tv_forget_answer:
                // Forgetting the answer swaps the link for the send-to-email row.
                sendAnswerLayout.setVisibility(View.VISIBLE);
                sendAnswerLayout.setEnabled(true);
                forgetAnswerTv.setVisibility(View.GONE);
                break;
            case R.id.send_answer2email_layout:
                // In the old process, when changing the password, the question is mailed through
                // the client's SendEmail to the bound-email setting; every other case uses
                // sendSecureQuestionEmail. savedQuestionIndex must be a valid index into
                // securityQuestions.
                if (!appDataManager.newProcess && "modifypwd".equals(fromAction)) {
                    Toast.makeText(
                            ReSetSuperPasswordSecondActivity.this,
                            R.string.Key_6131_send_secret_question,
                            Toast.LENGTH_SHORT).show();
                    String content = getString(R.string.send_email_secure_question, securityQuestions[appDataManager.savedQuestionIndex]);
                    String email = SettingDao.getSetting(
                            PreferenceKeys.bindedEmailKey,
                            ReSetSuperPasswordSecondActivity.this);
                    // AccountTimer.running is a static flag, so the timer starts only once even if
                    // the row is tapped again while it runs.
                    if (!AccountTimer.running) {
                        secureManager.start();
                        AccountTimer.running = true;
                    }
                    Jucore.getInstance().getClientInstance()
                            .SendEmail(0, 0, email,
                                    getString(R.string.send_email_secure_question_title),
                                    content, null, null, null);
                } else {
                    sendSecureQuestionEmail();
                }
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver modifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD".equals(intent.getAction())) {
                // Any reply ends the wait, so the loading dialog is closed before the code is
                // examined; -1 is used when no code is present and matches no case.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    case 80854:
                        showErrorDialog(errorEmailNotFound);
                        break;
                    case 80861:
                        showErrorDialog(errorQasNotSet);
                        break;
                    case 80851:
                        // 80851 is a wrong answer: the legacy path shows the wrong-fence dialog,
                        // while the other paths put the remaining tries from leftTryTimes (0 if
                        // absent) into the message.
                        if (!SuperPassword.isSuperPasswordEnabled() && !appDataManager.newProcess) {
                            showErrorDialog(errorWrongAnswer);
                        } else {
                            int leftTryTimes = intent.getIntExtra("leftTryTimes", 0);
                            MessageDialog d1 = new MessageDialog(
                                    ReSetSuperPasswordSecondActivity.this);
                            d1.setTitle(R.string.Key_5253_verification_failed);
                            String content = ReSetSuperPasswordSecondActivity.this.getString(R.string.Key_5294_wrong_answer)+ReSetSuperPasswordSecondActivity.this.getString(R.string.Key_5208_login_page_warning_1_content, leftTryTimes);
                            d1.setMessage(content);
                            d1.setSinglePositiveButton(R.string.ok, null);
                            d1.show();
                        }

                        break;
                    case 80852:
                        showErrorDialog(errorWrongAnswerAgain);
                        break;
                    case 80865:
                        showErrorDialog(errorLoginLocked);
                        break;

                    case 0:
                        // On success the cookie is a dot-separated string whose fields are picked
                        // by the ActivityHolder index constants; split takes a regex, hence the
                        // escaped dot. A null cookie or one with too few fields throws here.
                        String secureCookie = intent
                                .getStringExtra("extra_cookie");
                        String[] secureCookieArr = secureCookie.split("\\.");
                        appDataManager.cookieParts = secureCookieArr;
                        String spwd = secureCookieArr[ActivityHolder.cookiePasswordIndex];
                        String igm = secureCookieArr[ActivityHolder.cookieLocationFlagIndex];
                        // The password field is URL-safe Base64 without line breaks; once decoded
                        // it is AES-decrypted with KexinApp.encodedKeyData and becomes
                        // passwordToken below.
                        byte[] spwd1 = Base64.decode(spwd, Base64.URL_SAFE | Base64.NO_WRAP);
                        AesCipher ins = new AesCipher();
                        byte[] pwd2 = ins.decrypt(spwd1, KexinApp.encodedKeyData);
                        // A location flag of "100", or an empty one, means the reply carries no
                        // location; otherwise the lat and lng extras (default -1) replace the
                        // stored ones and feed the local key derivation below.
                        if (!StringUtil.isEmpty(igm) && !igm.equals("100")) {
                            int lat = intent.getIntExtra("extra_user_secure_cookie_lat", -1);
                            int lng = intent.getIntExtra("extra_user_secure_cookie_lng", -1);

                            appDataManager.longitude = lng;
                            appDataManager.latitude = lat;
                        }

                        String passwordToken = new String(pwd2);
                        appDataManager.passwordToken = passwordToken;
                        String algVersion = secureCookieArr[ActivityHolder.cookieVersionIndex];
                        appDataManager.algorithmVersion = algVersion;
                        LocalKeyManager localKeyManager = new LocalKeyManager();
                        // Only "version2" cookies carry a device token and an encrypted local
                        // database key.
                        if ("version2".equals(algVersion)) {
                            String localDeviceToken = secureCookieArr[ActivityHolder.cookieDeviceTokenIndex];
                            //generate localDbKey
                            byte[] localDbKey = null;
                            // The key input joins email, latitude, longitude, question index and
                            // answer with underscores and then takes the MD5, so a different
                            // question, answer or location gives a different key. Example: lat
                            // 50000, lng 100000, index 2 and answer blue give
                            // "<email>_50000_100000_2_blue" before hashing.
                            if (!StringUtil.isEmpty(igm) && !igm.equals("100")) {
                                //get local Key
                                String latLngInfo = appDataManager.email + "_" + appDataManager.latitude + "_" + appDataManager.longitude + "_" + appDataManager.securityQuestionIndex + "_" + appDataManager.securityAnswer;
                                latLngInfo = clientInstance.MD5Digest(latLngInfo);
                                appDataManager.localKeyHash = latLngInfo;
                                // The salt is the device token followed by
                                // appDataManager.saltSuffix, the iteration count comes from
                                // AppDataManager, and 256 asks for a 256-bit key, which then
                                // decrypts the cookie's local key field.
                                byte[] localKey = localKeyManager.deriveKey(latLngInfo, (localDeviceToken + appDataManager.saltSuffix).getBytes(), appDataManager.keyIterationCount, 256);
                                String encodeLocalDbKey = secureCookieArr[ActivityHolder.cookieLocalKeyIndex];
                                byte[] encodeLocalDbKeyByte = Base64.decode(encodeLocalDbKey, Base64.URL_SAFE | Base64.NO_WRAP);
                                AesCipher aesCipher = new AesCipher();
                                localDbKey = aesCipher.decryptWithPadFallback(encodeLocalDbKeyByte, localKey);
                            }

                            // With no location, or when decryption yields null, a fresh 128-bit
                            // key is generated, so localDbKey is never null once this branch ends.
                            if (null == localDbKey) {
                                localDbKey = new AesKeyManager().generateAes128Key();
                            }
                            appDataManager.localDbKey = localDbKey;

                            appDataManager.localDeviceToken = localDeviceToken;
                        }


                        long userId = intent.getLongExtra("extra_user_id", -1);

                        String userSpaceUrl = intent.getStringExtra("extra_user_space_url");
                        Logger.log("ReSetSuperPasswordSecondActivity","get secure info spaceUrl:"+userSpaceUrl);
                        // The cloud space URL is saved only when the broadcast includes one, so a
                        // missing extra keeps the earlier setting.
                        if(userSpaceUrl != null) {
                        	SettingDao.saveSetting(
                        			StorageConstants.cloudSpaceUrlKey, userSpaceUrl,
                        			ReSetSuperPasswordSecondActivity.this);
                        }
                        appDataManager.userId = userId;
                        Logger.log("secureCookie", "secure cookie received");
                        appDataManager.passwordToken = passwordToken;
                        // Request 2: when the new password is set, onActivityResult finishes this
                        // screen with RESULT_OK.
                        Intent intent1 = new Intent(
                                ReSetSuperPasswordSecondActivity.this,
                                SetSuperPasswordActivity.class);
                        intent1.putExtra("from", "forgetpwd");
                        startActivityForResult(intent1, 2);
                        Logger.log("passwordToken", "password token set");
                        AnalyticsReporter.sendEvent(ReSetSuperPasswordSecondActivity.this, "bind email", "重新设置密码", null, 0);
                        break;
                }
            }
        }
    };

    /**
     * Builds the request from AppDataManager's email, the stored question and answer, and the
     * app's location grid values; the reply arrives as the MODIFY_SUPERPASSWORD broadcast. The
     * email travels only as an MD5 digest.
     */
    private void requestSecureInfo() {
        KexinApp application = (KexinApp) getApplication();
        AppDataManager app3 = AppDataManager.peekInstance();
        String emailMd5 = clientInstance.MD5Digest(app3.email);

        String latitude = String.valueOf(application.latitude);
        String longitude = String.valueOf(application.longitude);
        String secureQAs = buildSecureQAs();
        long userId = clientInstance.GetUserID();
        // A client user ID of 0 falls back to the ID kept in AppDataManager.
        if (userId == 0) {
            userId = app3.userId;
        }

        // call API
        if (!SuperPassword.isSuperPasswordEnabled() && !app3.newProcess) {
            Logger.log("GetSecureteCookieInfo", "emailMd5:" + emailMd5
                    + " latitude:" + latitude + " longitude:" + longitude
                    + " secureQAs:" + secureQAs + " userId:" + userId);
            // The legacy call also sends the location grid values, which is why onClick demands a
            // non-zero latitude on this path.
            clientInstance.GetSuperPasswordSecureInfo(0, 8, emailMd5, latitude,
                    longitude, secureQAs, userId);
        } else {
            Logger.log("GetSecureteCookieInfo", "new process");
            // The new-process request carries no location; its parameters form a query-style
            // string starting with "&" and are passed with the operation name getSecureInfo and
            // apiVersion 1.
            String jsonString = "&emailMd5=" + emailMd5 + "&secureQAs=" + secureQAs + "&apiVersion=" + "1";
            clientInstance.CommonRestCall(0, 30, jsonString, "getSecureInfo", userId);
        }
    }

    /**
     * Wraps one object in a JSON array, where q is the MD5 of the MD5 of the question index and a
     * is the same for the answer. Example: index "2" and answer "blue" give
     * [{"q":md5(md5("2")),"a":md5(md5("blue"))}]. Any exception leaves the result null.
     */
    private String buildSecureQAs() {
        AppDataManager app3 = AppDataManager.peekInstance();
        String secureQAs = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("q", clientInstance.MD5Digest(clientInstance
                    .MD5Digest(app3.securityQuestionIndex)));
            jo.put("a", clientInstance.MD5Digest(clientInstance
                    .MD5Digest(app3.securityAnswer)));
            List<JSONObject> jsList = new ArrayList<JSONObject>();
            jsList.add(jo);
            JSONArray ja = new JSONArray();
            ja.addAll(jsList);
            secureQAs = ja.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secureQAs;
    }

    /**
     * Codes 2 and 3 show the same wrong-fence dialog; 5 runs retryPing from its OK button, 6 is
     * the final network error with OK and report buttons, 9 asks for the location, and unknown
     * codes show nothing.
     */
    protected void showErrorDialog(int errorCode) {
        MessageDialog d;
        switch (errorCode) {
            case errorEmailNotFound:
                d = new MessageDialog(this);
                d.setTitle(R.string.warning);
                d.setMessage("Email not found");
                d.setSinglePositiveButton(R.string.ok, null);
                d.show();
                break;
            case errorQasNotSet:
                d = new MessageDialog(this);
                d.setTitle(R.string.warning);
                d.setMessage("supper password qas not set");
                d.setSinglePositiveButton(R.string.ok, null);
                d.show();
                break;
            case errorWrongAnswer:
                d = new MessageDialog(this);
                d.setTitle(R.string.Key_5253_verification_failed);
                d.setMessage(getString(R.string.Key_5252_wrong_fence));
                d.setSinglePositiveButton(R.string.ok, null);
                d.show();
                break;
            case errorWrongAnswerAgain:
                d = new MessageDialog(this);
                d.setTitle(R.string.Key_5253_verification_failed);
                d.setMessage(getString(R.string.Key_5252_wrong_fence));
                d.setSinglePositiveButton(R.string.ok, null);
                d.show();
                break;
            case errorLoginLocked:
                d = new MessageDialog(this);
                d.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                d.setMessage(getString(
                        R.string.Key_5106_master_password_login_box_warning_3_content, "24"));
                d.setSinglePositiveButton(R.string.cancel, null);
                d.show();
                break;
            case 5:// retry
                MessageDialog d5 = new MessageDialog(this);
                d5.setTitle(R.string.net_error_title2);
                d5.setMessage(R.string.net_error2);
                d5.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryPing();
                    }
                });
                d5.show();
                break;
            case 6:
                d = new MessageDialog(this);
                d.setTitle(R.string.net_error_title2);
                d.setMessage(R.string.net_error3);
                d.setNegativeButton(R.string.ok, null);
                d.setPositiveButton(R.string.report, null);
                d.show();
                break;
            case 9:// get location long lat
                d = new MessageDialog(this);
                d.setTitle(R.string.warning);
                d.setMessage(R.string.Key_5291_get_location);
                d.setSinglePositiveButton(R.string.ok, null);
                d.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog, stops location updates when a manager is set, and stops the shared
        // timer only while it is running, all before the superclass teardown.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (locationManager != null) {
            // removeUpdates() stops the location manager from receiving
            // updates
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        if (secureManager != null && AccountTimer.running) {
            secureManager.stop();
            secureManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (requestCode == 2) {
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case 2:
                // Result of SetSuperPasswordActivity: on RESULT_OK this screen passes OK back to
                // its own caller and closes.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case 3:
                // Question picker result: a non-empty question replaces the label, clears any
                // earlier answer, enables the field and stores the index as a string, where a
                // missing index extra becomes "-1".
                if (intent != null && resultCode == RESULT_OK) {
                    String question = intent.getStringExtra("question");
                    if (!StringUtil.isEmpty(question)) {
                        questionTv.setText(question);
                        answerEditText.setText("");
                        if (!answerEditText.isEnabled()) {
                            answerEditText.setEnabled(true);
                        }
                        questionIndex = "" + intent.getIntExtra("index", -1);
                    }
                }
                break;
        }
    }

    /**
     * One-shot listener: after the first fix it removes itself from the manager.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the network
            // location provider.
            if (location != null && locationManager != null) {
                // removeUpdates() stops the location manager from receiving
                // updates
                locationManager.removeUpdates(locationListener);
            }
            if (location != null) {
                Logger.log("googleLocation","Location changed : Lat: " + location.getLatitude() + " Lng: "
                        + location.getLongitude());
                KexinApp application = (KexinApp) getApplication();
                // Coordinates are shifted into non-negative ranges and counted in 0.0018-degree
                // steps, rounded up. Example: latitude 31.2 gives 121.2 / 0.0018, about 67333.3,
                // stored as 67334; longitude 0 gives 180 / 0.0018 = 100000.
                application.latitude = Math.ceil((location.getLatitude() + 90) / 0.0018);
                application.longitude = Math.ceil((location.getLongitude() + 180) / 0.0018);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // Pending message 5 is removed first so only one dismiss is ever queued.
                    if (handler.hasMessages(5)) {
                        handler.removeMessages(5);
                    }
                    handler.sendEmptyMessage(5);
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            // Provider status changes are only printed to standard output.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    System.out.println("Network location out of service\n");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    System.out.println("Network location temporarily unavailable\n");
                    break;
                case LocationProvider.AVAILABLE:
                    System.out.println("Network location available again\n");
                    break;
            }
        }
    };

    private void dismissLoading() {
        // Also drops any queued message 5 so it cannot close a loading dialog shown later.
        if (handler != null && handler.hasMessages(5)) {
            handler.removeMessages(5);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private boolean isConnectionIdle() {
    	// Only connectState 0 makes onClick ping first; pingAndConnect and retryPing set 3 while
    	// pinging, 1 after a good ping, 0 on error -1 or -2, and handlePingFailure sets 4 after
    	// repeated failures.
    	return appDataManager.connectState==0?true:false;
    }

    private void pingAndConnect() {
        AppDataManager.peekInstance().connectState = 3;
        // Ping takes 12000 and returns the best server and port; only error 0 leads to Connect,
        // whose outcome arrives later as handler message 100000. Error codes other than 0, -1 and
        // -2 leave connectState at 3.
        PingRespond pingRespond = clientInstance.Ping(12000);
        if (pingRespond.errorCode == 0) {
            AppDataManager.peekInstance().connectState = 1;
            clientInstance.Connect(pingRespond.bestServerPing,
                    pingRespond.nPort);
        } else if (pingRespond.errorCode == -1
                || pingRespond.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            handlePingFailure();
        }
    }

    private void handlePingFailure() {
        // Nothing is shown once the screen is finishing. Example: failures one and two show dialog
        // 5 with a retry, while the third shows dialog 6 and sets connectState to 4.
        if (!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            pingFailCount++;
            if (pingFailCount <= 2) {
                showErrorDialog(5);
            } else {
                AppDataManager.peekInstance().connectState = 4;
                showErrorDialog(6);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered; the exception is ignored
        // so onPause cannot fail on it.
        try {
            unregisterReceiver(modifyReceiver);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called from dialog 5's OK button; unlike pingAndConnect it shows the loading dialog and
     * passes 10000. waitingForConnect is still set from the original tap, so a successful connect
     * still sends requestSecureInfo.
     */
    private void retryPing() {
        loadingDialog.show();
        AppDataManager.peekInstance().connectState = 3;
        PingRespond pr = clientInstance.Ping(10000);
        if (pr.errorCode == 0) {
            clientInstance.Connect(pr.bestServerPing, pr.nPort);
            AppDataManager.peekInstance().connectState = 1;
        } else if (pr.errorCode == -1 || pr.errorCode == -2) {
            AppDataManager.peekInstance().connectState = 0;
            handlePingFailure();
        }
    }

    /**
     * Sends the saved question to the account email over HTTP instead of the client connection.
     * The message JSON is encrypted with the embedded public key, then Base64- and URL-encoded,
     * because Base64 output can hold +, / and =, which would break the query string.
     */
    private void sendSecureQuestionEmail() {
        AnalyticsReporter.sendEvent(this, "bind email", "忘记安全问题请求", null, 0);
        String email = appDataManager.email;
        // Uses org.json here, unlike the json-simple types used in buildSecureQAs.
        org.json.JSONObject emailMsg = new org.json.JSONObject();
        try {
            String emailTag = "json";
            emailMsg.put("Email", email);
            emailMsg.put("Title",this.getString(R.string.send_email_secure_question_title));
            emailMsg.put("Content",
                    this.getString(R.string.send_email_secure_question, securityQuestions[appDataManager.savedQuestionIndex]));
            emailMsg.put("EmailMd5", clientInstance.MD5Digest(email));

            String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0mroqtwyYtjiM4xlGw9fCwSwMyBBWdNOcpxPBUSSA+njcUVmqN7CgQ/trC/dmp3Suvj5rf8358b1phX281OUuAB4KzR0R4fJZocL8WVljT0LcEJD8HulpihUOeLHodGoTJA5IAZG5L6R4K+cF5OpUPjPugEoo+lTeRRb4ygLBtQIDAQAB";
            String emlMsg = Base64Encoder.encodeBase64(
                    Base64Encoder.encryptWithPublicKey(emailMsg.toString().getBytes(), key));
            emlMsg = URLEncoder.encode(emlMsg, "utf-8");
            String deviceId = clientInstance.GetDeviceID("", 0);
            // TraceCode is fixed at 111, and deviceId comes from the client instance.
            final String paramsPair = emailTag + "=" + emlMsg + "&deviceId=" + deviceId + "&TraceCode=111";
            Toast.makeText(this, R.string.Key_6131_send_secret_question, Toast.LENGTH_SHORT).show();

            // The same single-start guard as in onClick.
            if (!AccountTimer.running) {
                secureManager.start();
                AccountTimer.running = true;
            }
            // The request runs on its own thread because Android forbids network access on the
            // main thread; the response is only logged and reported to analytics, and the screen
            // is not updated.
            Thread thread_curl = new Thread(new Runnable() {
                public void run() {

                    String url = "Https://mail-service.example/sendEmail?" + paramsPair;
                    HttpGet httpRequest = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();

                    HttpResponse httpResponse;
                    try {
                        httpResponse = httpClient.execute(httpRequest);
                        Logger.log("open http", "resCode = " + httpResponse.getStatusLine().getStatusCode());
                        String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                        Logger.log("open http", "result = " + result);
                        AnalyticsReporter.sendEvent(ReSetSuperPasswordSecondActivity.this, "bind email", "忘记安全问题请求返回成功", null, 0);
                    } catch (Throwable e) {
                        Logger.log("open http", "failed with exception! " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            thread_curl.start();
        } catch (Exception e) {
        }
    }
}
