/*
 * Provides a message search screen for chat groups. Each non-empty edit to the search box starts a
 * background SearchTask that queries the message table, and hands the resulting list to the
 * ChatSearchAdapter shown in the list view; clearing the box rebuilds the adapter from scratch.
 * Tapping a result row reads the chat group id and message id stored as tags on the row, loads
 * that group, and opens ChatListViewActivity with the group details plus the keyword and message
 * id, then closes this screen. onCreate must find a current account before any views or adapter
 * are set up, because the adapter is built from that account's groupId.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.database3.ChatGroupDao;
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

public class ChatActivitySearchActivity extends BaseActivity implements View.OnClickListener
{
    private AppDataManager sessionManager;
    private ProfileDetail session;

    /**
     * Handed to the adapter on construction; initAdapter replaces it with a new empty map each
     * time it runs.
     */
    private HashMap<Integer, Integer> countMap; // count
    private ChatSearchAdapter searchAdapter;

    private EditText searchEditText;
    private TextView cancelTextView;
    private ImageView clearImageView;
    private ListView resultListView;

    private List<ChatGroupMessageItem> searchResults;
    /**
     * Last text seen by the watcher, including the empty string; openChatGroup reads it to decide
     * whether to pass search details on.
     */
    private String searchKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_activity_search);

        sessionManager = AppDataManager.getInstance(this);
        session = sessionManager.getCurrentAccount();
        // Without an account the screen closes at once; initAdapter dereferences session.groupId,
        // so it must not run when session is null.
        if (session == null)
        {
            finish();
            return;
        }

        // Views are bound first because initAdapter attaches the adapter to resultListView, and
        // the watcher registered here can call initAdapter.
        bindViews();

        initAdapter();

        setupItemClickListener();
    }

    private void bindViews()
    {
        resultListView = (ListView) findViewById(R.id.chat_search_listview);
        cancelTextView = (TextView) findViewById(R.id.messages_search_cancel_textview);
        cancelTextView.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.messages_search_edittext);
        searchEditText.addTextChangedListener(searchTextWatcher);
        clearImageView = (ImageView) findViewById(R.id.messages_search_remove_imageview);
        clearImageView.setOnClickListener(this);
    }

    private void initAdapter()
    {
        // Every call builds a new result list, count map and adapter and sets it on the list view,
        // so clearing the search box drops old results by swapping the adapter rather than
        // emptying it.
        searchResults = new ArrayList<ChatGroupMessageItem>();
        countMap = new HashMap<Integer, Integer>();

        ChatGroupMessageList messageList = new ChatGroupMessageList();

        searchAdapter = new ChatSearchAdapter(this, countMap, messageList, session.groupId,
                new Handler(), searchResults);
        resultListView.setAdapter(searchAdapter);
    }

    private void setupItemClickListener()
    {
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view == null)
                    return;

                // Only rows whose root view carries this id are handled; the adapter is expected
                // to have tagged them with the chat group id as an Integer and the message id as a
                // Long under these two keys.
                if (R.id.message_item_layout == view.getId())
                {
                    int chatGroupId = (Integer) view
                            .getTag(R.id.messages_item_count_textView);
                    long msgId = (Long) view.getTag(R.id.messages_item_message_textView);
                    ChatGroup search = ChatGroupDao.getChatGroupById(
                            ChatActivitySearchActivity.this, chatGroupId);
                    // An id with no matching group opens nothing and the search screen stays open.
                    if (search != null)
                    {
                        openChatGroup(search, true, msgId);
                    }
                }
            }
        });
    }

    // Opens the group's chat, pointing it at the found message when coming from search
    private void openChatGroup(ChatGroup group, boolean fromSearch, long cgmMsgId)
    {
        Intent intent = new Intent(this, ChatListViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", group.id);
        bundle.putString("groupId", group.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", group.groupName);
        bundle.putInt("groupType", group.groupType);

        try
        {
            // groupOwnerId is held as a string; if it does not parse as a long, the error is
            // logged and no chat is opened, leaving this screen in place.
            bundle.putLong("groupOwnerId", Long.parseLong(group.groupOwnerId));
        } catch (NumberFormatException e)
        {
            Logger.error("ChatActivitySearchActivity",
                    "NumberFormatException groupOwnerId = " + group.groupOwnerId);
            return;
        }

        bundle.putInt("lastLockLevel", group.lastLockLevel);
        bundle.putInt("lastLockTime", group.lastLockTime);

        // The keyword and message id are passed only when a real keyword exists, so a search with
        // empty text sends the chat screen no jump target.
        if (fromSearch && searchKeyword != null && !"".equals(searchKeyword))
        {
            bundle.putString("searchContent", searchKeyword);
            bundle.putLong("searchCgmId", cgmMsgId);
        }

        // For group type 10 the owner id is also sent as myVirtualNumber; the parse cannot fail
        // here because the same value already parsed above.
        if (10 == group.groupType)
        {
            bundle.putLong("myVirtualNumber", Long.parseLong(group.groupOwnerId));
            String contactVirtualNumberName = searchAdapter
                    .getContactVirtualNumberName(group.groupId);
            bundle.putString("contactVirtualNumberName", contactVirtualNumberName);
        }

        intent.putExtras(bundle);
        startActivity(intent);

        // Finishing removes the search screen from the back stack, so returning from the chat
        // skips it.
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.messages_search_cancel_textview:
                this.finish();
                break;
            case R.id.messages_search_remove_imageview:
                if (searchEditText != null)
                {
                    // Setting empty text fires afterTextChanged with "", which turns searching off
                    // and rebuilds the adapter.
                    searchEditText.setText("");
                }

                break;

            default:
                break;
        }
    }

    private TextWatcher searchTextWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            searchKeyword = s.toString();
            if (!"".equals(searchKeyword))
            {
                if (searchAdapter != null)
                {
                    // Each non-empty change starts its own task and earlier tasks are not
                    // cancelled here, so every finishing task calls setResults in turn.
                    new SearchTask().execute(searchKeyword);
                    searchAdapter.setSearching(true);
                    searchAdapter.setKeyword(searchKeyword);
                }
            } else
            {
                if (searchAdapter != null)
                {
                    searchAdapter.setSearching(false);
                    // Rebuilding gives a fresh, empty adapter, so results from the previous
                    // keyword are no longer shown.
                    initAdapter();
                }
            }
        }
    };

    class SearchTask extends AsyncTaskBase<String, Void, List<ChatGroupMessageItem>>
    {
        @Override
        protected List<ChatGroupMessageItem> doInBackground(String... params)
        {
            // Runs off the main thread with the keyword passed to execute as its only parameter.
            return ChatGroupMessageTableOperation
                    .searchMessage(ChatActivitySearchActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(List<ChatGroupMessageItem> result)
        {
            // Runs on the main thread once the query finishes, replacing the adapter's results and
            // redrawing the list.
            searchAdapter.setResults(result);
            searchAdapter.notifyDataSetChanged();
        }
    }
}
