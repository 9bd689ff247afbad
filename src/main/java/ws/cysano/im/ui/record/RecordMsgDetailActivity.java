/*
 * Shows one saved recording's name, date and total length, and lets the user play or pause it,
 * rename it, share it or delete it. onCreate binds the views and copies fields out of the
 * "recordData" extra. It finishes at once unless the id, duration and path are all set; otherwise
 * it registers progressHandler with the session callback so that position updates reach
 * updateProgress. Playback goes through the walkie-talkie instance keyed by voiceId, and the
 * playing flag drives the play/stop icon. Renaming checks the "nameList" extra for clashes and
 * rewrites the manifest beside the audio file; onDestroy unhooks the handler and tears the
 * walkie-talkie down.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.walkietalkie.WalkieTalkieManager;
import ws.cysano.im.model.walkietalkie.WalkieTalkieRequest;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.record.RecordFileWriter;
import ws.cysano.im.model.recordfile.RecordManifestSaver;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class RecordMsgDetailActivity extends BaseActivity implements View.OnClickListener {
    private Button backButton;
    private TextView nameView;
    private TextView dateView;
    private ImageView shareView;
    private ImageView deleteView;
    private ImageView playStopView;
    /**
     * Record handed in by the launching screen; renaming edits its name in place before it is
     * written back to the manifest.
     */
    private RecordData recordDate;
    /**
     * True while playback should run; togglePlayback flips it before calling the engine, and
     * updatePlayButton reads it to pick the icon.
     */
    private boolean playing = false;
    private TextView playTimeView;
    private TextView totalTimeView;
    private long voiceId;
    /**
     * Total length, in the same unit as the positions given to updateProgress; onCreate finishes
     * when it is zero, so updateProgress never divides by zero.
     */
    private long durationMs;

    private ChatTalkSeekBar progressBar;
    public ISessionCallback sessionCallback;
    private String recordPath;
    public IWalkieTalkieInstance walkieTalkie;
    /**
     * Names of the listed records without their extension, used by renameRecord to refuse a name
     * that is already taken.
     */
    private ArrayList<String> nameList;

    /**
     * Turns a play position into a 0–100 bar value: with durationMs 8000 and positionM 2000, 2000
     * * 100 / 8000 gives 25. Once the position reaches or passes the duration, playback is stopped
     * and the bar, flag, icon and time text are reset so the next tap starts over.
     */
    private void updateProgress(int positionM) {
        int progress = positionM * 100 / (int) durationMs;

        progressBar.setProgress(progress);
        // Update current time
        playTimeView.setText(DateTimeUtil.formatDuration(positionM));

        if (positionM >= durationMs) {
            walkieTalkie.WTStopVoice(voiceId);
            progressBar.setProgress(0);
            playing = false;
            updatePlayButton();
            playTimeView.setText("00:00");
        }
    }

    /**
     * Receives the updates registered in onCreate; only what 30 is handled, and its arg2 is read
     * as the current play position.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    int pos = msg.arg2;
                    updateProgress(pos);
                    break;
            }
        }
    };

    /**
     * Asks the existing engine to play voiceId2; when that returns false, a WalkieTalkieRequest of
     * kind 2 carrying the path and id is created through WalkieTalkieManager instead.
     */
    public void playVoice(final long voiceId2, final String voicePath) {
        boolean ret = walkieTalkie.WTPlayVoice(voiceId2);
        if (!ret) {
            WalkieTalkieManager.createWalkieTalkie(new WalkieTalkieRequest(2,
                    voicePath, voiceId2));
        }
    }

    /**
     * Pauses rather than stops, so a later tap resumes through playVoice; the flag changes before
     * the engine call, and the caller refreshes the icon afterwards.
     */
    private void togglePlayback(final long voiceId, final String voicePath) {
        if (playing) {
            playing = false;
            walkieTalkie.WTPauseVoice(voiceId);
        } else {
            playing = true;
            playVoice(voiceId, voicePath);
        }

    }

    private void updatePlayButton() {
        if (playing) {
            playStopView.setBackgroundResource(R.drawable.audio_stop);
        } else {
            playStopView.setBackgroundResource(R.drawable.audio_play);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_msg_detail);
        // The views must exist before readArguments, which writes the record's name, date and
        // duration into them.
        bindViews();
        readArguments();
        // All three values are needed: the id for the engine, the duration for the progress
        // arithmetic and the path for playVoice's fallback request.
        if ((0 != voiceId) && (0 != durationMs) && !(StringUtil.isEmpty(recordPath))) {
            // init callback
            sessionCallback = Jucore.getInstance().getSessionCallback();
            if (sessionCallback == null) {
                finish();
                return;
            }
            sessionCallback.registHandler(progressHandler);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lockFlag comes from BaseActivity; when it is set, MainActivity is opened with the
        // "valut" extra and the flag is cleared so this runs once per setting.
        if (lockFlag) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("valut", true);
            startActivity(i);
            lockFlag = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped, not paused, whenever the screen leaves view, and the icon is reset
        // to match.
        if (walkieTalkie != null && 0 != voiceId) {
            playing = false;
            walkieTalkie.WTStopVoice(voiceId);
            updatePlayButton();
        }
    }

    private void bindViews() {
        playStopView = (ImageView) findViewById(R.id.record_playstop);
        playStopView.setOnClickListener(this);

        deleteView = (ImageView) findViewById(R.id.record_detail_delete);
        deleteView.setOnClickListener(this);

        shareView = (ImageView) findViewById(R.id.record_detail_share);
        shareView.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.record_detail_back_btn);
        backButton.setOnClickListener(this);

        playTimeView = (TextView) findViewById(R.id.record_playtime);
        totalTimeView = (TextView) findViewById(R.id.record_totaltime);
        nameView = (TextView) findViewById(R.id.record_detail_name);
        dateView = (TextView) findViewById(R.id.record_detail_datetime);

        progressBar = (ChatTalkSeekBar) findViewById(R.id.record_play_progressbar);
    }

    /**
     * Copies the record's fields into the activity; when no record arrives, voiceId and durationMs
     * stay 0 and onCreate finishes. The walkie-talkie instance is fetched either way.
     */
    private void readArguments() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            recordDate = (RecordData) bundle.getSerializable("recordData");
            nameList = (ArrayList<String>) bundle.getSerializable("nameList");
        }

        if (recordDate != null) {
            // Both branches show the name with its extension removed.
            if (recordDate.status == 1) {
                String nameVal = PrivateDocUtils.stripExtension(recordDate.name);
                nameView.setText(nameVal);
            } else {
                nameView.setText(PrivateDocUtils.stripExtension(recordDate.name));
            }
            dateView.setText(recordDate.createTime);
            totalTimeView.setText(recordDate.duration);
            voiceId = recordDate.msgId;
            durationMs = recordDate.fileTimeDuration;
            recordPath = recordDate.filePath;
        }
        walkieTalkie = Jucore.getInstance().getWalkieTalkie();
    }

    @Override
    protected void onDestroy() {
        // The handler is cleared first so that no progress message arrives after the walkie-talkie
        // is destroyed.
        if (sessionCallback != null) {
            sessionCallback.clearHandler();
        }
        WalkieTalkieManager.destroyWalkieTalkie();
        super.onDestroy();
    }

    /**
     * Returns false only when newName is already in nameList, after showing a warning. Otherwise
     * it stores the name with ".wav" appended, rewrites the manifest and returns true, even if
     * saving throws, because the IOException is only printed.
     */
    private boolean renameRecord(String newName) {
        boolean flag = false;
        if (nameList.contains(newName)) {
            showDuplicateNameDialog();
        } else {
            if (recordDate.status == 1) {
                recordDate.name = newName + ".wav";

                // The manifest sits beside the audio file with the last four characters swapped,
                // so "/d/abc.wav" becomes "/d/abc.manifest"; the old file is deleted before the
                // saver writes the updated record.
                String recordPu8Path = recordDate.filePath.substring(0, recordDate.filePath.length() - 4)
                        + ".manifest";
                File file = new File(recordPu8Path);
                if (file.exists()) {
                    FileUtil.deleteFile(file);
                }
                RecordManifestSaver recordManifestSaver = new RecordManifestSaver(RecordMsgDetailActivity.this,
                        recordDate.filePath);
                try {
                    recordManifestSaver.save(recordDate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                recordDate.name = newName + ".wav";

                String socialRecordPu8Path = recordDate.filePath.substring(0, recordDate.filePath.length() - 4)
                        + ".manifest";
                File file = new File(socialRecordPu8Path);
                if (file.exists()) {
                    FileUtil.deleteFile(file);
                }
                RecordManifestSaver recordManifestSaver = new RecordManifestSaver(RecordMsgDetailActivity.this,
                        recordDate.filePath);
                try {
                    recordManifestSaver.save(recordDate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            flag = true;
        }
        return flag;
    }

    private void showDuplicateNameDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.duplicated_record_name);
        dialog.setMessageSpanned(Html.fromHtml(getResources().getString(R.string.enter_different_record_name)));
        dialog.setSinglePositiveButton(R.string.ok, null);
        dialog.show();
    }

    /**
     * Opens the share screen with the record and the isMsgRecord flag, using request code 6.
     */
    private void shareRecord() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", recordDate);
        bundle.putBoolean("isMsgRecord", true);
        intent.setClass(RecordMsgDetailActivity.this, RecordShareActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 6);
    }

    private void showRenameDialog() {
        // dialog with edit text for changing the record name
        final MessageDialog dialog = new MessageDialog(this);
        final EditText nameEdit = dialog.showEditText();
        String originalName;
        // Both branches pre-fill the field with the current name minus its extension, and the
        // cursor is then placed at the end.
        if (recordDate.status == 1) {
            originalName = PrivateDocUtils.stripExtension(recordDate.name);
        } else
            originalName = PrivateDocUtils.stripExtension(recordDate.name);

        nameEdit.setText(originalName);
        nameEdit.setSelection(originalName.length());
        dialog.setTitle(R.string.audio_rec_name);
        dialog.setMessage(R.string.audio_enter_name_tip);
        dialog.alignMessageLeft();
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed input is applied only when it differs from the original and is not
                // empty; the title changes only if renameRecord accepted the name.
                String newName = nameEdit.getText().toString().trim();

                dialog.dismiss();
                if (!originalName.equals(newName) && !newName.equals("")) {
                    if (renameRecord(newName)) {
                        nameView.setText(newName);
                    }
                }
            }
        });
        dialog.show();

        // The keyboard is raised after show() so that it attaches to the visible edit field.
        KeyboardUtil.showKeyboard(nameEdit, this);
    }

    @Override
    public void onClick(View v) {
        // A click within 1000 ms of the previous one is dropped, which keeps a double tap from
        // opening two dialogs or toggling playback twice.
        if (DoubleClickGuard.isFastClickWithin(1000L)) {
            return;
        }

        switch (v.getId()) {
            case R.id.record_detail_back_btn:
                finish();
                break;
            case R.id.record_detail_input_rl:
                showRenameDialog();
                break;

            case R.id.record_playstop:
                togglePlayback(voiceId, recordPath);
                // The icon is refreshed here because togglePlayback only changes the flag.
                updatePlayButton();
                break;
            case R.id.record_detail_share:
                shareRecord();
                break;
            case R.id.record_detail_delete:
                final MessageDialog dialog = new MessageDialog(RecordMsgDetailActivity.this);
                dialog.setTitle(R.string.contacts_context_menu_delete);
                dialog.setMessage(R.string.audio_delete);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // After the user confirms, the record's files are removed through
                        // RecordFileWriter and the screen closes.
                        RecordFileWriter recordFileWriter = new RecordFileWriter(RecordMsgDetailActivity.this,
                                recordDate.filePath);
                        recordFileWriter.deleteFiles();
                        finish();
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            default:
                break;
        }
    }
}
