/*
 * Promotional page that shows either the vault or the password feature. The image id comes from a
 * "Mode" value of 4 or 5, read from the fragment arguments or else from the saved state, and the
 * image defaults to the vault one. onCreateView sizes the image to the screen's shorter side. It
 * then picks the title and body text by comparing the chosen image id.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.im.singleton.SingletonHelper;
import ws.cysano.privatecall.R;

public class AdvanceVerFragement extends Fragment {
	private int screenSize;
	private ImageView imageView;
	private TextView titleView, contentView;
	private int imageResId = R.drawable.advan_vault_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		screenSize = screenHeight > screenWidth ? screenWidth:screenHeight;
		// Arguments take precedence over saved state; with neither, the vault image is kept.
		if (bundle != null) {
			int index = bundle.getInt("Mode");
			setImageForMode(index);
		} else if (savedInstanceState != null) {
			int index = savedInstanceState.getInt("Mode");
			setImageForMode(index);
		}
	}
	
	private void setImageForMode(int mode) {
		// Any mode other than 4 or 5 leaves imageResId unchanged.
		switch(mode){
			case 4:
				imageResId = R.drawable.advan_vault_img;
				break;
			case 5:
				imageResId = R.drawable.advan_psw_img;
				break;
		}
	}
	
	@Override  
    public void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        outState.putInt("Mode", imageResId); 
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hidefragment_layout, null);
		imageView = (ImageView) v.findViewById(R.id.image_view);
		titleView = (TextView) v.findViewById(R.id.text_view1);
		contentView = (TextView) v.findViewById(R.id.text_view2);
		
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = screenSize - 8;
		// Width is the short side minus 8, and height keeps the 355/461 ratio; a 1080 short side
		// gives 1072 × 825.
		params.height = (int)(params.width*355/461f);
		imageView.setLayoutParams(params);
		imageView.setImageResource(imageResId);
		// For any other image id the title and content keep the layout's own text.
		if(imageResId == R.drawable.advan_vault_img){
			titleView.setText(R.string.advan_set_vault_title);
			contentView.setText(R.string.advan_set_vault_content);
		}else if(imageResId == R.drawable.advan_psw_img){
			titleView.setText(R.string.advan_set_psw_title);
			contentView.setText(R.string.advan_set_psw_content);
		}
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SingletonHelper.getInstance().setCampaign("AdvanceVerFragement");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SingletonHelper.getInstance().setChannel("AdvanceVerFragement");
	}
}
