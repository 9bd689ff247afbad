/*
 * Lets the user search numbers by typing digits. Three digits (or the first three of four or five)
 * request an NXX list, and six digits request a special-number list, both through Jucore's
 * virtual-number instance. Results come back as broadcasts that resultReceiver turns into adapter
 * contents, panel visibility and a dismissed loading dialog. Tapping an NXX entry starts a
 * special-number search for that entry. A positive status check on a selection opens the
 * confirmation screen, and its OK result finishes this one. The skipTextWatch and specialSearching
 * flags carry state from a request to the broadcast that answers it.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.privatenumber.adapter.CodeListAdapter;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * @Comments 搜索靓号界面
 */
public class PrivateSelectLiangNumberActivity extends BasePrivateActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {
	/**
	 * The Handler is built during construction on the main thread, so runnables posted from the
	 * worker threads in resultReceiver update views on that thread.
	 */
	private Handler handler = new Handler();
	private EditText phoneEditText;
	private TextView codeTextView;
	private TextView tipTextView;// 为空显示提示
	private ListView phoneListView;
	private LinearLayout phoneLayout; //电话列表
	private LinearLayout descLayout; //搜索说明
	private RelativeLayout tipLayout; //搜索结果为空提示
	private LinearLayout phoneListLayout;
	private ImageView clearButton;
	private Button searchButton;

