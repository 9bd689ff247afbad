/*
 * Shows the current user's password book categories as a scrolling list of freshly inflated rows:
 * built-in books first, whose titles and icons come from resource arrays chosen by the first
 * item's category, then user-defined books. Loading runs initPasswordItems, queryPasswordItems,
 * updateIconsAndTitles and refreshItemViews in that order, and each row is drawn by
 * PasswordItemHolder.bind. The position-keyed itemModes map is shared by all of these and decides
 * each custom row's edit controls, so removing a row also requires shifting the map. The edit
 * button toggles edit mode. A row tap moves an entry, focuses the rename field or opens the child
 * screen, depending on mode, and a PIN broadcast reporting wrong input closes the screen.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * @ClassName PasswordManagerActivity
 * @Description 密码本，主界面
 */
public class PasswordManagerActivity extends BaseActivity implements View.OnClickListener {
	private ScrollView scrollView;

	private ImageView backButton;

	private Button editButton;

	private LinearLayout itemContainer;

	private PasswordItemHolder itemHolder;

	private int[] iconIds;
	/**
	 * Icons for the category-1 layout, indexed by row position in bind; rows past the end reuse
	 * the last icon. It holds one more entry than unchangedIconIds, at the front.
	 */
	private int[] defaultIconIds = {R.drawable.icon_history,R.drawable.icon_zhengjian, R.drawable.icon_qianbao,
			R.drawable.icon_wangye, R.drawable.icon_zhanghao, R.drawable.icon_youjian, R.drawable.icon_qita };
	private int[] unchangedIconIds = {R.drawable.icon_zhengjian, R.drawable.icon_qianbao,R.drawable.icon_wangye, R.drawable.icon_zhanghao, R.drawable.icon_youjian, R.drawable.icon_qita };
	/**
	 * Built-in book titles; their count marks where user-defined rows start in items and in
	 * itemModes.
	 */
	private String[] titles;

	private boolean isEditing;
	/**
	 * Set while an added row is unsaved, so that only one new row can exist at a time.
	 */
	private boolean hasNewItem;
	/**
	 * Taken from the launching intent. Category-1 rows are hidden, and tapping a row moves the
	 * entry childId into that book; any returned activity result clears it.
	 */
	boolean isFromPasswordMove;
	private int childId;
	private int itemType;

	private ArrayList<PasswordItem> items;
	/**
	 * Row position to edit mode: 1 shows the delete icon, 2 is a new unsaved row with add icon and
	 * OK button, 3 shows the delete confirmation button. Positions missing from the map show the
	 * fixed name in edit mode. The linked order is what shiftItemModes iterates.
	 */
	private HashMap<Integer, Integer> itemModes = new LinkedHashMap<Integer, Integer>();

