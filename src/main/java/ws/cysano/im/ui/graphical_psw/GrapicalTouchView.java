package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.privatecall.R;

/**
 * Transparent layer over the nine dots of the dot (pattern) lock. A finger drawn across the dots
 * joins them; on release the pattern (the dot numbers 1-9 in the order touched) is checked:
 * when creating a lock it is asked twice and must match, otherwise it must equal the pattern of
 * the current account (AccountStore.getDotLockInfo, slot 4). Each wrong pattern costs one of
 * attemptsLeft. The result goes to the InputOverListen.
 */
public class GrapicalTouchView extends View {

    public interface InputOverListen {
        /**
         * @param attemptsLeft      attempts still allowed (create mode: 0)
         * @param inputWrongReason  string resource telling what was wrong
         */
        void onInputWrong(int attemptsLeft, int inputWrongReason);

        /**
         * @param count    create mode: 1 after the first drawing, 2 once confirmed; check mode: 1
         * @param type     string resource of the next prompt (0 in check mode)
         * @param keyStroke the pattern
         */
        void onInputRight(int count, int type, String keyStroke);
    }

    /** Wrong patterns still allowed before the app locks; reset to 5 by the screens. */
    public static int attemptsLeft = 5;

    private static final int MIN_DOTS = 4;

    private InputOverListen listener;
    private Context context;
    private final ArrayList<ImageView> keyViews = new ArrayList<ImageView>();
    private final ArrayList<Integer> selected = new ArrayList<Integer>();
    private boolean touchEnable = false;
    private boolean usedForCreateDotLock = false;
    private String firstPattern = null;
    private float fingerX;
    private float fingerY;
    private boolean drawing = false;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GrapicalTouchView(Context context) {
        super(context);
        init(context);
    }

    public GrapicalTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        linePaint.setColor(Color.argb(200, 0x33, 0x99, 0xff));
        linePaint.setStrokeWidth(12f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setInputOverListener(InputOverListen listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Adds the next dot. The dots come in the order 1-4, 6-9, then 5 (the centre).
     */
    public void addKeyView(ImageView keyView) {
        keyViews.add(keyView);
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setUsedForCreateDotLock(boolean usedForCreateDotLock) {
        this.usedForCreateDotLock = usedForCreateDotLock;
        firstPattern = null;
    }

    /** Dot number (1-9) of the key view at index. */
    private static int dotNumber(int index) {
        if (index < 4) {
            return index + 1;
        } else if (index < 8) {
            return index + 2;
        }
        return 5;
    }

    private Rect boundsOf(View keyView) {
        int[] own = new int[2];
        int[] key = new int[2];
        getLocationOnScreen(own);
        keyView.getLocationOnScreen(key);
        int left = key[0] - own[0];
        int top = key[1] - own[1];
        return new Rect(left, top, left + keyView.getWidth(), top + keyView.getHeight());
    }

    private void hitTest(float x, float y) {
        for (int i = 0; i < keyViews.size(); i++) {
            if (selected.contains(i)) {
                continue;
            }
            if (boundsOf(keyViews.get(i)).contains((int) x, (int) y)) {
                selected.add(i);
                keyViews.get(i).setPressed(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearSelection();
                drawing = true;
                hitTest(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                hitTest(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                if (!selected.isEmpty()) {
                    inputOver(currentPattern());
                }
                clearSelection();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private String currentPattern() {
        StringBuilder sb = new StringBuilder();
        for (int index : selected) {
            sb.append(dotNumber(index));
        }
        return sb.toString();
    }

    private void clearSelection() {
        for (int index : selected) {
            keyViews.get(index).setPressed(false);
        }
        selected.clear();
    }

    /** Checks a finished pattern and tells the listener. */
    void inputOver(String pattern) {
        if (listener == null) {
            return;
        }
        if (usedForCreateDotLock) {
            if (pattern.length() < MIN_DOTS) {
                listener.onInputWrong(0, R.string.shape_psw_too_short);
            } else if (firstPattern == null) {
                firstPattern = pattern;
                listener.onInputRight(1, R.string.shape_psw_draw_again, pattern);
            } else if (firstPattern.equals(pattern)) {
                firstPattern = null;
                listener.onInputRight(2, R.string.shape_psw_lock_set_ok, pattern);
            } else {
                firstPattern = null;
                listener.onInputWrong(0, R.string.shape_psw_not_match);
            }
        } else {
            String[] info = AccountStore.getDotLockInfo(AppDataManager.peekInstance().getCurrentUserId(), context);
            if (info[4] != null && info[4].equals(pattern)) {
                listener.onInputRight(1, 0, pattern);
            } else {
                if (attemptsLeft > 0) {
                    attemptsLeft--;
                }
                listener.onInputWrong(attemptsLeft, R.string.shape_psw_input_wrong);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lastX = -1;
        float lastY = -1;
        for (int index : selected) {
            Rect r = boundsOf(keyViews.get(index));
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, r.exactCenterX(), r.exactCenterY(), linePaint);
            }
            lastX = r.exactCenterX();
            lastY = r.exactCenterY();
        }
        if (drawing && lastX >= 0) {
            canvas.drawLine(lastX, lastY, fingerX, fingerY, linePaint);
        }
    }
}
