/*
 * Pager adapter for the three-page guide built by GuidePageController. It adds each page view to
 * the pager when needed and removes it when the page is destroyed. In this adapter only the last
 * page gets behaviour: when it is instantiated, its enter button, the cmn_layout row and three
 * premium feature rows are wired. Where the enter button leads depends on the host activity or
 * pageType, and on privateNumberFlow. Each premium row opens PremiumFeaturesChlidActivity with a
 * name taken from PremiumFeatures.featureNames.
 */
package ws.cysano.im.ui.guide_page_new;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.List;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.friends.SearchFriendActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePagePrivateNumberNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class GuidePageNewAdapter extends PagerAdapter implements OnClickListener{
    private List<View> pages;
    private Activity activity;
    private int pageType;
    /**
     * When true, enter on the chat or call guide opens the private number manager; when false it
     * opens friend search. GuidePageController passes its isUsOrCaRegion result here.
     */
    private boolean privateNumberFlow;

    public GuidePageNewAdapter(List<View> pages, Activity activity, int pageType, boolean privateNumberFlow) {
    	this.pageType = pageType;
        this.pages = pages;
        this.activity = activity;
        this.privateNumberFlow = privateNumberFlow;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of an exception.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Index 0 puts the view first among the container's children. The page itself is returned
        // as the key, and isViewFromObject compares it by identity.
        container.addView(pages.get(position), 0);
        if (position == pages.size() - 1) {
            // These lookups search every page attached to the container, not only the last one;
            // the id has to exist among them or the cast result is null.
            Button enterButton = (Button)container.findViewById(R.id.select_phone_number_button);
            enterButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onEnterClicked();
                }
            });
            setupCmnLayout(container);
            bindClickListeners(container);
        }
        return pages.get(position);
    }
    
    private void bindClickListeners(ViewGroup container) {
    	RelativeLayout discreetLockScreenLayout = (RelativeLayout) container.findViewById(R.id.discreet_lock_screen_layout);
    	discreetLockScreenLayout.setOnClickListener(this);
    	
    	RelativeLayout magicNotificationLayout = (RelativeLayout) container.findViewById(R.id.magic_notification_layout);
    	magicNotificationLayout.setOnClickListener(this);
    	
    	RelativeLayout privateCallLayout = (RelativeLayout) container.findViewById(R.id.private_call_layout);
    	privateCallLayout.setOnClickListener(this);
    }
    
    /**
     * For the main family app the cmn_layout row is shown and clickable; for the sentry app it is
     * hidden. The hide check runs second, so if both checks were true the row would end up hidden.
     */
    private void setupCmnLayout(ViewGroup container) {
        if (AppPackageUtil.isMainFamilyApp(activity)) {
            RelativeLayout cmnLayout = (RelativeLayout)container.findViewById(R.id.cmn_layout);
            cmnLayout.setVisibility(View.VISIBLE);
            cmnLayout.setOnClickListener(this);
        }
        if (AppPackageUtil.isSentryApp(activity)) {
            RelativeLayout cmnLayout = (RelativeLayout)container.findViewById(R.id.cmn_layout);
            cmnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The host class is tested before pageType, so a ChatActivity host always takes the chat
     * branch whatever pageType says. The chat and call branches each save their own show-once
     * setting. With privateNumberFlow set, they record a GuideKeys entry point and log an event
     * before opening the number manager; otherwise they open friend search. pageType 2 does
     * nothing, and the vault branch only broadcasts the vault view change.
     */
    private void onEnterClicked() {
    	if (activity instanceof ChatActivity || pageType == 0) {
    		SettingDao.saveSetting(GuideKeys.msgGuide3ViewShowOnce, true, activity);
    		if (privateNumberFlow) {
    			GuideKeys.blankValue = GuideKeys.msgBuyNumberEnter;
    			AnalyticsReporter.sendEvent(activity, "Private Number", "私密号码—消息界面购买引导点击", null, 0L); 
    		    openPrivateNumberManager();
            } else {
                openAddFriend();
            }
		} else if (activity instanceof CallHistoryManagerActivity || pageType == 1) {
			SettingDao.saveSetting(GuideKeys.callGuide3ViewShowOnce, true, activity);
			if (privateNumberFlow) {
				GuideKeys.blankValue = GuideKeys.callBuyNumberEnter;
				AnalyticsReporter.sendEvent(activity, "Private Number", "私密号码—电话界面购买引导点击", null, 0L);
				openPrivateNumberManager();
			} else {
				openAddFriend();
			}
		} else if (activity instanceof FriendActivity || pageType == 2) {
			// friends page: nothing to do
		} else if (activity instanceof SafeboxActivity || pageType == 3) {
			BroadcastActions.sendBroadcast("action_guide_page_vault_view_change", activity);
		}
    }
    
    private void openPrivateNumberManager() {
        Intent i = new Intent();
        i.setClass(activity, PrivatePhoneNumberManagerActivity.class);
        activity.startActivity(i);
    }
    
    private void openAddFriend() {
        Intent i = new Intent();
        i.setClass(activity, SearchFriendActivity.class);
        activity.startActivity(i);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
       container.removeView(pages.get(position));
    }
    
    /**
     * featureNames indexes 0 to 5 follow the six feature rows in the order of these cases. Only
     * cmn_layout is started for a result, with request code 0xff03, so its answer reaches the host
     * activity's onActivityResult.
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmn_layout:
			Intent cmnIntent = new Intent(activity, PremiumFeaturesChlidActivity.class);
			cmnIntent.putExtra("Premium_feature_guide_type", "ClickItem");
			cmnIntent.putExtra("Premium_feature_guide_child_type", PremiumFeatures.featureNames[0]);
			activity.startActivityForResult(cmnIntent, 0xff03);
			break;
		case R.id.discreet_lock_screen_layout:
			openPremiumFeature(PremiumFeatures.featureNames[1]);
			break;
		case R.id.magic_notification_layout:
			openPremiumFeature(PremiumFeatures.featureNames[2]);
			break;
		case R.id.decoy_password_layout:
			openPremiumFeature(PremiumFeatures.featureNames[3]);
			break;
		case R.id.private_call_layout:
			openPremiumFeature(PremiumFeatures.featureNames[4]);
			break;
		case R.id.storage_layout:
			openPremiumFeature(PremiumFeatures.featureNames[5]);
			break;	
		// Closes the host only when it is a GuidePagePrivateNumberNewActivity; with any other host
		// this click does nothing.
		case R.id.back_btn:
			if (activity instanceof GuidePagePrivateNumberNewActivity) {
				activity.finish();
			}
			break;
		}
	}
    
    /**
     * Used by the feature rows other than cmn_layout. It uses plain startActivity, so the host
     * gets no result back.
     */
    private void openPremiumFeature(String childType) {
    	Intent premiumFeatureIntent = new Intent(activity, PremiumFeaturesChlidActivity.class);
		premiumFeatureIntent.putExtra("Premium_feature_guide_type", "ClickItem");
		premiumFeatureIntent.putExtra("Premium_feature_guide_child_type", childType);
		activity.startActivity(premiumFeatureIntent);
    }
}
