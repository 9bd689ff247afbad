package ws.cysano.im.ui.call.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.calllog.SortableItem;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.ui.albums.photoview.ImageLoader;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Rows come in two kinds, chosen by SortableItem.compareByName: 1 binds a CallRecord and 2 binds a
 * Friend. Any other value gets only the mode, divider and click setup. List views recycle rows, so
 * every binder must set each view state it relies on.
 */
public class CallHistoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<SortableItem> items;

    private Map<String, String> labelCache = null;
    private AppDataManager modelManager;
    private FriendList friendManager;
    private ContactList contactManager;
    private AvatarImageLoader contactPhotoLoader;
    private FriendPhotoLoader friendPhotoLoader;
    private AvatarLoader photoLoader;
    private ImageLoader imageLoader;

    private int mode = 0;
    private int selected = 0;
    private OnClickListener clickListener;

    public CallHistoryAdapter(Context context, OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.items = new ArrayList<SortableItem>();
        labelCache = new HashMap<String, String>();
        // The result is dereferenced right away, so AppDataManager must already exist when the
        // adapter is built.
        this.modelManager = AppDataManager.peekInstance();
        this.contactPhotoLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);
        this.friendPhotoLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);
        this.photoLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);
        imageLoader = new ImageLoader(context);
        imageLoader.setQuality(1);
        imageLoader.setDelay(2000);
        imageLoader.setEnabled(true);
        friendManager = modelManager.getFriends();
        contactManager = modelManager.getGroups();
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen. A null list throws from addAll.
     */
    public void setData(List<SortableItem> items, int mode, int selected) {
        if (this.items.size() > 0) {
            this.items.clear();
        }
        this.items.addAll(items);
        this.mode = mode;
        this.selected = selected;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the caller has to refresh the list view.
     */
    public void clear() {
        if (this.items.size() > 0) {
            this.items.clear();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SortableItem getEntry(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convetView, ViewGroup parent) {
        CallHistoryHolder holder;
        View view;

        // A recycled row already carries its holder in its tag, which saves repeating the
        // findViewById calls.
        if (convetView == null) {
            holder = new CallHistoryHolder();
            view = inflater.inflate(R.layout.call_history_manager_item, null);
            bindViews(view, holder);
            view.setTag(holder);
        } else {
            view = convetView;
            holder = (CallHistoryHolder) view.getTag();
        }

        bindItem(getEntry(position), holder, clickListener, mode, selected, position);
        return view;
    }

    private void bindViews(View v, CallHistoryHolder holder) {
        holder.deleteView = (TextView) v.findViewById(R.id.call_history_manager_item_delete);
        holder.iconView = (ImageView) v.findViewById(R.id.call_history_manager_item_icon_imageView);
        holder.countView = (TextView) v.findViewById(R.id.call_history_manager_item_count_textView);
        holder.timeView = (TextView) v.findViewById(R.id.call_history_manager_item_time_textView);
        holder.typeView = (TextView) v.findViewById(R.id.call_history_manager_item_type_textView);
        holder.nameView = (TextView) v.findViewById(R.id.call_history_manager_item_name_textView);
        holder.sendReceiveView = (ImageView) v.findViewById(R.id.call_history_manager_item_sendorreceive);
        holder.callIconView = (ImageView) v.findViewById(R.id.call_history_manager_item_call_icon_imageView);
        holder.messageView = (TextView) v.findViewById(R.id.call_history_manager_item_message_textView);
        holder.iconLayout = (RelativeLayout) v.findViewById(R.id.call_history_manager_item_icon_relativelayout);
        holder.line2Layout = (RelativeLayout) v.findViewById(R.id.call_history_manager_item_line2_relativelayout);
        holder.divider = (ImageView) v.findViewById(R.id.diver_imageView);
        holder.rootLayout = (RelativeLayout) v.findViewById(R.id.call_history_manager_item_layout);
    }

    private void bindItem(SortableItem item, CallHistoryHolder holder, OnClickListener clickListener, int mode, int selected, int position) {

        if (item.compareByName == 1) {
            bindCallRecord((CallRecord) item.data, holder, clickListener, mode, selected, position);
        }
        if (item.compareByName == 2) {
            bindFriend((Friend) item.data, holder, clickListener, mode, selected, position);
        }

        // Mode 0 is the normal list and mode 1 is the delete mode. Any other mode leaves the
        // recycled row's visibility and background as they were.
        if (mode == 0) {
            holder.deleteView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.VISIBLE);
            holder.callIconView.setVisibility(View.VISIBLE);
            holder.rootLayout.setBackgroundResource(R.drawable.chat_listitem_background);
        } else if(mode == 1){
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.GONE);
            holder.callIconView.setVisibility(View.GONE);
            holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.chat_item_listview_pressed_no));
        }

        // The last row has no divider under it.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Clickable views carry the item as their tag, and item.count is overwritten with the row
        // position so the click handler can find the row. In delete mode only the delete view
        // keeps a listener.
        if (this.mode == 1) {
            if (clickListener != null) {
                item.count = position;
                holder.callIconView.setTag(item);
                holder.callIconView.setOnClickListener(null);
                holder.deleteView.setTag(item);
                holder.deleteView.setOnClickListener(clickListener);
                holder.iconLayout.setTag(item);
                holder.iconLayout.setOnClickListener(null);
                holder.nameView.setTag(item);
                holder.nameView.setOnClickListener(null);
            }
        }else{
            if (clickListener != null) {
                item.count = position;
                holder.callIconView.setTag(item);
                holder.callIconView.setOnClickListener(clickListener);
                holder.iconLayout.setTag(item);
                holder.iconLayout.setOnClickListener(clickListener);
                holder.nameView.setTag(item);
                holder.nameView.setOnClickListener(clickListener);
            }
        }

    }

    private void bindCallRecord(CallRecord record, CallHistoryHolder holder, OnClickListener clickListener, int mode, int selected, int position) {

        holder.typeView.setVisibility(View.GONE);
        holder.nameView.setMaxWidth((int) context.getResources().getDimension(R.dimen.space_153));
        Friend f = null;
        if (friendManager != null) {
            f = friendManager.getFriendById(record.friendId);
        }

        int unread = 0;
        if (f != null) {
            unread = f.unConCall;
        }

        // A negative count matches neither branch, so the count view and name colour stay as the
        // recycled row left them.
        if (unread == 0) {
            holder.countView.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_333333));
        } else if (unread > 0) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.red));
            holder.countView.setText(String.valueOf(unread));
            holder.countView.setVisibility(View.VISIBLE);
        }

        // Only types other than 1 and 4 show the outgoing-call icon.
        if (record.type == 1 || record.type == 4) {
            holder.sendReceiveView.setVisibility(View.GONE);
        } else {
            holder.sendReceiveView.setVisibility(View.VISIBLE);
            holder.sendReceiveView.setBackgroundResource(R.drawable.icon_call_out);
        }

        // Statuses other than 0 and 1 leave the name and message text from the recycled row.
        if (record.status == 1) {
            holder.messageView.setText(R.string.Key_6097_cysano_call);
            holder.nameView.setText(record.contactName);
        } else if (record.status == 0) {
            holder.nameView.setText(record.contactName);
            holder.messageView.setText(record.number);
        }

        // If formatting fails, the stack trace is printed and the time view keeps its previous
        // text.
        try {
            String date = DateTimeUtil.formatChatTime(record.dateText, context);
            holder.timeView.setText(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (record.status == 1) {
            if (f != null) {
                friendPhotoLoader.displayPhoto(holder.iconView, f.phoId);
            } else {
                holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.contact_friend_bg));
            }
        } else if (record.status == 0) {
            // With no friend, or no photo id above zero, the icon view is not reset and keeps
            // whatever image it had before.
            if (f != null) {
                if (!f.isHidden) {
                    long photoId = SystemContactsAccess.getPhotoIdByContactId(context, f.contactsId);
                    if (photoId > 0) {
                        photoLoader.loadPhoto(holder.iconView, photoId);
                    }
                } else if (f.isHidden) {
                    if (f.contactsId > 0) {
                        contactPhotoLoader.loadAvatar(holder.iconView, f.contactsId);
                    }
                }
            }
        }

    }

    private void bindFriend(Friend friend, CallHistoryHolder holder, OnClickListener clickListener, int mode, int selected, int position) {
        if (friend.historyBean.unreadCount > 0) {
            holder.countView.setText(String.valueOf(friend.historyBean.unreadCount));
            holder.countView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.red));
        } else if (friend.historyBean.unreadCount == 0) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_333333));
            holder.countView.setVisibility(View.GONE);
        }

        // The position is handed to the loader together with the view.
        imageLoader.loadImage(holder.iconView, friend.historyBean.iconPath, friend.historyBean.iconId, R.drawable.contact_friend_bg, position);

        String number = friend.historyBean.rawNumber;
        String displayName = friend.historyBean.getShownName();
        String name = "";

        // The millisecond time is first turned into a "yyyy-MM-dd HH:mm:ss" string, because
        // formatChatTime is given a string here as well as for call records.
        try {
            String date = DateTimeUtil.formatChatTime(formatTime(friend.historyBean.duration), context);
            holder.timeView.setText(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This lookup runs on every bind. It also writes isHidden and contactsId back onto the
        // Friend, so those fields follow the latest lookup.
        long contactsId = 0;
        Contact contact = HiddenContactDao2.getContactByPhoneNumber(number, context);
        if (contact != null) {
            contactsId = contact.contactId;
        }
        if (contactsId > 0) {
            friend.isHidden = true;
            friend.contactsId = contactsId;
            String lable = contactManager.getLabelForNumber(contactsId, number, context);
            if (StringUtil.isEmpty(lable)) {
                holder.typeView.setVisibility(View.GONE);
            } else {
                holder.typeView.setVisibility(View.VISIBLE);
                // For example, the label "Work" is shown as "(Work)".
                name = "(" + lable + ")";
            }
        } else {
            friend.contactsId = contactsId;
            friend.isHidden = false;
            holder.typeView.setVisibility(View.GONE);
        }

        // The name view gets the narrower width when a label is present, to leave room for the
        // label view.
        if (!StringUtil.isEmpty(name)) {
            holder.nameView.setMaxWidth((int) context.getResources().getDimension(R.dimen.space_116));
        } else {
            holder.nameView.setMaxWidth((int) context.getResources().getDimension(R.dimen.space_153));
        }

        holder.typeView.setText(name);
        holder.nameView.setText(displayName);

        String mobile_number = friend.historyBean.dialNumber;
        // Each private number is looked up once for the life of the adapter. Empty results are
        // cached as well, and the cache is never cleared.
        if (!labelCache.containsKey(mobile_number)) {
            String label = PrivateNumberTableOperation.getDisplayName(mobile_number);
            labelCache.put(mobile_number, label);
        }

        String label = labelCache.get(mobile_number);
        if (StringUtil.isEmpty(label)) {
            holder.messageView.setText(friend.historyBean.formatAreaNumber());
        } else {
            // For example: "Label: summary".
            holder.messageView.setText(label + ": " + friend.historyBean.formatAreaNumber());
        }

        // Only call type 2 shows the outgoing-call icon. Types not listed here leave the icon's
        // visibility as the recycled row had it.
        switch (friend.historyBean.callType) {
            case -2:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            case -1:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            case 1:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            case 2:
                holder.sendReceiveView.setVisibility(View.VISIBLE);
                holder.sendReceiveView.setImageResource(R.drawable.icon_call_out);
                break;
            case 3:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            case 0:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            case 4:
                holder.sendReceiveView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the default time zone. For example, 0 ms gives "1970-01-01 00:00:00" in UTC. A new
     * formatter is created on each call.
     */
    private String formatTime(long createTime) {
        Date date = new Date(createTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    class CallHistoryHolder {
        TextView deleteView;
        ImageView iconView;
        TextView countView;
        TextView timeView;
        TextView typeView;
        TextView nameView;
        ImageView sendReceiveView;
        ImageView callIconView;
        TextView messageView;
        RelativeLayout iconLayout;
        RelativeLayout line2Layout;
        ImageView divider;
        RelativeLayout rootLayout;

    }

    /**
     * Stops only the pending loads of imageLoader. The avatar loaders are not affected.
     */
    public void cancelLoading() {
        if (imageLoader != null) {
            imageLoader.cancel();
        }
    }
}
