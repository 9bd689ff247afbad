package ws.cysano.im.ui.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.privatecall.R;

/**
 * The hidden contacts to edit, each with a check box. At most five can be checked; once five are,
 * the other rows are dimmed.
 */
public class ContactsAdapter extends BaseAdapter {
	private static final int MAX_SELECTED = 5;

	private Context context;
	private List<Contact> contacts;
	private AvatarImageLoader avatarLoader;
	/**
	 * Checked rows: list position to contact id.
	 */
	public HashMap<Integer, Long> selectedItems = new HashMap<Integer, Long>();

	public ContactsAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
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
			holder.checkImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_select_checkbox);
			holder.nameText = (TextView) convertView.findViewById(R.id.select_contacts_item_name_textView);
			holder.numberText = (TextView) convertView.findViewById(R.id.select_contacts_item_email_textView);
			holder.headImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_head_imageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = contacts.get(position);
		holder.contactId = contact.contactId;
		String letter = PinyinHelper.getAlpha(contact.sortKey);
		String previous = position > 0 ? PinyinHelper.getAlpha(contacts.get(position - 1).sortKey) : " ";
		if (!letter.equals(previous)) {
			holder.topLayout.setVisibility(View.VISIBLE);
			holder.sectionText.setText(letter);
		} else {
			holder.topLayout.setVisibility(View.GONE);
		}
		holder.nameText.setText(contact.getDisplayName(context));
		if (contact.numbers != null && !contact.numbers.isEmpty()) {
			holder.numberText.setText(contact.numbers.get(0).value);
		} else {
			holder.numberText.setText("");
		}
		boolean checked = selectedItems.containsKey(position);
		holder.checkImage.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);
		boolean full = selectedItems.size() >= MAX_SELECTED;
		convertView.setAlpha(full && !checked ? 0.5f : 1f);
		avatarLoader.loadAvatar(holder.headImage, contact.contactId);
		return convertView;
	}

	public class ViewHolder {
		RelativeLayout topLayout;
		TextView sectionText;
		public ImageView checkImage;
		TextView nameText;
		TextView numberText;
		ImageView headImage;
		public long contactId;
	}
}
