/*
 * EditText with a white background and top gravity whose touch handling depends on setEdit. While
 * editable, touches go to the normal EditText handling. Otherwise a press puts the cursor at the
 * touched character, and moving or lifting the finger selects from that point to the current one.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    private boolean editable = true;

    /**
     * Last touch position
     */
    private int touchOffset;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomEditText(Context context) {
        super(context);
        initView();
    }

    public void setEdit(boolean edit){
        editable = edit;
    }

    private void initView() {
        setGravity(Gravity.TOP);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Returns true whatever setEdit chose, so the text buffer stays editable and getEditableText
     * can be handed to Selection.
     */
    @Override
    public boolean getDefaultEditable() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editable) {
            return super.onTouchEvent(event);
        }
        final int ac = event.getAction();
        final Layout layout = getLayout();

        System.out.println("action:" + ac);
        switch (ac) {
            case MotionEvent.ACTION_DOWN: {
                final int line;
                // Event y is relative to the view, so scrollY is added to reach layout
                // coordinates: scrolled 120 px with a touch at y 30, the line is looked up at 150.
                line = layout.getLineForVertical(getScrollY() + (int)event.getY());
                touchOffset = layout.getOffsetForHorizontal(line,(int)event.getX());
                Selection.setSelection(getEditableText(), touchOffset);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                final int line;
                line = layout.getLineForVertical(getScrollY() + (int)event.getY());
                int offset = layout.getOffsetForHorizontal(line,(int)event.getX());
                Selection.setSelection(getEditableText(), touchOffset, offset);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }
        // In this mode every event is consumed, ACTION_CANCEL included.
        return true;
    }
}
