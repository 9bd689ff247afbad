/*
 * Shows the members of one circle, loaded from the local database, as a list grouped under letter
 * headers, with a search box above it and a swipe-to-delete menu. onCreate builds the views, loads
 * data, wires listeners and registers a broadcast receiver, in that order. A delete sends an
 * UpdateGroupUsers request and stores the member's id in pendingDeleteId. The reply comes back
 * through the Jucore callback to the handler, which then moves messages, reloads the list and may
 * close the screen. Typing in the search box filters the same members list on a background
 * AsyncTask.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.group.adapter.DeleteMemberAdapter;
import ws.cysano.im.ui.group.helper.NameComparator;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class GroupAddDeleteMemberActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {
	private AppDataManager appDataManager;
	public final String tag = "GroupDeleteMemberActivity";
	private Circle circle;
	private SwipeMenuListView memberListView;
	private TextView titleView;
	private Button backButton;
	private Button addButton;
	private RelativeLayout addLayout;
	private TextView emptyView;
	private View headerView;
	private LoadingDialog loadingDialog;
	/**
	 * Request code for GroupAddMemberActivity; onActivityResult matches it as the literal case 4
	 * to reload the list.
	 */
	private final int requestCode = 4;
	private DeleteMemberAdapter memberAdapter;
	private ArrayList<GroupProfile> members;
	private long circleId;
	private Jucore jucore;
	private IClientInstanceBase clientInstance;
	private MyClientInstCallback clientCallback;
	/**
	 * Id of the member whose removal is in flight; the handler reads it when the reply arrives and
	 * then resets it to 0.
	 */
	private long pendingDeleteId;

	private QuickAlphabeticBar alphaBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initData and setListeners, because both use the list view,
		// alphabet bar and search field it looks up.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_delete_member);
		initViews();
		initData();
		setListeners();
		registerSearchReceiver();
	}

	/**
	 * Receives results forwarded by clientCallback, which is only registered between onResume and
	 * onPause, so replies that arrive while paused are not handled here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				Bundle bundle = msg.getData();
				long groupId = bundle.getLong("circleId");
				// Replies for other circles are ignored, so the progress dialog stays up until the
				// matching circle's reply or a timeout.
				if (groupId == circle.circleId) {
					// pendingDeleteId must still hold the removed member here, so it is cleared
					// only after the transfer.
					circleManager.transferMessages(circle.circleId, pendingDeleteId);
					pendingDeleteId = 0;
					refreshMembers();
					hideProgress();
					// members holds header rows as well, so it is empty only when the reload found
					// no members at all; the screen then closes with RESULT_OK.
					if(members.size() == 0){
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
			case 16:
				// request timed out
				hideProgress();
				MessageDialog dialog = new MessageDialog(GroupAddDeleteMemberActivity.this);
				dialog.setTitle(R.string.timeout_title);
				dialog.setMessage(R.string.timeout_content);
				dialog.setPositiveButton(R.string.ok, null);
				dialog.show();
				break;
			default:
				break;
			}
		};
	};

	private void initViews() {
		titleView = (TextView) findViewById(R.id.group_delete_member_title_textview);
		backButton = (Button) findViewById(R.id.group_delete_member_back_button);
		addButton = (Button) findViewById(R.id.group_delete_member_add_btn);
		addLayout = (RelativeLayout) findViewById(R.id.group_delete_member_add_btn_relativelayout);
		memberListView = (SwipeMenuListView) findViewById(R.id.group_delete_member_listView);
		emptyView = (TextView) findViewById(R.id.group_delete_member_nomember);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		alphaBar = (QuickAlphabeticBar) findViewById(R.id.quickAlphabeticBar1);
		// search
		headerView = this.getLayoutInflater().inflate(R.layout.dial_contact_friend_head_search, null);
		searchEdit = (EditText) headerView.findViewById(R.id.contacts_search_edittext);
		cancelButton = (ImageView) headerView.findViewById(R.id.contacts_search_cancel_btn);
		cancelButton.setOnClickListener(this);

		memberListView.addHeaderView(headerView);

		hintLayout = (LinearLayout) headerView.findViewById(R.id.search_middle_hint_ll);
		searchIcon = (ImageView) headerView.findViewById(R.id.messages_search_imageview);

		searchEdit.setHint("");

		// Gaining focus shows the real hint and the icon and hides the centred hint layout; losing
		// focus shows that layout again but leaves the icon visible.
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchEdit.setHint(getResources().getString(R.string.friends_search_hint));
					hintLayout.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
				} else {
					hintLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private FriendList friendManager;
	private FriendListCache circleManager;

	private void initData() {
		appDataManager = AppDataManager.getInstance(this);
		friendManager = appDataManager.getFriends();
		circleManager = appDataManager.getFriendIndex();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		members = new ArrayList<GroupProfile>();

		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing, and refreshMembers then looks up that id.
		circleId = intent.getLongExtra("circleId", 0);
		memberAdapter = new DeleteMemberAdapter(this, alphaBar, this);

		memberListView.setDivider(null);
		memberListView.setAdapter(memberAdapter);

		refreshMembers();
		initAlphaBar();
		configureSwipeMenu();
	}

	private void initAlphaBar() {
		alphaBar.bindActivity(this);
		alphaBar.setListView(memberListView);
		// Passes the bar's current height, which may still be 0 if layout has not run yet at this
		// point in onCreate.
		alphaBar.setHight(alphaBar.getHeight());
		alphaBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns null for a null or empty map, so callers must check; otherwise it copies the entries
	 * into a TreeMap ordered by NameComparator.
	 */
	private Map<String, ArrayList<GroupProfile>> sortByLetter(Map<String, ArrayList<GroupProfile>> unsortedMap) {
		Map<String, ArrayList<GroupProfile>> result = null;
		if (unsortedMap != null && !unsortedMap.isEmpty()) {
			result = new TreeMap<String, ArrayList<GroupProfile>>(new NameComparator());
			result.putAll(unsortedMap);
		}
		return result;
	}

	/**
	 * Rebuilds the list from the database as sections, each a header row followed by its members,
	 * and hands it to the adapter.
	 */
	private void refreshMembers() {
		// get from DB
		circle = circleManager.findById(circleId);
		// The title switches to new_circle_member whenever the circle's memberCount differs from
		// the current user's id; configureSwipeMenu enables deletion on the opposite outcome of
		// the same comparison.
		if(circle != null && circle.memberCount!=appDataManager.getOrCreateUserSettings().userId){
			titleView.setText(R.string.new_circle_member);
		}
		ArrayList<GroupProfile> temp = CircleMemberDao.getMembersByCId(circleId, this);
		// With no circle or no rows, only the empty view is shown, and members and the adapter
		// keep their previous contents.
		if (circle == null || temp == null) {
			memberListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			Map<String, ArrayList<GroupProfile>> tempMap = new TreeMap<String, ArrayList<GroupProfile>>();
			for (GroupProfile groupProfile : temp) {
				// Each member's section key is the first character of the converted name if it is
				// an ASCII letter, else "#". For example, a converted name "Bob" gives "B", while
				// one starting with "7" or an empty one gives "#".
				String firstLetter = StringConvertUtil.getConvertedText(groupProfile.name);
				if (StringUtil.isEmpty(firstLetter)) {
					groupProfile.indexKey = "#";
				} else {
					char temp1 = firstLetter.charAt(0);
					if ((temp1 >= 'A' && temp1 <= 'Z') || (temp1 >= 'a' && temp1 <= 'z')) {
						groupProfile.indexKey = String.valueOf(temp1);
					} else {
						groupProfile.indexKey = "#";
					}
				}

				if (tempMap.containsKey(groupProfile.indexKey)) {
					ArrayList<GroupProfile> tl = tempMap.get(groupProfile.indexKey);
					tl.add(groupProfile);
				} else {
					ArrayList<GroupProfile> tl = new ArrayList<GroupProfile>();
					tl.add(groupProfile);
					tempMap.put(groupProfile.indexKey, tl);
				}
			}
			tempMap = sortByLetter(tempMap);
			ArrayList<GroupProfile> sl = new ArrayList<GroupProfile>();

			if (null != tempMap && tempMap.size() > 0) {
				for (Map.Entry<String, ArrayList<GroupProfile>> entry : tempMap.entrySet()) {
					// A placeholder with only header set marks the start of a section; onItemClick
					// and filterMembers skip any row whose header is non-empty.
					GroupProfile tempGP = new GroupProfile();
					tempGP.header = entry.getKey();
					sl.add(tempGP);
					sl.addAll(entry.getValue());
				}
			}
			members.clear();
			members.addAll(sl);

			memberAdapter.setListView(memberListView);
			memberAdapter.setMembers(members);
		}
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		memberListView.setOnMenuItemClickListener(this);
		searchEdit.addTextChangedListener(textWatcher);
		// Clearing focus on a touch scroll takes focus off the search field, which makes its focus
		// listener show the hint layout again.
		memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					View currentFocusView = getCurrentFocus();
					if (currentFocusView != null) {
						currentFocusView.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private EditText searchEdit;
	private LinearLayout hintLayout;
	private ImageView cancelButton;
	private ImageView searchIcon;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.actionUpdateGroup.equals(action)) {
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is attached to the callback before the callback is registered with Jucore,
		// so no reply arrives without a handler.
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the callback while the screen is paused; a delete reply that arrives then
		// does not reach the handler.
		jucore.unRegistInstCallback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerSearchReceiver in onCreate; receiver is assigned when the field is
		// set up, so the check always passes.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void registerSearchReceiver() {
		IntentFilter filter = new IntentFilter(BroadcastActions.actionUpdateGroup);
		registerReceiver(receiver, filter);

	}

	private void configureSwipeMenu() {
		
		// Only under this condition does the adapter enter delete mode and the list get a swipe
		// menu. Otherwise the add row is hidden and no menu creator is set, so rows cannot be
		// swiped.
		if(circle != null && circle.memberCount == appDataManager.getOrCreateUserSettings().userId){
			memberAdapter.setDeleteMode(true);
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
					// set item width
					deleteItem.setWidth(dpToPx(90));
					deleteItem.setTitle(getString(R.string.array_delete));
					deleteItem.setTitleSize(15);
					deleteItem.setBold(true);
					deleteItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(deleteItem);
				}
			};
			memberListView.setMenuCreator(creator);
		}else{
			addLayout.setVisibility(View.GONE);
			memberAdapter.setDeleteMode(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 4:
			// Reloads whatever the result code is, so members added in GroupAddMemberActivity
			// appear on return.
			refreshMembers();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_delete_member_back_button:
			onBackPressed();
			break;
		case R.id.group_delete_member_add_btn:
		case R.id.group_delete_member_add_btn_relativelayout:
			Intent intent = new Intent(this, GroupAddMemberActivity.class);
			intent.putExtra("circleId", circle.circleId);
			startActivityForResult(intent, requestCode);
			break;
		case R.id.delete_button:
			try {
				// The button's tag holds the adapter position; the header count is added because
				// the swipe list counts the search header as position 0.
				int position = (Integer) v.getTag();
				memberListView.openSwipeMenu(position + memberListView.getHeaderViewsCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Always reports RESULT_OK with an empty intent, so the caller cannot tell from the result
		// whether anything changed.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the search header are ignored, and section header rows are skipped by the check
		// that follows.
		if (position < memberListView.getHeaderViewsCount()) {
			return;
		}
		GroupProfile groupProfile = (GroupProfile) parent.getItemAtPosition(position);
		if (StringUtil.isEmpty(groupProfile.header)) {
			long kexinId = groupProfile.kexinId;
			// A member who is also a known friend opens the friend details screen; anyone else
			// opens the group member info screen.
			Friend f = AppDataManager.peekInstance().getFriends().getFriendById(Long.valueOf(kexinId));
			if (f != null) {
				Intent intent = new Intent(this, FriendDetailsActivity.class);
				intent.putExtra("friendUserId", f.userId);
				startActivity(intent);
			} else {
				openMemberInfo(groupProfile);
			}
		}

	}

	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			showProgress();
			// Only the first swipe item, index 0, is handled, and it is the delete item built in
			// configureSwipeMenu.
			deleteMember(((GroupProfile) memberAdapter.getItem(position)).userId);
			break;
		}
	}

	/**
	 * Sends a single-member removal with an empty add list and a count of 1. The result arrives
	 * later through the handler, as a circleId message or a timeout.
	 */
	private void deleteMember(long userId) {
		pendingDeleteId = userId;
		Vector<GroupContact> adds = new Vector<GroupContact>();
		long[] delArraay = { userId };
		loadingDialog.show();
		clientInstance.UpdateGroupUsers(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), circle.circleId, adds, delArraay, delArraay.length);

	}

	private void openMemberInfo(GroupProfile details) {
		if (details != null) {
			Intent intent = new Intent(this, GroupMemberInfoActivity.class);
			intent.putExtra("circleID", circleId);
			intent.putExtra("userId", details.userId);
			intent.putExtra("kexinID", details.kexinId);
			intent.putExtra("name", details.name);
			startActivity(intent);
		}
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void showProgress() {
		// The isShowing and isFinishing checks keep a repeated show, or a show on a closing
		// activity, from being attempted.
		if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
			loadingDialog.show();
		}
	}

	private void hideProgress() {
		if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String filterText = editable.toString();
			search(filterText);
		}
	};

	private void search(String filterText) {
		// Empty text restores the full sectioned list directly; other text is filtered off the
		// main thread.
		if (StringUtil.isEmpty(filterText)) {
			memberAdapter.setMembersAndIndex(members, alphaBar);
		} else {
			new SearchTask().execute(new String[] { filterText });
		}
	}

	/**
	 * Collects matching non-header members into rows and returns how many were added; header rows
	 * are dropped, so search results have no sections.
	 */
	private int filterMembers(ArrayList<GroupProfile> rows, String key) {
		int resultCount = 0;
		ArrayList<GroupProfile> preResult = new ArrayList<GroupProfile>();
		String filter = key.toUpperCase();
		// The filter is upper-cased. indexKey and name are upper-cased too and matched by
		// contains, so the match ignores case.
		if (filter != null && !filter.equals("")) {
			ArrayList<GroupProfile> condidateList = new ArrayList<GroupProfile>();
			for (GroupProfile f1 : members) {
				// filter out header.
				if (f1 != null && StringUtil.isEmpty(f1.header) && f1 != null) {
					if (StringUtil.isEmpty(f1.indexKey)) {
						f1.indexKey = StringConvertUtil.getConvertedText(f1.name);
					}
					// The first pass keeps members whose indexKey or name contains the filter; the
					// rest become candidates for the initials match below.
					if (f1.indexKey.toUpperCase().contains(filter) || f1.name.toUpperCase().contains(filter)) {
						preResult.add(f1);
					} else {
						condidateList.add(f1);
					}
				}
			}

			// match the filter against the initials of the converted name parts
			for (GroupProfile temp : condidateList) {
				// The candidate matches if each filter character equals the first letter of the
				// space-separated word at the same position. For example, an indexKey of "ZHANG
				// SAN" matches the filter "ZS", but a one-word key cannot match a two-letter
				// filter.
				String[] parts = temp.indexKey.split(" ");
				if (parts.length >= filter.length()) {
					boolean match = true;
					for (int i = 0; i < filter.length(); i++) {
						if (filter.charAt(i) != parts[i].charAt(0)) {
							match = false;
							break;
						}
					}
					if (match) {
						preResult.add(temp);
					}
				}
			}
		}

		// Contains-matches come first, followed by initials-matches, in the order they were found.
		for (GroupProfile f2 : preResult) {
			if (f2 != null) {
				resultCount++;
				rows.add(f2);
			}
		}

		return resultCount;
	}

	/**
	 * Raw AsyncTask: the filter text goes in as a String array, and doInBackground reads the
	 * shared members list while onPostExecute updates the adapter on the main thread.
	 */
	class SearchTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return filter((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishResults((ArrayList<GroupProfile>) result);
		}

		protected ArrayList<GroupProfile> filter(String... params) {
			ArrayList<GroupProfile> rows = new ArrayList<GroupProfile>();

			String filterText = params[0];
			if (filterText == null || filterText.equals("")) {
				// return all
				rows.addAll(members);
			} else {
				// The count that filterMembers returns is not used here; only rows is passed on.
				filterMembers(rows, filterText);
			}
			return rows;
		}

		protected void publishResults(ArrayList<GroupProfile> rows) {
			memberAdapter.setMembersAndIndex(rows, alphaBar);
		}
	}

}
