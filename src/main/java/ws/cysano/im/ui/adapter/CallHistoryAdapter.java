/*
 * Renders call records as list rows and dials back when a row's call-back icon is tapped. getView
 * fills a view holder once per inflated row and rebinds it from the CallRecord at that position;
 * showContacts picks between a full layout (avatar, name, number, badge) and a short one (icon,
 * time, talk time only). Each bind stores a "<status>_<value>" string as the call-back icon's tag,
 * and the one shared click listener parses that tag. The parsed tag decides between an in-app
 * friend call and a phone dial through the system.
 */
package ws.cysano.im.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class CallHistoryAdapter extends BaseAdapter {
    /**
     * Public and read on every getCount/getView call, so replacing or mutating it takes effect on
     * the next layout pass; null is treated as an empty list.
     */
    public List<CallRecord> items;
    private Context context;

    /**
     * Fixed at construction, so every recycled convertView has the same layout and holder shape as
     * the views being bound into it.
     */
    private boolean showContacts;
    private ContentResolver contentResolver;
    private AvatarLoader photoLoader;
    private AvatarImageLoader contactAvatarLoader;
    private FriendPhotoLoader defaultAvatarLoader;

    /**
     * In the short layout only callBackView, callIconView, timeView and talkTimeView are looked
     * up; the other fields stay null, which is why each access to them is wrapped in a
     * showContacts check.
     */
    class CallHistoryViewHolder {
        ImageView iconView;
        ImageView callIconView;
        ImageView callBackView;
        ImageView badgeView;
        TextView nameView;
        TextView phoneView;
        TextView timeView;
        TextView talkTimeView;
        RelativeLayout headLayout;
    }

    /**
     * Shared by every row: it holds no row state and reads which contact to call from the clicked
     * view's tag at click time.
     */
    private View.OnClickListener callBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tag is set in getView, e.g. "1_42" for friend id 42 or "0_12345" for a plain number;
            // the part before the first underscore selects the branch and the part after it is the
            // target.
            String info = (String) v.getTag();
            String[] temp = info.split("_");

            // Status "1" means the record has an in-app friend; temp[1] is parsed as a friend id
            // and resolved through AppDataManager.
            if (temp[0].equals("1")) {// 平台内 直接call friend
                long friendId = Long.parseLong(temp[1]);
                Friend friend = AppDataManager.peekInstance().getFriends().getFriendById(friendId);

                // The flag is raised before the network check, so it is set even when the
                // no-network dialog is shown instead of a call.
                AppDataManager.peekInstance().getNetworkSettings().callRequested = true;

                if (AppDataManager.getInstance(context).hasNetwork) {
                    PhoneUtil.startCallActivity(context, friend, friend.getName());
                } else {
                    MessageDialog messageDialog = new MessageDialog(context);
                    messageDialog.setTitle(R.string.net_error_title);
                    messageDialog.setMessage(R.string.net_error2);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);
                    messageDialog.show();
                }
            } else { // 平台外 去游离系统 call phone
                // For any other status the value is a phone number and is dialled directly with an
                // ACTION_CALL tel: intent.
                String number = temp[1];
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                context.startActivity(intent);
            }
        }
    };

    /**
     * Keeps the caller's list by reference (no copy) and builds two extra avatar loaders that
     * share the friend drawable as their default image.
     */
    public CallHistoryAdapter(List<CallRecord> data, boolean showContacts, AvatarLoader photoLoader,
                              Context context) {
        this.items = data;
        this.context = context;
        contentResolver = context.getContentResolver();
        this.showContacts = showContacts;
        this.photoLoader = photoLoader;

        contactAvatarLoader = new AvatarImageLoader(context, R.drawable.friend);
        defaultAvatarLoader = new FriendPhotoLoader(context, R.drawable.friend);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null and id 0 for every position, so callers must go through items to get the
        // record behind a row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CallHistoryViewHolder viewHolder;
        // The holder is built only when a new row is inflated; recycled rows recover it from the
        // view tag set here.
        if (convertView == null) {
            viewHolder = new CallHistoryViewHolder();

            if (!showContacts) {
                convertView = LayoutInflater.from(context).inflate(R.layout.call_history_this_item, null);
                viewHolder.callBackView = (ImageView) convertView.findViewById(R.id.call_history_this_item_call_back_imageView);
                viewHolder.callBackView.setOnClickListener(callBackClickListener);
                viewHolder.callIconView = (ImageView) convertView.findViewById(R.id.call_history_item_call_icon_imageview);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.call_history_item_time_textview);
                viewHolder.talkTimeView = (TextView) convertView.findViewById(R.id.call_history_item_talk_time_textview);

                convertView.setTag(viewHolder);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.call_history_item, null);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.call_history_item_icon_imageView);
                viewHolder.headLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_head_relativelayout);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.call_history_item_name_textview);
                viewHolder.phoneView = (TextView) convertView.findViewById(R.id.call_history_item_phone_textview);
                viewHolder.callBackView = (ImageView) convertView.findViewById(R.id.call_history_item_call_back_imageView);
                viewHolder.callBackView.setOnClickListener(callBackClickListener);
                viewHolder.badgeView = (ImageView) convertView.findViewById(R.id.small_badge_imageView);

                viewHolder.callIconView = (ImageView) convertView.findViewById(R.id.call_history_item_call_icon_imageview);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.call_history_item_time_textview);
                viewHolder.talkTimeView = (TextView) convertView.findViewById(R.id.call_history_item_talk_time_textview);

                convertView.setTag(viewHolder);
            }

        } else {
            viewHolder = (CallHistoryViewHolder) convertView.getTag();
        }
        // Every visual property below is set on each bind, because a recycled row still carries
        // the icon, tag, text and colours of whatever record it showed last.
        final CallRecord map = items.get(position);

        if (showContacts) {
            // The map != null check only guards the badge; later steps dereference map
            // unconditionally.
            if (map != null && map.selected) {
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.badgeView.setVisibility(View.GONE);
            }
        }

        if (showContacts) {
            // syncState 0 loads the photo by contactId through the caller's loader; any other
            // state loads by sessionId through the internal loader.
            if (map.syncState == 0) {
                photoLoader.loadPhoto(viewHolder.iconView, map.contactId);
            } else {
                contactAvatarLoader.loadAvatar(viewHolder.iconView, map.sessionId);
            }

            viewHolder.nameView.setText(map.contactName);

            // friendId 0 means no in-app friend, so the raw number is shown; otherwise the number
            // is blanked and a friend photo is also requested for the same icon view, after the
            // earlier load.
            if (map.friendId == 0) {
                viewHolder.phoneView.setText(map.number);
            } else {
                viewHolder.phoneView.setText("");
                defaultAvatarLoader.displayPhoto(viewHolder.iconView, map.contactId);
            }
        }

        int callIconIndex = map.type;
        // Types 1 and 4 get the incoming icon, everything else outgoing; the missed branch further
        // down overwrites this for missed or type 4 calls.
        if (1 == callIconIndex || 4 == callIconIndex) {
            viewHolder.callIconView.setBackgroundResource(R.drawable.ic_calllog_incomming);
        } else {
            viewHolder.callIconView.setBackgroundResource(R.drawable.ic_calllog_outgoing);
        }

        // The tag carries the friend id for status 1 and the number otherwise, matching how
        // callBackClickListener splits it.
        if (map.status == 1) {
            viewHolder.callBackView.setTag(String.valueOf(map.status) + "_" + String.valueOf(map.friendId));
        } else {
            viewHolder.callBackView.setTag(String.valueOf(map.status) + "_" + map.number);
        }

        viewHolder.timeView.setText(StringUtil.formatMessageTime(map.dateText, context, false));
        // Priority is missed, then declined (type 4), then the duration text; a missed record with
        // type 4 therefore shows "missed".
        if (map.missedFlag == 1) {
            viewHolder.talkTimeView.setText(R.string.missed);
        } else if (map.type == 4) {
            viewHolder.talkTimeView.setText(com.google.android.gms.R.string.decline);
        } else {
            viewHolder.talkTimeView.setText(map.durationText);
        }

        // Both branches set every colour so recycled rows never keep red from a previous missed
        // call; missed and declined rows share the red styling and missed icon.
        if ((map.missedFlag != 1) && (map.type != 4)) {
            if (showContacts) {
                viewHolder.phoneView.setTextColor(context.getResources().getColor(R.color.friends_black));
                viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.friends_black));
            }
            viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.call_history_gray));
            viewHolder.talkTimeView.setTextColor(context.getResources().getColor(R.color.call_history_gray));
        } else {
            viewHolder.callIconView.setBackgroundResource(R.drawable.ic_calllog_missed);
            if (showContacts) {
                viewHolder.phoneView.setTextColor(context.getResources().getColor(R.color.red));
                viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.red));
            }
            viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.red));
            viewHolder.talkTimeView.setTextColor(context.getResources().getColor(R.color.red));
        }

        return convertView;
    }
}
