/*
 * Lists the child password entries under a parent PasswordItem passed in the "item" extra,
 * switching between a list view and an empty view. Tapping an entry opens PasswordDetalisActivity.
 * The edit and empty controls open either a new custom entry or PasswordSelectActivity, and users
 * without premium are stopped at ten passwords. Every child screen uses request code 3, and on
 * RESULT_OK the list is queried again. Long-pressing an entry that has content offers to open that
 * content as a URI or copy it to the clipboard.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.passwordmanager.adapter.PasswordItemAdapter;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class PasswordChildManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private TextView titleView;
	private LinearLayout listLayout;
	private LinearLayout emptyLayout;
	private ListView listView;
	private PasswordItemAdapter adapter;
	private PasswordItem item;
	private int menuCount;
	private MenuListDialog actionSheet;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password_child_manager);
		findViews();
		setupAdapter();
		bindListeners();
	}
	
	private void findViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.lv_password_child_manager);
		emptyLayout =  (LinearLayout) findViewById(R.id.ll_empty);
		listLayout = (LinearLayout) findViewById(R.id.ll_listview);
	}
	
	private void setupAdapter() {
		// The launching intent must carry "item", since refreshList and the category check below
		// dereference it.
		item = getIntent().getParcelableExtra("item");
		adapter = new PasswordItemAdapter(this);
		refreshList();
		listView.setAdapter(adapter);
		// menuCount is the number of built-in category names. Categories above it are custom, and
		// onResume and openEditor treat them differently.
		menuCount = getResources().getStringArray(R.array.password_manager).length; 
		if((item.category) == 1) {
			findViewById(R.id.btn_edit).setVisibility(View.GONE);  
		}
	}
	
	private void refreshList() {
		// Children are matched by the current user id as a string, the parent's category and the
		// parent's passwordId.
		adapter.setItems(PasswordTableOperation.queryChildPasswords(
				String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), item.category, item.passwordId, this));
		if (adapter.isEmpty()) {
			listLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			listLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	private void bindListeners() {
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Custom categories use their own title. Built-in ones look up their name at category - 1,
		// so category 2 reads the second password_manager entry.
		if (item.category > menuCount) {
			adapter.loadItems(item.title);
		} else {
			adapter.loadItems(getResources().getStringArray(R.array.password_manager)[item.category - 1]);
		}
		
		titleView.setText(adapter.getTitle());
		// Category 1 has no edit button and closes itself once it has no entries.
		if (item.category == 1 && adapter.getCount() == 0) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Returns early when DoubleClickGuard reports a click within 400 ms, so a double tap does
		// not start the editor twice.
		if (DoubleClickGuard.isFastClickWithin(400L))
			return;

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_result:
		case R.id.iv_empty:
		case R.id.btn_edit:
			openEditor();
			break;
		}
	}

	private void openEditor() {
		// Without a premium purchase, a user with ten or more passwords sees the premium guide
		// instead of any editor.
		if (!PremiumFeatures.isPremiumPurchased() && 
				PasswordTableOperation.queryPasswordCount(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this) >= 10){
			GuideManager.startPremiumGuide("B5", this);
		}else{
			Intent intent = null;
			// For a custom category, a details screen opens in edit mode with passwordId -1, and
			// the parent's passwordId becomes the new entry's category. Built-in categories go to
			// the selection screen with the parent's id and category.
			if(item.category > menuCount)  {
				intent = new Intent(PasswordChildManagerActivity.this, PasswordDetalisActivity.class);
				PasswordItem item = new PasswordItem();
				item.iconName = "password_icon_qitacustom";
				item.passwordId = -1;
				item.version = R.array.password_account_common_default;
				item.category = this.item.passwordId;
				item.title = this.item.title;
				intent.putExtra("item", item);
				intent.putExtra("isEdit", true);
			} else {
				intent = new Intent(PasswordChildManagerActivity.this, PasswordSelectActivity.class);
				intent.putExtra("id", item.passwordId);
	            intent.putExtra("parentId", item.category);
			}
			startActivityForResult(intent, 3);
		}
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (DoubleClickGuard.isFastClickWithin(400L))
    		return;
		
		Intent intent = new Intent(PasswordChildManagerActivity.this, PasswordDetalisActivity.class);
		PasswordItem item = adapter.getItem(position);
			Logger.info("PasswordChildManagerActivity", " onItemClick == item.id:" + item.passwordId + " : item.parentId" + item.category);
			intent.putExtra("item", item);
			startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(data != null) {
				// When a result reports a move, the returned item replaces the parent, so the
				// re-query below uses its category and id.
				if (data.getBooleanExtra("isMove", false)) {
					item = data.getParcelableExtra("item");
				}
			}
			
			refreshList();
		}
	}
	
	@Override
	public void finish() {
		// Callers always get RESULT_OK, however the screen closes, including the empty category-1
		// case in onResume.
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		super.finish();
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		PasswordItem item = adapter.getItem(position);
		// Only entries with shareType 1, an isFavorite of 0 or more and non-null content get the
		// menu. Returning true consumes every long press, so no item click follows.
		if (item.shareType == 1 && item.isFavorite > -1 && item.content != null) {
			// The dialog is built once and reused through toggleVisibility. The tag is set after
			// either branch, so the actions use the content of the last pressed entry.
			if (actionSheet != null) {
				actionSheet.toggleVisibility();
			} else {
				actionSheet = new MenuListDialog(this, new ItemActionListener());
				actionSheet.setItems(getResources().getStringArray(R.array.password_longclick));
				actionSheet.show();
			}
			actionSheet.setTag(item.content);
		}
		return true;
	}
	
	private class ItemActionListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Opens the stored content as a URI with ACTION_VIEW. If no app can handle it, a toast
			// appears; other failures are only logged. Index 1 copies the same text to the
			// clipboard.
			case 0:
				Intent intent = new Intent();
                intent.setData(Uri.parse(actionSheet.getTag()));
                intent.setAction(android.content.Intent.ACTION_VIEW);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error("PasswordChildManagerActivity", "No Broswer:" + e.getMessage());
                    Toast.makeText(PasswordChildManagerActivity.this, R.string.toast_no_browser, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                	Logger.error("PasswordChildManagerActivity", "No Broswer:" + e.getMessage());
                }
				break;
			case 1:
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(actionSheet.getTag());
				break;
			default:
				break;
			}
		}
	}
}
