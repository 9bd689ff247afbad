/*
 * Lets the user draw a new dot lock pattern on a nine-dot panel and returns it to the caller.
 * onCreate wires the touch view and its key dots, then posts a message that plays an entry
 * animation on the dots 200 ms later. Touch input is enabled here only when dot9's animation ends.
 * The touch view reports each entry through onInputWrong and onInputRight, and the second correct
 * entry ends the screen with the pattern as the result. When AppPackageUtil.checkPackage returns
 * false and the super password setting is on, the pattern is also stored for the current user.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class CreateDotLockActivity extends BaseActivity implements
        View.OnClickListener, GrapicalTouchView.InputOverListen {

    private Button backButton;
    private TextView midTextView;
    private TextView bottomTextView;
    private GrapicalTouchView touchView;

    private RelativeLayout dotPanel;
    /**
     * Filled in initViews in the order dot1 to dot4, dot6 to dot9, then dot5, so index 8 is dot5;
     * this is also the order in which the dots are handed to the touch view.
     */
    private ImageView[] dots = new ImageView[9];

    private static final int ANIMATION_START_MSG = 1;
    /**
     * Created during activity construction, so it handles messages on the main thread and
     * playDotAnimation can touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ANIMATION_START_MSG:
                playDotAnimation();
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.graphic_password_layout);

        initViews();
        // The animation, and with it the enabling of touch input, starts 200 ms after onCreate
        // through the handler.
        handler.sendEmptyMessageDelayed(ANIMATION_START_MSG, 200);
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        View partView = findViewById(R.id.top_layout);
        partView.setVisibility(View.VISIBLE);

        touchView = (GrapicalTouchView) findViewById(R.id.touch_view);
        touchView.setInputOverListener(this);
        touchView.setUsedForCreateDotLock(true);

        dotPanel = (RelativeLayout) findViewById(R.id.dot_panel);
        midTextView = (TextView) findViewById(R.id.mid_textview);
        bottomTextView = (TextView) findViewById(R.id.bottom_textview);
        // The forgotten-password entry handled in onClick starts hidden on this screen.
        bottomTextView.setVisibility(View.GONE);

        dots[0] = (ImageView) findViewById(R.id.dot1);
        dots[1] = (ImageView) findViewById(R.id.dot2);
        dots[2] = (ImageView) findViewById(R.id.dot3);
        dots[3] = (ImageView) findViewById(R.id.dot4);

        dots[4] = (ImageView) findViewById(R.id.dot6);
        dots[5] = (ImageView) findViewById(R.id.dot7);
        dots[6] = (ImageView) findViewById(R.id.dot8);
        dots[7] = (ImageView) findViewById(R.id.dot9);

        dots[8] = (ImageView) findViewById(R.id.dot5);

        for (int i = 0; i < 9; i++) {
            touchView.addKeyView(dots[i]);
        }
    }

    private void playDotAnimation() {
        // Eight animations cover dots[0] to dots[7]; dot5 at index 8 is only made visible, without
        // an animation.
        Animation[] animations = new Animation[8];

        animations[0] = AnimationUtils.loadAnimation(this, R.anim.dot1_anim);
        animations[1] = AnimationUtils.loadAnimation(this, R.anim.dot2_anim);
        animations[2] = AnimationUtils.loadAnimation(this, R.anim.dot3_anim);
        animations[3] = AnimationUtils.loadAnimation(this, R.anim.dot4_anim);
        animations[4] = AnimationUtils.loadAnimation(this, R.anim.dot6_anim);
        animations[5] = AnimationUtils.loadAnimation(this, R.anim.dot7_anim);
        animations[6] = AnimationUtils.loadAnimation(this, R.anim.dot8_anim);
        animations[7] = AnimationUtils.loadAnimation(this, R.anim.dot9_anim);

        dots[8].setVisibility(View.VISIBLE);

        // Input opens when dot9's animation ends; if another dot's animation ran longer, touches
        // would be accepted before it finished.
        animations[7].setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                touchView.setTouchEnable(true);
            }
        });

        for (int i = 0; i < 8; i++) {
            dots[i].setVisibility(View.VISIBLE);
            dots[i].startAnimation(animations[i]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
        case R.id.back_btn:
            finish();
            break;

        case R.id.bottom_textview:
            Intent intent = new Intent(this,
                    ForgetGraphicalPasswordActivity.class);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    public void onInputWrong(int count, int id) {
        midTextView.setTextColor(Color.RED);
        midTextView.setText(id);
    }

    @Override
    public void onInputRight(int count, int id, String dotValue) {
        // A count of 1 is the first drawn pattern: the prompt given by id is shown in the normal
        // colour and the screen waits for a repeat.
        if (count == 1) {
            midTextView.setTextColor(this.getResources().getColor(
                    R.color.micro_black));

            midTextView.setText(id);
        } else {
            // Any later correct entry ends the screen, and the caller gets the pattern in the
            // "dot_lock_value" extra.
            Intent data = new Intent();
            data.putExtra("dot_lock_value", dotValue);

            // The pattern is written to the account store only when checkPackage returns false and
            // the super password setting is on. The success toast also depends on checkPackage
            // returning false, while the result is returned either way.
            if (!AppPackageUtil.checkPackage(this)) {
                boolean needsuperpasswordpattern = SettingDao.getBooleanSetting(
                        PreferenceKeys.hasSuperPasswordKey, this);
                if (needsuperpasswordpattern) {
                    AccountStore.writeLockData(AppDataManager.peekInstance()
                            .getCurrentUserId(), this, dotValue);
                }

                Toast.makeText(this, R.string.shape_psw_lock_set_ok,
                        Toast.LENGTH_SHORT).show();
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
