/*
 * Shows a check box whose look follows its state: it keeps CMCheckBox's behavior and overrides
 * only the background hook, so a checked box shows the open notification drawable and an unchecked
 * one the closed drawable.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Context;
import android.util.AttributeSet;

import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

public class SecretaryCheckBox extends CMCheckBox {

    public SecretaryCheckBox(Context context) {
        super(context);
    }

    public SecretaryCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecretaryCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setCheckBoxBackground(boolean checked) {
        if (checked) {
            setBackgroundResource(R.drawable.chat_secretary_notification_open);
        } else {
            setBackgroundResource(R.drawable.chat_secretary_notification_close);
        }
    }

}
