/*
 * Shows one saved recording passed in the launching intent and lets the user play, rename, share
 * or delete it. loadRecordData reads the RecordData and the list of existing names from the intent
 * extras and fills the labels. startPlaying hands the record's tempPath and uiHandler to a new
 * PcmPlayer and starts a one-second Timer whose ticks are posted to uiHandler, so the labels
 * change on the main thread. stopPlaying undoes all of that and is reused by the play/stop button,
 * the handler's stop code, deletion and onDestroy. Renaming deletes the record's old manifest and
 * rewrites its metadata through RecordFileWriter.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.record.RecordFileWriter;
import ws.cysano.im.model.virtual_number.media.PcmPlayer;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Audio detail activity
 *
 */
public class RecordDetailActivity extends BaseActivity implements OnClickListener {
    /**
     * True between startPlaying and stopPlaying; the play/stop button, the delete confirmation and
     * onDestroy branch on it.
     */
    private boolean playing = false;
    private ImageView playStopButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private TextView nameText;
    private TextView dateTimeText;
    private TextView playTimeText;
    private TextView totalTimeText;
    private Button backButton;
    private RecordData recordData;
    private ArrayList<String> nameList;
    /**
     * A new player is created for each playback and set back to null on stop, so the handler's
     * stop code only acts while a player exists.
     */
    protected PcmPlayer audioPlayer;
    private ChatTalkSeekBar progressBar;

    /**
     * Recreated for every playback because a cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer playTimer;
    /**
     * Elapsed time is measured from this wall-clock start rather than by counting ticks, so a late
     * tick still shows the right time.
     */
    private Date startDate;
    private long elapsedSeconds;

