package ws.cysano.im.model.virtual_number.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ws.cysano.im.util.Logger;

/**
 * Plays an 8 kHz, 16-bit mono recording made by PcmRecorder: raw PCM, or a WAV file whose 44-byte
 * header is skipped. While playing it sends what 3 with the progress in percent as arg1; when the
 * file has been played to its end it sends what 1.
 */
public class PcmPlayer {
    private static final String TAG = "PcmPlayer";
    private static final int SAMPLE_RATE = 8000;
    private static final int WAV_HEADER_SIZE = 44;

    private String path;
    private Handler handler;
    private AudioTrack audioTrack;
    private volatile Thread playThread;
    private volatile boolean playing = false;

    public void setSource(String path, Handler handler) {
        this.path = path;
        this.handler = handler;
    }

    public synchronized void start() {
        if (playing || path == null) {
            return;
        }
        final File file = new File(path);
        if (!file.exists()) {
            Logger.error(TAG, "no file to play: " + path);
            sendMessage(1, 0);
            return;
        }
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final int bufferSize = Math.max(minBuffer, SAMPLE_RATE * 2 / 10);
        try {
            releaseTrack();
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (Exception e) {
            Logger.error(TAG, "start play failed: " + e.getMessage());
            releaseTrack();
            sendMessage(1, 0);
            return;
        }
        playing = true;
        final AudioTrack track = audioTrack;
        playThread = new Thread("PcmPlayer") {
            @Override
            public void run() {
                boolean completed = false;
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    long total = file.length();
                    long done = 0;
                    if (file.getName().toLowerCase().endsWith(".wav") && total > WAV_HEADER_SIZE) {
                        in.skip(WAV_HEADER_SIZE);
                        total -= WAV_HEADER_SIZE;
                    }
                    byte[] buffer = new byte[bufferSize];
                    int lastPercent = -1;
                    int read;
                    while (playing && playThread == this && (read = in.read(buffer)) > 0) {
                        track.write(buffer, 0, read);
                        done += read;
                        int percent = total > 0 ? (int) (done * 100 / total) : 100;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            sendMessage(3, percent);
                        }
                    }
                    completed = playing;
                } catch (Exception e) {
                    // also reached when stopPlay releases the track under a write
                    Logger.error(TAG, "play failed: " + e.getMessage());
                    completed = playing;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                synchronized (PcmPlayer.this) {
                    if (completed && playThread == this) {
                        playing = false;
                        sendMessage(1, 0);
                    }
                }
            }
        };
        playThread.start();
    }

    /**
     * Stops at once; no end message is sent for a playback stopped this way.
     */
    public synchronized void stopPlay() {
        playing = false;
        releaseTrack();
    }

    private void releaseTrack() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
                // not playing
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void sendMessage(int what, int arg1) {
        Handler h = handler;
        if (h != null) {
            Message m = h.obtainMessage();
            m.what = what;
            m.arg1 = arg1;
            h.sendMessage(m);
        }
    }
}
