/*
 * Lets the user pick one of the saved recordings to send, with an optional preview of each.
 * RecordScanner supplies the list, shown in descending createTime text order. A row's play button
 * decrypts that record into its temp path on a worker thread, and playerHandler then starts a
 * PcmPlayer on the file. One record plays at a time, tracked by playing, playIcon, playingRecord
 * and player. Pressing send stops any preview and returns the record's path and manifest path with
 * RESULT_OK; onDestroy stops playback and deletes the user's temp folder.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.PrivateDocCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.model.record.RecordScanner;
import ws.cysano.im.model.virtual_number.media.PcmPlayer;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class RecordSendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Current preview player; set to null when playback is stopped.
     */
    protected PcmPlayer player;
    private Button backButton;
    private RecordSendAdapter adapter;
    private RecordScanner recordStore;
    private ArrayList<RecordData> records;
    private LoadingDialog loadingDialog;
    private ListView listView;
    private boolean playing = false;
    /**
     * Play button of the row being previewed, kept so its icon can be switched back when playback
     * stops.
     */
    private ImageView playIcon = null;
    /**
     * Record being previewed; it is compared against a tapped row to tell a stop tap from a new
     * selection.
     */
    private RecordData playingRecord = null;
    private boolean resultPending = false;

    private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("input_correct", false)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_send);
        initViews();
        initData();
        registerPinReceiver();
    }

    private void registerPinReceiver() {
        registerReceiver(this.pinReceiver, new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.record_send_back_btn);
        backButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.record_send_lv);
        loadingDialog = new LoadingDialog(this);

        DotLockHelper.checkDotLock(this, 255, 32);// 检查点阵锁
    }

    private void initData() {
        recordStore = new RecordScanner();
        refreshList();
    }

    /**
     * Replaces records with a fresh list from the scanner, sorts it by descending createTime text,
     * and shows a toast when the list is empty.
     */
    private void refreshList() {
        records = recordStore.listRecords();

        Collections.sort(records, new RecordSendDateComparator());
        Collections.reverse(records);
        if (adapter == null) {
            adapter = new RecordSendAdapter(this, records, itemClickListener);
        } else {
            adapter.setRecords(records);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (records.size() == 0) {
            Toast.makeText(this, R.string.audio_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the flag and the stop icon before starting, then plays the decrypted temp file, with
     * playerHandler given to the player as its message target; exceptions are only logged.
     */
    private void startPlayback() {
        try {
            playing = true;
            playIcon.setBackgroundResource(R.drawable.audio_stop);

            player = new PcmPlayer();
            player.setSource(playingRecord.tempPath, playerHandler);
            player.start();

            Logger.debug("RecordSendActivity", "startPlayRec()");
        } catch (Exception ex) {
            Logger.error("RecordSendActivity", "wav play prepare() failed");
        }
    }

    /**
     * The flag and icon are reset first; then any player is stopped and dropped, so this also
     * works when no player exists.
     */
    private void stopPlayback() {
        playing = false;
        playIcon.setBackgroundResource(R.drawable.audio_play);

        if (player != null) {
            player.stopPlay();
            player = null;
        }

        Logger.debug("RecordSendActivity", "stopPlayRec()");
    }

    private void preparePlayback() {
        // The loading dialog cannot be cancelled while the worker runs, because playback waits for
        // message 5 from that worker.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // decrypt the record into its temp file if not done yet
                File f = new File(playingRecord.tempPath);
                // Decryption runs only when the temp file is missing, so a second preview of the
                // same record reuses the earlier output. The key is Base64 text stored in the
                // record and is decoded with NO_WRAP.
                if (!f.exists()) {
                    byte[] pwdByte = Base64.decode(playingRecord.aesKey, Base64.NO_WRAP);
                    PrivateDocCrypto crypto = new PrivateDocCrypto(pwdByte);
                    crypto.decryptFile(playingRecord.filePath, playingRecord.tempPath);
                }
                Message msg = playerHandler.obtainMessage();
                msg.what = 5;
                playerHandler.sendMessage(msg);
            }
        }.start();
    }

    private Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 clears all preview state when a player exists; what 5 comes from
            // preparePlayback once the temp file is ready.
            if (msg.what == 1) {
                if (player != null) {
                    stopPlayback();
                    playIcon = null;
                    playingRecord = null;
                }
            } else if (msg.what == 5) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                startPlayback();
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastClickWithin(1000L)) {
            return;
        }

        switch (v.getId()) {
            case R.id.record_send_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (DoubleClickGuard.isFastClickWithin(1000L)) {
                return;
            }

            switch (v.getId()) {
                case R.id.record_send_playstop:
                    // Each row's button carries its RecordData as the view tag.
                    final RecordData data = (RecordData) v.getTag();
                    // Tapping the row that is already playing stops it and ends here; tapping
                    // another row first stops the current preview and then prepares the new one.
                    if (data.equals(playingRecord)) {
                        stopPlayback();
                        playIcon = null;
                        playingRecord = null;
                        break;
                    }

                    if (playing) {
                        stopPlayback();
                    }

                    playIcon = (ImageView) v;
                    playingRecord = data;
                    preparePlayback();
                    break;
                case R.id.record_send_btn:
                    RecordData data2 = (RecordData) v.getTag();

                    // The preview is stopped before leaving so that no audio outlives the screen.
                    if (playing) {
                        stopPlayback();
                        playIcon = null;
                        playingRecord = null;
                    }

                    String path = data2.filePath;
                    // The manifest path is the audio path with its last four characters replaced,
                    // so "/d/abc.wav" gives "/d/abc.manifest".
                    String metaPath = path.substring(0, path.length() - 4) + ".manifest";
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putString("manifestPath", metaPath);

                    intent.putExtras(bundle);
                    // The caller receives both paths in the result extras "path" and
                    // "manifestPath".
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (playing) {
            stopPlayback();
        }

        // Per-user temp folder under recordDir, removed with its contents; the receiver is
        // released before the super call.
        String tempPath = StoragePaths.recordDir
                + String.valueOf(AppDataManager.peekInstance().getCurrentUserId()) + "/temp";
        FileUtil.deleteDirectory(tempPath);

        unregisterReceiver(this.pinReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            default:
                break;
        }
    }

    // record list comparator by creation time
    private class RecordSendDateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByDateTime((RecordData) lhs, (RecordData) rhs);
        }

        public int compareByDateTime(RecordData left, RecordData right) {
            // Plain text comparison of createTime with case ignored, so the order follows the
            // stored text.
            return left.createTime.compareToIgnoreCase(right.createTime);
        }
    }
}
