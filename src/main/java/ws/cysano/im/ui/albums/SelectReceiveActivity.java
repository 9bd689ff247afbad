/*
 * Lists received album entries from AlbumDataDao.queryType2Albums in a thumbnail grid and returns
 * one picked entry to the calling activity. onStart reloads the list each time, and ReceiveAdapter
 * draws the tiles through a ThumbnailLoader. onItemClick either rejects a tap with a toast or puts
 * the chosen AlbumData in the result with entry type "3" and finishes.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class SelectReceiveActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private Button backButton;

    private GridView gridView;

    private ReceiveAdapter adapter;

    private ArrayList<AlbumData> receiveItems;

    /**
     * On a message whose what is 1, rebinds the grid to the list already held in receiveItems
     * without querying again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.setItems(receiveItems);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }

        ;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selectreceivedphotos);

        backButton = (Button) findViewById(R.id.selectreceivedphoto_back_btn);
        backButton.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.selectreceivedphoto_select_gridview);

        adapter = new ReceiveAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Queries again on every start; a null result closes the activity, while an empty list just
     * shows an empty grid.
     */
    private void loadData() {
        receiveItems = AlbumDataDao.queryType2Albums(this);

        if (receiveItems != null) {
            adapter.setItems(receiveItems);
            adapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.selectreceivedphoto_back_btn:
                finish();
                break;
        }
    }

    class ReceiveAdapter extends BaseAdapter {

        private ArrayList<AlbumData> items;
        private Context context;
        private ThumbnailLoader imageLoader;

        public ReceiveAdapter(Context context) {
            this.context = context;
            imageLoader = new ThumbnailLoader(this.context);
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
         * Sets the tile height only when a view is inflated, to a third of the display width less
         * 50 pixels, e.g. 1080 / 3 - 50 = 310; recycled views keep the height they were given.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ReceiveViewHolder holder;
            if (convertView == null) {
                holder = new ReceiveViewHolder();
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.select_grid_item, null);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.select_grid_item_image);
                holder.cancelImage = (ImageView) convertView.findViewById(R.id.select_grid_item_cancel_image);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbImage
                        .getLayoutParams();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                layoutParams.height = dm.widthPixels / 3 - 50;
                convertView.setTag(holder);
            } else {
                holder = (ReceiveViewHolder) convertView.getTag();
            }
            // Every "receive" in title becomes "receive/thumbnails", e.g. ".../receive/a.jpg"
            // becomes ".../receive/thumbnails/a.jpg".
            String purposePath = items.get(position).title.replace("receive", "receive/thumbnails");
            imageLoader.load(holder.thumbImage, purposePath, "imge", "receive", position);
            return convertView;
        }

        class ReceiveViewHolder {
            ImageView cancelImage;
            ImageView thumbImage;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // forward flag 1 means the picture may not be forwarded
        if (receiveItems.get(position).count == 1) {
            Toast.makeText(this, "请选择可以转发的图片！", Toast.LENGTH_SHORT).show();
        } else {
            // Returns the chosen item under "albumData", with "entryType" set to "3" and "chat"
            // set to "chat", as a RESULT_OK result.
            Intent intent = new Intent();
            AlbumData data = receiveItems.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("albumData", data);
            bundle.putString("entryType", "3");
            bundle.putString("chat", "chat");
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
