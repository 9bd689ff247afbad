/*
 * Shows a one-time RSS guide screen. On creation it sets up the built-in sources and raises two
 * AppDataManager flags, which onDestroy lowers again. The back key is swallowed, so the close
 * button is the only way out, and it opens the news list before finishing.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.privatecall.R;

public class RssGuideActivity extends CmnBaseActivity implements View.OnClickListener {
	private Button closeButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		setGuideShown();
		initListeners();
	}

	private void initViews() {
		this.setContentView(R.layout.cmn_guide);

		closeButton = (Button) findViewById(R.id.cmn_guide_close_button);
	}

	private void setGuideShown() {
		// Built-in sources are written before the flags are set, so the news list opened from here
		// has them.
		RssSourceDao.initBuildInRss(this);
		AppDataManager.peekInstance().rssGuideShown = true;
		AppDataManager.peekInstance().rssGuideActive = true;
	}

	private void initListeners() {
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			Intent intent = new Intent(this, RssNewsListActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Returning true consumes the back key, so the guide cannot be dismissed without the
			// close button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both flags are cleared whenever the guide is destroyed, including after the close button
		// has opened the news list.
		AppDataManager.peekInstance().rssGuideShown = false;
		AppDataManager.peekInstance().rssGuideActive = false;
	}

}
