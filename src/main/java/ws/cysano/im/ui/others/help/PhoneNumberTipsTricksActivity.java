/*
 * Builds and shows a collapsible help list of tips for one private phone number, passed in as the
 * "phone_number" extra. onCreate stores the number, buildItems fills two lists of HelpItem nodes,
 * and setupList hands both lists to a TreeViewAdapter. setupList then applies the number as the
 * adapter's filter text and wires item clicks through IssueItemClickListener. Part of the list
 * depends on app state: whether the user has friends, and the stored plan for this number. The
 * back and "go on feedback" buttons are handled in onClick, which opens IssueTypeActivity without
 * picker mode.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.model.help.IssueItemClickListener;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PhoneNumberTipsTricksActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    /**
     * Top-level (level 0) nodes are added to allItems; visibleItems gets every node in display
     * order, including level-1 children. Both lists go to the adapter.
     */
    private ArrayList<HelpItem> allItems;
    private ArrayList<HelpItem> visibleItems;

    /**
     * Running id for nodes: each HelpItem is built with the current value, then it is incremented.
     * Ids are therefore 0, 1, 2… in build order, and children point to their parent through
     * getId().
     */
    private int itemIndex = 0;
    /**
     * Defaults to an empty string so buildItems has a non-null value for the plan lookup when the
     * extra is missing or empty.
     */
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_phonenumber_tips_tricks);
        findViews();
        String number = getIntent().getStringExtra("phone_number");
        if (!StringUtil.isEmpty(number)) {
            phoneNumber = number;
        }
        // buildItems must run before setupList, because setupList passes the lists it fills to the
        // adapter.
        buildItems();
        setupList();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.tips_tricks_listview);
    }

    private void setupList() {
        TreeViewAdapter adapter = new TreeViewAdapter(allItems, visibleItems, this);
        Intent intent = getIntent();
        // The number is read again from the intent, overwriting the value set in onCreate; an
        // empty or missing number asks the activity to finish.
        phoneNumber = intent.getStringExtra("phone_number");
        if (StringUtil.isEmpty(phoneNumber)) {
            finish();
        }
        adapter.setFilterText(phoneNumber);
        IssueItemClickListener itemClickListener = new IssueItemClickListener(adapter);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.more_line));
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Each section is a level-0 title followed, where present, by a level-1 detail whose parent is
     * the title's id. With friends, self-destruct takes ids 0 and 1 and remote-erase starts at 2;
     * without friends, remote-erase starts at 1.
     */
    private void buildItems() {
        allItems = new ArrayList<HelpItem>();
        visibleItems = new ArrayList<HelpItem>();

        // With at least one friend, self-destruct is a title with a detail child. Otherwise it is
        // a single level-0 node built with different flags and a trailing 14, and it is added only
        // to visibleItems, not allItems.
        if (AppDataManager.peekInstance().getFriends().size() > 0) {
            /* self destruct message */
            String title = getString(R.string.tips_tricks_self_destruct_message);
            HelpItem level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
            ++itemIndex;
            allItems.add(level0);
            visibleItems.add(level0);

            String detail = getString(R.string.tips_tricks_self_destruct_message_detail);
            HelpItem level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 31);
            ++itemIndex;
            visibleItems.add(level1);
        } else {
            String title = getString(R.string.tips_tricks_self_destruct_message);
            HelpItem level0 = new HelpItem(title, 0, itemIndex, -1, false, false, true, 14);
            ++itemIndex;
            visibleItems.add(level0);
        }

        /* remote erase message */
        String title = getString(R.string.tips_tricks_remote_erase_message);
        HelpItem level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        String detail = getString(R.string.tips_tricks_remote_erase_message_detail);
        HelpItem level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 31);
        ++itemIndex;
        visibleItems.add(level1);

        /* custom notification */
        title = getString(R.string.phone_number_tips_tricks_custom_notification);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.phone_number_tips_tricks_custom_notification_detail);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 29);
        ++itemIndex;
        visibleItems.add(level1);

        /* block contacts */
        title = getString(R.string.phone_number_tips_tricks_block_contacts);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.phone_number_tips_tricks_block_contacts_detail);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 30);
        ++itemIndex;
        visibleItems.add(level1);

        /* refill plan */
        title = getString(R.string.phone_number_tips_tricks_refill_plan);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        // Looks up the first stored plan for the current user id and this number; the refill-plan
        // title keeps no child when nothing is found.
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()), phoneNumber);

        if (phoneBean != null) {
            // Only a plan with sortIndex 0 is reported as active or expired; any other sortIndex
            // shows the "invalid" text with trailing value 28 instead of 27.
            if (phoneBean.sortIndex == 0) {
                // A plan counts as live only while DateUtil.millisToDays(expireTime) is above
                // zero; a result of 0 or less shows the "expired" text.
                if (DateUtil.millisToDays(phoneBean.expireTime) > 0) {
                    if (phoneBean.isFreePlan()) {
                        title = getString(R.string.privacy_sms_year_package);
                        level1 = new HelpItem(title, 1, itemIndex, level0.getId(), false, false, false, 27);
                        ++itemIndex;
                        visibleItems.add(level1);
                    } else {
                        // Paid live plans show their remaining callLimit formatted into the
                        // string; free plans show the yearly-package text instead. Both use 27.
                        title = getString(R.string.phone_number_tips_tricks_refill_plan_remain, phoneBean.callLimit);
                        level1 = new HelpItem(title, 1, itemIndex, level0.getId(), false, false, false, 27);
                        ++itemIndex;
                        visibleItems.add(level1);
                    }
                } else {
                    title = getString(R.string.phone_number_tips_tricks_refill_plan_expire);
                    level1 = new HelpItem(title, 1, itemIndex, level0.getId(), false, false, false, 27);
                    ++itemIndex;
                    visibleItems.add(level1);
                }
            } else {
                title = getString(R.string.phone_number_tips_tricks_refill_plan_invalid);
                level1 = new HelpItem(title, 1, itemIndex, level0.getId(), false, false, false, 28);
                ++itemIndex;
                visibleItems.add(level1);
            }
        }

        /* phone call bill */
        title = getString(R.string.phone_number_tips_tricks_phone_bill);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.phone_number_tips_tricks_phone_bill_detail);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        /* more tips */
        title = getString(R.string.tips_tricks_more_tips);
        // More tips and FAQ are single level-0 nodes with no children, built with trailing values
        // 23 and 19.
        level0 = new HelpItem(title, 0, itemIndex, -1, false, false, true, 23);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        /* faq */
        title = getString(R.string.tips_tricks_faq);
        level0 = new HelpItem(title, 0, itemIndex, -1, false, false, true, 19);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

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
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            // Opens issue selection with picker mode off, so choosing an issue there goes on to a
            // feedback or help screen rather than returning an id here.
            case R.id.btn_goon_feedback:
                intent.setClass(this, IssueTypeActivity.class);
                intent.putExtra("issue_only_get_issueId", false);
                startActivityForResult(intent, 101);
                break;
            default:
                break;
        }
    }

}
