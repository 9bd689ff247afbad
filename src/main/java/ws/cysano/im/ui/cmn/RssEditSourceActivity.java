/*
 * Manages the RSS source list. Country-specific preset sources come first, followed by a separator
 * row and the user's own sources only when any exist. Presets are marked used when a subscribed
 * system source has the same URL. Only rows after the presets can be swiped and deleted, and
 * deleting removes them from both the list and the database. Adding a source opens
 * RssAddSourceActivity, and when it returns, the lists are rebuilt from the database and the
 * adapter is refreshed.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.ui.cmn.rss.RssEditSourceAdapter;
import ws.cysano.im.ui.cmn.rssmodel.NullRssSource;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.im.ui.cmn.rssparser.RssSourceParser;
import ws.cysano.im.ui.view.ClickAddRelativelayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.privatecall.R;

public class RssEditSourceActivity extends CmnBaseActivity implements
		View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener {

	private ClickRelativelayout backLayout = null;
	private TextView titleView = null;
	private ClickAddRelativelayout infoLayout = null;
	private SwipeMenuListView listView = null;
	/**
	 * Number of preset rows. Positions below it are presets: swipe is disabled there, and deletes
	 * are ignored.
	 */
	private int sourceCount = 0;
	private RssEditSourceAdapter adapter = null;

	/**
	 * mergedSources is the list object passed to the adapter. It is only cleared and refilled,
	 * never reassigned after initData.
	 */
	private List<RssSource> mergedSources = null;
	private List<RssSource> presetSources = null;
	private List<RssSource> subscribedSources = null;
	private List<RssSource> otherSources = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.cmn_rss_edit_source);
		listView = (SwipeMenuListView) this
				.findViewById(R.id.cmn_rss_edit_source_swipe_list);
		RelativeLayout topLayout = (RelativeLayout) this
				.findViewById(R.id.cmn_rss_edit_source_top_layout);
		backLayout = (ClickRelativelayout) topLayout
				.findViewById(R.id.cmn_rss_head_back_layout);
		Button btn = (Button) topLayout.findViewById(R.id.cmn_rss_head_back_btn);
		backLayout.setBtn(btn);

		titleView = (TextView) topLayout
				.findViewById(R.id.cmn_rss_head_title_textview);
		infoLayout = (ClickAddRelativelayout) topLayout
				.findViewById(R.id.cmn_rss_head_info_layout);
		btn = (Button) topLayout.findViewById(R.id.cmn_rss_head_info_img);
		infoLayout.setBtn(btn);

		titleView.setText(getString(R.string.cmn_rss_edit_source_title));
	}

	private void initData() {
		mergedSources = new ArrayList<>();
		presetSources = new ArrayList<>();
		subscribedSources = new ArrayList<>();
		otherSources = new ArrayList<>();

		// Presets are chosen by the device's country phone code: "86" keeps the "86" set, and any
		// other code falls back to "1".
		String area = "86".equals(PhoneUtil.getLocalCountry(this).phoneCode) ? "86" : "1";
		presetSources = RssSourceParser.loadRssSourcesByCountry(this, area);

		sourceCount = presetSources.size();
		reloadSources();
		DeleteClickListener deleteClickListener = new DeleteClickListener();
		adapter = new RssEditSourceAdapter(this, mergedSources,
				deleteClickListener, sourceCount);
		listView.setAdapter(adapter);

		initSwipeMenu();
	}

	private void reloadSources() {
		// subscribedSources and otherSources are replaced with fresh DAO lists. mergedSources is
		// emptied in place so the adapter's list stays the same object. presetSources is kept and
		// has its used flags recomputed.
		subscribedSources.clear();
		otherSources.clear();
		mergedSources.clear();
		subscribedSources = RssSourceDao.loadSystemRss(this);
		otherSources = RssSourceDao.loadNonSystemRss(this);
		mergeSources();
	}

	private void mergeSources() {
		// Each preset's used flag is reset to "0" first and becomes "1" on the first subscribed
		// source with an equal URL.
		for (RssSource preset : presetSources) {
			preset.used = "0";
			for(RssSource subscribed : subscribedSources){
				if(subscribed.url.equals(preset.url)){
					preset.used = "1";
					break;
				}
			}
		}

		mergedSources.addAll(presetSources);
		// A NullRssSource separator is inserted only when user sources exist, e.g. 5 presets and 2
		// user sources give 8 rows with the separator at index 5.
		if (otherSources.size() > 0) {
			mergedSources.add(new NullRssSource());
		}
		mergedSources.addAll(otherSources);
	}

	private void initListeners() {
		infoLayout.setOnClickListener(this);
		listView.setOnMenuItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmn_rss_head_back_btn:
			finish();
			break;
		case R.id.cmn_rss_head_info_img:
			Intent intent = new Intent(this, RssAddSourceActivity.class);
			// Request code 65282 is matched in onActivityResult to trigger the reload.
			startActivityForResult(intent, 65282);
			break;
		default:
			break;
		}
	}

	private void initSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());

				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));

				// The delete button is 90dp wide, converted to pixels for the current screen
				// density.
				deleteItem.setWidth(dpToPx(90));

				deleteItem.setTitle(getString(R.string.array_delete));
				deleteItem.setTitleSize(15);
				deleteItem.setBold(true);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setMenuCreator(creator);

		// Swiping is turned off for each preset position, so only later rows can reveal the delete
		// item.
		for (int i = 0; i < sourceCount; i++) {
			listView.setSwipeDisabled(i);
		}
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		if (sourceCount <= position) {
			// The row is removed from the shared list first, then from the database, then the
			// adapter is told to redraw.
			RssSource source = mergedSources.remove(position);
			RssSourceDao.deleteRss(source, this);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the per-row delete button by opening that row's swipe menu. The row position is read
	 * from the view tag stored under the button's id.
	 */
	public class DeleteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cmn_rss_edit_source_item_delete:
				int tag = (Integer) v
						.getTag(R.id.cmn_rss_edit_source_item_delete);
				listView.openSwipeMenu(tag);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 65282:
			// The reload runs for every result code, including a cancelled add.
			reloadSources();// Should reload all rss source.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}
