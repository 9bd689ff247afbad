/*
 * Shows one of three preset circle screens (family, friends or business), chosen by the
 * GroupPresetType extra. It fills in the title, tip text, add-button label and a picture sized to
 * the display. The add button opens GroupNewActivity with the shown title as the default name and
 * the same preset type, then closes this screen. Any other type leaves the layout's own texts and
 * image untouched.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

public class GroupPresetActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView titleTextView;
	private TextView tipTextView;
	private ImageView imageView;
	private Button backButton;
	private Button addButton;
	private int presetType = 0; // 1: family, 2: friends, 3: business
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_reset_layout);
		
		bindViews();
		initPreset();
	}

	private void initPreset() {
		presetType = getIntent().getIntExtra("GroupPresetType", 0);
    	switch (presetType) {
    	case 1:
    		applyPreset(R.string.family, R.string.add_family_to_circle_tip, R.string.add_family_to_circle_btn, R.drawable.pic_family);
    		break;
    	case 2:
    		applyPreset(R.string.friends, R.string.add_friend_to_circle_tip, R.string.add_friend_to_circle_btn, R.drawable.pic_friend);
    		break;
    	case 3:
    		// Business (3) reuses the friends add-button label.
    		applyPreset(R.string.business, R.string.add_business_to_circle_tip, R.string.add_friend_to_circle_btn, R.drawable.pic_business);
    		break;
    	default:
    		break;
    	}
	}

	private void applyPreset(int title, int tip, int btn, int drawable) {
		titleTextView.setText(title);
		tipTextView.setText(tip);
		addButton.setText(btn);
		
		// calculate image size
		Display display = getWindowManager().getDefaultDisplay();
		// The image width is the shorter display side: on a 720x1280 display it starts at 1280 and
		// drops to 720.
		int width = display.getHeight();
		if(width > display.getWidth()){
			width = display.getWidth();
		}
		
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		// 8 px narrower than the shorter side, so 720 becomes 712.
		layoutParams.width = width - 8;
		// Keeps a 117:80 aspect ratio with truncation: 712 * 80 / 117 = 486.8, so the height is
		// 486.
		layoutParams.height = (int)(layoutParams.width * 80.0f / 117.0f);
		
		imageView.setLayoutParams(layoutParams);
		imageView.setImageResource(drawable);
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		
		titleTextView = (TextView) findViewById(R.id.title_textview);
		tipTextView = (TextView) findViewById(R.id.text_view);
		imageView = (ImageView) findViewById(R.id.image_view);
	}

	@Override
	public void onClick(View v) {
		// Clicks arriving within 300 ms of the previous one are dropped.
		if (DoubleClickGuard.isFastClickWithin(300L)) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;

		case R.id.add_button:
			Intent intent = new Intent(this, GroupNewActivity.class);
			// The displayed title becomes GroupNewActivity's prefilled name.
			intent.putExtra("DefaultName", titleTextView.getText().toString());
			intent.putExtra("GroupPresetType", presetType);
			startActivity(intent);
			// This screen closes once GroupNewActivity starts, so going back from there skips it.
			finish();
			break;
			
		default:
			break;
		}
	}
}
