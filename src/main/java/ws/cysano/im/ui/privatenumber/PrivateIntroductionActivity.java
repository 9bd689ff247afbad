/*
 * Shows a static introduction whose click handler opens the number-details screen with this
 * screen's extras and then closes itself.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class PrivateIntroductionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_introduction);

        Logger.info("PrivateIntroductionActivity", "onCreate, PrivateIntroductionActivity");
    }

    @Override
    public void onClick(View v) {
        // Opens details whichever view was clicked, since the view is not checked.
        startPhoneNumberDetails();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming every key, back included, leaves the click path as the only way out of this
        // screen.
        return true;
    }

    /**
     * phone number details
     */
    private void startPhoneNumberDetails() {
        Intent intent = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
