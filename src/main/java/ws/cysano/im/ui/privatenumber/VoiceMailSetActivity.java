/*
 * Screen for one private number of the current user where voicemail is turned on or off, the
 * default or a custom greeting is chosen, and a custom greeting is recorded, played, uploaded and
 * encrypted. The settings sit in a PhoneBean loaded in initData. Each change sends a request
 * through PrivateNumberUpdater, shows progressDialog4 and schedules a 5 s DismissTimeoutTask.
 * resultReceiver handles the broadcast reply, either saving the bean or rolling back the switch. A
 * recording is uploaded first, and the upload broadcast then starts encryption and the greeting
 * request. uiHandler carries timer and worker-thread results onto the UI thread, and onClick uses
 * the playing and recording flags so only one of recording, default playback or custom playback is
 * started at a time.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.virtual_number.PhoneNumberManager;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.model.virtual_number.media.PcmPlayer;
import ws.cysano.im.model.virtual_number.media.PcmRecorder;
import ws.cysano.im.model.virtual_number.media.VoicemailHelper;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * @Description: configure privatenumber voice mail
 */
public class VoiceMailSetActivity extends BasePrivateActivity implements OnClickListener {
    private PhoneNumberManager virtualNumberSetter;
    /**
     * Read from the "phone_number" intent extra; together with the current user id it selects the
     * PhoneBean.
     */
    private String phoneNumber;//pirvate number
    private PhoneBean phoneBean;
    /**
     * Last on/off state that was loaded or confirmed by a successful reply; a failed switch
     * request restores phoneBean.useVoicemail and the checkbox from it.
     */
    private boolean voicemailEnabled;

    private CMCheckBox voicemailSwitch;//checkbox of switch
    private RadioButton defaultRadio;
    private ImageView defaultImage;

    private RadioButton customRadio;
    private ImageView customImage;

    private RelativeLayout recordLayout;
    private TextView saveView;

    private PcmRecorder recorder;
    private TextView recordTimeView;
    private VoicemailHelper uploader;
    private PcmPlayer greetingUploader;
    /**
     * Path of the playable unencrypted greeting: the decrypted copy made in initData, or the
     * recorder's file once encryptRecording succeeds. encryptRecording also derives the previous
     * encrypted file's path from it in order to delete that file.
     */
    private String tempFilePath;
    private MediaPlayer greetingPlayer;
    /**
     * onClick checks these three flags, so a play or record click is ignored while another of the
     * three activities is running.
     */
    private boolean customPlaying = false;
    private boolean defaultPlaying = false;
    private boolean recording = false;

    /**
     * Each timer tick recomputes elapsedSeconds from this start time rather than counting ticks.
     */
    private Date recordStartTime;
    private long elapsedSeconds;
    private Timer recordTimer;
    private LoadingDialog progressDialog4;
    /**
     * Set true by a switch toggle, or by a success reply when voicemail was off before or is off
     * now; set false by a greeting change or a finished upload. submitSettings uses it to pick
     * which request a retry resends, and a failure reply reverts the switch only while it is true.
     */
    private boolean callbackReceived = false;

