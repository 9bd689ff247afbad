/*
 * Lists the user's encrypted recordings, records new ones and opens a chosen one in
 * RecordDetailActivity. Recording goes through the shared PcmRecorder, which is given
 * RecordHandler, and a one-second Timer posts the elapsed-time text (code 1) to the same handler.
 * After stopRecording shows a loading dialog, code 5 starts a thread that encrypts the raw wav
 * into a .dat file and writes its metadata. Code 2 then closes the dialog and either finishes or
 * refreshes the list. Opening an item decrypts its .dat back to tempPath on a worker thread, and
 * code 3 launches the detail screen with that record and the current name list.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.record.RecordFileWriter;
import ws.cysano.im.model.record.RecordScanner;
import ws.cysano.im.model.virtual_number.media.PcmRecorder;
import ws.cysano.im.model.recordfile.RecordFileStore;
import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class RecordListActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    private ListView listView;
    private TextView timeText;
    private ImageView recordButton;
    private RelativeLayout timeLayout;
    private Button backButton;
    private RecordListAdapter adapter;

    private PcmRecorder recorder;
    private boolean recording = false;
    /**
     * RecordHandler holds this activity only through a SoftReference, so queued messages do not
     * keep it strongly reachable.
     */
    private Handler handler = new RecordHandler(this);
    private Timer timer;
    private Date startDate;
    /**
     * Written by the timer thread. It is read by the two-second stop check and by saveRecording
     * for the stored duration.
     */
    private long elapsedSeconds;
    /**
     * Sorted newest createTime first, with the in-progress placeholder at index 0 when it exists.
     * List positions from clicks and from message code 3 index into it.
     */
    private ArrayList<RecordData> records;
    /**
     * Names without extensions, including the placeholder's, handed to RecordDetailActivity for
     * its duplicate-name check.
     */
    private ArrayList<String> nameList = new ArrayList<String>();
    private RecordFileStore settings;
    private LoadingDialog loadingDialog;

    /**
     * Set in onDestroy so that a late code 5 does not start a save.
     */
    private boolean destroyed = false;

    /**
     * Set when the user chooses to save while leaving. Code 2 then finishes the screen instead of
     * refreshing the list.
     */
    private boolean saveAfterStop = false;
    private RecordScanner recordStore;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_list);

        initViews();

        initDependencies();
        registerPinReceiver();
    }

    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    private void registerPinReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(pinReceiver, intentFilter);
    }

    private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                // A missing extra counts as false, so the screen finishes unless the broadcast
                // reports correct input.
                boolean b = intent.getBooleanExtra("input_correct", false);
                if (b == false) {
                    RecordListActivity.this.finish();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so renames and deletions made in the detail screen
        // show up.
        refreshList();
    }

    private void initViews() {
        recordButton = (ImageView) findViewById(R.id.record_list_below_midimg);
        recordButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.record_list_back_btn);
        backButton.setOnClickListener(this);
        timeLayout = (RelativeLayout) findViewById(R.id.record_list_time_relativelayout);
        timeText = (TextView) findViewById(R.id.record_list_time_tv);
        listView = (ListView) findViewById(R.id.record_list_lv);
        listView.setOnItemClickListener(this);
        loadingDialog = new LoadingDialog(this);


        DotLockHelper.checkDotLock(this, 255, 32);
    }

    /**
     * Creates the per-user record folder and its temp subfolder first, then gets the shared
     * recorder bound to this screen's handler, the scanner that lists records, and the store used
     * for the placeholder check.
     */
    private void initDependencies() {
        ensureRecordDir();
        recorder = PcmRecorder.getInstance(handler, false);
        recordStore = new RecordScanner();

        settings = new RecordFileStore();
        settings.ensureDirs();
    }

    /**
     * Runs on the Timer's thread and posts the text as code 1 for the handler to display. Example:
     * 125,900 ms since startDate gives elapsedSeconds 125.
     */
    private void updateElapsedTime() {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Date currentDate = new Date();
        long millis = currentDate.getTime() - startDate.getTime();

        elapsedSeconds = millis / 1000;
        String elapsedTimeStr = CallPlusManager.formatDuration(elapsedSeconds);

        Bundle data = new Bundle();
        data.putString("time", elapsedTimeStr);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * When the store reports manifests, adds a placeholder at index 0 whose duration, createTime
     * and filePath are all RecordFileStore.queryTimeKey; onItemClick recognises it by that
     * createTime.
     */
    private void addRecordingItem() {
        if (settings.hasManifests()) {
            RecordData dr = new RecordData();
            dr.name = getString(R.string.Key_5002_voice_chat_recording_title);
            dr.userId = AppDataManager.peekInstance().getCurrentUserId();
            dr.duration = RecordFileStore.queryTimeKey;
            dr.createTime = RecordFileStore.queryTimeKey;
            dr.filePath = RecordFileStore.queryTimeKey;
            records.add(0, dr);
        }
    }

    /**
     * Reuses the same list object, so the adapter made on the first call keeps seeing the current
     * contents.
     */
    private void refreshList() {
        if (records == null) {
            records = new ArrayList<RecordData>();
        } else {
            records.clear();
        }
        records.addAll(recordStore.listRecords());
        // An ascending sort by createTime, ignoring case, followed by a reverse gives descending
        // string order. The placeholder is added afterwards so it stays first.
        Collections.sort(records, new RecordDateComparator());
        Collections.reverse(records);

        addRecordingItem();
        if (adapter == null) {
            adapter = new RecordListAdapter(this, records);
        } else {
            adapter.setRecords(records);
        }

        // Rebuilt on each refresh so it matches the records now shown.
        nameList.clear();
        for (RecordData data : records) {
            nameList.add(PrivateDocUtils.stripExtension(data.name));
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * The recorder returns 1000 on success. Any other result is only logged and leaves the state
     * unchanged.
     */
    private void startRecording() {
        int result = recorder.startRecord();
        if (result == 1000) {
            recording = true;
            recordButton.setBackgroundResource(R.drawable.record_stop);
            timeLayout.setVisibility(View.VISIBLE);
            startDate = new Date();
            timer = new Timer("recordTimer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateElapsedTime();
                }
            };
            timer.schedule(timerTask, 0, 1000);
            AppDataManager appDataManager = AppDataManager.peekInstance();
            // This shared flag is cleared after the save thread finishes or in onDestroy.
            appDataManager.audioRecording = true;
        } else {
            Logger.error("RecordListActivity", "start record failed, result=" + result);
        }
    }

    /**
     * Does not save by itself. The non-cancelable loading dialog stays up until code 2 dismisses
     * it after the background save.
     */
    private void stopRecording() {
        recording = false;
        recordButton.setBackgroundResource(R.drawable.record_start);
        recorder.stopRecord();
        timeLayout.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Runs on the save thread. The raw wav is encrypted with the AES key from CryptoKeyManager,
     * and that key is stored Base64-encoded in the record so onItemClick can decrypt it later.
     */
    private void saveRecording() {
        CryptoKeyManager keyManager = new CryptoKeyManager();
        byte[] aesKeyBytes = keyManager.getAesKeyBytes();
        PrivateDocCrypto crypto = new PrivateDocCrypto(aesKeyBytes);

        String rawPath = recorder.getFilePath();
        // Example: ".../42/temp/x.wav" becomes ".../42/x.dat", so the encrypted file sits beside
        // the temp folder rather than in it.
        String cookedPath = rawPath.replace("temp/", "").replace(".wav", ".dat");
        int result = crypto.encryptFile(recorder.getFilePath(), cookedPath);
        // A negative result is logged and no metadata is written; the raw wav stays in temp until
        // onDestroy removes the folder.
        if (result >= 0) {
            RecordData dr = new RecordData();
            dr.filePath = cookedPath;
            dr.aesKey = Base64.encodeToString(aesKeyBytes, Base64.NO_WRAP);
            dr.userId = AppDataManager.peekInstance().getCurrentUserId();
            dr.duration = CallPlusManager.formatDuration(elapsedSeconds);
            dr.createTime = DateUtil.getCurrentDateTime();
            // The persisted counter is incremented before use. A stored 4 becomes 5, and the name
            // is the "new record" string followed by "5.wav".
            int audioNo = PreferenceKeys.getInt2("audioNumber", this);
            audioNo = audioNo + 1;
            PreferenceKeys.putInt2("audioNumber", audioNo, this);
            dr.name = getString(R.string.audio_new_record) + audioNo + ".wav";
            // tempPath names the raw wav that is deleted just below. onItemClick decrypts into it
            // again whenever the file no longer exists.
            dr.tempPath = recorder.getFilePath();
            RecordFileWriter recordFileWriter = new RecordFileWriter(this, cookedPath);
            try {
                recordFileWriter.exportRecord(dr);
                // delete wav file
                File f = new File(recorder.getFilePath());
                f.delete();

                AppEventTracker.trackAppsFlyerEvent("audio");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("RecordListActivity", "save record failed :" + cookedPath);
        }
    }

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastClickWithin(1000)) {
            return;
        }

        switch (v.getId()) {
        case R.id.record_list_below_midimg:
            if (!recording) {

                // The size check counts the in-progress placeholder too. Without premium, a sixth
                // entry opens the premium guide instead of recording.
                if (records.size() >= 5 && !PremiumFeatures.isPremiumPurchased()) {
                    GuideManager.startPremiumGuide("B5", this);
                } else {
                    startRecording();
                }
            } else {
                // A stop click during the first two seconds is ignored, so every saved recording
                // is at least two seconds long.
                if (elapsedSeconds >= 2) {
                    stopRecording();
                }
                // do nothing when less than 2 seconds
            }
            break;

        case R.id.record_list_back_btn:
            // When leaving during a recording, "yes" stops and saves and then finishes via code 2.
            // "No" finishes at once, and onDestroy stops the recorder while destroyed blocks the
            // save.
            if (!recording) {
                finish();
            } else {
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setTitle(R.string.tip);
                msgDialog.setMessage(R.string.audio_save_record);
                msgDialog.setCancelable(false);
                msgDialog.setPositiveButton(R.string.yes, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAfterStop = true;
                        stopRecording();
                    }
                });
                msgDialog.setNegativeButton(R.string.no, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecordListActivity.this.finish();
                    }
                });
                msgDialog.show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * destroyed is set before the recorder is stopped, so a code 5 caused by that stop is ignored.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        destroyed = true;

        if (recording) {
            recorder.stopRecord();
            AppDataManager appDataManager = AppDataManager.peekInstance();
            appDataManager.audioRecording = false;
        }
        unregisterReceiver(pinReceiver);
        // Removes the per-user temp folder, including decrypted copies made for playback.
        FileUtil.deleteDirectory(StoragePaths.recordDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId())
                + "/temp");
    }

    /**
     * Creates recordDir plus the user id, and its "/temp" subfolder, when they are missing.
     */
    private void ensureRecordDir() {
        String filePath = StoragePaths.recordDir + String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        filePath += "/temp";
        dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private static class RecordHandler extends Handler {
        private SoftReference<RecordListActivity> parent;

        public RecordHandler(RecordListActivity activity) {
            parent = new SoftReference<RecordListActivity>(activity);
        }

        /**
         * Returns at once when the activity reference has been cleared.
         */
        public void handleMessage(Message msg) {
            RecordListActivity activity = parent.get();
            if (activity == null) {
                return; // do nothing if activity is null
            }
            if (msg.what == 1) {
                // render elapsed time view
                String elapsedTime = msg.getData().getString("time");
                // The shown limit "/60:00" is only appended to the label text here.
                final String msgText = elapsedTime + "/60:00";
                activity.timeText.setText(msgText);
            } else if (msg.what == 5) {
                if (!activity.destroyed) {
                    // save the recording in the background
                    Thread saveThread = new Thread() {
                        public void run() {
                            activity.saveRecording();
                            AppDataManager appDataManager = AppDataManager.peekInstance();
                            appDataManager.audioRecording = false;
                            Message msg = obtainMessage();
                            msg.what = 2;
                            sendMessage(msg);
                        }
                    };
                    saveThread.start();
                }

            } else if (msg.what == 2) {
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }
                if (activity.saveAfterStop) {
                    activity.finish();
                } else {
                    Logger.info("RecordListActivity", "refresh rec list!");
                    activity.refreshList();
                }

            } else if (msg.what == 3) {
                if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                    activity.loadingDialog.dismiss();
                }
                // arg1 is the clicked position, and records is read again as it stands when the
                // message is handled.
                int position = msg.arg1;
                RecordData recordData = activity.records.get(position);
                Intent intent = new Intent();
                Bundle data = new Bundle();
                data.putSerializable("recordData", recordData);
                data.putSerializable("nameList", activity.nameList);
                intent.putExtras(data);
                intent.setClass(activity, RecordDetailActivity.class);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Double clicks are filtered by DoubleClickGuard.isFastDoubleClick before any work starts.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (arg0.getId()) {
        case R.id.record_list_lv:
            Logger.info("RecordListActivity", "start onItemClick, position =" + position);
            RecordData nowRecData = (RecordData) arg0.getItemAtPosition(position);

            // The placeholder opens RecordMsgListActivity instead of decrypting anything.
            if (nowRecData.createTime.equals(RecordFileStore.queryTimeKey)) {
                // if is recording one
                Intent intent = new Intent();
                intent.setClass(this, RecordMsgListActivity.class);
                startActivity(intent);
            } else {
                // decrypt .dat to .wav
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                new Thread() {
                    public void run() {
                        RecordData record = (RecordData) records.get(position);
                        File tempFile = new File(record.tempPath);
                        // An existing decrypted copy at tempPath is reused; otherwise the .dat
                        // file is decrypted with the record's stored key.
                        if (!tempFile.exists()) {
                            byte[] keyBytes = Base64.decode(record.aesKey, Base64.NO_WRAP);
                            PrivateDocCrypto crypto = new PrivateDocCrypto(keyBytes);
                            crypto.decryptFile(record.filePath, record.tempPath);
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Compares by createTime, ignoring case.
     */
    private class RecordDateComparator implements Comparator {
        /**
         * A raw Comparator, so an argument that is not a RecordData throws ClassCastException.
         */
        public int compare(Object lhs, Object rhs) {
            return compareRecords(((RecordData) lhs), ((RecordData) rhs));
        }

        public int compareRecords(RecordData left, RecordData right) {
            return left.createTime.compareToIgnoreCase(right.createTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        default:
            break;
        }
    }

}
