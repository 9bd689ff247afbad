/*
 * Shows the private phone numbers passed in the intent and lets the user pick one to call or
 * message a destination number. The "title" extra becomes queryMode, "query_min" or "query_text",
 * which decides the checks run on a tap and whether a SIM entry is added to the list. A row tap
 * goes through isPhoneUsable and region checks, then opens a dial screen, places a call or opens a
 * chat, and finishes. Tapping a suspended number shows a restore dialog that sends a settings
 * request. The receiver registered in onCreate applies the reply to selectedPhone, stores it and
 * redraws the list. The renew and manage screens are opened for a result and reload the list on
 * RESULT_OK.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.virtual_number.VirtualNumberHelper;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.privatenumber.adapter.ManagePhoneAdapter;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

public class PrivatePhoneNumberSelectToUseActivity extends BasePrivateActivity implements
		OnClickListener {
	private TextView titleView;
	private ListView phoneListView;

	private ManagePhoneAdapter adapter;
	private ArrayList<PhoneBean> phoneList;
	/**
	 * Set on every row tap before any dialog opens; the broadcast receiver later changes this same
	 * object, so a reply applies to the row tapped last.
	 */
	private PhoneBean selectedPhone;
	/**
	 * Read from the "title" extra; refreshList and isPhoneUsable call equals on it with no null
	 * check, so a missing extra throws during onCreate.
	 */
	private String queryMode; // query_min，query_text
	/**
	 * Defaults to empty so the equals checks in the click handler have a non-null value when the
	 * "from" extra is absent.
	 */
	private String fromSource = "";
	private String targetPhoneNumber;
	private String friendName;

	/**
	 * Request codes for the renew and manage screens; onActivityResult tells the two results apart
	 * by these values.
	 */
	private final int requestRenew = 201;
	private final int requestManage = 202;
	/**
	 * In query_min, 1 opens the dial screen and 2 calls directly. In query_text, 3 opens a chat.
	 * Other values dispatch nothing but the activity still finishes.
	 */
	private int destType = 0;
	private String destNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_phone_number_select_touse);

		// initView must run first because initData ends in refreshList, which uses the adapter
		// created there.
		initView();
		initData();
		registerListener();
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.tv_title);
		phoneListView = (ListView) findViewById(R.id.lv_phone);

		phoneListView = (ListView) findViewById(R.id.lv_phone);

		adapter = new ManagePhoneAdapter(this);

		phoneListView.setAdapter(adapter);
	}

	private void initData() {
		titleView.setText(getResources().getString(R.string.Key_5033_choose_number_to_use_title));

		// Each optional extra replaces its field only when present, so the defaults above survive.
		if (getIntent().getStringExtra("phone_number") != null) {
			targetPhoneNumber = getIntent().getStringExtra("phone_number");
		}

		if (getIntent().getStringExtra("from") != null) {
			fromSource = getIntent().getStringExtra("from");
		}

		if (getIntent().getStringExtra("friendName") != null) {
			friendName = getIntent().getStringExtra("friendName");
		}
		queryMode = getIntent().getStringExtra("title");
		destType = getIntent().getIntExtra("extra_dest_type", 0);
		// May be null when the extra is missing; refreshList replaces null with an empty list.
		phoneList = getIntent()
				.getParcelableArrayListExtra("phone_list");
		if (getIntent().getStringExtra("extra_dest_phone_number") != null) {
			destNumber = getIntent()
					.getStringExtra("extra_dest_phone_number");
			// Reduced to digits so region matching and detection work on the bare number.
			destNumber = PhoneNumberUtils.digitsOnly(destNumber);
		}

		refreshList();
	}

	private void registerListener() {
		// Replies to the settings request sent by restoreNumber arrive with this action and are
		// handled by receiver.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
		registerBroadcastReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Returns false for a null bean or an empty plan code. The SIM entry is the one exception,
	 * since it has no plan code. Otherwise a number needs time left, must not be suspended, and
	 * needs balance for the current mode.
	 */
	private boolean isPhoneUsable(PhoneBean phoneBean) {
		boolean isUsbale = false;
		if (phoneBean != null) {
			/**
			 * In chat list mode the SIM entry is always usable;
			 * it is identified by its 'filterString' field
			 */
			if (queryMode.equals("query_text") && PhoneUtil.simSelectionEnabled
					&& getIntent().getBooleanExtra("is_show_sim", false)
					&& !StringUtil.isEmpty(phoneBean.filterString) && phoneBean.filterString.equals("is_show_sim")) {
				isUsbale = true;
				return isUsbale;
			}
			// Without a plan code a number is never usable, which is why the SIM exception above
			// has to come first.
			if (StringUtil.isEmpty(phoneBean.planCode)) {
				return isUsbale;
			}
			// Zero or fewer days left counts as expired, so a number due to end today (0 days) is
			// rejected.
			int expireDays = DateUtil.millisToDays(phoneBean.expireTime);
			int greetingsCount = phoneBean.greetingType;
			int chatCount = phoneBean.callLimit;
			boolean isExpired = expireDays <= 0;
			boolean isSuspend = phoneBean.suspendFlag;
			// query_min needs greetingType > 0. query_text allows the two listed plan codes with
			// any balance and needs callLimit > 0 for others. Other modes skip this check.
			// Example: query_text, another plan, callLimit 0 gives false.
			boolean hasGreetings = !queryMode.equals("query_text") ? (!queryMode
					.equals("query_min") ? true : greetingsCount > 0) : phoneBean.planCode
					.equals("CM_AND_IAP_CALLINGPLAN_11")
					|| phoneBean.planCode.equals("CM_AND_NEWCALLINGPLAN_01") ? true : (chatCount > 0);
			if (!isExpired && !isSuspend && hasGreetings) {
				isUsbale = true;
			}
		}
		return isUsbale;
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_bg:

				// The adapter stores the row's PhoneBean as a tag keyed by the view's own id.
				PhoneBean phoneBean = (PhoneBean) v.getTag(v.getId());
				selectedPhone = phoneBean;
				// Checks run in order: suspended opens the restore dialog, then a zero-balance
				// toast, then the full usability test. Every early return keeps the screen open.
				if (queryMode.equals("query_min")) {
					if (phoneBean != null && phoneBean.suspendFlag) {
						showRestoreDialog(selectedPhone);
						return;
					} else if (phoneBean != null && phoneBean.greetingType == 0) {
						ToastUtil.show(PrivatePhoneNumberSelectToUseActivity.this, R.string.pn_chat_out_of_balance);
						return;
					} else if (isPhoneUsable(phoneBean)) {
						// When a destination is known, it must belong to the selected number's
						// country code, or nothing is dialed.
						if (!StringUtil.isEmpty(destNumber) && !PhoneNumberUtils.matchesRegion(destNumber, (short)phoneBean.countryCode)) {
							Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
									R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
							return;
						}
						if (destType == 1) {
							Intent mIntent = new Intent(PrivatePhoneNumberSelectToUseActivity.this,
									PrivateDialActivity.class);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

							mIntent.putExtra("localPhoneNumber",
									phoneBean.phoneNumber);
							// The SIM entry is only added in query_text mode, so this count covers
							// the intent's numbers only.
							mIntent.putExtra("count", phoneList.size());
							startActivity(mIntent);
						} else if (destType == 2) {
							PhoneUtil.callPhoneBean(phoneBean,
									PrivatePhoneNumberSelectToUseActivity.this, destNumber);
							finish();
						}
					} else {
						return;
					}
				} else if (queryMode.equals("query_text")) {
					if (phoneBean != null && phoneBean.suspendFlag) {
						showRestoreDialog(selectedPhone);
						return;
					} else if (phoneBean != null && phoneBean.callLimit <= 0
							&& !StringUtil.isEmpty(phoneBean.planCode)
							&& !phoneBean.planCode.equals("CM_AND_IAP_CALLINGPLAN_11")
							&& !phoneBean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
						ToastUtil.show(PrivatePhoneNumberSelectToUseActivity.this, R.string.pn_chat_out_of_balance);
						return;
					} else if (isPhoneUsable(phoneBean)) {
						// Only foreign numbers reached from ContactsDetailsShowActivity must match
						// the destination's region here.
						if (phoneBean.isForeign() && !StringUtil.isEmpty(destNumber)
								&& fromSource.equals("ContactsDetailsShowActivity") 
								&& !PhoneNumberUtils.matchesRegion(destNumber, (short)phoneBean.countryCode)) {
							Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
									R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
							return;
						}
						
						// When a region is detected, destNumber is rebuilt as that region followed
						// by the number with its region prefix removed.
						String destNumberRegion = PhoneNumberUtils.detectRegion(destNumber);
						if (!StringUtil.isEmpty(destNumberRegion)) {
							destNumber = destNumberRegion
									+ PhoneNumberUtils.stripRegionPrefix(destNumber, Short.valueOf(destNumberRegion));
						}
						
						// A non-foreign number may not target a special region, and a foreign one
						// may only target a special region.
						if (!phoneBean.isForeign() && !StringUtil.isEmpty(destNumberRegion)
								&& PhoneNumberUtils.isSpecialRegion(Integer.valueOf(destNumberRegion))) {
							Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
									R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
							return;
						}
						if (phoneBean.isForeign() && !StringUtil.isEmpty(destNumberRegion)
								&& !PhoneNumberUtils.isSpecialRegion(Integer.valueOf(PhoneNumberUtils.detectRegion(destNumber)))) {
							Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this,
									R.string.contact_phone_number_error, Toast.LENGTH_SHORT).show();
							return;
						}
						// A bean with no number, such as a SIM entry whose number could not be
						// read, opens a normal SMS chat. Otherwise the chat is opened from the
						// selected number.
						if (destType == 3) {
							String targetPhone = phoneBean.phoneNumber;
							if (StringUtil.isEmpty(targetPhone)) {
								PhoneUtil.openSmsChat(PrivatePhoneNumberSelectToUseActivity.this,
										destNumber);
							} else {
								PhoneUtil.openVirtualChat(PrivatePhoneNumberSelectToUseActivity.this, destNumber, targetPhone, destNumber);
							}
						} else if ("ChatListViewActivity".equals(fromSource)) {
							VirtualNumberDialogs.openRefillChat(PrivatePhoneNumberSelectToUseActivity.this, targetPhoneNumber,
									phoneBean.phoneNumber, phoneBean.formatLocalNumber());
						}
					} else {
						return;
					}
				}
				// Reached after a successful dispatch, or when queryMode matches neither mode.
				finish();
				break;
				
			case R.id.tv_refill:
				AnalyticsReporter.sendEvent(PrivatePhoneNumberSelectToUseActivity.this,
						"private_number_refill", "select to use for refill", null, 0L);

				// The refill button carries its PhoneBean the same way the row does.
				PhoneBean tempPhoneBean = (PhoneBean) v.getTag(v.getId());
				goToRenew(tempPhoneBean);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Copies the fields the renew screen needs into a CodeBean; a RESULT_OK reply reloads the
	 * list.
	 */
	private void goToRenew(PhoneBean phoneBean) {
		Intent intent = new Intent(PrivatePhoneNumberSelectToUseActivity.this, PrivateRenewDetailActivity.class);
		intent.putExtra("phone_number", phoneBean.phoneNumber);

		CodeBean codeBean = new CodeBean();
		codeBean.phoneType = phoneBean.payType;
		codeBean.phoneNumber = phoneBean.phoneNumber;
		codeBean.countryCode = phoneBean.countryCode;
		codeBean.areaCode = phoneBean.areaCode;
		codeBean.enabled = phoneBean.hidden;
		intent.putExtra("code_bean", codeBean);

		startActivityForResult(intent, requestRenew);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;

		case R.id.btn_apply:
			// Apply opens the interim page only when shouldBlockRefill returns false.
			if (!PrivateNumberUtils.shouldBlockRefill(this)) {
				PrivateNumberUtils.openInterimPage(this, null);
			}
			break;

		case R.id.btn_manage_my_phone: {
			String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
			// The refill block is checked only when the user has no active number; users who have
			// one always reach the manager.
			boolean isPhoneExist = PrivateNumberTableOperation.hasActivePhoneNumber(userId);
			if (!isPhoneExist) {
				if (PrivateNumberUtils.shouldBlockRefill(this)) {
					return;
				}
			}
			startActivityForResult(new Intent(this, PrivatePhoneNumberManagerActivity.class), requestManage);
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK is ignored; both request codes trigger the same reload.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestRenew:
				refreshList();
				break;

			case requestManage:
				refreshList();
				break;
			}
		}
	}

	/**
	 * Reuses phoneList. In query_min it only rebinds the adapter. In query_text, with SIM
	 * selection on and requested, it swaps in a fresh SIM entry.
	 */
	private void refreshList() {
		if (phoneList == null) {
			phoneList = new ArrayList<PhoneBean>();
		}
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		if (queryMode.equals("query_min")) {
		} else if (queryMode.equals("query_text")) {
			/**
			 * Append the SIM card entry to the chat number list
			 */
			if (PhoneUtil.simSelectionEnabled
					&& getIntent().getBooleanExtra("is_show_sim", false)) {
				// Walks backward so removing an entry does not shift indices not yet visited.
				// Removing old SIM entries first keeps repeated refreshes from adding duplicates.
				for (int i = phoneList.size() - 1; i >= 0; i--) {
					if ("is_show_sim".equals(phoneList.get(i).filterString)) {
						phoneList.remove(i);
					}
				}
				String simNumber = PhoneUtil.getPhoneNumber(this);
				if (StringUtil.isEmpty(simNumber)) {
					simNumber = "";
				}
				// A leading plus is dropped so the digit slicing below starts at the number
				// itself.
				if (simNumber.startsWith("+")) {
					simNumber = simNumber.substring(1);
				}
				PhoneBean simBean = new PhoneBean();
				simBean.displayName = getString(R.string.privacy_sim);
				simBean.filterString = "is_show_sim";
				simBean.sortIndex = 0;
				if (!StringUtil.isEmpty(simNumber)) {
					// Numbers of five digits or fewer, and countries other than CN or US, leave
					// the entry with no number. For US the area code is read from characters 1–3,
					// so "12125550100" gives 212. parseInt throws if those are not digits.
					if (simNumber.length() > 5) {
						Country localCountry = PhoneUtil.getLocalCountry(this);
						if (!StringUtil.isEmpty(localCountry.domainName)
								&& localCountry.domainName.equals("CN")) {
							simBean.phoneNumber = simNumber;
							simBean.countryCode = 86;
						} else if (!StringUtil.isEmpty(localCountry.domainName)
								&& localCountry.domainName.equals("US")) {
							simBean.countryCode = 1;
							simBean.areaCode = Integer.parseInt(simNumber.substring(1, 4));
							simBean.phoneNumber = simNumber;
						}
					}
				}
				phoneList.add(phoneList.size(), simBean);
			}
		}
		// The click listener is set again on every refresh along with the data.
		adapter.setData(phoneList, queryMode);
		adapter.setItemClickListener(clickListener);
	}

	private void showRestoreDialog(final PhoneBean bean) {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.Key_6214_restore_suspended);

		dialog.setPositiveButton(R.string.ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreNumber(bean);
			}
		});

		dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * A sortIndex of 4 only shows the lapsed toast. Otherwise it sends the bean's full current
	 * settings with only the suspend flag flipped, so other settings keep their values.
	 */
	private void restoreNumber(PhoneBean bean) {
		if (bean.sortIndex == 4) {
			Toast.makeText(PrivatePhoneNumberSelectToUseActivity.this, R.string.private_toast_number_lapsed, Toast.LENGTH_LONG).show();
		} else {
			showLoading();

			PrivateNumberSettingParam param = new PrivateNumberSettingParam();
			param.phoneNumber = bean.phoneNumber;
			param.displayName = bean.displayName;
			param.primaryFlag = bean.primaryFlag ? 1 : 0;
			param.silentFlag = bean.silentFlag ? 1 : 0;
			// Inverted: a suspended bean (true) sends 0 and an active one sends 1.
			param.suspendFlag = !bean.suspendFlag ? 1 : 0;
			param.callForwardFlag = !bean.callForwardFlag ? 0 : 1;
			param.forwardNumber = bean.forwardNumber;
			param.forwardCountryCode = bean.forwardCountryCode;
			param.forwardDestCode = bean.forwardDestCode;
			param.useVoicemail = bean.useVoicemail;
			param.defaultGreetings = bean.defaultGreetings;
			param.autoSMSReply = bean.autoSMSReply;
			param.voicemailId = bean.voicemailId;
			param.autoSMSContent = bean.autoSMSContent;

			Logger.info("PrivatePhoneNumberSelectToUseActivity", "pause: " + param.suspendFlag);
			try {
				// The receiver only handles replies whose cmdCookie is 4, the same value passed
				// first here. Loading is dismissed there, or in the catch block if the call
				// throws.
				Jucore.getInstance()
						.getVirtualNumberInst()
						.PrivateNumberSetting(4L, 1, param);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivatePhoneNumberSelectToUseActivity", e.getMessage());
				dismissLoading();
			}
			showNetworkError();
		}
	}

	/**
	 * For cmdCookie 4 on the settings action, dismisses loading. On success, tag 0 toggles
	 * primaryFlag and tag 1 toggles suspendFlag, then call policy is reapplied, the row is stored
	 * and the list redraws. On failure it shows a server-failure toast. selectedPhone must be set
	 * by a prior tap.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			int requestCmd = intent.getIntExtra("cmdCookie", -1);
			if (requestCmd == 4 && "ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
				int tag = intent.getIntExtra("command_tag", 0);
				if (intent.getBooleanExtra("param_staus", false)) {
					// Taken before any toggle and passed to updatePrivatePhone in both cases.
					boolean oldIsMainNumber = selectedPhone.primaryFlag;
					switch (tag) {
					case 0:

						selectedPhone.primaryFlag = !oldIsMainNumber;
						new VirtualNumberHelper().checkCallPolicy(selectedPhone.silentFlag,
								selectedPhone.suspendFlag, selectedPhone.phoneNumber);
						String userId = String.valueOf(AppDataManager.peekInstance()
								.getCurrentUserId());
						PrivateNumberTableOperation.updatePrivatePhone(userId, selectedPhone,
								oldIsMainNumber);
						break;
					case 1:

						selectedPhone.suspendFlag = !selectedPhone.suspendFlag;
						new VirtualNumberHelper().checkCallPolicy(selectedPhone.silentFlag,
								selectedPhone.suspendFlag, selectedPhone.phoneNumber);
						
						String uId = String.valueOf(AppDataManager.peekInstance()
								.getCurrentUserId());
						PrivateNumberTableOperation.updatePrivatePhone(uId, selectedPhone,
								oldIsMainNumber);
						break;
					default:
						break;
					}

					refreshAdapter();
				} else {
					Toast.makeText(context, R.string.private_toast_server_failure, Toast.LENGTH_LONG)
							.show();
				}
				dismissLoading();
			}
		}
	};

	/**
	 * Redraws from the list the adapter already holds, with no reload from storage.
	 */
	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}
}
