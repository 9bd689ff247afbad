package ws.cysano.im.ui.cmn;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.privatecall.R;

public class RssAddSourceActivity extends CmnBaseActivity implements
		View.OnClickListener {
	private EditText nameEdit = null;
	private EditText urlEdit = null;
	private Button verifyButton = null;
	private ClickRelativelayout backLayout = null;
	private TextView titleView = null;
	private Button infoButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		initListeners();
	}

	private void initViews() {
		setContentView(R.layout.cmn_rss_add_source);
		nameEdit = (EditText) this
				.findViewById(R.id.cmn_rss_add_source_name_edittext);
		urlEdit = (EditText) this
				.findViewById(R.id.cmn_rss_add_source_url_edittext);
		verifyButton = (Button) this
				.findViewById(R.id.cmn_rss_add_source_verify);
		RelativeLayout topLayout = (RelativeLayout) this
				.findViewById(R.id.cmn_rss_add_source_top_layout);
		backLayout = (ClickRelativelayout) topLayout
				.findViewById(R.id.cmn_rss_head_back_layout);
		Button btn = (Button) topLayout.findViewById(R.id.cmn_rss_head_back_btn);
		// The back layout is handed its button through setBtn, so both react together.
		backLayout.setBtn(btn);

		titleView = (TextView) topLayout
				.findViewById(R.id.cmn_rss_head_title_textview);
		infoButton = (Button) topLayout.findViewById(R.id.cmn_rss_head_info_img);

		titleView.setText(getString(R.string.cmn_rss_add_source_title));
		// INVISIBLE rather than GONE keeps the header layout's spacing while hiding the info
		// button.
		infoButton.setVisibility(View.INVISIBLE);
	}

	private void initListeners() {
		verifyButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmn_rss_head_back_btn:
			finish();
			break;
		case R.id.cmn_rss_add_source_verify:
			String name = nameEdit.getText().toString();
			String url = urlEdit.getText().toString();
			// Both fields must be non-empty. Whitespace-only input passes this check.
			if (name == null || url == null || "".equals(name) || "".equals(url)) {
				Toast.makeText(this,
						getString(R.string.Key_6089_cmn_rss_add_source_empty),
						Toast.LENGTH_LONG).show();
			}else{
				RssSource source = new RssSource();
				source.name = name;
				source.url = url;
				if(!url.startsWith("http://") && !url.startsWith("https://")){
					source.url = "http://"+url;
				}
				// A false result shows the Key_6090 message and keeps the form open for editing.
				boolean succeed = RssSourceDao.saveRss(source, this);
				if(succeed){
					// The caller reloads its list when this request returns.
					setResult(RESULT_OK);
					this.finish();
				}else{
					 Toast.makeText(this,
					 getString(R.string.Key_6090_cmn_rss_add_source_added),
					 Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
}