    /**
     * @Description: Handler of UI
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Acts only while greetingUploader is non-null; it then stops the custom greeting if
            // customPlaying is set, otherwise the default one.
            case 1:
                // stop the greeting that is playing
                if (greetingUploader != null) {
                    if (customPlaying)
                        stopGreeting(0);
                    else
                        stopGreeting(1);
                }
                break;
            // Posted about once a second by updateRecordTime; recording stops on its own when the
            // formatted text reads "01:00".
            case 2:
                // elapsed record time
                Bundle b = msg.getData();
                String time = b.getString("time");
                recordTimeView.setText(time);
                if (time.equals("01:00")) {
                    stopRecording();
                }
                break;
            // Posted by encryptRecording's thread whether or not encryption succeeded; it hides
            // the save button and shows the custom play button.
            case 4:
                // recorded greeting encrypted and saved
                if (progressDialog4 != null && progressDialog4.isShowing()) {
                    progressDialog4.dismiss();
                }
                saveView.setVisibility(View.GONE);
                customImage.setVisibility(View.VISIBLE);
                recordTimeView.setText(R.string.voicemail_record_new_greeting);
                MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.voicemail_record_greeting_success);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            // Code 5 is not posted within this class; it shows the save button again.
            case 5:
                saveView.setVisibility(View.VISIBLE);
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
        setContentView(R.layout.voicemail_main);
        bindViews();
        initData();
        registerResultReceiver();
    }

    @Override
    protected void onDestroy() {
        // Timers are cancelled first so no scheduled task runs against the closing screen; the
        // recorder and both players are stopped next, then the receiver is unregistered.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recording) {
            recorder.stopRecord();
        }
        if (greetingUploader != null) {
            greetingUploader.stopPlay();
        }
        if (greetingPlayer != null) {
            greetingPlayer.stop();
            greetingPlayer.release();
            greetingPlayer = null;
        }
        // Exceptions are swallowed so teardown carries on if the receiver was never registered.
        if (resultReceiver != null) {
            try {
                unregisterReceiver(resultReceiver);
            } catch (Exception e) {
                // do nothing
            }
        }

        // delete temp file when quit
        String dirName = StoragePaths.voicemailDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId())
                + "/temp";
        // Removes the temp folder holding the decrypted greeting copy; the encrypted files one
        // level up are kept.
        FileUtil.deleteDirectory(dirName);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording never continues after the screen leaves the foreground; stopRecording also
        // cancels the tick timer.
        if (recording) {
            stopRecording();
        }
    }

    /**
     * @Description: get view instance from xml
     */
    private void bindViews() {
        voicemailSwitch = (CMCheckBox) findViewById(R.id.checkbox_voicemail_switch);

        defaultRadio = (RadioButton) findViewById(R.id.voicemail_main_default_radiobutton);
        defaultImage = (ImageView) findViewById(R.id.voicemail_main_default_imageview);

        customRadio = (RadioButton) findViewById(R.id.voicemail_main_custom_radiobutton);
        customImage = (ImageView) findViewById(R.id.voicemail_main_custom_imageview);

        recordLayout = (RelativeLayout) findViewById(R.id.voicemail_main_record_relativelayout);

        recordTimeView = (TextView) findViewById(R.id.voicemail_main_record_textview);

        saveView = (TextView) findViewById(R.id.voicemail_main_save_textview);
        saveView.setOnClickListener(this);

        progressDialog4 = new LoadingDialog(this);
        progressDialog4.setCancelable(false);
    }

    /**
     * @Description: show the selected greeting, 1 for default
     */
    private void updateGreetingSelection(int greetingType) {
        // A value of 1 checks the default radio and hides the record area; any other value selects
        // custom and shows the record area.
        if (greetingType == 1) {
            defaultRadio.setChecked(true);
            customRadio.setChecked(false);
            recordLayout.setVisibility(View.GONE);
        } else {
            defaultRadio.setChecked(false);
            customRadio.setChecked(true);
            recordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @Description: initialize data
     */
    private void initData() {
        // get phone number from outside
        phoneNumber = getIntent().getStringExtra("phone_number");
        TextView numberTextView = (TextView) findViewById(R.id.voicemail_main_number_textview);

        // Looks up the stored settings for the current user and this number. If none exist, the
        // screen finishes and returns before any other field is set.
        phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.peekInstance()
                .getCurrentUserId()), phoneNumber);
        if (phoneBean == null)
        {
            finish();
            return;
        } else {
            Logger.debug("VoiceMailSetActivity", "forwardDestCode:" + phoneBean.forwardDestCode);
        }
        virtualNumberSetter = new PrivateNumberUpdater();
        createStorageDirs();

        // useVoicemail 1 means on. The checkbox is set only in that case; otherwise it keeps its
        // layout default.
        if (phoneBean.useVoicemail == 1) {
            voicemailSwitch.setChecked(true);
            voicemailEnabled = true;
        } else {
            voicemailEnabled = false;
        }

        // get custom greeting audio file
        String temp = phoneBean.region;
        // A custom greeting is used only if it has an uploaded id and its encrypted file, whose
        // path is kept in region, exists. It is then decrypted into temp under the same file name,
        // so a region ending in "/a.dat" gives tempFilePath voicemailDir + userId + "/temp/a.dat".
        if (!StringUtil.isEmpty(phoneBean.voicemailId) && !StringUtil.isEmpty(temp) && new File(temp).exists()) {
            LocalCrypto mCrypto = new LocalCrypto();
            String fileName = temp.substring(temp.lastIndexOf("/") + 1);
            tempFilePath = StoragePaths.voicemailDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId())
                    + "/temp/" + fileName;
            mCrypto.decryptFile(temp, tempFilePath, AppDataManager.peekInstance().getCurrentUserId());
        } else {// default ,no custom greeting audion file
            customImage.setVisibility(View.GONE);
            // fall back to the default greeting
            phoneBean.defaultGreetings = 1;
        }
        int defaultGreetings = phoneBean.defaultGreetings;
        updateGreetingSelection(defaultGreetings);
        numberTextView.setText(phoneBean.formatLocalNumber());

