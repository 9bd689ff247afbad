/*
 * Shows a tips-and-tricks list as an expandable tree. loadTipItems builds the entries, and
 * setupAdapter hands them to a TreeViewAdapter, whose IssueItemClickListener handles row taps.
 * Top-level entries go into both items and displayItems, while detail entries go only into
 * displayItems, right after their parent. The continue button opens IssueTypeActivity for sending
 * feedback.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.model.help.IssueItemClickListener;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class FriendTipsTricksActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Running index given to each new HelpItem. It starts at 0 and is not reset, and loadTipItems
     * runs once from onCreate, so the nine entries get indices 0 to 8.
     */
    private int itemIndex = 0;
    private ListView listView;
    private ArrayList<HelpItem> items;
    /**
     * Holds the top-level entries and their detail children in display order, while items holds
     * only the six top-level entries.
     */
    private ArrayList<HelpItem> displayItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_friend_tips_tricks);
        findViews();
        // The lists must exist before setupAdapter, which passes them to the TreeViewAdapter.
        loadTipItems();
        setupAdapter();
    }

    private void findViews() {
        listView = (ListView)findViewById(R.id.tips_tricks_listview);
    }

    private void setupAdapter(){
        TreeViewAdapter treeViewAdapter = new TreeViewAdapter(items, displayItems, this);
        // The click listener is built around the same adapter instance that the list shows.
        IssueItemClickListener itemClickListener = new IssueItemClickListener(treeViewAdapter);
        listView.setAdapter(treeViewAdapter);
        listView.setDivider(getResources().getDrawable(R.drawable.more_line));
        listView.setOnItemClickListener(itemClickListener);
    }

    private void loadTipItems(){
        items = new ArrayList<HelpItem>();
        displayItems = new ArrayList<HelpItem>();
        String itemStr;
        HelpItem item;
        //self.destruct
        itemStr = getString(R.string.tips_tricks_self_destruct_message);
        // Top-level entries pass 0 and -1 as the second and fourth arguments; detail entries pass
        // 1 and their parent's getId().
        item = new HelpItem(itemStr, 0, itemIndex, -1, false, false, true, 14);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);

        itemStr = getString(R.string.tips_tricks_remote_erase_message);
        item = new HelpItem(itemStr, 0, itemIndex, -1, true, false, false, 0);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);

        itemStr = getString(R.string.tips_tricks_remote_erase_message_detail);
        // A detail row is linked to the entry just added through item.getId() and is placed only
        // in displayItems.
        HelpItem item1 = new HelpItem(itemStr, 1, itemIndex, item.getId(), false, false, false, 15);
        itemIndex ++;
        displayItems.add(item1);

        //photo or video
        itemStr = getString(R.string.issue_message_photo_video);
        item = new HelpItem(itemStr, 0, itemIndex, -1, true, false, false, 0);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);

        itemStr = getString(R.string.feedback_help_save_message_photo_video);
        item1 = new HelpItem(itemStr, 1, itemIndex, item.getId(), false, false, false, 24);
        itemIndex ++;
        displayItems.add(item1);

        //export conversation
        itemStr = getString(R.string.issue_export_conversation);
        item = new HelpItem(itemStr, 0, itemIndex, -1, true, false, false, 0);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);

        itemStr = getString(R.string.feedback_help_export_conversation_history);
        item1 = new HelpItem(itemStr, 1, itemIndex, item.getId(), false, false, false, 0);
        itemIndex ++;
        displayItems.add(item1);

        // The last two entries have no detail rows and are added the same way as the first entry.
        itemStr = getString(R.string.tips_tricks_more_tips);
        item = new HelpItem(itemStr, 0, itemIndex, -1, false, false, true, 23);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);

        itemStr = getString(R.string.tips_tricks_faq);
        item = new HelpItem(itemStr, 0, itemIndex, -1, false, false, true, 19);
        itemIndex ++;
        items.add(item);
        displayItems.add(item);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        Intent intent = new Intent();

        switch (v.getId()) {
        case R.id.back_button:
            finish();
            break;
        // Unlike the help screen, this forwards no extras; the target gets only
        // issue_only_get_issueId set to false.
        case R.id.btn_goon_feedback:
            // goto feedback activity
            intent = new Intent();
            intent.setClass(this, IssueTypeActivity.class);
            intent.putExtra("issue_only_get_issueId", false);
            startActivityForResult(intent, 101);
            break;
        default:
            break;
        }
    }
}
