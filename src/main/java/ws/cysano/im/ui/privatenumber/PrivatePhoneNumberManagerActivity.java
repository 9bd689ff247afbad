/*
 * Shows the current user's private phone numbers in a list with an apply footer, and sends a tap
 * on a row to a detail, interim, number-selection, gift or plan screen chosen by the row's
 * sortIndex. loadPhones rebuilds the list from the local private number table on every onStart, on
 * matching broadcasts, after a successful delete and after some child screens return OK. While
 * rebuilding, it purges rows in state 3, marks expired rows, and closes the screen when nothing is
 * left. Several fields carry state between these paths: firstLoad, validPhoneNumbers,
 * couponPending and callee. onCreate must call initViews before registerReceivers, because the
 * listeners are set on the views it creates.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.gift.ReceiveGiftUseToSelectActivity;
import ws.cysano.im.ui.privatenumber.adapter.PhoneNumberAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class PrivatePhoneNumberManagerActivity extends BaseActivity implements View.OnClickListener,
				AdapterView.OnItemLongClickListener {
	
	
	private ListView phoneListView;
	private View footerView;
	private Button applyButton;
	
	private final String logTag = "PrivatePhoneNumberManagerActivity";
	private final int MAX_PRIVATE_PHONE_COUNT = 10;
	/**
	 * Stays true until the end of the first loadPhones. It limits the intent-based row marking and
	 * the no-primary-phone dialog to that first load.
	 */
	private boolean firstLoad = true;
	/**
	 * Read from the "result" extra with a default of true, so the first-load dialog appears only
	 * when a caller passes false.
	 */
	private boolean fromPrivateActivity = false;
	private final int REQUEST_CODE_GIFT_PRIVATE_SELECT = 7;
	private final int REQUEST_CODE_RENEW_ACTIVITY = 8;
	private final int REQUEST_CODE_SELECT_PLAN = 9;
	/**
	 * store the count of valid phone numbers (gifts excluded) for the user
	 */
	private int validPhoneNumbers = 0;
	private PhoneNumberAdapter adapter;
	// delete
	private MenuListDialog deleteDialog;
	/**
	 * Set by showDeleteDialog and read by DeleteClickListener when the user confirms. Because the
	 * dialog is reused, this field is what carries the chosen number between them.
	 */
	public String callee; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews looks up the list view in it.
		this.setContentView(R.layout.view_private_phone_number_manager);
		initViews();
		registerReceivers();
	}

	@Override
	protected void onStart() {
		Logger.log(logTag, "onStart==");
		super.onStart();
		// Reloading here means returning from any child screen, including request code 0 which
		// onActivityResult does not handle, refreshes the list.
		loadPhones();
	}

	private void initViews() {
		phoneListView = (ListView) findViewById(R.id.lv_phone);
		// The footer is wrapped in a LinearLayout at full display width before being added.
		// footerView itself is kept so loadPhones can toggle its visibility.
		footerView = getLayoutInflater().inflate(R.layout.view_private_phone_number_manager_footer, null);
		applyButton = (Button) footerView.findViewById(R.id.btn_apply);
		
		AbsListView.LayoutParams params;
		LinearLayout linearLayout = new LinearLayout(this);
		params = new AbsListView.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth(), AbsListView.LayoutParams.WRAP_CONTENT);
		footerView.setLayoutParams(params);
		linearLayout.addView(footerView);
		phoneListView.addFooterView(linearLayout);
		
		adapter = new PhoneNumberAdapter(this);
		phoneListView.setAdapter(adapter);
		fromPrivateActivity = getIntent().getBooleanExtra("result", true);
	}

	/**
	 * Rebuilds the adapter contents: paid rows that pass the filters come first, then gift rows
	 * flagged 1, so adapter positions follow that order.
	 */
	private void loadPhones() {
		List<PhoneBean> gifts = PrivateNumberTableOperation.queryGiftCallPlansByFlag(
				String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), 1);
		
		List<PhoneBean> phonesAll = PrivateNumberTableOperation.getAllPhones(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		
		// Rows with sortIndex 3 are removed from the table and their trade marked, and are left
		// out of the list. Rows with expireTime at or below zero are also marked and left out, but
		// are not deleted.
		for (PhoneBean phoneBean : phonesAll) {
			if(phoneBean.sortIndex == 3){
				PrivateNumberTableOperation.deletePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
						phoneBean.phoneNumber);
				PrivateNumberTableOperation.markTradeNoDeleted(phoneBean.updateTime);
			}else{
				if (phoneBean.expireTime<=0) {
					Logger.log(logTag, "phone expireTime = 0. de");
					PrivateNumberTableOperation.markTradeNoDeleted(phoneBean.updateTime);
				} else {
					phones.add(phoneBean);
					Logger.log(logTag, "phonesAll:" + phoneBean.phoneNumber);
				}
			}
		}
		
		// Counted before the gifts are appended. For example, 3 kept rows plus 2 gifts give
		// validPhoneNumbers 3 and a list of 5; case 8 later uses this 3 to choose the gift path.
		validPhoneNumbers = phones.size();
		for (PhoneBean phoneBean : gifts) {
			phones.add(phoneBean);
		}
		
		Logger.log(logTag, "phones without failure num is : " + phones.size());
		
		if (firstLoad) {
			String loadTo = getIntent().getStringExtra("phone_number");
			/*
			 * if the intent carries a phone number, mark the matching phone
			 */
			if (!StringUtil.isEmpty(loadTo)) {
				for (PhoneBean phone : phones) {
					if (loadTo.equals(phone.phoneNumber)) {
						// Only the first row whose number matches the "phone_number" extra is
						// changed.
						phone.serviceFlag = 0;
						break;
					}
				}
			}
		}
		adapter.setPhones(phones);
		adapter.setItemClickListener(itemClickListener);
		footerView.setVisibility(View.VISIBLE);
		Logger.log(logTag, "initData,EXTRA_FROM :"+getIntent().getStringExtra("from")+ ", adapter.isEmpty(): "+ adapter.isEmpty());
		// With no rows the screen finishes. A new interim screen is started first unless the
		// "from" extra names PrivateInterimActivity.
		if (adapter.isEmpty()) {
			if (!"PrivateInterimActivity".equals(getIntent().
					getStringExtra("from"))) {
				Logger.log(logTag, "initData,11111111111111, hasNumber:"
						+ PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId())));
				startActivity(new Intent(this, PrivateInterimActivity.class));
			}
			finish();
		} else if (firstLoad && !fromPrivateActivity) {
			PrivateNumberUtils.showNoPrimaryPhoneDialog(this);
		}
		firstLoad = false;
	}

	private void registerReceivers() {
		phoneListView.setOnItemLongClickListener(this);
		applyButton.setOnClickListener(this);
		// The receiver registered here stays active until onDestroy, so broadcasts can call
		// loadPhones while the screen is stopped.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS");
		filter.addAction("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
		filter.addAction("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER");
		registerReceiver(phoneReceiver, filter);
	}
	 
	 /**
	  * Set to true when chooseCouponAction takes the plan path and never reset in this class.
	  * After that, success broadcasts for the first two actions stop reloading the list.
	  */
	 private boolean couponPending = false;
	 
	 /**
	  * If couponCount is positive, opens gift selection and returns true. Otherwise it sets
	  * couponPending and opens plan selection with the fixed coupon string, returning false.
	  */
	 private boolean chooseCouponAction(PhoneBean bean, int couponCount) {
		 if (couponCount > 0) {
			 openGiftSelect( bean);
		 } else {
			 couponPending = true;
			 String coupon = "100000";
			 openPlanSelection( bean, coupon);
			 return false;
		 }
		 return true;
	 }

	private void openSelectNumber(PhoneBean phoneBean) {
		Intent intent;
		// Special regions go to the multi-country picker. Both branches end up with the same
		// country_code extra, because it is put again below.
		if (PhoneNumberUtils.isSpecialRegion(phoneBean.countryCode)) {
			intent = new Intent(this, 
					PrivateMultiCountrySelectNumberActivity.class);
			intent.putExtra("country_code", phoneBean.countryCode);
		} else {
			intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
		}
		
		intent.putExtra("coupon", phoneBean.greetingUrl + "");
		intent.putExtra("phone_number", phoneBean.phoneNumber);
		intent.putExtra("callPlanId", phoneBean.voicemailLimit);
		intent.putExtra("country_code", phoneBean.countryCode);
		// Marked pretty when either the row's hidden flag or the table lookup says so.
		intent.putExtra("is_pretty_number", phoneBean.hidden 
				|| PrivateNumberTableOperation.isPrettyNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneBean.phoneNumber));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK with an empty intent before closing.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			
			case R.id.btn_apply:			
				// When refill is blocked, the tap does nothing further.
				if (PrivateNumberUtils.shouldBlockRefill(this)) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
				startActivity(intent);
				 default:
				 break;
		}

	}
	
	private void openGiftSelect(PhoneBean phoneBean) {
		Intent intent = new Intent(this, ReceiveGiftUseToSelectActivity.class);
		// voicemailLimit is turned into a long through its string form to match the "giftplanId"
		// extra type.
		intent.putExtra("giftplanId", Long.parseLong(phoneBean.voicemailLimit+""));
		intent.putExtra("productId", phoneBean.planCode);
		intent.putExtra("packageName", phoneBean.memo);
		// Copies this screen's launch extras in last, so a launch extra with the same key replaces
		// a value put above.
		intent.putExtras(getIntent());
		startActivityForResult(intent, REQUEST_CODE_GIFT_PRIVATE_SELECT);
	}
	
	 private void openPlanSelection(PhoneBean bean, String coupon) {
		int planId = bean.voicemailLimit;
		String planCode = bean.planCode;
		Intent intent = new Intent(this, PrivateSelectPhoneNumberActivity.class);
		intent.putExtra("coupon", coupon);
		intent.putExtra("callPlanId", planId);
		// As in openGiftSelect, launch extras added here can replace "coupon" or "callPlanId".
		intent.putExtras(getIntent());
		// Only these four plan codes set the flag to "prettyNumber"; every other code sends an
		// empty string.
		if (planCode.equals("CM_AND_IAP_CALLINGPLAN_11")
				|| planCode.equals("CM_AND_IAP_CALLINGPLAN_06")
				|| planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
				|| planCode.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
			
			// if is 11 plan,or is 6 plan go to pretty private number page
			intent.putExtra("gift_show_pretty_number", "prettyNumber");
		} else {
			intent.putExtra("gift_show_pretty_number", "");
		}
		
		// A RESULT_OK from this screen closes the manager (see onActivityResult).
		startActivityForResult(intent, REQUEST_CODE_SELECT_PLAN);
	}
	 
	private void openRenew(PhoneBean phoneBean) {
		Intent intent = new Intent(this, PrivateRenewDetailActivity.class);
		intent.putExtra("phone_number", phoneBean.phoneNumber);
		// Builds a CodeBean from the row's fields for the renew screen; its enabled value comes
		// from the row's hidden flag.
		CodeBean bean = new CodeBean();
		bean.phoneType = phoneBean.payType;
		bean.phoneNumber = phoneBean.phoneNumber;
		bean.countryCode = phoneBean.countryCode;
		bean.areaCode = phoneBean.areaCode;
		bean.enabled = phoneBean.hidden;
		
		intent.putExtra("code_bean", bean);
		startActivityForResult(intent, REQUEST_CODE_RENEW_ACTIVITY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceivers in onCreate.
		unregisterReceiver(phoneReceiver);
	}

	private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.GET_MY_PRIVATE_NUMBERS".equals(action) 
					|| "ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS".equals(action)) {
				// Failed or missing results leave the list unchanged.
				boolean success = intent.getBooleanExtra("result", false);
				if (success) {
					if (!couponPending) {
						int commandTag = intent.getIntExtra("command_tag", 0);
						// A missing tag reads as 0 and reloads; only tag 2 skips the reload.
						if (2 != commandTag) {
							// refresh the list
							loadPhones();
						}
					}
				}
				
			} else if("ws.cysano.im.model.constant.RESELECT_PHONE_NUMBER".equals(action)){
				
				// Reloads whatever the result extra or couponPending say.
				loadPhones();
			}
		}
	};
	
	/**
	 * Each row view carries its PhoneBean as a tag keyed by that view's own id, which is how both
	 * branches below get the row.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without network, no row action runs and only the error dialog is shown.
			if (AppDataManager.peekInstance().hasNetwork) {
				switch (v.getId()) {
					case R.id.ll_bg:
						PhoneBean phoneBean = (PhoneBean)v.getTag(v.getId());
						switch (phoneBean.sortIndex) {
							case 0:
								// Rows whose expiry is not positive ignore the tap.
								if ((long) phoneBean.expireTime > 0) {
									Intent intent = new Intent(PrivatePhoneNumberManagerActivity.this,
											PrivatePhoneNumberDetailsActivity.class);
									intent.putExtra("phone_number", 
											phoneBean.phoneNumber);
									startActivityForResult(intent, 0);
								}
								break;
	
							case 1:
							case 5:
								PrivateNumberUtils.openInterimPage(PrivatePhoneNumberManagerActivity.this, phoneBean.phoneNumber);
								break;
							case 2:
								openSelectNumber(phoneBean);
								break;
	
							case 4:
								PrivateNumberUtils.openInterimPage(PrivatePhoneNumberManagerActivity.this,
										phoneBean.phoneNumber);
								break;
							case 7:
								Callplan callplan = PrivateNumberTableOperation.findCallplanByUserAndPhone(
										String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneBean.phoneNumber);
								// With no matching call plan in the table, the tap is only logged.
								if (callplan == null) {
									Logger.log(logTag, ""+AppDataManager.peekInstance().getCurrentUserId()+ ", without callplan, phoneBean.phoneNumber: "+ phoneBean.phoneNumber+", KexinData.getInstance().getCouponId():"+AppDataManager.peekInstance().getSessionToken());
									break;
								}
								Intent in = new Intent(PrivatePhoneNumberManagerActivity.this, PrivateInterimActivity.class);
								// The session token is passed under the "coupon" key.
								in.putExtra("coupon", 
										AppDataManager.peekInstance().getSessionToken());
								in.putExtra("phone_number", callplan.phoneNum);
								in.putExtra("callPlanId", callplan.planId);
								in.putExtra("country_code", phoneBean.countryCode);
								startActivity(in);
								break;
							case 8:
								chooseCouponAction(phoneBean, validPhoneNumbers);
								break;
	
							default:
								break;
						}
					 break;
					case R.id.tv_refill: {
						// 打点
						AnalyticsReporter.sendEvent(PrivatePhoneNumberManagerActivity.this, "private_number_refill",
								"manager page click refill", null, 0L);
						phoneBean = (PhoneBean) v.getTag(v.getId());
						openRenew(phoneBean);
						break;
					}
					default:
						break;
					}
			} else {
				MessageDialog dialog = new MessageDialog(PrivatePhoneNumberManagerActivity.this);
		    	dialog.setTitle(R.string.net_error_title);
		    	dialog.setMessage(R.string.net_error2);
		    	dialog.setSinglePositiveButton(R.string.ok, null);
		    	dialog.show();
			}
		   
		}
		
	};
	
	/**
	 * 长按删除手机号码
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past the adapter count belong to the footer, so the long click is not
		// consumed.
		if (position >= adapter.getCount()) {
			return false;
		}
		PhoneBean phoneBean = adapter.getPhone(position);
		
		// Only sortIndex 3 rows offer deletion; other rows still return true and consume the long
		// click.
		switch (phoneBean.sortIndex) {
			case 3:
				showDeleteDialog(phoneBean.phoneNumber);
				break;
			default:
				break;
		}
		return true;
	}
	
	private void showDeleteDialog(String phoneNumber) {
		callee = phoneNumber;
		// The dialog is created once and reused, so its items and title are set only on first use.
		if (deleteDialog == null) {
			deleteDialog = new MenuListDialog(PrivatePhoneNumberManagerActivity.this,
					new DeleteClickListener());
			deleteDialog.setItems(getResources().getStringArray(R.array.password_delete));
			deleteDialog.setTitle(R.string.private_dialog_title_delete_order);
		}
		deleteDialog.show();
	}

	private class DeleteClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case 0:
					Logger.log(logTag,
						" DeleteListener == callee:" + callee);
					// The list is reloaded only when the table reports that the delete succeeded.
					if(PrivateNumberTableOperation.
							deletePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), callee))
						loadPhones();
					break;
	
				default:
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Gift and renew results reload the list on RESULT_OK, a plan selection result closes
			// the screen, and any other result falls to the default branch.
			switch (requestCode) {
				case REQUEST_CODE_GIFT_PRIVATE_SELECT:
					if (resultCode == RESULT_OK) {
						loadPhones();
					}
					
					break;

				case REQUEST_CODE_RENEW_ACTIVITY:
					if (resultCode == RESULT_OK) {
						loadPhones();
					}
					break;
					
				case REQUEST_CODE_SELECT_PLAN:
					if (resultCode == RESULT_OK) {
						finish();
					}
					break;

				default:
					break;
			}
		}
}
