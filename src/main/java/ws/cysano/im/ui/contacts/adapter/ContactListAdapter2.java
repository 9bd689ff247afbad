package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.privatecall.R;

/**
 * Hidden contacts with an email address, each with a check box. A row shows the name and its
 * first email; the name view's tag is the contact id and the check box's tag its checked state.
 */
public class ContactListAdapter2 extends BaseAdapter {
	private Context context;
	private List<ContactDetails> items;
	/**
	 * Keyed by list position; the value is the row's email.
	 */
	public Map<Integer, String> checkedPositions = new HashMap<Integer, String>();
	private AvatarImageLoader avatarLoader;

	public ContactListAdapter2(Context context, List<ContactDetails> items, QuickAlphabeticBar alphabeticBar) {
		this.context = context;
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		setData(items, alphabeticBar);
	}

	/**
	 * Replaces the rows and rebuilds the alphabet index; the caller notifies the list.
	 */
	public void setData(List<ContactDetails> items, QuickAlphabeticBar alphabeticBar) {
		this.items = items == null ? new ArrayList<ContactDetails>() : items;
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			String key = PinyinHelper.getAlpha(this.items.get(i).sortKey);
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		if (alphabeticBar != null) {
			alphabeticBar.setAlphaIndexer(alphaIndexer);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, null);
			holder = new ViewHolder();
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.select_contacts_item_top_relative);
			holder.sectionText = (TextView) convertView.findViewById(R.id.select_contacts_item_top_textView);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.select_contacts_item_select_checkbox);
			holder.checkbox.setFocusable(false);
			holder.nameText = (TextView) convertView.findViewById(R.id.select_contacts_item_name_textView);
			holder.emailText = (TextView) convertView.findViewById(R.id.select_contacts_item_email_textView);
			holder.headImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_head_imageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactDetails contact = items.get(position);
		String letter = PinyinHelper.getAlpha(contact.sortKey);
		String previous = position > 0 ? PinyinHelper.getAlpha(items.get(position - 1).sortKey) : " ";
		if (!letter.equals(previous)) {
			holder.topLayout.setVisibility(View.VISIBLE);
			holder.sectionText.setText(letter);
		} else {
			holder.topLayout.setVisibility(View.GONE);
		}
		holder.nameText.setText(contact.getDisplayName(context));
		holder.nameText.setTag(Long.valueOf(contact.contactId));
		if (contact.emails != null && !contact.emails.isEmpty()) {
			holder.emailText.setText(contact.emails.get(0).value);
		} else {
			holder.emailText.setText("");
		}
		boolean checked = checkedPositions.get(position) != null;
		holder.checkbox.setTag(checked);
		holder.checkbox.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);
		avatarLoader.loadAvatar(holder.headImage, contact.contactId);
		return convertView;
	}

	class ViewHolder {
		RelativeLayout topLayout;
		TextView sectionText;
		ImageView checkbox;
		TextView nameText;
		TextView emailText;
		ImageView headImage;
	}
}
