/*
 * Shows the stored call and message history for one remote number and lets the user call, text,
 * block, add it as a contact or delete entries. The number comes in as the "history" parcelable in
 * the launch intent. onCreate builds views and listeners once, and onResume calls refreshData each
 * time, which reloads the records, the contact or call-history lookup, the blacklist state and the
 * avatar. Calling and texting first check that the local number last used for this contact is
 * still available, then either open a number chooser or go straight to the call or chat screen. A
 * background thread resolves the country name and posts it back through the handler.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.database3.CountryCodeDatabase;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.privatenumber.bean.HistoryBean;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.chat.numbers.PhoneNumberUtils;
import ws.cysano.im.ui.chat.numbers.sender.VirtualNumberDialogs;
import ws.cysano.im.ui.chat.view.helper.ChatShareHelper;
import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.PrivateContactDetailActivity;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.adapter.HistoryAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.ContactLabelMaps;
import ws.cysano.im.util.CountryXmlParser;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneBeanChecker;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Shows the call and message history of one phone number.
 */
public class PrivateHistoryActivity extends BaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener{

	/**
	 * Shared by the dial, text, dialog and result paths for whichever screen they open next; it is
	 * overwritten on each launch.
	 */
	private Intent launchIntent;
	private final String logTag10 = "PrivateHistoryActivity";
	private SwipeMenuListView historyList;
	private HistoryAdapter historyAdapter;
	private RelativeLayout dialLayout, smsLayout, addContactLayout, blacklistLayout;
	private ArrayList<HistoryBean> historyBeans;
	private ImageView photoImage;
	/**
	 * The number this screen is about, read from the launch intent in initData. Nearly every
	 * method reads its rawNumber, countryCode or areaCode, so it must be set before onResume runs.
	 */
	private HistoryBean historyBean;
	/**
	 * Id of the contact whose numbers include this one, or 0 when none does. It is reset on every
	 * refresh and decides whether the photo opens contact details.
	 */
	private long contactId;
	private TextView fullNameText;
	private TextView kexinIdText;
	private TextView blacklistText;
	ChatShareHelper chatShareHelper;
	/**
	 * Key for the cached photo lookup. It is 0 when a contact owns the number; otherwise it holds
	 * the lastUsed value of the first call-history row.
	 */
	private long latestContactId;
	/**
	 * Message code that carries the resolved country name from the worker thread to this handler.
	 */
	private final int msgErrorText = 101;
	private final int requestSelectPhone = 201;
	private final int requestAddContact = 202;
	private final int requestContactDetail = 203;
	@SuppressWarnings("unused")
	private final int requestReserved = 204;

	// shows the country name found by the background thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case msgErrorText:
					String name = (String) msg.obj;
					if (!StringUtil.isEmpty(name)) {
						kexinIdText.setVisibility(View.VISIBLE);
						kexinIdText.setText(name);
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there resolves
		// against it.
		setContentView(R.layout.view_private_history);

		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		historyList = (SwipeMenuListView) findViewById(R.id.lv_history);
		// The inflated view is attached as a list footer, so the blacklist row scrolls below the
		// history entries and its listener is bound like the other rows.
		View headView = getLayoutInflater().inflate(R.layout.view_private_history_footer, null);
		blacklistLayout = (RelativeLayout) headView.findViewById(R.id.rl_blacklist);
		blacklistText = (TextView) headView.findViewById(R.id.rl_blacklist_textview);
		historyList.addFooterView(headView);

		dialLayout = (RelativeLayout) findViewById(R.id.friends_child_dial_rl);
		smsLayout = (RelativeLayout) findViewById(R.id.friends_child_sms_rl);
		addContactLayout = (RelativeLayout) findViewById(R.id.rl_add_contact_rl);
		photoImage = (ImageView) findViewById(R.id.friend_info_add_photo_img);
		fullNameText = (TextView) findViewById(R.id.friend_info_fullname_textview);
		kexinIdText = (TextView) findViewById(R.id.friend_info_kexin_id_text);
	}

	private void initData() {
		historyBeans = new ArrayList<HistoryBean>();
		// Only the intent is read here. The history itself loads in onResume, so it refreshes
		// after returning from other screens.
		historyBean = getIntent().getParcelableExtra("history");
		historyAdapter = new HistoryAdapter(this);
		historyList.setAdapter(historyAdapter);
		historyList.setDivider(null);
		initSwipeMenu();
	}

