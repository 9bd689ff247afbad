package ws.cysano.im.ui.passwordmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.privatecall.R;

/**
 * Rows of a password list: the record's icon and title. The list's own title (its category)
 * is kept for the screen header.
 */
public class PasswordItemAdapter extends BaseAdapter {
	private Context context;
	private List<PasswordItem> items = new ArrayList<PasswordItem>();
	private String title;

	public PasswordItemAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<PasswordItem> items) {
		this.items = items != null ? items : new ArrayList<PasswordItem>();
		notifyDataSetChanged();
	}

	/** Sets the title of the list shown (its category name). */
	public void loadItems(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PasswordItem getItem(int position) {
		return items.get(position);
	}

	public PasswordItem getPasswordItem(int position) {
		return getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_password_manager_item2, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.findViewById(R.id.ll_input).setVisibility(View.GONE);
			convertView.findViewById(R.id.iv_operate).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PasswordItem item = items.get(position);
		int iconId = item.iconName == null ? 0 : item.getIconResId(context);
		if (iconId != 0) {
			holder.iconView.setImageResource(iconId);
		} else {
			holder.iconView.setImageDrawable(null);
		}
		holder.nameView.setText(item.title);
		holder.countView.setVisibility(View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView countView;
	}
}
