/*
 * Routes each incoming intent to one private-number screen and then decides, on resume, whether
 * this pass-through screen stays, finishes or opens the get-a-number screen. onCreate and
 * onNewIntent use the same order of checks: a non-empty coupon extra first, then go_to 1, then
 * go_to 2. Only onNewIntent falls back to the number manager. The isReselect and isCreate flags
 * are set by the start methods before onResume reads them.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;

/**
 * 打开应用时需要中转作跳转
 */
public class PrivateInterimActivity extends BaseActivity {
    /**
     * True only after a coupon-driven number selection; while set, onResume neither finishes nor
     * launches anything, so this screen stays under the selection screen.
     */
    private boolean isReselect;
    /**
     * Starts true so that the first onResume with no routing opens the get-a-number screen; every
     * routed start and every handled resume clears it, so later resumes finish this activity.
     */
    private boolean isCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info("PrivateInterimActivity", "onCreate, 1_EXTRA_COUPON:"
                + getIntent().getStringExtra("coupon")
                + ", code :"
                + getIntent().getIntExtra("go_to", -1));

        // Example: coupon empty and go_to 1 opens details and clears isCreate, so the onResume
        // that follows finishes this screen; with no extras at all, onResume opens the
        // get-a-number screen instead.
        if (!StringUtil.isEmpty(getIntent().getStringExtra("coupon"))) {
            startNumberSelect(getIntent());
        } else if (getIntent().getIntExtra("go_to", -1) == 1) {
            startPhoneNumberDetails(getIntent());
        } else if (getIntent().getIntExtra("go_to", -1) == 2) {
            startSelectPhoneNumber(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("PrivateInterimActivity", "onResume, isReselect:" + isReselect + ", isCreate:" + isCreate);

        // When isReselect is false, the first resume launches and any later resume finishes,
        // because isCreate is cleared after either branch.
        if (!isReselect) {
            if (isCreate) {
                startGetAPhoneNumber();
            } else {
                finish();
            }
            isCreate = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("PrivateInterimActivity", "onNewIntent, 2_EXTRA_COUPON:"
                + intent.getStringExtra("coupon")
                + ", code :"
                + intent.getIntExtra("go_to", -1));

        if (!StringUtil.isEmpty(intent.getStringExtra("coupon"))) {
            startNumberSelect(intent);
        } else if (intent.getIntExtra("go_to", -1) == 1) {
            startPhoneNumberDetails(intent);
        } else if (intent.getIntExtra("go_to", -1) == 2) {
            startSelectPhoneNumber(intent);
        } else {
            // Reached only when no known extra is present; if the user has no active number,
            // nothing is launched and the flags keep their values.
            startPhoneNumberManager();
        }
    }

    /**
     * 选择一个国家的phone number
     */
    private void startNumberSelect(Intent intent) {
        // Keeps this activity alive across resumes while the user picks a number.
        isReselect = true;

        // A missing country_code yields 0, which goes to the single-country selection screen
        // unless isSpecialRegion accepts 0.
        int countryCode = intent.getIntExtra("country_code", 0);
        Intent intent1;
        if (PhoneNumberUtils.isSpecialRegion(countryCode)) {
            intent1 = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
            intent1.putExtra("country_code", countryCode);
        } else {
            intent1 = new Intent(this, PrivateSelectPhoneNumberActivity.class);
        }
        // Copies every extra of the incoming intent, coupon and country_code included, onto the
        // launched intent.
        intent1.putExtras(intent);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent1);
    }

    private void startGetAPhoneNumber() {
        Intent intent = new Intent();
        intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
        startActivity(intent);
    }

    /**
     * phone number details
     */
    private void startPhoneNumberDetails(Intent intent) {
        isReselect = false;
        isCreate = false;

        Intent i = new Intent(this, PrivatePhoneNumberDetailsActivity.class);
        i.putExtras(intent);
        startActivity(i);
    }

    /**
     * select a phone number from my phone number
     */
    private void startSelectPhoneNumber(Intent intent) {
        isReselect = false;
        isCreate = false;

        startActivity(new Intent(this, PrivateSelectPhoneNumberActivity.class));
    }

    /**
     * phone number manager
     */
    private void startPhoneNumberManager() {
        String uid = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        // The lookup uses the current user's id turned into a string, the same key format the
        // other private-number screens use with this table.
        if (PrivateNumberTableOperation.hasActivePhoneNumber(uid)) {
            Logger.info("PrivateInterimActivity", "managerPhoneNumber");

            isReselect = false;
            isCreate = false;
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            intent.putExtra("from", "PrivateInterimActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
