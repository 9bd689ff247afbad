/*
 * Shows one premium-feature guide page, made of an image, a title and a description, chosen by two
 * intent extras: a guide type ("A", "B" or "ClickItem") and a child type. onCreate binds the views
 * first and then reads the extras, and each guide type has its own rendering, back behaviour and
 * set-up button behaviour. Guide A1 is a four-step walk tracked in page; A2 and the B pages tag
 * BuyTracker with a source prefix and open AdvancedVersionActivity. ClickItem opens the matching
 * settings screen for purchasers, and a logout flag that comes back in an activity result is
 * passed on by finish.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics.BuyTracker;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.ChangeLogoSetActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class PremiumFeaturesChlidActivity extends BaseActivity implements View.OnClickListener{
    private Button backButton;
    private TextView titleTextView;
    private TextView closeTextView;
    private Button premiunFeatureSetUpButton;

    private ImageView premiunFeatureChildImageView;
    private TextView description;
    private String type;
    private String childType;
    private boolean isPurchased;
    /**
     * Current step of the A1 guide; back() never lowers it below 1 and premiunFeatureSetUp() never
     * raises it above 4.
     */
    private int page = 1;
    /**
     * Taken from the data of any activity result; finish() reports it to the caller only when it
     * is true.
     */
    private boolean hasLogout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced_version_child_layout);
        // findView must run before initArgs, because every render method writes into the views it
        // binds and would otherwise hit null fields.
        findView();
        initArgs();
    }

    ;

    private void findView() {
        backButton = (Button) findViewById(R.id.back_button);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        closeTextView = (TextView) findViewById(R.id.top_close_textview);
        premiunFeatureSetUpButton = (Button) findViewById(R.id.premium_feature_set_up_button);
        premiunFeatureChildImageView = (ImageView) findViewById(R.id.premium_feature_child_imageview);
        description = (TextView) findViewById(R.id.premium_feature_child_description_textview);
        backButton.setOnClickListener(this);
        closeTextView.setOnClickListener(this);
        premiunFeatureSetUpButton.setOnClickListener(this);
    }

    ;

    // Get intent data
    private void initArgs() {
        Intent intent = getIntent();
        type = intent.getStringExtra("Premium_feature_guide_type");
        childType = intent.getStringExtra("Premium_feature_guide_child_type");
        // Read once here, so a purchase made while this screen is open does not change the button
        // state or the set-up action.
        isPurchased = PremiumFeatures.isPremiumPurchased();
        if ("A".equals(type)) {
            invokeGuideA();
        } else if ("B".equals(type)) {
            invokeGuideB();
        } else if ("ClickItem".equals(type)) {
            invokeClickItem();
        }
        // Runs after the content is rendered, so for B and ClickItem its visibility settings win;
        // an unknown type leaves the layout's default views with no content set.
        initTopTextView();
    }

    ;

    private void initTopTextView() {
        // Adjust the top bar controls for the guide type
        if ("A".equals(type)) {

        } else if ("B".equals(type)) {
            backButton.setVisibility(View.GONE);
            closeTextView.setVisibility(View.VISIBLE);
            premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
            premiunFeatureSetUpButton.setText(R.string.Key_6501_more_pf);
        } else if ("ClickItem".equals(type)) {
            // The set-up button appears only for purchasers and never for featureNames[5], the
            // storage feature, for which setUpPremiumFeature opens no screen.
            if (isPurchased && !PremiumFeatures.featureNames[5].equals(childType)) {
                premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
            } else {
                premiunFeatureSetUpButton.setVisibility(View.GONE);
            }
            closeTextView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    ;

    private void invokeGuideA() {
        // Each A1 step sets the buttons and then the content: step 1 hides back because there is
        // no earlier step, steps 1–3 label the button "next", and step 4 switches to the "more"
        // label that leads to the upgrade page.
        if ("A1".equals(childType)) {
            if (1 == page) {
                backButton.setVisibility(View.GONE);
                closeTextView.setVisibility(View.GONE);
                premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
                premiunFeatureSetUpButton.setText(R.string.Key_5159_next);
                invokeNotificationGuide();
            } else if (2 == page) {
                backButton.setVisibility(View.VISIBLE);
                closeTextView.setVisibility(View.GONE);
                premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
                premiunFeatureSetUpButton.setText(R.string.Key_5159_next);
                invokeLockScreenGuide();
            } else if (3 == page) {
                backButton.setVisibility(View.VISIBLE);
                closeTextView.setVisibility(View.GONE);
                premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
                premiunFeatureSetUpButton.setText(R.string.Key_5159_next);
                invokeCMNGuide();
            } else if (4 == page) {
                backButton.setVisibility(View.VISIBLE);
                closeTextView.setVisibility(View.GONE);
                premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
                premiunFeatureSetUpButton.setText(R.string.Key_6501_more_pf);
                invokeDecoyPasswordGuide();
            }
        } else if ("A2".equals(childType)) {
            backButton.setVisibility(View.GONE);
            closeTextView.setVisibility(View.GONE);
            premiunFeatureSetUpButton.setVisibility(View.VISIBLE);
            premiunFeatureSetUpButton.setText(R.string.Key_6501_more_pf);
            invokePrivateCallGuide();
        }
    }

    ;

    private void invokeGuideB() {
        // Only the content is set here; the buttons for B pages come from initTopTextView, and an
        // unknown child type leaves the content views untouched.
        if ("B1".equals(childType)) {
            invokeNotificationGuide();
        } else if ("B2".equals(childType)) {
            invokeDecoyPasswordGuide();
        } else if ("B3".equals(childType)) {
            invokeLockScreenGuide();
        } else if ("B4".equals(childType)) {
            invokePrivateCallGuide();
        } else if ("B5".equals(childType)) {
            invokeStorageGuide();
        }
    }

    ;

    private void invokeClickItem() {
        // childType is matched against PremiumFeatures.featureNames by index: 0 CMN, 1 lock
        // screen, 2 notification, 3 decoy password, 4 private call, 5 storage, which is the same
        // order setUpPremiumFeature uses.
        if (PremiumFeatures.featureNames[0].equals(childType)) {
            invokeCMNGuide();
        } else if (PremiumFeatures.featureNames[1].equals(childType)) {
            invokeLockScreenGuide();
        } else if (PremiumFeatures.featureNames[2].equals(childType)) {
            invokeNotificationGuide();
        } else if (PremiumFeatures.featureNames[3].equals(childType)) {
            invokeDecoyPasswordGuide();
        } else if (PremiumFeatures.featureNames[4].equals(childType)) {
            invokePrivateCallGuide();
        } else if (PremiumFeatures.featureNames[5].equals(childType)) {
            invokeStorageGuide();
        }
    }

    ;

    /**
     * Each invoke...Guide method fills the same three views (the image background, the description
     * and the title), so whichever runs last decides what is shown.
     */
    private void invokeNotificationGuide() {
        // Set image
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_magic_notification);
        // Set description
        description.setText(R.string.Key_6495_personalized_notification_premium_detail);
        titleTextView.setText(R.string.Key_6447_personalized_notification_premium);
    }

    ;

    private void invokeLockScreenGuide() {
        // Set image
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_lock_screen);
        // Set description
        description.setText(R.string.Key_6493_discreet_lock_premium_detail);
        titleTextView.setText(R.string.Key_6445_discreet_lock_premium);
    }

    ;

    private void invokeCMNGuide() {
        // Set image
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_cmn);
        // Set description
        description.setText(R.string.Key_6517_cmn_ifo_new);
        titleTextView.setText(R.string.Key_6443_cmn_premium);
    }

    ;

    private void invokeDecoyPasswordGuide() {
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_decoy_password);
        description.setText(R.string.Key_6494_decoy_password_premium_detail);
        titleTextView.setText(R.string.Key_6449_decoy_password_premium);
    }

    ;

    private void invokeStorageGuide() {
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_storage);
        description.setText(R.string.Key_6492_vault_premium_detail);
        titleTextView.setText(R.string.Key_6453_vault_premium);
    }

    ;

    private void invokePrivateCallGuide() {
        premiunFeatureChildImageView.setBackgroundResource(R.drawable.premium_feature_private_call);
        description.setText(R.string.Key_6496_call_protection_premium_detail);
        titleTextView.setText(R.string.Key_6451_call_protection_premium);
    }

    ;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_button:
                back();
                break;
            case R.id.top_close_textview:
                finish();
                break;
            case R.id.premium_feature_set_up_button:
                premiunFeatureSetUp();
                break;
            default:
                break;
        }
    }

    ;

    /**
     * Activity come back
     */
    public void back() {
        // For A1 the step goes back by one and the page is redrawn; for example, step 3 becomes
        // step 2 and shows the lock-screen guide. On step 1 it stays at 1.
        if ("A".equals(type)) {
            if ("A1".equals(childType)) {
                if (page > 1) {
                    page--;
                }
                invokeGuideA();
            } else if ("A2".equals(childType)) {
                // No back navigation on this page
            }
        } else if ("B".equals(type)) {

        } else if ("ClickItem".equals(type)) {
            finish();

        }
    }

    ;

    /**
     * Set up
     */
    public void premiunFeatureSetUp() {
        if ("A".equals(type)) {
            if ("A1".equals(childType)) {
                // On the last A1 step, completion is recorded, the purchase source is tagged and
                // the upgrade page opens. Any earlier step moves forward instead; for example,
                // step 2 becomes step 3 and shows the CMN guide.
                if (4 == page) {
                    // 1.Set the record of enter A1
                    SettingDao.saveSetting(
                            "GuidePagePremiumFeaturesAOnce",
                            true, this);

                    BuyTracker.setPrefix("pfBuy_from_A1");

                    // 2.Go to "upgrade to Premium" page
                    Intent intent = new Intent(this, AdvancedVersionActivity.class);
                    intent.putExtra("needCloseTextView", true);
                    startActivity(intent);
                    // Finishing after the upgrade page starts removes this guide from the back
                    // stack, so leaving the upgrade page does not bring it back.
                    finish();
                } else {
                    if (page < 4) {
                        page++;
                    }
                    invokeGuideA();
                }
            } else if ("A2".equals(childType)) {
                // 1.Set the record of enter A2
                SettingDao.saveSetting(
                        "GuidePagePremiumFeaturesACallOnce",
                        true, this);

                BuyTracker.setPrefix("pfBuy_from_A2");

                // 2.Go to "upgrade to Premium" page
                Intent intent = new Intent(this, AdvancedVersionActivity.class);
                intent.putExtra("needCloseTextView", true);
                startActivity(intent);
                finish();
            }
        } else if ("B".equals(type)) {
            // B pages tag the purchase source from the child type and then open the same upgrade
            // page that the A flow uses.
            setGuideBPurchaseKey();

            // 2.Go to "upgrade to Premium" page
            Intent intent = new Intent(this, AdvancedVersionActivity.class);
            intent.putExtra("needCloseTextView", true);
            startActivity(intent);
            finish();
        } else if ("ClickItem".equals(type)) {
            // Non-purchasers do nothing here, which matches the button being hidden for them in
            // initTopTextView.
            if (isPurchased) {
                setUpPremiumFeature();
            }
        }
    }

    ;

    private void setGuideBPurchaseKey() {
        // A child type other than B1–B5 leaves the BuyTracker prefix as it was.
        if ("B1".equals(childType)) {
            BuyTracker.setPrefix("pfBuy_from_B_Notif");
        } else if ("B2".equals(childType)) {
            BuyTracker.setPrefix("pfBuy_from_B_Decoy_Pass");
        } else if ("B3".equals(childType)) {
            BuyTracker.setPrefix("pfBuy_from_B_Lock_Screen");
        } else if ("B4".equals(childType)) {
            BuyTracker.setPrefix("pfBuy_from_B_Private_Call");
        } else if ("B5".equals(childType)) {
            BuyTracker.setPrefix("pfBuy_from_B_Storage");
        }
        return;
    }

    ;

    private void setUpPremiumFeature() {
        if (PremiumFeatures.featureNames[0].equals(childType)) { // CMN
            Intent CMNIntent = new Intent(this, ChangeLogoSetActivity.class);
            // Only the CMN screen is started for a result, so a logout reported by that screen
            // reaches onActivityResult and is passed on by finish.
            startActivityForResult(CMNIntent, 65283);
        } else if (PremiumFeatures.featureNames[1].equals(childType)) { // LockScreen
            Intent lockScreenIntent = new Intent(this, AppearanceActivity.class);
            startActivity(lockScreenIntent);
        } else if (PremiumFeatures.featureNames[2].equals(childType)) { // Notify
            Intent notificationIntent = new Intent(this, NotifyPersonalizeActivity.class);
            startActivity(notificationIntent);
        } else if (PremiumFeatures.featureNames[3].equals(childType)) { // Decoy
            Intent decoyPasswordIntent = new Intent(this, NewPasswordActivity.class);
            startActivity(decoyPasswordIntent);
        } else if (PremiumFeatures.featureNames[4].equals(childType)) { // Private
            Intent privateCallIntent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            startActivity(privateCallIntent);
        } else if (PremiumFeatures.featureNames[5].equals(childType)) { // Storage
        }
    }

    ;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed for the A and B guides, so they can be left only
        // through their own buttons; ClickItem pages fall through to the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!"ClickItem".equals(type)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    ;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, and any returned data overwrites hasLogout, including
        // back to false when the extra is absent.
        if (data != null) {
            hasLogout = data.getBooleanExtra("hasLogout", false);
        }
    }

    ;


    /**
     * Finish self and return result
     */

    @Override
    public void finish() {
        // Because finish is overridden, every way out (the close view, the back button, or the
        // jump to the upgrade page) reports a logout. When there is no logout, no result is set
        // here.
        if (this.hasLogout) {
            Intent intent = new Intent();
            intent.putExtra("hasLogout", hasLogout);
            setResult(65284, intent);
        }
        super.finish();
    }
}