	protected LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password_manager);

		Intent intent = getIntent();
		isFromPasswordMove = intent.getBooleanExtra("isFromPasswordMove",false);
		childId = intent.getIntExtra("childId", -1);
		// initViews must come first because loadData touches editButton and itemContainer.
		initViews();
		loadData();
		// Paired with unregisterReceiver in onDestroy.
		registerPinReceiver();
	}

	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		backButton = (ImageView) findViewById(R.id.iv_back);
		editButton = (Button) findViewById(R.id.btn_edit);
		itemContainer = (LinearLayout) findViewById(R.id.ll_all_group);

		progressDialog = new LoadingDialog(this);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		if (!isFromPasswordMove) {
			// The lock check is skipped when the screen was opened only to pick a move target.
			DotLockHelper.checkDotLock(this, 255, 16);
		}
		syncPasswords();
	}

	//有需要更新的密码详情时，显示加载框并在后台线程更新
	private void syncPasswords() {
		// The background update starts only when some details are reported unencrypted; the dialog
		// cannot be cancelled, so the user waits for it.
		if (PasswordTableOperation.queryHasNotEncryptDetails(this)) {
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					PasswordTableOperation.updateAllDetails(PasswordManagerActivity.this);
					if (!isFinishing()) {
						progressDialog.dismiss();
					}
				}
			}).start();
		}
	}

	private void loadData() {
		//先init，再query
		PasswordTableOperation.initPasswordItems(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this);
		items = PasswordTableOperation.queryPasswordItems(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this);

		if (isFromPasswordMove) {
			editButton.setVisibility(View.INVISIBLE);
		}

		// Must follow the query, since icons, titles and modes are derived from items.
		updateIconsAndTitles();
		refreshItemViews();
	}

	private void registerPinReceiver() {
		registerReceiver(pinReceiver, new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
	}

	public void setTitles(String[] titles) {
		// Every position from titles.length up to items.size() - 1 gets mode 1. Example: 6 titles
		// and 8 items give modes {6:1, 7:1}.
		itemModes.clear();

		this.titles = titles;
		int itemCount = items.size();
		int titleSize = titles.length;
		for (int i = titleSize; i < itemCount; i++) {
			itemModes.put(i, 1);
		}
	}

	public void setIconIds(int[] iconIds) {
		this.iconIds = iconIds;
	}

	private void removeUnusedItems() {
		// Walks backwards so removing index i does not shift indices still to visit. Rows never
		// saved (passwordId 0) are dropped; saved rows are reset to mode 1.
		for (int i = items.size() - 1; i >= titles.length; i--) {
			if (items.get(i).passwordId == 0) {
				items.remove(i);
				itemModes.remove(i);
			} else {
				itemModes.put(i, 1);
			}
		}
	}

	/**
	 * Returns true at the first custom row that has a positive passwordId but an empty title; Done
	 * then leaves edit mode untouched.
	 */
	private boolean hasNamedCustomItem() {
		boolean hasNamed = false;

		int itemCount = items.size();
		int titleSize = titles.length;
		for (int i = titleSize; i < itemCount; i++) {
			PasswordItem item = items.get(i);
			if (item.passwordId > 0 && StringUtil.isEmpty(item.title)) {
				hasNamed = true;
				break;
			}
		}

		return hasNamed;
	}

	/**
	 * Gathers saved items (passwordId > 0) from the tail of the list; the Done handler passes this
	 * list to updatePasswordItems.
	 */
	public ArrayList<PasswordItem> getCustomItems() {
		ArrayList<PasswordItem> customItems = new ArrayList<PasswordItem>();

		int itemCount = items.size();
		int titleSize = titles.length;
		for (int i = titleSize - 1; i < itemCount; i++) {
			PasswordItem item = items.get(i);
			if (item.passwordId > 0) {
				customItems.add(item);
			}
		}

		return customItems;
	}

	public void updateIconsAndTitles() {

		// With an empty list, itemType keeps its previous value, which starts at 0 and selects the
		// unchanged layout.
		if (items.size() > 0) {
			itemType = items.get(0).category;  //按照category 显示不同密码本
		}
		if (itemType == 1) {            //密码记录
			setIconIds(defaultIconIds);

			setTitles(getResources().getStringArray(R.array.password_manager));
		} else {
			setIconIds(unchangedIconIds);

			setTitles(getResources().getStringArray(R.array.password_manager_unchange));
		}

	}

	private void refreshItemViews() {

		// Tags are cleared before removal so the discarded rows drop their PasswordItem
		// references.
		int childCount = itemContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			itemContainer.getChildAt(i).setTag(null);
		}
		itemContainer.removeAllViews();

		int itemCount = items.size();
		// The index passed to bind is the position in items even when rows are skipped, which
		// keeps itemModes, titles and icons aligned with items.
		for (int i = 0; i < itemCount; i++) {

			PasswordItem item = items.get(i);

			//移动密码时不显示密码记录
			if (isFromPasswordMove && item.category == 1) {
				continue;
			}

			View view = getLayoutInflater().inflate(R.layout.view_password_manager_item2, null);
			// The field is overwritten for every row; each holder's listeners capture their own
			// item and position.
			itemHolder = new PasswordItemHolder(view);
			//每个密码 的ll_layout 增加一个回调
			view.findViewById(R.id.ll_layout).setOnClickListener(this);
			//每个密码 的ll_layout 增加一个密码tag
			view.findViewById(R.id.ll_layout).setTag(item);
			//绑定 view 和 item
			itemHolder.bind(getResources(), item, i);
			//注意：view 是每次新 inflate 出来的
			itemContainer.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// In edit mode the back icon is swapped to an add image and appends a row instead
				// of leaving.
				if (isEditing) {
					addItem(v);
				} else {
					PrivateNumberUtils.hideSoftKeyboard(PasswordManagerActivity.this, v);
					finish();
				}
				break;
			case R.id.btn_edit:
				//完成
				if (isEditing) {
					PrivateNumberUtils.hideSoftKeyboard(PasswordManagerActivity.this, v);

					// Done is ignored while a saved custom row has an empty title.
					if (hasNamedCustomItem()) {
						return;
					}
					// Unsaved rows are dropped first, then the remaining custom items are
					// persisted.
					removeUnusedItems();
					PasswordTableOperation.updatePasswordItems(getCustomItems(), String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), this);

					backButton.setImageResource(R.drawable.bt_back);
					editButton.setText(R.string.pwd_edit);

					editButton.setBackgroundDrawable(null);
					hasNewItem = false;
					//编辑
				} else {
					backButton.setImageResource(R.drawable.chat_edit_normal_on);

					editButton.setBackgroundResource(R.drawable.new_bt_done);
					editButton.setText(null);
				}

				// Toggled after both branches so that the refresh rebinds every row in the new
				// mode.
				isEditing = !isEditing;
				//真正去生成每个密码的view
				refreshItemViews();
				break;
			case R.id.ll_layout:
				onItemClicked(v, (PasswordItem) v.getTag());
				break;
			default:
				break;
		}
	}

	public void addItem(View v) {
		if (hasNewItem) {
			return;
		}

		hasNewItem = true;
		PasswordItem item = new PasswordItem();
		item.iconName = "icon_qita";

		// The key equals the current size, which is the new row's position once it is added.
		itemModes.put(items.size(), 2);

		items.add(item);
		refreshItemViews();

		// Posted so the scroll runs after the new row has been laid out.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});

		PrivateNumberUtils.hideSoftKeyboard(PasswordManagerActivity.this, v);
	}

	/**
	 * After the row at index is removed, the entry at index is dropped and higher keys move down
	 * by one. Example: {6:1, 7:3, 8:1} with index 7 becomes {6:1, 7:1}.
	 */
	private void shiftItemModes(int index) {
		HashMap<Integer, Integer> tmp = new LinkedHashMap<Integer, Integer>();
		for (Map.Entry<Integer, Integer> entry : itemModes.entrySet()) {
			int key = entry.getKey();
			if (key < index) {
				tmp.put(key, entry.getValue());
			} else if (key > index) {
				tmp.put(key - 1, entry.getValue());
			}
		}

		itemModes.clear();
		itemModes.putAll(tmp);
		tmp.clear();
	}

	@Override
	public void onBackPressed() {
		// Back in edit mode behaves like Done, so edits are saved before leaving edit mode.
		if (isEditing) {
			onClick(editButton);
		} else {
			super.onBackPressed();
		}
	}

	private void onItemClicked(View view, PasswordItem item) {

		if(item == null) {
			return;
		}

		// Taps that follow one within 400 ms are ignored.
		if (DoubleClickGuard.isFastClickWithin(400L)) {
			return;
		}

		if (isFromPasswordMove) {
			// Category-1 rows cannot receive a moved entry; tapping one does nothing and keeps the
			// screen open.
			if (item.category != 1) {
				PasswordTableOperation.updateChildParentId(childId,this,item.passwordId);
				Intent result = new Intent();
				result.putExtra("isMove", true);
				result.putExtra("item", item);
				setResult(RESULT_OK, result);
				finish();

			}
		} else if (isEditing) {
			//编辑
			EditText nameView = (EditText) view.findViewById(R.id.edt_name);
			// The rename field gets focus only when both it and its parent are visible, i.e. the
			// row is in input mode; the focus calls run 50 ms later.
			if (nameView.getVisibility() == View.VISIBLE
					&& ((View) nameView.getParent()).getVisibility() == View.VISIBLE) {
				final EditText tmp = nameView;
				nameView.postDelayed(new Runnable() {
					@Override
					public void run() {
						tmp.setFocusable(true);
						tmp.requestFocus();
						tmp.setFocusableInTouchMode(true);
					}
				}, 50);

				PrivateNumberUtils.toggleSoftKeyboard(PasswordManagerActivity.this); // 显示键盘
			}
		} else {
			Intent intent = new Intent(PasswordManagerActivity.this, PasswordChildManagerActivity.class);
			intent.putExtra("item", item);
			// Request code 3; any result other than code 255 reloads the list.
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		isFromPasswordMove = false;

		// 255 is the request code given to checkDotLock; returning from the lock screen does not
		// reload.
		switch (requestCode) {
			case 255:

				break;
			default:
				//重新加载列表
				reloadItems();

				break;
		}
	}

	private void reloadItems() {
		// Only queries; initPasswordItems is not run again here.
		items = PasswordTableOperation.queryPasswordItems(String.valueOf(AppDataManager.getInstance(this).getCurrentUserId()), PasswordManagerActivity.this);

		updateIconsAndTitles();
		refreshItemViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int flags = intent.getFlags();
		// A new intent carrying CLEAR_TOP closes this screen.
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
		}
	}

	private class PasswordItemHolder {
		private ImageView iconView;

		private TextView nameView;

		private ImageView operateButton;

		private Button okButton;

		private EditText nameInput;
		private TextView countView;

		private LinearLayout nameLayout;

		private LinearLayout inputLayout;

		private LinearLayout arrowLayout;

		public PasswordItemHolder(View view) {
			operateButton = (ImageView) view.findViewById(R.id.iv_operate);
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			countView = (TextView) view.findViewById(R.id.tv_count);
			nameInput = (EditText) view.findViewById(R.id.edt_name);
			okButton = (Button) view.findViewById(R.id.btn_ok);

			nameLayout = (LinearLayout) view.findViewById(R.id.ll_name);
			inputLayout = (LinearLayout) view.findViewById(R.id.ll_input);
			arrowLayout = (LinearLayout) view.findViewById(R.id.ll_arrow);
		}

		/**
		 * In edit mode, positions present in itemModes show the input layout and mode controls,
		 * and the other rows show the fixed name; outside edit mode only the name and arrow show.
		 */
		private void bind(Resources res, final PasswordItem item, final int position) {

			//编辑
			if (isEditing) {
				okButton.setText(R.string.ok);
				arrowLayout.setVisibility(View.GONE);

				if (itemModes.containsKey(position)) {
					inputLayout.setVisibility(View.VISIBLE);

					nameView.setVisibility(View.GONE);
					nameLayout.setVisibility(View.GONE);

					operateButton.setVisibility(View.VISIBLE);
					switch (itemModes.get(position)) {
						case 1:
							operateButton.setBackgroundResource(R.drawable.green_del);
							okButton.setVisibility(View.GONE);
							break;
						case 2:
							okButton.setText(R.string.ok);
							okButton.setVisibility(View.VISIBLE);
							operateButton.setBackgroundResource(R.drawable.green_add);
							break;
						case 3:
							okButton.setText(R.string.pwd_delete);
							operateButton.setBackgroundResource(R.drawable.green_del);
							okButton.setVisibility(View.VISIBLE);
							break;
						default:
							break;
					}
				} else {
					operateButton.setVisibility(View.INVISIBLE);
					inputLayout.setVisibility(View.GONE);

					nameView.setVisibility(View.VISIBLE);
					nameLayout.setVisibility(View.VISIBLE);
				}
			} else {
				okButton.setText(R.string.pwd_delete);
				okButton.setVisibility(View.GONE);
				operateButton.setVisibility(View.GONE);

				nameView.setVisibility(View.VISIBLE);
				nameLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
				arrowLayout.setVisibility(View.VISIBLE);
			}

			// Example: position 9 with 7 icons uses iconIds[6].
			if (position < iconIds.length) {
				iconView.setBackgroundResource(iconIds[position]);
			} else {
				iconView.setBackgroundResource(iconIds[iconIds.length - 1]);
			}

			// Built-in rows take the resource title; custom rows show item.title.
			if (position < titles.length) {
				nameView.setText(titles[position]);
			} else {
				nameView.setText(item.title);
			}
			countView.setText(res.getString(R.string.pwd_item_manager_count, item.count));
			// Acts only on a mode-1 row, where OK is hidden: it turns the row into mode 3 and
			// fills the input with the current title.
			operateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (okButton.getVisibility() == View.GONE) {
						okButton.setText(R.string.pwd_delete);
						okButton.setVisibility(View.VISIBLE);

						itemModes.put(position, 3);
						nameInput.setText(item.title);

						// to move cursor to last
						// this must after setText
						nameInput.requestFocus();
						nameInput.setSelection(nameInput.length());

						nameInput.setCursorVisible(true); // 显示游标
					}
				}
			});

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//确认删除 密码本
					if (getString(R.string.pwd_delete).equals(okButton.getText().toString())) {
						confirmDelete(item, position);
					}
					//确认修改 密码本标题
					else {
						//名称不能为空，否则重置
						if (nameInput.getText().toString().trim().length() == 0) {
							nameInput.setText(null);
						} else {
							item.title = nameInput.getText().toString().trim();
							// The returned row id, when positive, becomes passwordId and marks the
							// row saved (mode 1); otherwise the row stays unsaved.
							int result = PasswordTableOperation.insertPasswordItem(item, String.valueOf(AppDataManager.getInstance(PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this);
							if (result > 0) {
								hasNewItem = false;

								PrivateNumberUtils.hideSoftKeyboard(PasswordManagerActivity.this, v);

								item.passwordId = result;

								itemModes.put(position, 1);
								okButton.setVisibility(View.GONE);

								operateButton.setBackgroundResource(R.drawable.green_del);
							}
						}
					}
				}
			});

			// The watcher writes each edit's trimmed text back to item.title, so renames reach
			// updatePasswordItems on Done. It is attached after setText, so the initial fill does
			// not go through it.
			PasswordNameWatcher watcher = new PasswordNameWatcher(item);
			nameInput.setText(item.title);
			nameInput.addTextChangedListener(watcher);

			// In edit mode the last row's input takes focus after 50 ms.
			if (isEditing && position == items.size() - 1) {
				final EditText tmp = nameInput;
				nameInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						tmp.setFocusable(true);
						tmp.requestFocus();
						tmp.setFocusableInTouchMode(true);
					}
				}, 50);
			}
		}

		private void confirmDelete(final PasswordItem item, final int position) {
			// Books with no entries are deleted without a confirmation dialog.
			if (item.count == 0) {
				deleteItem(item, position);
			} else {
				MessageDialog dialog = new MessageDialog(PasswordManagerActivity.this);
				dialog.setTitle(R.string.pwd_delete_title);
				dialog.setMessage(R.string.pwd_delete_message);
				dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteItem(item, position);
					}
				});


				dialog.setNegativeButton(R.string.cancel, null);
				dialog.show();
			}
		}

		private void deleteItem(PasswordItem item, int position) {
			if (PasswordTableOperation.deletePasswordItem(item, String.valueOf(AppDataManager.getInstance(PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this)) {
				// If only built-in rows remain, a full reload rebuilds itemModes; otherwise the
				// position's mode is dropped and later keys are shifted down before redrawing.
				items.remove(position);
				//只剩内置密码本时重新加载，否则只刷新列表
				if (items.size() == titles.length) {
					reloadItems();
				} else {
					itemModes.remove(position);
					shiftItemModes(position);

					refreshItemViews();
				}
			} else {
				// On failure the list and modes are left unchanged.
				Toast.makeText(PasswordManagerActivity.this, R.string.pwd_delete_failure, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class PasswordNameWatcher implements TextWatcher {
		private PasswordItem item;

		public PasswordNameWatcher(PasswordItem item) {
			this.item = item;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
		                              int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
		                          int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			item.title = s.toString().trim();
		}
	}

	private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes only when input_correct is false or absent.
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				boolean isOK = intent.getBooleanExtra("input_correct", false);
				if (!isOK) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(pinReceiver);
	}
}
