/*
 * Pager adapter for a fixed list of guide pages supplied by the caller, acting also as the click
 * listener for the items on the last page and for the back buttons. When the last page is
 * instantiated, its buy button, the optional cmn item and five feature items are wired up. Buy
 * taps are routed by the type of the host activity, and feature taps open the premium-feature
 * child screen with a name from PremiumFeatures.featureNames. The pages themselves serve as pager
 * keys, so instantiateItem and destroyItem add and remove the same view objects.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.List;

import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class GuidePageAdapter extends PagerAdapter implements OnClickListener {
    private List<View> pages;
    private Activity activity;
    private RelativeLayout clickItemView;

    public GuidePageAdapter(List<View> pages, Activity activity,
                            RelativeLayout clickItemView) {
        super();
        this.pages = pages;
        this.activity = activity;
        this.clickItemView = clickItemView;
    }

    @Override
    public int getCount() {
        // A null page list gives an empty pager instead of failing.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page view is both added to the container and returned as the key, which
        // isViewFromObject compares by identity.
        container.addView(pages.get(position), 0);

        // Only the final page carries the buy button and feature items. The lookups search the
        // whole container, so they find them once that page has been added above.
        if (position == pages.size() - 1) {
            // set buy button click listener
            Button gotoBuyPage = (Button) container
                    .findViewById(R.id.buy_phone_number_button);
            gotoBuyPage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPrivateNumberPage();
                }
            });

            // show cmn layout if available
            bindCmnLayout(container);

            // set listeners
            bindItemClicks(container);
        }
        return pages.get(position);
    }

    private void bindItemClicks(ViewGroup container) {
        RelativeLayout lockScreenLayout = (RelativeLayout) container
                .findViewById(R.id.discreet_lock_screen_layout);
        lockScreenLayout.setOnClickListener(this);

        RelativeLayout magicNotificationLayout = (RelativeLayout) container
                .findViewById(R.id.magic_notification_layout);
        magicNotificationLayout.setOnClickListener(this);

        RelativeLayout decoyPasswordLayout = (RelativeLayout) container
                .findViewById(R.id.decoy_password_layout);
        decoyPasswordLayout.setOnClickListener(this);

        RelativeLayout privateCallLayout = (RelativeLayout) container
                .findViewById(R.id.private_call_layout);
        privateCallLayout.setOnClickListener(this);

        RelativeLayout storageLayout = (RelativeLayout) container
                .findViewById(R.id.storage_layout);
        storageLayout.setOnClickListener(this);

    }

    private void bindCmnLayout(ViewGroup container) {

        // The cmn item is made visible and clickable only when isMainFamilyApp returns true.
        if (AppPackageUtil.isMainFamilyApp(activity)) {
            RelativeLayout cmnLayout = (RelativeLayout) container
                    .findViewById(R.id.cmn_layout);
            cmnLayout.setVisibility(View.VISIBLE);
            cmnLayout.setOnClickListener(this);
        }
    }

    private void openPrivateNumberPage() {
        // Chat hosts go straight to the purchase screen; call-history and friend hosts first
        // broadcast a view-change action and then open it. A vault host only broadcasts, and the
        // standalone guide activity opens it and then finishes itself. Any other host gets no
        // reaction.
        if (activity instanceof ChatActivity) {
            startPrivateNumberActivity();

        } else if (activity instanceof CallHistoryManagerActivity) {
            BroadcastActions
                    .sendBroadcast("action_guide_page_call_view_change",
                            activity);

            startPrivateNumberActivity();

        } else if (activity instanceof FriendActivity) {
            BroadcastActions
                    .sendBroadcast("action_guide_page_friend_view_change",
                            activity);

            startPrivateNumberActivity();
        } else if (activity instanceof SafeboxActivity) {
            BroadcastActions
                    .sendBroadcast("action_guide_page_vault_view_change",
                            activity);
        } else if (activity instanceof GuidePagePrivateNumberNewActivity) {
            startPrivateNumberActivity();

            activity.finish();
        }
    }

    private void startPrivateNumberActivity() {
        Intent intent = new Intent();
        intent.setClass(activity, PrivateGetAPhoneNumberActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Unlike the other items, the cmn item is started for a result with request code
            // 0xff03, so the host activity's onActivityResult receives the outcome.
            case R.id.cmn_layout:
                Intent intent = new Intent(activity,
                        PremiumFeaturesChlidActivity.class);
                intent.putExtra("Premium_feature_guide_type", "ClickItem");
                intent.putExtra("Premium_feature_guide_child_type",
                        PremiumFeatures.featureNames[0]);
                activity.startActivityForResult(intent, 0xff03);

                break;

            // These items map to featureNames indexes 1 to 5 in this order, so the array must hold
            // at least six names.
            case R.id.discreet_lock_screen_layout:
                startPremiumFeature(PremiumFeatures.featureNames[1]);
                break;

            case R.id.magic_notification_layout:
                startPremiumFeature(PremiumFeatures.featureNames[2]);
                break;

            case R.id.decoy_password_layout:
                startPremiumFeature(PremiumFeatures.featureNames[3]);
                break;

            case R.id.private_call_layout:
                startPremiumFeature(PremiumFeatures.featureNames[4]);
                break;

            case R.id.storage_layout:
                startPremiumFeature(PremiumFeatures.featureNames[5]);
                break;

            // The back buttons on all three pages share this id. They close only the standalone
            // guide activity and are ignored for other hosts.
            case R.id.back_btn:
                if (activity instanceof GuidePagePrivateNumberNewActivity) {
                    activity.finish();
                }
                break;

            default:
                break;
        }

    }

    private void startPremiumFeature(String featureName) {
        Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
        intent.putExtra("Premium_feature_guide_type", "ClickItem");
        intent.putExtra("Premium_feature_guide_child_type", featureName);
        activity.startActivity(intent);
    }

}
