package ws.cysano.im.ui.others.vaultfirstguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.view.BaseFragmentActivity;
import ws.cysano.privatecall.R;

/**
 * The vault app's first-run guide: its six pages in a ViewPager, shown by WelcomeActivity on the
 * first run. The guide's dots are for four pages, so they stay hidden here.
 */
public class VaultFirstGuideActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_guide);

        findViewById(R.id.firstguide_navigation_indicator_layout).setVisibility(View.GONE);
        ViewPager viewPager = (ViewPager) findViewById(R.id.firstguide_viewpager);
        viewPager.setAdapter(new VaultFirstGuideAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(getIntent().getIntExtra("PageIndex", 0));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back goes to the home screen, as in the main guide.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            } catch (Throwable e) {
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
