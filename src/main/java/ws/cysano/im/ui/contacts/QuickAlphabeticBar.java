/*
 * An image button used as a vertical index strip, divided into 27 equal bands for A–Z and "#".
 * Touching a band scrolls the bound ListView to the position that alphaIndexer stores for that
 * letter and writes the letter into a position TextView. The indicator is made visible on
 * ACTION_DOWN and invisible on ACTION_UP. bindActivity and setListView must be called before the
 * first touch, because onTouchEvent uses the list, the TextView and the Handler they set.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.privatecall.R;

public class QuickAlphabeticBar extends ImageButton {
    /**
     * Maps a letter to its first row position in the list's data; setAlphaIndexer supplies it, and
     * while it is null touches only update the indicator text.
     */
    private HashMap<String, Integer> alphaIndexer; // 快速索引
    private String[] letters={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#",};
    private ListView listView;
    private TextView positionText;
    private float barHeight;// 高度
    private Handler handler;

    public QuickAlphabeticBar(Context context) {
        super(context);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bindActivity(Activity controllActivity) {
        positionText = (TextView) controllActivity.findViewById(R.id.contacts_detailsfast_position);
        if (positionText != null) {
            positionText.setVisibility(View.INVISIBLE);
        }
        // Without this Handler the indicator text still changes, but its visibility is never
        // toggled.
        handler = new Handler();
    }

    public void setListView(ListView list) {
        listView = list;
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setHight(float barHeight) {
        this.barHeight = barHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Re-read on every touch, so any value passed to setHight is replaced.
        barHeight = getHeight();
        final int action = event.getAction();
        final float y = event.getY();
        // Example: with a height of 540 each band is 20 px, so y = 45 gives i = 2, which is "C". A
        // y at or below the bottom edge gives i ≥ 27, and a y above the top gives a negative i;
        // both skip the lookup.
        int i = (int) Math.floor(y / (barHeight /27));
        if (i < 27 && i >= 0) {
            String key = letters[i];// 字母表的某个字母
            if (alphaIndexer != null && alphaIndexer.containsKey(key)) {

                int pos = alphaIndexer.get(key);

                // Header views sit before the data rows, so the header count is added to the
                // indexed position.
                if (listView.getHeaderViewsCount() > 0) {
                    listView.setSelectionFromTop(pos + listView.getHeaderViewsCount(), 0);
                } else {
                    listView.setSelectionFromTop(pos, 0);
                }
            }
            // The letter is shown even when the index has no entry for it.
            if (positionText != null) {
                positionText.setText(key);
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            if (handler != null) {
                // ACTION_MOVE only updates the text; only DOWN and UP change the indicator's
                // visibility.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (positionText != null
                                && positionText.getVisibility() == View.INVISIBLE) {
                            positionText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (positionText != null && positionText.getVisibility() == View.VISIBLE) {
                            positionText.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

        }
        return super.onTouchEvent(event);
    }

}