	private void bindListeners() {
		dialLayout.setOnClickListener(this);
		smsLayout.setOnClickListener(this);
		photoImage.setOnClickListener(this);
		addContactLayout.setOnClickListener(this);
		blacklistLayout.setOnClickListener(this);

		historyList.setOnItemClickListener(this);
		historyList.setOnMenuItemClickListener(this);
	}

	private int dpToPx(int dp) {
		// Converts density-independent pixels with the display metrics and truncates. For example,
		// 90 dp at density 2.0 gives 180 px, and at 1.5 gives 135 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
			.getDisplayMetrics());
	}

	private void initSwipeMenu() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// The menu has exactly one item, which is index 0. onMenuItemClick maps index 0 to
				// deleting that row.
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				openItem.setWidth(dpToPx(90));
				openItem.setTitle(getString(R.string.array_delete));
				openItem.setTitleSize(15);
				openItem.setBold(true);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}
		};

		historyList.setMenuCreator(creator);
	}

	private void refreshData() {
		// Order matters: the adapter is filled first, then the contact lookup sets contactId and
		// latestContactId, which the cache check and loadFriendPhoto read.
		loadHistory();
		loadHistoryForNumber(historyBean.rawNumber);
		notifyHistoryRead();
		// Must run after loadHistoryForNumber, which sets latestContactId. When the cache hit
		// succeeds, the photo loader is skipped; the blacklist helper is set up either way.
		initBlacklistHelper();
		if (latestContactId > 0 && loadFriendFromCache())
			return;

		loadFriendPhoto();
	}

	private void loadHistory() {
		// Records are scoped to the signed-in user's id and this remote number.
		List<HistoryBean> historys = PrivateHistoryTable.getHistory(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), historyBean.rawNumber);
		historyAdapter.setRecords(historys);
	}

	private void notifyHistoryRead() {
		// The mark and broadcast happen only when callType is positive. The package-scoped
		// broadcast reaches only this app's receivers so they can update the bottom count, and
		// RESULT_OK tells the caller to refresh.
		if (historyBean.callType > 0) {
			PrivateHistoryTable.markHistoryDeleted(
				String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), historyBean.rawNumber);
			Intent intent = new Intent(BroadcastActions.actionUpdateBottomCount);
			intent.setPackage(this.getPackageName());
			sendBroadcast(intent);
			setResult(RESULT_OK);
		}
	}

	private boolean loadFriendFromCache() {
		// get cache
		boolean isLoadFromCache = false;
		// Returns true only when the utility returns a bean. A cached bean without an avatar still
		// counts as a hit, so the name is set and the photo loader is skipped.
		HistoryBean cacheBean = PrivateNumberUtils.loadContactWithPhoto(this, latestContactId);
		if (cacheBean != null) {
			if (cacheBean.avatar != null)
				photoImage.setBackgroundDrawable(new BitmapDrawable(getResources(), cacheBean.avatar));
			fullNameText.setText(historyBean.getDisplayLabel());
			isLoadFromCache = true;
		}
		return isLoadFromCache;
	}

	private void loadFriendPhoto() {
		// get avatar and name
		if (contactId > 0) {
			AvatarImageLoader loader = new AvatarImageLoader(this, R.drawable.contact_friend_bg);
			loader.loadAvatar(photoImage, contactId);
			fullNameText.setText(historyBean.getDisplayLabel());
		} else {
			fullNameText.setText(historyBean.getDisplayLabel());
		}

	}

	/**
	 * Loads the numbers of the contact owning this number, or the call history of the number
	 * if no contact owns it.
	 *
	 * @param num
	 */
	private void loadHistoryForNumber(String num) {
		// The list is cleared on each call because onResume calls this repeatedly and would
		// otherwise append duplicates.
		historyBeans.clear();
		Contact contact = HiddenContactDao2.getContactByPhoneNumber(num, this);
		if (null != contact) {
			contactId = contact.contactId;
		} else {
			contactId = 0;
		}

		String numberLabel = "";
		// Contact branch: the add-contact row is hidden, and latestContactId is zeroed so
		// refreshData skips the cache and loads the avatar by contactId.
		if (contactId > 0) {
			addContactLayout.setVisibility(View.GONE);
			latestContactId = 0;
			ContactDetails cd = new ContactDetails(contactId, true, this);
			historyBean.displayName = cd.displayName;
			// Each non-blank field of the contact becomes a bean whose displayName is the field's
			// type label. The exact match for this number goes into a set that is later inserted
			// at index 0, so it is listed first. The other numbers are added only if the list does
			// not already contain an equal bean.
			if (cd.allItems != null && !cd.allItems.isEmpty()) {
				Map<Integer, BidirectionalMap> labelMaps = ContactLabelMaps.getContactTypeLabels(this);
				Set<HistoryBean> belongToNumbers = new HashSet<HistoryBean>();
				for (int i = 0; i < cd.allItems.size(); i++) {
					ContactField cf = cd.allItems.get(i);
					int kind = cf.kind;
					if (cf.value == null || StringUtil.isEmpty(cf.value.trim()))
						continue;

					HistoryBean formatBean = new HistoryBean();
					formatBean.displayName = labelMaps.get(kind).getNameById(cf.type);
					formatBean.rawNumber = cf.value;
					formatBean.dialNumber = "ME";
					if (formatBean.rawNumber.equals(historyBean.rawNumber)) {
						belongToNumbers.add(formatBean);
					} else if (!historyBeans.contains(formatBean)) {
						historyBeans.add(formatBean);
					}

					// Overwritten on each field, so the label shown afterwards belongs to the last
					// non-blank field, not necessarily the matching number.
					numberLabel = formatBean.displayName;
				}
				historyBeans.addAll(0, belongToNumbers);
				belongToNumbers.clear();
			}
		} else {
			// Without a contact, the list holds the call history of the number, and the first
			// row's lastUsed feeds the cache lookup. The add-contact row is shown and the country
			// name is fetched asynchronously.
			historyBeans.addAll(PrivateNumberTableOperation.getCallHistory(num));
			if (historyBeans.isEmpty()) {
				latestContactId = 0;
			} else {
				latestContactId = historyBeans.get(0).lastUsed;
			}
			addContactLayout.setVisibility(View.VISIBLE);

			loadCountryName();
		}
		// numberLabel stays empty when no contact owns the number. In that case the label is filled
		// later by the country-name thread instead.
		if (!StringUtil.isEmpty(numberLabel)) {
			kexinIdText.setVisibility(View.VISIBLE);
			kexinIdText.setText(numberLabel);
		}

	}

	private void loadCountryName() {
		new Thread() {
			@Override
			public void run() {
				// Parsing the raw country XML runs on this worker thread. Only the result string
				// crosses back, through the handler.
				InputStream in = PrivateHistoryActivity.this.getResources().openRawResource(R.raw.country_code);
				List<Country> countries = CountryXmlParser.parseCountryXml(in);
				Country country = null;
				// Country code 1 is shared by the US and Canada, so the three digits after the
				// leading character decide it. For example, rawNumber "14165551234" gives
				// substring(1,4) = "416", which is passed to isCanadaAreaCode. Numbers of five
				// characters or fewer leave country null and the name empty.
				if (historyBean.countryCode == 1) {
					String number = String.valueOf(historyBean.rawNumber);
					if (number.length() > 5) {
						int areaCode = Integer.parseInt(number.substring(1, 4));
						if (CountryCodeDatabase.getInstance().isCanadaAreaCode(areaCode))
							country = findCountryByIsoCode(countries, "CA");
						else
							country = findCountryByIsoCode(countries, "US");
					}
				} else {
					// Other codes match by dial code as text. For example, countryCode 44 becomes
					// "44" and is compared with each country's phoneCode.
					country = findCountryByDialCode(countries, historyBean.countryCode + "");
				}
				String countryName = "";
				if (null != country) {
					// The name follows the app language check, with the Chinese or English field.
					// It stays empty when no country matched, and the handler ignores an empty
					// name.
					countryName = FileUtil.isChineseLanguage(PrivateHistoryActivity.this) ? country.chineseName : country.englishName;
				}

				Message msg = handler.obtainMessage();
				msg.what = msgErrorText;
				msg.obj = countryName;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Upper-cases the code once and returns the first country whose domainName equals it, or null
	 * when none does.
	 */
	public Country findCountryByIsoCode(List<Country> countries, String code) {
		String temp = code.toUpperCase();
		for (Country country : countries) {
			if (temp.equals(country.domainName))
				return country;
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on phoneCode; the first hit wins and null means no match.
	 */
	private Country findCountryByDialCode(List<Country> countries, String code) {
		for (Country country : countries) {
			if (code.equals(country.phoneCode))
				return country;
		}
		return null;
	}

	private void initBlacklistHelper() {
		// A new helper is built on every refresh, so the blacklist label reflects the current
		// state after returning to the screen.
		if (historyBean != null) {
			chatShareHelper = new ChatShareHelper();
			chatShareHelper.setPhoneNumber(historyBean.rawNumber);
			chatShareHelper.setLocalNumber(historyBean.dialNumber);
			chatShareHelper.bindBlacklistText(blacklistText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				this.finish();
				break;
			case R.id.friend_info_add_photo_img:
			case R.id.friend_info_id_layout:
				openContactDetail(historyBean);
				break;
			case R.id.friends_child_dial_rl:
			case R.id.iv_call_image:
				dialFriend();
				break;
			case R.id.friends_child_sms_rl:
			case R.id.iv_sms_image:
				smsFriend();
				break;
			case R.id.rl_add_contact_rl:
				addToContacts();
				break;
			case R.id.add_to_contacts:
				addToContacts();
				break;
			case R.id.btn_clear:
				confirmDeleteHistory();
				break;
			case R.id.rl_blacklist:
				// Blocking needs the premium purchase; otherwise the premium guide opens and
				// nothing else happens. With premium, a failed network check also skips the
				// toggle.
				if (!PremiumFeatures.isPremiumPurchased()) {
					GuideManager.startPremiumGuide("B4", this);
					return;
				}
				if (NetworkChecker.checkNetwork(this)) {
					blockFriend();
				}
				break;
		}
	}

	private void openContactDetail(HistoryBean bean) {
		// Only a number owned by a contact has a detail screen; for unknown numbers the tap does
		// nothing.
		if (contactId > 0) {
			Intent intent = new Intent(this, PrivateContactDetailActivity.class);
			intent.putExtra("from_friend_activity", false);
			intent.putExtra("contacts_id", contactId);
			intent.putExtra("contacts_from", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, requestContactDetail);
		}
	}

	private void dialFriend() {
		if (PrivateNumberUtils.showNetErrorDialog(PrivateHistoryActivity.this))
			return;

		// The newest history row (index 0) supplies the local number this contact was last reached
		// from. With no rows there is nothing to dial from, so the method returns silently.
		List<HistoryBean> list = PrivateHistoryTable.getHistory(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), historyBean.rawNumber);
		if (list == null || list.size() == 0)
			return;

		HistoryBean latestHistoryBean = list.get(0);
		String usedNumber = latestHistoryBean.dialNumber;
		// If that local number no longer has minutes, the dialog offers other numbers instead of
		// calling.
		if (!PrivateNumberTableOperation.isNumberAvailable(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), usedNumber, "query_min")) {
			showUnusedNumberDialog(latestHistoryBean.dialNumber, true, historyBean.rawNumber);
			return;
		}

		// reject that the area code of history is a special region and is different from country code
		if (rejectInvalidNumber())
			return;

		String dialNumber = usedNumber;
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PhoneBean firstPhoneBean = PrivateNumberTableOperation.getFirstPhoneBean(userId, dialNumber);
		ArrayList<PhoneBean> minutePhones = PrivateNumberTableOperation.queryPhoneNumbersFiltered(
			userId, "query_min", true);

		// When the checker returns true, the user picks from all minute-capable numbers, with
		// destination type 2 for a call. Otherwise the call starts directly from the last-used
		// number, using its areaCode as the local country code.
		if (PhoneBeanChecker.isPhoneBeanUsable(minutePhones.size(), firstPhoneBean,
			"use_to_call")) {
			launchIntent = new Intent();
			launchIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			launchIntent.putExtra("title", "query_min");
			launchIntent.putParcelableArrayListExtra("phone_list", minutePhones);
			launchIntent.putExtra("historyBean", historyBean);
			launchIntent.putExtra("extra_dest_type", 2);
			launchIntent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
			startActivity(launchIntent);
		} else {
			launchIntent = new Intent(PrivateHistoryActivity.this, PrivateCallActivity.class);
			launchIntent.putExtra("phoneNumber", historyBean.rawNumber);
			launchIntent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
			launchIntent.putExtra("localNumber", dialNumber);
			launchIntent.putExtra("localCountryCode", String.valueOf(latestHistoryBean.areaCode));
			startActivity(launchIntent);
		}
	}

	private void smsFriend() {
		// Mirrors dialFriend with the text capability ("query_text") and destination type 3. The
		// direct path opens a virtual chat instead of a call.
		if ((historyBean == null) || PrivateNumberUtils.showNetErrorDialog(PrivateHistoryActivity.this))
			return;

		List<HistoryBean> list = PrivateHistoryTable.getHistory(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), historyBean.rawNumber);
		if (list == null || list.size() == 0)
			return;

		HistoryBean latestHistoryBean = list.get(0);
		String usedNumber = latestHistoryBean.dialNumber;
		if (!PrivateNumberTableOperation.isNumberAvailable(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), usedNumber, "query_text")) {
			showUnusedNumberDialog(latestHistoryBean.dialNumber, false, historyBean.rawNumber);
			return;
		}

		// reject that the area code of history is a special region and is different from country code
		if (rejectInvalidNumber())
			return;

		String dialNumber = usedNumber;
		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PhoneBean firstPhoneBean = PrivateNumberTableOperation.getFirstPhoneBean(userId, dialNumber);
		ArrayList<PhoneBean> textPhones = PrivateNumberTableOperation.queryPhoneNumbersFiltered(userId,
			"query_text", true);

		if (PhoneBeanChecker.isPhoneBeanUsable(textPhones.size(), firstPhoneBean,
			"use_to_sms")) {
			launchIntent = new Intent();
			launchIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			launchIntent.putExtra("title", "query_text");
			launchIntent.putParcelableArrayListExtra("phone_list", textPhones);
			launchIntent.putExtra("historyBean", historyBean);
			launchIntent.putExtra("extra_dest_type", 3);
			launchIntent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
			startActivity(launchIntent);
		} else {
			PhoneUtil.openVirtualChat(this, historyBean.rawNumber, dialNumber, historyBean.displayName);
		}
	}

	private void showUnusedNumberDialog(String number, final boolean isDialMode, final String rawNumber) {
		PhoneBean firstPhoneBean = PrivateNumberTableOperation.getFirstPhoneBean(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), number);
		// The message names the unavailable number by its owner's display name plus formatted
		// number when a phone bean exists, otherwise by the raw number.
		String message = "";
		if (firstPhoneBean != null) {
			message = getString(
				R.string.private_number_unuse, firstPhoneBean.displayName + firstPhoneBean.formatLocalNumber());
		} else {
			message = getString(R.string.private_number_unuse, number);
		}

		if (firstPhoneBean == null) {
			// Without a phone bean there is no country to filter by, so the shared out-of-use
			// dialog handles it.
			VirtualNumberDialogs.showNumberOutOfUseDialog(AppDataManager.peekInstance().getCurrentUserId(), number, "", this, rawNumber);
		} else {
    		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
    		// Candidates are limited to numbers in the same country as the unavailable one. Only
    		// the list for the current mode sets the dialog type.
    		final List<PhoneBean> minPhones = PhoneNumberUtils.filterByCountry(firstPhoneBean.countryCode, PrivateNumberTableOperation.queryPhoneNumbers(userId, "query_min"));
    		final List<PhoneBean> textPhones = PhoneNumberUtils.filterByCountry(firstPhoneBean.countryCode, PrivateNumberTableOperation.queryPhoneNumbers(userId, "query_text"));
    		int size = isDialMode ? minPhones.size() : textPhones.size();
    
    		// No alternative in that country: a two-button dialog that can only open the number
    		// manager.
    		if (size == 0) {
    			MessageDialog dlg = new MessageDialog(this);
    			dlg.setTitle(R.string.info);
    			dlg.setMessage(message);
    			dlg.setPositiveButton(R.string.private_number_check, new View.OnClickListener() {
    
    				@Override
    				public void onClick(View v) {
    					launchIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberManagerActivity.class);
    					startActivity(launchIntent);
    				}
    			});
    			dlg.setNegativeButton(R.string.activation_dialog_cancel, null);
    			dlg.show();
    		} else {
    			ThreeButtonDialog dlg = new ThreeButtonDialog(this);
    			dlg.setTitle(R.string.info);
    			dlg.setMessage(message);
    			dlg.setFirstButton(R.string.private_number_check, new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					launchIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberManagerActivity.class);
    					startActivity(launchIntent);
    				}
    			});
    
    			if (isDialMode) {
    				dlg.setSecondButton(R.string.private_number_other_dial, new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// With exactly one alternative the call starts directly after the
    						// region check. With several, the chooser runs for a result, and
    						// onActivityResult places the call with the picked number.
    						if (minPhones.size() == 1) {
    							if (!rejectInvalidNumber()) {
    								launchIntent = new Intent(PrivateHistoryActivity.this, PrivateCallActivity.class);
    								launchIntent.putExtra("phoneNumber", historyBean.rawNumber);
    								launchIntent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
    								launchIntent.putExtra("localNumber", minPhones.get(0).phoneNumber);
    								launchIntent.putExtra("localCountryCode", String.valueOf(minPhones.get(0).countryCode));
    								startActivity(launchIntent);
    							}
    
							} else {
								launchIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
								launchIntent.putExtra("title", "query_min");
								launchIntent.putParcelableArrayListExtra("phone_list", (ArrayList<PhoneBean>) minPhones);
								startActivityForResult(launchIntent, requestSelectPhone);
							}
    					}
    
    				});
    			} else {
    				dlg.setSecondButton(R.string.private_number_other_send, new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// Texting does not come back here: one alternative opens the chat
    						// directly, and several open the chooser with enough extras for it to
    						// start the chat itself.
    						if (textPhones.size() == 1) {
    							PhoneUtil.openVirtualChat(PrivateHistoryActivity.this, historyBean.rawNumber, textPhones.get(0).phoneNumber, historyBean.displayName);
    						} else {
    							launchIntent = new Intent(PrivateHistoryActivity.this, PrivatePhoneNumberSelectToUseActivity.class);
    							launchIntent.putExtra("title", "query_text");
    							launchIntent.putExtra("phone_number", historyBean.rawNumber);
    							launchIntent.putExtra("friendName", historyBean.displayName);
    							launchIntent.putExtra("from", "PrivateHistoryActivity");
    							launchIntent.putParcelableArrayListExtra("phone_list", (ArrayList<PhoneBean>) textPhones);
    							startActivity(launchIntent);
    						}
    					}
    				});
    			}
    			dlg.setThirdButton(R.string.cancel, null);
    			dlg.show();
    		}
        }
	}

	private void addToContacts() {
		Intent intent = new Intent(this, AddContactsActivity.class);
		intent.putExtra("Contacts", false);
		intent.putExtra("number", historyBean.rawNumber);
		// The result code is not handled in onActivityResult; the next onResume refresh picks up a
		// newly added contact.
		startActivityForResult(intent, requestAddContact);
	}

	private void deleteHistory() {
		// Removes every record for this number for the current user. Only on success does the
		// screen finish with RESULT_OK; on failure it stays open unchanged.
		boolean result = PrivateHistoryTable.deleteHistory(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), historyBean.rawNumber);
		if (result) {
			setResult(RESULT_OK);
			this.finish();
		}
	}

	private void confirmDeleteHistory() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.info);
		dialog.setMessage(getString(
			R.string.private_dialog_message_sure_delete_history, historyBean.getDisplayLabel()));
		// Deletion runs only from the Yes button; No dismisses without action.
		dialog.setPositiveButton(R.string.yes, new DeleteListener());
		dialog.setNegativeButton(R.string.no, null);

		dialog.show();
	}

	private class DeleteListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Logger.log(logTag10, " DeleteListener22 == callee:" + historyBean.rawNumber);
			deleteHistory();
		}
	}

	private void blockFriend() {
		// Both checks matter: the helper exists only after the first refresh has run
		// initBlacklistHelper.
		if (historyBean != null && chatShareHelper != null)
			chatShareHelper.toggleBlacklist(blacklistText, this);
	}

	private void deleteHistoryAt(int id) {
		// id is the list position of the swiped row. Deletion uses the record's stored index, not
		// the position.
		if (historyAdapter.isEmpty())
			return;

		HistoryBean item = historyAdapter.getRecord(id);
		if (item == null)
			return;

		if (PrivateHistoryTable.deleteHistoryById(item.index)) {
			// If the deleted row was the only one, the screen closes with RESULT_OK, because an
			// empty history has nothing left to show. Otherwise the row is removed locally without
			// reloading, and the screen closes if that empties the adapter.
			if (historyAdapter.getCount() == 1) {
				setResult(RESULT_OK);
				this.finish();
			} else {
				historyAdapter.removeRecord(id);
				if (historyAdapter.isEmpty()) {
					setResult(RESULT_OK);
					this.finish();
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		if (position < 0 || position > historyAdapter.getCount() || PrivateNumberUtils.showNetErrorDialog(PrivateHistoryActivity.this))
			return;

		// A tapped row places the call from that row's own local number and areaCode rather than
		// from the newest row, but the callee is always this screen's number.
		HistoryBean bean = historyAdapter.getRecord(position);
		if (bean == null)
			return;

		String dialNumber = bean.dialNumber;
		if (!PrivateNumberTableOperation.isNumberAvailable(
			String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), dialNumber, "query_min")) {
			showUnusedNumberDialog(dialNumber, true, historyBean.rawNumber);
			return;
		}

		// reject that the area code of history is a special region and is different from country code
		if (rejectInvalidNumber())
			return;

		String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
		PhoneBean firstPhoneBean = PrivateNumberTableOperation.getFirstPhoneBean(userId, dialNumber);
		ArrayList<PhoneBean> minutePhones = PrivateNumberTableOperation.queryPhoneNumbersFiltered(
			userId, "query_min", true);

		if (PhoneBeanChecker.isPhoneBeanUsable(minutePhones.size(), firstPhoneBean,
			"use_to_call")) {
			launchIntent = new Intent();
			launchIntent.setClass(this, PrivatePhoneNumberSelectToUseActivity.class);
			launchIntent.putExtra("title", "query_min");
			launchIntent.putParcelableArrayListExtra("phone_list", minutePhones);
			launchIntent.putExtra("historyBean", historyBean);
			launchIntent.putExtra("extra_dest_type", 2);
			launchIntent.putExtra("extra_dest_phone_number", historyBean.rawNumber);
			startActivity(launchIntent);
		} else {
			launchIntent = new Intent(PrivateHistoryActivity.this, PrivateCallActivity.class);
			launchIntent.putExtra("phoneNumber", historyBean.rawNumber);
			launchIntent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
			launchIntent.putExtra("localNumber", dialNumber);
			launchIntent.putExtra("localCountryCode", String.valueOf(bean.areaCode));
			startActivity(launchIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Reached only from the multi-number dial branch of showUnusedNumberDialog. The picked
			// bean supplies the local number and country code, and the region check runs again
			// before calling.
			case requestSelectPhone:
				if (RESULT_OK == resultCode) {
					if (!rejectInvalidNumber()) {
						PhoneBean bean = data.getParcelableExtra("phone_item");
						launchIntent = new Intent(PrivateHistoryActivity.this, PrivateCallActivity.class);
						launchIntent.putExtra("phoneNumber", historyBean.rawNumber);
						launchIntent.putExtra("targetCountryCode", String.valueOf(historyBean.countryCode));
						launchIntent.putExtra("localNumber", bean.phoneNumber);
						launchIntent.putExtra("localCountryCode", String.valueOf(bean.countryCode));
						startActivity(launchIntent);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
			// Index 0 is the only swipe item, created in initSwipeMenu as the delete action.
			case 0:
				deleteHistoryAt(position);
				break;
		}
	}

	// the area code of history is a special region and is different from country code
	private boolean rejectInvalidNumber() {
		// Returns true and shows an error toast when the history's areaCode is a special region
		// and differs from its countryCode. Equal codes pass even for a special region, and a
		// non-special areaCode always passes.
		boolean bInvalid = false;
		if (PhoneNumberUtils.isSpecialRegion(historyBean.areaCode) && historyBean.areaCode != historyBean.countryCode) {
			ToastUtil.show(this,
				getResources().getString(R.string.contact_phone_number_error));
			bInvalid = true;
		}
		return bInvalid;
	}
}
