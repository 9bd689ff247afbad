/*
 * Lists the current user's phones that a received gift plan can be applied to, and forwards the
 * chosen one to the refill detail screen. On creation, loadPlans reads productId and packageName
 * from the launching intent. It filters the phones in the local phone table by the gift's product
 * group and hands the result to the adapter. Tapping a row, when the network flag is set, opens
 * GiftRefilledToOldPlanDetailActivity with request code 7 and all of this screen's extras. A
 * RESULT_OK from that screen is passed upward as RESULT_OK, and this screen closes.
 */
package ws.cysano.im.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.BasePrivateActivity;
import ws.cysano.im.ui.privatenumber.adapter.PhoneBeanAdapter;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GiftRefilledToOldPlanActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static String TAG = "GiftRefilledToOldPlanActivity";

    private ListView planListView;
    private PhoneBeanAdapter adapter;

    /**
     * Both fields are overwritten in loadPlans with getStringExtra, which yields null when the
     * extra is absent, so the empty defaults do not survive creation.
     */
    private String productId = "";
    private String packageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_gift_refill_to_old_plan);
        initView();
        setListeners();
        // Runs after initView so the adapter already exists when setPhones is called.
        loadPlans();
    }

    private void initView() {
        planListView = (ListView) findViewById(R.id.choose_old_plan_to_refill_to_use_listview);
        adapter = new PhoneBeanAdapter(this);
        planListView.setAdapter(adapter);
    }

    private void setListeners() {
        planListView.setOnItemClickListener(this);
    }

    /**
     * Builds the eligible list in one pass over the user's phones. Example: for a gift of
     * CM_AND_IAP_CALLINGPLAN_03, a hidden phone on CM_AND_IAP_CALLINGPLAN_06 is dropped. The same
     * phone is kept for a gift of CM_AND_IAP_CALLINGPLAN_06.
     */
    private void loadPlans(){
        productId = getIntent().getStringExtra("productId");
        packageName = getIntent().getStringExtra("packageName");
        Logger.log(TAG, "receiveProductId:" + productId + ", receiveProductName:" + packageName);
        List<PhoneBean> phoneList = PrivateNumberTableOperation.getPhoneNumbers(String.valueOf(AppDataManager
                .peekInstance().getCurrentUserId()));
        List<PhoneBean> eligiblePhones = new ArrayList<PhoneBean>();
        for (PhoneBean phone : phoneList) {
            // Only phones with sortIndex 0 and a non-empty planCode are candidates for any gift.
            if (phone.sortIndex != 0 || StringUtil.isEmpty(phone.planCode)) {
                continue;
            }

            // productId must be non-null here because equals is called on it. An unlimited gift
            // accepts every remaining phone, whatever its planCode.
            if (productId.equals("CM_AND_IAP_CALLINGPLAN_11")) {//unlimited
                eligiblePhones.add(phone);

            } else if (productId.equals("CM_AND_IAP_CALLINGPLAN_06") || productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                    productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {//pretty plan
                // This branch and the next accept the same seven plan codes. The only difference
                // is that this branch also keeps hidden phones.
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
                // For this group hidden phones are left out. A productId outside the three groups
                // adds nothing, so the list ends empty.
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
        adapter.setPhones(eligiblePhones);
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
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without the network flag no screen opens, and only the network error dialog is shown.
        if (AppDataManager.peekInstance().hasNetwork) {
            PhoneBean phoneBean = adapter.getPhoneAt(position);

            Intent intent = new Intent(GiftRefilledToOldPlanActivity.this, GiftRefilledToOldPlanDetailActivity.class);
            intent.putExtra("phone_number", phoneBean.phoneNumber);
            // The phone's voicemailLimit is sent under planId, which the detail screen reads as
            // the id of the old plan to extend. It passes through a string and parseLong so that
            // it travels as a long extra.
            intent.putExtra("planId", Long.parseLong(phoneBean.voicemailLimit + ""));
            // Copies every extra from this screen's intent, including giftplanId, which the detail
            // screen needs. Because the copy comes after the two putExtra calls, an incoming extra
            // with the same key would replace them.
            intent.putExtras(getIntent());
            startActivityForResult(intent, 7);
        } else {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.net_error_title);
            messageDialog.setMessage(R.string.net_error2);
            messageDialog.setSinglePositiveButton(R.string.ok, null);
            messageDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 7 reports success upward and closes this screen, so a
        // finished refill also closes ReceiveGiftUseToSelectActivity. A cancel leaves the list
        // open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7:
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;
            }
        }
    }
}
