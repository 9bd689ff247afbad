/*
 * Presents a help-and-about menu whose four rows each open another screen and whose back button
 * closes it. The help, privacy policy and terms of service rows all open WebViewActivity and
 * differ only in the string "type" extra: "2", "3" or "4". The about row opens AboutActivity with
 * no extras. initViews makes this activity the single click listener for every row and the back
 * button, and onClick routes by view id.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class HelpAndAboutActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout helpLayout;
    RelativeLayout privacyLayout;
    RelativeLayout termsLayout;
    RelativeLayout aboutLayout;
    Button backButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_and_about);

        // Must run after setContentView so the ids below resolve to inflated views.
        initViews();
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.help_and_about_top_back_button);
        backButton.setOnClickListener(this);

        helpLayout = (RelativeLayout) findViewById(R.id.help_relativelayout);
        helpLayout.setOnClickListener(this);
        privacyLayout = (RelativeLayout) findViewById(R.id.privacy_policy_relativelayout);
        privacyLayout.setOnClickListener(this);
        termsLayout = (RelativeLayout) findViewById(R.id.terms_of_service_relativelayout);
        termsLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_relativelayout);
        aboutLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through with no action, since there is no default case.
        switch (v.getId()) {
            case R.id.help_and_about_top_back_button:// back
                HelpAndAboutActivity.this.finish();
                break;
            case R.id.help_relativelayout:
                Intent intentHelp = new Intent();
                // type=2 is help
                intentHelp.putExtra("type", "2");
                intentHelp.setClass(this, WebViewActivity.class);
                this.startActivity(intentHelp);
                break;
            case R.id.privacy_policy_relativelayout:
                Intent intent = new Intent();
                // type=3 is privacy policy
                intent.putExtra("type", "3");
                intent.setClass(this, WebViewActivity.class);
                this.startActivity(intent);
                break;
            case R.id.terms_of_service_relativelayout:
                Intent intentTerms = new Intent();
                // type=4 is terms of service
                intentTerms.putExtra("type", "4");
                intentTerms.setClass(this, WebViewActivity.class);
                this.startActivity(intentTerms);
                break;
            case R.id.about_relativelayout:
                Intent intentAbout = new Intent();
                intentAbout.setClass(this, AboutActivity.class);
                this.startActivity(intentAbout);
                break;
        }
    }
}
