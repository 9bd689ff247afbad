/*
 * Runs a voice-message recording screen for one chat group: it creates an upload record and
 * walkie-talkie request for the message, then redraws a volume image five times a second from the
 * live stream volume. Any tap, the back key, an incoming-call or unreachable broadcast, or leaving
 * the screen calls finishTalk, which stops recording and ends the activity. A duration above 1000
 * keeps the message and saves its duration; otherwise the stored message is deleted and the record
 * is still handed to submitUploadTask. The finished flag stops onStop from finishing a talk that
 * already ended. FileProgressManager gets the time label and this activity while the screen
 * exists, and both are cleared on destroy.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.download.UploadTask;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.fileprogress.FileProgressManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * This activity handles voice recording process: show talk timer, show the volume level, control audio recording and so forth.
 */

public class ChatTalkActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ChatTalkActivity";
    private WalkieTalkieInstance walkieTalkie;
    private ISessionInstance sessionInstance;
    private long streamId;
    private FileProgressManager volumeController;
    /**
     * Full-volume picture copied from the image view; each timer tick masks a fresh copy of it.
     */
    public Bitmap volumeBitmap;
    /**
     * Read from the launching intent and kept public; this class does not use it further.
     */
    public int[] sendButtonLocation;
    TextView timeView;
    RelativeLayout backgroundLayout;
    private RelativeLayout talkLayout;
    ImageView volumeImage;
    private Timer timer;
    public ChatGroupMessage groupMessage;
    public ChatGroup chatGroup;
    private UserProfile userSettings;
    /**
     * Public and never assigned in this class; stopRecording compares it with 1000 to choose
     * success or failure.
     */
    public int duration;
    public AppDataManager modelManager;
    /**
     * Value returned by WTStopRecord, sent with the record's local id and stored as the record's
     * length.
     */
    private int recordResult;
    private BroadcastReceiver receiver;
    public UploadTask talkRecord;
    public UploadTaskCreator talkState = new UploadTaskCreator();
    public boolean active2 = true;

    /* Set once the talk has been stopped */
    public boolean finished = false;

    /**
     * Runs on the main thread; message 1 reads the current volume, masks the picture and shows the
     * result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    int volumeLevel = readVolumeLevel();
                    Bitmap newBitmap = applyVolumeMask(volumeBitmap, volumeLevel);
                    volumeImage.setImageBitmap(newBitmap);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_talk);

        // The views must exist before initTalkData, because it starts the timer whose ticks draw
        // into volumeImage using volumeBitmap.
        registerReceivers();

        initViews();
        initTalkData();
        initVolumeView();

        // Shared flag on the app data manager; onStop sets it back to false.
        modelManager.inChatTalk = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Make sure that timer tasks finish properly.
        if (timer != null) {
            // Cancelling stops further ticks, so no volume redraw is queued once the screen is
            // hidden.
            timer.cancel();
        }

        // Leaving the screen without an explicit stop still ends the recording, once only, because
        // finishTalk sets the flag.
        if (!finished) {
            finishTalk();
        }

        modelManager.inChatTalk = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One receiver was registered with two filters; a single unregister removes both.
        unregisterReceiver(receiver);
        releaseVolumeView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // stop the current voice recording
                    finishTalk();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Set up broadcast receivers to handle incoming calls and network status change
     */
    private void registerReceivers() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both an incoming call and an unreachable connection end the recording the same
                // way as a tap.
                if (BroadcastActions.actionChatTalkActivityCallIn.equals(intent.getAction())) {
                    finishTalk();
                } else if (BroadcastActions.actionConnectStateNoreach.equals(intent.getAction())) {
                    finishTalk();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BroadcastActions.actionChatTalkActivityCallIn);
        IntentFilter filter2 = new IntentFilter(BroadcastActions.actionConnectStateNoreach);
        registerReceiver(receiver, filter);
        registerReceiver(receiver, filter2);
    }

    /**
     * Give context to time label that instructs user about recording state
     */
    private void initVolumeView() {
        volumeController = FileProgressManager.getInstance();
        volumeController.setStatusText(timeView);
        volumeController.setTalkActivity(this);
    }

    /**
     * Remove context state which was required for time label
     */
    private void releaseVolumeView() {
        volumeController.setStatusText((TextView) null);
        volumeController.setTalkActivity((ChatTalkActivity) null);
    }

    /**
     * Load UI components
     */
    private void initViews() {
        timeView = (TextView) findViewById(R.id.talk_time);
        timeView.setText(R.string.chat_talk_voice_prepareing);
        backgroundLayout = (RelativeLayout) findViewById(R.id.chat_talk_background);
        backgroundLayout.setOnClickListener(this);
        talkLayout = (RelativeLayout) findViewById(R.id.chat_talk_relativelayout);
        talkLayout.setOnClickListener(this);
        volumeImage = (ImageView) findViewById(R.id.talk_volum_imageview);
        // The tick masks a copy of the image's full-volume picture.
        Drawable volumeDrawable = volumeImage.getDrawable();
        // A bitmap the size of the drawable's intrinsic size is made and the drawable is painted
        // into it.
        volumeBitmap = Bitmap.createBitmap(volumeDrawable.getIntrinsicWidth(), volumeDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        volumeDrawable.setBounds(0, 0, volumeBitmap.getWidth(), volumeBitmap.getHeight());
        volumeDrawable.draw(new Canvas(volumeBitmap));
    }

    /**
     * Set up the initial information for talking
     */
    private void initTalkData() {
        modelManager = AppDataManager.getInstance(this);
        userSettings = modelManager.getOrCreateUserSettings();
        walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        sessionInstance = Jucore.getInstance().getSessionInstance();

        Bundle bundle = this.getIntent().getExtras();
        groupMessage = (ChatGroupMessage) bundle.getSerializable("chatGroupMessage");
        chatGroup = (ChatGroup) bundle.getSerializable("chatGroup");
        sendButtonLocation = bundle.getIntArray("sendButtonLocation");
        createTalkRecord();
        startVolumeTimer();
    }

    /**
     * Creates the record for the new voice message and queues a walkie-talkie request for it
     */
    private void createTalkRecord() {
        // The user id is narrowed to int for the upload task; the request then ties that task to
        // the group message id with 0 as its second argument.
        talkRecord = talkState.createGroupUploadTask(chatGroup, groupMessage, (int) userSettings.userId);
        WalkieTalkieRequest request = new WalkieTalkieRequest(talkRecord, 0, groupMessage.id);
        WalkieTalkieManager.createWalkieTalkie(request);
    }

    private int readVolumeLevel() {
        int volumeLevel = 0;
        // A stream id of zero or less means no stream yet, so the level stays 0 and the picture is
        // fully masked.
        streamId = walkieTalkie.WTStreamId;
        if (streamId > 0) {
            volumeLevel = sessionInstance.GetVoiceVolume(streamId);
            Log.i(TAG, "volumeLevel = " + volumeLevel);
        }
        return volumeLevel;
    }

    /**
     * The timer is set up to update the volume image at regular intervals
     */
    private void startVolumeTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }

        };
        // Starts at once and repeats every 200 ms; the task only posts to the handler because
        // views may be changed only on the main thread.
        timer.scheduleAtFixedRate(task, 0, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_talk_relativelayout:
            case R.id.chat_talk_background:
                finishTalk();
                break;
            default:
                break;
        }

    }

    /**
     * Mark the talk as finished and stop recording
     */
    public void finishTalk() {
        // Setting the flag first keeps onStop from stopping the recording a second time.
        finished = true;
        stopRecording();
    }

    /**
     * The UI interface calls functionality on the jucore backend to stop recording audio
     */
    public void stopRecording() {
        // The record is stopped before the duration check so both outcomes work with the final
        // length.
        recordResult = walkieTalkie.WTStopRecord();
        if (talkRecord != null) {
            MessageDispatcher.sendLengthWithId(talkRecord.localId, recordResult);
            talkRecord.duration = duration;
            talkRecord.length = recordResult;
        }
        // Only a duration strictly above 1000 counts; 1000 itself fails and the message is
        // discarded.
        if (duration > 1000) {
            finishWithSuccess();
        } else {
            finishWithFailure();
        }
    }

    /**
     * On succesfull end of recording, database gets updated duration of the record and activity finishes
     */
    private void finishWithSuccess() {
        saveDuration(duration);
        Intent intent = new Intent();
        intent.putExtra("result", "success");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Unsuccessfull end of recording finishes talk activity and informs parent activity that recording was unssuccessful
     */
    private void finishWithFailure() {
        // The message row is deleted before the record is submitted, and the caller gets RESULT_OK
        // with "fail" in the result extra.
        discardRecord();
        talkState.submitUploadTask(talkRecord);
        Intent intent = new Intent();
        intent.putExtra("result", "fail");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Save the recording duration of new audio recording in database
     */
    private void saveDuration(int duration) {
        // The duration is written into the message's "data3" field.
        ChatGroupMessageTableOperation.updateFieldById(this, groupMessage.id, duration, "data3");
    }

    /**
     * Remove audio recording data from database
     */
    private void discardRecord() {
        ChatGroupMessageTableOperation.deleteMessageById(groupMessage.id, this);
    }

    /**
     * Returns a copy of the source whose rows above the volume level are painted white, keeping the alpha.
     */
    public static Bitmap applyVolumeMask(Bitmap source, int volumeLevel) {

        // Level times 0.11 is clamped to 0 to 1: level 5 gives 0.55, level 10 gives 1.1, which is
        // clamped to 1.0.
        double volumePercentage = volumeLevel * 0.11;
        if (volumePercentage < 0) {
            volumePercentage = 0;
        }
        if (volumePercentage > 1.0) {
            volumePercentage = 1.0;
        }

        int sourceHeight = source.getHeight();
        // With a height of 100 and level 5, the boundary is 55, so the top 45 rows are painted and
        // the rest stay blank.
        int yBoundary = (int) (sourceHeight * volumePercentage);

        Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        int maxHeight = source.getHeight() - yBoundary;
        int sourceWidth = source.getWidth();

        Log.i(TAG, "volumePercentage = " + volumePercentage + " height = " + maxHeight + " width = " + sourceWidth);

        // The outer index runs over rows from the top and the inner one across columns; rows below
        // maxHeight are left transparent in the new bitmap.
        for (int x = 0; x < maxHeight; x++) {
            for (int y = 0; y < sourceWidth; y++) {
                // Each painted pixel keeps the source alpha but becomes white, so the shape stays
                // visible while its colour is removed.
                int maskedPixel = Color.argb(Color.alpha(source.getPixel(y, x)), 255, 255, 255);
                newBitmap.setPixel(y, x, maskedPixel);
            }
        }

        return newBitmap;

    }

}
