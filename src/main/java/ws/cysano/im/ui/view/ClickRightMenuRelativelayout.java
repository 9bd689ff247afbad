/*
 * Relative layout that forwards touches to the attached menu button, showing its pressed drawable
 * during the gesture and clicking it on release.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.privatecall.R;

public class ClickRightMenuRelativelayout extends RelativeLayout {

    public ClickRightMenuRelativelayout(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickRightMenuRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickRightMenuRelativelayout(Context context) {
        super(context);
    }

    /**
     * Null until setBtn; until then touches are consumed with no effect.
     */
    Button button;


    public Button getBtn() {
        return button;
    }

    public void setBtn(Button button) {
        this.button = button;
    }


    /**
     * A non-clickable button neither changes drawable nor fires; any action other than ACTION_UP
     * shows menu_icon_press, and ACTION_UP restores menu_icon before clicking. Returning true
     * keeps the whole gesture here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_UP == event.getAction()) {
            if (button != null && button.isClickable()) {
                button.setBackgroundResource(R.drawable.menu_icon);
                button.performClick();
            }
        } else {
            if (button != null && button.isClickable()) {
                button.setBackgroundResource(R.drawable.menu_icon_press);
            }
        }
        return true;
    }

}