    /**
     * The views must be bound before loadRecordData writes into the labels.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_detail);
        initViews();
        loadRecordData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When lockFlag is set on resume, opens MainActivity with the "valut" extra and clears the
        // flag so the redirect happens once per setting.
        if (lockFlag) {
            Intent intent = new Intent(RecordDetailActivity.this, MainActivity.class);
            intent.putExtra("valut", true);
            startActivity(intent);
            lockFlag = false;
        }
    }

    private void initViews() {
        playStopButton = (ImageView) findViewById(R.id.record_playstop);
        playStopButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.record_detail_delete);
        deleteButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.record_detail_share);
        shareButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.record_detail_back_btn);
        backButton.setOnClickListener(this);
        playTimeText = (TextView) findViewById(R.id.record_playtime);
        totalTimeText = (TextView) findViewById(R.id.record_totaltime);
        nameText = (TextView) findViewById(R.id.record_detail_name);
        dateTimeText = (TextView) findViewById(R.id.record_detail_datetime);
        progressBar = (ChatTalkSeekBar) findViewById(R.id.record_play_progressbar);
    }

    /**
     * With no intent, recordData stays null and the labels keep their layout text. For either
     * status the name is shown without its extension.
     */
    private void loadRecordData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            recordData = (RecordData) bundle.getSerializable("recordData");
            nameList = (ArrayList<String>) bundle.getSerializable("nameList");
        }

        if (null != recordData) {
            if (recordData.status == 1) {
                String recName = PrivateDocUtils.stripExtension(recordData.name);
                nameText.setText(recName);
            } else {
                nameText.setText(PrivateDocUtils.stripExtension(recordData.name));
            }
            // createTime and duration are displayed as the strings stored in the record, not
            // reformatted.
            dateTimeText.setText(recordData.createTime);
            totalTimeText.setText(recordData.duration);
        }
    }

    /**
     * Resets the button icon, cancels the timer, stops and drops the player, and clears the seek
     * bar and time label. Each resource is null-checked, so it also works when playback never
     * fully started.
     */
    private void stopPlaying() {
        playing = false;
        playStopButton.setBackgroundResource(R.drawable.audio_play);
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }
        progressBar.setProgress(0);
        playTimeText.setText("00:00");
        Logger.info("RecordDetailActivity", "stopPlayRec()");
    }

    /**
     * Any exception during setup is only logged. By then playing and the stop icon are already
     * set, so the next click on the button runs stopPlaying.
     */
    private void startPlaying() {
        try {
            playing = true;
            playStopButton.setBackgroundResource(R.drawable.audio_stop);
            audioPlayer = new PcmPlayer();
            audioPlayer.setSource(recordData.tempPath, uiHandler);
            audioPlayer.start();
            // startDate is set before the timer exists because the first tick runs at once (delay
            // 0) and measures from it.
            startDate = new Date();
            playTimer = new Timer("recordTimer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updatePlayTime();
                }
            };
            // No initial delay, then one tick every 1000 ms until stopPlaying cancels the timer.
            playTimer.schedule(timerTask, 0, 1000);
            Logger.info("RecordDetailActivity", "startPlayRec()");
        } catch (Exception e) {
            Logger.error("RecordDetailActivity", "wav play prepare() failed");
        }
    }

    /**
     * Playback is stopped before super.onDestroy so the timer thread and the player do not outlive
     * the screen.
     */
    protected void onDestroy() {
        if (playing) {
            stopPlaying();
        }
        super.onDestroy();
    }

    /**
     * Runs on the Timer's thread, so it only computes the text and posts it as message code 2;
     * uiHandler then sets the label. Example: 65,400 ms since startDate gives elapsedSeconds 65,
     * which formatDuration turns into the label text.
     */
    private void updatePlayTime() {
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;
        Date currentDate = new Date();
        long millis = currentDate.getTime() - startDate.getTime();

        elapsedSeconds = millis / 1000;
        String elapsedTimeStr = CallPlusManager.formatDuration(elapsedSeconds);

        Bundle data = new Bundle();
        data.putString("time", elapsedTimeStr);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    /**
     * The new name is checked against nameList, which holds every listed record's name without its
     * extension. A duplicate shows a dialog and returns false; otherwise ".wav" is appended and
     * the metadata is written again.
     */
    private boolean renameRecord(String name) {
        boolean sucessful = false;

        if (nameList.contains(name)) {
            showDuplicateNameDialog();
        } else {
            String oldName = recordData.name;
            if (recordData.status == 1) {
                recordData.name = name + ".wav";
                // The manifest path is the file path minus its last four characters plus
                // ".manifest": "a/rec.dat" becomes "a/rec" and then "a/rec.manifest". This relies
                // on a four-character extension.
                String manifestPath = recordData.filePath.substring(0, recordData.filePath.length() - 4) + ".manifest";
                // The old manifest is removed before exportRecord writes metadata carrying the new
                // name.
                if (new File(manifestPath).exists()) {
                    FileUtil.deleteFile(new File(manifestPath));
                }
                RecordFileWriter recordFileWriter = new RecordFileWriter(this, recordData.filePath);
                try {
                    recordFileWriter.exportRecord(recordData);

                } catch (IOException e) {
                    e.printStackTrace();
                    recordData.name = oldName;
                    return false;
                }
            } else {
                recordData.name = name + ".wav";
                // Same manifest derivation and rewrite as the status-1 branch.
                String manifestPath = recordData.filePath.substring(0, recordData.filePath.length() - 4) + ".manifest";
                if (new File(manifestPath).exists()) {
                    FileUtil.deleteFile(new File(manifestPath));
                }
                RecordFileWriter recordFileWriter = new RecordFileWriter(this, recordData.filePath);
                try {
                    recordFileWriter.exportRecord(recordData);

                } catch (IOException e) {
                    e.printStackTrace();
                    recordData.name = oldName;
                    return false;
                }
            }

            // A duplicate name yields false. An IOException from exportRecord is printed, the old
            // name is restored, and false is returned.
            sucessful = true;
        }

        return sucessful;
    }

    /**
     * The message text comes from an HTML resource rendered by Html.fromHtml; the single OK button
     * has no listener of its own.
     */
    private void showDuplicateNameDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.duplicated_record_name);
        dialog.setMessageSpanned(Html.fromHtml(getResources().getString(R.string.enter_different_record_name)));
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Passes the whole record to RecordShareActivity under the key "data", with request code 6.
     */
    private void shareRecord() {

        Intent intent2 = new Intent();
        Bundle data = new Bundle();
        data.putSerializable("data", recordData);
        intent2.setClass(this, RecordShareActivity.class);
        intent2.putExtras(data);
        this.startActivityForResult(intent2, 6);

    }

    /**
     * Prefills the field with the current name without its extension and puts the caret at its
     * end.
     */
    private void showRenameDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        final EditText nameEditText = dialog.showEditText();
        String tempName;
        if (recordData.status == 1) {
            tempName = PrivateDocUtils.stripExtension(recordData.name);

        } else {
            tempName = PrivateDocUtils.stripExtension(recordData.name);
        }
        nameEditText.setText(tempName);
        nameEditText.setSelection(tempName.length());

        dialog.setTitle(R.string.audio_rec_name);
        dialog.setMessage(R.string.audio_enter_name_tip);
        dialog.alignMessageLeft();
        // Kept so that confirming an unchanged name does nothing.
        final String originalName = tempName;
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString().trim();
                dialog.dismiss();
                // Only a trimmed name that is non-blank and differs from the original is renamed.
                // For example, " rec 2 " becomes "rec 2". The title label changes only when
                // renameRecord reports success.
                if (!originalName.equals(name) && !name.equals("")) {
                    if (renameRecord(name) == true) {
                        nameText.setText(name);
                    }
                }
            }
        });
        dialog.show();

        // The keyboard is requested after show() so that the edit field is already on screen.
        KeyboardUtil.showKeyboard(nameEditText, this);
    }

    @Override
    public void onClick(View v) {
        // A click that comes within 1000 ms of the previous one is ignored.
        if (DoubleClickGuard.isFastClickWithin(1000)) {
            return;
        }

        switch (v.getId()) {
        case R.id.record_playstop:
            if (!playing) {
                startPlaying();
            } else {
                stopPlaying();
            }
            break;

        case R.id.record_detail_share:
            shareRecord();
            break;

        case R.id.record_detail_delete:
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.contacts_context_menu_delete);
            dialog.setMessage(R.string.audio_delete);
            dialog.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Playback is stopped first, so the player and timer are released before the
                    // record's files are removed and the screen closes.
                    if (playing) {
                        stopPlaying();
                    }
                    RecordFileWriter recordFileWriter = new RecordFileWriter(RecordDetailActivity.this, recordData.filePath);
                    recordFileWriter.deleteFiles();
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
            break;

        case R.id.record_detail_back_btn:
            finish();
            break;

        // Opens the rename dialog for the record's name row.
        case R.id.record_detail_input_rl:
            showRenameDialog();
            break;

        default:
            break;
        }
    }

    /**
     * Runs on the main thread. Code 2 carries the timer's formatted time. Code 1 resets the seek
     * bar and ends playback if a player is still held. Code 3 sets the seek bar to msg.arg1. The
     * player receives this handler through setSource.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                progressBar.setProgress(0);
                if (audioPlayer != null) {
                    stopPlaying();
                }
                break;
            case 2:// Play Time
                Bundle bundle = msg.getData();
                playTimeText.setText(bundle.getString("time"));
                break;
            case 3:
                progressBar.setProgress(msg.arg1);
                break;
            default:
                break;
            }
        }
    };

}
