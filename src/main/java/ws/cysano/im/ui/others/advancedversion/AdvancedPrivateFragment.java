/*
 * Shows one introduction page, either the filter or the voicemail feature, in the paid-feature
 * pager. onCreate reads an integer "Mode" from the arguments, or from saved state when there are
 * no arguments, and setMode turns it into the image resource id. onCreateView then uses that id to
 * pick both the image and the matching title and tip text. The title becomes clickable only for
 * premium users who have at least one private number stored for the current user. A click opens
 * the private number manager when an active number exists or when refill is not blocked.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

/**
 * this class is used to show advanced version conditions about private number
 */
public class AdvancedPrivateFragment extends Fragment implements View.OnClickListener {
    private ImageView imageView;
    private TextView textView1;
    private TextView textView2;
    /**
     * The default is the filter image, so missing arguments or an unknown mode show the filter
     * page.
     */
    private int imageResId = R.drawable.advan_filter_intruduct;
    private int screenSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the arguments passed to this fragment
        Bundle bundle = getArguments();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
        // Keeps the shorter screen side, for example 1080 for a 1080x1920 display in either
        // orientation.
        screenSize = (height > width) ? width : height;

        // Arguments take precedence, and saved state is read only when the fragment has no
        // arguments.
        if (bundle != null) {
            int mode = bundle.getInt("Mode");
            setMode(mode);
        } else if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("Mode");
            setMode(mode);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        SingletonHelper.getInstance().setCampaign("AdvancedPrivateFragment");

    }

    @Override
    public void onResume() {
        super.onResume();
        SingletonHelper.getInstance().setChannel("AdvancedPrivateFragment");

    }

    /**
     * Mode 2 selects the filter image and mode 3 the voicemail image, and any other value leaves
     * imageResId as it was.
     */
    private void setMode(int mode) {

        switch (mode) {
            case 2:
                imageResId = R.drawable.advan_filter_intruduct;

                break;
            case 3:
                imageResId = R.drawable.advan_vm_intruduct;

                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current image resource id under the same "Mode" key that onCreate reads when
        // no arguments are given.
        outState.putInt("Mode", imageResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privatenum_fragment_layout, null);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        textView1 = (TextView) view.findViewById(R.id.text_view1);
        textView2 = (TextView) view.findViewById(R.id.text_view2);
        imageView.setImageResource(imageResId);

        // The text pair follows the chosen image, and if imageResId matches neither drawable the
        // texts stay as the layout defines them.
        if (imageResId == R.drawable.advan_filter_intruduct) {
            textView1.setText(R.string.advan_ver_filter);
            textView2.setText(R.string.advan_ver_filter_tip);
        } else if (imageResId == R.drawable.advan_vm_intruduct) {
            textView1.setText(R.string.advan_ver_voicemail);
            textView2.setText(R.string.advan_ver_voicemail_tip);
        }
        // There are three outcomes: non-premium users get no drawable and no click, premium users
        // without a private number get the same, and premium users with at least one number get a
        // clickable title.
        if (!PremiumFeatures.isPremiumPurchased()) {
            textView1.setCompoundDrawables(null, null, null, null);
        } else {
            if (isPrivateNumberUnset()) {
                textView1.setCompoundDrawables(null, null, null, null);
            } else {
                textView1.setOnClickListener(this);
            }
        }
        return view;
    }

    /**
     * Treats a missing AppDataManager as unset, otherwise counts the stored private numbers for
     * the current user.
     */
    private boolean isPrivateNumberUnset() {
        AppDataManager appDataManager = AppDataManager.peekInstance();
        if (appDataManager == null) {
            return true;
        }

        // Appending "" turns the numeric user id into the string key the table lookup takes.
        return PrivateNumberTableOperation.getPrivateNumberCount(appDataManager.getCurrentUserId() + "") == 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_view1:
            // The click opens the manager if the user has an active number, or otherwise if
            // shouldBlockRefill returns false, and it does nothing in any other case.
            Context context = getActivity().getApplicationContext();
            AppDataManager dataManager = AppDataManager.peekInstance();
            // whether the user has private number and line
            if (PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(dataManager.getCurrentUserId()))
                    || !PrivateNumberUtils.shouldBlockRefill(context)) {
                    Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }
}
