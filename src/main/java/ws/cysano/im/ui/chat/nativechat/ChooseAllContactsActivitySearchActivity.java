/*
 * Search screen over the list that ChooseAllContactsActivity built. It reads that shared static
 * list, and on each edit of the search box it starts a background task. The task collects matching
 * friends first, then asks ContactSearchFilter for the other matches. The results and both match
 * counts go to a ChooseFriendAdapter in search mode. Blank text swaps in an empty adapter, and
 * with no current account the screen finishes before any views are set up.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.chat.adapter.ChooseFriendAdapter;
import ws.cysano.im.ui.chat.date.ContactSearchFilter;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity.ContactItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ChooseAllContactsActivitySearchActivity extends BaseActivity implements View.OnClickListener {

    private AppDataManager appSession;
    private ProfileDetail friendStore;

    private ListView resultList;
    private TextView cancelButton;
    private ImageView clearButton;
    private EditText searchEdit;

    private ChooseFriendAdapter resultAdapter;
    private int accountId;

    /**
     * The same list object that ChooseAllContactsActivity filled, not a copy; it stays null until
     * loadAllItems runs.
     */
    private ArrayList<ContactItem> allItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示程序的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_activity_search);

        // 参数获取
        appSession = AppDataManager.getInstance(this);
        friendStore = appSession.getCurrentAccount();
        accountId = appSession.getCurrentUserId();
        if (friendStore == null) {
            this.finish();
        } else {
            // 视图加载
            initViews();
            // 参数初始化
            loadAllItems();
        }
    }

    private void initViews() {
        resultList = (ListView) findViewById(R.id.chat_search_listview);
        cancelButton = (TextView) findViewById(R.id.messages_search_cancel_textview);
        cancelButton.setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.messages_search_edittext);
        searchEdit.addTextChangedListener(searchWatcher);
        clearButton = (ImageView) findViewById(R.id.messages_search_remove_imageview);
        clearButton.setOnClickListener(this);
    }

    private void loadAllItems() {
        allItems = ChooseAllContactsActivity.getItems();
        showAllResults();
    }

    private void showAllResults() {
        // Despite its name, this installs a fresh adapter over an empty list with every count
        // zero, so a blank query shows no rows.
        resultAdapter = new ChooseFriendAdapter(this, new ArrayList<ContactItem>(), 0, 0, 0, accountId);
        resultList.setAdapter(resultAdapter);
        resultAdapter.setSearchMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messages_search_cancel_textview:
                this.finish();
                break;
            case R.id.messages_search_remove_imageview:
                if (searchEdit != null) {
                    // Setting empty text fires afterTextChanged, which resets the adapter through
                    // showAllResults.
                    searchEdit.setText("");
                }
                break;
            default:
                break;
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Stored in a field because showResults reads it when a task finishes, to highlight
            // the search text.
            query = s.toString();
            if (StringUtil.isEmpty(query)) {
                showAllResults();

            } else {
                // A new task runs for each change and earlier tasks are not cancelled; whichever
                // finishes last leaves its results on screen.
                new SearchTask().execute(new String[]{query});
            }
        }
    };

    String query = "";

    /**
     * doInBackground runs off the UI thread and onPostExecute runs on it, so the adapter is only
     * touched in showResults.
     */
    class SearchTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object o) {
            showResults((ArrayList<ContactItem>) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return searchInBackground((String[]) params);
        }

        /**
         * Filled during doInBackground and read in onPostExecute of the same task instance, which
         * tells the adapter where friend matches end.
         */
        private int friendMatchCount = 0;
        private int otherMatchCount = 0;

        protected ArrayList<ContactItem> searchInBackground(String... strings) {
            ArrayList<ContactItem> searchItems = new ArrayList<ContactItem>();
            if (strings[0] == null || strings[0].equals("")) {
                return searchItems;
            }
            // Friend matches are appended first, so they lead the result list ahead of the
            // filter's matches.
            friendMatchCount = searchFriends(searchItems, strings[0]);
            otherMatchCount = ContactSearchFilter.filterContacts(searchItems, strings[0], allItems);

            return searchItems;
        }

        protected void showResults(ArrayList<ContactItem> searchItems) {
            resultAdapter.setSearchText(query);
            resultAdapter.updateData(searchItems, friendMatchCount, otherMatchCount, 0);
        }
    }

    private int searchFriends(ArrayList<ContactItem> items, String query) {
        int count = 0;
        FriendList matched = new FriendList();
        // The query is upper-cased once, and every comparison below uses that form.
        final String q = query.toUpperCase();
        if (q == null || q.equals("")) {
            return count;
        }
        FriendList cachedOtherMatches = new FriendList();
        for (ContactItem ci : allItems) {
            // 只有 友友 数据可以参与搜索
            if (ci == null || 1 != ci.itemType) {
                continue;
            }
            Friend f = ci.friend;

            if (f == null)
                continue;

            // A missing sortKey is computed from the name and written back onto the shared Friend,
            // so later searches reuse it.
            if (StringUtil.isEmpty(f.sortKey)) {
                f.sortKey = StringConvertUtil.getConvertedText(f.getName());
            }
            // First pass: a substring hit in sortKey or name matches at once; every other friend
            // is kept for the initials pass.
            if (f.sortKey.contains(q) || f.getName().contains(q)) {
                matched.add(f);
            } else {
                cachedOtherMatches.add(f);
            }
        }

        // 按每个词的首字母匹配
        for (Object o : cachedOtherMatches) {
            Friend f = (Friend) o;
            String words[] = f.sortKey.split(" ");
            // Each query letter must equal the first letter of the word in the same position,
            // starting from the first word. For example "ZS" matches sortKey "ZHANG SAN" but not
            // "LI ZHANG SAN", and a query with more letters than the sortKey has words never
            // matches.
            boolean allMatch = q.length() <= words.length;
            if (allMatch) {
                for (int i = 0; i < q.length(); i++) {
                    if (q.charAt(i) == words[i].charAt(0)) {
                        continue;
                    }
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) {
                matched.add(f);
            }
        }

        // Matches become new type 1 entries, with substring hits ahead of initials hits; the
        // return value counts them.
        for (Object o : matched) {
            Friend ff = (Friend) o;
            if (ff == null) {
                continue;
            }
            ContactItem friendItem = new ContactItem();
            friendItem.friend = ff;
            friendItem.itemType = 1;

            items.add(friendItem);
            count++;
        }

        return count;
    }

}
