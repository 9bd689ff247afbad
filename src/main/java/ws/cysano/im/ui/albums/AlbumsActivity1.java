/*
 * Lists the current user's photo albums ("hidden") or video albums ("visible") from AlbumDao and
 * lets the user open, add, rename and delete them. onCreate reads the launch extras into chatId,
 * currentId and selectType and may call DotLockHelper.checkDotLock. onResume then loads the
 * matching list into albumList and albumNames through buildAlbumList, and AlbumAdapter renders it.
 * With a chat id the screen works as a picker: tapping an album starts a selection activity for a
 * result, and the chosen AlbumData list is passed back to the caller. Long press opens rename and
 * delete dialogs that update the in-memory lists, the adapter and the database together.
 */
package ws.cysano.im.ui.albums;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.graphical_psw.lock.DotLockHelper;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.passwordmanager.DropBox;
import ws.cysano.im.ui.private_document.DropboxListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Acts as its own click, item-click and long-click listener: onClick dispatches on the view id,
 * and onItemClick on the list view id.
 */
public class AlbumsActivity1 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private StretchListView albumsListView;
    private Button dropboxButton;
    private Button editButton;
    private Button backButton;
    private TextView cancelButton;
    private String hiddenDir;
    /**
     * Only loadHiddenAlbums stores its query cursor here; loadVisibleAlbums uses a local one. Both
     * close it right after building the list.
     */
    private Cursor cursor;
    /**
     * One map per album row, keyed id, orderId, name, imageUrl, count and defaultFlag; rows added
     * in showAddAlbumDialog also carry videoUrl.
     */
    private ArrayList<Map<String, Object>> albumList;
    private int ownerId;

    private TextView hiddenAlbumsName;

    private RelativeLayout titleLayout;
    private RelativeLayout belowLayout;

    /**
     * Either "hidden" for the photo list or "visible" for the video list, and "hidden" when the
     * launch intent carries none. It is public so ActivityHandler and AlbumAdapter can read it.
     */
    public String currentId;
    /**
     * Set by buildAlbumList to the id of the last row whose default flag is 1.
     */
    private String defaultAlbumId;

    private TextView hiddenButton;

    private AppDataManager userSettings;

    /**
     * The values compared in this class are "system", "passwordsystem" and "lockscrhidden".
     */
    private String selectType;

    /**
     * Display names of the loaded albums, with default albums under their localized names. Used to
     * refuse duplicate names on add and rename, so it must stay in step with albumList.
     */
    private ArrayList<String> albumNames = new ArrayList<String>();

    private AlbumAdapter albumAdapter = null;
    /**
     * Row index of the last long-pressed album; the options menu and both dialogs in
     * onCreateDialog read and change albumList at this index.
     */
    private int selectedPosition;

    // dialog
    private AlertDialog optionsDialog;
    private AlertDialog secondOptionsDialog;

    private String defaultText = "";

    /**
     * When non-empty, the screen picks media for sending: edit is hidden, cancel replaces back,
     * and taps start activities for a result. buildAlbumList skips empty albums whenever it is
     * non-null, even when empty.
     */
    private String chatId;
    /**
     * Read from the "dropbox" extra; 1 shows the bottom bar with the dropbox button, but only when
     * a currentId extra was also given.
     */
    public int dropboxType;

    private RelativeLayout albumsHiddenLayout;

    /**
     * Read once in onCreate; AlbumAdapter picks the width of long album names from screenWidth.
     */
    private int screenWidth, screenHeight;

    /**
     * Registered with HandlerManager under key 140 in onCreate and unregistered in onDestroy.
     */
    Handler handler = new ActivityHandler(this);

    /**
     * Reaches the activity only through a soft reference and drops messages once it is cleared or
     * finishing. Message 6 reloads the video list and 7 the photo list, each only while that list
     * is the one shown, so a message never switches the view.
     */
    private static class ActivityHandler extends Handler {
        private SoftReference<AlbumsActivity1> activityRef;

        public ActivityHandler(AlbumsActivity1 activity) {
            activityRef = new SoftReference<AlbumsActivity1>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumsActivity1 activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 6:
                    if (activity.currentId.equals("visible")) {
                        activity.loadVisibleAlbums();
                    }
                    break;
                case 7:
                    if (activity.currentId.equals("hidden")) {
                        activity.currentId = "hidden";
                        activity.loadHiddenAlbums();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.albums);

        userSettings = AppDataManager.getInstance(this);
        ownerId = userSettings.getCurrentUserId();

        Display display = this.getWindowManager().getDefaultDisplay();
        HandlerManager.register(140, handler);

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        hiddenDir = StoragePaths.DCIM_CAMERA_DIR;

        // create photo thumbnails and videos directory
        String hiddenThumbnailsDir = StoragePaths.hiddenThumbnailsDir;
        // Creates the thumbnail, video thumbnail and image directories if missing; mkdirs also
        // creates any missing parent directories.
        if (!new File(hiddenThumbnailsDir).exists()) {
            new File(hiddenThumbnailsDir).mkdirs();
        }

        String hiddenVideosDir = StoragePaths.hiddenVideoThumbnailsDir;
        if (!new File(hiddenVideosDir).exists()) {
            new File(hiddenVideosDir).mkdirs();
        }

        String hiddenAlbumsDir = StoragePaths.hiddenImagesDir;
        if (!new File(hiddenAlbumsDir).exists()) {
            new File(hiddenAlbumsDir).mkdirs();
        }

        albumsListView = (StretchListView) findViewById(R.id.albums_hidden_listview);

        hiddenAlbumsName = (TextView) findViewById(R.id.hidden_albums_name);
        titleLayout = (RelativeLayout) findViewById(R.id.albums_title_relativeLayout);
        belowLayout = (RelativeLayout) findViewById(R.id.albums_below_relativelayout);

        albumsHiddenLayout = (RelativeLayout) findViewById(R.id.albums_hidden_relativelayout);


        albumsListView.setOnItemClickListener(this);
        albumsListView.setOnItemLongClickListener(this);

        backButton = (Button) findViewById(R.id.albums_back_btn);
        backButton.setOnClickListener(this);

        dropboxButton = (Button) findViewById(R.id.albums_dropbox_btn);
        dropboxButton.setOnClickListener(this);

        editButton = (Button) findViewById(R.id.albums_edit_btn);
        editButton.setOnClickListener(this);

        cancelButton = (TextView) findViewById(R.id.albums_cancel_btn);
        cancelButton.setOnClickListener(this);

        hiddenButton = (TextView) findViewById(R.id.albums_hidden_btn);

        // The extras decide the mode: chat (picker), currentId (photo or video list), selecttype
        // and dropbox.
        Intent intent = getIntent();
        if (intent != null) {
            chatId = intent.getStringExtra("chat");
            currentId = intent.getStringExtra("currentId");
            selectType = intent.getStringExtra("selecttype");
            dropboxType = intent.getIntExtra("dropbox", 0);
        }

        // With a chat id the name label is shown in place of the title layout.
        if (chatId == null || chatId.equals("")) {
            hiddenAlbumsName.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            hiddenAlbumsName.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
        }

        // Tested before currentId is defaulted below, so a launch without the currentId extra
        // keeps the bottom bar hidden even when dropbox is 1.
        if (currentId != null && dropboxType == 1) {
            belowLayout.setVisibility(View.VISIBLE);
        } else {
            belowLayout.setVisibility(View.GONE);
        }

        if (currentId == null) {
            currentId = "hidden";
        }

        // Reads the raw extra, so a launch that relies on the "hidden" default skips the lock
        // check, and so does a hidden list opened with selecttype "system". The hidden branch
        // passes 1 and the visible branch 2 as the last argument.
        if (intent != null) {
            String id = intent.getStringExtra("currentId");
            if (!StringUtil.isEmpty(id)) {
                if (id.equals("hidden")) {
                    if(!"system".equals(selectType))
                        DotLockHelper.checkDotLock(this, 255, 1);
                } else if (id.equals("visible")) {
                    DotLockHelper.checkDotLock(this, 255, 2);
                }
            }
        }

        // Paired with the unregisterReceiver call in onDestroy.
        registerPinReceiver();

        // For the system and password-system types with a chat id, the screen forwards straight to
        // SelectSendPhotosActivity with an empty album id and entryType "1". It reuses the launch
        // intent, so its other extras go along, and the result comes back as request code 2.
        if (selectType != null && (selectType.equalsIgnoreCase("system") || selectType.equalsIgnoreCase("passwordsystem"))) {
            this.getIntent().getIntExtra("groupType", 0);
            int currentnums = this.getIntent().getIntExtra("currentnums", 0);
            Bundle bundle = new Bundle();
            bundle.putString("albumId", "");
            bundle.putString("albumName", "");
            bundle.putString("selecttype", selectType);
            bundle.putString("entryType", "1");
            intent.putExtra("currentnums", currentnums);

            if (chatId != null && !chatId.equals("")) {
                bundle.putString("chat", chatId);
                intent.putExtras(bundle);
                intent.setClass(this, SelectSendPhotosActivity.class);
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Listens for the PIN result broadcast; pinReceiver finishes the activity on a wrong entry.
     */
    private void registerPinReceiver() {
        IntentFilter pinFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        registerReceiver(pinReceiver, pinFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 comes from tapping an album in chat mode, 2 from the direct forward in
        // onCreate, and 8 from openDropbox.
        switch (requestCode) {
            case 1:
                if (RESULT_OK == resultCode) {
                    // The returned intent is redirected to ChatListViewActivity and handed back as
                    // this activity's result. entryType "1" means albumData holds a whole list;
                    // any other type holds one AlbumData, which is wrapped in a one-item list, so
                    // the caller always receives a "datas" list.
                    ArrayList<AlbumData> datas = new ArrayList<AlbumData>();
                    data.setClass(this, ChatListViewActivity.class);
                    String type = data.getExtras().getString("entryType");
                    this.getIntent().getIntExtra("groupType", 0);
                    data.putExtra("albumType", type);
                    if (type.equals("1")) {
                        datas = (ArrayList<AlbumData>) data.getExtras().getSerializable("albumData");
                    } else {
                        datas.add((AlbumData) data.getExtras().getSerializable("albumData"));
                    }
                    data.putParcelableArrayListExtra("datas", datas);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 2:
                if (RESULT_OK == resultCode) {
                    // Only entryType "2" carries a list; otherwise an empty datas list is
                    // returned. This screen finishes whatever the result code.
                    ArrayList<AlbumData> datas = new ArrayList<AlbumData>();
                    data.setClass(this, ChatListViewActivity.class);
                    String type = data.getExtras().getString("entryType");
                    this.getIntent().getIntExtra("groupType", 0);
                    data.putExtra("albumType", type);
                    if (type.equals("2")) {
                        datas = (ArrayList<AlbumData>) data.getExtras().getSerializable("albumData");
                    }
                    data.putParcelableArrayListExtra("datas", datas);
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
            case 8:
                // A successful DropBox result still needs the premium purchase; without it the
                // upgrade dialog is shown instead. dropboxtype is 1 for the photo list and 2 for
                // the video list.
                if (RESULT_OK == resultCode) {
                    if (!PremiumFeatures.isPremiumPurchased()) {
                        showPremiumDialog();
                    } else {
                        if (currentId.equals("hidden")) {
                            Intent intent = new Intent();
                            intent.putExtra("dropboxtype", 1);
                            intent.setClass(this, DropboxListActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("dropboxtype", 2);
                            intent.setClass(this, DropboxListActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the counts and covers come fresh from the database each time
        // the screen returns to the front; currentId picks the loader.
        if ("hidden".equals(currentId)) {
            hiddenButton.setText(R.string.albums_back_hidden);
            loadHiddenAlbums();
        } else if ("visible".equals(currentId)) {
            hiddenButton.setText(R.string.videos_back_hidden);
            if (chatId != null && !chatId.equals("")) {
                hiddenAlbumsName.setText(R.string.videos_back_hidden);
            }
            loadVisibleAlbums();
        }

        // The lockscrhidden type overrides the label set above.
        if (selectType != null && selectType.equals("lockscrhidden")) {
            hiddenAlbumsName.setText(R.string.albums_photos);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * Init hidden photos
     */
    public void loadHiddenAlbums() {
        // Chat mode swaps the edit and back buttons for cancel.
        if (chatId != null && !chatId.equals("")) {
            editButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

        } else {
            editButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }

        // lockscrhidden brings back the back button and hides cancel, overriding the chat-mode
        // choice above.
        if (selectType != null && selectType.equals("lockscrhidden")) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }

        // Re-read on each load, so the query uses the current user; loadVisibleAlbums uses ownerId
        // as last stored.
        ownerId = userSettings.getCurrentUserId();
        cursor = AlbumDao.queryImageAlbums("1", String.valueOf(ownerId), this);
        // buildAlbumList needs the cursor already on its first row, so an empty result takes the
        // else branch, which also clears the duplicate-name list.
        if (cursor != null && cursor.moveToFirst()) {
            albumList = buildAlbumList(cursor);
        } else {
            albumList = new ArrayList<Map<String, Object>>();
            albumNames.clear();
        }
        cursor.close();

        albumAdapter = null;
        albumAdapter = new AlbumAdapter();

        // The adapter is attached only when there is at least one album; otherwise the album area
        // is hidden.
        if (albumList != null && albumList.size() > 0) {
            albumsListView.setAdapter(albumAdapter);
            albumsHiddenLayout.setVisibility(View.VISIBLE);
        } else {
            albumsHiddenLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * Init visible (video) albums
     */
    public void loadVisibleAlbums() {
        // Forces the video mode, so later adds, deletes and taps treat albums as video albums.
        currentId = "visible";

        if (chatId != null && !chatId.equals("")) {
            editButton.setVisibility(Button.GONE);
            cancelButton.setVisibility(Button.VISIBLE);
            backButton.setVisibility(Button.GONE);
        } else {
            editButton.setVisibility(Button.VISIBLE);
            cancelButton.setVisibility(Button.GONE);
        }

        Cursor cursor = AlbumDao.queryVideoAlbums("4", String.valueOf(ownerId), this);
        if (cursor != null && cursor.moveToFirst()) {
            albumList = buildAlbumList(cursor);
        }
        cursor.close();

        // Rebuilt for the same reason as in loadHiddenAlbums: albumList may be a new list object.
        albumAdapter = new AlbumAdapter();

        if (albumList != null && albumList.size() > 0) {
            albumsListView.setAdapter(albumAdapter);
            albumsHiddenLayout.setVisibility(View.VISIBLE);
        } else {
            albumsHiddenLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A missing input_correct extra reads as false, so an ACTION_PIN broadcast without it also
     * finishes the activity.
     */
    private BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean correct = intent.getBooleanExtra("input_correct", false);
                if (!correct) {
                    /* incorrect input */
                    finish();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Repeat taps that DoubleClickGuard flags within its 700 ms window are ignored.
        if (DoubleClickGuard.isRepeatClick(700L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.albums_back_btn:
                finish();
                break;
            case R.id.albums_edit_btn:
                showAddAlbumDialog();
                break;
            case R.id.albums_cancel_btn:
                finish();
                break;
            case R.id.albums_dropbox_btn:
                openDropbox();
                break;
        }
    }

    /**
     * Non-cancelable upgrade prompt. Upgrade opens VaultAdvancedVersionActivity in the vault app
     * and AdvancedVersionActivity otherwise; Cancel passes a null listener.
     */
    private void showPremiumDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.premium_feature);
        dialog.setMessage(R.string.private_premium_tip);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(AlbumsActivity1.this, AdvancedVersionActivity.class);
                if (AppPackageUtil.isVaultApp(AlbumsActivity1.this)) {
                    intent1 = new Intent(AlbumsActivity1.this, VaultAdvancedVersionActivity.class);
                }
                startActivity(intent1);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    public void openDropbox() {
        if (DoubleClickGuard.isRepeatClick(700L)) {
            return;
        }

        // The DropBox screen's result arrives as request code 8 in onActivityResult, which then
        // checks premium status.
        startActivityForResult(new Intent(this, DropBox.class), 8);
    }

    public void showAddAlbumDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        final EditText text = dialog.showEditText();
        // Names are capped at 42 characters, and OK stays disabled until the text has a non-space
        // character.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(42)});
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    dialog.setPositiveEnabled(true);
                } else {
                    dialog.setPositiveEnabled(false);
                }
            }
        });

        if (this.currentId.equals("hidden")) {
            dialog.setTitle(R.string.add_new_album);
            dialog.setMessage(R.string.albums_name);
            dialog.setEditHint(R.string.enter_album_name_hint);
        } else {
            dialog.setTitle(R.string.add_new_album);
            dialog.setMessage(R.string.albums_name);
            dialog.setEditHint(R.string.enter_album_name_hint);
        }

        dialog.setPositiveEnabled(false);
        dialog.alignMessageLeft();
        dialog.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name is compared with albumNames exactly, so, for example, "Trips"
                // and "trips" count as different names.
                String albumName = text.getText().toString().trim();
                if (albumNames.contains(albumName)) {
                    {
                        // The add dialog is dismissed, and the duplicate notice's OK opens a
                        // fresh, empty add dialog.
                        final MessageDialog dialog = new MessageDialog(AlbumsActivity1.this);
                        dialog.setTitle(R.string.duplicated_album_name);
                        dialog.setMessageSpanned(Html.fromHtml(AlbumsActivity1.this.getResources().getString(R.string.enter_different_album_name)));
                        dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showAddAlbumDialog();
                            }
                        });
                        dialog.show();

                    }
                    dialog.dismiss();
                } else {
                    Album album = new Album();
                    album.albumName = albumName;
                    // Album type 1 holds hidden photos and type 4 holds videos, matching the query
                    // types in loadHiddenAlbums and loadVisibleAlbums.
                    if (currentId.equals("hidden")) {
                        album.albumType = 1;
                        AnalyticsReporter.trackOnce(AlbumsActivity1.this, "photo_ga", "Vault Photo", "create_photo_album", null);
                    } else {
                        album.albumType = 4;
                    }
                    album.defaultFlag = 0;
                    album.authorityId = ownerId;
                    // id and orderId are read from album after insertAlbum, so the new row's map
                    // holds whatever values that call leaves in them.
                    AlbumDao.insertAlbum(album, getApplicationContext());

                    // The new row starts with no cover and a count of 0, so AlbumAdapter shows the
                    // placeholder background for it.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", album.id);
                    map.put("orderId", album.orderId);
                    map.put("name", album.albumName);
                    map.put("imageUrl", null);
                    map.put("videoUrl", null);
                    map.put("count", 0);
                    map.put("defaultFlag", 0);
                    // The list is appended in place rather than reloaded, and albumNames grows
                    // with it so later duplicate checks see the new name.
                    albumNames.add(album.albumName);

                    if (albumList == null) {
                        albumList = new ArrayList<Map<String, Object>>();
                    }
                    albumList.add(map);
                    albumAdapter.notifyDataSetChanged();
                    if (albumList.size() > 0) {
                        userSettings.singleAlbum = false;
                        albumsHiddenLayout.setVisibility(View.VISIBLE);
                    }
                    dialog.dismiss();

                }
            }
        });
        dialog.show();
    }

    /**
     * Long press does nothing when chatId is non-null, even if empty, and nothing for the default
     * album (defaultFlag 1). Returning true consumes the gesture, so onItemClick does not also
     * fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (chatId == null) {
            selectedPosition = position;
            int defaultFlag = (Integer) albumList.get(selectedPosition).get("defaultFlag");
            String albumName = (String) albumList.get(selectedPosition).get("name");
            if (defaultFlag != 1) {
                // The options are handled by position: index 0 renames and index 1 deletes, as
                // menuClickListener dispatches them.
                String[] options = getResources().getStringArray(R.array.opt_hidden_album_key);


                optionsDialog = new AlertDialog.Builder(AlbumsActivity1.this).setTitle(albumName).setItems(options, menuClickListener).setNegativeButton(R.string.cancel, null).show();
            }
        }
        return true;
    }

    /**
     * Opens the rename dialog (id 2, with the current name in the bundle) or the delete
     * confirmation (id 1) for the row at selectedPosition.
     */
    private final DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    String name = (String) albumList.get(selectedPosition).get("name");
                    optionsDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", albumList.get(selectedPosition).get("name").toString());
                    showDialog(2, bundle);
                    break;
                case 1:
                    optionsDialog.dismiss();
                    int flag = (Integer) albumList.get(selectedPosition).get("defaultFlag");
                    if (flag != 1) {
                        showDialog(1, null);
                    }
                    break;
            }
        }
    };

    private final DialogInterface.OnClickListener renameMenuListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    String name = (String) albumList.get(selectedPosition).get("name");
                    secondOptionsDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", albumList.get(selectedPosition).get("name").toString());
                    showDialog(2, bundle);
                    break;
            }
        }
    };

    /**
     * Each case builds and shows its own MessageDialog and returns null, so the activity keeps no
     * managed dialog and every showDialog call builds a fresh one for the current selection.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        switch (id) {
            case 1:
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.delete_album);
                if (currentId.equals("hidden")) {
                    dialog.setMessageSpanned(Html.fromHtml(getString(R.string.confirm_delete_album)));
                } else {
                    dialog.setMessageSpanned(Html.fromHtml(getString(R.string.confirm_delete_video_album)));
                }
                // The positive slot carries the Cancel label with a null listener, and the
                // negative slot carries OK and performs the delete.
                dialog.setPositiveButton(R.string.cancel, null);

                dialog.setNegativeButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeat taps that DoubleClickGuard flags within its 800 ms window are
                        // ignored.
                        if (DoubleClickGuard.isRepeatClick(800L)) {
                            return;
                        }

                        // Skips the delete when selectedPosition no longer points into albumList.
                        if (selectedPosition < albumList.size()) {
                            int albumId = (Integer) albumList.get(selectedPosition).get("id");
                            String albumName = (String) albumList.get(selectedPosition).get("name");
                            // Files and item rows go first through deleteAlbum, then the album
                            // row, then the in-memory lists. Deleting one of three albums leaves
                            // two rows and sets singleAlbum false; deleting one of two leaves one
                            // and sets it true.
                            deleteAlbum(albumId, currentId);
                            if (currentId.equals("hidden")) {
                                AnalyticsReporter.trackOnce(AlbumsActivity1.this, "delphoto_album_ga", "Vault Photo", "delete_photo_album", null);
                            }

                            AlbumDao.deleteAlbum(albumId, getApplicationContext());

                            // remove(Object) drops only the first matching name.
                            albumNames.remove(albumName);
                            albumList.remove(selectedPosition);
                            albumAdapter.notifyDataSetChanged();
                            if (albumList.size() > 0) {
                                if (albumList.size() == 1) {
                                    userSettings.singleAlbum = true;
                                } else {
                                    userSettings.singleAlbum = false;
                                }
                                albumsHiddenLayout.setVisibility(View.VISIBLE);
                            } else {
                                albumsHiddenLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                dialog.show();
                break;
            case 2:
                final MessageDialog dialog3 = new MessageDialog(this);
                final EditText text3 = dialog3.showEditText();
                // Case 2 needs a bundle with "name"; both menu listeners pass one. The field
                // starts with the old name and the caret at its end, under the same 42-character
                // cap and non-blank rule as adding.
                final String oldName = bundle.getString("name");
                text3.setHint(R.string.enter_album_name_hint);
                text3.setText(oldName);
                text3.setSelection(oldName.length());
                text3.setFilters(new InputFilter[]{new InputFilter.LengthFilter(42)});
                text3.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().trim().length() > 0) {
                            dialog3.setPositiveEnabled(true);
                        } else {
                            dialog3.setPositiveEnabled(false);
                        }
                    }
                });

                dialog3.setTitle(R.string.enter_album_name);
                dialog3.setMessage(R.string.albums_name);
                dialog3.alignMessageLeft();
                dialog3.setNegativeButton(R.string.cancel, null);

                dialog3.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = text3.getText().toString().trim();
                        // An unchanged trimmed name does nothing. A name already in albumNames
                        // shows the duplicate notice and changes nothing.
                        if (!oldName.equals(name)) {
                            if (albumNames.contains(name)) {
                                final MessageDialog dialog = new MessageDialog(AlbumsActivity1.this);
                                dialog.setTitle(R.string.duplicated_album_name);
                                dialog.setMessageSpanned(Html.fromHtml(AlbumsActivity1.this.getResources().getString(R.string.enter_different_album_name)));
                                dialog.setSinglePositiveButton(R.string.ok, null);
                                dialog.show();

                            } else {
                                if (!oldName.equals(name)) {
                                    albumNames.remove(oldName);
                                    albumNames.add(name);
                                    // Memory, adapter and database are updated together, with the
                                    // row id read from the map at selectedPosition.
                                    albumList.get(selectedPosition).put("name", name);
                                    albumAdapter.notifyDataSetChanged();

                                    AlbumDao.renameAlbum(name, (Integer) albumList.get(selectedPosition).get("id"), AlbumsActivity1.this);
                                }

                            }
                        }
                    }
                });
                dialog3.show();

                break;
        }
        return null;
    }

    /*
     * @param type (hidden, visible)
     */
    public void deleteAlbum(int id, String type) {

        // For a photo album, each item's title is its stored file path. The thumbnail path inserts
        // thumbnails after every "hidden", and the second thumbnail adds _2 before .dat. For
        // example, /x/hidden/a.dat gives /x/hidden/thumbnails/a.dat and
        // /x/hidden/thumbnails/a_2.dat.
        if (type.equals("hidden")) {
            ArrayList<AlbumData> albumDatas = AlbumDataDao.queryAlbumsByType(this, String.valueOf(id), "1");
            for (AlbumData albumData : albumDatas) {
                String thumbnailPath = albumData.title;
                String thumbnailTmp = thumbnailPath.replace("hidden", "hidden/thumbnails");
                String deleteTmp = thumbnailTmp.replace(".dat", "_2.dat");
                File thumbnail = new File(thumbnailTmp);
                File tmp = new File(deleteTmp);

                File pic = new File(thumbnailPath);
                FileUtil.deleteFile(thumbnail);
                FileUtil.deleteFile(pic);
                FileUtil.deleteFile(tmp);

                // Runs once per item, with that item's albumId field.
                AlbumDataDao.deleteAlbumById(String.valueOf(albumData.albumId), this);
            }
        } else {

            // For video albums, the thumbnail field is the base path, and its thumbnails variant
            // and its copy under temp are removed with it. replaceFirst changes only the first
            // "hidden", so /x/hidden/v.dat maps to /x/temp/v.dat.
            ArrayList<AlbumData> albumDatas = AlbumDataDao.queryAlbumsByType(this, String.valueOf(id), "4");
            for (AlbumData albumData : albumDatas) {
                String thumbnailPath = albumData.thumbnail;

                File thumbnail = new File(thumbnailPath);

                String thumbnailHidden = thumbnailPath.replace("hidden", "hidden/thumbnails");
                File thumbnailTmp = new File(thumbnailHidden);

                String video = thumbnailPath.replaceFirst("hidden", "temp");
                File videoTmp = new File(video);

                FileUtil.deleteFile(thumbnail);
                FileUtil.deleteFile(thumbnailTmp);
                FileUtil.deleteFile(videoTmp);

                AlbumDataDao.deleteAlbumById(String.valueOf(albumData.albumId), this);

            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        if (DoubleClickGuard.isRepeatClick(800L)) {
            return;
        }

        switch (parent.getId()) {
            case R.id.albums_hidden_listview:
                // Guards against a position past the current list. entryType is "4" for the video
                // list and "1" for photos.
                if (position < albumList.size()) {
                    String albumId = String.valueOf(albumList.get(position).get("id"));
                    String albumName = (String) albumList.get(position).get("name");

                    this.getIntent().getIntExtra("groupType", 0);
                    int currentnums = this.getIntent().getIntExtra("currentnums", 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("albumId", albumId);
                    bundle.putString("albumName", albumName);
                    bundle.putString("selecttype", selectType);
                    intent.putExtra("currentnums", currentnums);
                    if (currentId.endsWith("visible")) {
                        bundle.putString("entryType", "4");
                    } else {
                        bundle.putString("entryType", "1");
                    }

                    // In chat mode the video list opens AlbumDataListActivity and the photo list
                    // SelectSendPhotosActivity, both for request code 1, whose result
                    // onActivityResult passes back to the caller. Otherwise AlbumDataListActivity
                    // is started without expecting a result.
                    if (chatId != null && !chatId.equals("")) {
                        bundle.putString("chat", chatId);
                        intent.putExtras(bundle);
                        if (currentId.endsWith("visible")) {
                            intent.setClass(this, AlbumDataListActivity.class);
                            if (currentId.equals("hidden")) {
                                intent.putExtra("dropboxtype", 1);
                            } else {
                                intent.putExtra("dropboxtype", 2);
                            }
                        } else {
                            intent.setClass(this, SelectSendPhotosActivity.class);
                            if (currentId.equals("hidden")) {
                                intent.putExtra("dropboxtype", 1);
                            } else {
                                intent.putExtra("dropboxtype", 2);
                            }
                        }
                        startActivityForResult(intent, 1);
                    } else {
                        intent.putExtras(bundle);
                        intent.setClass(this, AlbumDataListActivity.class);
                        if (currentId.equals("hidden")) {
                            intent.putExtra("dropboxtype", 1);
                        } else {
                            intent.putExtra("dropboxtype", 2);
                        }
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * getCount and getView read activity.albumList directly rather than the list handed to the
     * ArrayAdapter constructor, so rows follow whatever list the field holds at draw time.
     */
    class AlbumAdapter extends ArrayAdapter<Map<String, Object>> implements AbsListView.OnScrollListener {
        final AlbumsActivity1 activity;
        Context context = AlbumsActivity1.this;

        @Override
        public int getCount() {
            return activity.albumList != null && activity.albumList.size() > 0 ? activity.albumList.size() : 0;
        }

        AlbumAdapter() {
            super(AlbumsActivity1.this, R.layout.photo_list_item1, AlbumsActivity1.this.albumList);
            this.activity = AlbumsActivity1.this;
        }

        /**
         * Keeps a row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class AlbumViewHolder {
            public TextView nameView;
            public TextView countView;
            public ImageView imageView;
            public RelativeLayout frameLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;

            if (convertView == null) {
                holder = new AlbumViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_list_item1, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.photo_list_item_name);
                holder.countView = (TextView) convertView.findViewById(R.id.photo_list_item_number2);
                holder.imageView = (ImageView) convertView.findViewById(R.id.photo_list_item_pic);

                holder.frameLayout = (RelativeLayout) convertView.findViewById(R.id.photo_list_item_pic_frame);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }

            holder.nameView.setText(activity.albumList.get(position).get("name").toString());

            // Long names get a fixed width depending on the screen width and are ellipsized
            if (StringUtil.getDisplayLength(activity.albumList.get(position).get("name").toString()) > 17) {
                // Widths by screen width: up to 480 gives 256, 481–560 gives 290, exactly 720
                // gives 350, exactly 800 gives 400, and above 800 gives 600. Other widths, such as
                // 600, keep WRAP_CONTENT.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (screenWidth <= 480) {
                    params.width = 256;
                } else if (screenWidth > 480 && screenWidth <= 560) {
                    params.width = 290;
                } else if (screenWidth == 720) {
                    params.width = 350;
                } else if (screenWidth == 800) {
                    params.width = 400;
                } else if (screenWidth > 800) {
                    params.width = 600;
                }

                holder.nameView.setLayoutParams(params);
                holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
                // The count shows in parentheses; a count of 3 reads "(3)".
                holder.countView.setText("(" + activity.albumList.get(position).get("count") + ")");
            } else {
                holder.countView.setText("(" + activity.albumList.get(position).get("count") + ")");
            }

            String imageUrl = (String) activity.albumList.get(position).get("imageUrl");

            // Set default photo when empty or new album
            holder.imageView.setTag(imageUrl);
            ImageView videoHeadPhotoView = (ImageView) convertView.findViewById(R.id.video_sign_imgeview);
            // A non-empty cover path is converted through PathUtil and loaded by ImageLoader, with
            // nophoto as the fallback. An empty or null one hides the image and shows a
            // placeholder background, the video placeholder for the visible list.
            if (imageUrl != null && !"".equals(imageUrl)) {
                String hiddenThumbnailPath = PathUtil.toAppPath(PathUtil.toExternalPath(imageUrl));
                ImageLoader.getInstance(context).loadImage(holder.imageView, hiddenThumbnailPath, "hidden", R.drawable.nophoto);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.frameLayout.setBackgroundResource(0);
            } else {

                holder.imageView.setVisibility(View.GONE);
                if (activity.currentId.equals("visible")) {
                    holder.frameLayout.setBackgroundResource(R.drawable.hidden_no_video);
                } else {
                    holder.frameLayout.setBackgroundResource(R.drawable.hidden_no_album);
                }

            }

            return convertView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    // Clear the cache when the activity is destroyed
    @Override
    protected void onDestroy() {
        // purge
        albumNames.clear();
        // Both lists are nulled here, which is why buildAlbumList recreates albumNames when it
        // finds it null.
        albumNames = null;
        if (albumList != null) {
            albumList.clear();
            albumList = null;
        }
        // Drops the cached bitmaps held by the shared ImageLoader.
        ImageLoader.getInstance(this).clearCache();

        System.gc();
        // Pairs with registerPinReceiver and with the handler registration in onCreate.
        unregisterReceiver(pinReceiver);
        HandlerManager.unregister(140);
        super.onDestroy();
    }

    /*
     * build photo album list
     */
    private ArrayList<Map<String, Object>> buildAlbumList(Cursor cursor) {
        // Expects the cursor already on its first row, since the do-while reads before moving.
        // Columns by index: 0 id, 1 orderId, 2 encrypted name, 3 cover path, 4 item count, 5
        // default flag.
        ArrayList<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
        if (albumNames == null) {
            albumNames = new ArrayList<String>();
        } else {
            albumNames.clear();
        }

        LocalCrypto crypto = new LocalCrypto();

        do {
            Map<String, Object> map = new HashMap<String, Object>();

            int count = cursor.getInt(4);

            // With any non-null chatId, empty albums are left out. continue in a do-while still
            // evaluates moveToNext, so the loop goes on to the next row; counts 0, 5 and 2 yield
            // two rows.
            if (chatId != null) {
                if (count == 0) {
                    continue;
                } else {
                    map.put("count", count);
                }
            } else {
                map.put("count", count);
            }

            map.put("id", cursor.getInt(0));
            map.put("orderId", cursor.getInt(1));
            // Names are stored encrypted and are decrypted with the current user id.
            String name = crypto.decryptText(cursor.getString(2), AppDataManager.peekInstance().getCurrentUserId());

            // A default album's fixed stored name is swapped for the localized string, and the id
            // of the last default row is kept in defaultAlbumId.
            if (cursor.getInt(5) == 1) {
                if (name.equals("Default Album")) {
                    name = getResources().getString(R.string.default_album);
                } else if (name.equals("Default Video Album")) {
                    name = getResources().getString(R.string.default_video);
                }
                defaultAlbumId = String.valueOf(cursor.getInt(0));
            }

            map.put("name", name);
            // The cover path is turned into an app path here, and AlbumAdapter converts it again
            // before loading.
            map.put("imageUrl", PathUtil.toAppPath(cursor.getString(3)));
            albumNames.add(name);
            map.put("defaultFlag", cursor.getInt(5));
            tmpList.add(map);
        } while (cursor.moveToNext());

        // Remember whether there is only a single album
        if (tmpList.size() == 1) {
            // Only the kept rows count, so in chat mode one non-empty album among several empty
            // ones still sets singleAlbum true.
            userSettings.singleAlbum = true;
        } else {
            userSettings.singleAlbum = false;
        }
        return tmpList;
    }

}
