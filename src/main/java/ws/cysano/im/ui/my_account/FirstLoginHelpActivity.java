/*
 * Builds an accounts FAQ screen as a tree-style list of questions with their answers. onCreate
 * must run its steps in order: findViews sets listView, loadItems reads the "ReActive" extra and
 * fills both lists, and initAdapter hands the lists to TreeViewAdapter and attaches an
 * IssueItemClickListener. Most answers, and some questions, switch between two string sets: the
 * plain keys are used only when reActive is true and SuperPassword is not set, otherwise the
 * rewrite_ keys are used. onClick handles the back and feedback buttons behind a double-click
 * guard.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.model.help.IssueItemClickListener;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * Accounts FAQ Page
 * 
 */

public class FirstLoginHelpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Running id counter: each HelpItem takes the current value, then it is incremented. Questions
     * get even ids (0, 2, 4…) and their answers the next odd id, because each answer is added
     * directly after its question.
     */
    private int itemCount = 0;
    /**
     * Read from the "ReActive" intent extra and defaults to false when absent. It selects the text
     * set and is also passed to the adapter.
     */
    private boolean reActive;
    private ListView listView;
    /**
     * questions holds only the top-level entries. items holds every entry, with each question
     * directly followed by its answer.
     */
    private ArrayList<HelpItem> questions;
    private ArrayList<HelpItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_first_login_help);
        findViews();
        loadItems();
        initAdapter();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.tips_tricks_listview);

    }

    private void initAdapter() {
        // Both lists and reActive must already be filled by loadItems. The last argument is a
        // fixed name string for this screen.
        TreeViewAdapter adapter = new TreeViewAdapter(questions, items,
                FirstLoginHelpActivity.this, reActive, "FirstLoginHelpActivity");
        IssueItemClickListener listener = new IssueItemClickListener(adapter);
        // The listener gets the same ListView the adapter is set on below.
        listener.setListView(listView);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.more_line));
        listView.setOnItemClickListener(listener);
    }

    private void loadItems() {
        reActive = getIntent().getBooleanExtra("ReActive", false);
        questions = new ArrayList<HelpItem>();
        items = new ArrayList<HelpItem>();
        String itemStr;
        HelpItem item;
        HelpItem answer;
        itemStr = getString(R.string.Key_6299_login_restore_q_1);
        // Questions are built with 0 as the second argument and -1 as the parent. For the first
        // one the id is 0, so its answer below gets id 1 and parent 0.
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        itemCount += 1;
        this.questions.add(item);
        this.items.add(item);
        // Example: if reActive is false, the rewrite_ text is used whatever SuperPassword says.
        // The plain text appears only when both conditions hold.
        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6300_login_restore_a_1);
        } else {
            itemStr = getString(R.string.rewrite_Key_6300_login_restore_a_1);
        }
        // An answer links to its question through item.getId() as the parent and uses 1 as the
        // second argument. The final number differs between answers (0, 3, 300, 301) and is passed
        // through as given.
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                0);
        itemCount += 1;
        items.add(answer);

        itemStr = getString(R.string.Key_6301_login_restore_q_2);
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        // Here the item is added to questions before itemCount is incremented, unlike the first
        // block. This is harmless because the id was already fixed in the constructor.
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6302_login_restore_a_2);
        } else {
            itemStr = getString(R.string.rewrite_Key_6302_login_restore_a_2);
        }
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        itemStr = getString(R.string.Key_6303_login_restore_q_3);
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        // Questions 3 to 5 have no rewrite_ variant, so their text is the same in both modes.
        itemStr = getString(R.string.Key_6304_login_restore_a_3);
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        itemStr = getString(R.string.Key_6305_login_restore_q_4);
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        itemStr = getString(R.string.Key_6306_login_restore_a_4);
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        itemStr = getString(R.string.Key_6307_login_restore_q_5);
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        itemStr = getString(R.string.Key_6308_login_restore_a_5);
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6309_login_restore_q_6);
        } else {
            itemStr = getString(R.string.rewrite_Key_6309_login_restore_q_6);
        }
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        if (!SuperPassword.isSet() && reActive) {
            // This answer joins two strings with a newline. The second string is chosen from the
            // same set as the first, so the two parts always match.
            itemStr = getString(R.string.Key_6310_login_restore_a_6) + "\n"
                    + getString(R.string.Key_6311_login_restore_a_6_click);
        } else {
            itemStr = getString(R.string.rewrite_Key_6310_login_restore_a_6) + "\n"
                    + getString(R.string.rewrite_Key_6311_login_restore_a_6_click);
        }
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                300);
        itemCount += 1;
        this.items.add(answer);

        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6312_login_restore_q_7);
        } else {
            itemStr = getString(R.string.rewrite_Key_6312_login_restore_q_7);
        }
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6313_login_restore_a_7);
        } else {
            itemStr = getString(R.string.rewrite_Key_6313_login_restore_a_7);
        }
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        itemStr = getString(R.string.Key_6314_login_restore_q_8);
        item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
        this.questions.add(item);
        itemCount += 1;
        this.items.add(item);
        if (!SuperPassword.isSet() && reActive) {
            itemStr = getString(R.string.Key_6315_login_restore_a_8);
        } else {
            itemStr = getString(R.string.rewrite_Key_6315_login_restore_a_8);
        }
        answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                3);
        itemCount += 1;
        this.items.add(answer);

        // The phone-link pair is added only when AppPackageUtil.isSentryApp returns false. So
        // questions ends with 9 entries and items with 18; otherwise they hold 8 and 16.
        if (!AppPackageUtil.isSentryApp(this)) {
            if (!SuperPassword.isSet() && reActive) {
                itemStr = getString(R.string.Key_6565_qa_phone_link_q);
            } else {
                itemStr = getString(R.string.rewrite_Key_6565_qa_phone_link_q);
            }
            item = new HelpItem(itemStr, 0, itemCount, -1, true, false, false, 0);
            this.questions.add(item);
            itemCount += 1;
            this.items.add(item);

            // Only this question depends on the mode. Its three-line answer always uses the plain
            // keys.
            itemStr = getString(R.string.Key_6566_qa_phone_link_a1) + "\n"
                    + getString(R.string.Key_6567_qa_phone_link_a2) + "\n"
                    + getString(R.string.Key_6568_qa_phone_link_a3);
            answer = new HelpItem(itemStr, 1, itemCount, item.getId(), false, false, false,
                    301);
            itemCount += 1;
            this.items.add(answer);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // The guard covers every button, including back, so a second tap within the guard's window
        // is ignored.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            Intent intent = new Intent();

            switch (v.getId()) {
            case R.id.back_button:
                this.finish();
                break;
            case R.id.btn_goon_feedback:
                intent.setClass(this, IssueTypeActivity.class);
                // Opens IssueTypeActivity with the flag false and request code 101. Any result
                // comes back to this activity under that code.
                intent.putExtra("issue_only_get_issueId", false);
                startActivityForResult(intent, 101);
                break;

            default:

                break;
            }
        }
    }
}
