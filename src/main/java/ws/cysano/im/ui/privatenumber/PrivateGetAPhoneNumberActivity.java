package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

/**
 * Start of getting a private number: the user picks the country of the number (the country list
 * returns "selectIndex" and "code"), then goes on to choose a number of that country. Countries
 * PhoneNumberUtils.isSpecialRegion names pick their number on the multi-country screen, the others
 * by area code.
 */
public class PrivateGetAPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_SELECT_COUNTRY = 1;

    private ImageView countryIcon;
    private TextView countryName;

    /** index into the arrays of PrivateMultiCountryListActivity, 0 (US) until one is chosen */
    private int countryIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_get_a_phone_number);

        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        RelativeLayout countryLayout = (RelativeLayout) findViewById(R.id.private_get_number_country_layout);
        countryLayout.setOnClickListener(this);
        Button applyButton = (Button) findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);
        countryIcon = (ImageView) countryLayout.findViewById(R.id.private_get_number_country_icon);
        countryName = (TextView) countryLayout.findViewById(R.id.private_get_number_country_name);

        showCountry();
    }

    private void showCountry() {
        countryIcon.setImageResource(PrivateMultiCountryListActivity.countryIcons[countryIndex]);
        countryName.setText(PrivateMultiCountryListActivity.countryNames[countryIndex]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.private_get_number_country_layout:
                Intent intent = new Intent(this, PrivateMultiCountryListActivity.class);
                intent.putExtra("selectIndex", countryIndex);
                startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
                break;
            case R.id.btn_apply:
                openNumberSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Offline only the network error is shown.
     */
    private void openNumberSelect() {
        if (PrivateNumberUtils.showNetErrorDialog(this)) {
            return;
        }
        int countryCode = PrivateMultiCountryListActivity.countryCodes[countryIndex];
        Logger.info("PrivateGetAPhoneNumberActivity", "select number of country " + countryCode);
        Intent intent;
        if (PhoneNumberUtils.isSpecialRegion(countryCode)) {
            intent = new Intent(this, PrivateMultiCountrySelectNumberActivity.class);
            intent.putExtra("country_code", countryCode);
        } else {
            intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_COUNTRY && resultCode == RESULT_OK && data != null) {
            int index = data.getIntExtra("selectIndex", countryIndex);
            if (index >= 0 && index < PrivateMultiCountryListActivity.countryCodes.length) {
                countryIndex = index;
                showCountry();
            }
        }
    }
}
