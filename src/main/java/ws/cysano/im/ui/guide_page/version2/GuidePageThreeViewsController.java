/*
 * Builds and drives a three-page guide pager inside a root layout owned by a host activity. show
 * inflates the pages once, fills their texts and images according to the host activity's type,
 * hands them to a GuidePageAdapter, and sets up a row of indicator dots with a navigation text.
 * Page changes then move the highlighted dot, and on the last page both the dots and the text are
 * hidden. The adapter also serves as click listener for each page's back button, so those buttons
 * react only after show has built it.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.privatecall.R;

public class GuidePageThreeViewsController {

    Activity activity;
    RelativeLayout rootView;

    private List<View> pageViews;
    private GuidePageAdapter pagerAdapter;

    private ViewPager viewPager;
    View page1View;
    View page2View;
    View page3View;

    LinearLayout indicatorLayout;// indicator circles
    TextView navigationText;// navigation text

    RelativeLayout clickItemView;

    /**
     * One dot per page, taken from the indicator layout's children; a disabled dot marks the
     * current page.
     */
    private ImageView[] indicators;
    /**
     * Index of the page whose dot is disabled, or of the last page once it is reached.
     */
    private int currentPage;

    // page views
    private TextView page1Title;
    private ImageView page1Image;
    private TextView page1Text;

    private TextView page2Title;
    private ImageView page2Image;
    private TextView page2Text;

    private TextView page3Title;
    private Button buyNumberButton;

    // back buttons
    private Button page1BackButton;
    private Button page2BackButton;
    private Button page3BackButton;

    public GuidePageThreeViewsController(Activity activity,
                                         RelativeLayout rootLayout) {
        this.activity = activity;
        rootView = rootLayout;
    }

    public void show() {

        // Inflation and adapter setup happen only on the first call; later calls reuse the same
        // pages and adapter and only rebind the back buttons and the page listener.
        if (page1View == null || page2View == null || page3View == null) {
            LayoutInflater inforFlat = LayoutInflater.from(activity);
            page1View = inforFlat.inflate(R.layout.guide_page_3_views_1, null);
            page2View = inforFlat.inflate(R.layout.guide_page_3_views_2, null);
            page3View = inforFlat.inflate(R.layout.guide_page_3_views_3, null);

            // find page components
            findPageViews();

            // set texts by activity
            setPageTexts();

            // The list order fixes page positions: index 2 is the buy page, which both
            // GuidePageAdapter and updateIndicator treat as the last one.
            pageViews = new ArrayList<View>();
            pageViews.add(page1View);
            pageViews.add(page2View);
            pageViews.add(page3View);

            clickItemView = (RelativeLayout) rootView
                    .findViewById(R.id.guide_page_disguise_feature_click_item_view);

            pagerAdapter = new GuidePageAdapter(pageViews, activity,
                    clickItemView);

            viewPager = (ViewPager) rootView
                    .findViewById(R.id.guide_page_viewpager);
            viewPager.setAdapter(pagerAdapter);

            // page indicators init
            setupIndicators();

        }

        // Needs pagerAdapter and the back-button fields, which are set in the first-call block
        // above.
        bindBackButtons();

        // setOnPageChangeListener replaces any earlier listener, so repeated show calls do not
        // stack listeners.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                updateIndicator(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    private void bindBackButtons() {
        page1BackButton.setOnClickListener(pagerAdapter);
        page2BackButton.setOnClickListener(pagerAdapter);
        page3BackButton.setOnClickListener(pagerAdapter);
    }

    private void setupIndicators() {
        indicatorLayout = (LinearLayout) rootView
                .findViewById(R.id.guide_page_navigation_indicator_layout);
        navigationText = (TextView) rootView
                .findViewById(R.id.guide_page_navigation_textview);
        // The indicator layout must hold at least as many ImageView children as there are pages;
        // otherwise getChildAt returns null and the loop fails.
        indicators = new ImageView[pageViews.size()];

        for (int i = 0; i < pageViews.size(); i++) {
            indicators[i] = (ImageView) indicatorLayout.getChildAt(i);
            indicators[i].setEnabled(true);

        }
        // Start state: every dot enabled except the first, with dots and text shown, matching the
        // pager's initial page 0.
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
        indicatorLayout.setVisibility(View.VISIBLE);
        navigationText.setVisibility(View.VISIBLE);
    }

    private void updateIndicator(int pos) {
        // With three pages, positions 0 and 1 move the dots and position 2 hides both the dots and
        // the text. For example, going from 1 to 2 sets the layout to GONE and currentPage to 2,
        // and dot 1 stays disabled.
        if (pos < 0 || pos > pageViews.size() - 2) {
            if (pos == pageViews.size() - 1) {
                indicatorLayout.setVisibility(View.GONE);
                navigationText.setVisibility(View.GONE);
            }

            currentPage = pos;
            return;
        }

        if (currentPage == pos) {
            return;
        }

        // The views are shown again here because returning from the last page, for example from 2
        // to 1, arrives with both hidden; dot 1 is then disabled and dot 2 re-enabled.
        indicatorLayout.setVisibility(View.VISIBLE);
        navigationText.setVisibility(View.VISIBLE);

        indicators[pos].setEnabled(false);
        indicators[currentPage].setEnabled(true);

        currentPage = pos;
    }

    /**
     * Each page has its own back_btn, so looking it up in each page view rather than in the root
     * gives three distinct buttons.
     */
    private void findPageViews() {
        // page 1 views
        page1Title = (TextView) page1View
                .findViewById(R.id.guide_page_3_views_1_title_textview);
        page1Image = (ImageView) page1View
                .findViewById(R.id.guide_page_3_views_1_imageview);
        page1Text = (TextView) page1View
                .findViewById(R.id.guide_page_3_views_1_textview);
        page1BackButton = (Button) page1View.findViewById(R.id.back_btn);

        // page 2 views
        page2Title = (TextView) page2View
                .findViewById(R.id.guide_page_3_views_2_title_textview);
        page2Image = (ImageView) page2View
                .findViewById(R.id.guide_page_3_views_2_imageview);
        page2Text = (TextView) page2View
                .findViewById(R.id.guide_page_3_views_2_textview);
        page2BackButton = (Button) page2View.findViewById(R.id.back_btn);

        // page 3 views
        page3Title = (TextView) page3View
                .findViewById(R.id.guide_page_3_views_3_title_textview);
        buyNumberButton = (Button) page3View
                .findViewById(R.id.buy_phone_number_button);
        page3BackButton = (Button) page3View.findViewById(R.id.back_btn);
    }

    private void setPageTexts() {
        // Texts and images depend only on the host type, checked in this order; a host not listed
        // keeps the layouts' own content. Chat, call-history, friend and standalone-guide hosts
        // share the third-page title and button text, while the vault host gets its own images and
        // button text.
        if (activity instanceof ChatActivity) {
            page1Title.setText(R.string.private_texting);
            page1Image.setBackgroundResource(R.drawable.guide_page_msg);
            page1Text.setText(R.string.Key_6704);

            page2Title.setText(R.string.contacts_hidden_contacts);
            page2Image.setBackgroundResource(R.drawable.guide_page_contacts);
            page2Text.setText(R.string.Key_6695);

            page3Title.setText(R.string.Key_6701);
            buyNumberButton.setText(R.string.Key_6699);

        } else if (activity instanceof CallHistoryManagerActivity) {
            page1Title.setText(R.string.Key_6098_private_call);
            page1Image.setBackgroundResource(R.drawable.guide_page_call);
            page1Text.setText(R.string.Key_6703);

            page2Title.setText(R.string.contacts_hidden_contacts);
            page2Image.setBackgroundResource(R.drawable.guide_page_contacts);
            page2Text.setText(R.string.Key_6700);

            page3Title.setText(R.string.Key_6701);
            buyNumberButton.setText(R.string.Key_6699);

        } else if (activity instanceof FriendActivity) {
            page1Title.setText(R.string.Key_6098_private_call);
            page1Image.setBackgroundResource(R.drawable.guide_page_call);
            page1Text.setText(R.string.Key_6702);

            page2Title.setText(R.string.contacts_hidden_contacts);
            page2Image.setBackgroundResource(R.drawable.guide_page_contacts);
            page2Text.setText(R.string.Key_6700);

            page3Title.setText(R.string.Key_6701);
            buyNumberButton.setText(R.string.Key_6699);

        } else if (activity instanceof SafeboxActivity) {
            page1Title.setText(R.string.upgrade_private_box_title);
            page1Image.setBackgroundResource(R.drawable.guide_page_vault_1);
            page1Text.setText(R.string.Key_6697);

            page2Title.setText(R.string.upgrade_private_box_title);
            page2Image.setBackgroundResource(R.drawable.guide_page_vault_2);
            page2Text.setText(R.string.Key_6705);

            page3Title.setText(R.string.Key_6701);
            buyNumberButton.setText(R.string.Key_6706);

        } else if (activity instanceof GuidePagePrivateNumberNewActivity) {
            // Only the standalone guide activity shows back buttons, which the adapter then uses
            // to finish it.
            page1Title.setText(R.string.Key_6098_private_call);
            page1Image.setBackgroundResource(R.drawable.guide_page_call);
            page1Text.setText(R.string.Key_6702);
            page1BackButton.setVisibility(View.VISIBLE);

            page2Title.setText(R.string.contacts_hidden_contacts);
            page2Image.setBackgroundResource(R.drawable.guide_page_contacts);
            page2Text.setText(R.string.Key_6700);
            page2BackButton.setVisibility(View.VISIBLE);

            page3Title.setText(R.string.Key_6701);
            buyNumberButton.setText(R.string.Key_6699);
            page3BackButton.setVisibility(View.VISIBLE);
        }
    }

}
