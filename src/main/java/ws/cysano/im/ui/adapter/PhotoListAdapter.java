/*
 * Turns a list of AlbumItem entries into list rows, each showing a label, a count in parentheses
 * and a cover image loaded through ImageLoader. Rows are recycled: child views are looked up once,
 * kept in a ViewHolder stored as the row's tag, and refilled on every getView call. The
 * constructor used fixes the row style for the adapter's life: a non-null listener switches the
 * right arrow for a check box, and videoMode changes both the loader mode and the empty-cover
 * background. setVisibilityMode only affects the mode string of rows bound after the call.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.albums.AlbumItem;
import ws.cysano.im.ui.albums.bitmapfun.ImageLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class  PhotoListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private LayoutInflater inflater;
	private ArrayList<AlbumItem> items;
	private Context context;
	private CompoundButton.OnCheckedChangeListener checkChangeListener;
	private int screenWidth;
	/**
	 * Only the third constructor sets this; the other two leave it false.
	 */
	private boolean videoMode = false;
	/**
	 * A value of 2 gives the loader mode "hidden"; any other value, including the default 0, gives
	 * "visible".
	 */
	private int visibilityMode;

	public void setVisibilityMode(int mode) {
		visibilityMode = mode;
	}

	public PhotoListAdapter(Context context, ArrayList<AlbumItem> items, int screenWidth) {
		this.context = context;
		this.items = items;
		this.screenWidth = screenWidth;
		inflater = LayoutInflater.from(this.context);
		this.checkChangeListener = null;
	}

	public PhotoListAdapter(Context context, ArrayList<AlbumItem> items, int screenWidth, CompoundButton.OnCheckedChangeListener listener) {
		this.context = context;
		this.items = items;
		this.screenWidth = screenWidth;
		inflater = LayoutInflater.from(this.context);
		this.checkChangeListener = listener;
	}

	/**
	 * This constructor leaves checkChangeListener null, so rows never show the check box.
	 */
	public PhotoListAdapter(Context context, ArrayList<AlbumItem> items, int screenWidth, boolean videoMode) {
		this.context = context;
		this.items = items;
		this.screenWidth = screenWidth;
		inflater = LayoutInflater.from(this.context);
		this.videoMode = videoMode;
	}

	public int getCount() {
		// A null list yields zero rows, so the list shows nothing instead of failing.
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photo_list_item1, null);
			holder.name = (TextView) convertView.findViewById(R.id.photo_list_item_name);
			holder.number = (TextView) convertView.findViewById(R.id.photo_list_item_number2);
			holder.pic = (ImageView) convertView.findViewById(R.id.photo_list_item_pic);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_list_item_checkbox);
			holder.frame = (RelativeLayout) convertView.findViewById(R.id.photo_list_item_pic_frame);
			holder.rightIcon = (ImageView) convertView.findViewById(R.id.photo_list_item_right);
			// The check box has no listeners and is not clickable, so it does not toggle from its
			// own taps.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setOnClickListener(null);
			holder.checkBox.setClickable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// in selection mode the check box replaces the right arrow
		if (checkChangeListener != null) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.rightIcon.setVisibility(View.GONE);
			// The tag is reset on every bind because a recycled box may still carry an earlier
			// row's item.
			holder.checkBox.setTag(items.get(position));
		}
		// long names get a fixed width depending on the screen so they can be ellipsized
		if (StringUtil.getDisplayLength(items.get(position).coverPath) > 17) {
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// Example widths: a screenWidth of 480 gives 256, 540 gives 290, 720 gives 350, 800
			// gives 400 and 1080 gives 600. Widths from 561 to 719, and from 721 to 799, match no
			// branch and keep WRAP_CONTENT.
			if (this.screenWidth <= 480) {
				layParams.width = 256;
			} else if (this.screenWidth > 480 && this.screenWidth <= 560) {
				layParams.width = 290;
			} else if (this.screenWidth == 720) {
				layParams.width = 350;
			} else if (this.screenWidth == 800) {
				layParams.width = 400;
			} else if (this.screenWidth > 800) {
				layParams.width = 600;
			}
			holder.name.setLayoutParams(layParams);
			holder.name.setEllipsize(TextUtils.TruncateAt.valueOf("END"));// End with "..."
			holder.name.setText(this.items.get(position).coverPath);
			holder.number.setText("(" + String.valueOf(this.items.get(position).count) + ")");
		} else {
			holder.name.setText(this.items.get(position).coverPath);
			holder.number.setText("(" + String.valueOf(this.items.get(position).count) + ")");
		}

		String mode;
		// The mode string is passed to ImageLoader with each load.
		if (visibilityMode == 2) {
			mode = "hidden";
		} else if (visibilityMode == 1) {
			mode = "visible";
		} else {
			mode = "visible";
		}

		// Video mode overrides the visibility mode.
		if (videoMode) {
			mode = "visibleVideo";
		}

		String picPath = items.get(position).name;
		// The ImageView is tagged with the path it is about to show, which replaces any path left
		// by a recycled row.
		holder.pic.setTag(picPath);

		// With no cover path, the image is hidden and the frame's background shows a placeholder
		// instead.
		if (picPath == null || "".equals(picPath)) {
			holder.pic.setVisibility(View.GONE);
			if (videoMode) {
				holder.frame.setBackgroundResource(R.drawable.hidden_no_video);
			} else {
				holder.frame.setBackgroundResource(R.drawable.hidden_no_album);
			}
		} else {
			ImageLoader.getInstance(context).loadImage(holder.pic, picPath, mode, R.drawable.nophoto);
			holder.pic.setVisibility(View.VISIBLE);
			// Resource 0 removes a placeholder background that a recycled row may still have.
			holder.frame.setBackgroundResource(0);
		}

		return convertView;
	}

	/**
	 * Scroll callbacks are required by OnScrollListener but do nothing here.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Holds a row's child views so that rebinding a recycled row needs no findViewById calls.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView number;
		public ImageView pic;
		public CheckBox checkBox;
		public RelativeLayout frame;
		public ImageView rightIcon;
	}
}
