/*
 * Shows a dialog-sized prompt that offers the advanced version. The close icon dismisses it, and
 * an optional string resource id from the intent replaces the hint text. The purchase button opens
 * the advanced-version screen that matches the app package, then closes the prompt.
 */
package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

/**
 * Dialog-style prompt that offers the advanced version.
 */

public class PrivateDocLimitActivity extends BaseActivity implements View.OnClickListener
{

    private Button purchaseButton;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc_limit);

        // Called after setContentView so the dialog sizing applies to the window holding this
        // layout.
        adjustWindow();

        ImageView cancelImageView = (ImageView) findViewById(R.id.doc_limit_close_imageView);
        cancelImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // The extra holds a string resource id; the default of -1 means it is absent, and the
        // layout's hint is kept.
        int message=getIntent().getIntExtra("password_purchase_message",-1);
        if(message!=-1){
        	TextView hint=(TextView)findViewById(R.id.doc_limit_hint);
        	hint.setText(getIntent().getIntExtra("password_purchase_message",-1));
        }
        purchaseButton = (Button) findViewById(R.id.doc_limit_btn);
        purchaseButton.setOnClickListener(this);
    }

    /**
     * Sizes and positions the window as a dialog.
     */
    private void adjustWindow()
    {
        WindowManager windowManager = getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is 80% of the display, e.g. 1080 px gives 864 px, and the height wraps the
        // content.
        lp.width = (int) (display.getWidth() * 0.8);
        // Half-dims the content behind the prompt.
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(lp);
        // setGravity runs after the attributes are applied, so the window ends up centered.
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.doc_limit_btn:
            {
                Intent intent = new Intent(PrivateDocLimitActivity.this, AdvancedVersionActivity.class);
                // Vault packages get the vault upgrade screen instead of the default one.
                if(AppPackageUtil.isVaultApp(PrivateDocLimitActivity.this)){
                  intent = new Intent(PrivateDocLimitActivity.this,VaultAdvancedVersionActivity.class);
                }
                startActivity(intent);
                // The prompt closes so that Back from the upgrade screen does not return to it.
                finish();
            }
                break;
            default:
                break;
        }
    }

}
