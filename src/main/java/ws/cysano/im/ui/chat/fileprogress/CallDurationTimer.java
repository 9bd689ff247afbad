/*
 * Shows a running call duration in a TextView and refreshes it once a second. The constructor
 * back-dates startTime by the seconds already elapsed. startHeartbeat starts a background Timer
 * whose task recomputes the elapsed seconds and posts the formatted string to a Handler, which
 * writes it into titleView. stopHeartbeat cancels that Timer and drops queued updates. It relies
 * on startHeartbeat having run first, since startHeartbeat is what creates the timer.
 */
package ws.cysano.im.ui.chat.fileprogress;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.ui.call.CallPlusManager;
import ws.cysano.privatecall.R;

public class CallDurationTimer {
    public Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must own titleView, normally the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 10:
                    Bundle data = message.getData();
                    CallDurationTimer.this.timeText = data.getString("time");
                    CallDurationTimer.this.titleView.setText(CallDurationTimer.this.context.getString(R.string.chat_phone_top_title_time, CallDurationTimer.this.timeText));
                    return;
                default:
                    return;
            }
        }
    };
    public final int heartbeatWhat = 10;
    public Timer timer;
    public String timeText;
    public TextView titleView;
    public long durationSeconds;
    public CallPlusManager callManager = CallPlusManager.getInstance();
    public Date startTime;
    public Date currentTime;

    public CallDurationTimer(TextView textView, long seconds, Context context) {
        this.titleView = textView;
        this.durationSeconds = seconds;
        this.currentTime = new Date();
        // Back-dating keeps the count continuous: seconds = 65 puts startTime 65 000 ms before
        // now, so the first tick shows about 65 seconds rather than 0.
        this.startTime = new Date(this.currentTime.getTime() - (seconds * 1000));
        this.context = context;
    }

    public void setTitleView(TextView textView) {
        this.titleView = textView;
    }

    public void startHeartbeat() {
        startTimer();
    }

    public void stopHeartbeat() {
        this.timer.cancel();
        if (this.handler.hasMessages(10)) {
            this.handler.removeMessages(10);
        }
    }

    private void startTimer() {
        this.timer = new Timer("voipHeartbeatTimer");
        // Delay 0 gives an immediate first update and then one every 1000 ms on the timer's own
        // thread, which is why the text goes through the handler instead of being set here.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CallDurationTimer.this.updateTime();
            }
        }, 0, 1000);
    }

    private void updateTime() {
        this.currentTime = new Date();
        Message message = this.handler.obtainMessage();
        message.what = 10;
        // Integer division truncates, so 1999 ms of elapsed time counts as 1 second.
        this.durationSeconds = (this.currentTime.getTime() - this.startTime.getTime()) / 1000;
        String formatted = CallPlusManager.formatDuration(this.durationSeconds);
        Bundle bundle = new Bundle();
        bundle.putString("time", formatted);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }
}
