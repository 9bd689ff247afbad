/*
 * Full-screen chooser that shows three options (text, call, vault) as radio-style images, then
 * closes and returns the choice to its caller as an index extra. A click on an option row sets
 * selectedIndex and redraws the images through setImageState. The start button goes on only once
 * an option is chosen, and openGuidePage turns that choice into the result. The back key is
 * consumed, so pressing it does not close the screen.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class GuidePageAllActivity extends BaseActivity implements OnClickListener {

	ImageView textImageView;
	ImageView callImageView;
	ImageView vaultImageView;
	
	Button startButton;
	
	//default 0; 1: text;2:call;3:vault
	int selectedIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires FEATURE_NO_TITLE to be requested before setContentView, so this call
		// has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		
		setContentView(R.layout.guide_page_new_guide_page_0);
		
		init();
		
		prepareListeners();
	}
	
	private void init() {
		textImageView = (ImageView) findViewById(R.id.text_imageview);
		callImageView = (ImageView) findViewById(R.id.call_imageview);
		vaultImageView = (ImageView) findViewById(R.id.vault_imageview);
		startButton = (Button) findViewById(R.id.start_button);
		
	}

	private void prepareListeners() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_button:
			
			// With no option chosen the click is ignored, so openGuidePage never runs with
			// selectedIndex 0.
			if (selectedIndex > 0) {
				openGuidePage();
			}
			break;

		case R.id.private_texting_linearlayout:			
			selectedIndex = 1;
			setImageState(selectedIndex);
			break;
		case R.id.private_calling_linearlayout:
			selectedIndex = 2;
			setImageState(selectedIndex);
			break;
		case R.id.private_vault_linearlayout:
			selectedIndex = 3;
			setImageState(selectedIndex);
			break;

		default:
			break;
		}
	}

	/**
	 * Gives the start button its blue background, then marks the chosen option with icon_radio_s
	 * and the other two with icon_radio. Any value other than 1 or 2 falls into the last branch
	 * and marks the vault image, as 3 does.
	 */
	private void setImageState(int selectedIndex2) {
		startButton.setBackgroundResource(R.drawable.large_blue_btn);
		if (1 == selectedIndex2) {
			textImageView.setBackgroundResource(R.drawable.icon_radio_s);
			callImageView.setBackgroundResource(R.drawable.icon_radio);
			vaultImageView.setBackgroundResource(R.drawable.icon_radio);
		} else if (2 == selectedIndex2) {
			textImageView.setBackgroundResource(R.drawable.icon_radio);
			callImageView.setBackgroundResource(R.drawable.icon_radio_s);
			vaultImageView.setBackgroundResource(R.drawable.icon_radio);
		} else {
			textImageView.setBackgroundResource(R.drawable.icon_radio);
			callImageView.setBackgroundResource(R.drawable.icon_radio);
			vaultImageView.setBackgroundResource(R.drawable.icon_radio_s);
		}
	}	
	
	/**
	 * Maps the choice onto the caller's switchActivityIndex: 1 gives 0, 2 gives 1 and 3 gives 3,
	 * so the value 2 is never sent. Because RESULT_OK is set before finish, the intent goes back
	 * to whichever activity started this one for a result.
	 */
	private void openGuidePage() {
		Intent intent = new Intent();
		if (1 == selectedIndex) {
			intent.putExtra("switchActivityIndex", 0);
			this.setResult(RESULT_OK, intent);
		} else if (2 == selectedIndex) {
			intent.putExtra("switchActivityIndex", 1);
			this.setResult(RESULT_OK, intent);
		} else if (3 == selectedIndex) {
			intent.putExtra("switchActivityIndex", 3);
			this.setResult(RESULT_OK, intent);
		}		
		
		finish();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows the back key so the screen stays open; every other key gets the
        // default handling.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}	
}
