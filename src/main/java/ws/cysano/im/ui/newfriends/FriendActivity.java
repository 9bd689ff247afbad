package ws.cysano.im.ui.newfriends;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ws.cysano.im.ui.view.BaseFragmentActivity;

/**
 * The friends page as a screen of its own; it shows FriendFragment. Contact screens address their
 * results to it.
 */
public class FriendActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new FriendFragment()).commit();
        }
    }
}
