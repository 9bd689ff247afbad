/*
 * Asks whether the geo-fence should use the current location or a typed address, and starts the
 * matching screen for a result. The "from" extra sets the route. For "resetpwd" it shows the
 * remembered-name hint and forwards gpshint and questionIndex, and "modifypwd" or no value uses
 * the setup route. Either choice first checks the network and shows an error dialog when offline.
 * When the started screen returns RESULT_OK, this activity passes it back to its caller and
 * finishes.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SuperPasswordSetupGeoFenceChooseActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Launch extra that selects both the displayed hint and the target screens in onClick.
     */
    private String from;
    private TextView tipTextView;
    private TextView rememberNameView;
    /**
     * gpsHint and questionIndex are filled only in the reset flow, and are forwarded unchanged to
     * the next screen.
     */
    private String gpsHint;
    private int questionIndex;
    /**
     * requestChooseAddress serves the setup flow and requestChooseLocation the reset flow.
     */
    private final int requestChooseAddress = 2;
    private final int requestChooseLocation = 3;
    private TextView titleTextView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestChooseAddress:
                if (resultCode == RESULT_OK) {
                    // Setup results are forwarded with their data intent.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case requestChooseLocation:
                if (resultCode == RESULT_OK) {
                    // Reset results return RESULT_OK without any data.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, no layout is set and no views are bound.
        if (super.isAppInitialized()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.set_super_password_geo_fence_choose_layout);
            findViews();
            initData();
        }
    }

    private void findViews() {
        titleTextView = (TextView) findViewById(R.id.title_textview);
        tipTextView = (TextView) findViewById(R.id.geo_fence_choose_tip);
        rememberNameView = (TextView) findViewById(R.id.geo_fence_remember_name);
    }

    private void initData() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        if ("resetpwd".equals(from)) {
            titleTextView.setText(R.string.Key_6422_verify_geo);
            gpsHint = intent.getStringExtra("gpshint");
            // 0 is used when the caller sent no index.
            questionIndex = intent.getIntExtra("questionIndex", 0);
            tipTextView.setText(R.string.Key_6427_remember_name_colon);
            rememberNameView.setVisibility(View.VISIBLE);
            rememberNameView.setText(gpsHint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_button:
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.geo_fence_use_my_location:
                // Both choices check the network before starting anything; offline, only the error
                // dialog appears.
                if (FileUtil.isNetworkAvailable(this)) {
                    // A "from" value other than "modifypwd", "resetpwd" or empty starts no screen.
                    if ("modifypwd".equals(from) || StringUtil.isEmpty(from)) {
                        intent = new Intent(this, SuperPasswordSecurityLocationActivity.class);
                        if ("modifypwd".equals(from)) {
                            intent.putExtra("from", "modifypwd");
                        }
                        startActivityForResult(intent, requestChooseAddress);
                    } else if ("resetpwd".equals(from)) {
                        intent =
                                new Intent(this, ReSetSuperPasswordVeryifyLocationActivity.class);
                        intent.putExtra("from", "resetpwd");
                        intent.putExtra("gpshint", gpsHint);
                        intent.putExtra("questionIndex", questionIndex);

                        startActivityForResult(intent, requestChooseLocation);
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setPositiveButton(R.string.ok, null);
                    messageDialog.show();
                }
                break;
            case R.id.geo_fence_enter_an_address:
                if (FileUtil.isNetworkAvailable(this)) {
                    // Both flows open the same search screen; the reset flow adds gpshint and
                    // questionIndex, which that screen passes on to reset verification.
                    intent = new Intent(this, SuperPasswordSearchActivity.class);
                    if ("modifypwd".equals(from) || StringUtil.isEmpty(from)) {
                        if ("modifypwd".equals(from)) {
                            intent.putExtra("from", "modifypwd");
                        }
                        startActivityForResult(intent, requestChooseAddress);
                    } else if ("resetpwd".equals(from)) {
                        intent.putExtra("from", "resetpwd");
                        intent.putExtra("gpshint", gpsHint);
                        intent.putExtra("questionIndex", questionIndex);
                        startActivityForResult(intent, requestChooseLocation);
                    }
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setPositiveButton(R.string.ok, null);
                    messageDialog.show();
                }
                break;
        }
    }
}
