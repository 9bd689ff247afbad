package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Adapter for the contact list. Rows are grouped by the first pinyin letter of each contact's
 * sortKey, and the alphabet bar jumps to the first row of each letter. The scroll callbacks do
 * nothing.
 */
public class ContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private List<Contact> contacts;

	/**
	 * Maps each letter to the position of the first contact with that letter. It only matches the
	 * rows while it was built from the same list the adapter is showing.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private AvatarImageLoader avatarLoader;
	private View.OnClickListener clickListener;
	private Context context;
	
	/**
	 * Entries are matched by contactId, and each entry's status is read as that contact's unread
	 * message count. When null or empty, no message counts are shown.
	 */
	public List<Contact> messageList = null; // 联系人未读消息集
	/**
	 * Keyed by contactId. The size of each list is shown as the unread call count. When null or
	 * empty, no call counts are shown.
	 */
	public HashMap<Long, List<CallRecord>> callRecordsByContact = null;

	public ContactsAdapter(Context context, List<Contact> contacts, QuickAlphabeticBar alphabeticBar, View.OnClickListener clickListener) {
		this.context = context;
		this.contacts = contacts;
		avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
		buildAlphaIndex(contacts, alphabeticBar);
		this.clickListener = clickListener;
	}

	/**
	 * 生成字母索引
	 */
	public void buildAlphaIndex(List<Contact> contacts, QuickAlphabeticBar alphabeticBar) {
		// A null list keeps the previous index and leaves the bar untouched. A non-null list needs
		// a non-null alphabeticBar.
		if(contacts != null) {
			alphaIndexer = new HashMap<String, Integer>();
			for (int i = 0; i < contacts.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = PinyinHelper.getAlpha(contacts.get(i).sortKey);
				// Only the first position of each letter is kept, so with a list sorted by sortKey
				// the value is the start of that letter's block. For example, A, A, B gives A→0
				// and B→2.
				if (!alphaIndexer.containsKey(currentStr)) {  
					alphaIndexer.put(currentStr, i);  
				}
			} 
			alphabeticBar.setAlphaIndexer(alphaIndexer);
		}
	}
	/**
	 * Swaps the list without rebuilding the letter index, so the bar keeps the positions from the
	 * earlier list.
	 */
	public void refreshContacts(List<Contact> contacts, boolean local) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	/**
	 * The index is rebuilt before the list is swapped and the view redrawn, so the bar and the
	 * rows agree.
	 */
	public void updateContacts(List<Contact> contacts, QuickAlphabeticBar alphabeticBar, boolean local) {
		// 生成字母索引
		buildAlphaIndex(contacts, alphabeticBar);
		this.contacts = contacts;
		notifyDataSetChanged();
	}
	/**
	 * Same as updateContacts but without notifyDataSetChanged. The caller must notify before the
	 * list view relies on the new count.
	 */
	public void setContactsSilently(List<Contact> contacts, QuickAlphabeticBar alphabeticBar) {
		// 生成字母索引
		buildAlphaIndex(contacts, alphabeticBar);		this.contacts = contacts;
	}

	public void refreshAvatarLoader (AvatarLoader avatarLoader) {
		this.avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never asked for a row.
		return this.contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The holder comes from the tag set in createItemView, so recycled views must come from this
	 * adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = (Contact) getItem(position);
		ContactViewHolder holder = null;
		if (convertView == null) {
			convertView = createItemView();
			holder = (ContactViewHolder) convertView.getTag();
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		if(contact.isLocal) {
			holder.badgeView.setVisibility(View.VISIBLE);
			holder.callFrame.setVisibility(View.VISIBLE);
			holder.callButton.setVisibility(View.VISIBLE);
			// The row position is stored as the tag so the shared click listener can tell which
			// contact was tapped.
			holder.callButton.setTag(position);
			holder.callButton.setImageResource(R.drawable.call_friend);
			// Counts are hidden first so a recycled row never shows the previous contact's number.
			// They reappear only when the count is above zero.
			holder.callCountView.setVisibility(View.GONE);
			holder.messageFrame.setVisibility(View.VISIBLE);
			holder.messageButton.setVisibility(View.VISIBLE);
			holder.messageButton.setTag(position);
			holder.messageButton.setImageResource(R.drawable.message_friend);
			holder.messageCountView.setVisibility(View.GONE);
			holder.separatorFrame.setVisibility(View.VISIBLE);
			holder.callButton.setOnClickListener(clickListener);
			holder.messageButton.setOnClickListener(clickListener);
			// 显示当前联系人的未读电话
			if(callRecordsByContact != null && !callRecordsByContact.isEmpty()) {
				int count = countCallRecords(contact.contactId);
				if(count > 0) {
					holder.callCountView.setVisibility(View.VISIBLE);
					holder.callCountView.setText(count+"");
				}
			}
			// 显示当前联系人的未读短信
			if(messageList != null && !messageList.isEmpty()) {
				int count = countMessages(contact.contactId);
				if(count > 0) {
					holder.messageCountView.setVisibility(View.VISIBLE);
					holder.messageCountView.setText(count+"");
				}
			}
			holder.messageFrame.setVisibility(View.GONE);
			holder.callFrame.setVisibility(View.GONE);
			holder.separatorFrame.setVisibility(View.GONE);
		}


		// Runs for every row, local or not.
		bindItem(contact, position, holder);
		return convertView;
	}

	// 未读电话
	private int countCallRecords(long contactId) {
		int count = 0;
		if(callRecordsByContact != null && !callRecordsByContact.isEmpty() ) {
			if(callRecordsByContact.containsKey(contactId)) {
				count = callRecordsByContact.get(contactId).size();
			}
		}
		return count;
	}

	// 未读短信
	private int countMessages(long contactId) {
		int count = 0;
		if(messageList != null && !messageList.isEmpty()) {
			for (Contact contact : messageList) {
				if(contact.contactId == contactId) {
					count = contact.status;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * An empty display name falls back to the no_name string. An avatar is loaded only for local
	 * contacts.
	 */
	private void bindItem(Contact contact, int position, ContactViewHolder holder) {
		String name = contact.displayName;
		if (StringUtil.isEmpty(name)) {
			name = context.getResources().getString(R.string.no_name);
		}

		holder.nameView.setText(name);
		bindSectionHeader(contact, position, holder);
		// check photo_id
		if (contact.photoId != 0) {
			holder.avatarView.setBackgroundDrawable(null);
		}

		// 设置头像
		if (contact.isLocal) {
			avatarLoader.loadAvatar(holder.avatarView, contact.contactId);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * The holder is stored as the view's tag, and getView reads it back from there.
	 */
	private View createItemView() {
		ContactViewHolder holder = new ContactViewHolder();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.contacts_item, null);

		holder.topLayout = (RelativeLayout) view.findViewById(R.id.contacts_item_top_relative);
		holder.nameView = (TextView) view.findViewById(R.id.contacts_item_name1_textView);
		holder.letterView = (TextView) view.findViewById(R.id.contacts_item_top_textView);
		holder.callCountView = (TextView) view.findViewById(R.id.contacts_item_callcount_textview);
		holder.messageCountView = (TextView) view.findViewById(R.id.contacts_item_messagecount_textview);
		holder.callButton = (ImageView) view.findViewById(R.id.contacts_item_call_imageView);
		holder.messageButton = (ImageView) view.findViewById(R.id.contacts_item_message_imageView);
		holder.avatarView = (ImageView) view.findViewById(R.id.contacts_item_imageView);
		holder.callFrame = (FrameLayout) view.findViewById(R.id.contacts_item_call_framelayout);
		holder.messageFrame = (FrameLayout) view.findViewById(R.id.contacts_item_message_framelayout);
		holder.separatorFrame = (FrameLayout) view.findViewById(R.id.contacts_item_shuxian_framelayout);
		holder.upLineView = (ImageView) view.findViewById(R.id.contacts_item_up_line_imageView);
		holder.downLineView = (ImageView) view.findViewById(R.id.contacts_item_down_line_imageView);
		holder.badgeView = (ImageView) view.findViewById(R.id.small_badge_imageView);
		view.setTag(holder);
		return view;
	}

	// 字块头部
	private void bindSectionHeader(Contact contact, int position, ContactViewHolder holder) {
		String currentStr = PinyinHelper.getAlpha(contact.sortKey);

		String previewStr = (position - 1) >= 0 ? PinyinHelper.getAlpha(contacts.get(position - 1).sortKey) : " ";
		String nextStr =  (position + 1) < getCount() ? PinyinHelper.getAlpha(contacts.get(position + 1).sortKey) : " ";

		if (!previewStr.equals(currentStr)) {
			holder.topLayout.setVisibility(View.VISIBLE);
			holder.letterView.setText(currentStr);

			if (currentStr.equals(nextStr) || nextStr.equals(" ")) {
				holder.downLineView.setVisibility(View.VISIBLE);
			} else {
				holder.downLineView.setVisibility(View.GONE);
			}
		} else {
			holder.topLayout.setVisibility(View.GONE);

			if (nextStr.equals(currentStr) || nextStr.equals(" ")) {
				holder.downLineView.setVisibility(View.VISIBLE);
			} else {
				holder.downLineView.setVisibility(View.GONE);
			}
		}            
	}

	public class ContactViewHolder {
		RelativeLayout topLayout;
		ImageView upLineView, downLineView;
		TextView letterView;
		ImageView avatarView;
		ImageView badgeView;
		TextView nameView;
		ImageView callButton;
		ImageView messageButton;
		FrameLayout callFrame;
		FrameLayout messageFrame;
		FrameLayout separatorFrame;
		TextView callCountView;
		TextView messageCountView;
	}
}
