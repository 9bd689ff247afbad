/*
 * Lists preset password templates for the category given by the intent extra parentId. Each name
 * comes from that category's resource array and is paired by index with an icon name from a
 * Chinese or English table, picked by the device language code. Tapping a template opens the
 * detail screen in edit mode with a new item; a RESULT_OK from it is passed back with its data,
 * and this screen finishes whatever the result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.ui.passwordmanager.adapter.PasswordItemAdapter;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

/**
 * @ClassName PasswordSelectActivity
 * @Description 密码本-列表界面
 */
public class PasswordSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView;

	private PasswordItemAdapter adapter;

	/**
	 * Icon names keyed by parentId 2 to 7. Entry i pairs with the i-th name of that parentId's
	 * resource array, so each array here must be at least as long as its name array.
	 */
	private static HashMap<Integer, String[]> chineseIconNames = new HashMap<Integer, String[]>();

	static {
		chineseIconNames.put(2, new String[]{"password_icon_zhengjiancustom", "password_icon_id",
				"password_icon_driver_license", "password_icon_passport",
				"password_icon_social", "password_icon_greencard",
				"password_icon_insurance", "password_icon_membership"});

		chineseIconNames.put(3, new String[]{"password_icon_qianbaocustom", "password_icon_credit",
				"password_icon_debit", "password_icon_bankaccount",
				"password_icon_securities", "password_icon_paypal",
				"password_icon_alipay", "password_icon_reward"});

		chineseIconNames.put(4, new String[]{"password_icon_zidingyi", "password_icon_baidu",
				"password_icon_souhu", "password_icon_wangyi",
				"password_icon_sina", "password_icon_tianya",
				"password_icon_renren", "password_iocn_youku",
				"password_iocn_aiqiyi", "password_icon_taobao",
				"password_icon_jingdong", "password_icon_yixun",
				"password_icon_suning", "password_icon_meituan",
				"password_icon_12306", "passwrod_icon_xiecheng",
				"password_icon_yilong", "password_icon_qunaer",
				"password_icon_dazhong"});

		chineseIconNames.put(5, new String[]{"password_icon_zhanghaocustom", "password_icon_qq",
				"password_icon_weixing", "password_icon_skype",
				"password_icon_itunes", "password_icon_dropbox",
				"password_icon_computer", "password_icon_server",
				"password_icon_internet", "password_icon_wireless",
				"password_icon_game"});

		chineseIconNames.put(6, new String[]{"password_icon_ypuxiang_custom", "password_icon_qqmail",
				"password_icon_163mail", "password_icon_126",
				"password_icon_ypuxiang_corporate"});

		chineseIconNames.put(7, new String[]{"password_icon_qitacustom", "password_icon_safety",
				"password_icon_calling", "password_icon_software"});
	}

	/**
	 * Same keys as the Chinese table; only some site, account and email entries differ.
	 */
	private static HashMap<Integer, String[]> englishIconNames = new HashMap<Integer, String[]>();

	static {
		englishIconNames.put(2, new String[]{"password_icon_zhengjiancustom", "password_icon_id",
				"password_icon_driver_license", "password_icon_passport",
				"password_icon_social", "password_icon_greencard",
				"password_icon_insurance", "password_icon_membership"});

		englishIconNames.put(3, new String[]{"password_icon_qianbaocustom", "password_icon_credit",
				"password_icon_debit", "password_icon_bankaccount",
				"password_icon_securities", "password_icon_paypal",
				"password_icon_alipay", "password_icon_reward"});

		englishIconNames.put(4, new String[]{"password_icon_zidingyi", "password_icon_facebook",
				"password_icon_twitter", "password_icon_google",
				"password_icon_yahoo", "password_icon_linkedin",
				"password_icon_pinterest", "password_icon_netflix",
				"password_icon_youtube", "password_icon_instagram",
				"password_icon_flickr", "password_icon_amazon",
				"password_icon_ebay", "password_icon_groupon",
				"password_icon_craigslist", "password_icon_priceline",
				"password_icon_expedia", "password_icon_yelp"});

		englishIconNames.put(5, new String[]{"password_icon_zhanghaocustom", "password_icon_whatsapp",
				"password_icon_line", "password_icon_skype",
				"password_icon_itunes", "password_icon_dropbox",
				"password_icon_computer", "password_icon_server",
				"password_icon_internet", "password_icon_wireless",
				"password_icon_game"});

		englishIconNames.put(6, new String[]{"password_icon_ypuxiang_custom", "password_icon_gmail",
				"password_icon_hotmail", "password_icon_hyahoomail",
				"password_icon_ypuxiang_corporate"});

		englishIconNames.put(7, new String[]{"password_icon_qitacustom", "password_icon_safety",
				"password_icon_calling", "password_icon_software"});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password_select);

		findViews();
		initAdapter();
		initListener();
	}

	private void findViews() {
		listView = (ListView) findViewById(R.id.lv_select);
	}

	private void initAdapter() {
		adapter = new PasswordItemAdapter(this);
		listView.setAdapter(adapter);

		loadItems();
	}

	private void initListener() {
		listView.setOnItemClickListener(this);
	}

	private void loadItems() {
		Logger.log("PasswordSelectActivity", " onActivityResult == parentId : " + getIntent().getIntExtra("parentId", 2) + " id:" + getIntent().getIntExtra("id", 2));
		String[] names = null;
		// parentId defaults to 2; a value outside 2 to 7 leaves names null and the list empty.
		switch (getIntent().getIntExtra("parentId", 2)) {
			case 2:
				names = getResources().getStringArray(R.array.password_idcard);
				break;
			case 3:
				names = getResources().getStringArray(R.array.password_wallet);
				break;
			case 4:
				names = getResources().getStringArray(R.array.password_website);
				break;
			case 5:
				names = getResources().getStringArray(R.array.password_account);
				break;
			case 6:
				names = getResources().getStringArray(R.array.password_email);
				break;
			case 7:
				names = getResources().getStringArray(R.array.password_other);
				break;
		}

		if (names != null) {
			// The Chinese table is used only when the language code is exactly "zh".
			String[] icons = "zh".equals(PrivateNumberUtils.getLanguageCode()) ?
					chineseIconNames.get(getIntent().getIntExtra("parentId", 7)) :
					englishIconNames.get(getIntent().getIntExtra("parentId", 7));
			ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
			for (int i = 0; i < names.length; i++) {
				PasswordItem item = new PasswordItem();
				// Each name has the form title@content. Example: "A@B" gives title A and content
				// B; without '@' the content stays null.
				String[] arrays = names[i].split("@");
				item.title = arrays[0];
				item.iconName = icons[i];
				if (arrays.length > 1) {
					item.content = arrays[1];
				}
				items.add(item);
			}

			adapter.setItems(items);
		}
	}

	@Override
	public void onClick(View v) {
		// The cancel button closes the screen.
		switch (v.getId()) {
			case R.id.btn_cancel:
				finish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PasswordDetalisActivity.class);

		PasswordItem item = adapter.getPasswordItem(position);
		// For the first row, a content part replaces the title and is then cleared.
		if (position == 0 && item.content != null) {
			item.title = item.content;
			item.content = null;
		}

		// A passwordId of -1 with isEdit true opens the detail screen for a new entry; the
		// category comes from the extra "id", defaulting to 1.
		item.passwordId = -1;
		item.version = R.array.password_idcard_other_default;
		item.category = getIntent().getIntExtra("id", 1);
		intent.putExtra("item", item);
		intent.putExtra("isEdit", true);
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is forwarded, along with its data; the screen finishes in every case.
		if (Activity.RESULT_OK == resultCode) {
			setResult(resultCode, data);
		}
		finish();
	}
}
