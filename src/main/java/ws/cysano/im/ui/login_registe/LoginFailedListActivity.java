/*
 * Lists failed-login records from FailedLoginTable and reloads them on every onStart. Tapping a
 * record with a location opens a map activity. Tapping a head image opens a photo viewer using the
 * path in the view's tag. Clear-all confirms through dialog 1, then empties the table, and a
 * worker thread deletes the image files named by each entry's url. Afterwards the worker sends
 * message 0 so the handler clears the adapter on the main thread.
 */
package ws.cysano.im.ui.login_registe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.adapter.LoginFailedAdapter;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class LoginFailedListActivity extends BaseActivity implements
		OnClickListener {
	private Button backButton, clearAllButton;
	private TextView emptyView;
	private ListView listView;
	private LoginFailedAdapter adapter;
	/**
	 * Replaced on each refresh, and read by the item listener and the delete thread.
	 */
	private ArrayList<UpdateEntry> items;
	private String countryCode = "";
	private KexinApp app;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.clear();
				break;
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_success_list);

		// Read once at creation, and used by both canShowMap and the map choice on item click.
		countryCode = PhoneUtil.getLocalCountry(this).domainName;
		app = ((KexinApp) getApplication());
		bindViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on each start keeps the list current after returning from the photo or map
		// screen.
		refreshList();
	}

	private void refreshList() {
		items = FailedLoginTable
				.getFailedLogins(this);
		// A new adapter is built each time, and the activity is passed as its click listener,
		// which is how head-image taps reach onClick.
		adapter = new LoginFailedAdapter(items, this, this, countryCode, app);
		listView.setAdapter(adapter);
		if(items.size() == 0){
			clearAllButton.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		backButton = (Button) findViewById(R.id.login_success_back_button);
		backButton.setOnClickListener(this);

		clearAllButton = (Button) findViewById(R.id.login_success_clearall_button);
		clearAllButton.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.login_success_top_title_textview);
		tv.setText(R.string.login_failed_list_title);

		listView = (ListView) findViewById(R.id.login_success_list_listview);
		listView.setOnItemClickListener(itemClickListener);
		emptyView = (TextView) findViewById(R.id.tv_login_no_history);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_success_back_button:
			finish();
			break;
		case R.id.login_success_clearall_button:
			// The confirmation dialog opens only when there are rows to clear.
			if (items != null && items.size() > 0) {
				showDialog(1);
			}
			break;
		case R.id.login_failed_list_item_head_imageview:
			String filePath = (String) v.getTag();

			Intent vIntent = new Intent(this, ChatSinglePhotoActivity.class);
			vIntent.putExtra("srcFile", filePath);
			vIntent.putExtra("fromActivity", "loginActivity");
			this.startActivity(vIntent);
		}
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UpdateEntry vItem = items.get(position);
			// A record at latitude 0 and longitude 0 counts as having no location and is ignored.
			if (vItem.location.getLatitude() == 0 && vItem.location.getLongitude() == 0) {
				return;
			}
			if (!canShowMap()) {
				return;
			}
			//判断网络是否连接
			if (!FileUtil.isNetworkAvailable(LoginFailedListActivity.this)) {
				return;
			}

			if ("CN".equals(countryCode)) {
				String fl = vItem.location.getLatitude() + ","
						+ vItem.location.getLongitude();
			} else {
				//start google map
				String from = vItem.location.getLatitude() + ","
						+ vItem.location.getLongitude();
				// The coordinates go as "lat,lng"; for latitude 39.9 and longitude 116.4 that is
				// "39.9,116.4".
				Intent intent = new Intent(LoginFailedListActivity.this,
						GoogleMapV2Activity.class);
				intent.putExtra("from", from);
				intent.putExtra("fromActivity", "setting");
				startActivity(intent);
			}
		}
	};

	private boolean canShowMap() {
		// The map may open when the country code is "CN" or when the app reports the maps library.
		boolean canUseGoogleMap = "CN".equals(countryCode) || app.hasMapsLibrary;
		return canUseGoogleMap;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// The dialog is built and shown inside this callback, and the method returns null.
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.login_success_info_message);
			dialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok,
					new OnClickListener() {
						public void onClick(View v) {
							// Files are deleted and the views switch to the empty state only when
							// the table clear reports success.
							if (FailedLoginTable.clearFailedLogins(LoginFailedListActivity.this)) {
								deleteImageFiles();
								clearAllButton.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					});
			dialog.setNegativeButton(
					R.string.loginfailedlist_activity_dialog_clean_cancel,
					new OnClickListener() {
						public void onClick(View v) {

						}
					});
			dialog.show();
			break;
		}
		return null;
	}
	
	private void deleteImageFiles() {
		Thread entryDeletedThread = new Thread() {
			@Override
			public void run() {
				// The thread walks the list loaded at the last refresh, deleting each url that is
				// an existing regular file; it signals the handler only if there were entries.
				if (items != null && items.size() > 0) {
					for (UpdateEntry entry : items) {
						if (entry != null && !StringUtil.isEmpty(entry.url)) {
							File file = new File(entry.url);
							if (file.exists() && file.isFile()) {
								file.delete();
							}
						}
					}
					handler.sendEmptyMessage(0);
				}
			}
		};
		entryDeletedThread.start();
	}
}
