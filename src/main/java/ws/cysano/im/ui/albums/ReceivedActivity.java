/*
 * Shows a screen with a left list of album entries and a right photo grid holding the AlbumData
 * rows of the selected entry. Rows come from AlbumDao and AlbumDataDao with type "2" when the
 * "entry" extra is 1, and type "5" otherwise. onCreate builds the list entries and onStart fills
 * the grid through refreshPhotos. Tapping a list row changes selectedAlbumId, which decides
 * whether all rows of the type or only one album's rows are queried. The fields selectedAlbumId,
 * albumDataList and entryType are shared by the list, the grid, the buttons and the handler
 * registered under key 140. A message with what 7 on that handler reloads the current selection.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.chat.groupmsg.GroupMessageHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.privatecall.R;

public class ReceivedActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Pixel width and height of each square grid thumbnail. calculateCellWidth sets it and
     * PhotoGridAdapter.getView reads it.
     */
    private int cellWidth;
    /**
     * Shorter and longer display edges in pixels, recorded by setupColumns for the current
     * orientation.
     */
    public int shortSide;
    public int longSide;
    private ListView albumListView;
    private GridView gridView;
    private PhotoGridAdapter gridAdapter;
    private AlbumListAdapter listAdapter;
    /**
     * Rows currently shown in the grid, and also the list the edit button hands to
     * SelectPhotosActivity. Several methods reassign it, so it always reflects the most recent
     * query.
     */
    private ArrayList<AlbumData> albumDataList;
    private Button editButton;
    private int userId;
    private TextView nameTextView;
    private Button backButton;
    private ArrayList<Friend> friends = new ArrayList<Friend>();
    /**
     * Left-list entries. Index 0 is the entry with id -1 added in onCreate, which stands for all
     * photos and is never removed by removeEmptyEntries.
     */
    private ArrayList<Album> albumEntries = new ArrayList<Album>();
    /**
     * -1 means the all-photos entry is selected. Any other value is the id of the selected album.
     */
    private int selectedAlbumId = -1;
    /**
     * Read from the "entry" extra. 1 selects type "2" queries and any other value selects type
     * "5"; 2 also changes the title text.
     */
    private int entryType = 0;
    /**
     * Registered with HandlerManager in onCreate and unregistered in onDestroy.
     */
    Handler handler = new ReceivedHandler(this);
    int columnCount = 0;

    /**
     * Picks 5 columns in landscape and 3 in portrait, then derives cellWidth from them. It must
     * run after albumListView has been found, because the landscape branch measures that view.
     */
    private int setupColumns() {
        Display display = getWindowManager().getDefaultDisplay();
        boolean isLandscape = (display.getWidth() > display.getHeight());
        if (isLandscape) {
            shortSide = display.getHeight();
            longSide = display.getWidth();
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            albumListView.measure(w, h);

            albumListView.getMeasuredHeight();
            albumListView.getMeasuredWidth();

            columnCount = 5;
            calculateCellWidth(false);
        } else {
            shortSide = display.getWidth();
            longSide = display.getHeight();
            columnCount = 3;
            calculateCellWidth(true);
        }

        return columnCount;
    }

    /**
     * Subtracts the left list width (space_93) and the padding gaps from the usable edge, then
     * divides by columnCount. Integer division drops any remainder. Example: portrait with
     * shortSide 720, list 186 and padding 20 gives (720-186-60)/3 = 158 pixels. Landscape uses
     * longSide and four paddings instead. columnCount must be set before this is called.
     */
    private void calculateCellWidth(boolean isListToRight) {
        int leftItemWidth = getResources().getDimensionPixelSize(R.dimen.space_93);
        int padding = getResources().getDimensionPixelSize(R.dimen.space_10);

        if (isListToRight) {
            cellWidth = (shortSide - leftItemWidth - padding * 3)/columnCount;
        } else {
            cellWidth = (longSide - leftItemWidth - padding*4)/columnCount;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.receivealbum);
        // Registers the handler before any message can be meant for this screen. The same key is
        // released in onDestroy.
        HandlerManager.register(140, handler);
        Intent intent = getIntent();
        if (intent != null) {
            // entryType is read before registerComponents, which checks it to choose the title
            // text.
            entryType = intent.getExtras().getInt("entry");
        }
        AppDataManager appData = AppDataManager.getInstance(this);
        userId = appData.getCurrentUserId();
        registerComponents();

        friends.clear();
        albumEntries.clear();
        {
            Album entry = new Album();
            entry.albumName = getResources().getString(R.string.contacts_button);
            entry.id = -1;
            entry.albumSubType = -1;
            entry.albumType = -1;
            albumEntries.add(entry);
        }

        // For entryType 1, only albums whose type "2" query returns rows are listed.
        // selectedAlbumId serves as a loop variable here and is reset just below.
        if (entryType == 1) {
            ArrayList<Album> arrayList = AlbumDao.listAlbums("2", String.valueOf(userId), getApplicationContext());
            for (int i = 0; i < arrayList.size(); i++) {
                selectedAlbumId = arrayList.get(i).id;
                albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(selectedAlbumId), "2");
                if (albumDataList != null && albumDataList.size() > 0)
                    albumEntries.add(arrayList.get(i));

            }
        } else {
            // Type "5" albums are all added here. Empty ones are pruned later by
            // removeEmptyEntries when loadAllPhotos runs.
            ArrayList<Album> arrayList = AlbumDao.listAlbums("5", String.valueOf(userId), getApplicationContext());
            albumEntries.addAll(arrayList);
        }
        // Resetting to -1 makes the first refreshPhotos in onStart show all photos.
        selectedAlbumId = -1;
        AppDataManager.getInstance(this);
        if (albumEntries != null) {
            listAdapter.setAlbums(albumEntries);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs each time the screen becomes visible again, so the grid is re-queried
        // for the current selection, for example after returning from SelectPhotosActivity.
        refreshPhotos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gridAdapter != null) {
            gridAdapter.release();
        }
        // Clears the shared ImageLoader cache and releases handler key 140, so no later message
        // reaches this activity.
        ImageLoader.getInstance(this).clearCache();
        HandlerManager.unregister(140);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes columnCount and cellWidth for the new orientation. Cells pick up the new
        // width as getView rebuilds them.
        int columns = setupColumns();
        gridView.setNumColumns(columns);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The same branch on selectedAlbumId is used by onItemClick and by the handler's message 7.
     */
    private void refreshPhotos() {
        if (selectedAlbumId < 0) {
            loadAllPhotos();
        } else {
            loadPhotosForAlbum(String.valueOf(selectedAlbumId));
        }
    }


    @Override
    public void onClick(View v) {
        // DoubleClickGuard drops clicks that arrive too quickly after the previous one.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.received_edit_btn:
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Passes the grid's current rows and the selected album id under
                    // "albumSubType". The id is -1 when the all-photos entry is selected.
                    bundle.putString("enterType", "3");
                    bundle.putParcelableArrayList("receiveDataList", albumDataList);
                    bundle.putInt("albumSubType", selectedAlbumId);
                    intent.putExtras(bundle);
                    intent.setClass(this, SelectPhotosActivity.class);
                    startActivity(intent);
                    break;
                case R.id.received_back_btn:
                    finish();
                    break;
            }

        }

    }

    /**
     * Drops every entry whose id-based query returns no rows, except the all-photos entry (id -1).
     * Removal goes through the iterator so that the loop can modify albumEntries while iterating.
     * Each query overwrites albumDataList, so callers must query again afterwards, as
     * loadAllPhotos does. listAdapter.selectedIndex is not adjusted when rows are removed.
     */
    private void removeEmptyEntries() {
        for (Iterator<Album> it = albumEntries.iterator(); it
                .hasNext(); ) {
            Album entry = it.next();
            if (entryType == 1) {
                albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(entry.id), "2");
            } else {
                albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(entry.id), "5");
            }
            if ((albumDataList == null || albumDataList.size() == 0) && entry.id != -1) {
                it.remove();
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    public void loadAllPhotos() {
        if (albumDataList != null) {
            // Clearing also empties the list the grid adapter holds, because setItems keeps the
            // same reference.
            albumDataList.clear();
        }
        removeEmptyEntries();
        if (entryType == 1) {
            // Queries every row of the active type, regardless of album.
            albumDataList = AlbumDataDao.queryType2Albums(this);
        } else {
            albumDataList = AlbumDataDao.queryType5Albums(this);
        }

        if (albumDataList != null) {
            gridAdapter.setItems(albumDataList);
            gridAdapter.notifyDataSetChanged();
            // With no rows there is nothing to edit, so the edit button is hidden. It stays
            // visible whenever at least one row exists.
            if (albumDataList.size() == 0) {
                editButton.setVisibility(View.INVISIBLE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads one album's rows into the grid. The query type follows entryType, as in
     * removeEmptyEntries.
     */
    public void loadPhotosForAlbum(String albumIdKey) {
        if (albumDataList != null) {
            albumDataList.clear();
        }
        if (entryType == 1) {
            albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(albumIdKey), "2");
        } else {
            albumDataList = AlbumDataDao.queryAlbumsByType(this, String.valueOf(albumIdKey), "5");
        }
        if (albumDataList != null && albumDataList.size() > 0) {
            gridAdapter.setItems(albumDataList);
            gridAdapter.notifyDataSetChanged();
        } else {
            // An album that now returns no rows, or null, closes the whole screen rather than
            // showing an empty grid. This method leaves the edit button's visibility unchanged.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        AlbumData tempData;
        switch (parent.getId()) {
            // A list tap moves the highlight, records the entry's id and reloads the grid.
            // Position indexes albumEntries directly, because AlbumListAdapter.getItem returns
            // null.
            case R.id.received_leftlistview:
                listAdapter.setSelectedIndex(position);
                listAdapter.notifyDataSetChanged();

                selectedAlbumId = albumEntries.get(position).id;
                albumDataList.clear();
                if (selectedAlbumId < 0) {
                    loadAllPhotos();
                } else {
                    loadPhotosForAlbum(String.valueOf(selectedAlbumId));
                }
                break;
            // A grid tap opens SinglePhotoActivity1 for that row. The row's type is sent as
            // "albumId", along with the selected album id and the position.
            case R.id.receive_gridview:
                tempData = albumDataList.get(position);
                RelativeLayout relativeLayout = (RelativeLayout) view;
                ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.select_video_item_image);
                Bundle bundle = new Bundle();
                bundle.putString("albumId", String.valueOf(tempData.type));
                bundle.putInt("receivedFID", selectedAlbumId);
                bundle.putInt("position", position);
                bundle.putString("entryType", "3");
                // Only for entryType 1 is the row marked as received, and
                // GroupMessageHelper.processReceived is called with its dateAdded.
                if (entryType == 1) {
                    bundle.putBoolean("isReceive", true);
                    GroupMessageHelper.processReceived(tempData.dateAdded, ReceivedActivity.this);
                } else {
                    bundle.putBoolean("isReceive", false);
                }

                intent.putExtras(bundle);
                intent.setClass(this, SinglePhotoActivity1.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Order matters here. albumListView must exist before setupColumns measures it, and both
     * adapters must exist before onCreate fills the list and onStart fills the grid.
     */
    private void registerComponents() {
        albumListView = (ListView) findViewById(R.id.received_leftlistview);
        albumListView.setOnItemClickListener(this);
        listAdapter = new AlbumListAdapter(this);
        albumListView.setAdapter(listAdapter);

        int columns = setupColumns();
        gridView = (GridView) findViewById(R.id.receive_gridview);
        gridAdapter = new PhotoGridAdapter(this);
        gridView.setNumColumns(columns);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        editButton = (Button) findViewById(R.id.received_edit_btn);
        editButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.received_back_btn);
        backButton.setOnClickListener(this);
        nameTextView = (TextView) findViewById(R.id.received_name_textview);
        if (entryType == 2) {
            nameTextView.setText(R.string.send_to_friends);
        }
    }

    /**
     * The static class holds the activity only through a SoftReference, so a queued message does
     * not keep a destroyed screen reachable. Messages that arrive after the reference is cleared
     * are ignored.
     */
    private static class ReceivedHandler extends Handler {
        private SoftReference<ReceivedActivity> activityRef = null;

        public ReceivedHandler(ReceivedActivity activity) {
            activityRef = new SoftReference<ReceivedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReceivedActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Message 7 reloads the grid for whatever entry is currently selected.
                case 7:
                    if (activity.selectedAlbumId < 0) {
                        activity.loadAllPhotos();
                    } else {
                        activity.loadPhotosForAlbum(String.valueOf(activity.selectedAlbumId));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grid adapter over the shared albumDataList. Its scroll callbacks and release do nothing.
     */
    class PhotoGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
        private ArrayList<AlbumData> items;
        private Context context;

        public PhotoGridAdapter(Context ctx) {
            this.context = ctx;
        }

        public int getCount() {
            // Returns 0 before setItems is first called, so the grid can be attached while items
            // is still null.
            return items != null && items.size() > 0 ? items.size() : 0;
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void setItems(ArrayList<AlbumData> items) {
            this.items = items;
        }

        public void release() {

        }

        /**
         * Reuses the ViewHolder stored in the tag of a recycled cell, so findViewById runs only
         * when a cell is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) ReceivedActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.video_grid_item, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.select_video_item_image);
                holder.durationText = (TextView) convertView.findViewById(R.id.video_item_duration);
                holder.cancelIcon = (ImageView) convertView.findViewById(R.id.select_video_item_cancel_image);
                holder.bottomBar = (LinearLayout) convertView.findViewById(R.id.select_video_bottom_image);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                layoutParams.height = shortSide / 3 - 50;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
                layoutParams.height = shortSide / 3 - 50;
            }

            // Every thumbnail gets fresh cellWidth by cellWidth params, so all cells stay square
            // at the width calculated for the current orientation.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cellWidth, cellWidth);
            holder.thumbnail.setLayoutParams(lp);

            String tag;
            // Rows with order 1 load from the thumbnail path with its first "videos" replaced by
            // "videothumb", so "a/videos/b" becomes "a/videothumb/b". They also show the bottom
            // bar with the row's name. Every other row loads from its title and hides the bar.
            if (items.get(position).order == 1) {
                tag = items.get(position).thumbnail.replaceFirst("videos", "videothumb");
                holder.bottomBar.setVisibility(View.VISIBLE);
                holder.durationText.setText(items.get(position).name);
            } else {
                tag = items.get(position).title;
                holder.bottomBar.setVisibility(View.GONE);
            }

            // The same path is set as the view's tag and passed to ImageLoader under "receive",
            // with nophoto as the placeholder image.
            holder.thumbnail.setTag(tag);
            int albumId = items.get(position).albumId;
            ImageLoader.getInstance(context).loadImage(holder.thumbnail, tag, "receive", R.drawable.nophoto);

            return convertView;
        }

        public class ViewHolder {
            ImageView thumbnail;
            TextView durationText;
            ImageView cancelIcon;
            LinearLayout bottomBar;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    }

    /**
     * List adapter for albumEntries that labels each row by album type and colours the selected
     * row.
     */
    class AlbumListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Starts at 0, so the all-photos entry is highlighted until the user picks another row.
         */
        private int selectedIndex = 0;
        private ArrayList<Album> albums = null;
        private AppDataManager userManager;

        public AlbumListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            userManager = AppDataManager.peekInstance();
        }

        public int getCount() {
            return albums != null ? albums.size() : 0;
        }

        public void setAlbums(ArrayList<Album> albums) {
            this.albums = albums;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            if (convertView == null) {
                holder = new UserViewHolder();
                convertView = inflater.inflate(R.layout.album_receive_userlist_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.album_receive_userlist_item_username);
                holder.container = (RelativeLayout) convertView.findViewById(R.id.select_receivealbum_user_rt);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            // The selected row gets colour 3095fc and every other row gets 888888.
            if (position == selectedIndex) {
                holder.nameText.setTextColor(ReceivedActivity.this.getResources().getColor(R.color.color_3095fc));
            } else {
                holder.nameText.setTextColor(ReceivedActivity.this.getResources().getColor(R.color.color_888888));
            }

            String userName = null;
            // Type -1 shows the entry's own name. Type 0 shows the friend's name, or empty text
            // when no friend matches.
            if (albums.get(position).albumType == -1) {
                userName = albums.get(position).albumName;
            } else if (albums.get(position).albumType == 0) {
                Friend friend = AppDataManager.peekInstance().getFriends().getFriendById(albums.get(position).albumSubType);
                if (friend != null) {
                    userName = friend.getName();
                }
            } else if (albums.get(position).albumType == 3) {
                Circle circle = CircleDao.getCircle(albums.get(position).albumSubType, ReceivedActivity.this);
                if(circle != null) {
                    userName = circle.circleName;
                    if (userName == null || "".equals(userName)) {
                        userName = String.valueOf(circle.rowId);
                    }

                }else{
                    userName=String.valueOf(albums.get(position).albumSubType);
                }
            } else if (albums.get(position).albumType == 1) {
                Friend friend = AppDataManager.peekInstance().getFriends().getFriendById(albums.get(position).albumSubType);
                if (friend != null) {
                    userName = friend.getName();
                } else {
                    userName = String.valueOf(albums.get(position).albumSubType);
                }
            } else if (albums.get(position).albumType == 2) {
                Friend friend = AppDataManager.peekInstance().getFriends().getFriendById(albums.get(position).albumSubType);
                if (friend != null) {
                    userName = friend.getName();
                } else {
                    userName = String.valueOf(albums.get(position).albumSubType);
                }
            }

            holder.nameText.setText(userName);

            return convertView;
        }

        /**
         * Only moves the highlight. The caller must call notifyDataSetChanged so the rows are
         * redrawn.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        class UserViewHolder {
            public TextView nameText;
            public RelativeLayout container;
        }
    }
}
