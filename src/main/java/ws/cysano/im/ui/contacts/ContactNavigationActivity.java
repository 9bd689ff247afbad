/*
 * Shows a swipeable set of tip pages inside a HorizontalPager. onCreate inflates four page layouts
 * and adds them to the pager. Then, for the first three pages, it rewrites each tip TextView's
 * layout text through PinyinHelper.buildTipText together with a drawable. The activity closes
 * either when the pager reports a slide exit, which also applies a left-push transition, or when
 * any page's delete button is tapped.
 */
package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalPager;
import ws.cysano.privatecall.R;

/**
 * Show tips of contacts.
 */
public class ContactNavigationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the tip pages and reports, through SlideExitListener, when the user slides out of
     * them.
     */
    private HorizontalPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigaion_layout);
        pager = (HorizontalPager) findViewById(R.id.navigation_pager_layout);

        setupTips();

        // finish() comes before overrideExitAnimation because overridePendingTransition takes
        // effect on the transition started by the preceding finish.
        pager.setExitListener(new HorizontalPager.SlideExitListener() {
            @Override
            public void exit() {
                ContactNavigationActivity.this.finish();
                overrideExitAnimation();
            }
        });
    }

    private void overrideExitAnimation() {
        // On API level DONUT or lower the method returns at once, so no custom transition is
        // applied on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
            return;
        }

        // The anonymous object only wraps the overridePendingTransition call. It is always passed
        // this, so the else branch, which uses the outer activity, is not reached from this call.
        new Object() {
            public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
                if (activity != null) {
                    activity.overridePendingTransition(enterAnim, exitAnim);
                } else {
                    ContactNavigationActivity.this.overridePendingTransition(enterAnim, exitAnim);
                }
            }
        }.overrideTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    private void setupTips() {
        // Each layout id becomes one pager page in this order. The views array is sized 4 to
        // match, so adding an id needs a larger array.
        int[] viewsId = new int[] { R.layout.navigaion1, R.layout.navigaion2, R.layout.navigaion3,
                R.layout.navigaion4 };
        View[] views = new View[4];
        // set view and onclick listener.
        for (int i = 0; i < viewsId.length; i++) {
            View view = LayoutInflater.from(this).inflate(viewsId[i], null);
            Button delBtn = (Button) view.findViewById(R.id.navigation_del_btn);
            // Every page's delete button goes to onClick, which closes the activity.
            delBtn.setOnClickListener(this);
            pager.addView(view);
            views[i] = view;
        }

        // set tips of page 1.
        View v = views[0];
        // Tip text is defined in the layout. It is read back, passed with a drawable to
        // buildTipText, and the returned CharSequence replaces it. Only pages 1 to 3 (views[0] to
        // views[2]) get this treatment; the fourth page keeps its layout text.
        TextView textView = (TextView) v.findViewById(R.id.navigation_content_tip1);
        String text = textView.getText().toString();
        CharSequence spannable = PinyinHelper.buildTipText(text,
                R.drawable.navigation_tip1, this, textView);
        textView.setText(spannable);

        TextView textView1 = (TextView) v.findViewById(R.id.navigation_content_tip2);
        text = textView1.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip2, this, textView1);
        textView1.setText(spannable);

        // set tips of page 2.
        v = views[1];
        textView = (TextView) v.findViewById(R.id.navigation_content_tip1);
        text = textView.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip1, this, textView);
        textView.setText(spannable);

        textView1 = (TextView) v.findViewById(R.id.navigation_content_tip2);
        text = textView1.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip2, this, textView1);
        textView1.setText(spannable);

        // Pages 2 and 3 have a third tip view that page 1 lacks, so navigation_content_tip3 is
        // looked up only from here on.
        TextView textView2 = (TextView) v.findViewById(R.id.navigation_content_tip3);
        text = textView2.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip3, this, textView2);
        textView2.setText(spannable);

        // set tips of page 3.
        v = views[2];
        textView = (TextView) v.findViewById(R.id.navigation_content_tip1);
        text = textView.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip1, this, textView);
        textView.setText(spannable);

        textView1 = (TextView) v.findViewById(R.id.navigation_content_tip2);
        text = textView1.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip2, this, textView1);
        textView1.setText(spannable);

        textView2 = (TextView) v.findViewById(R.id.navigation_content_tip3);
        text = textView2.getText().toString();
        spannable = PinyinHelper.buildTipText(text, R.drawable.navigation_tip3, this, textView2);
        textView2.setText(spannable);

    }

    /**
     * Only the delete buttons register this listener, so any click closes the activity.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
