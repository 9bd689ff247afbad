package ws.cysano.im.ui.chat.view;

import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.chat.date.ChatBackgroundBitmaps;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

/**
 * Layout of the chat title bar. The title has a portrait frame (name above status) and a
 * landscape frame (name beside status); ChatBackgroundBitmaps.screenOrientation holds the current
 * orientation.
 */
public class ChatLayoutHelper {

    private static boolean isPortrait() {
        return Configuration.ORIENTATION_PORTRAIT == ChatBackgroundBitmaps.screenOrientation;
    }

    /**
     * Shows the title frame of the current orientation and hides the other one.
     */
    public static void applyLayoutForOrientation(RelativeLayout portraitFrame,
            RelativeLayout landscapeFrame, RelativeLayout topLayout, ChatListViewActivity activity) {
        if (portraitFrame == null || landscapeFrame == null) {
            return;
        }
        if (isPortrait()) {
            portraitFrame.setVisibility(View.VISIBLE);
            landscapeFrame.setVisibility(View.GONE);
        } else {
            portraitFrame.setVisibility(View.GONE);
            landscapeFrame.setVisibility(View.VISIBLE);
        }
        adjustTitleLayout(portraitFrame, landscapeFrame, topLayout, activity);
    }

    /**
     * Lays the top bar out again after the title frames changed their rules or visibility.
     */
    public static void adjustTitleLayout(RelativeLayout portraitFrame, RelativeLayout landscapeFrame,
            RelativeLayout topLayout, ChatListViewActivity activity) {
        if (topLayout != null) {
            topLayout.requestLayout();
        }
    }

    /**
     * Once the list has reached its end the title shows again the frame of the current
     * orientation.
     */
    public static void arrangeFriendNameViews(RelativeLayout portraitFrame,
            RelativeLayout landscapeFrame, RelativeLayout topLayout, ChatListViewActivity activity) {
        applyLayoutForOrientation(portraitFrame, landscapeFrame, topLayout, activity);
    }

    /**
     * The settings (right menu) button is disabled during a call or for a closed chat.
     */
    public static void setSettingButtonEnabled(ClickRightMenuRelativelayout rightMenuLayout,
            Button settingButton, boolean enabled) {
        if (rightMenuLayout != null) {
            rightMenuLayout.setClickable(enabled);
            rightMenuLayout.setEnabled(enabled);
        }
        if (settingButton != null) {
            settingButton.setClickable(enabled);
            settingButton.setEnabled(enabled);
        }
    }

    /**
     * Shows (or hides) the status line under the friend's name in the frame of the current
     * orientation, where the call state is written during a call.
     */
    public static void updateFriendNameVisibility(ChatListViewActivity activity, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (isPortrait()) {
            if (activity.friendStatusText != null) {
                activity.friendStatusText.setVisibility(visibility);
            }
        } else if (activity.friendLandscapeStatusText != null) {
            activity.friendLandscapeStatusText.setVisibility(visibility);
        }
    }
}
