/*
 * Shows a scrollable sticker introduction screen and scrolls it back to the top on every resume.
 * onCreate also builds a local list of forty sticker file names.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

import java.util.ArrayList;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class ChatFaceStick extends BaseActivity {

	private ScrollView stickScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chat_face_stick_gridview);

		initViews();
		
		// sticker file names Aa1001s.png .. Aa1040s.png
		ArrayList<String> chat_face_list = new ArrayList<String>();
		// i runs from 1 to 40; single digits get an extra zero, so i = 7 gives "Aa1007s.png" and i
		// = 12 gives "Aa1012s.png".
		for (int i = 1; i < 41; ++i) {
			if (i < 10) {
				chat_face_list.add("Aa100" + i +"s.png");
			} else {
				chat_face_list.add("Aa10" + i + "s.png");
			}
		}
	}

	private void initViews() {
		stickScrollView = (ScrollView)findViewById(R.id.stick_introduce_scrollview);		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including returns from other screens, so the introduction always
		// starts at the top.
		stickScrollView.smoothScrollTo(0, 0);
	}
	
	
	

}
