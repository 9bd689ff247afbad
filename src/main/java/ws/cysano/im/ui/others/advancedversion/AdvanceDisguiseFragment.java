/*
 * Promotional page for the disguise feature. It sizes a picture to the screen, makes an icon
 * blink, and shows a bottom button that opens HideSetPasswordActivity. updateButtonVisibility sets
 * the button's state from premium and trial status and whether hiding is already on. It runs when
 * the view is created and again on each resume.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

public class AdvanceDisguiseFragment extends Fragment implements View.OnClickListener{
	private int screenSize;
	private ImageView imageView;
	private Button bottomButton;
	private ImageView iconView;
	private Animation iconViewAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Using the shorter side gives the same size in portrait and landscape.
		screenSize = screenHeight > screenWidth ? screenWidth:screenHeight;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.advancedisguisefragment_layout, null);
		imageView = (ImageView) v.findViewById(R.id.image_view);
		bottomButton = (Button) v.findViewById(R.id.bottom_button);
		bottomButton.setOnClickListener(this);
		iconView = (ImageView) v.findViewById(R.id.icon_view);
		// The image is the short side minus 8 pixels wide, with height at a 355/461 ratio; a
		// 720-pixel short side gives 712 × 548.
		int size = screenSize - 8;
		
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = size;
		params.height = (int)(size*355/461f);
		imageView.setLayoutParams(params);
		
		// Fades from opaque to transparent over 1500 ms after a 500 ms offset, and repeats without
		// end (count -1).
		iconViewAnimation = new AlphaAnimation(1, 0);
		iconViewAnimation.setDuration(1500);
		iconViewAnimation.setStartOffset(500);
		iconViewAnimation.setRepeatCount(-1);
		iconViewAnimation.start();
		iconView.setAnimation(iconViewAnimation);
		
		updateButtonVisibility();
		
		return v;
	}
	
	/**
	 * Purchased: hide the button once hiding is enabled. Trial in use: hide it when the trial has
	 * expired or hiding is enabled. Otherwise: keep it visible, but grey and unclickable. Nothing
	 * here makes it visible or clickable again, so a state applied on one call persists through
	 * later calls.
	 */
	public void updateButtonVisibility() {
		boolean purchased = PremiumFeatures.isPremiumPurchased();

		if (purchased) {
			if(HideAppUtil.isHideAppEnabled())
				bottomButton.setVisibility(View.GONE);
		} else if (PremiumFeatures.isPremiumInUse()) {
			boolean isTrialExpired = PremiumFeatures.isTrialExpired();
			if (isTrialExpired) {
				bottomButton.setVisibility(View.GONE);
			} else {
				if(HideAppUtil.isHideAppEnabled())
					bottomButton.setVisibility(View.GONE);
			}
		} else {
			bottomButton.setBackgroundResource(R.drawable.bluebutton_no);
			bottomButton.setClickable(false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SingletonHelper.getInstance().setCampaign("AdvanceDisguiseFragment");
		// The animation is cancelled here and reset and restarted in onResume, so it only runs
		// while the page is in front.
		iconViewAnimation.cancel();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SingletonHelper.getInstance().setChannel("AdvanceDisguiseFragment");
		iconViewAnimation.reset();
		iconViewAnimation.start();
		updateButtonVisibility();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bottom_button:
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), HideSetPasswordActivity.class);
			startActivity(intent);
			break;
		}
	}

}