	private CodeListAdapter phoneAdapter;
	/**
	 * Set true just before a programmatic setText in onItemClick, so afterTextChanged skips its
	 * panel reset once. The watcher clears it, and so does each list broadcast.
	 */
	private boolean skipTextWatch;
	/**
	 * True only while a special-number request started by tapping an NXX entry is pending. While
	 * it is false, an empty or failed special-number result falls back to an NXX search on the
	 * first three digits.
	 */
	private boolean specialSearching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_private_select_liang_number);

		// Views must be bound before initData uses phoneListView and phoneEditText. Listeners are
		// added after initData, so the preset area code reaches neither the text watcher nor the
		// digit filter.
		bindViews();

		initData();

		registerListeners();
	}

	private void bindViews() {
		phoneEditText = (EditText) findViewById(R.id.edt_code);
		phoneListView = (ListView) findViewById(R.id.lv_phone);
		descLayout = (LinearLayout) findViewById(R.id.ll_desc);
		phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
		phoneListLayout = (LinearLayout) findViewById(R.id.linear_lv_phone);
		clearButton = (ImageView) findViewById(R.id.iv_delete);
		codeTextView = (TextView) findViewById(R.id.tv_code);
		searchButton = (Button) findViewById(R.id.btn_search);
		tipLayout = (RelativeLayout) findViewById(R.id.pp_tip_relativelayout);
		tipTextView = (TextView) findViewById(R.id.pp_tip_textview);
	}

	private void initData() {

		phoneAdapter = new CodeListAdapter(this);
		phoneListView.setAdapter(phoneAdapter);

		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(true);

		// With a SearchedAreaCode extra the code is prefilled. Under three characters it only
		// shows the short-code tip; otherwise an NXX request is sent. For example, "212" leads to
		// RequestNXXList(0, 1, 1, 212).
		if (!StringUtil.isEmpty(getIntent().getStringExtra("SearchedAreaCode"))){
			final String areaCode = getIntent().getStringExtra("SearchedAreaCode");
			phoneEditText.setText(areaCode);
			phoneEditText.setSelection(areaCode.length());
			if(areaCode.length()<3){
				showShortCodeTip();
			}
			else {
				showLoading();

				// The request is posted for 500 ms later, so it runs after onCreate has registered
				// resultReceiver and the reply broadcast is not missed.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
									"Private Number",
									"search_phone_number_liang_nxx_request",
									null, 0);
							Jucore.getInstance().getVirtualNumberInst()
									.RequestNXXList(0, 1, 1,
											Integer.parseInt(areaCode));
						} catch (Exception e) {
							// A non-numeric area code makes parseInt throw here; the error is
							// logged and the loading dialog dismissed, because no broadcast will
							// come.
							e.printStackTrace();
							Logger.error("PrivateSelectLiangNumberActivity",
									e.getMessage());
							dismissLoading();
						}
					}
				}, 500);
			}
		}
	}

	private void registerListeners() {
		phoneEditText.addTextChangedListener(textWatcher);
		phoneEditText.setOnEditorActionListener(this);
		phoneListView.setOnItemClickListener(this);
		phoneListView.setOnScrollListener(this);
		descLayout.setOnClickListener(this);

		// 进行输入控制
		installInputFilter();

		// These three actions are the only replies resultReceiver handles. Each registration here
		// is paired with the unregister in onDestroy.
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP");
		filter.addAction("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER");
		filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
		registerReceiver(resultReceiver, filter);
	}

	private void installInputFilter() {
		// Returning null accepts the input unchanged. For non-digit input a warning is shown, and
		// then a SpannableStringBuilder source has its non-digits stripped in place, while any
		// other source is rejected whole by returning "". For example, "12a3" becomes "123" in the
		// first case and inserts nothing in the second.
		InputFilter inputFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				String str = null;
				if (phoneEditText != null && source != null) {
					String inputStr = source.toString();
					if (!StringUtil.isEmpty(inputStr)
							&& !PrivateNumberUtils.isAllDigits(inputStr)) { //是否全数字
						showWarningDialog();
						if (source instanceof SpannableStringBuilder) { // 控制输入
							SpannableStringBuilder sps = (SpannableStringBuilder) source;
							// The loop walks backward, so each deletion shifts only characters
							// that were already checked.
							for (int i = end - 1; i >= start; i--) {
								char c = source.charAt(i);
								if (!Character.isDigit(c)) {
									sps.delete(i, i + 1);
								}
							}
							return source;

						} else {
							return "";
						}
					}
				}
				return str;
			}
		};
		// setFilters replaces the whole filter array, so any filter from the layout is dropped;
		// the six-digit cap is enforced in afterTextChanged instead.
		phoneEditText.setFilters(new InputFilter[] { inputFilter });
	}

	private void showShortCodeTip() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(R.string.Key_6986);
		dialog.setSinglePositiveButton(R.string.ok, null);
		dialog.show();
	}

	// Key.a.7018
	private void showWarningDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.disableCancelOnTouchOutside();
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.Key_a_7018);
		dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusInputDelayed();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		// btn_search is routed through onEditorAction with IME_ACTION_SEARCH, so the button and
		// the keyboard's search key share one path. iv_delete's setText("") also runs the text
		// watcher, which resets the panels.
		switch (view.getId()) {
		case R.id.iv_back:
			PrivateNumberUtils.hideSoftKeyboard(this, view);
			onBackPressed();
			break;

		case R.id.iv_delete:
			phoneEditText.setText("");
			clearResults();
			showKeyboard();
			break;

		case R.id.btn_continue:
			confirmSelectedNumber(); //点击完成,根据不同请求的方式去服务器获取这个电话号码的信息
			break;

		case R.id.linear_lv_phone:
		case R.id.ll_desc:
			PrivateNumberUtils.hideSoftKeyboard(this, view);
			break;

		case R.id.btn_search: //点击搜索需要走的逻辑
			// search
			onEditorAction((TextView) view, EditorInfo.IME_ACTION_SEARCH, null);
			break;

		default:
			break;
		}

	}

	// 清空号码列表
	private void clearResults() {
		if (phoneAdapter != null) {
			if (!phoneAdapter.isEmpty()) {
				phoneAdapter.clearAll();
			}
		}
	}

	// 对应 点击 继续 或者完成
	private void confirmSelectedNumber() {
		// Does nothing when no code is selected. The answer arrives as a CHECK_PRIVATE_NUMBER
		// broadcast, and goToConfirmActivity then reads the same selection from the adapter.
		if (phoneAdapter.getSelectedCode() != null) { //检查用户选择的电话号码
			if (!StringUtil.isEmpty(getIntent().getStringExtra("phone_number"))) {
				// When the caller passed a phone_number extra, the loading dialog is made
				// non-cancelable before it shows, so it stays up until the broadcast arrives.
				progressDialog.setCancelable(false); // lock
			}
			showLoading();  //这里获取这个靓号的信息是通过调用jni的方法去获取的
			CodeBean codeBean = this.phoneAdapter.getSelectedCode(); // 检查选择了这个号码
			Logger.info("PrivateSelectLiangNumberActivity",
					"continue 1-- Selected Number:" + codeBean.phoneNumber
							+ ", Number Type:" + codeBean.phoneType
							+ ", codeBean.countryCode:" + codeBean.countryCode
							+ ", codeBean.areaCode:" + codeBean.areaCode);
			try {
				Jucore.getInstance()
						.getVirtualNumberInst()
						.CheckNumberStatus(0, 0, codeBean.countryCode, // 检查号码状态
								codeBean.areaCode, codeBean.phoneType,
								codeBean.phoneNumber);
			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.error("PrivateSelectLiangNumberActivity", e1.getMessage());
				dismissLoading();
			}
			showNetworkError();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// A programmatic change leaves panels and list as they are and only shows the search
			// button for digit-only text.
			if (skipTextWatch) {
				skipTextWatch = false;
				if (PrivateNumberUtils.isDigitsOnly(s.toString().trim())) { //判断是否是数字
					searchButton.setVisibility(View.VISIBLE);
				}
				return;
			}

			String code = s.toString().trim();
			// More than six trimmed characters are cut to six. That setText re-enters
			// afterTextChanged with the short text before this call goes on. For example, a
			// seventh digit typed into "212555" is dropped.
			if (code.length() > 6) {
				phoneEditText.setText(s.subSequence(0, 6));
				phoneEditText.setSelection(6);
			}
			// Editing while results are listed clears them, so a list never stays next to text it
			// was not searched for.
			if (!phoneAdapter.isEmpty()) {
				if (phoneEditText.getText().toString().trim().isEmpty()) {
					clearButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
					clearResults();
				}
			}
			updateSearchState();
			// The clear button's final state is set here and below: hidden for empty trimmed text,
			// visible otherwise.
			clearButton.setVisibility(View.GONE);
			phoneAdapter.setMultiSelect(false);
			phoneLayout.setVisibility(View.GONE);
			showResultPanel(true); //显示搜索说明
			if (!StringUtil.isEmpty(code)) {
				clearButton.setVisibility(View.VISIBLE); //删除按钮显示
			}
		}
	};

	// 更新搜索按钮状态
	private boolean updateSearchState() {
		// Returns true for 3, 6 or 10 trimmed characters. For empty text it restores the default
		// label, hides the search button and shows the description panel.
		boolean isSearchReady = false;
		String number = phoneEditText.getText().toString().trim();
		searchButton.setVisibility(View.VISIBLE);
		if (number.length() == 3 || number.length() == 6
				|| number.length() == 10) {
			isSearchReady = true;
		} else if (number.length() == 0) {
			codeTextView.setText(R.string.private_search_liang_number);
			searchButton.setVisibility(View.GONE);
			showResultPanel(true);
		}

		return isSearchReady;
	}

	// 显示提示
	private void showEmptyTip() {

		// Picks the tip by trimmed length: 3 gives Key_6998 with the code, 6 the no-start-number
		// text, and 10 the not-exist text. Lengths 4, 5 and 7 to 9 give Key_6998 with the first
		// three digits, so "21255" uses "212". Lengths 0 to 2 keep the previous text.
		String number = phoneEditText.getText().toString().trim();
		showResultPanel(false);
		switch (number.length()) {
		case 3:
			String key6998 = getString(R.string.Key_6998, number);
			tipTextView.setText(key6998);
			break;
		case 6:
			tipTextView.setText(getString(R.string.private_liang_number_no_start_number, number));
			break;
		case 10:
			tipTextView.setText(R.string.private_liang_number_not_exist_number);
			break;
		default:
			if (number.length() > 3) {
				tipTextView.setText(getString(R.string.Key_6998,
						number.substring(0, 3)));
			}
			break;
		}
	}

	// 显示结果面板
	private void showResultPanel(boolean showPhonePanel) {
		// true shows the description and hides the empty tip; false does the reverse. phoneLayout
		// is left untouched.
		if (showPhonePanel) {
			descLayout.setVisibility(View.VISIBLE);
			tipLayout.setVisibility(View.GONE);
		} else {
			descLayout.setVisibility(View.GONE);
			tipLayout.setVisibility(View.VISIBLE);
		}
	}

	// 跳转到完成界面
	private void goToConfirmActivity() {
		AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
				"Private Number", "私密号码—靓号选择后继续", null, 0);
		CodeBean codeBean = phoneAdapter.getSelectedCode(); // 选中的电话号码实体bean

		// All extras of this activity's intent are copied, and the selected bean is added as
		// code_bean. Request code 1 is matched in onActivityResult.
		Intent intent = new Intent(this, PrivateConfirmPhoneNumberActivity.class); //选择了电话后 跳转到 确认界面
		intent.putExtras(getIntent());
		intent.putExtra("code_bean", codeBean); // 号码选中的号码bean放到intent中
		startActivityForResult(intent, 1); //完成界面activity
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In multi-select mode a tap toggles the entry and immediately checks the selected
		// number's status.
		if (phoneAdapter.getMultiSelect()) {
			phoneAdapter.toggleSelection(position);
			confirmSelectedNumber();
		} else {
			PrivateNumberUtils.hideSoftKeyboard(this, view);
			CodeBean codeBean = phoneAdapter.getCodeAt(position);
			// current number
			String number = codeBean.phoneNumber.substring(1);
			// Set before setText, so the watcher neither clears the list nor resets the panels.
			// specialSearching is set below, so an empty result shows a tip instead of falling
			// back.
			skipTextWatch = true;
			phoneEditText.setText(number);
			phoneEditText.setSelection(phoneEditText.length());
			showLoading();
			try {
				AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
						"Private Number", "私密号码-获取靓号列表", null, 0);
				specialSearching = true;
				Jucore.getInstance().getVirtualNumberInst()
						.RequestSpecialNumberList(0, 0, 1, number, 0);
			} catch (Exception e) {
				e.printStackTrace();
				specialSearching = false;
				Logger.error("PrivateSelectLiangNumberActivity", e.getMessage());
				dismissLoading();
			}
			// The list is emptied at once and stays empty until the GET_SPECIAL_PRIVATE_NUMBER
			// broadcast refills it.
			phoneAdapter.clearAll();
			showNetworkError();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is handled. Text that is not all digits just hides the keyboard.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String number = phoneEditText.getText().toString().trim();
			if (PrivateNumberUtils.isDigitsOnly(number)) {
				AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
						"Private Number", "私密号码-获取靓号search", null, 0);
				switch (number.length()) {
				case 0: // not allowed
				case 1:
				case 2:
					showShortCodeTip();
					break;
				case 3:
					showLoading();
					searchNxxList(number);
					break;
				case 4:
				case 5:
					// Four or five digits search by their first three, so "21255" searches "212".
					number = number.substring(0, 3);
					showLoading();
					searchNxxList(number);
					break;
				// A six-digit search leaves specialSearching false, so an empty or failed reply
				// falls back to an NXX search on the first three digits.
				case 6:
					showLoading();
					// hide softkeyboard
					PrivateNumberUtils.hideSoftKeyboard(this, v);
					phoneAdapter.clearAll();
					try {
						AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
								"Private Number", "私密号码-获取靓号列表", null, 0);
						Jucore.getInstance().getVirtualNumberInst()
								.RequestSpecialNumberList(0, 0, 1, number, 0);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error("PrivateSelectLiangNumberActivity", e.getMessage());
						dismissLoading();
					}
					break;
				default:
					break;
				}

				showNetworkError();
			} else {
				PrivateNumberUtils.hideSoftKeyboard(this, v);
			}
		}
		// Returning false leaves the event unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	/**
	 * Callers pass exactly three digits. parseInt would throw on other input, and the catch then
	 * dismisses the loading dialog. The reply arrives as GET_PRIVATE_NUMBER_GROUP.
	 */
	private void searchNxxList(String number) {
		try {
			AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
					"Private Number",
					"search_phone_number_liang_nxx_request", null, 0);
			Jucore.getInstance().getVirtualNumberInst()
					.RequestNXXList(0, 1, 1, Integer.parseInt(number));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PrivateSelectLiangNumberActivity", e.getMessage());
			dismissLoading();
		}
	}

	BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Broadcasts are ignored while isDialogAllowed() returns false; the loading dialog is
			// then left as it is.
			if (isDialogAllowed()) {
				String action = intent.getAction();
				// Stays true unless a fallback NXX search is started, so the loading dialog
				// remains shown across that chained request.
				boolean finishLoading = true;
				// selected nxx
				if ("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_GROUP"
						.equals(action)) {
					skipTextWatch = false;
					phoneAdapter.setMultiSelect(false);
					boolean ret = intent.getBooleanExtra("result", false);
					if (ret) {
						final List<CodeBean> codeBeans = intent
								.getParcelableArrayListExtra("phone_number");
						if ((codeBeans != null) && !codeBeans.isEmpty()) {
							// Search successfully
							AnalyticsReporter.sendEvent(
									PrivateSelectLiangNumberActivity.this,
									"Private Number",
									"search_phone_number_liang_nxx_request_success",
									null, 0);
							// The enabled flags are set on a worker thread. The list is then
							// handed to the adapter and views through handler.post on the main
							// thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									for (CodeBean bean : codeBeans) {
										bean.enabled = true;
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											searchButton
													.setVisibility(View.GONE);
											phoneLayout
													.setVisibility(View.VISIBLE);
											descLayout
													.setVisibility(View.GONE);
											tipLayout
													.setVisibility(View.GONE);
											phoneAdapter.setCodes(codeBeans);
										}
									});
								}
							}).start();
						} else {
							// Search successfully, but empty results
							AnalyticsReporter
									.sendEvent(
											PrivateSelectLiangNumberActivity.this,
											"Private Number",
											"search_phone_number_liang_nxx_request_empty",
											null, 0);
							// An empty but successful NXX reply leaves the current list and panels
							// and only re-shows the search button.
							searchButton.setVisibility(View.VISIBLE);
						}
					} else {
						// search failed
						AnalyticsReporter
								.sendEvent(
										PrivateSelectLiangNumberActivity.this,
										"Private Number",
										"search_phone_number_liang_nxx_request_fail",
										String.valueOf(intent.getIntExtra(
												"errCode",
												-11)),
										0);
						searchButton.setVisibility(View.GONE);
						phoneLayout.setVisibility(View.GONE);
						// A failed reply clears the list, so the adapter is empty and the empty
						// tip always shows.
						phoneAdapter.setCodes(new ArrayList<CodeBean>());
						if (phoneAdapter.isEmpty()){
							showEmptyTip();
						}
						// A missing errCode reads as -1 here, which gives the timeout toast, but
						// it is reported to analytics as "-11".
						switch (intent.getIntExtra("errCode",
								-1)) {
						case -2:
						case -1:
							AnalyticsReporter
									.sendEvent(
											PrivateSelectLiangNumberActivity.this,
											"Private Number",
											"私密号码—搜索靓号timeout",
											null, 0);
							Toast.makeText(context, R.string.timeout_content,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
					// selected number from SPECIAL list
				} else if ("ws.cysano.im.model.constant.GET_SPECIAL_PRIVATE_NUMBER"
						.equals(action)) {
					skipTextWatch = false;
					phoneAdapter.setMultiSelect(false);
					// The list is cleared before the result is read, so every branch below starts
					// from an empty adapter.
					phoneAdapter.setCodes(new ArrayList<CodeBean>());
					boolean result = intent.getBooleanExtra("result", false);

					if (result) {
						// get phone number
						final List<CodeBean> codeBeans = intent
								.getParcelableArrayListExtra("phone_number");
						if ((codeBeans != null) && !codeBeans.isEmpty()) {
							// Search successfully
							AnalyticsReporter.sendEvent(
									PrivateSelectLiangNumberActivity.this,
									"Private Number",
									"search_phone_number_liang_request_success",
									null, 0);
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The LinkedHashMap keeps the server's order and gives each
									// number an unchecked state.
									final LinkedHashMap<CodeBean, Boolean> checkedStates = new LinkedHashMap<CodeBean, Boolean>();
									// The freechance extra (0 when absent) is copied into each
									// bean's status.
									int status = intent.getIntExtra("freechance", 0);
									// The database lookup runs on this worker thread. Numbers
									// already stored are removed from the results; the loop walks
									// backward so a removal does not skip the next index.
									List<String> list = PrivateNumberTableOperation
											.queryPhoneNumberList(); // 查询已经存在数据库中的号码

									for (int i = codeBeans.size() - 1; i >= 0; i--) {
										if (list.contains(codeBeans.get(i).phoneNumber)) { // 不显示已经存在的号码
											codeBeans.remove(i);
										}
									}

									for (CodeBean bean : codeBeans) {
										bean.enabled = true;
										bean.status = status;
										bean.cityName = PrivateNumberUtils
												.toTitleCase(bean.cityName);
										checkedStates.put(bean, false);
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											searchButton
													.setVisibility(View.GONE);
											// With ten characters in the field the list is made
											// INVISIBLE, which keeps its space, rather than
											// VISIBLE.
											if (phoneEditText.getText().toString().trim().length() == 10){
												phoneLayout.setVisibility(View.INVISIBLE);
											}
											else {
												phoneLayout
														.setVisibility(View.VISIBLE);
											}
											descLayout.setVisibility(View.GONE);
											tipLayout.setVisibility(View.GONE);
											phoneAdapter
													.setCheckedStates(checkedStates);
										}
									});
								}
							}).start();
						} else {
							AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
									"Private Number", "私密号码—搜索靓号为空", null, 0);
							AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
									"Private Number", "search_phone_number_liang_request_empty", null, 0);
							// Search successfully, but empty results
							if (!specialSearching){
								finishLoading = false;
								searchAgainBut3chars();
							} else {
								phoneLayout.setVisibility(View.GONE);
								if (phoneAdapter.isEmpty()){
									showEmptyTip();
								}
							}
						}
					} else {
						// search failed
						int errCode = intent.getIntExtra("errCode",
								-1);
						AnalyticsReporter.sendEvent(PrivateSelectLiangNumberActivity.this,
								"Private Number",
								"search_phone_number_liang_request_fail",
								String.valueOf(intent.getIntExtra("errCode",
										-11)), 0);
						searchButton.setVisibility(View.GONE);
						phoneLayout.setVisibility(View.GONE);
						phoneAdapter
								.setCheckedStates(new LinkedHashMap<CodeBean, Boolean>());
						switch (errCode) {
						case -2:
						case -1:
							if (phoneAdapter.isEmpty()){
								showEmptyTip();
							}
							AnalyticsReporter.sendEvent(
									PrivateSelectLiangNumberActivity.this,
									"Private Number", "私密号码—搜索靓号error",
									null, 0);
							AnalyticsReporter.sendEvent(
									PrivateSelectLiangNumberActivity.this,
									"Private Number", "私密号码—搜索靓号timeout",
									null, 0);
							Toast.makeText(context, R.string.timeout_content,
									Toast.LENGTH_LONG).show();
							break;

						case 0:
							if (!specialSearching) {
								finishLoading = false;
								searchAgainBut3chars();
								AnalyticsReporter
										.sendEvent(
												PrivateSelectLiangNumberActivity.this,
												"Private Number",
												"private_number_select_liang_number_searchNxxListAgain",
												null, 0);
							} else {
								if (phoneAdapter.isEmpty()){
									showEmptyTip();
								}
							}
							break;

						default:
							if (!specialSearching) {
								finishLoading = false;
								searchAgainBut3chars();
								AnalyticsReporter
										.sendEvent(
												PrivateSelectLiangNumberActivity.this,
												"Private Number",
												"private_number_select_liang_number_searchNxxListAgain",
												null, 0);
							} else {
								if (phoneAdapter.isEmpty()){
									showEmptyTip();
								}
								Toast.makeText(context,
										R.string.private_toast_phone_number_unavailable,
										Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
					// Reset after every special-number reply, so the next one defaults to the
					// fallback path.
					specialSearching = false;
					// selected number & finish this activity
				} else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER"
						.equals(action)) {
					// A positive check opens the confirmation screen. Failures toast by errCode:
					// -1 and -2 for timeout, nothing for 0, unavailable for any other. The loading
					// dialog is dismissed in every case.
					boolean status = intent.getBooleanExtra("result", false);

					if (status) {
						goToConfirmActivity();
					} else {
						int errCode = intent.getIntExtra("errCode",
								-1);

						switch (errCode) {
						case -2:
						case -1:
							Toast.makeText(context, R.string.timeout_content,
									Toast.LENGTH_LONG).show();
							break;

						case 0:
							// do nothing
							break;

						default:
							Toast.makeText(context,
									R.string.private_toast_phone_number_unavailable,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
				}

				if (finishLoading) {
					dismissLoading();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Unless the screen was opened from "MyProfileEditActivity", PrivateInterimActivity is
		// started when a non-empty coupon extra is present and gift_show_pretty_number is absent
		// or not "prettyNumber". The default back handling then finishes this screen.
		String fromActivity = getIntent().getStringExtra("from");
		if (!"MyProfileEditActivity".equals(fromActivity)){
			if (!StringUtil.isEmpty(getIntent().getStringExtra("coupon")) && (getIntent().getStringExtra("gift_show_pretty_number") == null
					|| !getIntent().getStringExtra("gift_show_pretty_number").equals("prettyNumber"))){
				Intent intent = new Intent(this, PrivateInterimActivity.class);
				startActivity(intent);
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in registerListeners, so the receiver stops getting
		// broadcasts once the screen is destroyed.
		unregisterReceiver(resultReceiver);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change hides the keyboard, including the start of a fling or drag.
		PrivateNumberUtils.hideSoftKeyboard(this, view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("PrivateSelectLiangNumberActivity", "onActivityResult22336, requestCode:" + requestCode
				+ ", resultCode:" + resultCode);
		// Only an OK result from the confirmation screen (request code 1) finishes this one. Any
		// other result keeps the search screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				finish();
				break;

			default:
				break;
			}
		}
	}

	// Allow the keyboard to be shown again after the activity restarts
	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-arms the one-time focus in onWindowFocusChanged for the next focus event.
		autoWarnEnabled = true;
	}

	/**
	 * True at construction and after each onRestart. It is cleared the first time window focus
	 * changes while the adapter is empty.
	 */
	boolean autoWarnEnabled = true;
	// Focus the input and show the keyboard once while the list is empty
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (autoWarnEnabled) {
			// hasFocus is not checked, so losing focus with an empty list also uses up the
			// one-time focus.
			if (phoneAdapter != null && phoneAdapter.getCount() == 0) {
				autoWarnEnabled = false;
				focusInputDelayed();
			}
		}
	}

	// Search the NXX list again with the first three digits
	private void searchAgainBut3chars() {
		// Does nothing for fewer than three characters. Otherwise "212555" searches "212", and
		// that GET_PRIVATE_NUMBER_GROUP reply dismisses the loading dialog.
		if (phoneEditText != null ) {
			String numberOld = phoneEditText.getText().toString().trim();
			if (!StringUtil.isEmpty(numberOld) && numberOld.length() >= 3) {
				searchNxxList(numberOld.substring(0, 3));
			}
		}
	}

	// Show keyboard
	private void showKeyboard() {
		if (phoneEditText != null) {
			// Focus is requested first because showSoftInput targets the view that has focus.
			phoneEditText.requestFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(phoneEditText, 0);
		}
	}

	// Show keyboard after a short delay
	private void focusInputDelayed() {
		// The 100 ms delay lets a dialog close or the window gain focus before the field is made
		// focusable in both modes and the keyboard is shown.
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (phoneEditText != null) {
						phoneEditText.setFocusable(true);
						phoneEditText.setFocusableInTouchMode(true);
						showKeyboard();
					}
				}
			}, 100);
		}
	}
}
