package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * Lists the albums to pick pictures from, for the chat background or the lock screen: the
 * phone's picture folders ("albumtype" 1, from the media store) or the user's private albums
 * ("albumtype" 2). A tap opens the album in VisibleAlbumGridActivity, which gets this screen's
 * extras along with the album; "isSinglePath" becomes its "isSingle". When the grid ends with
 * RESULT_OK, that result goes back to this screen's caller and this screen ends too.
 */
public class VisibleAlbumListActivity extends BaseActivity implements OnItemClickListener {
	private static final String TAG = "VisibleAlbumListActivity";
	private static final int REQUEST_GRID = 1;

	private ListView listView;
	private Button completeButton;
	private final ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
	private AlbumAdapter adapter;
	private int albumType;

	/** One album row: its path (or name), id, the count of its pictures. */
	static class AlbumItem {
		String path;
		String bucketId;
		String name;
		int count;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectalbum);
		completeButton = (Button) findViewById(R.id.selectalbum_complete_btn);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.albums_hidden_listview);
		listView.setOnItemClickListener(this);
		adapter = new AlbumAdapter(this);
		listView.setAdapter(adapter);

		Bundle extras = getIntent().getExtras();
		albumType = extras == null ? 1 : extras.getInt("albumtype", 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		albums.clear();
		if (albumType == 2) {
			loadPrivateAlbums();
		} else {
			loadMediaStoreAlbums();
		}
		adapter.notifyDataSetChanged();
	}

	/** The media store's picture folders, newest first, each with the count of its pictures. */
	private void loadMediaStoreAlbums() {
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA }, null,
				null, Media.DATE_MODIFIED + " desc");
		if (cursor == null) {
			return;
		}
		LinkedHashMap<String, AlbumItem> buckets = new LinkedHashMap<String, AlbumItem>();
		while (cursor.moveToNext()) {
			String bucketId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
			String data = cursor.getString(cursor.getColumnIndex(Media.DATA));
			if (bucketId == null || data == null) {
				continue;
			}
			AlbumItem item = buckets.get(bucketId);
			if (item == null) {
				item = new AlbumItem();
				item.bucketId = bucketId;
				item.name = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
				File parent = new File(data).getParentFile();
				item.path = parent != null ? parent.getPath() : data;
				buckets.put(bucketId, item);
			}
			item.count++;
		}
		cursor.close();
		albums.addAll(buckets.values());
	}

	/** The current user's private picture albums. */
	private void loadPrivateAlbums() {
		int ownerId = AppDataManager.getInstance(this).getCurrentUserId();
		Cursor cursor = AlbumDao.queryImageAlbums("1", String.valueOf(ownerId), getApplicationContext());
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			AlbumItem item = new AlbumItem();
			item.bucketId = String.valueOf(cursor.getInt(0));
			item.name = cursor.getString(2);
			item.path = item.name;
			item.count = cursor.getInt(4);
			albums.add(item);
		}
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlbumItem album = albums.get(position);
		Intent intent = new Intent(this, VisibleAlbumGridActivity.class);
		Bundle bundle = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
		bundle.putString("data", album.path);
		bundle.putString("ducketId", album.bucketId);
		bundle.putInt("albumtype", albumType);
		intent.putExtras(bundle);
		intent.putExtra("isSingle", getIntent().getBooleanExtra("isSinglePath", false));
		Logger.log(TAG, "open album " + album.path + " bucket " + album.bucketId);
		startActivityForResult(intent, REQUEST_GRID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GRID && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class AlbumAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		AlbumAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_list_item1, parent, false);
			}
			AlbumItem album = albums.get(position);
			((TextView) convertView.findViewById(R.id.photo_list_item_name)).setText(album.name);
			((TextView) convertView.findViewById(R.id.photo_list_item_number2)).setText(String.valueOf(album.count));
			return convertView;
		}
	}
}
