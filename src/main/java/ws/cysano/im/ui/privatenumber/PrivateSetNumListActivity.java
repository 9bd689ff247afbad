/*
 * Edits the whitelist or the blacklist ("type" extra 1 or 2) of numbers linked to one private
 * number, given by the "phone_number" extra. The list shown is built from the records stored in
 * PrivateWhiteBlackListTable, with the changes staged in NumberListCache applied on top: status 1
 * adds a record and any other status removes the matching one. Adding a typed number, adding
 * picked contacts and deleting a row only stage a record in the cache and redraw the list. On
 * back, the blacklist screen merges stored and staged records, sends them through
 * PrivateNumberUpdater and waits behind a loading dialog for a SET_PRIVATE_NUMBER_PARAM broadcast
 * with command 8. If that broadcast has not reported success within five seconds, a
 * retry-or-cancel dialog is shown; on the whitelist screen, back simply finishes.
 */
package ws.cysano.im.ui.privatenumber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PrivateWhiteBlackListTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.model.virtual_number.filter.NumberListCache;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.CountryXmlParser;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class PrivateSetNumListActivity extends BasePrivateActivity implements
		OnClickListener {
	/**
	 * Also passed as the "tag" extra when CountryListActivity is opened for a country pick.
	 */
	public static String TAG = "PrivateSetNumListActivity";

	/**
	 * Assigned only inside refreshNumberList, so every method that stages a record depends on
	 * initData having run first.
	 */
	private NumberListCache numberManager;
	private EditText numberEdit;
	/**
	 * The private number that owns the list; it is the key for both the table lookup and the
	 * cache.
	 */
	private String phoneNumber;
	private TextView countryCodeView,allowedCountView;
	private LinearLayout allowedContainer;
	private Country country;
	private int type;
	/**
	 * Rebuilt on each refresh. The delete icons carry indexes into this list, so the rows and the
	 * list must always come from the same refresh.
	 */
	private List<BlackWhiteListRecord> numberList;
	private List<Country> countryList;
	/**
	 * These values match the "type" extra and each record's list type. submitNumberList and the
	 * receiver use the literals 1 and 2 for the same lists.
	 */
	private final int whiteListType = 1, blackListType = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_set_number);
        // The result receiver is registered before any submit can start, so the reply broadcast
        // cannot arrive unheard. onDestroy unregisters it through unregisterResultReceiver.
        registerResultReceiver();
        // The loading dialog must exist before handleBack can show it.
        initProgressDialog();
		findViews();
		// initData writes into the views found just above, so the order of these two calls
		// matters.
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterResultReceiver();
		// Cancelling the timer keeps a pending DismissDialogTask from opening the failure dialog
		// after the activity is gone.
		timer.cancel();
	}
	
	private void hideKeyboard() {
		numberEdit.clearFocus();
		KeyboardUtil.hideKeyboard(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch-down while a view with a window token holds focus hides the keyboard; the
		// event is still passed on unchanged.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null) {
				if (getCurrentFocus().getWindowToken() != null) {
					hideKeyboard();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findViews() {
		countryCodeView = (TextView) findViewById(R.id.private_setnumber_addnum_code);
		numberEdit = (EditText) findViewById(R.id.private_setnumber_addnum_editview);
		allowedContainer = (LinearLayout) findViewById(R.id.private_setnumber_allowed_contacts);
		allowedCountView=(TextView)findViewById(R.id.private_setnumber_allowedcount_textview);
	}

	private void initData() {
		phoneNumber = getIntent().getStringExtra("phone_number");
		// Defaults to 1 (whitelist). Only type 2 replaces the labels with the blacklist texts.
		type = getIntent().getIntExtra("type", 1);
		if (type == blackListType) {
			((TextView) findViewById(R.id.private_setnumber_addnum_textview))
					.setText(R.string.private_blacklist_add_number);
			((TextView) findViewById(R.id.private_setnumber_title_textview))
					.setText(R.string.private_btn_blacklist);
			((TextView) findViewById(R.id.private_setnumber_allowednum_textview))
					.setText(R.string.private_blacklist_added_number);
		}
		initCountry();
		loadCountryList();
		refreshNumberList();
	}

	// Check if it is valid number.
	private boolean isValidNumber(String number) {
		boolean ret = false;
		// An empty number is invalid without asking the parser. country.phoneCode is parsed as a
		// short, so it must be a numeric string. A null reply or a non-zero errCode counts as
		// invalid.
		if (!StringUtil.isEmpty(number)) {
			IsValidNumberReturnValue valid = Jucore.getInstance()
					.getPhoneNumberParser()
					.IsValidNumber(Short.parseShort(country.phoneCode), number);
			if (valid != null && valid.errCode == 0) {
				ret = true;
			}
		}
		return ret;
	}

	// check is it in list.
	private boolean isNumberInList(String countryCode, String phoneNumber) {
		boolean ret = false;
		// Records keep the full number as code plus national part, so the code's length is cut off
		// before comparing. For example, code "44" and stored "44123456" give "123456".
		for (int i = 0; i < numberList.size(); i++) {
			BlackWhiteListRecord record = numberList.get(i);
			String fullNumber = record.getSpecifyPhoneNumber();
			String cc = record.getSpecifyCountryCode();
			String number = fullNumber.substring(cc.length());
			if (number.equals(phoneNumber) && cc.equals(countryCode)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// Get valid number from contact added.
	private String stripNumber(String number) {
		// Keeps only digits, '*', '#' and '+'. For example, "(555) 12-34" becomes "5551234".
		String pattern = "[^0-9*#+]";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(number);
		number = m.replaceAll("").trim(); // remove other charecters
		return number;
	}

	private boolean addContactNumbers(Contact contact) {
		boolean ret = false;
		// Only the contact's first number is used, so the contact must have at least one number.
		String number = stripNumber(contact.numbers.get(0).value);
		String cc;
		if (!StringUtil.isEmpty(number)) {
			Short countryCodeNumber = Jucore.getInstance()
					.getPhoneNumberParser().GetCountryCode(number);
			// A code above zero reported by the parser is used; otherwise the code of the
			// currently selected country is used for both the prefix check and the validation.
			if (countryCodeNumber > 0) {
				cc = String.valueOf(countryCodeNumber);
			} else {
				cc = country.phoneCode;
				countryCodeNumber = Short.parseShort(cc);
			}
			// Strips the code whether or not it has a plus sign. With code "44", both "44123456"
			// and "+44123456" become "123456"; the "+" form does not start with "44", so it
			// reaches the second branch.
			if (number.startsWith(cc)) {
				number = number.substring(cc.length());
			} else if (number.startsWith("+" + cc)) {
				number = number.substring(cc.length() + 1);
			}
			IsValidNumberReturnValue valid = Jucore.getInstance()
					.getPhoneNumberParser()
					.IsValidNumber(countryCodeNumber, number);
			if (valid != null && valid.errCode == 0) {
				// The duplicate check uses numberList as it stood at the last refresh, which
				// already includes staged records.
				if (isNumberInList(cc, number)) {
					ret = false;
				} else {
					// Stored as code plus national part, with status 1, so refreshNumberList and
					// submitNumberList treat it as an addition.
					number = cc + number;
					BlackWhiteListRecord record = new BlackWhiteListRecord();
					record.setPhoneNumber(phoneNumber);
					record.setSpecifyCountryCode(cc);
					record.setSpecifyPhoneNumber(number);
					record.setSpecifyName(contact.displayName);
					record.setListType(type);
					record.setStatus(1);
					numberManager.addNumber(type, record);
					ret = true;
				}
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;

	}

	// load the country and corresponding code.
	private void loadCountryList() {
		// Parsed from a raw XML resource; getCountryName looks up names in this list.
		countryList = CountryXmlParser.parseCountryXml(getResources()
				.openRawResource(R.raw.country_code));
	}

	private String getCountryName(String cc) {
		// A device locale country of "CN" selects chineseName and any other locale selects
		// englishName. The selected country is checked first, and otherwise the list is scanned
		// from the end, so the last entry with that code wins. An empty code, or one that is not
		// found, gives null.
		String curlang = getResources().getConfiguration().locale.getCountry();
		String countryName = null;
		if (!StringUtil.isEmpty(cc)) {
			if (country.phoneCode.equals(cc)) {

				if (null != curlang && "CN".equals(curlang)) {
					countryName = country.chineseName;
				} else {
					countryName = country.englishName;
				}
			} else {
				for (int i = countryList.size() - 1; i >= 0; i--) {
					Country c = countryList.get(i);
					if (c.phoneCode.equals(cc)) {
						if (null != curlang && "CN".equals(curlang)) {
							countryName = c.chineseName;
						} else {
							countryName = c.englishName;
						}
						break;
					}
				}
			}
		}
		return countryName;
	}

	private void refreshNumberList() {
		// initial the local saving black or white list.
		numberList = PrivateWhiteBlackListTable.getWhiteBlackList(type,
				phoneNumber);

		// get the changed list from cache.
		numberManager = AppDataManager.peekInstance().getVirtualNumberManager();
		ArrayList<BlackWhiteListRecord> changedList = numberManager
				.getNumbers(type, phoneNumber);

		// change the list.
		if (changedList != null && changedList.size() > 0) {
			for (BlackWhiteListRecord rec : changedList) {
				if (rec.getStatus() == 1) {
					numberList.add(rec);
				} else {
					for (int i = 0; i < numberList.size(); i++) {
						BlackWhiteListRecord existingRec = numberList.get(i);
						if (existingRec.getSpecifyPhoneNumber().equals(
								rec.getSpecifyPhoneNumber())
								&& existingRec.getSpecifyCountryCode().equals(
										rec.getSpecifyCountryCode())) {
							numberList.remove(i);
							break;
						}
					}
				}
			}
		}
        Logger.debug(TAG, "showList number is:" + numberList.size());
        // All rows are rebuilt from scratch, so the count label and the delete tags always match
        // the current numberList.
        allowedContainer.removeAllViews();
        allowedCountView.setText("("+numberList.size()+")");
        for (int i = 0; i < numberList.size(); i++) {
            View itemView = getLayoutInflater().inflate(R.layout.private_designate_item,
                    allowedContainer, false);
            NumberViewHolder holder = new NumberViewHolder(itemView);
            itemView.findViewById(R.id.private_designate_del_imageView).setOnClickListener(
                    this);

            // The tag is the row's index in numberList; onClick reads it back to choose which
            // record deleteNumber copies.
            itemView.findViewById(R.id.private_designate_del_imageView).setTag(i);
            // Only the last row hides its bottom margin view.
            if(i==numberList.size()-1)
            {
                itemView.findViewById(R.id.private_designate_bottom_margin).setVisibility(View.GONE);
            }

            holder.bindNumber(numberList.get(i));
            allowedContainer.addView(itemView);
        }
	}

	private void addTypedNumber() {
		hideKeyboard();
		String number = numberEdit.getText().toString().trim();
		// One leading zero is dropped before validation. For example, "0123456" is checked and
		// stored as "123456".
		if (number.startsWith("0")) {
			number = number.substring(1);
		}
		if (isValidNumber(number)) {
			// A duplicate is ignored without a message, and the typed text stays in the field.
			if (!isNumberInList(country.phoneCode, number)) {
				BlackWhiteListRecord record = new BlackWhiteListRecord();
				record.setPhoneNumber(phoneNumber);
				record.setSpecifyCountryCode(country.phoneCode);
				record.setSpecifyPhoneNumber(country.phoneCode + number);
				record.setSpecifyName("");
				record.setListType(type);
				record.setStatus(1);
				numberManager.addNumber(type, record);
				refreshNumberList();
				numberEdit.setText("");
			}
		} else {
			ToastUtil.show(this, R.string.private_forward_invalid);
		}
	}

	@Override
	public void onClick(View v) {
		// One Intent serves both picker cases. Request code 1 is the country picker and 2 is the
		// contact picker, matching the cases in onActivityResult.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.private_setnumber_back_btn:
			handleBack();
			break;
		case R.id.private_designate_del_imageView:
			// The tag is the Integer index set in refreshNumberList.
			int index = (Integer) v.getTag();
			deleteNumber(index);
			break;
		case R.id.private_setnumber_addnum_country:
			intent.setClass(this, CountryListActivity.class);
			intent.putExtra("tag", PrivateSetNumListActivity.TAG);
			intent.putExtra("country", country);
			startActivityForResult(intent, 1);
			break;
		case R.id.private_setnumber_addnum_imageview:
			addTypedNumber();
			break;
		case R.id.private_setnumber_addcontact_relativelayout:
			intent.setClass(this, PrivateSelectContactsActivity.class);
			startActivityForResult(intent, 2);
			break;
		}
	}

	private void deleteNumber(int index) {
		Logger.debug(TAG, "delOneContacts position is:" + index);
		BlackWhiteListRecord localRecord = numberList.get(index);
		// A new record built from the shown one is staged with status 2, so the next refresh
		// removes the matching entry; nothing is deleted from PrivateWhiteBlackListTable in this
		// class.
		BlackWhiteListRecord record = new BlackWhiteListRecord(localRecord);
		record.setStatus(2);
		numberManager.addNumber(type, record);
		refreshNumberList();
	}

	// init the default county.
	private void initCountry() {
		// The starting country comes from PhoneUtil and is used for typed numbers and as the
		// fallback code for contacts.
		country = PhoneUtil.getLocalCountry(this);
		countryCodeView.setText("+" + country.phoneCode);
	}

	// handle the results of the country and contact pickers.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				country = (Country) data.getSerializableExtra("country");
				// The code label is updated only when a country came back.
				if (country != null) {
					countryCodeView.setText("+" + country.phoneCode);
				}
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Contact> contactList = (ArrayList<Contact>) data
						.getSerializableExtra("contacts");
				// Each contact is staged separately and shows its own toast on failure; the list
				// is redrawn once after all of them.
				for (Contact c : contactList) {
					boolean flag = addContactNumbers(c);
					if (!flag) {
						ToastUtil.show(this, R.string.private_forward_invalid);
					}
				}
				refreshNumberList();
			}
			break;
		}
	}

	/******************************commit the cached list changes**********************************************/
    Timer timer=new Timer();
    /**
     * Called from the Timer thread as well as from the UI thread, so the dialog is posted with
     * runOnUiThread. The "cancel" button discards this number's staged changes and closes the
     * screen; "retry" shows the loading dialog again and resubmits, which schedules a new timeout.
     */
    private void showSaveFailedDialog()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog=new MessageDialog(PrivateSetNumListActivity.this);
                messageDialog.setTitle(R.string.info);
                messageDialog
                        .setMessage(R.string.private_number_save_black_white_list_failed);
                messageDialog.setPositiveButton(R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDataManager.peekInstance().getVirtualNumberManager().clearNumbers(phoneNumber);
                        finish();
                    }
                });
                messageDialog.setNegativeButton(R.string.retry, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(progressDialog!=null&&!progressDialog.isShowing())
                        {
                            progressDialog.show();
                        }
                        submitNumberList();
                    }
                });
                messageDialog.show();
                return;
            }
        });
    }

    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter(
                "ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        registerReceiver(resultReceiver, filter);
    }

    private void unregisterResultReceiver() {
        // Setting the field to null makes a second call do nothing, and the exception raised for a
        // receiver that is not registered is ignored.
        if (resultReceiver != null) {
            try {
                unregisterReceiver(resultReceiver);
                resultReceiver = null;
            } catch (IllegalArgumentException e) {

            }
        }
    }

    private void initProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so only a success broadcast or the timeout task can close it.
        progressDialog.setCancelable(false);
    }

    /**
     * Sends the full blacklist: stored type-2 records with the staged changes replayed in order.
     * The whitelist is sent as stored. Without a PhoneBean nothing is sent and the failure
     * dialog is shown at once.
     */
    private void submitNumberList()
    {
        String userId = String.valueOf(AppDataManager.peekInstance()
                .getCurrentUserId());

        // The PhoneBean is looked up by the current user id together with this screen's private
        // number.
        PhoneBean selectPhoneBean =
                PrivateNumberTableOperation
                        .getFirstPhoneBean(userId,
                                phoneNumber);
        if (selectPhoneBean != null) {
            ArrayList<BlackWhiteListRecord> localBlacks = PrivateWhiteBlackListTable
                    .getWhiteBlackList(2, phoneNumber);
            // The clone lets staged changes be applied without altering localBlacks;
            // ArrayList.clone copies only the list, not the records.
            ArrayList<BlackWhiteListRecord> commitBlacks = (ArrayList<BlackWhiteListRecord>) localBlacks
                    .clone();

            ArrayList<BlackWhiteListRecord> changedBlacks = AppDataManager
                    .peekInstance().getVirtualNumberManager()
                    .getNumbers(2, phoneNumber);
            // As in refreshNumberList, the order of the staged changes matters: an add followed by
            // a delete of the same number leaves it out of the list that is sent.
            for (BlackWhiteListRecord changBl : changedBlacks) {
                if (1 == changBl.getStatus()) {
                    commitBlacks.add(changBl);
                } else {
                    for (int i = 0; i < commitBlacks.size(); i++) {
                        BlackWhiteListRecord rec = commitBlacks.get(i);
                        // Matches on the full number and country code, as refreshNumberList does.
                        if (rec.getSpecifyPhoneNumber().equals(changBl.getSpecifyPhoneNumber())
                                && rec.getSpecifyCountryCode().equals(changBl.getSpecifyCountryCode())) {
                            commitBlacks.remove(i);
                            break;
                        }
                    }
                }
            }
            // The whitelist is read straight from the table, so whitelist changes still waiting in
            // the cache are not part of this submit.
            ArrayList<BlackWhiteListRecord> whiteRecordList = PrivateWhiteBlackListTable
                    .getWhiteBlackList(1, phoneNumber);
            PrivateNumberUpdater numberUpdater = new PrivateNumberUpdater();
            numberUpdater.syncPhoneNumbers(selectPhoneBean, whiteRecordList,
                    commitBlacks, 2, true);

            // The result broadcast must arrive within 5000 ms. Each submit, including a retry,
            // schedules its own task on the same timer.
            timer.schedule(new DismissDialogTask(),5000);
        } else {
            // The loading dialog is closed before the failure dialog opens, because nothing is
            // sent on this path.
            if(progressDialog!=null&&progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            showSaveFailedDialog();
        }
    }

    class DismissDialogTask extends TimerTask
    {
        @Override
        public void run() {
            // Runs on the Timer thread; showSaveFailedDialog moves the dialog onto the UI thread. A
            // success broadcast dismisses the dialog first, so this task then does nothing.
            if(progressDialog!=null&&progressDialog.isShowing())
            {
                progressDialog.dismiss();
                showSaveFailedDialog();
            }
        }
    }

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int command = 0;
            int errCode=-1;
            // Only command 8 with errCode 0 is acted on; any other reply is ignored, and the
            // timeout task then reports failure. For example, if success arrives after 3 s, the
            // dialog is dismissed, the type-2 filter is refreshed and the staged changes are
            // cleared; at 5 s the task finds the dialog closed and does nothing. If success
            // arrives after the timeout, the activity still finishes, but without the refresh and
            // clear.
            if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                command = intent.getIntExtra("command_tag", 0);
                errCode=intent.getIntExtra("errCode", -1);
                if(command==8)
                {
                    if(errCode==0)
                    {
                        if(progressDialog!=null&&progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                            AppDataManager.peekInstance().getVirtualNumberManager().refreshFilter(phoneNumber,2);
                            AppDataManager.peekInstance().getVirtualNumberManager().clearNumbers(phoneNumber);

                        }
                        finish();
                    }
                }
            }
        }
    };  

    private void handleBack()
    {
        // Only the blacklist is submitted on back; whitelist changes stay staged in the cache when
        // the screen finishes.
        if(PrivateSetNumListActivity.this.blackListType==type)
        {
            if(progressDialog!=null&&!progressDialog.isShowing())
            {
                progressDialog.show();
            }

            submitNumberList();
            return;
        }
        else
        {
            finish();
        }	
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the back button, so the blacklist is always
        // submitted on leaving.
        handleBack();
    }

    /******************************
     * NumberViewHolder
     **********************************************/
    private class NumberViewHolder {
		private TextView nameView, numberView, areaView;

		public NumberViewHolder(View view) {
			numberView = (TextView) view
					.findViewById(R.id.private_designate_number_textview);
			nameView = (TextView) view
					.findViewById(R.id.private_designate_name_textview);
			areaView = (TextView) view
					.findViewById(R.id.private_designate_area_textview);
		}

		public void bindNumber(BlackWhiteListRecord number) {
            // A short code is shown with "+1" and the full stored string. Otherwise the code is
            // cut from the front, so code "44" and "44123456" show as "+44 123456".
            if(PhoneNumberUtils.isShortCode(number.getSpecifyPhoneNumber()))
            {
                numberView.setText("+"+ 1 + " " +
                        number.getSpecifyPhoneNumber());
            }
            else
            {
                numberView.setText("+" + number.getSpecifyCountryCode() + " " +
                        number.getSpecifyPhoneNumber().substring(number.getSpecifyCountryCode().length()));
            }

			// An empty name shows the placeholder text instead.
			if (StringUtil.isEmpty(number.getSpecifyName())) {
				nameView.setText(R.string.private_designated_name_null);
			} else {
				nameView.setText(number.getSpecifyName());
			}

			// The area name follows the device locale in the same way as getCountryName.
			areaView.setText(getCountryName(number.getSpecifyCountryCode()));
		}
	}

}
