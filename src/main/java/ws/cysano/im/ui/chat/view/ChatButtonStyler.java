/*
 * Static helpers that restyle the chat input bar's send, face and clip buttons. Each apply method
 * picks a background drawable, sets a square size of space_26 pixels and stores an integer tag
 * that records the state now shown: MODE_DEFAULT, MODE_SELECT or DEFAULT_VALUE. The refresh
 * methods read that tag back and restyle only a button tagged DEFAULT_VALUE, which is the keyboard
 * look. Every method needs a non-null activity for its resources. The refresh methods also need
 * each tag already set, which the apply methods do.
 */
package ws.cysano.im.ui.chat.view;

import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

public class ChatButtonStyler {

    /**
     * Greys the send button out and makes it unclickable. Its tag and size stay as they were, so a
     * later refresh still sees the previous tag.
     */
    public static void disableSendButton(Button sendButton , int chatMode, ChatListViewActivity activity) {
        sendButton.setClickable(false);
        sendButton.setBackgroundResource(R.drawable.chat_send_no_click);
    }

    /**
     * With hasText false, the button shows the keyboard drawable and is tagged DEFAULT_VALUE. With
     * hasText true, an empty field in any chat mode other than 9 or 10 shows the microphone tagged
     * MODE_DEFAULT. Every other case is tagged MODE_SELECT: it is a clickable send button when the
     * field has text, and a grey, unclickable one when it is empty. Example: chatMode 9 with an
     * empty field gives the grey button tagged MODE_SELECT.
     */
    public static void applySendOrMicStyle(Button sendButton, boolean hasText, TextView editText, int chatMode, ChatListViewActivity activity) {
        LayoutParams lp =  null;
        int buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        if (hasText) {
            // The microphone needs a non-null field whose text length is 0, and a chat mode that
            // is neither 10 nor 9.
            if (null != editText && 0 == editText.getText().toString().length()
                    && 10 != chatMode && 9 != chatMode) {
                sendButton.setBackgroundResource(R.drawable.chat_bottom_microphone);
                sendButton.setClickable(true);
                lp = new LayoutParams(buttonSize, buttonSize);
                sendButton.setTag(ChatListViewActivity.MODE_DEFAULT);
            } else {
                // A null editText fails this test and falls to the else branch, which gives the
                // clickable send drawable.
                if (null != editText && (0 == editText.getText().toString().length())) {
                    sendButton.setBackgroundResource(R.drawable.chat_send_no_click);
                    sendButton.setClickable(false);
                } else {
                    sendButton.setBackgroundResource(R.drawable.button_send);
                    sendButton.setClickable(true);
                }
                lp = new LayoutParams(buttonSize, buttonSize);
                sendButton.setTag(ChatListViewActivity.MODE_SELECT);
            }
        } else {
            sendButton.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            sendButton.setClickable(true);
            lp = new LayoutParams(buttonSize, buttonSize);
            sendButton.setTag(ChatListViewActivity.DEFAULT_VALUE);
        }
        // New LinearLayout params replace whatever the button had, so any margins or weight set
        // earlier are lost.
        sendButton.setLayoutParams(lp);
    }

    /**
     * showFace true shows the face icon tagged MODE_DEFAULT. False shows the keyboard icon tagged
     * DEFAULT_VALUE, the tag the refresh methods look for.
     */
    public static void applyFaceToggleStyle(Button faceToggleButton, boolean showFace, ChatListViewActivity activity) {
        LayoutParams lp = null;
        int buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        if (showFace) {
        	faceToggleButton.setBackgroundResource(R.drawable.chat_bottom_face);
            lp = new LayoutParams(buttonSize, buttonSize);
            faceToggleButton.setTag(ChatListViewActivity.MODE_DEFAULT);
        } else {
        	faceToggleButton.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            lp = new LayoutParams(buttonSize, buttonSize);
            faceToggleButton.setTag(ChatListViewActivity.DEFAULT_VALUE);
        }
        faceToggleButton.setLayoutParams(lp);
    }
    /**
     * Mirrors applyFaceToggleStyle for the clip button: clip icon with MODE_DEFAULT, or keyboard
     * icon with DEFAULT_VALUE.
     */
    public static void applyClipToggleStyle(Button clipToggleButton, boolean showClip, ChatListViewActivity activity) {
        LayoutParams lp = null;
        int buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.space_26);
        if (showClip) {
        	clipToggleButton.setBackgroundResource(R.drawable.chat_bottom_clip);
            lp = new LayoutParams(buttonSize, buttonSize);
            clipToggleButton.setTag(ChatListViewActivity.MODE_DEFAULT);
        } else {
        	clipToggleButton.setBackgroundResource(R.drawable.chat_bottom_keyboard);
            lp = new LayoutParams(buttonSize, buttonSize);
            clipToggleButton.setTag(ChatListViewActivity.DEFAULT_VALUE);
        }
        clipToggleButton.setLayoutParams(lp);
    }

    /**
     * Takes the face and send buttons out of the keyboard look, each one only when its tag is
     * DEFAULT_VALUE. The send button goes through applySendOrMicStyle with hasText true, so it
     * ends up as microphone or send depending on the field text and chatMode.
     */
    public static void refreshButtonsForText(Button faceToggleButton, Button sendButton, TextView editText,
                                 int chatMode, ChatListViewActivity activity) {

        if ((Integer) faceToggleButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
        	applyFaceToggleStyle(faceToggleButton, true, activity);
        }

        if ((Integer) sendButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
            applySendOrMicStyle(sendButton, true, editText, chatMode, activity);
        }
    }

    /**
     * Same tag check for the clip and face buttons. The two checks are independent, so either
     * button, both or neither may change.
     */
    public static void refreshToolbarButtons(Button faceToggleButton, Button clipToggleButton, ChatListViewActivity activity) {

    	if ((Integer) clipToggleButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
    		applyClipToggleStyle(clipToggleButton, true, activity);
    	}
    	
        if ((Integer) faceToggleButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
        	applyFaceToggleStyle(faceToggleButton, true, activity);
        }
    }
    
    /**
     * Same tag check for the clip and send buttons; the send button again ends up as microphone or
     * send, following editText and chatMode.
     */
    public static void refreshClipAndSendButtons(Button clipToggleButton, Button sendButton, TextView editText,
            int chatMode, ChatListViewActivity activity) {

		if ((Integer) clipToggleButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
			applyClipToggleStyle(clipToggleButton, true, activity);
		}
		
		if ((Integer) sendButton.getTag() == ChatListViewActivity.DEFAULT_VALUE) {
		    applySendOrMicStyle(sendButton, true, editText, chatMode, activity);
		}
		
	}

}
