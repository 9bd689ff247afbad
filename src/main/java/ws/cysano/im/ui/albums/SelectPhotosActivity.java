/*
 * Shows a grid of received photos and videos that the user can pick one by one or all at once,
 * then delete together with their chat messages, album rows and files on disk. onCreate reads the
 * album list and entry type from the intent extras, and both onStart and the handler's message 7
 * rebind the grid through refreshView. PhotoAdapter draws each tile and marks it when its albumId
 * is a key in the shared selectedItems map. Taps and the select-all button edit that map and set
 * the delete button's state; the delete button opens a MenuListDialog whose first entry runs
 * DeleteClickListener. The activity closes itself once its received list is null or empty.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.ui.chat.action.MessageDeleteHelper;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MenuListDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.privatecall.R;

public class SelectPhotosActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ViewSwitcher.ViewFactory {

    private Button backButton;
    private Button selectAllButton;
    private GridView photoGrid;
    private Button playButton;
    private Button deleteButton;

    private RelativeLayout topLayout;

    private RelativeLayout bottomLayout;

    private SelectPhotosActivity.PhotoAdapter adapter;

    /**
     * Current selection, keyed by AlbumData.albumId with the AlbumData as value; PhotoAdapter,
     * onItemClick, select-all and deletion all read or edit it, and items sharing an albumId share
     * one entry.
     */
    private HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();

    private String albumId;
    private String enterType;
    private String extraData;
    private ArrayList<AlbumData> selectedList;
    /**
     * Tracks whether every item is selected, so the select-all button knows whether its next press
     * fills or clears the selection.
     */
    private boolean allSelected = false;
    private boolean loadingFlag = false;

    private int albumSubType;

    /**
     * Items shown in the grid, filled only when enterType is "3"; deletion removes entries from
     * it, and refreshView closes the activity once it is empty.
     */
    private ArrayList<AlbumData> receivedItems;

    private MenuListDialog optionDialog;

    /**
     * Shorter side of the display in pixels once setupColumns has run; the tile height is derived
     * from it.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Registered with HandlerManager under 140 in onCreate; a message whose what is 7 rebinds the
     * grid through refreshView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    refreshView();
                    break;
            }
        }

        ;
    };

    /**
     * Picks the column count from the display size, keeping the shorter side in screenWidth so
     * tiles keep the same height in both orientations. In portrait it is always four columns; in
     * landscape it is as many tiles of side screenWidth / 4 - 5 as fit the long side, e.g. 1920 x
     * 1080 gives 1080 / 4 - 5 = 265 and 1920 / 265 = 7 columns.
     */
    private void setupColumns() {
        int columns = 4;
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            screenWidth = display.getHeight();
            screenHeight = display.getWidth();
            columns = screenHeight / (screenWidth / 4 - 5);
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            columns = 4;
        }
        photoGrid.setNumColumns(columns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectphotos);

        // Raw sizes are taken first; setupColumns below swaps them when the display is wider than
        // it is tall.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        HandlerManager.register(140, handler);

        photoGrid = (GridView) findViewById(R.id.selectphoto_select_gridview);
        // Must run after photoGrid is found, since it sets the column count on it.
        setupColumns();
        adapter = new SelectPhotosActivity.PhotoAdapter(this);
        photoGrid.setAdapter(adapter);
        photoGrid.setOnItemClickListener(this);

        selectAllButton = (Button) findViewById(R.id.selectphoto_selectall_btn);
        selectAllButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.selectphoto_back_btn);
        backButton.setOnClickListener(this);

        playButton = (Button) findViewById(R.id.selectphoto_receiveplay_btn);
        playButton.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.selectphoto_receivedelete_btn);
        deleteButton.setOnClickListener(this);
        // Nothing is selected at start, so deletion starts disabled with the greyed icon.
        deleteButton.setEnabled(false);
        deleteButton.setBackgroundResource(R.drawable.icon_del_no);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            albumId = bundle.getString("albumId");
            enterType = bundle.getString("enterType");
            extraData = bundle.getString("data");
            albumSubType = bundle.getInt("albumSubType");

            // Only entry type "3" fills receivedItems; any other type leaves it null, and the
            // refreshView in onStart then closes the activity.
            if (enterType.equals("3")) {
                // 从收到的数据进入的时候使用的队列
                receivedItems = bundle.getParcelableArrayList("receiveDataList");
            }
        }
        topLayout = (RelativeLayout) findViewById(R.id.selectphoto_top_relativelayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.selectphoto_below_relativelayout);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds on every start so the grid shows the current list after returning to the
        // activity.
        refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the images held by the shared ImageLoader's cache.
        ImageLoader.getInstance(this).clearCache();

        if (receivedItems != null && receivedItems.size() > 0) {
            receivedItems.clear();
            receivedItems = null;
        }
    }

    /**
     * Binds receivedItems to the adapter; a null or empty list, such as after deleting every item,
     * ends the activity instead.
     */
    private void refreshView() {
        photoGrid.setVisibility(View.VISIBLE);
        if (receivedItems != null && receivedItems.size() > 0) {
            adapter.setItems(receivedItems);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        // A tap for which DoubleClickGuard.isFastDoubleClick reports true is ignored.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.selectphoto_back_btn:
                finish();
                break;
            case R.id.selectphoto_selectall_btn:
                // Starts from an empty map so select-all yields exactly the list's items; only
                // entry type "3" continues, so for other types a press just clears the map without
                // redrawing.
                selectedItems.clear();
                if (enterType.equals("3")) {
                    // Toggles between putting every received item in the map and leaving it empty,
                    // and switches the button label to match.
                    if (!allSelected) {
                        selectAllButton.setText(R.string.Unselect);
                        for (AlbumData albumData : receivedItems) {
                            selectedItems.put(albumData.albumId, albumData);
                        }
                        adapter.notifyDataSetChanged();
                        allSelected = true;
                    } else {
                        selectAllButton.setText(R.string.albums_select_all);
                        selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        allSelected = false;
                    }
                    // Delete is enabled only while at least one item is selected.
                    if (selectedItems.size() > 0) {
                        deleteButton.setEnabled(true);
                        deleteButton.setBackgroundResource(R.drawable.icon_del);
                    } else {
                        deleteButton.setEnabled(false);
                        deleteButton.setBackgroundResource(R.drawable.icon_del_no);
                    }
                }
                break;
            case R.id.selectphoto_receivedelete_btn:
                // The dialog is built once with Delete and Cancel entries and is reused on later
                // presses by toggling its visibility.
                if (optionDialog != null) {
                    optionDialog.toggleVisibility();
                } else {
                    String[] items = {getString(R.string.contacts_context_menu_delete), getString(R.string.cancel)};
                    optionDialog = new MenuListDialog(SelectPhotosActivity.this, new DeleteClickListener());
                    optionDialog.setItems(items);
                    optionDialog.show();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupColumns();
    }

    class PhotoAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<AlbumData> items;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public void setItems(ArrayList<AlbumData> items) {
            this.items = items;
        }

        /**
         * Reuses recycled tiles through PhotoViewHolder and resets the thumbnail height on every
         * call, since screenWidth can change after a rotation; e.g. a 1080-pixel short side gives
         * tiles 265 pixels high.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhotoViewHolder holder;
            if (convertView == null) {
                holder = new PhotoViewHolder();
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.video_grid_item, null);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.select_video_item_image);
                holder.durationText = (TextView) convertView.findViewById(R.id.video_item_duration);
                holder.cancelImage = (ImageView) convertView.findViewById(R.id.select_video_item_cancel_image);
                holder.itemBottomLayout = (LinearLayout) convertView.findViewById(R.id.select_video_bottom_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbImage
                        .getLayoutParams();
                layoutParams.height = screenWidth / 4 - 5;
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbImage
                        .getLayoutParams();
                layoutParams.height = screenWidth / 4 - 5;
            }
            if (position < items.size()) {
                String purposePath;
                // data type 1 is a video
                if (items.get(position).order == 1) {
                    // Videos show the file whose path is thumbnail with its first "videos"
                    // replaced by "videothumb", e.g. ".../videos/a.mp4" becomes
                    // ".../videothumb/a.mp4", and a bottom bar holding the item's name; photos
                    // show the file at title with the bar hidden.
                    purposePath = items.get(position).thumbnail.replaceFirst("videos", "videothumb");
                    holder.itemBottomLayout.setVisibility(View.VISIBLE);
                    holder.durationText.setText(items.get(position).name);
                } else {
                    purposePath = items.get(position).title;
                    holder.itemBottomLayout.setVisibility(View.GONE);
                }
                ImageLoader.getInstance(this.context).loadImage(holder.thumbImage, purposePath,
                        "receive", R.drawable.nophoto);

                // The check mark follows the selectedItems map rather than earlier tile state, so
                // recycled views show the right mark.
                if (selectedItems.get(items.get(position).albumId) != null) {
                    holder.cancelImage.setVisibility(View.VISIBLE);
                } else {
                    holder.cancelImage.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class PhotoViewHolder {
            ImageView thumbImage;

            TextView durationText;
            ImageView cancelImage;
            LinearLayout itemBottomLayout;
        }
    }

    /**
     * For entry types "1" and "3", toggles the tapped item in selectedItems and shows or hides its
     * check mark directly on the tapped view instead of redrawing the grid. The select-all label
     * reads Unselect only when the map holds as many entries as the list, and delete is enabled
     * while any item is selected. It indexes receivedItems by grid position, so the adapter must
     * show that list in the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (enterType.equals("1") || enterType.equals("3")) {
            RelativeLayout layout = (RelativeLayout) view;
            ImageView cancelImageView = (ImageView) layout.findViewById(R.id.select_video_item_cancel_image);
            Integer key = receivedItems.get(position).albumId;
            if (selectedItems.get(key) == null) {
                selectedItems.put(key, receivedItems.get(position));
                cancelImageView.setVisibility(View.VISIBLE);
            } else {
                selectedItems.remove(key);
                cancelImageView.setVisibility(View.GONE);
            }
            if (selectedItems.size() == receivedItems.size()) {
                selectAllButton.setText(R.string.Unselect);
                allSelected = true;
            } else {
                selectAllButton.setText(R.string.albums_select_all);
                allSelected = false;
            }
            if (selectedItems.size() > 0) {
                deleteButton.setEnabled(true);
                deleteButton.setBackgroundResource(R.drawable.icon_del);
            } else {
                deleteButton.setEnabled(false);
                deleteButton.setBackgroundResource(R.drawable.icon_del_no);
            }
            return;
        }
    }

    /**
     * Handles the delete dialog: index 0 deletes every selected item and other indexes do nothing.
     * For each item the message id is its dateAdded; the message row is removed first, then its
     * files, then the album rows for that id, then MessageDeleteHelper runs, and finally the item
     * leaves receivedItems. Afterwards the selection is cleared and refreshView rebinds, closing
     * the activity if nothing remains.
     */
    private class DeleteClickListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // delete
                    deleteButton.setEnabled(false);
                    deleteButton.setBackgroundResource(R.drawable.icon_del_no);
                    // Delete is disabled up front; the selection ends empty on both paths, and an
                    // empty selection only brings a toast.
                    if (selectedItems.size() > 0) {
                        // Copies the selected values into a list before deleting them.
                        selectedList = new ArrayList<AlbumData>();
                        for (Map.Entry<Integer, Object> entry : selectedItems.entrySet()) {
                            selectedList.add((AlbumData) entry.getValue());
                        }
                        long msgId;
                        for (AlbumData data : selectedList) {
                            msgId = data.dateAdded;
                            ChatGroupMessageTableOperation.deleteMessageById(msgId, SelectPhotosActivity.this);
                            // data type 0 is a photo
                            if (data.order == 0) {
                                // Photos remove the file at title plus two derived files, one with
                                // every "fcompress" replaced by "scompress" and one with every
                                // ".dat" replaced by "_2.dat"; e.g. ".../fcompress/a.dat" also
                                // removes ".../scompress/a.dat" and ".../fcompress/a_2.dat".
                                String filePath = data.title;
                                File cacheFile = new File(filePath);
                                File scompressCacheFile = new File(filePath.replace("fcompress", "scompress"));
                                File compressCacheFile = new File(filePath.replace(".dat", "_2.dat"));
                                FileUtil.deleteFile(cacheFile);
                                FileUtil.deleteFile(scompressCacheFile);
                                FileUtil.deleteFile(compressCacheFile);
                            } else {
                                // Videos remove the file at thumbnail and the two files made by
                                // replacing its first "videos" with "videothumb" and with "tmp".
                                String filePath = data.thumbnail;
                                File videoFile = new File(filePath);
                                File videoThumbFile = new File(filePath.replaceFirst("videos", "videothumb"));
                                File videoTmpFile = new File(filePath.replaceFirst("videos", "tmp"));
                                FileUtil.deleteFile(videoFile);
                                FileUtil.deleteFile(videoThumbFile);
                                FileUtil.deleteFile(videoTmpFile);
                            }
                            AlbumDataDao.deleteAlbumsByMsgId(msgId, SelectPhotosActivity.this);
                            MessageDeleteHelper.deleteMessage(data.dateAdded, SelectPhotosActivity.this);
                            // The selected values are the same objects that were taken from
                            // receivedItems, so each one is found and removed here.
                            receivedItems.remove(data);
                        }
                        selectedItems.clear();
                        refreshView();
                    } else {
                        Toast.makeText(SelectPhotosActivity.this, R.string.choose_data_item, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Supplies the views for a ViewSwitcher: a black ImageView that fills its FrameLayout parent
     * and is scaled to fit, centred.
     */
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
    }
}
