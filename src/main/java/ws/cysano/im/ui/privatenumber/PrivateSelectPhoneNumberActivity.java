/*
 * Searches for private phone numbers the user can take and lets them pick one. Digit input is sent
 * as an area-code request, and other text is matched against the local country-code database to
 * suggest area codes. Requests go out through the Jucore virtual-number instance, and every result
 * returns as a broadcast that orderResultReceiver turns into list, tip and footer changes. A
 * pre-search sent from onCreate fills a fallback set that is shown when a query finds nothing.
 * Picking a number runs a status check, then the confirm page; after an order succeeds, the number
 * is stored locally, configured on the server and the flow moves to the interim page.
 */
package ws.cysano.im.ui.privatenumber;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivateNumberSettingParam;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.database3.CountryCodeDatabase;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SpecialAreaRegistry;
import ws.cysano.im.database3.UsAreaCodeDb;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.adapter.CodeListAdapter;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * One instance serves as click, scroll, item and editor-action listener for every view it
 * registers. The adapter holds either area-code suggestions in single-select mode or phone numbers
 * in multi-select mode, and onItemClick branches on that mode.
 */
public class PrivateSelectPhoneNumberActivity extends BasePrivateActivity
	implements
		View.OnClickListener,
		AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {

	private EditText searchEdit;
	private Button searchButton;
	private ListView phoneListView;
	private CodeListAdapter codeAdapter;
	private View footerView;
	private LinearLayout footerContainer;
	private ImageView clearButtonView;
	private TextView codeHintView;
	private TextView phoneNumberText;
	private View phoneListContainer;
	private View descView;
	private RelativeLayout tipLayout;
	private TextView tipTitleView;
	private TextView tipTextView1;
	private TextView tipTextView2;
	private Button nextGoButton;
	private Button liangNumberButton;

	private LinearLayout liangPhone1Layout;
	private LinearLayout liangPhone2Layout;
	private TextView liangPhone1NumberView;
	private TextView liangPhone1CityView;
	private TextView liangPhone2NumberView;
	private TextView liangPhone2CityView;

	/**
	 * Main-thread handler: worker threads post their view updates through it, and
	 * focusSearchInputDelayed uses it for its 100 ms delay.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Raised just before onItemClick writes an area code into the field; the text watcher clears
	 * it and skips its normal handling for that one change, and a search-result broadcast also
	 * resets it.
	 */
	private boolean suppressSearchWatch;
	/**
	 * Number from one of the two liang footer rows, stored by checkSelectedNumber before its
	 * status check; openConfirmPage uses and clears it, and falls back to the adapter selection
	 * when it is null.
	 */
	private CodeBean selectedCodeBean;
	/**
	 * Cleared when the gift_show_pretty_number extra holds any value other than prettyNumber;
	 * while false, setFooterVisible does nothing, so the footer stays as it is.
	 */
	private boolean prettyNumberEnabled = true;
	/**
	 * False after a search whose area code counts as Canadian; setFooterVisible only acts while it
	 * is true, and the result broadcast lays out results differently for each value.
	 */
	private boolean normalSearch = true;
	/**
	 * Pre-search fallback filled by handleOrderBroadcast on a worker thread: up to five ordinary
	 * numbers mapped to an unchecked state, and up to two other-category numbers for the liang
	 * rows. Both stay null until that result arrives.
	 */
	private LinkedHashMap<CodeBean, Boolean> preSearchPhoneMap;
	private ArrayList<CodeBean> preSearchPhoneList;

	/**
	 * Values sent by applyNumberSetting, kept so onNumberSettingResult can copy them into the
	 * selected bean when the server reports success.
	 */
	private String displayName;
	private boolean primaryFlag;
	/**
	 * First three digits of the last searched area code, compared with each result's areaCode to
	 * detect an exact match and shown in the no-result tip. For input 212555 it holds 212.
	 */
	private int searchedAreaCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_select_phone_number);

		// Order matters: initViews adds the footer before initData calls setAdapter, listeners are
		// attached once views and adapter exist, and the pre-search goes out last, after the
		// receiver that handles its result is registered.
		initViews();
		initData();
		initListeners();
		requestFreeNumberList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.trackEvent("Private Number", "PrivateSelectPhoneNumberActivity", null, 0);
	}

	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.edt_code);
		phoneListView = (ListView) findViewById(R.id.lv_phone);
		descView = findViewById(R.id.rl_desc);
		phoneListContainer = (LinearLayout) findViewById(R.id.ll_phone);
		clearButtonView = (ImageView) findViewById(R.id.iv_delete);
		codeHintView = (TextView) findViewById(R.id.tv_code);
		phoneNumberText = (TextView) findViewById(R.id.tv_phone);
		searchButton = (Button) findViewById(R.id.btn_search);
		liangNumberButton = (Button) findViewById(R.id.btn_liang_number);

		// The liang button shows when no number is being replaced (no phone_number extra) or when
		// the number being replaced is itself a pretty number.
		if (StringUtil.isEmpty(getIntent().getStringExtra("phone_number"))
			|| getIntent().getBooleanExtra("is_pretty_number", false)) {
			liangNumberButton.setVisibility(View.VISIBLE);
		} else {
			liangNumberButton.setVisibility(View.GONE);
		}

		// An absent extra changes nothing; any present value other than prettyNumber turns the
		// pretty-number features off.
		if (null != getIntent().getStringExtra("gift_show_pretty_number") && !getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber")) {
			prettyNumberEnabled = false;
			liangNumberButton.setVisibility(View.GONE);
		}

		// The inflated footer is wrapped in a LinearLayout sized to the display width; the
		// wrapper, not the inflated view, is what gets added to and removed from the list.
		footerContainer = new LinearLayout(this);
		AbsListView.LayoutParams containerParams =
			new AbsListView.LayoutParams(getWindowManager().getDefaultDisplay().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = getLayoutInflater();
		footerView =
			inflater.inflate(R.layout.view_private_select_phone_number_max_5_footer, null);
		footerView.setLayoutParams(containerParams);
		footerContainer.addView(footerView);
		// The footer is added before initData sets the adapter, because older Android versions
		// require footers to be added before setAdapter. initData removes it again once the
		// adapter is in place.
		setFooterVisible(true);

		nextGoButton = (Button) footerView.findViewById(R.id.iv_next_go);
		nextGoButton.setOnClickListener(this);

		liangPhone1Layout = (LinearLayout) footerView.findViewById(R.id.phone_liang_1);
		liangPhone2Layout = (LinearLayout) footerView.findViewById(R.id.phone_liang_2);
		liangPhone1Layout.setOnClickListener(this);
		liangPhone2Layout.setOnClickListener(this);
		liangPhone1NumberView = (TextView) liangPhone1Layout.findViewById(R.id.tv_phone);
		liangPhone1CityView = (TextView) liangPhone1Layout.findViewById(R.id.tv_city_name);
		liangPhone2NumberView = (TextView) liangPhone2Layout.findViewById(R.id.tv_phone);
		liangPhone2CityView = (TextView) liangPhone2Layout.findViewById(R.id.tv_city_name);

		tipLayout = (RelativeLayout) findViewById(R.id.pp_tip_relativelayout);
		tipLayout.setOnClickListener(this);
		tipTitleView = (TextView) findViewById(R.id.pp_tip_textview);
		tipTextView1 = (TextView) findViewById(R.id.pp_tip1_textview);
		tipTextView2 = (TextView) findViewById(R.id.pp_tip2_textview);
	}

	private void initData() {
		codeAdapter = new CodeListAdapter(this);
		phoneListView.setAdapter(codeAdapter);

		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(true);

		// Copies the bundled country-code database before the text watcher can query it.
		CountryCodeDatabase.copyDatabaseFromAssets();

		if (!StringUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
		}

		// From here on the footer returns only through showPreSearchResults.
		setFooterVisible(false);
	}

	private void initListeners() {
		searchEdit.addTextChangedListener(searchTextWatcher);
		searchEdit.setOnEditorActionListener(this);
		phoneListView.setOnItemClickListener(this);
		phoneListView.setOnScrollListener(this);
		descView.setOnClickListener(this);
		phoneNumberText.setOnClickListener(this);
		phoneListContainer.setOnClickListener(this);

		installInputFilter();

		// Covers the search and status-check results; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		registerReceiver(orderResultReceiver, filter);
	}

	/**
	 * Adds the footer only when none is attached, so repeated calls never stack copies. When the
	 * pretty-number feature is off or the last search was Canadian, both showing and hiding are
	 * skipped.
	 */
	private void setFooterVisible(boolean visible) {
		if (prettyNumberEnabled && normalSearch) {
			if (visible) {
				if (phoneListView.getFooterViewsCount() == 0) {
					phoneListView.addFooterView(footerContainer);
				}
			} else {
				phoneListView.removeFooterView(footerContainer);
			}
		}
	}

	private void showInfoDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.Key_6985);
		dialog.setSinglePositiveButton(R.string.ok, null);
		dialog.show();
	}

	/**
	 * Shown by the input filter when it rejects a character; pressing OK refocuses the field and
	 * reopens the keyboard.
	 */
	private void showConfirmDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.disableCancelOnTouchOutside();
		dialog.setTitle(R.string.Key_6992);
		dialog.setMessage(getString(R.string.Key_6993) + "\n" + getString(R.string.Key_6994));
		dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				focusSearchInputDelayed();
			}

		});
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		// Rapid repeat taps are dropped so a double tap cannot start two requests or open a page
		// twice.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}
		switch (view.getId()) {
			case R.id.iv_back:
				handleBackAction(view);
				break;
			case R.id.rl_desc:
				PrivateNumberUtils.hideSoftKeyboard(this, view);
				break;
			// Clear button: empties the query, brings back the search button, the default hint and
			// description, then reopens the keyboard.
			case R.id.iv_delete:
				searchEdit.setText("");
				searchButton.setVisibility(View.VISIBLE);
				resetSearchState();
				showSoftKeyboard();
				break;
			case R.id.tv_phone:
			case R.id.ll_phone:
				PrivateNumberUtils.hideSoftKeyboard(this, view);
				break;
			case R.id.btn_continue:
				continueWithSelected();
				break;
			case R.id.btn_search:
				// Reuses the keyboard search path; a Button is a TextView, so the cast holds, and
				// the query is read from searchEdit, not from the view.
				onEditorAction((TextView) view, EditorInfo.IME_ACTION_SEARCH, null);
				break;
			case R.id.pp_tip_relativelayout:
				PrivateNumberUtils.hideSoftKeyboard(this, view);
				break;
			case R.id.btn_liang_number:
			case R.id.rl_phone_liang:
			case R.id.iv_next_go:
				// An empty field opens the liang page plainly. A digit query such as 212 passes
				// 212 as SearchedAreaCode. Text passes the first listed number's area code only
				// while numbers are listed in multi-select mode.
				String areaCode = searchEdit.getText().toString();
				if (StringUtil.isEmpty(areaCode)) {
					openLiangNumberPage();
				} else if (PrivateNumberUtils.isDigitsOnly(areaCode)) {
					openLiangNumberPageWithArea(areaCode);
				} else {
					if (codeAdapter != null && !codeAdapter.isEmpty() && codeAdapter.getMultiSelect()) {
						CodeBean bean = codeAdapter.getCodeAt(0);
						openLiangNumberPageWithArea(String.valueOf(bean.areaCode));
					} else {
						openLiangNumberPage();
					}
				}
				break;
			case R.id.phone_liang_1:
				CodeBean bean1 = (CodeBean) liangPhone1Layout.getTag();
				checkSelectedNumber(bean1);
				break;
			case R.id.phone_liang_2:
				CodeBean bean2 = (CodeBean) liangPhone2Layout.getTag();
				checkSelectedNumber(bean2);
				break;
			default:
				break;
		}
	}

	/**
	 * The bean is stored before the check because the CHECK_PRIVATE_NUMBER result arrives later by
	 * broadcast, and openConfirmPage then needs to know which number was checked. If the call
	 * throws, the loading dialog is closed.
	 */
	private void checkSelectedNumber(CodeBean codeBean) {
		showLoading();
		try {
			selectedCodeBean = codeBean;
			Jucore.getInstance().getVirtualNumberInst()
				.CheckNumberStatus(0, 0, codeBean.countryCode, codeBean.areaCode, codeBean.phoneType, codeBean.phoneNumber);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
			dismissLoading();
		}
		showNetworkError();
	}

	/**
	 * Returns the screen to idle: empties the adapter, hides the list, footer and tip box, shows
	 * the description and restores the default hint.
	 */
	private void resetSearchState() {
		if (codeAdapter != null && !codeAdapter.isEmpty()) {
			codeAdapter.clearAll();
		}
		if (phoneListContainer != null) {
			phoneListContainer.setVisibility(View.GONE);
		}
		boolean showRedFooter = false;
		setFooterVisible(showRedFooter);
		setTipsVisible(false, false, "");
		codeHintView.setText(R.string.private_search_country_code);
	}

	/**
	 * With nothing listed, the back button leaves the page; otherwise it only clears the query and
	 * results and refocuses the field, so leaving takes a second press.
	 */
	private void handleBackAction(View view) {
		if (codeAdapter == null || codeAdapter.isEmpty()) {
			PrivateNumberUtils.hideSoftKeyboard(PrivateSelectPhoneNumberActivity.this, view);
			onBackPressed();
		} else {
			if (searchEdit != null) {
				searchEdit.setText("");
			}
			resetSearchState();
			focusSearchInputDelayed();
		}
	}

	/**
	 * Proceeds with the number ticked in the adapter; nothing happens when none is ticked.
	 */
	private void continueWithSelected() {

		if (codeAdapter.getSelectedCode() == null) {
			return;
		}

		// While a number is being replaced, the loading dialog cannot be cancelled until
		// dismissLoading re-enables that.
		if (!StringUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
			progressDialog.setCancelable(false);
		}

		showLoading();
		CodeBean codeBean = codeAdapter.getSelectedCode();
		Logger.debug("PrivateSelectPhoneNumberActivity", "continue -- Selected Number:" + codeBean.phoneNumber + " ,Number Type:" + codeBean.phoneType);

		// Numbers with ISO country CA skip the status check and open the confirm page directly
		// with request code 1.
		if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
			AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—选中号码继续", null, 0);
			Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
			intent.putExtras(getIntent());
			intent.putExtra("code_bean", codeBean);
			startActivityForResult(intent, 1);
			dismissLoading();
			return;
		}

		try {
			// Cleared so that openConfirmPage takes the adapter selection when the check result
			// arrives.
			selectedCodeBean = null;
			Jucore.getInstance().getVirtualNumberInst()
				.CheckNumberStatus(0, 0, codeBean.countryCode, codeBean.areaCode, codeBean.phoneType, codeBean.phoneNumber);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
			dismissLoading();
		}

		showNetworkError();
	}

	private void openLiangNumberPage() {
		AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0);
		Intent intent = new Intent(this, PrivateSelectLiangNumberActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
	}

	private void openLiangNumberPageWithArea(String areaCode) {
		AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—点击获取靓号", null, 0);
		Intent intent = new Intent(this, PrivateSelectLiangNumberActivity.class);
		intent.putExtra("SearchedAreaCode", areaCode);
		intent.putExtras(getIntent());
		startActivity(intent);
	}

	/**
	 * Runs after a successful status check. A stored liang bean wins over the adapter selection
	 * and is consumed here; only the adapter path adds isUsPhone. The outcome comes back to
	 * onActivityResult with request code 1.
	 */
	private void openConfirmPage() {
		Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class);
		intent.putExtras(getIntent());
		CodeBean bean;
		if (selectedCodeBean != null){
			AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—靓号选择后继续", null, 0);
			bean = selectedCodeBean;
			selectedCodeBean = null;
		} else {
			AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—选中号码继续", null, 0);
			bean = codeAdapter.getSelectedCode();
			intent.putExtra("isUsPhone", true);
		}
		intent.putExtra("code_bean", bean);
		startActivityForResult(intent, 1);
	}

	/**
	 * Re-enables cancelling after continueWithSelected made the dialog modal.
	 */
	@Override
	protected void dismissLoading() {
		super.dismissLoading();
		progressDialog.setCancelable(true);
	}

	private void fetchBalance() {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0, 6);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
		}
	}

	private void fetchPrivateNumberList() {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
		}
	}

	/**
	 * Stores the ordered number for the current user: updatePhoneNumber gets the old number from
	 * the phone_number extra and the new one, then the old row is deleted, then the new PhoneBean
	 * is inserted. The bean's verified and verifyCode become primaryFlag and displayName,
	 * voicemailLimit comes from callPlanId (0 when absent), and CA numbers get a fixed
	 * packageServiceId.
	 */
	private void saveSelectedNumber() {
		CodeBean bean = codeAdapter.getSelectedCode();
		PhoneBean phone = new PhoneBean();
		phone.countryCode = bean.countryCode;
		phone.areaCode = bean.areaCode;
		phone.phoneNumber = bean.phoneNumber;
		phone.payType = 1;
		phone.primaryFlag = bean.verified;
		phone.displayName = bean.verifyCode;
		phone.voicemailTime = System.currentTimeMillis();
		phone.serviceFlag = 0;
		phone.sortIndex = 0;
		phone.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
		phone.providerId = bean.providerId;
		if (bean.isoCountryName != null && bean.isoCountryName.equals("CA")) {
			phone.packageServiceId = "CM00001";
		} else {
			phone.packageServiceId = "";
		}
		PrivateNumberTableOperation.updatePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
			getIntent().getStringExtra("phone_number"), phone.phoneNumber);
		PrivateNumberTableOperation.deletePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()),
			getIntent().getStringExtra("phone_number"));
		PrivateNumberTableOperation.insertPhoneBean(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phone);
	}

	/**
	 * Sends the default display name and primary flag for the new number; the result returns as
	 * SET_PRIVATE_NUMBER_PARAM with command tag 6.
	 */
	private void applyNumberSetting() {
		displayName = PrivateNumberTableOperation.getDefaultDisplayName();
		// The new number becomes primary only when the user has no primary number yet.
		primaryFlag = PrivateNumberTableOperation.hasPrimaryPhone() ? false : true;
		PrivateNumberSettingParam param = new PrivateNumberSettingParam();
		param.phoneNumber = codeAdapter.getSelectedCode().phoneNumber;
		param.displayName = displayName;
		param.primaryFlag = primaryFlag ? 1 : 0;
		try {
			Jucore.getInstance().getVirtualNumberInst().PrivateNumberSetting(0, 6, param);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
			dismissLoading();
		}
	}

	/**
	 * Whatever the result, the number row is written once more, with the sent name and flag copied
	 * into the bean only when result is true. Then the interim page opens with go_to 1 and this
	 * page finishes.
	 */
	private void onNumberSettingResult(boolean result) {
		CodeBean bean = codeAdapter.getSelectedCode();
		if (result) {
			bean.verifyCode = displayName;
			bean.verified = primaryFlag;
		}
		PhoneBean phone = new PhoneBean();
		phone.countryCode = bean.countryCode;
		phone.areaCode = bean.areaCode;
		phone.phoneNumber = bean.phoneNumber;
		phone.payType = 1;
		phone.primaryFlag = bean.verified;
		phone.displayName = bean.verifyCode;
		phone.voicemailTime = System.currentTimeMillis();
		phone.serviceFlag = 0;
		phone.sortIndex = 0;
		phone.voicemailLimit = getIntent().getIntExtra("callPlanId", 0);
		phone.providerId = bean.providerId;
		if (bean.isoCountryName != null && bean.isoCountryName.equals("CA")) {
			phone.packageServiceId = "CM00001";
		} else {
			phone.packageServiceId = "";
		}
		PrivateNumberTableOperation.insertPhoneBean(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), phone);

		Intent intent = new Intent(this, PrivateInterimActivity.class);
		intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
		intent.putExtra("go_to", 1);
		startActivity(intent);
		finish();
	}

	/**
	 * The field's only filter. Returning null keeps the inserted text; returning a CharSequence
	 * replaces it, and an empty one drops it.
	 */
	private void installInputFilter() {
		InputFilter nameFilter = new InputFilter() {

			@Override
			public CharSequence
				filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (null != searchEdit) {
					// input is the field's content before this edit, trimmed; which rule applies
					// depends on whether that content is empty or starts with a letter.
					String input = searchEdit.getText().toString().trim();
					if (input.length() < 1) {
						// On an empty field the first character must be a letter or digit;
						// anything else is rejected with the dialog.
						if (source != null && source.length() > 0 && !PrivateNumberUtils.isAlphanumeric(source.charAt(0))) {
							showConfirmDialog();
							source = "";
							return source;
						}
					} else if (dest != null && dest.length() == 0) {
						// An empty dest while the field still holds text, as when setText replaces
						// the whole content, is accepted unchanged; the watcher relies on this to
						// cut the field to three digits.
						source = null;
					} else if (PrivateNumberUtils.isLetter(input.charAt(0))) {
						String sourceStr = source.toString();
						if (!StringUtil.isEmpty(sourceStr) && PrivateNumberUtils.containsDigitOrSymbol(sourceStr)) {
							showConfirmDialog();
							if (source instanceof SpannableStringBuilder) {
								SpannableStringBuilder sp = (SpannableStringBuilder) source;
								// Deleting from the end backwards leaves the indexes still to
								// visit unchanged. Inserting a1b keeps ab.
								for (int i = end - 1; i >= start; i--) {
									char c = source.charAt(i);

									if (!Character.isLetter(c)) {
										sp.delete(i, i + 1);
									}
								}
								source = sp;
							} else {
								// A single rejected character is dropped outright.
								if (end - start == 1) {
									source = "";
								} else if (source instanceof SpannableString) {
									Logger.debug("PrivateSelectPhoneNumberActivity", "SpannableString end - start > 1");
									SpannableString sp = (SpannableString) source;
									// Finds where the trailing run of non-letters begins and keeps
									// everything before it. For ab12 with start 0 and end 4,
									// indexes 3 and 2 are non-letters, index 1 stops the loop and
									// ab is kept; if the last character is a letter, invalidLetter
									// stays -1 and everything is dropped.
									int invalidLetter = -1;
									for (int i = end - 1; i >= start; i--) {
										char c = source.charAt(i);
										if (!Character.isLetter(c)) {
											invalidLetter = i;
										} else {
											break;
										}
									}
									if (-1 != invalidLetter) {
										source = sp.subSequence(0, invalidLetter);
									} else {
										source = "";
									}
								} else {
									source = "";
								}
							}
							return source;
						}
					}
				}
				return null;
			}
		};
		searchEdit.setFilters(new InputFilter[] {nameFilter});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multi-select mode a tap ticks the number and proceeds at once; otherwise the row is
		// an area-code suggestion that starts a number search.
		if (codeAdapter.getMultiSelect()) {
			codeAdapter.toggleSelection(position);
			continueWithSelected();
		} else {
			PrivateNumberUtils.hideSoftKeyboard(this, view);
			CodeBean codeBean = codeAdapter.getCodeAt(position);
			// Makes the text watcher skip the area code written by the next line instead of
			// treating it as typing.
			suppressSearchWatch = true;
			searchEdit.setText(String.valueOf(codeBean.areaCode));
			searchEdit.setSelection(searchEdit.length());
			setFooterVisible(false);
			showLoading();

			try {
				AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—搜索号码", null, 0);
				searchedAreaCode = codeBean.areaCode;
				// A suggestion with remark Canada uses the request without nearby codes and turns
				// normalSearch off; any other sends UsAreaCodeDb's nearby codes. The field now
				// holds the area code, so 40823 is passed only if it has six or more digits.
				if (null != codeBean.remark && codeBean.remark.equals("Canada")) {
					normalSearch = false;
					Jucore.getInstance().getVirtualNumberInst()
						.RequestPrivateNumber(0, 0, codeBean.countryCode, codeBean.areaCode,
							searchEdit.getText().toString().trim().length() >= 6 ? 40823 : -1, true);
				} else {
					normalSearch = true;
					Jucore.getInstance().getVirtualNumberInst()
						.RequestPrivateNumber(0, 0, codeBean.countryCode, codeBean.areaCode,
							searchEdit.getText().toString().trim().length() >= 6 ? 40823 : -1,
							UsAreaCodeDb.getInstance().getNearbyAreaCodes("" + codeBean.areaCode), 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
				dismissLoading();
			}

			showNetworkError();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		// Handles both the keyboard search key and the search button. Only digit queries are
		// searched; anything else just hides the keyboard.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String areaCode = searchEdit.getText().toString().trim();
			if (PrivateNumberUtils.isDigitsOnly(areaCode)) {
				AnalyticsReporter.sendEvent(this, "Private Number", "私密号码—搜索号码", null, 0);
				Logger.debug("PrivateSelectPhoneNumberActivity", "search area code:" + areaCode);
				// Fewer than three digits cannot form an area code, so only the info dialog shows.
				if (areaCode.length() < 3) {
					showInfoDialog();
				} else {
					codeAdapter.clearAll();
					setFooterVisible(false);
					showLoading();

					// Queries are cut to six digits and the first three always act as area code.
					// For 2125551 the request gets 212555 with 40823 and searchedAreaCode is 212;
					// for 212 it gets 212 with -1.
					if (areaCode.length() >= 6) {
						areaCode = areaCode.substring(0, 6);
					}
					try {
						searchedAreaCode = Integer.parseInt(areaCode.substring(0, 3));
						// The Canadian check uses only the three-digit prefix, while both request
						// forms pass country code 1 and the full, possibly six-digit, value.
						if (CountryCodeDatabase.getInstance().isKnownCanadianAreaCode(Integer.parseInt(areaCode.substring(0, 3)))) {
							normalSearch = false;
							Jucore.getInstance().getVirtualNumberInst()
								.RequestPrivateNumber(0, 0, 1, Integer.parseInt(areaCode),
									areaCode.length() >= 6 ? 40823 : -1, true);
						} else {
							normalSearch = true;
							Jucore.getInstance().getVirtualNumberInst()
								.RequestPrivateNumber(0, 0, 1, Integer.parseInt(areaCode),
									areaCode.length() >= 6 ? 40823 : -1, UsAreaCodeDb.getInstance().getNearbyAreaCodes(areaCode), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error("PrivateSelectPhoneNumberActivity", e.getMessage());
						dismissLoading();
					}

					showNetworkError();
				}
			} else {
				PrivateNumberUtils.hideSoftKeyboard(this, view);
			}
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	@Override
	public void onBackPressed() {
		if ("MyProfileEditActivity".equals(getIntent().getStringExtra("from"))) {
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(orderResultReceiver);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Any scroll-state change hides the keyboard so it does not cover the list.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		PrivateNumberUtils.hideSoftKeyboard(this, view);
	}

	/**
	 * Request code 1 is the confirm page; when it reports success this page passes RESULT_OK to
	 * its own caller and closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("PrivateSelectPhoneNumberActivity", "onActivityResult223, requestCode:" + requestCode + ", resultCode:" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					setResult(Activity.RESULT_OK, new Intent());
					finish();
					break;
			}
		}
	}

	/**
	 * Pre-search results bypass the isDialogAllowed check; every other broadcast is dropped while
	 * it returns false. Branches that reach the end close the loading dialog; the pre-search and
	 * the ORDER_PRIVATE_NUMBER success path return before that.
	 */
	BroadcastReceiver orderResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context cxt, Intent intent) {
			// Command tag 1 marks the pre-search sent by requestFreeNumberList; other tags are
			// user searches.
			if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER"
				.equals(intent.getAction()) && 1 == intent.getIntExtra("command_tag", 0)) {
				Logger.debug("PrivateSelectPhoneNumberActivity", "ACTION_GET_ORDER_PRIVATE_NUMBER command tag 1");
				handleOrderBroadcast(intent);
				return;
			} else if (!isDialogAllowed()) {
				return;
			}

			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
				// A search result ends any pending programmatic edit and puts the adapter in
				// single-select mode before new results are applied.
				suppressSearchWatch = false;
				codeAdapter.setMultiSelect(false);
				if (intent.getBooleanExtra("result", false)) {
					// Read from the shared AppDataManager list; the worker thread below removes
					// entries from this same list in place.
					final List<CodeBean> numbers = AppDataManager.peekInstance().applicableNumbers;
					if (null == numbers || numbers.isEmpty()) {
						if (null != searchEdit) {
							AnalyticsReporter
								.sendEvent(PrivateSelectPhoneNumberActivity.this,
									"Private Number",
									"Private Number Search Empty", searchEdit.getText().toString().trim(), 0);
						}
					} else {
						AnalyticsReporter.sendEvent(PrivateSelectPhoneNumberActivity.this,
							"Private Number",
							"search_phone_number_have_number", null, 0);
						// The query for numbers the user already owns runs on a worker thread;
						// view changes are posted back to the main thread through uiHandler.
						new Thread(new Runnable() {

							@Override
							public void run() {
								final LinkedHashMap<CodeBean, Boolean> searchPhoneMap = new LinkedHashMap<CodeBean, Boolean>();
								final ArrayList<CodeBean> searchPhoneLiangList = new ArrayList<CodeBean>();
								int freeChance = intent.getIntExtra("freechance", 0);
								final List<String> addedPhoneNumberList = PrivateNumberTableOperation.queryPhoneNumberList();
								// Walking backwards keeps the removal of one index from shifting
								// entries not yet checked.
								for (int i = numbers.size() - 1; i >= 0; --i) {
									if (addedPhoneNumberList.contains(numbers.get(i).phoneNumber)) {
										numbers.remove(i);
									}
								}

								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										boolean hasNoResult = true;
										// A normal search lists at most five ordinary numbers and
										// two others for the footer; the Canadian path lists every
										// number. hasNoResult stays true unless an examined number
										// has exactly searchedAreaCode, only ordinary numbers
										// counting on the normal path, so a 212 search returning
										// only 646 numbers counts as no result.
										if (normalSearch) {
											hasNoResult = splitSearchResults(numbers, searchPhoneMap, searchPhoneLiangList, freeChance, true);
											showPreSearchResults(searchPhoneMap, searchPhoneLiangList, true);
										} else {
											for (CodeBean code : numbers) {
												code.status = freeChance;
												code.cityName = PrivateNumberUtils.toTitleCase(code.cityName);
												if (hasNoResult && searchedAreaCode == code.areaCode) {
													hasNoResult = false;
												}
												searchPhoneMap.put(code, false);
											}

											codeAdapter.setCheckedStates(searchPhoneMap);
										}

										searchButton.setVisibility(View.GONE);
										phoneListContainer.setVisibility(View.VISIBLE);
										descView.setVisibility(View.GONE);

										// Without an exact match the tip names the searched code
										// and the title explains what is shown; with one the tip
										// box hides and the plain selection title is used.
										if (hasNoResult) {
											setTipsVisible(true, false, searchedAreaCode + "");
											updateResultTitle(false, searchPhoneMap, true, searchedAreaCode + "");
										} else {
											tipLayout.setVisibility(View.GONE);
											updateResultTitle(true, searchPhoneMap, false, "");
										}
									}
								});
							}
						}).start();
					}
				} else {
					// Search failure: the tip names the searched code, the list is emptied and
					// hidden, and the error code picks the toast; 0 shows none, -1 and -2 count as
					// timeouts.
					AnalyticsReporter.sendEvent(PrivateSelectPhoneNumberActivity.this,
						"Private Number", "私密号码—搜索号码error", null, 0);
					setTipsVisible(true, false, searchedAreaCode + "");
					phoneListContainer.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					codeAdapter.setCheckedStates(new LinkedHashMap<CodeBean, Boolean>());
					if (codeAdapter.isEmpty()) {
						codeHintView.setText(R.string.private_no_search_country_code);
					}
					setFooterVisible(false);
					switch (intent.getIntExtra("errCode", -1)) {
						case 0:
							break;
						case -2:
						case -1:
							AnalyticsReporter.sendEvent(PrivateSelectPhoneNumberActivity.this,
								"Private Number", "私密号码—搜索号码TimeOut", null, 0);
							Toast.makeText(cxt, R.string.timeout_content, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(cxt, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
							break;
					}
				}
			} else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
				// A successful status check opens the confirm page; a failure picks its toast by
				// error code the same way as a failed search.
				dismissLoading();
				if (intent.getBooleanExtra("result", false)) {
					openConfirmPage();
				} else {
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case 0:
							break;
						case -2:
						case -1:
							Toast.makeText(cxt, R.string.timeout_content, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(cxt, R.string.private_toast_phone_number_unavailable, Toast.LENGTH_LONG).show();
							break;
					}
				}
			} else if ("ws.cysano.im.model.constant.ORDER_PRIVATE_NUMBER".equals(action)) {
				// Only command tag 6 is handled. On success the session token is cleared, a
				// CLOSE_RESELECT_PHONE_NUMBER broadcast limited to this package goes out, the
				// number is saved, list and balance are refreshed and the setting request is sent.
				// Returning early keeps the loading dialog up until the setting result arrives.
				if (intent.getIntExtra("command_tag", 0) == 6) {
					int errCode = intent.getIntExtra("errCode", -1);
					switch (errCode) {
						case 0:
							AppDataManager.peekInstance().setSessionToken(null);
							Intent closeSelectpage = new Intent("ws.cysano.im.model.constant.CLOSE_RESELECT_PHONE_NUMBER");
							closeSelectpage.setPackage(getPackageName());
							sendBroadcast(closeSelectpage);
							saveSelectedNumber();
							fetchPrivateNumberList();
							fetchBalance();
							applyNumberSetting();
							return;
						case -2:
						case -1:
							Toast.makeText(cxt, R.string.timeout_content, Toast.LENGTH_LONG).show();
							break;
						case 641:
							Toast.makeText(cxt, R.string.private_toast_change_failed, Toast.LENGTH_LONG).show();
							break;
						case 631:
							Toast.makeText(cxt, R.string.private_toast_no_freechance, Toast.LENGTH_LONG).show();
							break;
						case 638:
							Toast.makeText(cxt, R.string.private_toast_no_coupon, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(cxt, R.string.private_toast_server_failure, Toast.LENGTH_LONG).show();
							break;
					}
				}
			} else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
				// The setting result finishes the order flow through onNumberSettingResult.
				if (intent.getIntExtra("command_tag", 0) == 6) {
					boolean result = intent.getBooleanExtra("param_staus", false);
					onNumberSettingResult(result);
				}
			}
			dismissLoading();
		}
	};

	/**
	 * Opens the keyboard on the first focus gain while the list is empty; autoFocusPending stops
	 * repeats until onRestart sets it again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (autoFocusPending && null != codeAdapter && 0 == codeAdapter.getCount()) {
			autoFocusPending = false;
			focusSearchInputDelayed();
		}
	}

	boolean autoFocusPending = true;

	/**
	 * After 100 ms the field is made focusable and the keyboard shown; the handler and field are
	 * null-checked first.
	 */
	private void focusSearchInputDelayed() {
		if (null != uiHandler) {
			uiHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (null != searchEdit) {
						searchEdit.setFocusable(true);
						searchEdit.setFocusableInTouchMode(true);
						showSoftKeyboard();
					}
				}
			}, 100);
		}
	}

	/**
	 * showSoftInput expects the focused view, so focus is requested first.
	 */
	private void showSoftKeyboard() {
		if (null != searchEdit) {
			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, 0);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		autoFocusPending = true;
	}

	/**
	 * visible hides the description and shows the tip box; genericTitle then picks the fixed
	 * numbered tips or a single title formatted with content, such as the searched area code.
	 * visible false restores the description and ignores the other arguments.
	 */
	private void setTipsVisible(boolean visible, boolean genericTitle, String content) {
		if (visible) {
			descView.setVisibility(View.GONE);
			tipLayout.setVisibility(View.VISIBLE);
			if (genericTitle) {
				tipTitleView.setVisibility(View.VISIBLE);
				tipTextView1.setVisibility(View.VISIBLE);
				tipTextView2.setVisibility(View.VISIBLE);
				tipTitleView.setText(getString(R.string.tips));
				tipTextView1.setText("1." + getString(R.string.Key_6995));
				tipTextView2.setText("2." + getString(R.string.Key_6996));
			} else {
				tipTitleView.setText(getResources().getString(R.string.Key_6998, content));
				tipTextView1.setVisibility(View.GONE);
				tipTextView2.setVisibility(View.GONE);
			}
		} else {
			descView.setVisibility(View.VISIBLE);
			tipLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after every edit: digit queries enable the search button, and other text lists matching
	 * area-code suggestions from the local database, with the pre-search numbers as fallback when
	 * nothing matches.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			String text = s.toString().trim();
			// Consumes the one-shot flag set before a programmatic setText, so that change neither
			// truncates nor reloads suggestions; a digit value only brings back the search button.
			if (suppressSearchWatch) {
				suppressSearchWatch = false;
				if (PrivateNumberUtils.isDigitsOnly(s.toString().trim())) {
					searchButton.setVisibility(View.VISIBLE);
				}
				return;
			}
			if (null != searchEdit) {
				Editable editable = searchEdit.getText();
				// Keeps the field to the area code: with more than three characters, the first
				// three being digits, the text becomes those three and the caret is clamped.
				// Typing 2125 with the caret at 4 leaves 212 with the caret at 3. That setText
				// fires this watcher again with the shortened text, which then takes the normal
				// path.
				if (editable.length() > 3 && !StringUtil.isEmpty(text) && 3 <= text.length()
					&& PrivateNumberUtils.isDigitsOnly(text.substring(0, 3))) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String selValue = editable.toString().substring(0, 3);
					searchEdit.setText(selValue);
					Editable resultEditable = searchEdit.getText();
					int newLen = resultEditable.length();
					if (selEndIndex > newLen) {
						selEndIndex = resultEditable.length();
					}
					Selection.setSelection(resultEditable, selEndIndex);
					return;
				}
			}

			clearButtonView.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			// Checked in order: an empty field while numbers are listed, a digit query, a digit
			// followed by letters or symbols, and any other text.
			if (StringUtil.isEmpty(text) && codeAdapter.getMultiSelect() && !codeAdapter.isEmpty()) {
				// An empty query keeps the current number list.
			} else if (PrivateNumberUtils.isDigitsOnly(s.toString().trim())) {
				// One or two digits are too few to search, so earlier results are cleared; three
				// digits keep them.
				searchButton.setVisibility(View.VISIBLE);
				clearButtonView.setVisibility(View.VISIBLE);
				if (codeAdapter != null && !StringUtil.isEmpty(text) && text.length() < 3) {
					resetSearchState();
				}
			} else if (!StringUtil.isEmpty(text) && text.length() > 1 && PrivateNumberUtils.isDigit(text.charAt(0))
				&& PrivateNumberUtils.containsLetterOrSymbol(text.substring(1))) {
				// A digit followed by letters or symbols cannot be searched, so the generic tips
				// and the pre-search numbers show instead.
				searchButton.setVisibility(View.GONE);
				setTipsVisible(true, true, "");
				showPreSearchPhones(preSearchPhoneMap, preSearchPhoneList);
			} else {
				// Text query: leaves multi-select mode and fills the list with suggestions for the
				// lowercased text; an empty query also resets hint, tips and footer.
				codeAdapter.setMultiSelect(false);
				phoneListContainer.setVisibility(View.GONE);
				if (StringUtil.isEmpty(text)) {
					setFooterVisible(false);
					setTipsVisible(false, false, "");
					codeHintView.setText(R.string.private_search_country_code);
				} else {
					descView.setVisibility(View.GONE);
					clearButtonView.setVisibility(View.VISIBLE);
				}
				List<CodeBean> list = CountryCodeDatabase.getInstance().findCodesByAreaPrefix(s.toString().trim().toLowerCase());

				codeAdapter.setCodes(list);
				// No suggestion for non-empty text shows the generic tips with the pre-search
				// numbers; any suggestion hides the tip and description boxes.
				if (codeAdapter.isEmpty()) {
					if (!StringUtil.isEmpty(text)) {
						setFooterVisible(false);
						setTipsVisible(true, true, "");
						showPreSearchPhones(preSearchPhoneMap, preSearchPhoneList);
					}
				} else {
					boolean showRedFooter = false;
					setFooterVisible(showRedFooter);
					tipLayout.setVisibility(View.GONE);
					descView.setVisibility(View.GONE);
				}
			}
		}
	};

	private void requestFreeNumberList() {
		// Pre-search without an area code; the result arrives with command tag 1.
		Jucore.getInstance().getVirtualNumberInst().RequestPrivateNumber(0, 1, 1, 0, -1, new Vector<String>(), 0);
	}

	/**
	 * Drops numbers the user already owns, splits the rest into the shared pre-search fields, and
	 * shows them at once only if the generic tips are visible over an empty list; otherwise the
	 * watcher shows them later through showPreSearchPhones.
	 */
	private void handleOrderBroadcast(Intent intent) {
		if (intent.getBooleanExtra("result", false)) {
			final List<CodeBean> numbers = AppDataManager.peekInstance().applicableNumbers;
			if (null == numbers || numbers.isEmpty()) {
				Logger.debug("PrivateSelectPhoneNumberActivity", "preSearch empty");
				AnalyticsReporter.sendEvent(this,
					"Private Number",
					"search_phone_number_preSearch_empty", null, 0);
			} else {
				final int freeChance = intent.getIntExtra("freechance", 0);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// New containers are assigned on the worker thread; the main thread reads
						// these fields later.
						preSearchPhoneMap = new LinkedHashMap<CodeBean, Boolean>();
						preSearchPhoneList = new ArrayList<CodeBean>();
						final List<String> addedPhoneNumberList = PrivateNumberTableOperation.queryPhoneNumberList();
						for (int i = numbers.size() - 1; i >= 0; --i) {
							if (addedPhoneNumberList.contains(numbers.get(i).phoneNumber)) {
								numbers.remove(i);
							}
						}
						splitSearchResults(numbers, preSearchPhoneMap, preSearchPhoneList, freeChance, false);

						if (null != uiHandler) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									if (null != tipLayout && null != tipTextView1 && tipLayout.getVisibility() == View.VISIBLE
										&& tipTextView1.getVisibility() == View.VISIBLE && codeAdapter != null && codeAdapter.isEmpty()) {
										showPreSearchPhones(preSearchPhoneMap, preSearchPhoneList);
									}
								}

							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Stamps each visited bean with freeChance and a title-cased city, keeping up to five ordinary
	 * numbers in the map and two others in the list. With eight ordinary numbers then three
	 * others, five ordinary are kept, three are stamped but skipped, two others are kept and the
	 * loop stops before the third. Returns true unless isManualSearch is set and an ordinary
	 * number matches searchedAreaCode.
	 */
	private boolean splitSearchResults(List<CodeBean> searchPhoneList, LinkedHashMap<CodeBean, Boolean> preSearchPhoneMap,
		ArrayList<CodeBean> preSearchPhoneList, int freeChance, boolean isManualSearch) {
		boolean hasNoResult = true;
		int phoneCount = 0;
		int liangCount = 0;
		for (CodeBean code : searchPhoneList) {
			if (code.category == 0) {
				code.status = freeChance;
				code.cityName = PrivateNumberUtils.toTitleCase(code.cityName);
				if (hasNoResult && isManualSearch && searchedAreaCode == code.areaCode) {
					hasNoResult = false;
				}
				if (phoneCount < 5) {
					Logger.debug("PrivateSelectPhoneNumberActivity", "phoneNumber = " + code.phoneNumber + " category = " + code.category);
					preSearchPhoneMap.put(code, false);
					phoneCount++;
				}
			} else {
				code.status = freeChance;
				code.cityName = PrivateNumberUtils.toTitleCase(code.cityName);
				// Only non-ordinary numbers are marked enabled.
				code.enabled = true;
				if (liangCount < 2) {
					Logger.debug("PrivateSelectPhoneNumberActivity", "phoneNumber = " + code.phoneNumber + " category = " + code.category);
					preSearchPhoneList.add(code);
					liangCount++;
				}
			}
			// Stops once both quotas are full; if either stays short, the whole list is walked.
			if (phoneCount == 5 && liangCount == 2) {
				break;
			}
		}
		return hasNoResult;
	}

	/**
	 * The map becomes the adapter's rows and the footer is forced on, with its liang rows filled
	 * from the list. A null argument does nothing; an empty map or null adapter only logs, plus an
	 * analytics event when isFullScreenTip is set.
	 */
	private void showPreSearchResults(LinkedHashMap<CodeBean, Boolean> preSearchPhoneMap, ArrayList<CodeBean> preSearchLiangPhoneList, boolean isFullScreenTip) {
		if (null != preSearchPhoneMap && null != preSearchLiangPhoneList) {
			if (preSearchPhoneMap.isEmpty() || codeAdapter == null) {
				Logger.debug("PrivateSelectPhoneNumberActivity", "no preSearchPhoneMap");
				if (isFullScreenTip && preSearchPhoneMap.isEmpty()) {
					AnalyticsReporter.sendEvent(this,
						"Private Number Search Empty",
						"search_phone_number_only_have_feature_number_error", null, 0);
				}
				return;
			}
			if (!isFullScreenTip) {
				AnalyticsReporter.sendEvent(this,
					"Private Number",
					"search_phone_number_show_preSearch_phone_number", null, 0);
			}

			codeAdapter.setCheckedStates(preSearchPhoneMap);

			// Set before the footer call because setFooterVisible ignores requests while
			// normalSearch is false, as after a Canadian search.
			normalSearch = true;
			boolean showRedFooter = true;
			setFooterVisible(showRedFooter);
			// Both rows are hidden first so a one-bean list shows one row and no stale number
			// remains; each shown row's tag holds its bean for the phone_liang click cases.
			liangPhone1Layout.setVisibility(View.GONE);
			liangPhone2Layout.setVisibility(View.GONE);

			if (!preSearchLiangPhoneList.isEmpty()) {
				for (int i = 0; i < preSearchLiangPhoneList.size(); i++) {
					CodeBean bean = preSearchLiangPhoneList.get(i);
					if (i == 0) {
						liangPhone1Layout.setVisibility(View.VISIBLE);
						liangPhone1NumberView.setText(bean.formatNumberWithDashes());
						liangPhone1CityView.setText(bean.cityName);
						liangPhone1Layout.setTag(bean);
					} else if (1 == i) {
						liangPhone2Layout.setVisibility(View.VISIBLE);
						liangPhone2NumberView.setText(bean.formatNumberWithDashes());
						liangPhone2CityView.setText(bean.cityName);
						liangPhone2Layout.setTag(bean);
					}
				}

			} else {
				Logger.debug("PrivateSelectPhoneNumberActivity", "no preSearchLiangPhoneList");
			}

		}
	}

	/**
	 * An empty or null map hides the list. Otherwise success gives the plain selection title; a
	 * manual search without exact match compares the first listed number's area code with the
	 * special-area and nearby codes of the entered one; non-manual calls and misses get the
	 * default title.
	 */
	private void updateResultTitle(boolean searchSuccess, LinkedHashMap<CodeBean, Boolean> preSearchPhoneMap, boolean isManualSearch, String areaCodeEntered) {
		if (null == preSearchPhoneMap || preSearchPhoneMap.isEmpty()) {
			phoneListContainer.setVisibility(View.GONE);
		} else {
			phoneListContainer.setVisibility(View.VISIBLE);
			if (searchSuccess) {
				phoneNumberText.setText(getString(R.string.private_select_phone));
			} else {
				if (isManualSearch && null != codeAdapter) {
					// Relies on the adapter already holding the displayed numbers, set just before
					// by showPreSearchResults or setCheckedStates.
					String realAreaCode = String.valueOf(codeAdapter.getCodeAt(0).areaCode);
					if (SpecialAreaRegistry.getInstance().getAreaCodes(areaCodeEntered).contains(realAreaCode)) {
						phoneNumberText.setText(getString(R.string.Key_7020));
						return;
					} else if (UsAreaCodeDb.getInstance().getNearbyAreaCodes(areaCodeEntered).contains(realAreaCode)) {
						phoneNumberText.setText(getString(R.string.Key_7010));
						return;
					}
				}
				phoneNumberText.setText(getString(R.string.Key_6997));
			}
		}
	}

	/**
	 * Copies the pre-search map so the adapter never receives the stored one; a null map, as
	 * before the pre-search result arrives, becomes an empty copy that showPreSearchResults
	 * ignores.
	 */
	private void showPreSearchPhones(LinkedHashMap<CodeBean, Boolean> preSearchPhoneMap, ArrayList<CodeBean> preSearchLiangPhoneList) {
		LinkedHashMap<CodeBean, Boolean> showPhoneMap = new LinkedHashMap<CodeBean, Boolean>();
		if (null != preSearchPhoneMap && !preSearchPhoneMap.isEmpty()) {
			showPhoneMap.putAll(preSearchPhoneMap);
			updateResultTitle(false, showPhoneMap, false, "");
		}
		showPreSearchResults(showPhoneMap, preSearchLiangPhoneList, false);
	}
}
