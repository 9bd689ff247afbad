/*
 * Shows an upgrade introduction whose text, logo and button backgrounds depend on the "enterance"
 * extra. onCreate binds the views, then setupContent fills them and reports an analytics event for
 * the chosen variant. onClick ignores fast double taps. It then either opens
 * UpgradeFormalVersionActivity and closes this screen, or simply closes it.
 */
package ws.cysano.im.ui.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class DownloadCMActivity extends Activity implements View.OnClickListener {
    private ImageView titleImage;
    private TextView introText;
    private Button setupButton;
    private Button ignoreButton;

    private void openUpgradeActivity() {
        Intent intent = new Intent();
        Logger.debug("DownloadCMActivity", "start UpgradeFormalVersionActivity");
        // CLEAR_TOP removes any activities above an existing UpgradeFormalVersionActivity in the
        // task; finishing afterwards keeps this screen out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, UpgradeFormalVersionActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_cm);

        // setupContent writes into the views, so bindViews must run first.
        bindViews();
        setupContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setupContent() {
        Intent intent = getIntent();

        // Without an intent, the views keep their layout defaults and no analytics event is sent.
        if (intent == null) {
            return;
        }

        String info;
        String from = intent.getStringExtra("enterance");
        // The isEmpty check guards against a null extra before equalsIgnoreCase is called on it,
        // so "MoMo" and "momo" both match.
        if (!StringUtil.isEmpty(from) && from.equalsIgnoreCase("momo")) {
            // The intro text is the introduction formatted with the variant's name, a blank line,
            // then the variant's own introduction.
            info = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_momo)) + "\n\n" + getString(R.string.upgrade_momo_introduction);

            titleImage.setImageResource(R.drawable.momo_mark);
            setupButton.setBackgroundResource(R.drawable.momo_setup_btn);
            ignoreButton.setBackgroundResource(R.drawable.momo_jiayuan_ignore_btn);
            AnalyticsReporter.trackOnce(this, "momo_upgrade_ga", "Vault Upgrade", "momo_upgrade", null);
        } else if ("jiayuan".equalsIgnoreCase(from)) {
            info = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_jiayuan)) + "\n\n" + getString(R.string.upgrade_jiayuan_introduction);

            titleImage.setImageResource(R.drawable.jiayuan_mark);
            setupButton.setBackgroundResource(R.drawable.jiayuan_setup_btn);
            ignoreButton.setBackgroundResource(R.drawable.momo_jiayuan_ignore_btn);
            AnalyticsReporter.trackOnce(this, "jiayuan_upgrade_ga", "Vault Upgrade", "jiayuan_upgrade", null);
        } else {// from baihe
            // Every other value, including a missing extra, reaches this branch, and it reuses the
            // jiayuan introduction text.
            info = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_baihe)) + "\n\n" + getString(R.string.upgrade_jiayuan_introduction);

            titleImage.setImageResource(R.drawable.baihe_mark);
            setupButton.setBackgroundResource(R.drawable.baihe_setup_btn);
            ignoreButton.setBackgroundResource(R.drawable.baihe_ignore_btn);
            AnalyticsReporter.trackOnce(this, "baihe_upgrade_ga", "Vault Upgrade", "baihe_upgrade", null);
        }

        introText.setText(info);
    }

    private void bindViews() {
        titleImage = (ImageView) findViewById(R.id.download_cm_title_imageview);
        introText = (TextView) findViewById(R.id.download_cm_introduce_textview);
        setupButton = (Button) findViewById(R.id.download_cm_setup_btn);
        ignoreButton = (Button) findViewById(R.id.download_cm_ignore_btn);
    }

    @Override
    public void onClick(View v) {
        // The guard runs before the switch, so it covers both buttons.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.download_cm_setup_btn: {
                openUpgradeActivity();
                break;
            }

            case R.id.download_cm_ignore_btn: {
                // The ignore button closes the screen without opening the upgrade flow.
                finish();
                break;
            }

            default:
                break;
        }
    }

}
