/*
 * Searches the messages of one chat group as the user types and opens the chat list either at a
 * picked time range or at a found message. Each non-empty text change starts a SearchMessagesTask
 * that queries the message table in the background and hands the results to ChatSearchAdapter.
 * Clearing the text resets the adapter through handler message 1. Without a current account the
 * screen closes at once. Both ways of opening a chat build the same bundle for
 * ChatListViewActivity, adding either a time point or the keyword and hit id.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessageItem;
import ws.cysano.im.model.messages.ChatGroupMessageList;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.albums.bitmapfun.AsyncTaskBase;
import ws.cysano.im.ui.chat.adapter.ChatSearchAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatRecordInputSearchActivity extends BaseActivity implements
		OnClickListener {

	EditText searchEditText;
	ImageView clearImageView;
	ListView resultListView;
	TextView cancelTextView;

	private String searchKeyword;
	private ChatSearchAdapter resultAdapter;

	private AppDataManager userManager;
	private ProfileDetail currentAccount;

	private ChatGroup chatGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chat_activity_search);

		userManager = AppDataManager.getInstance(this);
		currentAccount = userManager.getCurrentAccount();
		// Without a logged-in account the screen closes before any view is set up, so none of the
		// later setup runs.
		if (null == currentAccount) {
			finish();
			return;
		}

		initViews();
		// readIntentExtras builds the adapter from currentAccount.groupId and the list view, so it
		// needs the account check and initViews first.
		readIntentExtras();
	}

	private void initViews() {
		cancelTextView = (TextView) findViewById(R.id.messages_search_cancel_textview);
		cancelTextView.setOnClickListener(this);
		searchEditText = (EditText) findViewById(R.id.messages_search_edittext);
		searchEditText.addTextChangedListener(searchTextWatcher);
		clearImageView = (ImageView) findViewById(R.id.messages_search_remove_imageview);
		clearImageView.setOnClickListener(this);
		resultListView = (ListView) findViewById(R.id.chat_search_listview);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		chatGroup = (ChatGroup) intent
				.getSerializableExtra("cg");

		initResultAdapter();
		resultListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (null != view) {
					// Fixed header rows carry their list position through as the time-range index
					// used by formatSearchTimePoint.
					if (R.id.chat_search_fix_item_textView == view.getId()) {
						openChatAtPosition(position);
					} else if (R.id.message_item_layout == view.getId()) {
						// Message rows carry the found message id as a Long tag under
						// messages_item_message_textView; the cast unboxes it.
						long searchCgmId = (Long) view
								.getTag(R.id.messages_item_message_textView);
						openChatWithSearchHit(searchCgmId);
					}
				}
			}
		});
	}

	private void initResultAdapter() {
		// Starts with empty data, so the list shows only its header until a search returns.
		resultAdapter = new ChatSearchAdapter(this, new HashMap<>(),
				new ChatGroupMessageList(), currentAccount.groupId, handler,
				new ArrayList<>());
		resultAdapter.setHeaderEnabled(true);
		resultListView.setAdapter(resultAdapter);
	}

	/**
	 * Message 1 builds a fresh adapter and attaches it, which drops any earlier search results.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initResultAdapter();
				break;
			default:
				break;
			}
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher() {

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
			searchKeyword = s.toString();
			if (!"".equals(searchKeyword)) {
				if (resultAdapter != null) {
					new SearchMessagesTask().execute(searchKeyword);
					resultAdapter.setSearching(true);
					resultAdapter.setKeyword(searchKeyword);
					setClearVisible(true);
				}
			} else if (resultAdapter != null) {
				resultAdapter.setSearching(false);
				// The hasMessages check keeps repeated clears from queuing more than one reset.
				if (!handler.hasMessages(1)) {
					handler.sendEmptyMessage(1);
				}
				setClearVisible(false);
			}
		}
	};

	class SearchMessagesTask extends
			AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {

		@Override
		protected List<ChatGroupMessageItem> doInBackground(String... params) {
			// Runs off the main thread and filters by chatGroup.id, so chatGroup must already be
			// read from the intent.
			return ChatGroupMessageTableOperation.searchMessageInGroup(
					ChatRecordInputSearchActivity.this, params[0], chatGroup.id);
		}

		@Override
		protected void onPostExecute(List<ChatGroupMessageItem> result) {
			// Uses whatever adapter the field holds when the task finishes, so results land in the
			// latest adapter even if a reset replaced it meanwhile.
			resultListView.setAdapter(resultAdapter);
			resultAdapter.setMessages(result);
			resultAdapter.notifyDataSetChanged();
		}
	}

	private String formatSearchTimePoint(int position) {
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		// Position sets how far back to go: 0 one day, 1 one week, 2 one month, 3 three months, 4
		// one year; any other position keeps today. Position 1 gives the date seven days earlier
		// at 00:00:00.
		switch (position) {
		case 0:
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			break;
		case 1:
			calendar.add(Calendar.WEEK_OF_MONTH, -1);
			break;
		case 2:
			calendar.add(Calendar.MONTH, -1);
			break;
		case 3:
			calendar.add(Calendar.MONTH, -3);
			break;
		case 4:
			calendar.add(Calendar.YEAR, -1);
			break;
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date date = calendar.getTime();

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		return df.format(date);
	}

	/**
	 * Opens the chat list view starting at the picked time point
	 */
	private void openChatAtPosition(int position) {
		Intent intent = new Intent(this, ChatListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chatGroupId", chatGroup.id);
		bundle.putString("groupId",
				chatGroup.groupId);
		bundle.putBoolean("from", true);
		bundle.putString("groupName", chatGroup.groupName);
		bundle.putInt("groupType", chatGroup.groupType);
		// groupOwnerId is stored as a string; if it does not parse as a long, the chat is not
		// opened and only a log entry is written.
		try {
			bundle.putLong("groupOwnerId",
					Long.parseLong(chatGroup.groupOwnerId));
		} catch(NumberFormatException e) {
			Logger.log("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
			return;
		}		
		bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
		bundle.putInt("lastLockTime", chatGroup.lastLockTime);
		bundle.putString("searchTimePoint", formatSearchTimePoint(position));
		// Group type 10 also passes the owner id as myVirtualNumber and the contact name looked up
		// by groupId; this parse already succeeded above.
		if (10 == chatGroup.groupType) {
			bundle.putLong("myVirtualNumber",
					Long.parseLong(chatGroup.groupOwnerId));
			bundle.putString("contactVirtualNumberName",
					resultAdapter.getContactName(chatGroup.groupId));
		}
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With CLEAR_TOP, an instance of ChatListViewActivity already in the task is brought
		// forward and the activities above it are closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Opens the chat list view located at the found message
	 */
	private void openChatWithSearchHit(long searchCgmId) {
		Intent intent = new Intent(this, ChatListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chatGroupId", chatGroup.id);
		bundle.putString("groupId",
				chatGroup.groupId);
		bundle.putBoolean("from", true);
		bundle.putString("groupName", chatGroup.groupName);
		bundle.putInt("groupType", chatGroup.groupType);
		try {
			bundle.putLong("groupOwnerId",
					Long.parseLong(chatGroup.groupOwnerId));
		} catch(NumberFormatException e) {
			Logger.log("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
			return;
		}		
		bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
		bundle.putInt("lastLockTime", chatGroup.lastLockTime);
		// The keyword and hit id are only attached when a keyword is set; otherwise the chat opens
		// without a search position.
		if (null != searchKeyword && !"".equals(searchKeyword)) {
			bundle.putString("searchContent", searchKeyword);
			bundle.putLong("searchCgmId", searchCgmId);
		}
		if (10 == chatGroup.groupType) {
			bundle.putLong("myVirtualNumber",
					Long.parseLong(chatGroup.groupOwnerId));
			bundle.putString("contactVirtualNumberName",
					resultAdapter.getContactName(chatGroup.groupId));
		}
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messages_search_cancel_textview:
			KeyboardUtil.hideKeyboard(this);
			finish();
			break;
		case R.id.messages_search_remove_imageview:
			if (searchEditText != null) {
				// Setting empty text fires afterTextChanged with "", which resets the results and
				// hides the clear icon.
				searchEditText.setText("");
			}
		default:
			break;
		}
	}

	public void setClearVisible(boolean visible) {
		if (visible) {
			clearImageView.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden icon takes no layout space.
			clearImageView.setVisibility(View.GONE);
		}
	}
}
