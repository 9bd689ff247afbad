/*
 * Shows contacts for selection, with alphabetic section headers, a check state taken from
 * selectedItems, and avatars for local contacts. The constructor and updateContacts map each
 * section letter to the first position that carries it and hand that map to the QuickAlphabeticBar
 * for jumping. Contacts must already be ordered by sortKey so that each letter's rows sit
 * together. Headers and divider lines come from comparing each row's letter with its neighbours.
 * The scroll listener methods are empty.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class SelectContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	public List<Contact> contacts; // 联系人列表
	/**
	 * Keyed by list position. An entry that is present marks the row as checked; updateContacts
	 * does not clear it.
	 */
	public Map<Integer, String> selectedItems; // 选中的联系人
	/**
	 * Maps a section letter to the index of its first contact.
	 */
	private HashMap<String, Integer> alphaIndexer; // 通讯录中字母相同的项
	private Context context;
	/**
	 * Public switch read on every bind; callers must refresh the list after changing it.
	 */
	public boolean showCheckbox = true;
	private AvatarImageLoader avatarLoader;

	public SelectContactsAdapter(Context context, List<Contact> contacts, QuickAlphabeticBar alphaBar) {
		this.context = context;
		this.contacts = contacts;
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		selectedItems = new HashMap<Integer, String>();
		alphaIndexer = new HashMap<String, Integer>();

		// Keeps only the first index per letter: sort keys giving A, A, B produce {A=0, B=2}.
		for (int i = 0; i < contacts.size(); i++) {
			String sortKey = contacts.get(i).sortKey;
			String codeKey = PinyinHelper.getAlpha(sortKey);
			if (!alphaIndexer.containsKey(codeKey)) {
				alphaIndexer.put(codeKey, i);
			}
		}
		alphaBar.setAlphaIndexer(alphaIndexer);
	}

	/**
	 * Rebuilds the letter index for the new list and updates the bar. It neither notifies the view
	 * nor clears selectedItems.
	 */
	public void updateContacts(List<Contact> contacts, QuickAlphabeticBar alphaBar) {
		alphaIndexer = new HashMap<String, Integer>();
		this.contacts = contacts;

		for (int i = 0; i < contacts.size(); i++) {
			String sortKey = contacts.get(i).sortKey;
			String codeKey = PinyinHelper.getAlpha(sortKey);
			if (!alphaIndexer.containsKey(codeKey)) {
				alphaIndexer.put(codeKey, i);
			}
		}
		alphaBar.setAlphaIndexer(alphaIndexer);
	}

	@Override
	public int getCount() {
		// A null list shows zero rows.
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
		Contact contact = (Contact) getItem(position);// 当前项
		SelectContactsHolder holder;

		if (convertView == null) {
			holder = new SelectContactsHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, null);
			holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.select_contacts_item_top_relative);
			holder.sectionText = (TextView) convertView.findViewById(R.id.select_contacts_item_top_textView);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.select_contacts_item_select_checkbox);
			// A non-focusable checkbox lets the row itself keep receiving item clicks.
			holder.checkbox.setFocusable(false);
			// The Boolean tag mirrors the checked state.
			holder.checkbox.setTag(false);
			holder.nameText = (TextView) convertView.findViewById(R.id.select_contacts_item_name_textView);
			holder.emailText = (TextView) convertView.findViewById(R.id.select_contacts_item_email_textView);
			holder.headImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_head_imageView);
			holder.lineImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_line_imageView); // 名字分割线
			holder.badgeImage = (ImageView) convertView.findViewById(R.id.small_badge_imageView);

			convertView.setTag(holder);
		} else {
			holder = (SelectContactsHolder) convertView.getTag();
		}
		updateSectionHeader(contact, position, holder);
		if(showCheckbox) {
		    holder.checkbox.setVisibility(View.VISIBLE);
		} else {
		    holder.checkbox.setVisibility(View.GONE);
		}
		holder.nameText.setText(contact.displayName);
		// Only the first number is shown; a contact with none gets empty text.
		if (contact.numbers != null && contact.numbers.size() > 0) {
			holder.emailText.setText(contact.numbers.get(0).value);
		} else {
			holder.emailText.setText("");
		}
		// A non-null entry for this position means checked: the tag is set true and the filled
		// circle is drawn.
		if (selectedItems.get(position) != null) {
			holder.checkbox.setTag(true);
			holder.checkbox.setBackgroundResource(R.drawable.circle_check_on);

		} else {
			holder.checkbox.setTag(false);
			holder.checkbox.setBackgroundResource(R.drawable.circle_check);
		}

		// Avatars are loaded only for local contacts; other rows show the default image.
		if (contact.isLocal) {
			// Local contacts get their avatar loaded by contactId; others show the default image.
			avatarLoader.loadAvatar(holder.headImage, contact.contactId);
		} else {
			holder.headImage.setImageResource(R.drawable.contact_friend_bg);
		}
		return convertView;
	}

	/**
	 * The header is shown when this row's letter differs from the previous one; row 0 compares
	 * against " ". The divider is hidden when the next row starts a new letter, and stays visible
	 * on the last row. For letters A, A, B: row 0 shows header A with a line, row 1 shows no
	 * header and no line, and row 2 shows header B with a line.
	 */
	private void updateSectionHeader(Contact contact, int position, SelectContactsHolder holder) {
		String currentStr = PinyinHelper.getAlpha(contact.sortKey);
		String previousStr = (position - 1) >= 0 ? PinyinHelper.getAlpha(contacts.get(position - 1).sortKey) : " ";
		String nextStr = null;
		if((position + 1) < getCount()) {
			nextStr = PinyinHelper.getAlpha(contacts.get(position + 1).sortKey);
		}

		if (!previousStr.equals(currentStr)) {
			holder.topLayout.setVisibility(View.VISIBLE);
			holder.sectionText.setText(currentStr);
		} else {
			holder.topLayout.setVisibility(View.GONE);
		}

		if (!StringUtil.isEmpty(nextStr) && !currentStr.equals(nextStr)) {
			holder.lineImage.setVisibility(View.GONE);
		} else {
			holder.lineImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both scroll callbacks are empty.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public class SelectContactsHolder {

		RelativeLayout topLayout;
		TextView sectionText; // 标头文字
		ImageView checkbox; // 选择框
		TextView nameText; // 名字
		TextView emailText;
		ImageView headImage; // 头像
		ImageView lineImage; // 分割线
		ImageView badgeImage;
	}
}
