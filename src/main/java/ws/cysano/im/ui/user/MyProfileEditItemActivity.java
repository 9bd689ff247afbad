/*
 * Lets the user edit one field of their own profile, chosen by the "from" intent extra: a text
 * field in an EditText, or the gender in a list. On save, the new value is compared with the
 * stored one. If it differs, the profile object is updated in memory, sent through the client
 * instance, and a loading dialog is shown. The answer comes back as messages to a Handler that
 * onResume registers with the client callback. Message 14 with errCode 0 stores the returned
 * profile version, saves locally and closes the screen. Message 22 dismisses the dialog and may
 * show a failure tip.
 */
package ws.cysano.im.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.adapter.SimpleRingtoneAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.ProfileSync;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class MyProfileEditItemActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag passed to Logger in updateMyProfileToServer.
     */
    public static String TAG = "MyProfileEditItemActivity";
    private TextView backButton;
    private TextView saveButton;
    private TextView titleText;
    private EditText inputEdit;
    
    private SimpleRingtoneAdapter genderAdapter;
    private UserProfile profile;
    private AppDataManager profileStore;
    
    private MyClientInstCallback clientCallback;
    
    // which item is edited: 1 nickname, 2 state, 3 city, 4 company, 5 about, 6 gender
    private int fromType;
    /**
     * Set by saveChanges when the edited value differs from the stored one, and reset before the
     * upload so the next save starts clear.
     */
    private boolean changed;
    /**
     * Shown right after the update request is sent; both handler cases dismiss it when it is
     * showing.
     */
    private LoadingDialog waitingDialog;

    private StretchListView genderListView;
    /**
     * Set from the profile's gender when the screen opens, then by a tap on a gender row. Case 6
     * of saveChanges compares against this value.
     */
    public static int selectedGender = 0;

    // gender
    private RelativeLayout genderLayout;
    private RelativeLayout editLayout;
    
    private Jucore jucore;
    private IClientInstance clientInstance;
    
    /**
     * Created with the Looper of the thread that builds the activity, the main thread, so
     * handleMessage can touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Update reply: only a present response with errCode 0 does anything; any other
                // reply leaves the dialog up and the screen open.
                case 14:
                    Bundle updateProfileBundle = msg.getData();
                    if (updateProfileBundle != null) {
                        UpdateProfileResponse response = (UpdateProfileResponse) updateProfileBundle
                                .getSerializable("updateProfileResponse");
                        if (response != null && response.errCode == 0) {
                            // The server's latest version code is stored on the profile before the
                            // local save, so the saved copy carries that version.
                            int profileVersion = response.LatestProfileVerCode;
                            profile.profileVersionCode = profileVersion;
                            profile.existsInDatabase(MyProfileEditItemActivity.this);

                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            saveProfileLocally();
                            finish();
                        }
                    }
                    break;
                // Failure reply: the dialog is always dismissed, but the tip appears only when the
                // "OnUpdateFail" flag is true.
                case 22:
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                    boolean onUpdateFail = msg.getData().getBoolean("OnUpdateFail");
                    if (onUpdateFail) {
                        showTipDialog(5);
                    }
                    break;
                default:
                    break;

            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            
            String text = s.toString();
            
            // at most 3 lines: drop the character just typed
            if (inputEdit.getLineCount() > 3) {
                String content = s.toString();
                int index = inputEdit.getSelectionStart();
                String str;
                // A collapsed caret strictly inside the text removes the character before it:
                // "abcd" with the caret at 2 becomes "acd". A caret at the end, or a selection,
                // removes the last character instead.
                if (index == inputEdit.getSelectionEnd() && index < content.length() && index >= 1) {
                    str = content.substring(0, index - 1) + content.substring(index);
                } else {
                    str = content.substring(0, s.length() - 1);
                }
                // setText fires afterTextChanged again, so characters keep being removed until the
                // text fits in three lines; the caret then goes to the end.
                inputEdit.setText(str);
                inputEdit.setSelection(inputEdit.getText().length());
            }
            
            // 40 is measured by StringUtil.getDisplayLength on the trimmed text. Blank text and
            // "about" (5) are exempt. One character is cut per pass, and the reentrant setText
            // keeps cutting until the text is within the limit.
            if ((!StringUtil.isEmpty(text.trim())) && (StringUtil.getDisplayLength(StringUtil.trimToNull(text)) > 40 && fromType != 5)) {
                // Always cuts from the end of the text, whatever the caret position, and then puts
                // the caret at the end.
                String content = text.substring(0, text.length() - 1);
                inputEdit.setText(content);
                inputEdit.setSelection(inputEdit.getText().length());
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and data are set up only when the base activity reports the app as initialized.
        if (super.isAppInitialized()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.my_profile_edit_item);
            initViews();
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume so that update replies reach this handler.
        clientCallback.registHandler(handler);
        jucore.registInstCallback(clientCallback);
    }

    
    /**
     * Persists in this order: the profile's own save, the AppDataManager copy, then ProfileSync.
     */
    private void saveProfileLocally() {
        profile.existsInDatabase(this);
        profileStore.setMyProfile(profile);
        ProfileSync.syncProfile(MyProfileEditItemActivity.this);

    }

    /**
     * Must run after initViews, because it uses genderListView, inputEdit and the layouts found
     * there.
     */
    private void initData() {
        profileStore = AppDataManager.getInstance(this);
        profile = profileStore.getMyProfile();
        
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        clientCallback = new MyClientInstCallback(this);
        
        Intent intent = getIntent();
        // With -1 (extra absent), no case matches, so no field is loaded and the title is left as
        // it was.
        fromType = intent.getIntExtra("from", -1);
        scheduleSoftInput();
        // profile.gender must hold a decimal integer string here, since Integer.valueOf throws
        // otherwise; the value is also the highlighted row in the gender list.
        selectedGender = Integer.valueOf(profile.gender);
        genderAdapter = new SimpleRingtoneAdapter(this, getResources().getStringArray(R.array.gender), selectedGender);
        genderListView.setAdapter(genderAdapter);
        genderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Gender is kept as the row index in R.array.gender; saveChanges later stores it
                // as a string, for example row 1 becomes "1".
                selectedGender = position;
                genderAdapter.setSelectedPosition(selectedGender);
                genderAdapter.notifyDataSetChanged();
                
            }
        });
        switch (fromType) {
            case 1:
                inputEdit.setText(profile.nickName);
                titleText.setText(getString(R.string.contacts_nickname));
                break;
            case 2:
                inputEdit.setText(profile.state);
                titleText.setText(R.string.my_profile_address_state);
                break;
            case 3:
                inputEdit.setText(profile.city);
                titleText.setText(R.string.my_profile_address_city);
                break;
            case 4:
                inputEdit.setText(profile.company);
                titleText.setText(R.string.my_profile_company);
                break;
            case 5:
                inputEdit.setText(profile.aboutme);
                titleText.setText(getString(R.string.Key_5263_user_about));
                break;
            case 6:
                // Gender editing hides the text box and shows the list instead.
                genderLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                titleText.setText(R.string.my_profile_gender);

                break;
            default:
                break;
        }
        // Puts the caret after any loaded text; skipped when the text is empty.
        if (inputEdit.getText().length() > 0) {
            inputEdit.setSelection(inputEdit.getText().length());
        }
        // Added only after the field is filled, so the initial setText is not cut by the watcher's
        // limits.
        inputEdit.addTextChangedListener(textWatcher);
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.my_profile_edit1_item_back);
        backButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.my_profile_edit1_item_save);
        saveButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.my_profile_edit1_item_title);
        inputEdit = (EditText) findViewById(R.id.my_profile_edit_fullname_textview);
        waitingDialog = new LoadingDialog(this);
        genderLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_gender_rl);
        editLayout = (RelativeLayout) findViewById(R.id.my_profile_edit_item);
        genderListView = (StretchListView) findViewById(R.id.my_profile_gender_listview);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_profile_edit1_item_back:
                // Hides the keyboard before closing, so it does not stay open over the previous
                // screen.
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.my_profile_edit1_item_save:
                saveChanges();
                break;
            default:
                break;

        }

    }

    /**
     * Example: the city is "Rome" and the input is " Rome " → after trimming nothing changed, so
     * the screen closes; the input "Oslo" → profile.city becomes "Oslo", the upload is sent and
     * the dialog shows.
     */
    private void saveChanges() {
        switch (fromType) {
            case 1:
                // A blank nickname is refused with tip 6 and the screen stays open.
                if (StringUtil.isEmpty(inputEdit.getText().toString().trim())) {
                    showTipDialog(6);
                } else {
                    if (isChanged(profile.nickName, inputEdit.getText().toString().trim())) {
                        changed = true;
                        profile.nickName = inputEdit.getText().toString().trim();
                    } else {
                        // An unchanged nickname closes here; the fromType != 1 check below keeps
                        // finish from being called a second time.
                        finish();
                    }
                }
                break;
            case 2:
                if (isChanged(profile.state, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.state = inputEdit.getText().toString().trim();
                }
                break;
            case 3:
                if (isChanged(profile.city, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.city = inputEdit.getText().toString().trim();
                }
                break;
            case 4:
                if (isChanged(profile.company, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.company = inputEdit.getText().toString().trim();
                }
                break;
            case 5:
                if (isChanged(profile.aboutme, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.aboutme = inputEdit.getText().toString().trim();
                }
                break;
            case 6:
                // Gender is compared as text, so "2" against String.valueOf(2) counts as
                // unchanged.
                if (isChanged(profile.gender, String.valueOf(selectedGender))) {
                    changed = true;
                    profile.gender = String.valueOf(selectedGender);
                }
                break;

            default:
                break;
        }
        // The server reply in the handler, not this method, closes the screen after a successful
        // upload.
        if (changed) {
            changed = false;
            updateMyProfileToServer();
            waitingDialog.show();
        } else {
            // Unchanged fields other than the nickname close the screen here; a blank nickname
            // leaves it open behind the tip.
            if (fromType != 1) {
                finish();
            }
        }
    }

    /**
     * 5 is the update-failure tip and 6 the nickname tip; any other value shows nothing.
     */
    private void showTipDialog(int type) {
        switch (type) {
        
            case 5:
                MessageDialog gg = new MessageDialog(MyProfileEditItemActivity.this);
                gg.setTitle(R.string.tip);
                gg.setMessage(R.string.myprofileedit_activity_update_fail);
                gg.setPositiveButton(R.string.myprofileedit_activity_save_confim, null);
                gg.show();
                break;
            case 6:
                MessageDialog gd = new MessageDialog(MyProfileEditItemActivity.this);
                gd.setTitle(R.string.tip);
                gd.setMessage(R.string.profile_name_length);
                gd.setPositiveButton(R.string.myprofileedit_activity_save_confim, null);
                gd.show();
                break;
            default:
                break;
        }
    }

    /**
     * A null old value counts as unchanged against a null or empty new value: (null, "") → false,
     * (null, "x") → true, ("a", "a") → false, ("a", "") → true.
     */
    private boolean isChanged(String oldValue, String newValue) {
        boolean isValueChanged;
        if (oldValue == null) {
            if (newValue == null || newValue.length() == 0) {
                isValueChanged = false;
            } else {
                isValueChanged = true;
            }
        } else if (oldValue.equals(newValue)) {
            isValueChanged = false;
        } else {
            isValueChanged = true;
        }
        return isValueChanged;
    }

    /**
     * Sends the whole profile converted to UserProfileInfo, not only the edited field.
     */
    private void updateMyProfileToServer() {
        Logger.info(TAG, "updateMyProfileToServer");
        UserProfileInfo userProfileInfo = profile.toUserProfileInfo();
        clientInstance.UpdateMyProfile(0, 0, userProfileInfo);
    }

    /**
     * Runs once, 500 ms later, on the Timer's own thread. For gender editing it hides the keyboard
     * from the input's window; for text editing it toggles the soft keyboard.
     */
    private void scheduleSoftInput() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (fromType == 6) {
                    inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        }, 500);

    }


}
