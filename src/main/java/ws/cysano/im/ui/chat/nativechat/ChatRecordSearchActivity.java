/*
 * Shows a chat group's record-search screen: a list of five fixed time ranges that, once the user
 * types a keyword, can be swapped for matching messages. The group arrives as a serialized extra,
 * and each tap opens ChatListViewActivity with the group's details plus either a past start time
 * or the search keyword and message id. Typed text runs a background SearchTask whose result
 * replaces the list adapter with the message search adapter. Clearing the text posts message 1 to
 * the handler, which puts the time-range adapter back. Tapping the search bar opens a separate
 * input screen for the same group.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class ChatRecordSearchActivity extends BaseActivity implements View.OnClickListener {

    Button backButton;
    LinearLayout searchBar;
    ListView resultList;
    TimeRangeAdapter adapter;
    ImageView clearIcon;
    private ProfileDetail accountInfo;
    private AppDataManager modelManager;
    /**
     * Built empty in initSearchAdapter and only attached to the list when a SearchTask finishes;
     * both open methods use it for type-10 groups, so it must exist before any row click.
     */
    private ChatSearchAdapter searchAdapter;
    private ChatGroup chatGroup;
    /**
     * Last text seen by the watcher; openChatListForMessage only adds search extras when this
     * holds a non-empty string.
     */
    private String searchText;

    /**
     * Message 1 rebuilds the time-range list on the main thread; postUpdate is the only sender in
     * this class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    refreshAdapter();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_record_search);

        modelManager = AppDataManager.getInstance(this);
        accountInfo = modelManager.getCurrentAccount();
        // Without a current account there is nothing to search for, so the screen closes before
        // any view or intent data is touched.
        if (null == accountInfo) {
            finish();
        } else {
            initViews();
            loadIntentData();
        }

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.chat_record_search_top_left_btn);
        backButton.setOnClickListener(this);
        resultList = (ListView) findViewById(R.id.chat_record_search_listview);
        searchBar = (LinearLayout) findViewById(R.id.chat_record_search_search_relativelayout);
        searchBar.setOnClickListener(this);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // The group is read under the key "cg" and is needed by every open method and by the
        // search task, so a missing extra leaves it null.
        chatGroup = (ChatGroup) intent.getSerializableExtra("cg");
        intent.getStringExtra("name");
        // The time-range rows are shown first; the search adapter is created afterwards, and one
        // click listener serves whichever adapter is attached.
        refreshAdapter();
        initSearchAdapter();
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != view) {
                    // Row kind is told apart by the root view's id: time-range rows use the
                    // fix-item layout, message rows come from the search adapter.
                    if (R.id.chat_record_fix_item_relativelayout == view.getId()) {
                        openChatListForRange(position);
                    } else if (R.id.message_item_layout == view.getId()) {
                        // The message row stores its message id as a Long tag keyed by the text
                        // view id; the cast unboxes it, so a row without that tag would fail here.
                        long searchCgmId = (Long) view
                                .getTag(R.id.messages_item_message_textView);
                        openChatListForMessage(searchCgmId);
                    }
                }
            }
        });
    }

    /**
     * A fresh adapter is created each time, which also replaces a search adapter that was showing.
     */
    private void refreshAdapter() {
        adapter = new TimeRangeAdapter(getTimeRangeLabels());
        resultList.setAdapter(adapter);
    }

    private void initSearchAdapter() {
        searchAdapter = new ChatSearchAdapter(this, new HashMap<>(),
                new ChatGroupMessageList(), accountInfo.groupId, handler,
                new ArrayList<>());
    }

    /**
     * Plain list adapter over the range labels; row position doubles as the index later given to
     * formatTimePoint.
     */
    class TimeRangeAdapter extends BaseAdapter {

        private List<String> timeRanges;

        public TimeRangeAdapter(List<String> timeRanges) {
            this.timeRanges = timeRanges;
        }

        @Override
        public int getCount() {
            return timeRanges.size();
        }

        @Override
        public Object getItem(int position) {
            return timeRanges.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows: only a new row is inflated and given a holder, so findViewById
            // runs once per row view.
            if (null == convertView) {
                convertView = LayoutInflater.from(ChatRecordSearchActivity.this).inflate(
                        R.layout.chat_record_search_fix_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.chat_search_fix_item_textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(timeRanges.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView label;
        }
    }

    /**
     * The order of these five labels must match the cases 0 to 4 in formatTimePoint, because the
     * clicked position is passed straight through.
     */
    private List<String> getTimeRangeLabels() {
        List<String> ranges = new ArrayList<String>();
        ranges.add(getResources().getString(R.string.Key_5520_1_day));
        ranges.add(getResources().getString(R.string.Key_5521_1_week));
        ranges.add(getResources().getString(R.string.Key_5522_1_month));
        ranges.add(getResources().getString(R.string.Key_5523_3_month));
        ranges.add(getResources().getString(R.string.Key_5524_1_year));
        return ranges;
    }

    /**
     * Produce a formatted time string corresponding to specific time range in the past.
     *
     * @param which
     *            one of the five range options. The first one is one day in the past,
     *            the second one is one week in the past, and so forth.
     * @return
     *         a formatted time string corresponding to specified range
     */
    private String formatTimePoint(int which) {

        // Starts from the current moment and steps back by the chosen range; an index outside 0 to
        // 4 leaves it at today.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        switch (which) {
            case 0:
                cal.add(Calendar.DATE, -1);
                break;

            case 1:
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                break;
            case 2:
                cal.add(Calendar.MONTH, -1);
                break;
            case 3:
                cal.add(Calendar.MONTH, -3);
                break;
            case 4:
                cal.add(Calendar.YEAR, -1);
                break;
        }
        // Clearing hour, minute and second moves the point to midnight of that day, so index 2
        // gives the date one month ago followed by 00:00:00.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        Date date = cal.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return format.format(date);
    }

    /**
     * Bundles the group fields plus the formatted start time and opens the chat list.
     */
    private void openChatListForRange(int timePointWhich) {
        Intent intent;
        intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            // If the owner id is not a number, the error is logged and no screen is opened.
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.log("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        bundle.putString("searchTimePoint", formatTimePoint(timePointWhich));
        // Type 10 groups also carry the owner id as a number and a contact name looked up through
        // the search adapter; the parse cannot fail here because it already succeeded above.
        if (10 == chatGroup.groupType) {
            bundle.putLong("myVirtualNumber", Long.parseLong(chatGroup.groupOwnerId));
            String contactVirtualNumberName = searchAdapter.getContactVirtualNumberName(chatGroup.groupId);
            bundle.putString("contactVirtualNumberName", contactVirtualNumberName);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same bundle as the range variant, but instead of a start time it carries the search keyword
     * and the message to jump to.
     */
    private void openChatListForMessage(long cgmId) {
        Intent intent;
        intent = new Intent(this, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", chatGroup.id);
        bundle.putString("groupId", chatGroup.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", chatGroup.groupName);
        bundle.putInt("groupType", chatGroup.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(chatGroup.groupOwnerId));
        } catch (NumberFormatException e) {
            Logger.log("ChatRecordSearchActivity", "NumberFormatException groupOwnerId = " + chatGroup.groupOwnerId);
            return;
        }
        bundle.putInt("lastLockLevel", chatGroup.lastLockLevel);
        bundle.putInt("lastLockTime", chatGroup.lastLockTime);
        // With an empty or absent keyword only the group fields are sent, and the message id is
        // dropped.
        if (null != searchText && !"".equals(searchText)) {
            bundle.putString("searchContent", searchText);
            bundle.putLong("searchCgmId", cgmId);
        }
        if (10 == chatGroup.groupType) {
            bundle.putLong("myVirtualNumber", Long.parseLong(chatGroup.groupOwnerId));
            String contactVirtualNumberName = searchAdapter.getContactVirtualNumberName(chatGroup.groupId);
            bundle.putString("contactVirtualNumberName", contactVirtualNumberName);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_record_search_top_left_btn: {
                this.finish();
                break;
            }
            // The search bar leads to a separate input screen and passes the same group under the
            // same "cg" key.
            case R.id.chat_record_search_search_relativelayout: {
                Intent intent = new Intent(this, ChatRecordInputSearchActivity.class);
                intent.putExtra("cg", chatGroup);
                startActivity(intent);
                break;
            }
        }
    }

    public void setClearVisible(boolean clearVisible) {
        if (clearVisible) {
            clearIcon.setVisibility(View.VISIBLE);
        } else {
            clearIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Skips sending when message 1 is already queued, so several quick clears cause only one list
     * rebuild.
     */
    private void postUpdate() {
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text starts a search and switches the adapter to search mode with the
            // keyword; empty text leaves search mode and restores the range list.
            searchText = s.toString();
            if (!"".equals(searchText)) {
                if (null != searchAdapter) {
                    new SearchTask().execute(searchText);
                    searchAdapter.setSearchMode(true);
                    searchAdapter.setKeyword(searchText);
                    setClearVisible(true);
                }
            } else {
                if (null != searchAdapter) {
                    searchAdapter.setSearchMode(false);
                    postUpdate();
                    setClearVisible(false);
                }
            }
        }
    };

    /**
     * Queries the group's stored messages off the main thread using the keyword passed to execute.
     */
    class SearchTask extends AsyncTaskBase<String, Void, List<ChatGroupMessageItem>> {

        @Override
        protected List<ChatGroupMessageItem> doInBackground(String... params) {
            List<ChatGroupMessageItem> searchResult = ChatGroupMessageTableOperation
                    .searchMessageInGroup(ChatRecordSearchActivity.this, params[0],
                            chatGroup.id);
            return searchResult;
        }

        @Override
        protected void onPostExecute(List<ChatGroupMessageItem> result) {
            // Attaching the search adapter here is what makes message rows appear in place of the
            // time ranges.
            resultList.setAdapter(searchAdapter);
            searchAdapter.setMessages(result);
            searchAdapter.notifyDataSetChanged();
        }
    }
}
