/*
 * Saves the chat input box's text as a draft through ChatGroupDao when the box loses focus, and
 * schedules or cancels a delayed message 33 on the activity's uiHandler. Writes happen only when
 * the text differs from the last saved draft held in draftText. After clearActivity, every method
 * does nothing.
 */
package ws.cysano.im.ui.chat.date;

import android.util.Log;
import android.view.View;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class InputBoxAutoSaver implements View.OnFocusChangeListener {
    private String draftText = "";
    private ChatListViewActivity activity;

    public InputBoxAutoSaver(ChatListViewActivity activity) {
        this.activity = activity;
    }

    public void clearActivity() {
        this.activity = null;
    }

    /**
     * Records text as the last saved draft, so saveDraft skips it until the box text differs.
     */
    public void setDraft(String text) {
        draftText = text;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            Log.i("ChatInputBoxAutoSave", "focus");
        } else {
            cancelAutoSave();
            if (activity != null) {
                // Passes chatType2 as the type and pageIndex as the session id, matching
                // saveDraft's parameter order.
                saveDraft(activity.chatType2, activity.pageIndex);
            }
        }
    }

    public void scheduleAutoSave() {
        if (activity != null && activity.uiHandler != null && !activity.isFinishing()) {
            // Posts only when none is pending, so repeated calls do not push the 10 second delay
            // back.
            if (!activity.uiHandler.hasMessages(33)) {
                activity.uiHandler.sendEmptyMessageDelayed(33, 10000L);
            }
        }
    }

    public void cancelAutoSave() {
        if (activity != null && activity.uiHandler != null && !activity.isFinishing()) {
            if (activity.uiHandler.hasMessages(33)) {
                activity.uiHandler.removeMessages(33);
            }
        }
    }

    public boolean hasChanged(String text) {
        return !text.equals(draftText);
    }

    public void saveDraft(int type, int sessionId) {
        if (activity != null && activity.chatEditText != null) {
            String draft = activity.chatEditText.getText().toString();
            if (hasChanged(draft)) {
                ChatGroupDao.saveDraft(sessionId, draft, type);
                setDraft(draft);
            }
        }
    }
}
