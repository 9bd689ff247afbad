/*
 * Full-screen activity that hosts the three-page private-number guide: it sets the container
 * layout without a title bar and hands its root to a GuidePageThreeViewsController, whose show
 * call builds the pager.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class GuidePagePrivateNumberNewActivity extends BaseActivity {
    RelativeLayout rootLayout;
    GuidePageThreeViewsController pagesController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_page_private_number_3_views);
        initViews();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.guide_page_private_number_3_views);
        // Being this activity type makes the controller show back buttons on every page, and makes
        // the adapter finish this activity after opening the purchase screen.
        pagesController = new GuidePageThreeViewsController(this, rootLayout);
        pagesController.show();
    }
}
