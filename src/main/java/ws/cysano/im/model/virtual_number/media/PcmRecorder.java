package ws.cysano.im.model.virtual_number.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.util.Logger;

/**
 * Records 8 kHz, 16-bit mono audio from the microphone into a temp file of the current user.
 * A voicemail greeting is kept as raw PCM (voicemail/<uid>/temp/r.pcm); any other recording gets
 * a WAV header (record/<uid>/temp/<time>.wav). When a recording has been stopped and its file is
 * complete, what 5 is sent to the handler.
 */
public class PcmRecorder {
    private static final String TAG = "PcmRecorder";

    /** startRecord result when recording has started */
    public static final int RESULT_OK = 1000;
    /** startRecord result when the microphone could not be opened */
    public static final int RESULT_FAILED = 1001;

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int WAV_HEADER_SIZE = 44;

    private static PcmRecorder instance;

    private Handler handler;
    private boolean voicemail;
    private String filePath;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording = false;

    private PcmRecorder() {
    }

    /**
     * One recorder for the app; each call hands it the handler of the screen now using it and
     * whether it records a voicemail greeting.
     */
    public static synchronized PcmRecorder getInstance(Handler handler, boolean voicemail) {
        if (instance == null) {
            instance = new PcmRecorder();
        }
        instance.handler = handler;
        instance.voicemail = voicemail;
        return instance;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * @return 1000 when recording started, 1001 when the microphone could not be opened or the
     *         temp file not created.
     */
    public synchronized int startRecord() {
        if (recording) {
            return RESULT_OK;
        }
        filePath = buildFilePath();
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minBuffer, SAMPLE_RATE * 2 / 10);
        final FileOutputStream out;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            if (!voicemail) {
                // room for the header, filled in once the data length is known
                out.write(new byte[WAV_HEADER_SIZE]);
            }
        } catch (IOException e) {
            Logger.error(TAG, "can't create " + filePath + ": " + e.getMessage());
            return RESULT_FAILED;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            Logger.error(TAG, "start record failed: " + e.getMessage());
            releaseRecord();
            closeQuietly(out);
            new File(filePath).delete();
            return RESULT_FAILED;
        }
        recording = true;
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[bufferSize];
        final boolean writeWavHeader = !voicemail;
        final String path = filePath;
        recordThread = new Thread("PcmRecorder") {
            @Override
            public void run() {
                long dataLength = 0;
                try {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            dataLength += read;
                        } else if (read < 0) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "write failed: " + e.getMessage());
                } finally {
                    closeQuietly(out);
                }
                if (writeWavHeader) {
                    writeWavHeader(path, dataLength);
                }
                Handler h = handler;
                if (h != null) {
                    Message m = h.obtainMessage();
                    m.what = 5;
                    h.sendMessage(m);
                }
            }
        };
        recordThread.start();
        return RESULT_OK;
    }

    /**
     * Stops the microphone; the file is completed on the recording thread, which then sends what 5.
     */
    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        releaseRecord();
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                // not recording
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    private String buildFilePath() {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        if (voicemail) {
            return StoragePaths.voicemailDir + userId + "/temp/r.pcm";
        }
        return StoragePaths.recordDir + userId + "/temp/" + System.currentTimeMillis() + ".wav";
    }

    private static void writeWavHeader(String path, long dataLength) {
        long byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putLittleEndian(header, 4, dataLength + 36, 4);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putLittleEndian(header, 16, 16, 4);
        putLittleEndian(header, 20, 1, 2);
        putLittleEndian(header, 22, CHANNELS, 2);
        putLittleEndian(header, 24, SAMPLE_RATE, 4);
        putLittleEndian(header, 28, byteRate, 4);
        putLittleEndian(header, 32, CHANNELS * BITS_PER_SAMPLE / 8, 2);
        putLittleEndian(header, 34, BITS_PER_SAMPLE, 2);
        putAscii(header, 36, "data");
        putLittleEndian(header, 40, dataLength, 4);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "rw");
            file.seek(0);
            file.write(header);
        } catch (IOException e) {
            Logger.error(TAG, "wav header not written: " + e.getMessage());
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putLittleEndian(byte[] b, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            b[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }

    private static void closeQuietly(FileOutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
