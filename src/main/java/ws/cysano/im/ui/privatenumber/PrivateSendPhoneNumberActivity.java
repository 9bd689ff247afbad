/*
 * Lists the current user's available phone numbers and returns the chosen one's "phone_number" and
 * "country_code" extras to the caller as the activity result. If the "is_show_sim" extra and
 * PhoneUtil.simSelectionEnabled are both true, a placeholder row labelled with privacy_sim is put
 * first, and picking it returns an empty result Intent. When there is nothing to choose, onCreate
 * sets the result and finishes at once, before the user sees the list. The "type" extra sets the
 * adapter mode and, when it is 1, the title text.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.adapter.PhoneNumberAdapter2;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class PrivateSendPhoneNumberActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	private ListView listView;
	private PhoneNumberAdapter2 adapter;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_send_phone_number);
		initView();
		initPhoneNumbers();
		setItemClickListener();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_phone);
		adapter = new PhoneNumberAdapter2(this);
		// The "type" extra defaults to 0 and is read again at the end of initPhoneNumbers to pick
		// the title, so both uses see the same value.
		adapter.setMode(getIntent().getIntExtra("type", 0));
		listView.setAdapter(adapter);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	private void initPhoneNumbers() {
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		List<PhoneBean> phones = PrivateNumberTableOperation.getAvailablePhones(userId);
        // The SIM row sets only displayName, so it has no number to return. Putting it at index 0
        // shifts every stored number down one position, which onItemClick relies on when it treats
        // position 0 as the SIM choice.
        if(PhoneUtil.simSelectionEnabled && getIntent().getBooleanExtra("is_show_sim", false))
        {
            PhoneBean phone=new PhoneBean();
            phone.displayName=getString(R.string.privacy_sim);
            phones.add(0,phone);
        }
        adapter.setPhones(phones);
        // Auto-finish rules. For example, with SIM selection on and no stored numbers the list
        // holds only the SIM row (size 1), so an empty Intent is returned. With SIM selection off,
        // a single stored number is returned without any tap.
        if(getIntent().getBooleanExtra("is_show_sim", false))
        {
            if(PhoneUtil.simSelectionEnabled)
            {
                // The SIM row is always present in this branch, so a size of 1 or less means there
                // are no stored numbers.
                if (phones.size() <= 1) {
                    setResult(RESULT_OK,new Intent());
                    finish();
                }
            }
            else
            {
                if (phones.size() == 0) {
                    setResult(RESULT_OK,new Intent());
                    finish();
                }
                else if(phones.size()==1)
                {
                    // The result carries the only number's fields directly, the same extras that a
                    // tap in onItemClick would return.
                    PhoneBean phone=phones.get(0);
                    setResult(RESULT_OK,
                            new Intent()
                                    .putExtra(
                                            "phone_number",
                                            phone.phoneNumber)
                                    .putExtra(
                                            "country_code",
                                            phone.countryCode));
                    finish();
                }
            }
        }
        else
        {
            if (phones.size() == 0) {
                setResult(RESULT_OK,new Intent());
                finish();
            }
            else if(phones.size()==1)
            {
                PhoneBean phone=phones.get(0);
                setResult(RESULT_OK,
                        new Intent()
                                .putExtra(
                                        "phone_number",
                                        phone.phoneNumber)
                                .putExtra(
                                        "country_code",
                                        phone.countryCode));
                finish();
            }
        }


		// This runs even when one of the branches above has already called finish, so it only
		// changes the title of a screen that may be closing.
		if (getIntent().getIntExtra("type", 0) == 1) {
			tv_title.setText(R.string.private_title_dial_number);
		}

	}

	private void setItemClickListener() {
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Leaving through the back icon sets no result, so the caller receives the default
		// cancelled result rather than RESULT_OK.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // This condition must match the one that inserted the SIM row in initPhoneNumbers;
        // otherwise position 0 would be taken as a real number, or a real number would be taken as
        // the SIM choice.
        if(PhoneUtil.simSelectionEnabled&&getIntent().getBooleanExtra("is_show_sim", false))
        {
            if(position==0)
            {
                setResult(RESULT_OK, new Intent());
            }
            else
            {
                // The list position is passed to adapter.getPhone unchanged; the adapter received
                // the same list with the SIM row at index 0.
                PhoneBean phone = adapter.getPhone(position);
                setResult(RESULT_OK,
                        new Intent()
                                .putExtra("phone_number", phone.phoneNumber)
                                .putExtra("country_code", phone.countryCode));
            }
        }
        else
        {
            PhoneBean phone = adapter.getPhone(position);
            setResult(RESULT_OK,
                    new Intent()
                            .putExtra("phone_number", phone.phoneNumber)
                            .putExtra("country_code", phone.countryCode));
        }
		// Every tap ends the activity, so the result set just above is delivered straight away.
		finish();
	}

}
