/*
 * Shows a guide screen with one close button. Closing writes false to the "isFirstOpenCircle"
 * preference. If the caller's "from" extra is "GroupDetail", the guide simply closes; otherwise it
 * opens GroupSelectActivity tagged "GroupUpdateGuide", so a tap there opens the circle's chat
 * rather than returning a result. Both paths play the zoom transition.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class GroupUpdateGuide extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_update_guide);

        // Declared final so the click listener can capture it.
        final String from = this.getIntent().getStringExtra("from");

        Button close = (Button)findViewById(R.id.group_update_guide_close_button);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preference is written before either branch, so it is stored however the
                // guide closes.
                PreferenceKeys.putBoolean2("isFirstOpenCircle", false,GroupUpdateGuide.this);

                // Comparing from the literal side keeps a missing "from" extra from throwing; null
                // takes the else branch.
                if("GroupDetail".equals(from)) {
                    playCloseTransition();
                    finish();
                } else {
                    Intent intent = new Intent(GroupUpdateGuide.this, GroupSelectActivity.class);
                    intent.putExtra("from", "GroupUpdateGuide");
                    startActivity(intent);
                    playCloseTransition();
                    finish();
                }
            }

        });
    }

    private void playCloseTransition() {
        // overridePendingTransition needs API level 5, which is why the check is greater than
        // DONUT.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.DONUT) {
            new Object() {
                public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
                    if (activity != null) {
                        activity.overridePendingTransition(enterAnim, exitAnim);
                    } else {
                        GroupUpdateGuide.this.overridePendingTransition(enterAnim, exitAnim);
                    }
                }
            }.overrideTransition(this,
                    R.anim.zoomin, R.anim.zoomout);
        }
    }
}
