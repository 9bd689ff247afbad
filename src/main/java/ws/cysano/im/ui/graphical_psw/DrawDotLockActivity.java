/*
 * Shows the dot-pattern unlock screen, animates the dots in, and tells the caller through
 * setResult whether the pattern was entered correctly. GrapicalTouchView reports each finished
 * attempt through onInputRight or onInputWrong. On success the screen either plays a door-opening
 * animation, driven by the handler, or finishes at once. A forgot-password path either asks for
 * the master password or opens ForgetGraphicalPasswordActivity. A master password is hashed and
 * sent through clientInstance.VeryfyEmailAccount, and the outcome comes back as a broadcast to
 * resultReceiver, which is registered only between onResume and onPause.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Unlock screen that asks for the graphical (dot pattern) password.
 */
public class DrawDotLockActivity extends BaseActivity implements View.OnClickListener,
    GrapicalTouchView.InputOverListen {
    Button backButton;
    TextView midTextView;
    TextView bottomTextView;
    /* animation related view */
    RelativeLayout leftPanel; // left door panel
    ImageView leftEdge; // left edge of left door panel
    ImageView leftLock; // left door lock image
    RelativeLayout rightPanel; // right door panel
    ImageView rightEdge; // right edge of right door panel
    ImageView rightLock; // right door lock image
    /**
     * Shown while a master password check is pending; resultReceiver dismisses it when the
     * verification broadcast arrives.
     */
    private LoadingDialog progressDialog;
    GrapicalTouchView touchView;
    RelativeLayout dotPanel;
    /**
     * Read in loadSettings; chooses whether the bottom text opens the master password dialog or
     * ForgetGraphicalPasswordActivity.
     */
    private boolean hasSuperPassword = false;
    /**
     * Bound-email setting; verifyPassword sends its MD5 digest together with the password hash.
     */
    private String savedKey;
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Text last confirmed in the master password dialog, stored even when empty; resultReceiver
     * hands it to SecureStorageHelper.saveRecord after a failed check.
     */
    private String pendingPassword;
    private String userName;
    /**
     * Fifth element of the AccountStore dot-lock info; stays null when AccountStore returns no
     * record, and is reread on every onResume.
     */
    private String accountEmail = null;

    public String getAccountEmail(){
        return accountEmail;
    }

    /**
     * Set from the need_open_door extra, default true. When true, a correct pattern plays the door
     * animation and a verified master password opens CreateDotLockActivity; when false, both
     * finish straight away with input_correct true.
     */
    private boolean needOpenDoor = true; // whether need to show the animation

    /**
     * Index 8 holds the dot5 view, so indices 0 to 7 line up with the eight animations in
     * playDotAnimation.
     */
    private ImageView[] dotViews = new ImageView[9];

    /**
     * Request code shared by ForgetGraphicalPasswordActivity and CreateDotLockActivity, so
     * onActivityResult handles both alike. The master password reset uses request code 2, which
     * onActivityResult does not handle.
     */
    private final int startCode = 1;
    private boolean unlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.graphic_password_layout);

        // Views must exist before the handler message fires, because playDotAnimation touches
        // dotViews and touchView.
        initViews();
        loadSettings();
        // Starts the dot animation 200 ms after creation; touch input is enabled only when that
        // animation ends.
        handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Loads settings for this view.
     * There are two types:
     * a. the unlock(logic), whether a master password exists, the account info, etc;
     * b. the animation, whether show the open animation.
     */
    private void loadSettings() {
        // unlock settings
        Intent intent = getIntent();
        // May be null; accountEmail is only read from index 4 when a record exists.
        String [] accountInfo=AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);

        hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey,this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        savedKey = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,this);
        if(accountInfo!=null){
            accountEmail=accountInfo[4];
        }
        // animation settings

        needOpenDoor = intent.getBooleanExtra("need_open_door", true);

    }

    /**
     * Finds the views and registers the dot views with the touch view.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        progressDialog= new LoadingDialog(this);

        touchView = (GrapicalTouchView) findViewById(R.id.touch_view);
        // Makes this activity receive onInputRight and onInputWrong.
        touchView.setInputOverListener(this);
        touchView.setContext(this);
        dotPanel = (RelativeLayout) findViewById(R.id.dot_panel);
        midTextView = (TextView) findViewById(R.id.mid_textview);
        bottomTextView = (TextView) findViewById(R.id.bottom_textview);
        bottomTextView.setOnClickListener(this);
        // Array order skips dot5 and puts it last, at index 8: ids dot1 to dot4 fill indices 0 to
        // 3, and dot6 to dot9 fill indices 4 to 7.
        dotViews[0] = (ImageView) findViewById(R.id.dot1);
        dotViews[1] = (ImageView) findViewById(R.id.dot2);
        dotViews[2] = (ImageView) findViewById(R.id.dot3);
        dotViews[3] = (ImageView) findViewById(R.id.dot4);
        dotViews[4] = (ImageView) findViewById(R.id.dot6);
        dotViews[5] = (ImageView) findViewById(R.id.dot7);
        dotViews[6] = (ImageView) findViewById(R.id.dot8);
        dotViews[7] = (ImageView) findViewById(R.id.dot9);
        dotViews[8] = (ImageView) findViewById(R.id.dot5);

        leftPanel = (RelativeLayout) findViewById(R.id.left_panel);
        leftEdge = (ImageView) findViewById(R.id.panel_left_edge);
        leftLock = (ImageView) findViewById(R.id.panel_left_lock);
        rightPanel = (RelativeLayout) findViewById(R.id.right_panel);
        rightEdge = (ImageView) findViewById(R.id.panel_right_edge);
        rightLock = (ImageView) findViewById(R.id.panel_right_lock);

        // All nine views are registered in array order, so dot5 is added to touchView last.
        for(int i = 0; i < 9; i++){
            touchView.addKeyView(dotViews[i]);
        }
    }

    /**
     * No-op animation listener; subclasses override the callbacks they need.
     *
     * @see Animation.AnimationListener
     */
    class EmptyAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }
    }

    /**
     * Message 1: playDotAnimation, show the dots one by one.
     * Message 2: playDoorAnimation, show the open door animation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 is sent from onCreate and what 2 from onInputRight, each with a 200 ms delay;
            // any other code is ignored.
            switch (msg.what) {
                case 1:
                    playDotAnimation();
                    break;
                case 2:
                    playDoorAnimation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Display the dots one by one; touch input is enabled when the last one ends.
     */
    final void playDotAnimation() {
        // Eight animations for indices 0 to 7; dot5 at index 8 has none.
        Animation[]dotAnimations=new Animation[]{
                AnimationUtils.loadAnimation(this, R.anim.dot1_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot2_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot3_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot4_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot6_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot7_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot8_anim),
                AnimationUtils.loadAnimation(this, R.anim.dot9_anim),
        };

        // dot5 appears at once, without an animation, while the others animate in.
        dotViews[8].setVisibility(View.VISIBLE);
        // Only the animation of dotViews[7] carries a listener, so touch input opens when that
        // animation ends, whatever the timing of the others.
        dotAnimations[7].setAnimationListener(new EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                touchView.setTouchEnable(true);
            }
        });

        for (int i = 0; i < 8; i++) {
            dotViews[i].setVisibility(View.VISIBLE);
            dotViews[i].startAnimation(dotAnimations[i]);
        }
    }

    /**
     * Play the door opening animation.
     */
    final void playDoorAnimation() {
        Animation leftDoorAnim = AnimationUtils.loadAnimation(this, R.anim.open_left_door);
        // When the left door starts opening it hides the pattern screen and shows the door edge
        // and lock; when it ends it removes the left panel.
        leftDoorAnim.setAnimationListener(new EmptyAnimationListener() {
            public void onAnimationStart(Animation animation) {
                // hide old panel
                backButton.setVisibility(View.GONE);
                midTextView.setVisibility(View.GONE);
                bottomTextView.setVisibility(View.GONE);
                dotPanel.setVisibility(View.GONE);
                touchView.setVisibility(View.GONE);
                // show new panel
                leftEdge.setVisibility(View.VISIBLE);
                leftLock.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                leftPanel.setVisibility(View.GONE);
            }
        });

        Animation rightDoorAnim = AnimationUtils.loadAnimation(this, R.anim.open_right_door);
        rightDoorAnim.setAnimationListener(new EmptyAnimationListener() {
            public void onAnimationStart(Animation animation) {
                // show new panel
                rightEdge.setVisibility(View.VISIBLE);
                rightLock.setVisibility(View.VISIBLE);
            }

            // The result and finish() hang on the right door's end only. The caller gets
            // input_correct true after that animation, not after the left one.
            public void onAnimationEnd(Animation animation) {
                rightPanel.setVisibility(View.GONE);

                Intent result_intent = new Intent();
                result_intent.putExtra("input_correct", true);
                setResult(RESULT_OK, result_intent);

                finish();
            }
        });
        // Both doors start in the same frame; each listener reacts only to its own animation.
        leftPanel.startAnimation(leftDoorAnim);
        rightPanel.startAnimation(rightDoorAnim);
    }

    protected void onResume() {
        super.onResume();

        // The filter lists only the master password verification action that resultReceiver
        // answers after verifyPassword.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        // From API 33 the receiver is marked not exported with a flag; older versions restrict
        // senders with the app's permission string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }

        // Refreshes accountEmail each time the screen returns, so values changed by other screens
        // are picked up.
        String [] accountInfo=AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), this);
        if(accountInfo!=null){
            accountEmail=accountInfo[4];
        }
    }

    public void onClick(View v) {
        // A second tap in quick succession is dropped, so the broadcast, dialog or activity start
        // fires once.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_btn:
                // Back tells the rest of the app, through a package-limited ACTION_PIN broadcast,
                // that the pattern was abandoned, then finishes with RESULT_CANCELED.
                Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
                String packageName=AppDataManager.peekInstance().getContext().getPackageName();
                intent.setPackage(packageName);
                sendBroadcast(intent);
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.bottom_textview:
                // With a master password set, recovery goes through the dialog; otherwise it opens
                // the forget-pattern screen, whose result comes back under startCode.
                if(hasSuperPassword){
                    showForgetPasswordDialog(5);
                }else{
                    Intent intentStartResetPassword = new Intent(DrawDotLockActivity.this, ForgetGraphicalPasswordActivity.class);
                    DrawDotLockActivity.this.startActivityForResult(intentStartResetPassword,startCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing if the activity is finishing; only type 5 builds a dialog, and any other value
     * shows nothing.
     */
    protected void showForgetPasswordDialog(int type) {
        if (!isFinishing()) {
            switch (type) {
                case 5:
                    final MessageDialog dialog = new MessageDialog(this);
                    // Title and underlined message come from different string resources, depending
                    // on SuperPassword.isSuperPasswordActive.
                    if (SuperPassword.isSuperPasswordActive()) {
                        dialog.setTitleSpanned(Html
                                .fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                        dialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                    } else {
                        dialog.setTitleSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                        dialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
                    }

                    final EditText text = dialog.showPasswordEditText();
                    // Tapping the message area opens ReSetSuperPasswordFirstActivity with request
                    // code 2 and closes the dialog.
                    dialog.messageLayout.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(DrawDotLockActivity.this, ReSetSuperPasswordFirstActivity.class);
                            intent.putExtra("from", "resetpwd");
                            DrawDotLockActivity.this.startActivityForResult(intent, 2);
                            dialog.dismiss();
                        }
                    });
                    // The dialog cannot be dismissed by back or an outside tap, only by its
                    // buttons or the message link.
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Verify password
                            String password_tmp = text.getText().toString();
                            pendingPassword = password_tmp;

                            // Empty input leaves the dialog open with no feedback. Otherwise the
                            // progress dialog shows and the check runs asynchronously; its result
                            // arrives in resultReceiver.
                            if (!StringUtil.isEmpty(pendingPassword)) {
                                progressDialog.show();
                                verifyPassword(password_tmp);
                                dialog.dismiss();
                            }
                        }
                    });

                    dialog.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    break;
            }
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( "ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())){
                if(!intent.getBooleanExtra("input_correct", false)){
                    DrawDotLockActivity.this.finish();
                }
            }
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                Bundle bundle = new Bundle();
                if ((progressDialog!=null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A missing errCode reads as -1 and falls through to default, doing nothing beyond
                // dismissing the progress dialog.
                switch (intent.getIntExtra("errCode", -1)) {
                    case 80853: // wrong master password, tries left
                        bundle.putInt("superpasswordTryLoginleftTimes", intent
                                .getIntExtra("extra_left_time", -1));
                        // Example: 4 tries left shows dialog type 7 and 2 tries left shows type 8.
                        // 0 tries, or a missing extra read as -1, shows no dialog, but the failed
                        // record is still saved.
                        if (intent.getIntExtra("extra_left_time", -1) >= 3) {
                            MasterPasswordDialogs.showLoginError(7,DrawDotLockActivity.this,bundle);
                        } else if (intent.getIntExtra("extra_left_time", -1) >= 1) {
                            MasterPasswordDialogs.showLoginError(8,DrawDotLockActivity.this,bundle);
                        }
                        SecureStorageHelper.saveRecord(false,pendingPassword,"super",DrawDotLockActivity.this, userName);
                        break;
                    case 80866: // master password login locked for some time
                        // Divides by 3600 and rounds up. Example: 5400 gives ceil(1.5) = 2; a
                        // missing extra of -1 gives 0.
                        bundle.putInt("leftSuperpasswordLoginHours", (int) Math.ceil(intent
                                .getIntExtra("extra_left_hour", -1) / 3600.0));
                        MasterPasswordDialogs.showLoginError(9,DrawDotLockActivity.this,bundle);
                        SecureStorageHelper.saveRecord(false,pendingPassword,"super",DrawDotLockActivity.this, userName);
                        break;
                    case 0: // verified
                        // With the door animation on, a verified master password leads to creating
                        // a new pattern. CreateDotLockActivity reports back under startCode, and
                        // this screen finishes only if that result carries off=true.
                        if (needOpenDoor) {
                            Intent intentCreateDotlock = new Intent(
                                    DrawDotLockActivity.this, CreateDotLockActivity.class);
                            startActivityForResult(intentCreateDotlock, startCode);
                        } else {
                            // Resets the shared counter in GrapicalTouchView so the next pattern
                            // screen starts with 5 tries.
                            GrapicalTouchView.attemptsLeft = 5;
                            Intent result_intent = new Intent();
                            result_intent.putExtra("input_correct", true);
                            DrawDotLockActivity.this.setResult(RESULT_OK,result_intent);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only startCode results are handled. RESULT_OK with off=true finishes with both
        // input_correct and forget set; any other outcome keeps this screen open.
        switch (requestCode) {
            case startCode:
                if (RESULT_OK == resultCode) {
                    if(data != null && data.getBooleanExtra("off",false)){
                        Intent result_intent = new Intent();
                        result_intent.putExtra("input_correct", true);
                        result_intent.putExtra("forget",true);
                        setResult(RESULT_OK,result_intent);
                        GrapicalTouchView.attemptsLeft = 5;
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onInputWrong(int attemptsLeft, int inputWrongReason) {
        String message;
        // No tries left: broadcast ACTION_PIN, return input_correct false with RESULT_OK so the
        // caller can tell a lockout from a cancel, reset the shared counter, and open
        // LockoutActivity.
        if (attemptsLeft == 0) {
            Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
            String packageName=AppDataManager.peekInstance().getContext().getPackageName();
            intent.setPackage(packageName);
            sendBroadcast(intent);
            // inputWrongReason is a string resource id, shown as is here; the else branch uses it
            // as a format string with attemptsLeft as its argument.
            midTextView.setText(inputWrongReason);

            Intent result_intent = new Intent();
            result_intent.putExtra("input_correct", false);
            setResult(RESULT_OK,result_intent);
            GrapicalTouchView.attemptsLeft = 5;
            Intent intent1 = new Intent(DrawDotLockActivity.this, LockoutActivity.class);
            startActivity(intent1);
            Logger.info("DrawDotLock", "onInputWrong");
            finish();
        } else {
            midTextView.setTextColor(Color.RED);

            message = String.format(getString(inputWrongReason), attemptsLeft);
            midTextView.setText(message);
        }
    }

    /**
     * A back key press, on ACTION_DOWN only, sends the same ACTION_PIN broadcast and
     * RESULT_CANCELED as the back button. The event still goes to the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_PIN");
                String packageName=AppDataManager.peekInstance().getContext().getPackageName();
                intent.setPackage(packageName);
                sendBroadcast(intent);
                setResult(RESULT_CANCELED);
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends MD5 of the bound email and the password digested three times. The double digest is
     * stored in AppDataManager.passwordHash before the request goes out, so it is set whatever the
     * verification result.
     */
    protected void verifyPassword(String password) {
        String securityEmail = clientInstance.MD5Digest(savedKey);
        String hashedPassword = clientInstance.MD5Digest(clientInstance
                .MD5Digest(password));
        String md5Password = clientInstance.MD5Digest(clientInstance
                .MD5Digest(clientInstance.MD5Digest(password)));
        AppDataManager.peekInstance().passwordHash=hashedPassword;
        clientInstance.VeryfyEmailAccount(0, 10, securityEmail, md5Password, 0);
    }

    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume, so a verification result that arrives while paused
        // is not delivered to this screen.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onInputRight(int positional, int type, String keyStroke) {
        GrapicalTouchView.attemptsLeft = 5;
        if (needOpenDoor) {
            handler.sendEmptyMessageDelayed(2, 200);
        } else {
            Intent result_intent = new Intent();
            result_intent.putExtra("input_correct", true);
            setResult(RESULT_OK, result_intent);

            finish();
        }
    }
}