        // Both are created last, and the click and broadcast handlers rely on them, so initData
        // must complete before either handler runs.
        recorder = PcmRecorder.getInstance(uiHandler, true);
        uploader = new VoicemailHelper(this);
    }

    private void registerResultReceiver() {
        // Registers for the settings reply and the greeting upload result; resultReceiver handles
        // both.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        intentFilter.addAction(BroadcastActions.actionVoicemailUploadFile);
        registerBroadcastReceiver(resultReceiver, intentFilter);
    }

    /**
     * @Description: create voicemail storage dirs
     */
    private void createStorageDirs() {
        // Both folders must exist before decryptFile writes into temp and before an encrypted
        // recording is written one level above it.
        String dirName = StoragePaths.voicemailDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dirName = StoragePaths.voicemailDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId())
                + "/temp";
        dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private MediaPlayer createDefaultGreeting() {
        MediaPlayer player = null;
        // Uses the Chinese default greeting when the app language is "zh", otherwise the US one.
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            player = MediaPlayer.create(this, R.raw.vmdefaultgreetingcn);
        } else {
            player = MediaPlayer.create(this, R.raw.vmdefaultgreetingus);
        }
        // MediaPlayer.create returns an already prepared player. Stopping it puts it in the
        // stopped state, so playOrUploadGreeting can call prepare then start on it.
        player.stop();
        return player;
    }

    /**
     * @Description: play greeting according to type. 1 for default, else custom.
     */
    private void playOrUploadGreeting(int type) {
        // Type 1 plays the bundled default greeting. On completion stopGreeting(1) releases and
        // nulls the player, so the next play builds a new one.
        if (type == 1) {
            if (greetingPlayer == null) {
                greetingPlayer = createDefaultGreeting();
            }
            greetingPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopGreeting(1);
                }
            });
            // defaultPlaying and the stop icon are set only after prepare and start succeed; if
            // either throws, the flag stays false.
            try {
                greetingPlayer.prepare();
                greetingPlayer.start();
                defaultImage.setBackgroundResource(R.drawable.voicemail_stop);
                defaultPlaying = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Other types play the decrypted custom greeting at tempFilePath with a new PcmPlayer
            // that reports through uiHandler.
            customPlaying = true;
            customImage.setBackgroundResource(R.drawable.voicemail_stop);
            greetingUploader = new PcmPlayer();
            greetingUploader.setSource(tempFilePath, uiHandler);
            greetingUploader.start();
        }
    }

    /**
     * @Description: stop playing greeting according
     */
    private void stopGreeting(int type) {
        // Resets the flag and icon, then stops and nulls the matching player. The matching player
        // must exist when this is called.
        if (type == 1) {
            defaultPlaying = false;
            defaultImage.setBackgroundResource(R.drawable.voicemail_play);
            greetingPlayer.stop();
            greetingPlayer.release();
            greetingPlayer = null;
        } else {
            customPlaying = false;
            customImage.setBackgroundResource(R.drawable.voicemail_play);
            greetingUploader.stopPlay();
            greetingUploader = null;
        }
    }

    /**
     * @Description: update record time
     */
    private void updateRecordTime() {
        // Runs on the recordTimer thread, so it posts a what 2 message rather than touching the
        // view. Integer division truncates, so 61 500 ms gives 61 seconds.
        Message m = uiHandler.obtainMessage();
        m.what = 2;
        Date endTime = new Date();
        elapsedSeconds = (endTime.getTime() - recordStartTime.getTime()) / 1000;
        String recordTime = CallPlusManager.formatDuration(elapsedSeconds);
        Bundle b = new Bundle();
        b.putString("time", recordTime);
        m.setData(b);
        uiHandler.sendMessage(m);
    }

    /**
     * @Description: stop record
     */
    private void stopRecording() {
        // Nulling the cancelled recordTimer lets startRecording create a new one, because a
        // cancelled Timer cannot be scheduled again.
        ImageView recordImage = (ImageView) findViewById(R.id.voicemail_main_record_imageview);
        recording = false;
        recordImage.setBackgroundResource(R.drawable.voicemail_record);
        recorder.stopRecord();
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    /**
     * @Description: start record
     */
    private void startRecording() {
        ImageView recordImage = (ImageView) findViewById(R.id.voicemail_main_record_imageview);
        // Nothing changes unless the recorder returns RESULT_OK. The task fires at once and then
        // every 1000 ms, so the label starts at zero elapsed time, and the save button stays
        // hidden while recording.
        int state = recorder.startRecord();
        if (state == PcmRecorder.RESULT_OK) {
            recordStartTime = new Date();// record start time of record
            recordTimer = new Timer("recordTimer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    updateRecordTime();
                }
            };
            recordTimer.schedule(task, 0, 1000);
            recording = true;
            saveView.setVisibility(View.GONE);
            recordImage.setBackgroundResource(R.drawable.voicemail_pause);
        }
    }

    /**
     * @Description: encrypt the recorded greeting file in the background
     */
    private void encryptRecording() {
        new Thread() {
            @Override
            public void run() {
                LocalCrypto mCrypto = new LocalCrypto();
                // The encrypted copy goes one folder up by removing every "temp/" from the path,
                // so voicemailDir + "42/temp/g.pcm" becomes voicemailDir + "42/g.pcm".
                String encryptPath = recorder.getFilePath().replace("temp/", "");
                boolean success = mCrypto.encryptFile(recorder.getFilePath(), encryptPath, AppDataManager.peekInstance()
                        .getCurrentUserId());
                if (success) {
                    // after encrypt, deleted previous one if exists.
                    if (tempFilePath != null) {
                        String toDeletePath = tempFilePath.replace("temp/", "");
                        FileUtil.deleteFile(new File(toDeletePath));
                    }
                    // region now holds the new encrypted path; onBackPressed checks it, and the
                    // next success reply saves it with the bean.
                    phoneBean.region = encryptPath;
                    tempFilePath = recorder.getFilePath();// local save the recorded file for play back
                } else {
                    Logger.debug("VoiceMailSetActivity", "encrypt File error! ");
                }

                // The done message is sent on both success and failure, so the spinner is always
                // dismissed.
                Message m = uiHandler.obtainMessage();
                m.what = 4;
                uiHandler.sendMessage(m);
            }
        }.start();
    }

    /**
     * @Description: update voicemail settings
     */
    private void submitSettings() {
        // With no uploaded greeting id, only the default greeting can be requested.
        if (StringUtil.isEmpty(phoneBean.voicemailId)) // no greeting audio file uploaded before
        {
            phoneBean.defaultGreetings = 1;
        }

        progressDialog4.show();
        // If app data is not ready, the spinner closes at once and no request or timeout is
        // scheduled.
        if (!AppDataManager.peekInstance().ready)
        {
            progressDialog4.dismiss();
            return;
        }

        // After a switch request, a retry resends the on/off state; otherwise it resends the
        // greeting choice.
        if (callbackReceived) {
            if (phoneBean.useVoicemail == 1) {
                virtualNumberSetter.removePhoneNumber(phoneBean.useVoicemail, phoneBean);
            } else {
                virtualNumberSetter.removePhoneNumber(phoneBean.useVoicemail, phoneBean);
            }
        } else {
            virtualNumberSetter.updatePhoneNumber(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
        }
        // The timeout shows the retry dialog unless a reply has dismissed the spinner within 5 s.
        timeoutTimer.schedule(new DismissTimeoutTask(), 5000);
    }

    /**
     * @Description: Control for Back button if user switch is set on and user's record is null
     */
    @Override
    public void onBackPressed() {
        // Back first stops an active recording and stays on the screen. With voicemail on and
        // custom selected (defaultGreetings 0), leaving is blocked by a save prompt while an
        // unsaved recording exists, or by a warning when no encrypted greeting path is stored.
        if (recording) {
            stopRecording();
        } else if (phoneBean.useVoicemail == 1) {
            if (phoneBean.defaultGreetings != 0) {
                super.onBackPressed();
            } else if (saveView.getVisibility() == View.VISIBLE) {
                showUnsavedDialog();// the mode is personal greetings mode
            } else if (StringUtil.isEmpty(phoneBean.region)) {
	    	showRecordWarning();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void showRecordWarning() {
	MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5082_record_your_greeting_warning_title);
        dialog.setMessage(R.string.Key_5081_record_your_greeting_warning_content);
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    private void showUnsavedDialog() {
	MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.voicemail_unsave_greeting);
        dialog.setMessage(R.string.voicemail_greeting_save);
        // No leaves without saving; Yes starts the upload and keeps the screen open.
        dialog.setNegativeButton(R.string.no, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGreeting();
            }
        });
        dialog.show();
    }

    /**
     * @Description: upload or save greeting
     */
    private void saveGreeting() {
        // Uploads the recorder's raw file; encryption starts only after the upload broadcast
        // reports UPLOAD_FINISHED. Nothing is uploaded while app data is not ready.
        showNetworkError();
        if (AppDataManager.peekInstance().ready) {
            progressDialog4.show();
            uploader.uploadGreeting(recorder.getFilePath());
        }
    }

    /**
     * @Description: Receive callback after submit settings
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are dropped while app data is not ready or the screen is inactive; the
            // spinner then stays up until the timeout task closes it.
            if (!AppDataManager.peekInstance().ready)
            {
                return;
            }
            if (!isActive()) {
                return;
            }
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                boolean b = intent.getBooleanExtra("param_staus", false);
                if (b) {
                    // success
                    PrivateNumberTableOperation.updatePhoneSettings(String.valueOf(AppDataManager.peekInstance()
                            .getCurrentUserId()), phoneBean);
                    // Only a switch-related success updates voicemailEnabled, and then
                    // callbackReceived is set so a later retry resends the on/off state.
                    if (!voicemailEnabled || phoneBean.useVoicemail != 1) {
                        voicemailEnabled = phoneBean.useVoicemail == 1 ? true : false;
                        callbackReceived = true;
                    }
                    Logger.debug("VoiceMailSetActivity", "bean.forwardDestCode-----callback-----------"
                            + phoneBean.forwardDestCode);
                } else {
                    // After a switch request, a failure puts the bean and checkbox back to the
                    // last confirmed state. Error codes -1 and -2, or a missing errCode (read as
                    // -1), show a timeout toast.
                    if (callbackReceived) {
                        phoneBean.useVoicemail = voicemailEnabled ? 1 : 0;
                        voicemailSwitch.setChecked(voicemailEnabled);
                    }
                    int errorCode = intent.getIntExtra("errCode", -1);
                    switch (errorCode) {
                    case -2:
                    case -1:
                        Toast.makeText(context, R.string.timeout_content, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                    }
                }
                if (progressDialog4 != null && progressDialog4.isShowing()) {
                    progressDialog4.dismiss();
                }
            } else if (BroadcastActions.actionVoicemailUploadFile.equals(action)) {
                Bundle bundle = intent.getExtras();
                int fileStatus = bundle.getInt("fileStatus");
                // A finished upload starts background encryption, stores the returned url as
                // voicemailId and sends the greeting setting with the usual 5 s timeout. Any other
                // status closes the spinner and shows the failure dialog.
                if (fileStatus == VoicemailHelper.UPLOAD_FINISHED) {
                    encryptRecording();
                    phoneBean.voicemailId = bundle.getString("url");
                    callbackReceived = false;
                    virtualNumberSetter.updatePhoneNumber(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
                    timeoutTimer.schedule(new DismissTimeoutTask(), 5000);
                } else {
                    if (progressDialog4 != null && progressDialog4.isShowing()) {
                        progressDialog4.dismiss();
                    }
                    MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                    dialog.setTitle(R.string.error);
                    dialog.setMessage(R.string.voicemail_record_greeting_fail);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                }
            }
        }
    };
    /**
     * One Timer serves every request, and each request schedules its own task. Tasks are not
     * cancelled when a reply arrives, so each task checks whether the spinner is still showing.
     */
    Timer timeoutTimer = new Timer();

    class DismissTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread; showSaveFailedDialog builds its dialog on the UI thread.
            if (progressDialog4 != null && progressDialog4.isShowing()) {
                progressDialog4.dismiss();
                showSaveFailedDialog();
            }
        }
    }

    private void showSaveFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
		MessageDialog dialog = new MessageDialog(VoiceMailSetActivity.this);
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.private_number_save_black_white_list_failed);
                // Cancel closes the screen. Retry shows the spinner if needed and resends through
                // submitSettings, which uses callbackReceived to choose the request.
                dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                dialog.setPositiveButton(R.string.retry, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (progressDialog4 != null && !progressDialog4.isShowing()) {
                            progressDialog4.show();
                        }
                        submitSettings();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.voicemail_main_back_btn:
            onBackPressed();
            break;
        case R.id.checkbox_voicemail_switch:
            // Flips useVoicemail against the checkbox's current state and sets the checkbox to
            // match; turning voicemail off also sets visibility to 1. The change is sent with
            // removePhoneNumber, and callbackReceived marks it as a switch request for retry and
            // rollback.
            showNetworkError();
            if (AppDataManager.peekInstance().ready) {
                progressDialog4.show();
                if (voicemailSwitch.isChecked()) {
                    phoneBean.useVoicemail = 0;
                    phoneBean.visibility = 1;
                    voicemailSwitch.setChecked(false);
                } else {
                    phoneBean.useVoicemail = 1;
                    voicemailSwitch.setChecked(true);
                }

                callbackReceived = true;
                virtualNumberSetter.removePhoneNumber(phoneBean.useVoicemail, phoneBean);
                timeoutTimer.schedule(new DismissTimeoutTask(), 5000);
                Logger.debug("VoiceMailSetActivity", "bean.forwardDestCode-----switch-----------"
                        + phoneBean.forwardDestCode);
            }
            break;
        case R.id.voicemail_main_default_radiobutton:
            progressDialog4.show();
            // defaultGreetings becomes 1 when the default radio is checked. An active recording is
            // stopped before the record area is hidden.
            int defaultType = defaultRadio.isChecked()
                    ? 1
                    : 0;
            phoneBean.defaultGreetings = defaultType;
            if (recording) {
                stopRecording();
            }
            updateGreetingSelection(defaultType);
            callbackReceived = false;
            virtualNumberSetter.updatePhoneNumber(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
            timeoutTimer.schedule(new DismissTimeoutTask(), 5000);
            break;
        case R.id.voicemail_main_default_imageview:
            // Each play button toggles play and stop, and is ignored while recording or while the
            // other greeting plays.
            if (recording || customPlaying) {
                return;
            }
            if (!defaultPlaying) {
                playOrUploadGreeting(1);
            } else {
                stopGreeting(1);
            }
            break;
        case R.id.voicemail_main_custom_radiobutton:
            progressDialog4.show();
            // defaultGreetings becomes 0 when the custom radio is checked, otherwise 1.
            int customType = customRadio.isChecked() ? 0
                    : 1;
            phoneBean.defaultGreetings = customType;
            callbackReceived = false;
            virtualNumberSetter.updatePhoneNumber(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
            timeoutTimer.schedule(new DismissTimeoutTask(), 5000);
            updateGreetingSelection(customType);
            break;
        case R.id.voicemail_main_custom_imageview:
            if (recording || defaultPlaying) {
                return;
            }
            if (!customPlaying) {
                playOrUploadGreeting(0);
            } else {
                stopGreeting(0);
            }
            break;
        case R.id.voicemail_main_record_imageview:
            // The record button toggles recording and is ignored while either greeting is playing.
            if (customPlaying || defaultPlaying) {
                return;
            }
            if (!recording) {
                startRecording();
            } else {
                stopRecording();
            }
            break;
        case R.id.voicemail_main_save_textview:
            saveGreeting();
            break;
        default:
            break;
        }

    }
}
