/*
 * Backs a list of phone numbers. It keeps its own copy of PhoneBean entries and binds each row's
 * name, formatted local number and status icon through a ViewHolder created by the ItemAdapter
 * base.
 */
package ws.cysano.im.ui.notification_set.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.privatecall.R;

public class PhoneNumberNotifyAdapter extends ItemAdapter {
	/**
	 * Owned by the adapter: setPhones copies the elements in, so later changes to the caller's
	 * list are not seen until the next call.
	 */
	private List<PhoneBean> phones = new ArrayList<PhoneBean>();
	private Context context;

	public PhoneNumberNotifyAdapter(Context context) {
		super(context, R.layout.view_private_phone_number_notify_set);
		this.context = context;
	}

	/**
	 * Replaces all rows and then notifies the list to redraw; passing null makes addAll throw.
	 */
	public void setPhones(List<PhoneBean> phones) {
		this.phones.clear();
		this.phones.addAll(phones);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return getPhone(position);
	}

	/**
	 * The index must lie in 0..getCount()-1, otherwise the list throws IndexOutOfBoundsException.
	 */
	public PhoneBean getPhone(int index) {
		return phones.get(index);
	}

	@Override
	public ItemHolder createViewHolder(View view) {
		return new ViewHolder(view);
	}

	private class ViewHolder extends ItemHolder {
		private TextView nameTextView;
		private TextView phoneTextView;
		private ImageView typeImageView;

		public ViewHolder(View view) {
			super(view);
			nameTextView = (TextView) view.findViewById(R.id.tv_name);
			phoneTextView = (TextView) view.findViewById(R.id.tv_phone);
			typeImageView = (ImageView) view.findViewById(R.id.iv_type);
		}

		@Override
		protected void bindView(int position, View convertView, ViewGroup parent) {
			PhoneBean phone = getPhone(position);
			nameTextView.setText(phone.displayName);
			phoneTextView.setText(phone.formatLocalNumber());

			// Rows are recycled, so color, compound drawables and icon are reset first to stop a
			// previous row's look from carrying over.
			nameTextView.setTextColor(0xFF000000);
			phoneTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			typeImageView.setImageDrawable(null);
			// Only sortIndex 0 gets an icon; any other value leaves the icon cleared.
			switch (phone.sortIndex) {
				case 0:
					if (phone.suspendFlag) {
						// 暂停的号码（主号与附号图标不同）
						if (phone.primaryFlag) {
							typeImageView
									.setImageResource(R.drawable.icon_main_suspend);
						} else {
							typeImageView
									.setImageResource(R.drawable.icon_pause_small);
						}

					} else {
						// 未到期的号码显示正常图标，否则显示过期图标
						if (phone.sortIndex != 4 && (long) phone.expireTime > 0) {
							typeImageView
									.setImageResource(phone.primaryFlag ? R.drawable.icon_main
											: R.drawable.icon_list_num);
						} else {
							typeImageView
									.setImageResource(phone.primaryFlag ? R.drawable.icon_main_expired
											: R.drawable.icon_not_valid);

						}
					}

					break;
				default:
					break;
			}
			
		}
	}
}
