/*
 * Hosts the first-run guide: a ViewPager filled by FirstGuideAdapter with four pages, plus a row
 * of four dot images marking the current page. onCreate sets the layout, looks up the views, then
 * configures the pager and jumps to the page index passed in the launching intent. Selecting a
 * page redraws the dots. Scroll-state changes show the indicator row while dragging and otherwise
 * queue a delayed message on delayHandler. The back key sends the user to the home screen.
 */
package ws.cysano.im.ui.others.firstguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ws.cysano.im.ui.view.BaseFragmentActivity;
import ws.cysano.privatecall.R;

public class FirstGuideActivity extends BaseFragmentActivity implements
        ViewPager.OnPageChangeListener {
    /**
     * Has to match the adapter's page count and the four dot views looked up in
     * getCachedClassName, since the dots array is sized from it.
     */
    private static final int TOTAL_PAGES = 4;
    private static final int MESSAGE_AUTO_HIDE_INDICATOR = 1;
    
    private ViewPager viewPager;
    private FirstGuideAdapter adapter;
    private ImageView[] dots;
    private LinearLayout indicatorLayout;
    
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_guide);
        
        dots = new ImageView[TOTAL_PAGES];
        
        // Views must be looked up before setupViewPager, which uses viewPager and the dots array.
        getCachedClassName();
        setupViewPager();
    }
    
    private void getCachedClassName() {
        viewPager = (ViewPager) findViewById(R.id.firstguide_viewpager);
        indicatorLayout = (LinearLayout) findViewById(
                R.id.firstguide_navigation_indicator_layout);
        dots[0] = (ImageView) findViewById(R.id.firstguide_dot0);
        dots[1] = (ImageView) findViewById(R.id.firstguide_dot1);
        dots[2] = (ImageView) findViewById(R.id.firstguide_dot2);
        dots[3] = (ImageView) findViewById(R.id.firstguide_dot3);
    }
    
    /**
     * Turns the dot at the current index on and every other dot off; for example, current 2 lights
     * firstguide_dot2 and dims the other three. An index outside 0 to 3 leaves all dots as they
     * were.
     */
    private void updateDots(int current) {
        if (current <= TOTAL_PAGES - 1 && current >= 0) {
            for (int i = 0; i < TOTAL_PAGES; i++) {
                if (i == current) {
                    dots[i].setImageResource(R.drawable.welcome_navigation_dot_on);
                } else {
                    dots[i].setImageResource(R.drawable.welcome_navigation_dot_no);
                }
            }
        }
    }
    
    private void setupViewPager() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        adapter = new FirstGuideAdapter(fragmentManager);
        
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            // Starts on the page given by the PageIndex extra, or the first page when it is
            // absent. The dots are updated directly here so they reflect the starting page.
            int startingPageIndex = intent.getIntExtra(
                    "PageIndex", 0);
            viewPager.setCurrentItem(startingPageIndex);
            updateDots(startingPageIndex);
            postHideIndicator(1000);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the key-down of Back, where it starts the home screen in a new task. The
        // event is still passed on to the default handling afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                Intent intent1 = new Intent(Intent.ACTION_MAIN, null);

                intent1.addCategory(Intent.CATEGORY_HOME);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent1);
            } catch (Throwable e) {

            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging shows the indicator row; the idle and settling states instead schedule the hide
        // message 500 ms later.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                indicatorLayout.setVisibility(View.VISIBLE);
                break;
                
            default:
                postHideIndicator(500);
                break;
        }
    }
    
    private void postHideIndicator(int delayTime) {
        // Clearing pending messages first means only the most recent request counts. Repeated
        // scroll events therefore push the deadline back rather than stacking messages.
        delayHandler.removeMessages(MESSAGE_AUTO_HIDE_INDICATOR);
        Message msg = delayHandler
                .obtainMessage(MESSAGE_AUTO_HIDE_INDICATOR);
        delayHandler.sendMessageDelayed(msg, delayTime);
    }
    
    @Override
    public void onPageSelected(int position) {
        updateDots(position);
    }
}
