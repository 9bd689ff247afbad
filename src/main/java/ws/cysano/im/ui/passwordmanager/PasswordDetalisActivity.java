/*
 * Displays one stored password record and lets the user switch between a read-only view and an
 * edit mode that writes the record back through PasswordTableOperation. loadDetails copies the
 * launching item into detailsItem, then loads the record's field groups into itemGroups and its
 * photo paths into photoPaths. itemGroups is a TreeMap keyed by group number; buildGroupViews
 * treats its lowest-keyed entry as the title row and inflates one block of rows for each later
 * group. Edits flow from per-field TextWatchers straight into the PasswordItem objects held in
 * itemGroups, so saveDetails only has to persist that map. Child screens (add column, create
 * password, share, photo pickers, preview, move) report back through onActivityResult, which
 * updates itemGroups or photoPaths and redraws with updateViews.
 */
package ws.cysano.im.ui.passwordmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.passwordtype.PasswordTypeMapper;
import ws.cysano.im.service.ScreenLockouter;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.SelectSendSinglePhotoActivity;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CustomEditText;
import ws.cysano.im.ui.view.DatePickerDialog2;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.privatecall.R;

/**
 * This is a class of password detail page.
 */
public class PasswordDetalisActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "PasswordDetalisActivity";

	/**
	 * Request codes tell apart the child activities whose results onActivityResult handles;
	 * REQUEST_CODE_MOVE is also matched before the shared default branch, which still runs after
	 * it.
	 */
	private static final int REQUEST_CODE_MODIFY = 1;
	private static final int REQUEST_CODE_ADD_COLUMN = 2;
	private static final int REQUEST_CODE_SHARE = 3;
	private static final int REQUEST_CODE_NATIVE_CHAT_PAGE = 4;
	private static final int REQUEST_CODE_SHOW_PHOTO_ADD_PHOTO_DIALOG = 5;
	private static final int REQUEST_CODE_OPEN_SYSTEM_CAMERA = 6;
	private static final int REQUEST_CODE_OPEN_SYSTEM_ALBUM = 7;
	private static final int REQUEST_CODE_OPEN_HIDDEN_ALBUM = 8;
	private static final int REQUEST_CODE_SHOW_PHOTO_PREVIEW = 9;
	private static final int REQUEST_CODE_MOVE = 10;

	private EditText titleNameEdit;
	private EditText titleValueEdit;
	private EditText createNameEdit;
	private EditText createValueEdit;
	private EditText modifyNameEdit;
	private EditText modifyValueEdit;
	private TextView titleText;
	private RelativeLayout titleBar;
	private Button editButton;
	private Button backButton;
	private Button shareButton;
	private Button moveButton;
	private Button deleteButton;
	private LinearLayout createLayout;
	private LinearLayout modifyLayout;
	private LinearLayout groupContainer;
	private Button addGroupButton;
	private Button addPhotoButton;

  	/**
  	 * Month numbers as strings, filled in loadDetails and used only by isValidDate to cap the day
  	 * of the month.
  	 */
  	private List<String> longMonthList;
	private List<String> shortMonthList;

	private ScrollView scrollView;

	/**
	 * Horizontal strip of attached photos, fed by photoAdapter from photoPaths; loadDetails gives
	 * it the screen's short side so it can size itself.
	 */
	private photogallery photoGallery;
	private PhotoAdapter photoAdapter;
	/**
	 * Reference layout width; PhotoAdapter scales its 200-unit thumbnail by screenShortSide /
	 * designWidth.
	 */
	public int designWidth = 720;
	public int designHeight = 1180;

	private LayoutInflater inflater;

	/**
	 * Working copy of the record header, built in loadDetails; its passwordId is the key for every
	 * database call on this screen.
	 */
	private PasswordItem detailsItem;
	/**
	 * Field groups keyed by group number; TreeMap order matters because the first entry is drawn
	 * as the title row and removeEmptyItems counts positions across groups in key order.
	 */
	private TreeMap<Integer, ArrayList<PasswordItem>> itemGroups;

	/**
	 * Set only after a successful delete so that finish() skips refreshing the record's time.
	 */
	private boolean isDeleted;
	private boolean isEditMode;
	/**
	 * Set after a save or a child result, after which updateViews draws itemGroups as stored
	 * instead of rebuilding the default columns.
	 */
	private boolean isModified;

	/**
	 * When true, finish() reports RESULT_OK to the caller.
	 */
	private boolean isResultChanged;

	/**
	 * Content of the launching item, placed into the first default column when a new record is
	 * built from columnTitles.
	 */
	private String sharedContent;
	/**
	 * Highest index of columnTitles; rows numbered up to this in buildGroupViews take their names
	 * from columnTitles, later rows from the password_columns resource.
	 */
	private int lastFixedIndex;
	/**
	 * Default column specs from detailsItem.getDefaultValues: entry 0 is parsed as an int into
	 * detailsItem.state, and entries from 1 on are column titles with an optional "_d", "_p", "_h"
	 * or "_w" suffix.
	 */
	private String[] columnTitles;

	/**
	 * The title field's own filters, saved before any redraw so buildGroupViews can restore them
	 * after view mode has replaced them.
	 */
	private InputFilter[] titleFilters;
	/**
	 * Watcher currently bound to titleValueEdit, kept so the next redraw can remove it before
	 * binding a new one.
	 */
	private TextWatcher titleWatcher;

	/**
	 * Date last used to seed the date picker; loadDetails resets pickYear to -1.
	 */
	private int pickYear;
	private int pickMonth;
	private int pickDay;

	/**
	 * Created on first use and reused through showAgain on later delete taps.
	 */
	private MenuListDialog deleteDialog;
	/**
	 * Short side of the screen in pixels, set in loadDetails whichever way the device is held, and
	 * read by PhotoAdapter and the photo-saving calls.
	 */
	public static int screenShortSide; //宽
	public static int screenLongSide; //高
	/**
	 * Paths of the photos attached to this record; saveDetails persists the list and the gallery
	 * adapter draws it.
	 */
	private ArrayList<String> photoPaths;
	/**
	 * When true, finish() closes at once without touching the database or setting a result; used
	 * after a successful move.
	 */
	boolean forceFinish;
	private ImageView lineImage1, lineImage2, addPhotoLine2, addPhotoLine3, addPhotoLine4, addPhotoLine5;

 	/**
 	 * Holds the file paths of the photo being taken or imported between launching a picker or
 	 * camera and handling its result; static, so it outlives the activity instance that set it.
 	 */
 	public static MsgFilePaths pendingPhoto;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_password_details);
		initViews();
		loadDetails();
	}

	/**
	 * Looks up every view once and attaches the photo gallery adapter; the gallery's delete
	 * callback removes a photo only in edit mode and opens the preview otherwise.
	 */
	private void initViews() {
		inflater = LayoutInflater.from(this);
		editButton = (Button) findViewById(R.id.btn_edit);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		titleText = (TextView) findViewById(R.id.tv_title);
		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		groupContainer = (LinearLayout) findViewById(R.id.ll_all_group);
		createLayout = (LinearLayout) findViewById(R.id.layout_create);
		modifyLayout = (LinearLayout) findViewById(R.id.layout_modify);

		createNameEdit = (EditText) createLayout.findViewById(R.id.edt_name);
		createValueEdit = (EditText) createLayout.findViewById(R.id.edt_value);
		modifyNameEdit = (EditText) modifyLayout.findViewById(R.id.edt_name);
		modifyValueEdit = (EditText) modifyLayout.findViewById(R.id.edt_value);

		titleNameEdit = (EditText) findViewById(R.id.layout_title).findViewById(
				R.id.edt_name);
		titleValueEdit = (EditText) findViewById(R.id.layout_title)
				.findViewById(R.id.edt_value);

		backButton = (Button) findViewById(R.id.btn_back);
		shareButton = (Button) findViewById(R.id.btn_share);
		deleteButton = (Button) findViewById(R.id.btn_delete);
		addGroupButton = (Button) findViewById(R.id.btn_add_group);
		addPhotoButton = (Button) findViewById(R.id.btn_add_photo);
		addPhotoLine2 = (ImageView) findViewById (R.id.btn_add_photo_iv_line2);
		addPhotoLine3 = (ImageView) findViewById (R.id.btn_add_photo_iv_line3);
		addPhotoLine4 = (ImageView) findViewById (R.id.btn_add_photo_iv_line4);
		addPhotoLine5 = (ImageView) findViewById (R.id.btn_add_photo_iv_line5);
		photoGallery = (photogallery) findViewById(R.id.photo_gallery);
		lineImage1 = (ImageView) findViewById(R.id.iv_line1);
		lineImage2 = (ImageView) findViewById(R.id.iv_line2);
		moveButton = (Button) findViewById(R.id.btn_move);

		photoAdapter = new PhotoAdapter(this);
		photoGallery.setAdapter(photoAdapter);
		photoGallery.setOnItemClickListener(new photogallery.IOnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				openPhotoPreview(position);
			}
			@Override
			public void onItemDelete(int position) {
				if (isEditMode) {
					removePhoto(position);
				} else {
					openPhotoPreview(position);
				}
			}
		});
	}

	/**
	 * Reads the "item" extra, and finishes straight away if it is missing; otherwise prepares
	 * detailsItem, loads groups and photos from the database and draws the screen.
	 */
	private void loadDetails() {
		pickYear = -1;
		PasswordItem item = this.getIntent().getParcelableExtra("item");
		if (item == null) {
			finish();
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (screenHeight < screenWidth) {
				PasswordDetalisActivity.screenShortSide = screenHeight;
				PasswordDetalisActivity.screenLongSide = screenWidth;
			} else {
				PasswordDetalisActivity.screenShortSide = screenWidth;
				PasswordDetalisActivity.screenLongSide = screenHeight;
			}
			photoGallery.setScreenWidth(PasswordDetalisActivity.screenShortSide);

			// Months with 31 days and months with 30 days; every other month number is treated as
			// February by isValidDate.
			String[] longStr = { "1", "3", "5", "7", "8", "10", "12" };
			longMonthList = Arrays.asList(longStr);

			String[] shortStr = { "4", "6", "9", "11" };
			shortMonthList = Arrays.asList(shortStr);

			isEditMode = this.getIntent().getBooleanExtra("isEdit", false);
			detailsItem = new PasswordItem();

			// The launching item's title becomes detailsItem.content, which is the text shown in
			// the title field, while its content is kept in sharedContent for the first column.
			detailsItem.iconName = item.iconName;
			detailsItem.content = item.title;
			detailsItem.category = item.category;
			detailsItem.title = getString(R.string.password_item_title);
			detailsItem.passwordId = item.passwordId;
			detailsItem.createTime = item.createTime;
			detailsItem.updateTime = item.updateTime;
			detailsItem.version = item.version;
			detailsItem.isFavorite = 0;

			sharedContent = item.content;
			// Name and timestamp fields are display-only in both modes.
			titleNameEdit.setEnabled(false);
			createNameEdit.setEnabled(false);
			modifyNameEdit.setEnabled(false);
			createValueEdit.setEnabled(false);
			modifyValueEdit.setEnabled(false);
			modifyLayout.findViewById(R.id.iv_line).setVisibility(View.GONE);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			itemGroups = PasswordTableOperation.queryPasswordDetails(
					item.passwordId, this);
			// A missing photo list is replaced by an empty one so that the adapter and size checks
			// further down can use photoPaths without null checks.
			photoPaths = PasswordTableOperation.queryPasswordPhotos(detailsItem.passwordId,this);
			if(photoPaths == null){
				photoPaths = new ArrayList<String>();
			}
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
			// toggleEditMode flips isEditMode and styles the buttons for the state it is leaving,
			// so the flag is first set to the opposite of the wanted mode; for example isEdit=true
			// sets false, then the toggle shows Cancel/Done and leaves the flag true.
			if (isEditMode) {
				isEditMode = false;
				toggleEditMode(editButton);
			} else {
				isEditMode = true;
				toggleEditMode(editButton);
			}
			// Must run after the mode is set and before updateViews, because buildItemsFromColumns
			// and buildGroupViews both index into columnTitles; lastFixedIndex is the last valid
			// index, e.g. 3 for a four-entry array.
			columnTitles = detailsItem.getDefaultValues(this);
			lastFixedIndex = columnTitles.length - 1;
			detailsItem.state = Integer.parseInt(columnTitles[0]);

			// Captured before the first redraw so buildGroupViews can restore the title field's
			// original filters after setupFieldBehavior has swapped them.
			titleFilters = titleValueEdit.getFilters();
			updateViews();
		}
	}

	/**
	 * Turns columnTitles entries 1 onward into empty rows for a new record, so the result holds
	 * columnTitles.length - 1 items in column order.
	 */
	private ArrayList<PasswordItem> buildItemsFromColumns() {
		ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();

		if (columnTitles != null) {
			for (int i = 1; i < columnTitles.length; i++) {
				PasswordItem item = new PasswordItem();

				// The suffix after "_" picks the field kind: "d" sets position (date field), "p"
				// sets orderIndex (password field), "h" sets encryptType and "w" sets shareType;
				// for example "Name_p" gives title "Name" with orderIndex 1, while a title with
				// more than one "_" keeps none of its text.
				String[] temp = columnTitles[i].split("_");
				if (temp.length == 1) {
					item.title = columnTitles[i];
				} else if (temp.length == 2) {
					item.title = temp[0];
					if ("d".equalsIgnoreCase(temp[1])) {
						item.position = 1;
					} else if ("p".equalsIgnoreCase(temp[1])) {
						item.orderIndex = 1;
					} else if ("h".equalsIgnoreCase(temp[1])) {
						item.encryptType = 1;
					} else if ("w".equalsIgnoreCase(temp[1])) {
						item.shareType = 1;
					}
				}
				// Only the first column receives the launching item's content.
				if (i == 1) {
					item.content = sharedContent;
				}
				// isFavorite and syncFlag both start as the column index; buildGroupViews uses
				// isFavorite to look up the display name, and the title watcher compares edits
				// against syncFlag.
				item.isFavorite = i;
				item.syncFlag = i;

				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Redraws everything from itemGroups and the edit flag: the groups, the buttons for the
	 * current mode, the photo strip and the create and modify time rows.
	 */
	private void updateViews() {
		titleNameEdit.setText(R.string.password_item_title);

		// A record with a non-zero createTime, or one that has been saved or changed by a child
		// screen, is drawn from itemGroups as it is; otherwise itemGroups is rebuilt as group 0
		// holding detailsItem (the title row) and group 1 holding the default columns.
		if (isModified || detailsItem.createTime != 0) {
			buildGroupViews();
		} else {
			itemGroups.clear();
			ArrayList<PasswordItem> shadowItems = buildItemsFromColumns();

			ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
			items.add(detailsItem);
			itemGroups.put(0, items);

			itemGroups.put(1, shadowItems);
			buildGroupViews();
		}
		ViewGroup.LayoutParams cp = backButton.getLayoutParams();
		if (isEditMode) {
			shareButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			addGroupButton.setVisibility(View.VISIBLE);
			// In edit mode the photo strip is hidden for a negative passwordId; otherwise it is
			// shown even when empty.
			if(detailsItem.passwordId < 0) {
				photoGallery.setVisibility(View.GONE);
			} else {
				photoGallery.setVisibility(View.VISIBLE);
			}
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
			lineImage1.setVisibility(View.VISIBLE);
			lineImage2.setVisibility(View.VISIBLE);

			addPhotoLine5.setVisibility(View.GONE);

			createLayout.setVisibility(View.GONE);
			modifyLayout.setVisibility(View.GONE);
			titleBar.setPadding((int) this.getResources().getDimension(R.dimen.space_15), 0, (int) this.getResources().getDimension(R.dimen.space_15), 0);
			cp.width = (int) this.getResources().getDimension(R.dimen.space_58);
		} else {
			titleBar.setPadding((int) this.getResources().getDimension(R.dimen.space_5), 0, (int) this.getResources().getDimension(R.dimen.space_15), 0);
			if(AppPackageUtil.isShareDisabled(this)){
				shareButton.setVisibility(View.GONE);
			}else{
				shareButton.setVisibility(View.VISIBLE);
			}
			moveButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			addGroupButton.setVisibility(View.GONE);
			// In view mode the strip appears only when at least one photo is attached.
			if(photoPaths != null && photoPaths.size() > 0) {
				photoGallery.setVisibility(View.VISIBLE);
			}else{
				photoGallery.setVisibility(View.GONE);
			}

			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
			lineImage1.setVisibility(View.GONE);
			lineImage2.setVisibility(View.GONE);

			// The create and modify rows and the divider above them show only when the record has
			// the matching timestamp.
			addPhotoLine5.setVisibility((detailsItem.createTime == 0 ? View.GONE: View.VISIBLE));

			createLayout.setVisibility((detailsItem.createTime == 0 ? View.GONE
					: View.VISIBLE));
			modifyLayout.setVisibility((detailsItem.updateTime == 0 ? View.GONE
					: View.VISIBLE));
			cp.width = (int) this.getResources().getDimension(R.dimen.space_44);
		}
		createValueEdit.setText(detailsItem.getCreateTimeString());
		modifyValueEdit.setText(detailsItem.getUpdateTimeString());

		String[] timeTexts = getResources().getStringArray(R.array.password_time);
		createNameEdit.setText(timeTexts[0]);
		modifyNameEdit.setText(timeTexts[1]);
		// The detail title is set only for a record with a non-zero createTime.
		if (detailsItem.createTime != 0)
			titleText.setText(R.string.pwd_detail);
	}

	/**
	 * Rebuilds groupContainer from itemGroups in ascending key order. The first entry fills the
	 * fixed title field from its first item; each later entry becomes a block of rows plus an
	 * add-column footer. j counts rows across all blocks, starting at 1 after the title, and
	 * decides where each row's name comes from.
	 */
	private void buildGroupViews() {
		String[] defaultTexts = getResources().getStringArray(
				R.array.password_columns);

		groupContainer.removeAllViews();
		ViewGroup groupLayout;
		PasswordItem mItem;
		CustomEditText passwordEdit;
		EditText nameEdit;

		Iterator<Entry<Integer, ArrayList<PasswordItem>>> iterator = itemGroups
				.entrySet().iterator();
		ArrayList<PasswordItem> items;
		Entry<Integer, ArrayList<PasswordItem>> entry;

		int j = 0;
		while (iterator.hasNext()) {
			entry = iterator.next();
			items = entry.getValue();
			if (j == 0) {
				j++;
				// The title field is reused on every redraw, so its filters are restored and the
				// previous watcher is removed; otherwise old watchers would keep writing into
				// items that are no longer shown.
				titleValueEdit.setFilters(titleFilters);
				if (titleWatcher != null) {
					titleValueEdit.removeTextChangedListener(titleWatcher);
					titleWatcher = null;
				}
				// When the title content matches a key in PasswordTypeMapper, the matching string
				// resource is shown instead of the raw value.
				if(PasswordTypeMapper.getTypeStringIds().get(items.get(0).content) != null) {
					titleValueEdit.setText(getString(PasswordTypeMapper.getTypeStringIds().get(items.get(0).content)));
				} else {
					titleValueEdit.setText(items.get(0).content);
				}
				bindTextWatcher(items.get(0), titleValueEdit, false, false, true);
				setupFieldBehavior(items.get(0), titleValueEdit);
				setupTitleField();
			} else {
				int key = entry.getKey();
				groupLayout = (ViewGroup) inflater.inflate(
						R.layout.view_password_details_layout, null);

				int count = items.size();
				for (int i = 0; i < count; i++) {
					mItem = items.get(i);
					View layout = inflater.inflate(R.layout.view_password_item,
							null);
					// Only the first row of a block keeps its divider line.
					if (i != 0) layout.findViewById(R.id.iv_line).setVisibility(View.GONE);
					nameEdit = (EditText) layout.findViewById(R.id.edt_name);
					passwordEdit = (CustomEditText) layout.findViewById(R.id.edt_value);
					if (!isEditMode) {
						nameEdit.setEnabled(false);
						passwordEdit.setInputType(InputType.TYPE_NULL);
						passwordEdit.setEnabled(false);
					} else {
						passwordEdit.setEnabled(true);
					}
					// Rows up to lastFixedIndex are named from columnTitles and later rows from
					// password_columns, in both cases using the part before "_"; a negative
					// isFavorite means the user renamed the row, so its own title is used. For
					// example with lastFixedIndex 3, rows j=1..3 use columnTitles and row 4 onward
					// uses password_columns.
					if (j <= lastFixedIndex) {
						if (mItem.isFavorite > -1) {
							nameEdit.setText(columnTitles[mItem.isFavorite]
									.split("_")[0]);
						} else {
							nameEdit.setText(mItem.title);
						}
					} else {
						if (mItem.isFavorite > -1) {
							nameEdit.setText(defaultTexts[mItem.isFavorite]
									.split("_")[0]);
						} else {
							nameEdit.setText(mItem.title);
						}
					}

					passwordEdit.setText(mItem.content);
					// The name watcher checks titles against columnTitles only for rows with j
					// strictly below lastFixedIndex, and against password_columns otherwise.
					bindTextWatcher(mItem, nameEdit, true, false, (j < lastFixedIndex));
					bindTextWatcher(mItem, passwordEdit, false,
							(mItem.orderIndex == 1), false);
					if (mItem.position == 1) {
						passwordEdit.setHint("YY-MM-DD");
						setupDatePicker(passwordEdit);
					} else if (mItem.orderIndex == 1) {
						View passwordView = layout.findViewById(R.id.iv_password);
						passwordView.setOnClickListener(this);
						// The tag "groupKey_rowIndex" lets togglePasswordVisibility find the item
						// again, e.g. "1_2" for the third row of group 1.
						passwordView.setTag(key + "_" + i);

						if (isEditMode) {
							if (isBlank(mItem.content))
								passwordView.setVisibility(View.VISIBLE);
							passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							if (!isBlank(mItem.content)) {
								passwordView.setVisibility(View.VISIBLE);
							}
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
						// An empty password shows the create icon; a filled one shows an icon
						// chosen by comparing the field's input type with 144, the same value
						// togglePasswordVisibility tests when switching the reveal state.
						if (isBlank(mItem.content)) {
							passwordView
									.setBackgroundResource(R.drawable.icon_password);
						} else {
							if (passwordEdit.getInputType() == 144) {
								passwordView.setBackgroundResource(R.drawable.mima_buxianshi);
							} else {
								if (isEditMode) {
									passwordEdit.setSingleLine(false);
								}
								passwordView.setBackgroundResource(R.drawable.mima_xianshi);
							}
						}
						if (!isEditMode) {
							passwordEdit.setEnabled(false);
						}
					} else if (mItem.encryptType == 1) {
						passwordEdit.setSingleLine();
						if (isEditMode) {
							passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
						}
					} else if (mItem.shareType == 1) {
						// Link fields get an auto-link mask and, when non-empty, have their
						// content parsed as HTML.
						passwordEdit.setAutoLinkMask(1);
						if (!isBlank(mItem.content)) {
							passwordEdit.setText(Html.fromHtml(mItem.content));
						}
					}
					setupFieldBehavior(mItem, passwordEdit);
					groupLayout.addView(layout);
					j++;
				}

				// Each block ends with an add-column row, visible only in edit mode; its tag
				// carries the group key that openAddColumn receives.
				View layout = inflater.inflate(
						R.layout.view_password_item_bottom_no_line, null);
				layout.findViewById(R.id.tv_add_column).setOnClickListener(this);
				layout.findViewById(R.id.tv_add_column).setTag(key);
				layout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
				groupLayout.addView(layout);
				groupContainer.addView(groupLayout);
			}
		}
	}

	/**
	 * Edit mode focuses the title with the cursor at the end and shows a clear button; the
	 * listeners that view mode set are removed first so the keyboard is no longer hidden on every
	 * tap.
	 */
	private void setupTitleField() {
		ViewGroup parent = (ViewGroup) titleValueEdit.getParent();
		View deleteView = parent.findViewById(R.id.iv_delete);
		if (isEditMode) {
			titleValueEdit.requestFocus();
			titleValueEdit.setCursorVisible(true);
			titleValueEdit.setSelection(titleValueEdit.length());

			titleValueEdit.setOnFocusChangeListener(null);
			titleValueEdit.setOnTouchListener(null);
			titleValueEdit.setOnClickListener(null);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					titleValueEdit.setText(null);
				}
			});
			deleteView.setVisibility(View.VISIBLE);
		} else {
			titleValueEdit.clearFocus();
			deleteView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing in edit mode. In view mode date fields are disabled, link fields keep their
	 * behavior so links stay tappable, password fields are disabled, and any other field stays
	 * enabled but gets a filter that keeps typing from changing its text. All but date and link
	 * fields then hide the soft keyboard on touch, on focus and on click.
	 */
	private void setupFieldBehavior(final PasswordItem item, final EditText field) {
		if (!isEditMode) {
			if (item.position == 1) {
				field.setEnabled(false);
				return;
			} else if (item.shareType == 1) {
				return;
			} else if (item.orderIndex == 1) {
				field.setEnabled(false);
			} else {
				if (field != titleValueEdit) {
					field.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				field.setSingleLine(false);
				field.setFilters(new InputFilter[] { new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart,
							int dend) {
						// A deletion (empty source) returns the text being replaced, so it is put
						// back; any insertion is replaced by item.content.
						if (source.length() < 1) {
							return dest.subSequence(dstart, dend);
						}
						return item.content;
					}
				} });
			}
			field.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					PrivateNumberUtils.hideSoftKeyboard(PasswordDetalisActivity.this, v);
					field.setCursorVisible(false);
					return false;
				}
			});

			field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, boolean hasFocus) {
					if (hasFocus) {
						// The keyboard is hidden 30 ms later, after the current focus or click
						// event has been handled, rather than inside the callback.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								PrivateNumberUtils.hideSoftKeyboard(PasswordDetalisActivity.this, field);
							}
						}, 30);
					}
				}
			});
			field.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							PrivateNumberUtils.hideSoftKeyboard(PasswordDetalisActivity.this, field);
						}
					}, 30);
				}
			});
		}
	}

	/**
	 * Turns a date field into a picker trigger: every touch event other than ACTION_UP is
	 * consumed, and the UP opens DatePickerDialog2 seeded with today's date.
	 */
	private void setupDatePicker(final EditText passwordEdit) {
		passwordEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				// The tag "1" marks a field whose picker was opened; losing focus clears it.
				passwordEdit.setTag("1");
				PrivateNumberUtils.hideSoftKeyboard(PasswordDetalisActivity.this, v);

				Calendar cal = Calendar.getInstance();
				pickYear = cal.get(Calendar.YEAR);
				pickMonth = cal.get(Calendar.MONTH);
				pickDay = cal.get(Calendar.DATE);
				DatePickerDialog2 datePickerDialog = new DatePickerDialog2(
						PasswordDetalisActivity.this, pickYear, pickMonth,
						pickDay, new DatePickerDialog2.DateSetListener() {
							@Override
							public void onDateSet(int year, int month,
									int dayOfMonth) {
								// The chosen date is written as "year-month-day" only when
								// isValidDate accepts the day, so a rejected pick leaves the field
								// unchanged.
								if (isValidDate(year, month, dayOfMonth)) {
									passwordEdit.setText(year + "-" + month
											+ "-" + dayOfMonth);
								}
							}
						});
				datePickerDialog.show();

				return true;
			}
		});
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordEdit.setCursorVisible(false);
					PrivateNumberUtils.hideSoftKeyboard(PasswordDetalisActivity.this, v);
				} else {
					passwordEdit.setTag(null);
				}
			}
		});
	}

	/**
	 * Checks only the upper bound on the day: months in longMonthList accept any day, months in
	 * shortMonthList allow up to 30, and any other month number allows 29 in a leap year and 28
	 * otherwise. For example month "2" in year 2000 (divisible by 400) allows 29, in 1900
	 * (divisible by 100 but not 400) only 28.
	 */
	private boolean isValidDate(int year, int month, int dayOfMonth) {
		if (longMonthList.contains(String.valueOf(month))) {
			return true;
		}

		if (!shortMonthList.contains(String.valueOf(month))) {
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				return dayOfMonth <= 29;
			} else {
				return dayOfMonth <= 28;
			}
		} else {
			return dayOfMonth <= 30;
		}
	}

	/**
	 * Ties a field to the PasswordItem it edits; isTitle selects whether the text updates
	 * item.title or item.content, isPassword turns on the reveal-icon handling, and isFromDefault
	 * chooses columnTitles rather than password_columns for the title comparison.
	 */
	private void bindTextWatcher(final PasswordItem item, final EditText field,
			final boolean isTitle, final boolean isPassword,
			final boolean isFromDefault) {
		if (!isEditMode) {
			if (!isTitle) {
				field.addTextChangedListener(new TextWatcher() {
					String text;

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						text = s.toString();
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().equals(text)) {
						}
					}
				});
			}
			return;
		}
		// Edit-mode watcher; beforeTextChanged keeps the previous text so afterTextChanged can put
		// it back.
		TextWatcher watcher = new TextWatcher() {
			String text;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				text = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isTitle) {
					item.title = s.toString();
					try {
						String[] textArray = isFromDefault ? columnTitles
								: getResources().getStringArray(
										R.array.password_columns);
						// A name that, once trimmed, still equals the default at syncFlag keeps
						// its column index in isFavorite, so buildGroupViews keeps showing the
						// default name; any other name, or an index out of range, sets isFavorite
						// to -1.
						if (item.title.trim().equals(textArray[item.syncFlag])) {
							item.isFavorite = item.syncFlag;
						} else {
							item.isFavorite = -1;
						}
					} catch (Exception e) {
						e.printStackTrace();
						item.isFavorite = -1;
					}
				} else {
					// Date, password and "h" fields accept only ASCII: if the new text has any
					// non-ASCII character the whole field is put back to the previous text, which
					// runs this watcher again with the restored value.
					if ((item.position == 1) || isPassword
							|| (item.encryptType == 1)) {
						if (s.toString().equals(text))
							return;
						if (containsNonAscii(s.toString())) {
							s.replace(0, s.length(), text);
						}
					}
					item.content = s.toString();
				}
				ViewGroup parent = (ViewGroup) field.getParent();
				View passwordView = parent.findViewById(R.id.iv_password);
				// Password rows show the create icon only while empty and hide the reveal icon
				// once text is entered.
				if (isPassword) {
					if (isBlank(s.toString())) {
						passwordView.setVisibility(View.VISIBLE);
						passwordView
								.setBackgroundResource(R.drawable.icon_password);
					} else {
						passwordView.setVisibility(View.GONE);
						if (field.getInputType() == 144) {
							passwordView
									.setBackgroundResource(R.drawable.mima_buxianshi);
						} else {
							passwordView
									.setBackgroundResource(R.drawable.mima_xianshi);
						}
					}
				}
			}
		};
		field.addTextChangedListener(watcher);
		// Only the title field's watcher is remembered, because that field is reused across
		// redraws and must have its watcher removed.
		if (field == titleValueEdit) {
			titleWatcher = watcher;
		}
	}

	/**
	 * Any character outside ASCII takes more than one byte in UTF-8, so a byte count larger than
	 * the character count reveals it; for example "aé" has 2 characters but 3 bytes.
	 */
	private boolean containsNonAscii(String str) {
		try {
			if (str.getBytes("UTF-8").length != str.length())
				return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Blank extra rows are dropped before saving so they are not stored, and the view is
		// redrawn in the new mode.
		case R.id.btn_edit:
			PrivateNumberUtils.hideSoftKeyboard(this, v);
			removeEmptyItems();
			if (isEditMode) {
				saveDetails();
			}

			toggleEditMode(v);
			updateViews();
			break;
		case R.id.iv_password:
			togglePasswordVisibility(v);
			break;
		// Cancel in edit mode closes a record with no createTime; otherwise it returns to view
		// mode without calling saveDetails.
		case R.id.btn_back:
			if (!isEditMode) {
				finish();
			} else {
				PrivateNumberUtils.hideSoftKeyboard(this, v);
				if (detailsItem.createTime == 0) {
					finish();
					break;
				}
				removeEmptyItems();
				toggleEditMode((Button) findViewById(R.id.btn_edit));
				updateViews();
			}
			break;
		case R.id.btn_add_group:
			// A new group gets the key one past the current highest key.
			openAddColumn(itemGroups.lastKey() + 1, true);
			break;
		case R.id.btn_add_photo:
			openAddPhoto(detailsItem.passwordId);
			break;
		case R.id.btn_move:
			moveToGroup();
			break;
		case R.id.btn_share:

			shareDetails();
			break;
		case R.id.btn_delete:
			showDeleteDialog();
			break;
		case R.id.tv_add_column:
			// The footer tag holds the group key set in buildGroupViews.
			openAddColumn(Integer.parseInt(v.getTag().toString()), false);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the manager screen in move mode for this record; a RESULT_OK reply closes this screen
	 * through REQUEST_CODE_MOVE.
	 */
	private void moveToGroup(){
		Intent intent = new Intent(this , PasswordManagerActivity.class);
		intent.putExtra("isFromPasswordMove", true);
		intent.putExtra("childId", detailsItem.passwordId);
		startActivityForResult(intent, REQUEST_CODE_MOVE);
	}

	@Override
	public void finish() {
		if(forceFinish){
			super.finish();
			return;
		}
		if (!isDeleted && !this.getIntent().getBooleanExtra("isEdit", false)
				 && detailsItem != null) {
			Logger.log(TAG," updatePasswordChildTime == detailsItem.id:"+ detailsItem.passwordId + " : detailsItem.parentId"+ detailsItem.category);
			PasswordTableOperation.updatePasswordChildTime(
					detailsItem.passwordId, this);
			isResultChanged = true;
		}

		if (isResultChanged) {
			setResult(Activity.RESULT_OK, new Intent());
		}
		super.finish();
	}

	/**
	 * Continues only when buildShareText produces some text; the text is rebuilt, along with the
	 * photo list, when the friend picker returns under REQUEST_CODE_SHARE.
	 */
	private void shareDetails() {
		String shareCode = buildShareText();
		if (!isBlank(shareCode)) {
			Intent intent = new Intent(this, ChooseFriendActivity.class);
			intent.putExtra("from", "PasswordDetalisActivity");
			startActivityForResult(intent, REQUEST_CODE_SHARE);

		}
	}

	private void showDeleteDialog() {
		if (deleteDialog != null) {
			deleteDialog.showAgain();
		} else {
			deleteDialog = new MenuListDialog(this, new DeleteListener());
			deleteDialog.setItems(getResources().getStringArray(
					R.array.password_delete));
			deleteDialog.show();
		}
	}

	/**
	 * Item 0 of the password_delete menu deletes the record; the screen closes only when the
	 * delete succeeds, and isDeleted stops finish() from refreshing the deleted record's time.
	 */
	private class DeleteListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				Logger.log(TAG," DeleteListener == detailsItem.id:"+ detailsItem.passwordId + " : detailsItem.parentId"+ detailsItem.category);
				if (PasswordTableOperation.deletePasswordDetails(
						detailsItem.passwordId, PasswordDetalisActivity.this)) {
					isDeleted = true;
					isResultChanged = true;
					finish();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Styles the buttons for the mode being left and then flips isEditMode: leaving edit mode
	 * restores the back arrow and Edit label and hides add-photo; entering it shows Cancel, the
	 * Done image and add-photo. Callers redraw with updateViews afterwards.
	 */
	private void toggleEditMode(View v) {
		if (isEditMode) {
			backButton.setBackgroundResource(R.drawable.bt_back);
			backButton.setText(null);
			editButton.setText(R.string.pwd_edit);
			editButton.setBackgroundDrawable(null);
			addPhotoButton.setVisibility(View.GONE);
		} else {
			backButton.setBackgroundDrawable(null);
			backButton.setText(R.string.cancel);
			editButton.setBackgroundResource(R.drawable.new_bt_done);
			editButton.setText(null);
			addPhotoButton.setVisibility(View.VISIBLE);
		}
		isEditMode = !isEditMode;
	}

	/**
	 * Removes rows with a blank title or content, except the first columnTitles.length positions
	 * counted across groups in key order, which hold the title row and the default columns. Groups
	 * left empty are removed after the loop so the map is not changed while it is iterated. For
	 * example with four entries in columnTitles and groups {0:[t], 1:[a,b,c,d]}, positions 0 to 3
	 * are kept and d (position 4) goes if blank.
	 */
	private void removeEmptyItems() {
		int count = columnTitles.length;

		int position = 0;
		Set<Integer> emptySets = new HashSet<Integer>();

		Iterator<Entry<Integer, ArrayList<PasswordItem>>> iterator = itemGroups
				.entrySet().iterator();
		Entry<Integer, ArrayList<PasswordItem>> entry;
		PasswordItem mItem;
		ArrayList<PasswordItem> items;
		int size;

		while (iterator.hasNext()) {
			entry = iterator.next();
			ArrayList<PasswordItem> removeList = new ArrayList<PasswordItem>();
			items = entry.getValue();
			size = items.size();
			for (int j = 0; j < size; j++, position++) {
				if (position < count) {
					continue;
				} else {
					mItem = items.get(j);
					if (isBlank(mItem.title) || isBlank(mItem.content))
						removeList.add(mItem);
				}
			}
			items.removeAll(removeList);
			removeList.clear();

			if (items.isEmpty()) {
				emptySets.add(entry.getKey());
			}
		}
		for (int key : emptySets) {
			itemGroups.remove(key);
		}
	}

	/**
	 * Wraps each photo path as an AlbumData whose title is the path, for the share intent.
	 */
	private ArrayList<AlbumData> buildAlbumData(){
		ArrayList<AlbumData> albumDatas = new ArrayList<AlbumData>();
		for(int i = 0; i < photoPaths.size(); i++){
			AlbumData al = new AlbumData();
			al.title = photoPaths.get(i);
			albumDatas.add(al);
		}
		return albumDatas;
	}

	/**
	 * Produces "name : value" lines, one per row with non-blank content; the very first item
	 * overall is taken from the title fields on screen rather than from its PasswordItem. The last
	 * newline is cut off, and null is returned when no line was produced.
	 */
	private String buildShareText() {
		StringBuilder content = new StringBuilder();

		Iterator<Entry<Integer, ArrayList<PasswordItem>>> iterator = itemGroups
				.entrySet().iterator();

		Entry<Integer, ArrayList<PasswordItem>> entry;
		PasswordItem mItem;
		ArrayList<PasswordItem> items;
		int size;
		int j = 0;

		while (iterator.hasNext()) {
			entry = iterator.next();
			items = entry.getValue();
			size = items.size();

			for (int i = 0; i < size; i++) {
				if (j == 0) {
					if (!isBlank(titleValueEdit.getText().toString())) {
						content.append(titleNameEdit.getText().toString())
								.append(" : ")
								.append(titleValueEdit.getText().toString())
								.append("\n");
					}
					j++;
				} else {
					mItem = items.get(i);
					if (isBlank(mItem.content))
						continue;

					content.append(isBlank(mItem.title) ? "" : mItem.title)
							.append(" : ").append(mItem.content).append("\n");
				}
			}
		}
		if (content.length() == 0) {
			return null;
		}
		Logger.log(TAG," buildShareCode == builder:"+ content.toString());
		content.delete(content.length() - 1, content.length());
		return content.toString();
	}

	private boolean isBlank(String content) {
		return (content == null || content.trim().length() == 0);
	}

	/**
	 * isModified makes later redraws use itemGroups as stored; the field groups are written first,
	 * then the photo list for the same passwordId.
	 */
	private void saveDetails() {
		isModified = true;
		isResultChanged = true;
		Logger.log(TAG," save == detailsItem.id:"+ detailsItem.passwordId + " detailsItem.detailsItem : "+ detailsItem.category);
		PasswordTableOperation.insertPasswordDetails(itemGroups, detailsItem, PasswordDetalisActivity.this);
		PasswordTableOperation.savePasswordPhotos(detailsItem.passwordId, photoPaths, this);
	}

	/**
	 * isNewGroup tells the column screen, and later onActivityResult, whether to create group
	 * groupId or append to it.
	 */
	private void openAddColumn(int groupId, boolean isNewGroup) {
		Intent intent = new Intent(this, PasswordAddColumnsActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("isNewGroup", isNewGroup);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, REQUEST_CODE_ADD_COLUMN);

	}

	/**
	 * The tag "groupKey_rowIndex" locates the row. In edit mode an empty password opens
	 * PasswordCreateActivity with the group and index so its result can replace that row;
	 * otherwise the edit field, assumed to be the first child of the icon's parent, switches
	 * between the two input types together with the icon.
	 */
	private void togglePasswordVisibility(View v) {
		String str = v.getTag().toString();
		String[] indexes = str.split("_");

		PasswordItem item = itemGroups.get(Integer.parseInt(indexes[0])).get(
				Integer.parseInt(indexes[1]));
		if (isEditMode) {
			if (isBlank(item.content)) {
				Intent intent = new Intent(this,
						PasswordCreateActivity.class);
				intent.putExtra("item", item);
				intent.putExtra("groupId", Integer.parseInt(indexes[0]));
				intent.putExtra("index", Integer.parseInt(indexes[1]));
				startActivityForResult(intent, REQUEST_CODE_MODIFY);
			} else {
				EditText layout = (EditText) ((ViewGroup) v.getParent())
						.getChildAt(0);
				if (layout.getInputType() == 144) {
					layout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					layout.setSelection(layout.length());
					v.setBackgroundResource(R.drawable.mima_xianshi);
				} else {
					layout.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					layout.setSelection(layout.length());
					v.setBackgroundResource(R.drawable.mima_buxianshi);
					layout.setSingleLine(false);
				}
			}
		} else {
			// In view mode an empty password does nothing, and the field is enabled only while the
			// text is revealed.
			if (isBlank(item.content)) {
				return;
			}
			EditText layout = (EditText) ((ViewGroup) v.getParent())
					.getChildAt(0);
			if (layout.getInputType() == 144) {
				layout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				layout.setSelection(layout.length());
				v.setBackgroundResource(R.drawable.mima_xianshi);
				layout.setEnabled(false);
			} else {
				layout.setEnabled(true);
				layout.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				layout.setSelection(layout.length());
				v.setBackgroundResource(R.drawable.mima_buxianshi);
				layout.setSingleLine(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Once the share chat closes, the manager screen is brought back with CLEAR_TOP and this
		// screen closes.
		case REQUEST_CODE_NATIVE_CHAT_PAGE:
			Intent intentToChatList = new Intent(PasswordDetalisActivity.this, PasswordManagerActivity.class);
			intentToChatList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentToChatList);
			PasswordDetalisActivity.this.finish();
			break;
		case REQUEST_CODE_SHOW_PHOTO_ADD_PHOTO_DIALOG:
			if (resultCode == Activity.RESULT_OK) {
				String takePhotoOrChoosePhotoStr = data.getStringExtra("result");
				if ("takePhoto".equals(takePhotoOrChoosePhotoStr)) {
					// Background locking is turned off while the system camera is open and turned
					// back on when its result arrives.
					ScreenLockouter.lockInBackground = false;
					pendingPhoto = PhotoUtil.callSystemCameraForThumb(PasswordDetalisActivity.this, REQUEST_CODE_OPEN_SYSTEM_CAMERA);
				} else if ("choosePhoto".equals(takePhotoOrChoosePhotoStr)) {
					openSystemAlbum();
				} else if ("chooseHiddenPhoto".equals(takePhotoOrChoosePhotoStr)) {
					openHiddenAlbum();
				}
			}
			break;
		case REQUEST_CODE_OPEN_SYSTEM_CAMERA:
			ScreenLockouter.lockInBackground = true;
			// The photo is saved with a thumbnail sized from the stored screen sides, and only a
			// successful save adds its gifDirPath to photoPaths; a failure shows a toast.
			if (resultCode == Activity.RESULT_OK && pendingPhoto != null) {
				boolean isValid = PhotoUtil.savePhotoWithThumbnail(PasswordDetalisActivity.screenLongSide, PasswordDetalisActivity.screenShortSide, AppDataManager.peekInstance().getCurrentUserId(), pendingPhoto, true);
				Logger.log(TAG, "Taking photo,then save photo isValid = " + isValid);
				if (isValid) {
					String photoPath = pendingPhoto.gifDirPath;
					photoPaths.add(photoPath);
					if (photoPaths.size() > 0) {
						photoGallery.setVisibility(View.VISIBLE);
					}
					photoAdapter.notifyDataSetChanged();
					photoGallery.requestLayout();
				} else {
					Logger.log(TAG, "Taking photo failed resultCode = " + resultCode);
					Toast.makeText(this ,R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_CODE_OPEN_SYSTEM_ALBUM:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				ArrayList<VisibleAlbumData> albumDatas = bundle.getParcelableArrayList("datas");
				// Each picked image gets fresh MsgFilePaths with the picked path in audioDirPath
				// before saving; a valid save adds the path and starts a background thread that
				// decodes the source into audioTempDirPath.
				for (VisibleAlbumData albumData : albumDatas) {
					if (albumData != null) {
						String drPath = albumData.path;
						MsgFilePaths pp = new MsgFilePaths();
						pp.initPaths();
						pp.audioDirPath = drPath;
						pendingPhoto = pp;

						boolean isValid = PhotoUtil.savePhotoWithThumbnail(PasswordDetalisActivity.screenLongSide, PasswordDetalisActivity.screenShortSide, AppDataManager.peekInstance().getCurrentUserId(), pendingPhoto, false);
						Logger.log(TAG, "choose sysphoto, then save photo isValid = " + isValid);
						if (isValid) {
							String photoPath = pendingPhoto.gifDirPath;
							photoPaths.add(photoPath);
							if (photoPaths.size() > 0) {
								photoGallery.setVisibility(View.VISIBLE);
								addPhotoLine4.setVisibility(View.GONE);
								addPhotoLine5.setVisibility(View.GONE);
							}

							Thread decodeFileThread = new Thread() {
								@Override
								public void run() {
									LocalCrypto localCrypto = new LocalCrypto();
									localCrypto.decodeFile(pendingPhoto.audioDirPath, pendingPhoto.audioTempDirPath, AppDataManager.peekInstance().getCurrentUserId());
								}
							};
							decodeFileThread.start();
						} else {
							Logger.log(TAG, "choose photo failed resultCode = " + resultCode);
							Toast.makeText(this ,R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
				photoAdapter.notifyDataSetChanged();
				photoGallery.requestLayout();
			}
			break;
		case REQUEST_CODE_OPEN_HIDDEN_ALBUM:
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				ArrayList<AlbumData> albumDatas = bundle.getParcelableArrayList("datas");
				// Hidden-album picks go through savePhotoFromAlbum, which sets pendingPhoto, so
				// gifDirPath is read after that call.
				for (AlbumData albumData : albumDatas) {
					if (albumData != null) {
						boolean isValid = savePhotoFromAlbum(albumData);
						Logger.log(TAG, "choose sysphoto, then save photo isValid = " + isValid);

						if (isValid) {
							String photoPath = pendingPhoto.gifDirPath;
							photoPaths.add(photoPath);
							if (photoPaths.size() > 0) {
								photoGallery.setVisibility(View.VISIBLE);
								addPhotoLine4.setVisibility(View.GONE);
								addPhotoLine5.setVisibility(View.GONE);
							}
						} else {
							Logger.log(TAG, "choose photo failed resultCode = " + resultCode);
							Toast.makeText(this ,R.string.chat_send_photo_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
				photoAdapter.notifyDataSetChanged();
				photoGallery.requestLayout();
			}
			break;
		case REQUEST_CODE_SHOW_PHOTO_PREVIEW:
			if(resultCode == Activity.RESULT_OK){
				// The preview returns the position to remove; a missing or non-numeric value
				// leaves pos at -1 and nothing is removed.
				String posStr = data.getStringExtra("pos");
				int pos = -1;
				try{
					pos = Integer.valueOf(posStr);
				}catch(Exception e){

				}
				if((photoPaths.size() > 0) && (pos >= 0)){
					photoPaths.remove(pos);
				}
				if(photoPaths.size() > 0){
					photoGallery.setVisibility(View.VISIBLE);
					addPhotoLine4.setVisibility(View.GONE);
					addPhotoLine5.setVisibility(View.GONE);
				}
				photoAdapter.notifyDataSetChanged();
				photoGallery.requestLayout();
			}
			break;

		// A successful move returns the manager's data to this screen's caller and closes at once;
		// the default branch below still runs afterwards.
		case REQUEST_CODE_MOVE:
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK, data);
				forceFinish = true;
				finish();
			}
			// falls through
		default:
			Logger.log(TAG," onActivityResult == data== null : "+ (data == null));
			// The remaining results are used only with RESULT_OK and data; copying isFavorite into
			// syncFlag lets the title watcher keep recognising the returned column's default name.
			if (resultCode != Activity.RESULT_OK || data == null) {
				break;
			}
			isModified = true;
			PasswordItem item = data.getParcelableExtra("item");
			if (item != null)
				item.syncFlag = item.isFavorite;
			switch (requestCode) {
			// The created password replaces the row at the given group and index.
			case REQUEST_CODE_MODIFY:
				item.content = data.getStringExtra("password");
				itemGroups.get(data.getIntExtra("groupId", 1)).set(
						data.getIntExtra("index", 0), item);
				break;
			case REQUEST_CODE_ADD_COLUMN:
				// A new group is stored under the returned key; otherwise the item is appended to
				// an existing group.
				if (data.getBooleanExtra("isNewGroup", false)) {
					ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
					items.add(item);
					itemGroups.put(data.getIntExtra("groupId", 1), items);
				} else {
					itemGroups.get(data.getIntExtra("groupId", 1)).add(item);
				}
				break;
			case REQUEST_CODE_SHARE:
				{
					data.setClass(this, ChatListViewActivity.class);
					data.putExtra("message_params_password_manager_share_type",
							"message_params_password_manager_share_type");
					int groupType = data.getIntExtra("groupType", 0);
					String groupId = data.getStringExtra("groupId");
					String groupName = data.getStringExtra("groupName");
					data.putExtra("groupType", groupType);
					data.putExtra("groupId", groupId);
					data.putExtra("groupName", groupName);
					data.putExtra("shareContent",buildShareText());
					data.putParcelableArrayListExtra("datas", buildAlbumData());
					startActivityForResult(data, REQUEST_CODE_NATIVE_CHAT_PAGE);
					return;
				}
			default:
				break;
			}
			updateViews();
		}
	}

	/**
	 * Encrypts the hidden-album file into fresh paths held in pendingPhoto, then saves a
	 * thumbnail; the return value is the save result.
	 */
	private boolean savePhotoFromAlbum(AlbumData albumData) {
		String drPath = albumData.title;
		pendingPhoto = new MsgFilePaths();
		pendingPhoto.initPaths();
		PhotoUtil.encryptHiddenPhotoFile(drPath, AppDataManager.peekInstance().getCurrentUserId() ,pendingPhoto);
		return PhotoUtil.savePhotoWithThumbnail(PasswordDetalisActivity.screenLongSide, PasswordDetalisActivity.screenShortSide, AppDataManager.peekInstance().getCurrentUserId(), pendingPhoto, false);
	}

	/**
	 * Shows a dialog that can be closed only with its OK button.
	 */
	protected void showMessage(String message) {
		MessageDialog messageDialog = new MessageDialog(this);
		messageDialog.setTitle(R.string.activation_dialog_title);
		messageDialog.setMessage(message);
		messageDialog.setPositiveButton(R.string.more_activity_rate_ok, null);
		messageDialog.setCancelable(false);
		messageDialog.show();

	}

	/**
	 * Taps within 700 ms of the previous one are ignored; at 10 photos or more a limit message is
	 * shown instead of the add-photo chooser.
	 */
	public void openAddPhoto(int id) {
		if (!DoubleClickGuard.isFastClickWithin(700L)) {
			if (photoPaths.size() >= 10) {
				String switchNums = getResources().getString(R.string.password_most_photo_nums);
				showMessage(switchNums);
			} else {
				Intent launchIntent = new Intent(this, PasswordAddPhotoActivity.class);
				startActivityForResult(launchIntent, REQUEST_CODE_SHOW_PHOTO_ADD_PHOTO_DIALOG);
			}
		}
	}

	/**
	 * Cuts a centered square whose side is the shorter dimension and scales it up when that side
	 * is below limitedSide. For example 400x300 gives x = 50 and side 300; with limitedSide 200 it
	 * is not scaled, with limitedSide 400 it is scaled by 400/300.
	 */
	public Bitmap cropBitmap(Bitmap bitmap, int limitedSide) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side;
		int x = 0;
		int y = 0;
		if (height > width) {
			y = (height - width) / 2;
			if (y < 0) {
				side = width;
				y = 0;
			} else
				side = width;
		} else if (width > height) {
			x = (width - height) / 2;
			if (x < 0)
				side = height;
			else
				side = height;
		} else {
			x = 0;
			y = 0;
			side = height;
		}
		Matrix matrix = new Matrix();
		if (side < limitedSide) {
			float scale = (float) limitedSide / side;
			matrix.postScale(scale, scale);
		} else {
			matrix.postScale(1, 1);
		}
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, x, y, side, side,
				matrix, true);
		return resizeBitmap;
	}

	/**
	 * A position at or past the end of the list is treated as the add slot and opens the add-photo
	 * chooser instead.
	 */
	public void removePhoto(int selectPosition) {
		if (selectPosition >= photoPaths.size()) {
			openAddPhoto(detailsItem.passwordId);
		} else {
			photoPaths.remove(selectPosition);
			photoAdapter.notifyDataSetChanged();
			photoGallery.requestLayout();
		}
	}

	/**
	 * Opens the album picker for system photos, passing the current photo count; when the device
	 * has no gallery images, a dialog is shown instead.
	 */
	private void openSystemAlbum() {
		if (!AlbumDataDao.hasGalleryImages(this)) {
			Logger.log(TAG, "Photos in system album is empty");
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.Key_5045_no_photo_album);
			messageDialog.setPositiveButton(R.string.ok,null);
			messageDialog.show();
			return;
		} else {
			Intent intent = new Intent();
			intent.putExtra("chat", "chat");
			intent.putExtra("currentId", "hidden");
			intent.putExtra("currentnums", photoPaths.size());
			intent.putExtra("selecttype", "passwordsystem");
			intent.setClass(this, AlbumsActivity1.class);
			startActivityForResult(intent, REQUEST_CODE_OPEN_SYSTEM_ALBUM);
		}

	}

	/**
	 * Same check and picker as openSystemAlbum, but with selecttype "passwordhidden" so the result
	 * comes back under REQUEST_CODE_OPEN_HIDDEN_ALBUM.
	 */
	private void openHiddenAlbum() {
		if (!AlbumDataDao.hasGalleryImages(this)) {
			Logger.log(TAG, "Photos in system album is empty");
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.info);
			messageDialog.setMessage(R.string.Key_5045_no_photo_album);
			messageDialog.setPositiveButton(R.string.ok, null);
			messageDialog.show();
			return;
		} else {
			Intent intent = new Intent();
			intent.putExtra("chat", "chat");
			intent.putExtra("currentId", "hidden");
			intent.putExtra("currentnums", photoPaths.size());
			intent.putExtra("selecttype", "passwordhidden");
			intent.setClass(this, AlbumsActivity1.class);
			startActivityForResult(intent, REQUEST_CODE_OPEN_HIDDEN_ALBUM);
		}
	}

	/**
	 * Opens the preview with the position, the selected path and the full path list; a position
	 * past the end opens the add-photo chooser instead.
	 */
	public void openPhotoPreview(int selectPosition) {
		if (selectPosition >= photoPaths.size()) {
			openAddPhoto(detailsItem.passwordId);
		} else {
			String displayPhotoPath = photoPaths.get(selectPosition);
			Intent launchIntent = new Intent(this, SelectSendSinglePhotoActivity.class);
			launchIntent.putExtra("pos", selectPosition);
			launchIntent.putExtra("imgurl", displayPhotoPath);
			launchIntent.putExtra("phototype",3);
			Bundle bundle = new Bundle();
			bundle.putSerializable("albumData", photoPaths);
			launchIntent.putExtras(bundle);
			startActivityForResult(launchIntent, REQUEST_CODE_SHOW_PHOTO_PREVIEW);
		}
	}


	/**
	 * Draws photoPaths as square thumbnails; getCount follows the list, so notifyDataSetChanged is
	 * called after every change to it.
	 */
	public class PhotoAdapter extends BaseAdapter {
		private Context context;

		public PhotoAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return photoPaths == null ? 0 : photoPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.select_password_photo_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.select_photo_item_image);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.select_photo_item_check_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Thumbnail side in pixels, scaled from the 720-wide design; for example a 1080-pixel
			// short side gives 200 * 1.5 = 300.
			int width = (int) (200 * ((float) PasswordDetalisActivity.screenShortSide / designWidth));
			convertView.setLayoutParams(new Gallery.LayoutParams(width, width));

			if (position < photoPaths.size() || !isEditMode
					&& detailsItem.passwordId >= 0) {
				if(position < photoPaths.size()){
					String photoPath = photoPaths.get(position);
					LocalCrypto localCrypto = new LocalCrypto();
					// Each visible photo is decoded through LocalCrypto for the current user on
					// every getView call, then cropped square to the cell width.
					Bitmap bitmap = localCrypto.decodeBitmap(photoPath, 300, 200, AppDataManager.peekInstance().getCurrentUserId());
					Bitmap bmp = cropBitmap(bitmap, width);
					holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
					holder.image.setImageBitmap(bmp);
					// The check mark, which in edit mode acts as a delete control, shows in edit
					// mode or for a record with a negative passwordId.
					if (isEditMode || detailsItem.passwordId < 0) {
						holder.checkImage.setVisibility(View.VISIBLE);
					} else {
						holder.checkImage.setVisibility(View.GONE);
					}
				}else {
					holder.image.setVisibility(View.GONE);
					holder.checkImage.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Caches the image and check-mark views of a recycled cell.
		 */
		class ViewHolder {
			ImageView image;
			ImageView checkImage;
		}
	}

}
