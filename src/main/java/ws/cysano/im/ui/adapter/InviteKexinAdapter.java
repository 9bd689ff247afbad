/*
 * Lists a contact's phone entries, each row showing a localized label for the entry's type and the
 * entry's value. getView fills reused rows through a holder kept in the view's tag. It gets the
 * label from getTipText, which maps numeric type codes to string resources through the Context
 * given to the constructor.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.contact.ContactField;
import ws.cysano.privatecall.R;

public class InviteKexinAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ContactField> items;
	
	public InviteKexinAdapter(List<ContactField> items, Context context) {
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null rather than an exception, though getCount already reports no
		// rows in that case.
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.invite_kexin_item, null);
			holder = new InviteViewHolder();
			holder.tipView = (TextView) convertView.findViewById(R.id.invite_kexin_item_tip_textview);
			holder.valueView = (TextView) convertView.findViewById(R.id.invite_kexin_item_value_textview);
			convertView.setTag(holder);
		} else {
			holder = (InviteViewHolder) convertView.getTag();
		}
		// The label comes from the entry's numeric type, and types without a mapping give a null
		// label.
		holder.tipView.setText(getTipText(items.get(position).type));
		holder.valueView.setText(items.get(position).value);
		return convertView;
	}
	
	/**
	 * Only codes 1 to 10, 14 and 19 have labels; any other code, e.g. 11, falls through the switch
	 * and returns null.
	 */
	private String getTipText(int type) {
		String tipText = null;
		switch (type) {
		//	家庭电话
		case 1:
			tipText = context.getResources().getString(R.string.number_tip_familyphone);
			break;
		// 手机
		case 2:
			tipText = context.getResources().getString(R.string.number_tip_mobile);
			break;
		// 公司电话
		case 3:
			tipText = context.getResources().getString(R.string.number_tip_workphone);
			break;
		// 公司传真
		case 4:
			tipText = context.getResources().getString(R.string.number_tip_workfax);
			break;
		// 家庭传真
		case 5:
			tipText = context.getResources().getString(R.string.number_tip_familyfax);
			break;
		// 寻呼机
		case 6:
			tipText = context.getResources().getString(R.string.number_tip_pager);
			break;
		// 其他电话
		case 7:
			tipText = context.getResources().getString(R.string.number_tip_otherphone);
			break;
		// 回拨电话
		case 8:
			tipText = context.getResources().getString(R.string.number_tip_callback);
			break;
		// 无线装置
		case 9:
			tipText = context.getResources().getString(R.string.number_tip_carphone);
			break;
		// 公司总机
		case 10:
			tipText = context.getResources().getString(R.string.number_tip_companymain);
			break;
		// 广播电话
		case 14:
			tipText = context.getResources().getString(R.string.number_tip_radio);
			break;
		// 助理电话
		case 19:
			tipText = context.getResources().getString(R.string.number_tip_assistant);
			break;
		}
		return tipText;
	}
	
	class InviteViewHolder {
		TextView tipView;
		TextView valueView;
	}

}
