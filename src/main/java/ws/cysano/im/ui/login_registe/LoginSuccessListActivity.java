/*
 * Lists the current user's successful-login records from SuccessLoginTable and reloads them on
 * every onStart. Tapping a record with a location opens a map activity, and a head-image tap opens
 * a photo viewer. Clear-all confirms through dialog 1 and deletes that user's rows. It starts a
 * worker thread that deletes the files named by each record's accountName, then reloads the list
 * into the existing adapter. Both list refreshes set the empty text and the clear-all button.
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

import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.update.UsageStats;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.adapter.LoginSuccessAdapter;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class LoginSuccessListActivity extends BaseActivity implements OnClickListener {
	private Button backButton, clearAllButton;
	private TextView emptyView;
	private ListView listView;
	private LoginSuccessAdapter adapter;
	private ArrayList<UsageStats> items;
	private String countryCode = "";
	private KexinApp app;
	/**
	 * Read once in onCreate and used to filter the query in refreshList.
	 */
	private int userId;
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
		userId = AppDataManager.getInstance(this).getCurrentUserId();
		countryCode = PhoneUtil.getLocalCountry(this).domainName;
		app = ((KexinApp) getApplication());
		bindViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshList();
	}

	public void refreshList() {
		// Only records for userId are loaded, with null as the third argument.
		items = SuccessLoginTable.getSuccessLogins(this, userId, null);
		adapter = new LoginSuccessAdapter(items, this, this, countryCode, app);
		listView.setAdapter(adapter);
		// Both views are set in each branch, so clear-all shows again once rows return.
		if (items.size() == 0) {
			clearAllButton.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			clearAllButton.setVisibility(View.VISIBLE);
		}
	}

	private void bindViews() {
		clearAllButton = (Button) findViewById(R.id.login_success_clearall_button);
		clearAllButton.setOnClickListener(this);

		backButton = (Button) findViewById(R.id.login_success_back_button);
		backButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.login_success_list_listview);
		listView.setOnItemClickListener(itemClickListener);
		emptyView = (TextView) findViewById(R.id.tv_login_no_history);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_success_back_button:
				finish();
				break;
			case R.id.login_success_clearall_button:
				if (items != null && items.size() > 0) {
					showDialog(1);
				}
				break;
			case R.id.login_success_list_item_head_imageview:
				String filePath = (String) v.getTag();


				Intent vIntent = new Intent(this, ChatSinglePhotoActivity.class);
				vIntent.putExtra("srcFile", filePath);
				vIntent.putExtra("fromActivity", "loginActivity");
				this.startActivity(vIntent);

				break;
		}
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes items, which holds the same list the adapter was built from.
			UsageStats vItem = items.get(position);
			if (vItem.location.getLatitude() == 0 && vItem.location.getLongitude() == 0) {
				return;
			}
			if (!canShowMap()) {
				return;
			}
			// Unlike canShowMap, which uses the value read in onCreate, this reads the country
			// again at click time.
			String localCountry = PhoneUtil.getLocalCountry(LoginSuccessListActivity.this).domainName;
			//判断网络是否连接
			if (!FileUtil.isNetworkAvailable(LoginSuccessListActivity.this)) {
				return;
			}

			if ("CN".equals(localCountry)) {
				String fl = vItem.location.getLatitude() + ","
						+ vItem.location.getLongitude();
			} else {
				//启新的google map
				String from = vItem.location.getLatitude() + ","
						+ vItem.location.getLongitude();
				// The coordinates go as "lat,lng", the same format the failed-login list uses.
				Intent intent = new Intent(LoginSuccessListActivity.this, GoogleMapV2Activity.class);
				intent.putExtra("from", from);
				intent.putExtra("fromActivity", "setting");
				startActivity(intent);
			}
		}
	};

	private boolean canShowMap() {
		boolean canUseGoogleMap = "CN".equals(countryCode) || app.hasMapsLibrary;
		return canUseGoogleMap;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.info);
				dialog.setMessage(R.string.login_success_info_message);
				dialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok,
						new OnClickListener() {
							public void onClick(View v) {
								// The user id is read again from AppDataManager here rather than
								// from the field.
								AppDataManager appDataManager = AppDataManager.peekInstance();
								int userId = appDataManager.getCurrentUserId();
								if(SuccessLoginTable.deleteSuccessLoginsByAuthority(userId, LoginSuccessListActivity.this)) {
									// deleteImageFiles captures items before it is replaced below,
									// so the thread deletes files for the records that were just
									// removed.
									deleteImageFiles();
									clearAllButton.setVisibility(View.GONE);
									emptyView.setVisibility(View.VISIBLE);
								}
								// The list is reloaded whatever the delete returned, and the
								// adapter is updated in place rather than rebuilt.
								items = SuccessLoginTable.getSuccessLogins(LoginSuccessListActivity.this, userId, null);
								adapter.setItems(items);
								adapter.notifyDataSetChanged();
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

	/**
	 * 删除文件夹下登录成功图片
	 */
	private void deleteImageFiles() {
		// Taking a final copy of the reference keeps the thread on the pre-clear list, while the
		// dialog callback reassigns items.
		final ArrayList<UsageStats> deletedItems = items;
		Thread entryDeletedThread = new Thread() {
			@Override
			public void run() {
				AppDataManager.peekInstance().getGroupSession();
				if (deletedItems != null && deletedItems.size() > 0) {
					for (UsageStats usageStats : deletedItems) {
						// accountName is used as a file path, and only existing regular files are
						// deleted.
						if (usageStats != null && !StringUtil.isEmpty(usageStats.accountName)) {
							File file = new File(usageStats.accountName);

							if (file.exists() && file.isFile()) {
								file.delete();
							}
						}

					}
				}
			}
		};
		entryDeletedThread.start();
	}
}
