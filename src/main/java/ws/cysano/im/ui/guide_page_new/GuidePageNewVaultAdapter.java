/*
 * Pager adapter for the vault guide. It handles pages the same way as GuidePageNewAdapter but has
 * a different last page: its enter_vault_button only sends the vault view change broadcast, and
 * its premium rows are discreet lock screen, decoy password and storage. Pages are added when
 * instantiated and removed when destroyed, and each page view serves as its own key. pageType 3
 * marks the vault guide and also changes how the cmn_layout row is shown.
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

import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.guide_page.version2.GuidePagePrivateNumberNewActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.vault.SafeboxActivity;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.privatecall.R;

public class GuidePageNewVaultAdapter extends PagerAdapter implements OnClickListener{
    private List<View> pages;
    private Activity activity;
    /**
     * The value 3 means the vault guide: it forces cmn_layout hidden and lets the enter button
     * broadcast even when the host is not a SafeboxActivity.
     */
    private int pageType;

    public GuidePageNewVaultAdapter(List<View> pages, Activity activity, int pageType) {
    	this.pages = pages;
        this.activity = activity;
        this.pageType = pageType;
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        container.addView(pages.get(position), 0);
        // Only the last page is wired, and the lookups below search every page attached to the
        // container.
        if (position == pages.size() - 1) {
            Button enterButton = (Button)container.findViewById(R.id.enter_vault_button);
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
    	
    	RelativeLayout decoyPasswordLayout = (RelativeLayout) container.findViewById(R.id.decoy_password_layout);
    	decoyPasswordLayout.setOnClickListener(this);
    	
    	RelativeLayout storageLayout = (RelativeLayout) container.findViewById(R.id.storage_layout);
    	storageLayout.setOnClickListener(this);
    }
    
    /**
     * Both checks run in order and the second one wins. Example: with pageType 3 the row is first
     * made visible and clickable, then set to GONE. With another pageType in the main family app
     * and not the sentry app, the row stays visible.
     */
    private void setupCmnLayout(ViewGroup container) {
    	if (AppPackageUtil.isMainFamilyApp(activity) || pageType == 3) {
	    	RelativeLayout cmnLayout = (RelativeLayout)container.findViewById(R.id.cmn_layout);
	        cmnLayout.setVisibility(View.VISIBLE);
	        cmnLayout.setOnClickListener(this);
		}
		if (AppPackageUtil.isSentryApp(activity) || pageType == 3) {
			RelativeLayout cmnLayout = (RelativeLayout)container.findViewById(R.id.cmn_layout);
	    	cmnLayout.setVisibility(View.GONE);
		}
    }

    /**
     * With any other host and pageType, the enter button does nothing.
     */
    private void onEnterClicked() {
    	if (activity instanceof SafeboxActivity || pageType == 3) {
		    BroadcastActions.sendBroadcast("action_guide_page_vault_view_change", activity);
		}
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
     * Routes the same way as GuidePageNewAdapter: featureNames[0] is started for a result with
     * code 0xff03, and indexes 1 to 5 go through openPremiumFeature.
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
		// Closes the host only when it is a GuidePagePrivateNumberNewActivity.
		case R.id.back_btn:
			if (activity instanceof GuidePagePrivateNumberNewActivity) {
				activity.finish();
			}
			break;
		}
	}
    
    /**
     * No request code is used, so nothing comes back to the host when the feature screen closes.
     */
    private void openPremiumFeature(String childType) {
    	Intent premiumFeatureIntent = new Intent(activity, PremiumFeaturesChlidActivity.class);
		premiumFeatureIntent.putExtra("Premium_feature_guide_type", "ClickItem");
		premiumFeatureIntent.putExtra("Premium_feature_guide_child_type", childType);
		activity.startActivity(premiumFeatureIntent);
    }
}
