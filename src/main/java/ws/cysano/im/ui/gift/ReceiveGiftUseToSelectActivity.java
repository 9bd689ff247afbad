/*
 * First screen for a received gift plan, offering either to apply the gift to an existing phone
 * plan or to take a new number with it. readIntentData reads packageName, giftplanId and
 * productId. It shows the refill option only when hasEligiblePhone finds a matching phone, and
 * puts packageName in the title. The refill option launches GiftRefilledToOldPlanActivity with
 * request 7, and the new-plan option launches PrivateSelectPhoneNumberActivity with request 8;
 * both carry this screen's extras. A RESULT_OK from either closes this screen, and only the refill
 * path reports RESULT_OK upward.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ReceiveGiftUseToSelectActivity extends BasePrivateActivity implements View.OnClickListener {
    public static String TAG = "ReceiveGiftUseToSelectActivity";

    private TextView titleView;

    /**
     * Read from the giftplanId extra. It is 0 when absent, which openRefillActivity treats as no
     * gift.
     */
    private long giftPlanId = 0;
    private String productId = "";

    private String packageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_receive_gift_use_to_select);
        initViews();
        bindListeners();
        readIntentData();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_receive_gift_title);
    }

    private void bindListeners() {

    }

    private void readIntentData() {
        packageName = getIntent().getStringExtra("packageName");
        giftPlanId = getIntent().getLongExtra("giftplanId", 0);
        productId = getIntent().getStringExtra("productId");
        Logger.log(TAG, "giftPackageName:" + packageName + "， giftPlanid:" + giftPlanId + ", giftProductId:" + productId);
        List<PhoneBean> phoneList = PrivateNumberTableOperation.getPhoneNumbers(String.valueOf(AppDataManager
                .peekInstance().getCurrentUserId()));
        // The refill option is made visible only when some phone qualifies. Otherwise its
        // visibility stays as the layout sets it.
        if (hasEligiblePhone(phoneList, productId)) {
            findViewById(R.id.gift_refill_to_old_plan_layout).setVisibility(View.VISIBLE);
        }

        // An empty or absent packageName keeps the layout's default title.
        if(!StringUtil.isEmpty(packageName)){
            titleView.setText(packageName);
        }
    }

    /**
     * Applies the same rules as GiftRefilledToOldPlanActivity.loadPlans, so the option shown here
     * matches the list the next screen builds; a change to one must be made in both. The list is
     * built only to test emptiness. An empty phone list, or a productId outside the three groups,
     * gives false, and a null productId fails at equals.
     */
    private boolean hasEligiblePhone(List<PhoneBean> phones, String productId) {
        List<PhoneBean> eligiblePhones = new ArrayList<PhoneBean>();
        for (PhoneBean phone : phones) {
            // Phones with a nonzero sortIndex or no planCode never qualify.
            if (phone.sortIndex != 0 || StringUtil.isEmpty(phone.planCode)) {
                continue;
            }

            if (productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {//unlimited
                eligiblePhones.add(phone);

            } else if (productId.equals("CM_AND_IAP_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                    productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {//pretty plan
                if (phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                        phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                        phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                        phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                        phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                        phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") ||
                        phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
                    eligiblePhones.add(phone);
                }

            } else if (productId.equals("CM_AND_IAP_CALLINGPLAN_03") || productId.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                    productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){//normal plan
                // Hidden phones qualify only for the unlimited and 06-group gifts; this group
                // requires the phone not to be hidden.
                if (!phone.hidden &&
                        (phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                                phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_01") ||
                                phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                                phone.planCode.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                                phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                                phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                                phone.planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE"))) {
                    eligiblePhones.add(phone);
                }
            }
        }

        return !eligiblePhones.isEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.gift_refill_to_old_plan_layout:
                // Passes this screen's gift id and productId, which openRefillActivity checks
                // before opening the list.
                openRefillActivity(productId, giftPlanId);
                break;
            case R.id.gift_choose_a_new_plan_layout:
                // giftPlanId is turned into a string and parsed with Integer.parseInt, which
                // throws NumberFormatException for an id above Integer.MAX_VALUE.
                openPhoneSelection("100000", Integer.parseInt(giftPlanId+""));
                break;
        }
    }

    /**
     * @param couponCode
     *            优惠券code
     * @param planId
     *            套餐id
     */
    private void openPhoneSelection(String couponCode, int planId) {
        Intent intent = new Intent(ReceiveGiftUseToSelectActivity.this, PrivateSelectPhoneNumberActivity.class);
        intent.putExtra("coupon", couponCode);
        intent.putExtra("callPlanId", planId);
        // The copy comes after the coupon and plan id, so an incoming extra with either key would
        // replace them. It also forwards giftplanId, productId and packageName.
        intent.putExtras(getIntent());
        // The unlimited and 06-group products set gift_show_pretty_number to prettyNumber. Every
        // other product sends an empty string.
        if(productId.equals("CM_AND_IAP_CALLINGPLAN_11") || productId.equals("CM_AND_IAP_CALLINGPLAN_06")
                || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
                || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            intent.putExtra("gift_show_pretty_number", "prettyNumber");
        } else {
            intent.putExtra("gift_show_pretty_number", "");
        }
        startActivityForResult(intent, 8);
    }

    /**
     * @param productId
     *            产品id
     * @param callPlanID
     *            套餐id
     */
    private void openRefillActivity(String productId, long callPlanID) {
        // Does nothing when productId is empty or the gift id is not positive. The list screen
        // receives only this screen's extras and takes productId and packageName from them.
        if (!StringUtil.isEmpty(productId) && callPlanID > 0) {
            Intent intent = new Intent(ReceiveGiftUseToSelectActivity.this,
                    GiftRefilledToOldPlanActivity.class);
            intent.putExtras(getIntent());
            startActivityForResult(intent, 7);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 7 reports RESULT_OK to this screen's caller before closing. Request 8 closes
        // without setResult, so the caller gets RESULT_CANCELED. Any other result code leaves the
        // screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7:
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;
                case 8:
                    finish();
                    break;
            }
        }
    }
}
