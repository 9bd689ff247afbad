/*
 * Shows a four-button chooser and reports the choice back to the activity that started it for a
 * result. Three buttons finish with RESULT_OK and an intent whose "type" extra holds a different
 * code for each choice. The cancel button finishes without setting a result.
 */
package ws.cysano.im.ui.albums.video;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.privatecall.R;

/**
 * 回复视频：选择视频方式
 *
 */
public class SelectVideoWayActivity extends BaseActivity implements View.OnClickListener{
	private Button visibleButton = null;
	private Button hiddenButton = null;
	private Button  recordButton= null;
	private Button cancelButton = null;
	
	public SelectVideoWayActivity(){
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // This must come before setContentView, because window features cannot be requested once
	  // content has been added.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	  setContentView(R.layout.select_video_way);
	  
	  visibleButton =  (Button)findViewById(R.id.select_video_way_visible_button);
	  visibleButton.setOnClickListener(this);
	  hiddenButton = (Button)findViewById(R.id.select_video_way_hidden_button);
	  hiddenButton.setOnClickListener(this);
	  recordButton = (Button)findViewById(R.id.select_video_way_record_button);
	  recordButton.setOnClickListener(this);
	  cancelButton = (Button)findViewById(R.id.select_video_way_cancel_button);
	  cancelButton.setOnClickListener(this);
	  
	  final int sdkVersion = Build.VERSION.SDK_INT;
	  // The custom enter transition is applied only above DONUT.
	  if(sdkVersion > Build.VERSION_CODES.DONUT) {
		  overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	  }
	}

	@Override
	public void onClick(View v) {
		// Taps that the guard reports as a fast repeat are dropped, so the result is set and
		// finish is called only once.
		if(DoubleClickGuard.isFastDoubleClick()) {
      return ;
    }
		switch(v.getId()) {
		case R.id.select_video_way_visible_button:
			// The intent only carries the extra back through setResult; the named activity is not
			// started here.
			Intent picvIntent= new Intent(this, ChatListViewActivity.class);
			// The visible, hidden and record buttons each send a different value under this key,
			// which the caller branches on.
			picvIntent.putExtra("type", 4369);
			setResult(RESULT_OK, picvIntent);
			finish();
			break;
		case R.id.select_video_way_hidden_button:
			Intent phvIntent= new Intent(this, ChatListViewActivity.class);
			phvIntent.putExtra("type", 8738);
			setResult(RESULT_OK, phvIntent);
			finish();
			break;
		case R.id.select_video_way_record_button:
			Intent recordIntent = new Intent(this, ChatListViewActivity.class);
			recordIntent.putExtra("type", 13107);
			setResult(RESULT_OK, recordIntent);
			finish();
			break;
		case R.id.select_video_way_cancel_button:
			// No setResult is called here, so the caller receives RESULT_CANCELED with no data.
			finish();
			break;
		}
		
	}
	
}
