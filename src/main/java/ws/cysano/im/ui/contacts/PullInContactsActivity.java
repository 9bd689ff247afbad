/*
 * Shows a three-item menu and returns the chosen next screen as a result Intent instead of
 * starting it. The "isVisible" extra picks the "type" value: item 0 targets ContactsActivity with
 * type 4 when isVisible is true and 1 when it is false; item 1 targets ImportContactsActivity with
 * type 2 or 3. Each of these sends an analytics event and uses RESULT_OK. The cancel item, index
 * 2, and dismissing the dialog both finish without setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.privatecall.R;

/**
 * 从通讯录拉入联系人界面
 */
public class PullInContactsActivity extends BaseActivity {

    private MenuListDialog dialog;
    private boolean isVisible;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            // Stays false when the extra is missing or there is no intent.
            isVisible = intent.getBooleanExtra("isVisible", false);
        }

        dialog = new MenuListDialog(this, new ChoiceClickListener());
        String items[] = {
                getResources().getString(R.string.pull_in_contacts_hidden),
                getResources().getString(R.string.pull_in_add_new_hidden),
                getResources().getString(R.string.cancel)
        };
        dialog.setItems(items);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    private class ChoiceClickListener implements DialogInterface.OnClickListener {
        Intent intent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    AnalyticsReporter.sendEvent(PullInContactsActivity.this, "Friends", "私密联系人_从通讯录导入", null, 0);
                    intent = new Intent(PullInContactsActivity.this, ContactsActivity.class);
                    if (isVisible) {
                        intent.putExtra("type", 4);
                    } else {
                        intent.putExtra("type", 1);
                    }
                    // The Intent names ContactsActivity but is only handed back to the caller as
                    // the result.
                    setResult(RESULT_OK,intent);
                    break;
                case 1:
                    AnalyticsReporter.sendEvent(PullInContactsActivity.this, "Friends", "私密联系人_添加联系人", null, 0);
                    intent = new Intent(PullInContactsActivity.this, ImportContactsActivity.class);
                    if (isVisible) {
                        intent.putExtra("type", 2);
                    } else {
                        intent.putExtra("type", 3);
                    }
                    setResult(RESULT_OK,intent);
                    break;
            }
            // Runs for every item, so the cancel item simply closes the activity.
            finish();
        }
    }
}
