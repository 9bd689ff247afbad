/*
 * Shows a non-focusable popup centered over the activity's R.id.layout view and, three seconds
 * later, posts message 32 to the activity's uiHandler. Each show call inflates a new view and
 * PopupWindow, replaces the popupWindow field and starts its own Timer.
 */
package ws.cysano.im.ui.chat.state;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.TimerTask;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

/**
 * "录音时间太短" 提示弹窗管理
 */
public class VoiceTooShortPopup {

    private ChatListViewActivity activity;
    private View popupView;
    public PopupWindow popupWindow;

    public VoiceTooShortPopup(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /**
     * 创建弹窗
     */
    private void createPopup() {
        popupView = activity.getLayoutInflater().inflate(
                R.layout.chat_talk_voice_too_short, null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示弹窗，3 秒后向 Activity 发送消息
     */
    public void show() {
        createPopup();
        // The view found by id serves as the anchor for the popup, and Gravity.CENTER with offsets
        // 0, 0 centers the popup over it.
        popupWindow.showAtLocation((View) activity.findViewById(R.id.layout),
                Gravity.CENTER, 0, 0);
        scheduleDismiss();
    }

    /**
     * 安排 3 秒后发送消息
     */
    private void scheduleDismiss() {
        java.util.Timer timer = new java.util.Timer();
        DismissTask dismissTask = new DismissTask();
        // The TimerTask runs on the Timer's background thread, and it posts to uiHandler instead
        // of touching views directly.
        timer.schedule(dismissTask, 3 * 1000);
    }

    /**
     * 向 Activity 的 Handler 发送消息 32 的 TimerTask
     */
    class DismissTask extends TimerTask {
        @Override
        public void run() {
            activity.uiHandler.sendEmptyMessage(32);
        }
    }
}
