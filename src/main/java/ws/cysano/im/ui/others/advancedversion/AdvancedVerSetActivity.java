/*
 * Hosts the paid-feature pager with a title bar and a row of up to seven indicator dots. onCreate
 * sets the static pageCount from the package variant (3, 4 or 6). initViews hides the dots that
 * variant does not use. initPager may switch to sticker-only mode with one page, creates the
 * adapter, maps the requested "PageIndex" into the variant's positions and selects it. When a page
 * is selected, its position is mapped back to the full 0 to 6 index to choose the title. The dot
 * row shows while the user drags and is hidden through a delayed handler message once scrolling
 * stops.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.cysano.im.ui.view.BaseFragmentActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * this class is used to contain viewpager and fragment
 */
public class AdvancedVerSetActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager viewPager;
    private AdvancedVerPagerAdapter pagerAdapter;
    private TextView titleView;
    private LinearLayout indicatorLayout;
    /**
     * Slots 0 to 6 hold the dot0 to dot6 views, and updateDots indexes into this array.
     */
    private ImageView[] dotViews = new ImageView[7];

    /**
     * Filled from the "onlySticker" intent extra in initPager, and passed to the adapter as its
     * emoji-only flag.
     */
    private boolean onlySticker = false;
    /**
     * This is static and read by the adapter. onCreate assigns it on every launch, using the
     * initial value for the full variant, and initPager sets it to 1 for sticker-only launches.
     */
    public static int pageCount = 6;

    /**
     * Created on the main thread, so message 1 runs on it and can hide the indicator row directly.
     */
    private Handler hideIndicatorHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                indicatorLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advancedverset_layout);
        // The four-page check runs first, then reduced variants get 3 or 4 pages, and every other
        // package gets 6.
        if (AppPackageUtil.isFourPageVersion(this)) {
            pageCount = 4;
        } else if (AppPackageUtil.isReducedVersion(this)) {
            if (AppPackageUtil.isThreePageVersion(this)) {
                pageCount = 3;
            } else {
                pageCount = 4;
            }
        } else {
            pageCount = 6;
        }
        initViews();
        // initViews must run first, because initPager uses the dot views and the title view.
        initPager();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        titleView = (TextView) findViewById(R.id.title_textview);
        findViewById(R.id.back_button).setOnClickListener(this);
        indicatorLayout = (LinearLayout) findViewById(R.id.navigation_indicator_layout);
        dotViews[0] = (ImageView) findViewById(R.id.dot0);
        dotViews[1] = (ImageView) findViewById(R.id.dot1);
        dotViews[2] = (ImageView) findViewById(R.id.dot2);
        dotViews[3] = (ImageView) findViewById(R.id.dot3);
        dotViews[4] = (ImageView) findViewById(R.id.dot4);
        dotViews[5] = (ImageView) findViewById(R.id.dot5);
        dotViews[6] = (ImageView) findViewById(R.id.dot6);
        // The four-page and four-page reduced variants keep dots 0 to 3, the three-page reduced
        // variant keeps 0 to 2, the six-page variant keeps 0 to 5, and any other variant keeps all
        // seven.
        if (AppPackageUtil.isFourPageVersion(this)) {
            dotViews[4].setVisibility(View.GONE);
            dotViews[5].setVisibility(View.GONE);
            dotViews[6].setVisibility(View.GONE);
        } else if (AppPackageUtil.isReducedVersion(this)) {
            dotViews[4].setVisibility(View.GONE);
            dotViews[5].setVisibility(View.GONE);
            dotViews[6].setVisibility(View.GONE);
            if (AppPackageUtil.isThreePageVersion(this)) {
                dotViews[3].setVisibility(View.GONE);
            }
        } else if (AppPackageUtil.isSixPageVersion(this)) {
            dotViews[6].setVisibility(View.GONE);
        }
    }

    /**
     * For six-page or three-page packages the loop covers pageCount + 1 dots, and for the rest it
     * covers all seven. For example, with pageCount 6 and pageIndex 2, dots 0 to 6 are set and
     * only dot 2 is on. An index out of range leaves the dots unchanged.
     */
    private void updateDots(int pageIndex) {
        if (AppPackageUtil.isSixPageVersion(this) || AppPackageUtil.isThreePageVersion(this)) {
            if (pageIndex <= pageCount && pageIndex >= 0) {
                for (int i = 0; i < pageCount + 1; i++) {
                    int dotId = i == pageIndex ? R.drawable.navigation_dot_on : R.drawable.navigation_dot_no;
                    dotViews[i].setImageResource(dotId);
                }
            }
        } else {
            if (pageIndex <= 6 && pageIndex >= 0) {
                for (int i = 0; i < 7; i++) {
                    int dotId = i == pageIndex ? R.drawable.navigation_dot_on : R.drawable.navigation_dot_no;
                    dotViews[i].setImageResource(dotId);
                }
            }
        }

    }

    private void initPager() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as false.
            onlySticker = intent.getBooleanExtra("onlySticker", false);
            if (onlySticker) {
                // Overrides the variant count set in onCreate, and the adapter then reports a
                // single page.
                pageCount = 1;
                dotViews[0].setVisibility(View.GONE);
                dotViews[1].setVisibility(View.GONE);
                dotViews[2].setVisibility(View.GONE);
                dotViews[3].setVisibility(View.GONE);
                dotViews[4].setVisibility(View.GONE);
                dotViews[5].setVisibility(View.GONE);
                dotViews[6].setVisibility(View.GONE);
                titleView.setText(R.string.advan_ver_emoji);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // The adapter is built after pageCount reaches its final value for this launch.
        pagerAdapter = new AdvancedVerPagerAdapter(this, fm, onlySticker);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if (intent != null) {
            // The extra is a full page index from 0 to 6, defaulting to 0. Because the first test
            // also requires pageIndex > 3, a four-page launch with a smaller index falls through
            // to the later checks. For example, 5 becomes 2 in the three-page and four-page
            // variants, 3 in the reduced four-page variant, and 4 in the six-page variant.
            int pageIndex = intent.getIntExtra("PageIndex", 0);
            if (AppPackageUtil.isFourPageVersion(this) && pageIndex > 3) {
                pageIndex = pageIndex - 3;
            } else if (AppPackageUtil.isReducedVersion(this)) {
                if (AppPackageUtil.isThreePageVersion(this)) {
                    if (pageIndex > 3) {
                        pageIndex = pageIndex - 3;
                    }
                }
                if (!AppPackageUtil.isThreePageVersion(this)) {
                    if (pageIndex > 3) {
                        pageIndex = pageIndex - 2;
                    }
                }
            } else if (AppPackageUtil.isSixPageVersion(this)) {
                if (pageIndex > 0) {
                    pageIndex = pageIndex - 1;
                }

            }
            // The dots are updated directly here so they match the starting position.
            viewPager.setCurrentItem(pageIndex);
            updateDots(pageIndex);

            // Shows the dots briefly on entry and hides them after one second.
            hideIndicatorDelayed(1000);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Dragging shows the indicator row, and the settling or idle state schedules it to hide
        // after 500 ms.
        if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            hideIndicatorDelayed(500);
        }
    }

    private void hideIndicatorDelayed(int delay) {
        // Dropping any pending message 1 first means only the latest delay counts, so repeated
        // scroll events keep restarting the timer.
        hideIndicatorHandler.removeMessages(1);
        Message msg = hideIndicatorHandler.obtainMessage(1);
        hideIndicatorHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * set page title when a page is selected
     */
    @Override
    public void onPageSelected(int selectIndex) {
        // A resId of 0 means no title matched, and in that case neither the title nor the dots
        // change.
        int resId = 0;

        int pageIndex = selectIndex;
        // map the shown position to the full page list
        switch (pageCount) {
            case 3:
                if (pageIndex > 0) {
                    pageIndex = pageIndex + 3;
                }
                break;
            case 4:
                if (AppPackageUtil.isReducedVersion(this)) {
                    if (pageIndex > 1) {
                        pageIndex = pageIndex + 2;
                    }
                } else {
                    if (pageIndex > 0) {
                        pageIndex = pageIndex + 3;
                    }
                }
                break;
            case 6:
                if (pageIndex > 0) {
                    pageIndex = pageIndex + 1;
                }
                break;
        }
        switch (pageIndex) {
            case 0:
                resId = R.string.advan_lckscrn_title;
                break;
            case 1:
                resId = R.string.advan_ver_hide;
                break;
            case 2:
                resId = R.string.advan_ver_filter;
                break;
            case 3:
                resId = R.string.advan_ver_voicemail;
                break;
            case 4:
                resId = R.string.advan_set_vault_title;
                break;
            case 5:
                resId = R.string.advan_ver_psw;
                break;
            case 6:
                resId = R.string.advan_ver_emoji;
                break;
            default:
                break;
        }
        if (resId != 0) {
            titleView.setText(resId);
            // The dots take the pager position, not the mapped full index.
            updateDots(selectIndex);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, and it closes the activity.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }

    }
}
