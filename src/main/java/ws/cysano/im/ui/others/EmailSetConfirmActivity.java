/*
 * Shows a pending new email address and, when the user confirms, asks the client instance to
 * update the user's profile with it. The address arrives as the "email" intent extra. Confirming
 * writes it into the cached session profile before the request is sent, and remembers the previous
 * value. Replies reach updateHandler through a callback registered with Jucore only while the
 * activity is resumed. Success sets RESULT_OK and closes the screen; a failure code or a timeout
 * restores the old email in the cached profile.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class EmailSetConfirmActivity extends BaseActivity implements View.OnClickListener{
    private Button confirmButton;
    private Button backButton;
    private TextView emailText;
    private AppDataManager userSession;
    /**
     * Address from the launching intent; null when there is no intent or no "email" extra.
     */
    private String newEmail;
    /**
     * Value the cached profile held before confirm, kept so the optimistic change can be rolled
     * back.
     */
    private String oldEmail;
    /**
     * Shared session profile object, mutated in place; null until confirm is tapped, which is why
     * the timeout branch checks it.
     */
    private UserProfile profileHolder;
    private Jucore jucore = null;
    private IClientInstance clientInstance = null;

    @Override
    public void onCreate(Bundle savedinstance){
        super.onCreate(savedinstance);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_email_set_confirm);
        // initViews must run before initData, because initData writes into emailText.
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh callback wrapper bound to updateHandler is registered on each resume and removed
        // in onPause, so profile replies are routed here only while the activity is in the
        // foreground.
        MyClientInstCallback instCb = new MyClientInstCallback(this);
        instCb.registHandler(updateHandler);
        jucore.registInstCallback(instCb);
    }

    @Override
    protected void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    private void initData(){
        userSession = AppDataManager.peekInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        Intent intent = getIntent();
        if(intent != null){
            newEmail = intent.getStringExtra("email");
            emailText.setText(newEmail);
        }
    }

    private void initViews(){
        confirmButton = (Button)findViewById(R.id.email_set_confirm_button_layout);
        confirmButton.setOnClickListener(this);

        backButton = (Button)findViewById(R.id.email_set_confirm_back_btn);
        backButton.setOnClickListener(this);

        emailText = (TextView)findViewById(R.id.email_set_confirm_emailtext);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.email_set_confirm_back_btn:
                this.finish();
                break;
            case R.id.email_set_confirm_button_layout:
                // The cookie/tag pair identifies this request and is recorded in the session's
                // count map, keyed by cookie, before the request goes out.
                long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
                int cmdTag = CmdCookieAndTag.getIncCmdTag();
                Map<Long, Integer> map = userSession.getCountMap();
                map.put(cmdCookie, cmdTag);
                userSession.setCountMap(map);
                profileHolder = userSession.getOrCreateUserSettings();
                // The change is applied optimistically. The old email is kept so the handler can
                // undo it if the update is rejected or times out.
                oldEmail = profileHolder.email;
                profileHolder.email = newEmail; //set new email
                // The whole profile is converted and sent, so the request carries every other
                // cached field unchanged alongside the new email.
                UserProfileInfo upi = profileHolder.toUserProfileInfo();
                clientInstance.UpdateMyProfile(cmdCookie, cmdTag, upi);
                Logger.info("setEmail", "setEmail clientInstance.UpdateMyProfile");
                break;
            default:
                break;
        }
    }

    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:  // profile update callback
                    {
                        Bundle resp = msg.getData();
                        // Expects an UpdateProfileResponse under this key; errCode 0 counts as
                        // success and any other value as failure.
                        UpdateProfileResponse upr = (UpdateProfileResponse) resp.getSerializable("updateProfileResponse");
                        // On success the profile already holds the new email.
                        if (upr.errCode == 0) {	// success in updating profile
                            Intent intent = new Intent(EmailSetConfirmActivity.this, EmailSetActivity.class);
                            profileHolder.existsInDatabase(EmailSetConfirmActivity.this);
                            // The caller receives RESULT_OK with an intent addressed to
                            // EmailSetActivity, and this screen closes. On failure the screen
                            // stays open so confirm can be tapped again.
                            EmailSetConfirmActivity.this.setResult(RESULT_OK, intent);
                            EmailSetConfirmActivity.this.finish();
                        }
                        else {
                            // update profile failed: local undo
                            profileHolder.email = oldEmail; // undo;
                        }
                    }
                    break;
                case 22:  // request timeout
                    {
                        // profileHolder is still null if confirm was never tapped, and then there
                        // is nothing to roll back.
                        if (profileHolder != null) {
                            profileHolder.email = oldEmail; //set email to old
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
