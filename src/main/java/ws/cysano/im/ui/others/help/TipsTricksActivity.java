/*
 * Builds and shows a collapsible, up to three-level list of general privacy and security tips.
 * buildItems fills the shared allItems and visibleItems lists, and setupList then hands them to a
 * TreeViewAdapter with IssueItemClickListener for item clicks. Which sections and nodes appear
 * depends on several checks: app version, whether a registered mobile is set, friend count,
 * whether the super password is active, and how many private-number plans are stored. The back and
 * "go on feedback" buttons in onClick follow the same pattern as the phone-number tips screen.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.help.HelpItem;
import ws.cysano.im.model.help.IssueItemClickListener;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.others.help.treeview.TreeViewAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class TipsTricksActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;

    /**
     * allItems receives only level-0 section titles; visibleItems receives every node, level 0 to
     * 2, in display order. Both lists are handed unchanged to the adapter.
     */
    private ArrayList<HelpItem> allItems;
    private ArrayList<HelpItem> visibleItems;

    /**
     * Ids are taken from this counter when each node is built, then it is incremented. A node's id
     * therefore depends on how many conditional nodes came before it.
     */
    private int itemIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tips_tricks);
        findViews();
        buildItems();
        setupList();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.tips_tricks_listview);
    }

    private void setupList() {
        TreeViewAdapter adapter = new TreeViewAdapter(allItems, visibleItems, this);
        IssueItemClickListener itemClickListener = new IssueItemClickListener(adapter);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.more_line));
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Nodes are built in display order. A level-1 node is a subheading whose parent is the current
     * section title, and a level-2 node is its detail whose parent is that subheading. Each parent
     * reference comes from getId() of the node built earlier, so no id is written by hand.
     */
    private void buildItems() {
        allItems = new ArrayList<HelpItem>();
        visibleItems = new ArrayList<HelpItem>();

        /* disguise cysano */
        String title = getString(R.string.tips_tricks_disguise_cysano);
        // Section title 0 always gets id 0, since itemIndex starts at 0 and nothing is built
        // before it.
        HelpItem level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        // The disguise-mode entry appears only when AppPackageUtil.isVersionAbove returns false.
        // When it is present it takes id 1 and "hide login screen" becomes 2; otherwise "hide
        // login screen" is 1.
        if (!AppPackageUtil.isVersionAbove(this)) {
            /* disguise mode */
            String detail = getString(R.string.tips_tricks_disguise_mode);
            HelpItem level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, true, 4);
            ++itemIndex;
            visibleItems.add(level1);
        }

        String detail = getString(R.string.tips_tricks_hide_login_screen);
        HelpItem level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_hide_login_screen_detail);
        // Level-2 details carry distinct trailing values (5, 6, 2, 1 in this section); their
        // subheadings use 0.
        HelpItem level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 5);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_setup_customized_open_screen);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_setup_customized_open_screen_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 6);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_setup_personalized_notification);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_setup_personalized_notification_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 2);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_do_not_disturb);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_do_not_disturb_details);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 1);
        ++itemIndex;
        visibleItems.add(level2);

        /* make it more secure */
        title = getString(R.string.tips_tricks_make_it_more_secure);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.tips_tricks_use_strong_password);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_use_strong_password_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 7);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_auto_lock_in_background);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_auto_lock_in_background_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 8);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_intrusion_detection);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_intrusion_detection_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 21);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_dot_lock_for_cysano_vault);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_dot_lock_for_cysano_vault_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 11);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_cysano_vs_no_cysano);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_cysano_vs_no_cysano_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 0);
        ++itemIndex;
        visibleItems.add(level2);

        /* better protect privacy */
        title = getString(R.string.tips_tricks_better_protect_your_privacy);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.tips_stricks_hide_online_status);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_hide_online_status_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 12);
        ++itemIndex;
        visibleItems.add(level2);

        // The hide-registered-number pair is added only when the user's settings hold a non-empty
        // mobile number.
        if (!StringUtil.isEmpty(AppDataManager.peekInstance().getOrCreateUserSettings().mobile)) {
            detail = getString(R.string.tips_tricks_hide_register_phone_number);
            level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
            ++itemIndex;
            visibleItems.add(level1);

            detail = getString(R.string.tips_tricks_hide_register_phone_number_detail);
            level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 13);
            ++itemIndex;
            visibleItems.add(level2);
        }

        // Without friends, self-destruct is a subheading with a detail (trailing 15). With one or
        // more friends it is a single level-1 node built with different flags and 14. This is the
        // opposite condition from the phone-number tips screen.
        if (AppDataManager.peekInstance().getFriends().size() < 1) {
            detail = getString(R.string.tips_tricks_self_destruct_message);
            level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
            ++itemIndex;
            visibleItems.add(level1);

            detail = getString(R.string.tips_tricks_self_destruct_message_detail);
            level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 15);
            ++itemIndex;
            visibleItems.add(level2);
        } else {
            detail = getString(R.string.tips_tricks_self_destruct_message);
            level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, true, 14);
            ++itemIndex;
            visibleItems.add(level1);
        }

        detail = getString(R.string.tips_tricks_remote_erase_message);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_remote_erase_message_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 15);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_delete_cysano_friend);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_delete_cysano_friend_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 0);
        ++itemIndex;
        visibleItems.add(level2);

        detail = getString(R.string.tips_tricks_use_decoy_password);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), true, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        detail = getString(R.string.tips_tricks_use_decoy_password_detail);
        level2 = new HelpItem(detail, 2, itemIndex, level1.getId(), false, false, false, 16);
        ++itemIndex;
        visibleItems.add(level2);

        /* PHOTO VIDEO*/
        title = getString(R.string.issue_message_photo_video);
        // The photo/video section has one level-1 child and no level-2 nodes.
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);
        detail = getString(R.string.feedback_help_save_message_photo_video);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        /* login another device */
        title = getString(R.string.issue_login_another_device);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        // Adding to allItems before incrementing does not change the id, because the HelpItem
        // already received its id when it was constructed.
        allItems.add(level0);
        ++itemIndex;
        visibleItems.add(level0);
        // The restore text depends on whether the super password is currently active.
        detail = SuperPassword.isSuperPasswordActive() ? getString(R.string.rewrite_Key_5064_feedback_help_restore)
                : getString(R.string.Key_5064_feedback_help_restore);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 3);
        ++itemIndex;
        visibleItems.add(level1);

        /* why need a cysano phone number */
        title = getString(R.string.tips_tricks_why_need_a_cysano_phone_number);
        level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
        ++itemIndex;
        allItems.add(level0);
        visibleItems.add(level0);

        detail = getString(R.string.tips_tricks_why_need_a_cysano_phone_number_detail);
        level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 0);
        ++itemIndex;
        visibleItems.add(level1);

        /* block call */
        List<PhoneBean> plans = PrivateNumberTableOperation.getAvailablePhones(String
                .valueOf(AppDataManager.peekInstance().getCurrentUserId()));
        // A null or empty plan list omits the whole block-call section. Exactly one plan gives a
        // detail with trailing 17; two or more give 18. The text is the same in both cases.
        if (plans != null && plans.size() > 0) {
            if (plans.size() == 1) {
                title = getString(R.string.tips_tricks_block_unwanted_call);
                level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
                ++itemIndex;
                allItems.add(level0);
                visibleItems.add(level0);

                detail = getString(R.string.tips_tricks_block_unwanted_call_detail);
                level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 17);
                ++itemIndex;
                visibleItems.add(level1);
            } else if (plans.size() > 1) {
                title = getString(R.string.tips_tricks_block_unwanted_call);
                level0 = new HelpItem(title, 0, itemIndex, -1, true, false, false, 0);
                ++itemIndex;
                allItems.add(level0);
                visibleItems.add(level0);

                detail = getString(R.string.tips_tricks_block_unwanted_call_detail);
                level1 = new HelpItem(detail, 1, itemIndex, level0.getId(), false, false, false, 18);
                ++itemIndex;
                visibleItems.add(level1);
            }
        }

        /* faq */
        title = getString(R.string.tips_tricks_faq);
        // FAQ is always the last node, a childless title with trailing 19. Its id equals the total
        // number of nodes built before it.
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
            // Starts IssueTypeActivity with picker mode off under request code 101, so the issue
            // chosen leads to a feedback or help screen.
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
