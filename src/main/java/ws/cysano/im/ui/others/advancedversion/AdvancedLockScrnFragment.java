/*
 * Shows the lockscreen page of the paid-feature screens, where the notification title, lockscreen
 * picture and multi-password rows either open their settings screens or stay inert. onCreateView
 * inflates the layout and branches on PremiumFeatures.isPremiumPurchased: non-buyers get the rows'
 * compound drawables cleared and no click listener, while buyers get this fragment as the
 * listener. A separate app setting can hide the whole notification-personalize block for everyone.
 * onClick dispatches on the view id to one of three activities. The pause and resume hooks each
 * pass the fragment's name to the shared SingletonHelper.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.SetPasswordsActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * this class is used to show the advanced version infos about lockscreen
 */
public class AdvancedLockScrnFragment extends Fragment implements View.OnClickListener {
    private TextView notifyTitleView;
    private TextView lockscrnPicView;
    private TextView multiPwdView;
    private TextView contentUpView;
    private ImageView line1View;
    private ImageView line2View;
    private ImageView imageViewUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause the name goes to setCampaign, while onResume below passes the same name to
        // setChannel.
        SingletonHelper.getInstance().setCampaign("AdvancedLockScrnFragment");

    }

    @Override
    public void onResume() {
        super.onResume();
        SingletonHelper.getInstance().setChannel("AdvancedLockScrnFragment");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the XML root's layout params are not resolved against a
        // parent and the view is not attached here, so the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.lockscrnfragment_layout, null);

        notifyTitleView = (TextView) view.findViewById(R.id.notify_content_title);
        lockscrnPicView = (TextView) view.findViewById(R.id.lockscrn_pic);
        multiPwdView = (TextView) view.findViewById(R.id.multi_pwd);
        contentUpView = (TextView) view.findViewById(R.id.content_up);
        line1View = (ImageView) view.findViewById(R.id.line1);
        line2View = (ImageView) view.findViewById(R.id.line2);
        imageViewUp = (ImageView) view.findViewById(R.id.image_view_up);
        // judge whether user didn't buy the paid version
        if (!PremiumFeatures.isPremiumPurchased()) {
            // free users see the items without arrows and cannot open them
            notifyTitleView.setCompoundDrawables(null, null, null, null);
            lockscrnPicView.setCompoundDrawables(null, null, null, null);
            multiPwdView.setCompoundDrawables(null, null, null, null);
        } else {
            // paid users navigate to lockscreen personalize page
            notifyTitleView.setOnClickListener(this);
            lockscrnPicView.setOnClickListener(this);
            multiPwdView.setOnClickListener(this);
        }
        // When showNotifyPersonalize is false, the two line images, the up image and text, and the
        // notification title are all removed from layout, so the title's click listener set above
        // cannot be reached.
        if(!AppDataManager.peekInstance().getAppSettings().showNotifyPersonalize){
            line1View.setVisibility(View.GONE);
            line2View.setVisibility(View.GONE);
            imageViewUp.setVisibility(View.GONE);
            contentUpView.setVisibility(View.GONE);
            notifyTitleView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // The application context only names the target component, and the fragment's own
        // startActivity launches it from the host activity.
        Context context = getActivity().getApplicationContext();
        // Only these three ids get this listener, and only in the premium branch, so the default
        // case is a no-op guard.
        switch (view.getId()) {
            case R.id.notify_content_title:
                intent.setClass(context, NotifyPersonalizeActivity.class);
                startActivity(intent);
                break;
            case R.id.lockscrn_pic:
                intent.setClass(context, AppearanceActivity.class);
                startActivity(intent);
                break;
            case R.id.multi_pwd:
                intent.setClass(context, SetPasswordsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
