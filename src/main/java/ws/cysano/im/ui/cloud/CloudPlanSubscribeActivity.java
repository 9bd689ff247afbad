/*
 * Shows the cloud vault plans a user can buy, or the higher tiers they can move to from their
 * current plan, and starts the purchase flow for the tapped row. The caller's "productId" extra
 * selects the mode: an empty value lists all three plans, and a known plan lists only the tiers
 * above it. A row tap opens one of two purchase screens with request code 101. When that screen
 * returns RESULT_OK, this activity passes its extras back to its own caller and closes.
 */
package ws.cysano.im.ui.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Lists the cloud vault plans that can be subscribed to, or upgraded to from the current plan.
 */
public class CloudPlanSubscribeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Current plan of the user. It stays "" when the intent has no "productId" extra, which means
	 * "no plan yet". It is reused on item clicks to choose the target screen.
	 */
	private String productId = "";
	private PlanAdapter adapter;
	private ListView planList;
	private TextView titleView;
	private TextView subscribeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_cloud_plan_cubscribe);

		// Order matters: initData writes to titleView and subscribeView, so the views must be
		// bound first, and the item listener relies on the adapter that initData creates.
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.without_plan_top_title_tv);
		subscribeView = (TextView) findViewById(R.id.plan_subscribe_tv);
		planList = (ListView) findViewById(R.id.gv_package);
	}

	private void initData() {
		// A missing extra keeps the "" default, so StringUtil.isEmpty picks the new-plan branch
		// below.
		if (getIntent().getStringExtra("productId") != null) {
			productId = getIntent().getStringExtra("productId");
		}

		List<String> plans = new ArrayList<String>();
		if (StringUtil.isEmpty(productId)) {// NEW_PLAN
			plans.add("CM_AND_IAP_BASIC_VAULT");
			plans.add("CM_AND_IAP_PREMIUM_VAULT");
			plans.add("CM_AND_IAP_SUPER_VAULT");
		} else {// ALREADY_PLAN
			// In upgrade mode the header and button text change, and the list holds only higher
			// tiers.
			titleView.setText(R.string.Key_6230_upgrade_online_vault);
			subscribeView.setText(R.string.Key_6339_vault_upgrade);

			// Upgrade targets by current plan: BASIC and STANDARD both offer PREMIUM and SUPER,
			// and PREMIUM offers only SUPER. Any other non-empty id adds nothing, so the list is
			// shown with zero rows.
			if (productId.equals("CM_AND_IAP_BASIC_VAULT")) {
				plans.add("CM_AND_IAP_PREMIUM_VAULT");
				plans.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_STANDARD_VAULT")) {
				plans.add("CM_AND_IAP_PREMIUM_VAULT");
				plans.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_PREMIUM_VAULT")) {
				plans.add("CM_AND_IAP_SUPER_VAULT");
			} else if (productId.equals("CM_AND_IAP_SUPER_VAULT")) {
				// SUPER has nothing above it, so the screen closes. The return skips adapter
				// creation.
				finish();
				return; // no available package to upgrade
			}
		}

		adapter = new PlanAdapter(this, plans);
		planList.setAdapter(adapter);
	}

	private void initListeners() {
		planList.setOnItemClickListener(this);
	}

	/**
	 * Both branches send the same two extras and request code 101. Only the target activity
	 * differs, chosen by whether the user already has a plan.
	 */
	private void openSubscribePage(String productId, String cloud_upgrade_productId) {
		Intent intent = null;
		if (StringUtil.isEmpty(productId)) {// NEW_PLAN
			intent = new Intent(this, CloudPackageInfoActivity.class);
			intent.putExtra("productId", productId);
			intent.putExtra("cloud_upgrade_productId", cloud_upgrade_productId);
			this.startActivityForResult(intent, 101);
		} else { // ALREADY_PLAN
			intent = new Intent(this, CloudPackageRefillUpgradeNewActivity.class);
			intent.putExtra("productId", productId);
			intent.putExtra("cloud_upgrade_productId", cloud_upgrade_productId);
			this.startActivityForResult(intent, 101);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 101:
				// A successful purchase or upgrade is forwarded: the child's extras are copied
				// into a fresh intent, returned as RESULT_OK, and this screen finishes. Other
				// result codes leave this screen open.
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent();
					intent.putExtras(data);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The analytics event is sent after the default back handling has already begun finishing
		// the activity.
		AnalyticsReporter.sendEvent(CloudPlanSubscribeActivity.this, "Cloud Storage", "click_back_btn", "CloudPlanSubscribeActivity", 0L);
	}

	/**
	 * Renders one row per plan id from the list given by initData. Each row gets an icon, a name,
	 * a fixed expiry line and a price detail.
	 */
	class PlanAdapter extends BaseAdapter {
		private List<String> plans = new ArrayList<String>();
		LayoutInflater inflater;

		PlanAdapter(Context context, List<String> plans) {
			this.plans = plans;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return plans.size();
		}

		public String getPlan(int position) {
			return plans.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getPlan(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			PlanItemHolder holder;
			// Rows are reused: a new view is inflated only when none is recycled, and its child
			// views are cached in a PlanItemHolder tag.
			if (view == null) {
				holder = new PlanItemHolder();
				view = inflater.inflate(R.layout.view_backup_plan_item, null);

				holder.icon = (ImageView) view.findViewById(R.id.backup_plan_item_iv);
				holder.nameView = (TextView) view.findViewById(R.id.backup_plan_item_name_tv);
				holder.timeView = (TextView) view.findViewById(R.id.backup_plan_item_time_tv);
				holder.priceDetailView = (TextView) view.findViewById(R.id.backup_plan_item_price_detail_tv);

				holder.divider = (ImageView) view.findViewById(R.id.line);
				view.setTag(holder);
			} else {
				holder = (PlanItemHolder) view.getTag();
			}

			String plan = getPlan(position);
			// Every plan shows the same 365-day expiry, formatted into the Key_6334 string.
			int days = 365;
			holder.timeView.setText(getResources().getString(R.string.Key_6334_expiration_365, days));

			// Matching uses endsWith on the plan id. The price detail is the text before the first
			// comma of the tier's tag string, e.g. "a,b" shows "a".
			if (plan.endsWith("CM_AND_IAP_BASIC_VAULT")) {
				String[] strs = getResources().getString(R.string.cloud_package_basic_tag).split(",");
				holder.icon.setImageResource(R.drawable.cloud_icon_basic);
				holder.nameView.setText(R.string.Key_6609_product_1g_online_vault);
				holder.priceDetailView.setText(strs[0]);
			} else if (plan.endsWith("CM_AND_IAP_STANDARD_VAULT")) {
				String[] strs = getResources().getString(R.string.cloud_package_standard_tag).split(",");
				holder.icon.setImageResource(R.drawable.cloud_icon_standard);
				holder.nameView.setText(R.string.Key_6219_standard_plan);
				holder.priceDetailView.setText(strs[0]);
			} else if (plan.endsWith("CM_AND_IAP_PREMIUM_VAULT")) {
				String[] strs = getResources().getString(R.string.cloud_package_premium_tag).split(",");
				holder.icon.setImageResource(R.drawable.cloud_icon_premium);
				holder.nameView.setText(R.string.Key_6610_product_4g_online_vault);
				holder.priceDetailView.setText(strs[0]);
			} else if (plan.endsWith("CM_AND_IAP_SUPER_VAULT")) {
				String[] strs = getResources().getString(R.string.cloud_package_super_tag).split(",");
				holder.icon.setImageResource(R.drawable.cloud_icon_super);
				holder.nameView.setText(R.string.Key_6611_product_16g_online_vault);
				holder.priceDetailView.setText(strs[0]);
			}

			// The separator line is hidden on the last row only. It is set explicitly both ways
			// because recycled rows keep their old visibility.
			if (position == plans.size() - 1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	class PlanItemHolder {
		ImageView icon;
		TextView nameView;
		TextView timeView;
		TextView priceDetailView;

		ImageView divider;
	}

	@Override
	public void onClick(View v) {
		// Both header ids go through onBackPressed, so the back analytics event fires for them
		// too.
		switch (v.getId()) {
			case R.id.without_plan_top_layout_left:
			case R.id.without_plan_left_tv:
				this.onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The current productId and the tapped plan id are passed on together, e.g.
		// "CM_AND_IAP_BASIC_VAULT" and "CM_AND_IAP_SUPER_VAULT" for an upgrade from basic to
		// super.
		String cloud_upgrade_productId = adapter.getPlan(position);
		openSubscribePage(productId, cloud_upgrade_productId);
	}
}
