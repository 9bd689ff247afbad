package ws.cysano.im.ui.purchase;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

/**
 * Explains where the card's CVV code is found; opened from the credit card payment screens.
 */
public class BrainTreeCVVExplanationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.brain_tree_cvv_explanation_layout);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }
}
