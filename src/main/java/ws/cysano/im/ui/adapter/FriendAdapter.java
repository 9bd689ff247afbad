/*
 * Turns pending invites, friends, private phone numbers and hidden contact groups into one flat
 * list for a ListView, where each row is a ValueHolder with a numeric kind and a payload.
 * rebuildRows builds that list from the stored source lists and the search flag. The constructors
 * and both update methods store new lists and then call it, while setRows replaces the list
 * directly. getView reuses one inflated layout for every kind: it first resets each section to a
 * default, then calls the bind method for the row's kind, which turns on only what that kind
 * needs. Several bind methods choose whether to show a section header by looking at the kind of
 * the row before or after, so headers depend on the order rebuildRows produces.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.ValueHolder;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.AvatarImageLoader;
import ws.cysano.im.util.AvatarLoader;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * getView reads only rows. The separate source lists are used by rebuildRows and by the bind
 * methods' empty-state checks.
 */
public class FriendAdapter extends BaseAdapter {
    private Context context;
    private List<Friend> friends;
    private List<Friend> inviteFriends;
    public List<Contact> contactItems = null;
    public HashMap<Long, List<CallRecord>> contactsByUserId = null;
    private AvatarImageLoader avatarLoader;
    private FriendPhotoLoader imageLoader;
    private AvatarLoader thumbLoader;
    /**
     * For each friend row, hasAesKey is asked about f.userId, and the answer decides whether the
     * call and message frames are enabled.
     */
    private CryptoKeyManager privacyChecker;
    /**
     * Flattened row list that getCount and getItem index. rebuildRows refills it in place, and
     * setRows swaps in a new list.
     */
    private List<ValueHolder> rows;
    private View.OnClickListener clickListener;
    private List<Contact> contactGroups;
    private List<PhoneBean> phoneNumbers;
    private boolean selectMode = false;
    /**
     * In rebuildRows this drops every fixed action row, the invites and the phone numbers. In the
     * bind methods it changes how headers are chosen and turns on keyword highlighting.
     */
    private boolean searchMode;
    /**
     * Starts empty, so highlightKeyword sets plain text until a keyword is given.
     */
    private String searchKeyword = "";

    /**
     * phoneNumbers stays null here, so no kind 7 rows are built. Example with the guide off, two
     * friends, no invites and no groups: the rows are 101, 1, 1, 99, 103, 100.
     */
    public FriendAdapter(Context context, List<Friend> friends, List<Friend> inviteFriends, List<Contact> contactGroups,
                         View.OnClickListener clickListener) {
        this.context = context;
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        this.rows = new ArrayList<ValueHolder>();
        this.clickListener = clickListener;
        this.avatarLoader = new AvatarImageLoader(context, R.drawable.contact_friend_bg);

        this.imageLoader = new FriendPhotoLoader(context, R.drawable.contact_friend_bg);

        this.thumbLoader = new AvatarLoader(context, R.drawable.contact_friend_bg);

        this.privacyChecker = new CryptoKeyManager();
        this.contactGroups = contactGroups;
        rebuildRows();
    }

    /**
     * Same setup as the other constructor, except the phone list is stored before rebuildRows
     * runs, so kind 7 rows appear between 99 and 103.
     */
    public FriendAdapter(Context context, List<Friend> friends,
                         List<Friend> inviteFriends, List<Contact> contactGroups,
                         View.OnClickListener clickListener, List<PhoneBean> phoneNumberList) {
        this.context = context;
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        this.rows = new ArrayList<ValueHolder>();
        this.clickListener = clickListener;
        this.avatarLoader = new AvatarImageLoader(context,
                R.drawable.contact_friend_bg);

        this.imageLoader = new FriendPhotoLoader(context,
                R.drawable.contact_friend_bg);

        this.thumbLoader = new AvatarLoader(context,
                R.drawable.contact_friend_bg);

        this.privacyChecker = new CryptoKeyManager();
        this.contactGroups = contactGroups;
        this.phoneNumbers = phoneNumberList;
        rebuildRows();
    }

    /**
     * Only stores the keyword. Rows are not rebuilt, and it takes effect on the next getView of a
     * row that calls highlightKeyword.
     */
    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    // Row kinds: 1 friend, 2 invite, 6 hidden contact, 7 private number; 99 and above are fixed action rows
    private void rebuildRows() {

        // Clearing first means a repeated call never adds the same rows twice. In normal mode the
        // order is 102 (optional), 101, invites, friends, 99, phones, 103, groups, 100. In search
        // mode only friends followed by groups remain.
        rows.clear();
        // The guide row is added only outside search mode, matching getView, which binds kind 102
        // only outside search mode.
        if (GuideManager.shouldShowBuyNumberGuide(context) && !searchMode) {
            ValueHolder holder = new ValueHolder();
            holder.kind = 102;
            holder.payload = new Friend();
            rows.add(holder);
        }

        if (!searchMode) {
            ValueHolder holder = new ValueHolder();
            holder.kind = 101;
            holder.payload = new Friend();
            rows.add(holder);
        }
        // Invites go between 101 and the friends. Whenever there is an invite, the first friend's
        // previous row is a kind 2 row rather than 101, so the header moves to the invites.
        if (inviteFriends != null && inviteFriends.size() > 0 && !searchMode) {
            for (Friend f : inviteFriends) {
                ValueHolder holder = new ValueHolder();
                holder.kind = 2;
                holder.payload = f;
                rows.add(holder);
            }
        }
        // A null or empty friend list adds nothing. The 99 row that follows then shows the
        // add-friend empty state if there are also no invites.
        if (friends != null && friends.size() > 0) {
            for (Friend f : friends) {
                ValueHolder holder = new ValueHolder();
                holder.kind = 1;
                holder.payload = f;
                rows.add(holder);
            }
        }
        if (!searchMode) {
            ValueHolder holder = new ValueHolder();
            holder.kind = 99;
            holder.payload = new Friend();
            rows.add(holder);
        }

        if (phoneNumbers != null && phoneNumbers.size() > 0 && !searchMode) {
            for (PhoneBean phoneNumber : phoneNumbers) {
                ValueHolder holder = new ValueHolder();
                holder.kind = 7;
                holder.payload = phoneNumber;
                rows.add(holder);
            }
        }

        if (!searchMode) {
            ValueHolder holder = new ValueHolder();
            holder.kind = 103;
            holder.payload = new Friend();
            rows.add(holder);
        }

        // Group rows are kept in search mode, so a search list holds kind 1 rows followed by kind
        // 6 rows.
        if (contactGroups != null && contactGroups.size() > 0) {
            for (Contact c : contactGroups) {
                ValueHolder holder = new ValueHolder();
                holder.kind = 6;
                holder.payload = c;
                rows.add(holder);
            }
        }
        if (!searchMode) {
            ValueHolder holder = new ValueHolder();
            holder.kind = 100;
            holder.payload = new Friend();
            rows.add(holder);
        }
    }

    public void release() {
    }

    /**
     * phoneNumbers keeps its previous value here. The rows are rebuilt, but this method does not
     * call notifyDataSetChanged itself.
     */
    public void updateFriends(List<Friend> friends,
                              List<Friend> inviteFriends, boolean isSearchMode,
                              List<Contact> contactGroups) {
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        this.searchMode = isSearchMode;
        this.contactGroups = contactGroups;
        rebuildRows();
    }

    /**
     * Same as updateFriends, but the phone list is replaced too, before the rebuild.
     */
    public void updateFriendsAndPhones(List<Friend> friends,
                                       List<Friend> inviteFriends, boolean isSearchMode,
                                       List<Contact> contactGroups, List<PhoneBean> phones) {
        this.friends = friends;
        this.inviteFriends = inviteFriends;
        this.searchMode = isSearchMode;

        this.contactGroups = contactGroups;
        this.phoneNumbers = phones;
        rebuildRows();
    }

    /**
     * Skips rebuildRows, so the kinds and their order come from the caller. The source lists are
     * left unchanged, and the bind methods' empty-state checks still read them. A null list
     * becomes empty, so getCount returns 0.
     */
    public void setRows(List<ValueHolder> rows, boolean isSearchMode) {
        if (rows == null) {
            this.rows = new ArrayList<ValueHolder>();
        } else {
            this.rows = rows;
        }
        this.searchMode = isSearchMode;
    }

    /**
     * Calls notifyDataSetChanged so that visible rows are redrawn after the flag changes.
     */
    public void setSelectMode(boolean isSelect) {
        selectMode = isSelect;
        notifyDataSetChanged();
    }

    public boolean getSelectMode() {
        return selectMode;
    }

    @Override
    public int getCount() {
        // The null guard covers rows being null. Constructors and setRows always assign a list.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Relies on ListView passing a position in the range 0 to getCount() - 1. Any other index
        // makes the list throw.
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever rows are rebuilt in a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        // A layout is inflated only when no recycled view is given. The looked-up children are
        // cached in a FriendViewHolder stored as the view's tag, so recycled views skip
        // findViewById.
        if (convertView == null) {
            FriendViewHolder holder = new FriendViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.friends_child_item, null);
            holder.myFriendRelative = (RelativeLayout) convertView
                    .findViewById(R.id.myfriend_relative);
            holder.childRelative = (RelativeLayout) convertView
                    .findViewById(R.id.friends_child_relative);
            holder.myFriendText = (TextView) convertView
                    .findViewById(R.id.myfriend_textView);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.friends_child_item_name_textview);
            holder.inviteLayout = (LinearLayout) convertView
                    .findViewById(R.id.friends_child_item_invite_ll);
            holder.inviteNameText = (TextView) convertView
                    .findViewById(R.id.friends_invite_item_name_textview);
            holder.callImage = (ImageView) convertView
                    .findViewById(R.id.friends_child_item_call_imageView);
            holder.messageImage = (ImageView) convertView
                    .findViewById(R.id.friends_child_item_message_imageView);
            holder.avatarImage = (ImageView) convertView
                    .findViewById(R.id.friends_child_item_imageView);
            holder.rightRelative = (RelativeLayout) convertView
                    .findViewById(R.id.friends_child_right_relativelayout);
            holder.acceptRelative = (RelativeLayout) convertView
                    .findViewById(R.id.friends_child_item_accept_relativelayout);
            holder.privateGuide = (FrameLayout) convertView
                    .findViewById(R.id.friends_private_contact_guide_framelayout);
            holder.nullImage = (ImageView) convertView
                    .findViewById(R.id.null_imageView);
            holder.newCircleText = (TextView) convertView
                    .findViewById(R.id.friends_me_head_new_circle_textview);
            holder.childFrame = (FrameLayout) convertView
                    .findViewById(R.id.friends_child_item_framelayout);
            holder.checkInfoButton = (Button) convertView
                    .findViewById(R.id.friends_child_item_check_info);
            holder.callFrame = (FrameLayout) convertView
                    .findViewById(R.id.friends_child_item_call_framelayout);
            holder.messageFrame = (FrameLayout) convertView
                    .findViewById(R.id.friends_child_item_message_framelayout);
            holder.addFriendBottom = (RelativeLayout) convertView
                    .findViewById(R.id.add_friend_bottom_relativeLayout);
            holder.addPrivateContactBottom = (RelativeLayout) convertView
                    .findViewById(R.id.add_private_contact_bottom_relativeLayout);
            holder.setMasterPasswordRelative = (RelativeLayout) convertView
                    .findViewById(R.id.set_master_password_relative);
            holder.phoneNumberRight = (RelativeLayout) convertView
                    .findViewById(R.id.phone_number_right_relativelayout);
            holder.phoneNumberDaysText = (TextView) convertView
                    .findViewById(R.id.phone_number_days_texts_textview);
            holder.addPhoneNumberBottom = (RelativeLayout) convertView
                    .findViewById(R.id.add_phone_number_bottom_relativeLayout);
            holder.phoneNumberCell = (RelativeLayout) convertView
                    .findViewById(R.id.phone_number_cell_relative);
            holder.friendsTextRelative = (RelativeLayout) convertView
                    .findViewById(R.id.friends_textview_relative);
            holder.phoneNumberName = (TextView) convertView
                    .findViewById(R.id.phone_number_name_textview);

            convertView.setTag(holder);
        }
        FriendViewHolder holder = (FriendViewHolder) convertView.getTag();
        holder.childRelative.setBackgroundResource(R.drawable.chat_listitem_background);
        ValueHolder valueHolder = (ValueHolder) getItem(position);

        // A recycled view may last have shown any kind, so every section a bind method can switch
        // on is reset here. Without this, a phone cell or empty-state footer from an earlier row
        // would stay visible on a friend row.
        holder.addFriendBottom.setVisibility(View.GONE);
        holder.addPrivateContactBottom.setVisibility(View.GONE);
        holder.inviteLayout.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.VISIBLE);
        holder.acceptRelative.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.VISIBLE);
        holder.rightRelative.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        // Clears the photo id that bindFriend put on this image view for an earlier row. Only
        // bindFriend sets it again.
        holder.avatarImage.setTag(null);
        holder.childRelative.setVisibility(View.VISIBLE);
        holder.setMasterPasswordRelative.setVisibility(View.GONE);
        holder.phoneNumberRight.setVisibility(View.GONE);
        holder.avatarImage.setVisibility(View.VISIBLE);
        holder.addPhoneNumberBottom.setVisibility(View.GONE);
        holder.friendsTextRelative.setVisibility(View.VISIBLE);
        holder.phoneNumberCell.setVisibility(View.GONE);


        // The fixed action kinds are bound only outside search mode. If one arrives in search mode
        // through setRows, it falls through to the logging branch and keeps the reset defaults.
        if (valueHolder.kind == 101 && !searchMode) {
            bindMyCircle(holder, position);
        } else if (valueHolder.kind == 2) {
            Friend friendBean = (Friend) valueHolder.payload;
            holder.childRelative.setBackgroundResource(R.drawable.chat_listitem_background);
            // A kind 2 row is bound only when its Friend has isInviteFriend set. Otherwise it
            // keeps the reset defaults and whatever header state the view last had.
            if (friendBean.isInviteFriend) {
                bindInviteFriend(friendBean, holder, position);
            }
        } else if (valueHolder.kind == 1) {
            Friend friendBean = (Friend) valueHolder.payload;
            // Friend rows store kID in holder.userId, while invite rows store f.userId in the same
            // field.
            holder.userId = friendBean.kID;
            bindFriend(friendBean, holder, position);
            // isNew equal to 1 selects the highlighted background. Any other value uses the normal
            // one, which overrides the background set for every row at the start of getView.
            if (friendBean.isNew == 1) {
                holder.childRelative.setBackgroundResource(R.drawable.chat_listitem_new_background);
            } else {
                holder.childRelative.setBackgroundResource(R.drawable.chat_listitem_background);
            }
        } else if (valueHolder.kind == 99 && !searchMode) {
            bindAddFriends((Friend) valueHolder.payload, holder, position);
        } else if (valueHolder.kind == 6) {
            Contact contact = (Contact) valueHolder.payload;
            // groupId gets the contact's modifiedTime and groupPhoneId gets its contactId. Rows
            // that do not set them keep the values from the previous use.
            holder.groupId = contact.modifiedTime;
            holder.groupPhoneId = contact.contactId;
            bindContactGroup(contact, holder, position);
        } else if (valueHolder.kind == 100 && !searchMode) {
            bindCreateContact((Friend) valueHolder.payload, holder, position);
        } else if (valueHolder.kind == 3) {
            Contact c = (Contact) valueHolder.payload;
            holder.childRelative.setBackgroundResource(R.drawable.chat_listitem_background);
            bindPrivateContact(c, holder, position);
        } else if (102 == valueHolder.kind && !searchMode) {
            showSetPasswordItem(holder);
        } else if (7 == valueHolder.kind && !searchMode) {
            PhoneBean phoneNumber = (PhoneBean) valueHolder.payload;
            // The PhoneBean becomes the cell view's tag, so the bean can be reached from that
            // view.
            holder.phoneNumberCell.setTag(phoneNumber);
            bindPhoneNumber(phoneNumber, position, holder);
        } else if (103 == valueHolder.kind && !searchMode) {
            bindAddPhoneNumber((Friend) valueHolder.payload, position, holder);
        } else {
            Logger.info("FriendAdapter", "other type " + " friendBean.type ="
                    + valueHolder.kind);
        }

        return convertView;
    }

    /**
     * The header and the main row are hidden first. If the master password is already set, the row
     * therefore shows nothing. The click listener is attached only when the password row is
     * visible.
     */
    private void showSetPasswordItem(FriendViewHolder holder) {
        holder.myFriendRelative.setVisibility(View.GONE);
        holder.childRelative.setVisibility(View.GONE);
        if (!AppDataManager.masterPasswordSet) {
            holder.setMasterPasswordRelative.setVisibility(View.VISIBLE);
            holder.setMasterPasswordRelative.setOnClickListener(clickListener);
        }
    }

    private void bindCreateContact(Friend friendBean, FriendViewHolder holder,
                                   int position) {
        // The header depends on the row before. Example: in ..., 103, 6, 6, 100, the previous row
        // is kind 6, so the group rows already showed the header and it is hidden here. In ...,
        // 103, 100, it is shown along with the empty-state footer.
        ValueHolder positionItem = null;
        if (position - 1 >= 0) {
            positionItem = (ValueHolder) getItem(position - 1);
        }
        if ((positionItem != null && positionItem.kind == 6 && contactGroups != null)
                || searchMode) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context
                    .getString(R.string.contacts_hidden_contacts));
        }
        // The empty-state footer appears only when there are no contact groups at all. The check
        // reads the stored list, not rows.
        if (contactGroups == null || contactGroups.size() == 0) {
            holder.addPrivateContactBottom.setVisibility(View.VISIBLE);
        }
        holder.acceptRelative.setVisibility(View.VISIBLE);
        holder.privateGuide.setVisibility(View.VISIBLE);
        holder.childFrame.setVisibility(View.GONE);
        holder.avatarImage.setImageResource(R.drawable.contact_add_friend_head);
        holder.nameText.setText(context.getResources().getString(
                R.string.ncontact_create_contact));
        holder.rightRelative.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.GONE);
        holder.privateGuide.setOnClickListener(clickListener);
    }

    /**
     * Only the first of a run of consecutive kind 6 rows shows the hidden-contacts header. The
     * shared row content is filled in by bindContactItem.
     */
    private void bindContactGroup(Contact contactGroup,
                                  FriendViewHolder holder, int position) {
        ValueHolder preValueHolder = null;
        ValueHolder nextValueHolder = null;
        holder.newCircleText.setVisibility(View.GONE);
        holder.acceptRelative.setVisibility(View.GONE);
        holder.rightRelative.setVisibility(View.GONE);
        holder.childRelative.setVisibility(View.VISIBLE);
        if (position - 1 >= 0) {
            preValueHolder = (ValueHolder) getItem(position - 1);
        }
        // This bound equals position + 1 < getCount(), so nextValueHolder is null only on the last
        // row.
        if (position + 1 <= rows.size() - 1) {
            nextValueHolder = (ValueHolder) getItem(position + 1);
        }

        if (preValueHolder != null && preValueHolder.kind == 6) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context
                    .getString(R.string.contacts_hidden_contacts));
        }
        // In search mode the nullImage is hidden only on the final row of the whole list.
        if (searchMode && nextValueHolder == null) {
            holder.nullImage.setVisibility(View.GONE);
        }
        bindContactItem(contactGroup, position, holder);
    }

    /**
     * The friends header appears here only when the row before is 101, which means no invites or
     * friends came between them. Example: the rows 101, 99 give this row the header, while 101, 1,
     * 99 do not.
     */
    private void bindAddFriends(Friend friend, FriendViewHolder holder,
                                int position) {
        ValueHolder positionItem = null;
        if (position - 1 >= 0) {
            positionItem = (ValueHolder) getItem(position - 1);
        }
        holder.newCircleText.setVisibility(View.GONE);
        holder.nameText.setText(context.getResources().getString(
                R.string.friends_add_friends));
        holder.rightRelative.setVisibility(View.GONE);
        if (positionItem != null && positionItem.kind == 101 && !searchMode) {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context
                    .getString(R.string.cysano_friend));
        } else {
            holder.myFriendRelative.setVisibility(View.GONE);
        }

        // The add-friend footer shows only when both friends and invites are null or empty. Either
        // list having an entry hides it.
        if ((friends == null || friends.size() == 0)
                && (inviteFriends == null || inviteFriends.size() == 0)) {
            holder.addFriendBottom.setVisibility(View.VISIBLE);
        }
        holder.avatarImage.setImageResource(R.drawable.contact_add_friend_head);

        holder.nullImage.setVisibility(View.GONE);
    }

    private void bindMyCircle(FriendViewHolder holder, int position) {
        holder.myFriendRelative.setVisibility(View.GONE);
        // This initial visibility is always replaced below by the hasIncomingRequest result.
        holder.newCircleText.setVisibility(View.VISIBLE);
        holder.rightRelative.setVisibility(View.GONE);

        // Asks the shared FriendIndex on each bind, so the indicator follows the current state
        // whenever the row is redrawn.
        boolean showNewIcon = AppDataManager.peekInstance().getFriendIndex()
                .hasIncomingRequest();
        holder.nameText.setText(context.getResources().getString(
                R.string.new_my_circle));
        holder.avatarImage.setImageResource(R.drawable.circle);
        holder.nullImage.setVisibility(View.GONE);
        if (showNewIcon) {
            holder.newCircleText.setVisibility(View.VISIBLE);
        } else {
            holder.newCircleText.setVisibility(View.GONE);
        }
    }

    /**
     * One header covers invites and friends together. Outside search mode a friend shows it only
     * when the previous row is 101, meaning there are no invites. In search mode only a friend at
     * position 0 shows it.
     */
    private void bindFriend(Friend f, FriendViewHolder holder, int position) {

        holder.rightRelative.setVisibility(View.VISIBLE);
        holder.newCircleText.setVisibility(View.GONE);

        ValueHolder pItem = null;
        if (position - 1 >= 0) {
            pItem = (ValueHolder) getItem(position - 1);
        }

        ValueHolder nItem = null;

        if (position + 1 < getCount()) {
            nItem = (ValueHolder) getItem(position + 1);
        }

        // Normal-mode example: in 101, 1, 1, the friend at position 1 follows 101 and shows the
        // header, while the friend at position 2 follows a kind 1 row and does not. In 101, 2, 1,
        // the friend follows an invite, so the invite carries the header.
        if ((searchMode && pItem == null)
                || (pItem != null && pItem.kind == 101 && !searchMode)) {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context
                    .getString(R.string.cysano_friend));
        } else {
            holder.myFriendRelative.setVisibility(View.GONE);
        }
        // In search mode the nullImage is hidden on the last friend before a non-friend row or the
        // end of the list. Example: in 1, 1, 6, it is hidden at position 1.
        if (searchMode && (nItem == null || nItem.kind != 1)) {
            holder.nullImage.setVisibility(View.GONE);
        }
        holder.callImage.setVisibility(View.VISIBLE);
        holder.messageImage.setVisibility(View.VISIBLE);
        if (searchMode) {
            highlightKeyword(holder.nameText, f.getName());

        } else {
            holder.nameText.setText(f.getName());
        }
        holder.avatarImage.setTag(f.phoId);
        imageLoader.displayPhoto(holder.avatarImage, f.phoId);

        if (clickListener != null) {
            holder.callFrame.setOnClickListener(clickListener);
            // The default tag holds the friend's kID, and the keyed tag
            // R.id.tag_friend_adapter_type holds 1. The shared click listener can read both from
            // the clicked frame.
            holder.callFrame.setTag(f.kID);
            holder.callFrame.setTag(R.id.tag_friend_adapter_type, 1);

            holder.messageFrame.setOnClickListener(clickListener);
            holder.messageFrame.setTag(f.kID);
            holder.messageFrame.setTag(R.id.tag_friend_adapter_type, 1);
            // Enabled state depends only on whether a key exists for f.userId. The icon resources
            // are set either way.
            if (privacyChecker.hasAesKey(f.userId, 0L, 0)) {
                holder.callFrame.setEnabled(true);
                holder.messageFrame.setEnabled(true);

                holder.callImage
                        .setBackgroundResource(R.drawable.contact_friend_call);
                holder.messageImage
                        .setBackgroundResource(R.drawable.contact_friend_msg);
            } else {
                holder.callFrame.setEnabled(false);
                holder.messageFrame.setEnabled(false);

                holder.callImage
                        .setBackgroundResource(R.drawable.contact_friend_call);
                holder.messageImage
                        .setBackgroundResource(R.drawable.contact_friend_msg);
            }
        }
    }

    /**
     * Highlights only in search mode with a non-empty keyword. Otherwise the plain text is set.
     */
    private void highlightKeyword(TextView titleText, String usedString) {
        if (searchMode && !(StringUtil.isEmpty(searchKeyword))) {
            // Matching ignores case by lowercasing both strings, and only the first match is
            // colored. Example: the keyword "an" in "Anna" matches at index 0, so the span covers
            // 0 to 2 and colors "An".
            String pattern = searchKeyword.toLowerCase();
            String Text = usedString.toLowerCase();
            int index = Text.indexOf(pattern);
            SpannableString spanText = new SpannableString(usedString);
            if (-1 != index) {
                // The span end uses the keyword's length, which matches the match length because
                // the matched text is the lowercased keyword.
                spanText.setSpan(
                        new ForegroundColorSpan(context.getResources()
                                .getColor(R.color.text_color_blue)), index,
                        index + searchKeyword.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            titleText.setText(spanText);
        } else {
            titleText.setText(usedString);
        }
    }

    /**
     * Invite rows hide nameText and show the separate invite layout, with its own name view, plus
     * the accept area.
     */
    private void bindInviteFriend(Friend f, FriendViewHolder holder,
                                  int position) {

        holder.nameText.setVisibility(View.GONE);
        holder.inviteLayout.setVisibility(View.VISIBLE);

        int lastItemPos = getCount() - position;
        ValueHolder prevValueHolder = null;
        if ((position - 1) >= 0) {
            prevValueHolder = (ValueHolder) getItem(position - 1);
        }
        ValueHolder nextValueHolder = null;
        if (position + 1 < getCount()) {
            nextValueHolder = (ValueHolder) getItem(position + 1);
        }

        // The previous payload is cast to Friend. In rebuildRows order, the row before an invite
        // is always 101 or another invite, and both carry a Friend, so only the first invite shows
        // the friends header.
        if (prevValueHolder != null
                && ((Friend) (prevValueHolder.payload)).isInviteFriend) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context
                    .getString(R.string.cysano_friend));
        }

        holder.privateGuide.setVisibility(View.GONE);
        holder.acceptRelative.setVisibility(View.VISIBLE);
        holder.childFrame.setVisibility(View.VISIBLE);
        holder.rightRelative.setVisibility(View.GONE);

        // If the name is empty, the text becomes a string resource followed directly by the kID.
        if (!StringUtil.isEmpty(f.getName())) {
            holder.inviteNameText.setText(f.getName());
        } else {
            holder.inviteNameText.setText(context
                    .getString(R.string.my_profile_kexin_id_tip) + f.kID);
        }

        // A photo id of 0 sets the default drawable. Any other id goes to the photo loader.
        if (f.phoId == 0) {
            holder.avatarImage.setImageResource(R.drawable.contact_friend_bg);
        } else {
            imageLoader.displayPhoto(holder.avatarImage, f.phoId);
        }

        holder.userId = f.userId;

        // The check-info button and the frame both get f.userId as their tag, so the shared
        // listener can tell which invite was clicked.
        if (clickListener != null) {
            holder.checkInfoButton.setOnClickListener(clickListener);
            holder.checkInfoButton.setTag(f.userId);
            holder.childFrame.setOnClickListener(clickListener);
            holder.childFrame.setTag(f.userId);
        }

    }

    /**
     * Binds kind 3 rows. Only the first of consecutive kind 3 rows shows the
     * friend_hidden_contacts header.
     */
    private void bindPrivateContact(Contact contact, FriendViewHolder holder,
                                    int position) {
        holder.acceptRelative.setVisibility(View.GONE);
        holder.rightRelative.setVisibility(View.VISIBLE);
        ValueHolder prevValueHolder = null;
        if ((position - 1) >= 0) {
            prevValueHolder = (ValueHolder) getItem(position - 1);
        }

        ValueHolder valueHolder = null;
        if (position + 1 < getCount()) {
            valueHolder = (ValueHolder) getItem(position + 1);
        }

        if (prevValueHolder != null && prevValueHolder.kind == 3) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(R.string.friend_hidden_contacts);
        }

        holder.callImage.setVisibility(View.VISIBLE);
        holder.messageImage.setVisibility(View.VISIBLE);

        // An empty display name shows the no_name string and is never highlighted, even in search
        // mode.
        if (StringUtil.isEmpty(contact.displayName)) {
            holder.nameText.setText(R.string.no_name);

        } else {
            if (searchMode) {
                highlightKeyword(holder.nameText, contact.displayName);
            } else {
                holder.nameText.setText(contact.displayName);
            }
        }
        // Loads the avatar by contactId through avatarLoader, not through the friend photo loader.
        avatarLoader.loadAvatar(holder.avatarImage, contact.contactId);
        if (clickListener != null) {
        }
    }

    private void bindContactItem(Contact contact, int position,
                                 FriendViewHolder holder) {
        // Search mode highlights the raw displayName when it is set, while normal mode uses
        // getDisplayName(context). The two can show different text.
        String name = contact.getDisplayName(context);
        if (searchMode) {
            highlightKeyword(holder.nameText,
                    contact.displayName != null ? contact.displayName : name);
        } else {
            holder.nameText.setText(name);
        }
        // For a contact with a photo, the background drawable is cleared before the cached image
        // is loaded.
        if (contact.photoId != 0) {
            holder.avatarImage.setBackgroundDrawable(null);
        }
        avatarLoader.loadCachedImage(holder.avatarImage, contact);
    }

    private void bindPhoneNumber(PhoneBean phoneBean, int position,
                                 FriendViewHolder holder) {
        // Phone rows swap the usual name area for phoneNumberCell and hide the avatar. The reset
        // at the start of getView reverses this for the next kind bound into the same view.
        holder.phoneNumberRight.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
        holder.phoneNumberCell.setVisibility(View.VISIBLE);
        holder.friendsTextRelative.setVisibility(View.GONE);
        int leftMargin = context.getResources().getDimensionPixelSize(
                R.dimen.space_15);
        // The margin is set on every bind because bindAddPhoneNumber uses a smaller margin on the
        // same recycled TextView.
        setLeftMargin(holder.phoneNumberName, leftMargin);
        ValueHolder prevValueHolder = null;
        if ((position - 1) >= 0) {
            prevValueHolder = (ValueHolder) getItem(position - 1);
        }
        ValueHolder nextValueHolder = null;
        if (position + 1 <= rows.size() - 1) {
            nextValueHolder = (ValueHolder) getItem(position + 1);
        }
        // Only the first of consecutive kind 7 rows shows the Key_6901 header.
        if (prevValueHolder != null && prevValueHolder.kind == 7) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.Key_6901));
        }
        if (!StringUtil.isEmpty(phoneBean.phoneNumber)) {
            // A foreign number is shown in international format, and any other number in local
            // format. An empty number clears the text.
            String text = phoneBean.isForeign() ? phoneBean
                    .formatInternationalNumber() : phoneBean
                    .formatLocalNumber();
            holder.phoneNumberName.setText(text);
        } else {
            holder.phoneNumberName.setText("");
        }

        // expireTime is treated as the milliseconds left and converted to days. Zero or less shows
        // the expired text in red.
        long leftDay = (long) phoneBean.expireTime;
        int callLimit = phoneBean.callLimit;
        if (leftDay <= 0) {
            holder.phoneNumberDaysText.setTextColor(context.getResources()
                    .getColor(R.color.red));
            holder.phoneNumberDaysText.setText(context
                    .getString(R.string.private_phone_expired));
        } else {
            int days = DateUtil.millisToDays(leftDay);
            // With a week or more left, few remaining calls are shown instead of days, except for these plans
            if (days < 7 || callLimit >= 50
                    || "CM_AND_IAP_CALLINGPLAN_11".equals(phoneBean.planCode)
                    || "CM_AND_NEWCALLINGPLAN_01".equals(phoneBean.planCode)) {
                // Examples: days 3 gives red text with 3. Days 30 with callLimit 60 gives gray
                // text with 30. Days 30 with callLimit 10 on any other plan goes to the else
                // branch and shows "10" followed by the suffix in red. Days 7 reaches here only
                // through the callLimit or plan test, and is then red.
                if (days <= 7) {
                    holder.phoneNumberDaysText.setTextColor(context
                            .getResources().getColor(R.color.red));
                    holder.phoneNumberDaysText.setText(context.getString(
                            R.string.Key_6926, days));
                } else {
                    holder.phoneNumberDaysText.setTextColor(context
                            .getResources().getColor(
                                    R.color.contact_text_color_gray));
                    holder.phoneNumberDaysText.setText(context.getString(
                            R.string.Key_6926, days));
                }
            } else {
                holder.phoneNumberDaysText.setTextColor(context.getResources()
                        .getColor(R.color.red));
                holder.phoneNumberDaysText.setText(callLimit + " "
                        + context.getString(R.string.number_call_text_suffix));
            }
        }
    }

    /**
     * Shares the phone cell layout with kind 7 rows. The Key_6901 header shows only when the row
     * before is not a phone row, which means there are no phone numbers above it.
     */
    private void bindAddPhoneNumber(Friend friend, int position,
                                    FriendViewHolder holder) {
        holder.phoneNumberCell.setVisibility(View.VISIBLE);
        holder.friendsTextRelative.setVisibility(View.GONE);
        ValueHolder positionItem = null;
        if (position - 1 >= 0) {
            positionItem = (ValueHolder) getItem(position - 1);
        }
        if ((positionItem != null && positionItem.kind == 7 && phoneNumbers != null)
                || searchMode) {
            holder.myFriendRelative.setVisibility(View.GONE);
        } else {
            holder.myFriendRelative.setVisibility(View.VISIBLE);
            holder.myFriendText.setText(context.getString(R.string.Key_6901));
        }
        // The add-number footer depends on the stored phone list being null or empty, not on the
        // rows.
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            holder.addPhoneNumberBottom.setVisibility(View.VISIBLE);
        }

        int leftMargin = context.getResources().getDimensionPixelSize(
                R.dimen.space_10);
        setLeftMargin(holder.phoneNumberName, leftMargin);

        holder.childFrame.setVisibility(View.GONE);
        holder.avatarImage.setImageResource(R.drawable.icon_addnumber);
        holder.phoneNumberName.setText(context.getResources().getString(
                R.string.Key_6902));
        holder.rightRelative.setVisibility(View.GONE);
        holder.newCircleText.setVisibility(View.GONE);
        holder.nullImage.setVisibility(View.GONE);
    }

    /**
     * Replaces the view's layout params with new wrap-content params aligned to the parent's left.
     * Any other rules that the layout gave this TextView are dropped.
     */
    private void setLeftMargin(TextView textView, int leftMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftMargin, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textView.setLayoutParams(params);
    }

    /**
     * pauseImages, resumeImages and clearImageCache each forward only to imageLoader and
     * thumbLoader. The avatarLoader used by contact rows is not affected by any of them.
     */
    public void pauseImages() {
        if (imageLoader != null) {
            imageLoader.pause();
        }
        if (thumbLoader != null) {
            thumbLoader.pause();
        }
    }

    public void resumeImages() {
        if (imageLoader != null) {
            imageLoader.resume();
        }
        if (thumbLoader != null) {
            thumbLoader.resume();
        }
    }

    public void clearImageCache() {
        if (imageLoader != null) {
            imageLoader.release();
        }
        if (thumbLoader != null) {
            thumbLoader.release();
        }
    }

    /**
     * Holds the cached child views for one inflated row and is stored as that row's tag. The
     * public id fields are written only by the kinds that use them and keep stale values
     * otherwise. userId holds kID for friend rows and userId for invite rows.
     */
    public class FriendViewHolder {
        RelativeLayout myFriendRelative;
        RelativeLayout childRelative;
        TextView myFriendText;
        RelativeLayout setMasterPasswordRelative;
        TextView nameText;
        LinearLayout inviteLayout;
        TextView inviteNameText;
        ImageView callImage;
        ImageView messageImage;
        ImageView avatarImage;
        RelativeLayout rightRelative;
        RelativeLayout acceptRelative;
        public FrameLayout privateGuide;
        ImageView nullImage;
        TextView newCircleText;
        FrameLayout childFrame;
        public long groupId;
        public long groupPhoneId;
        public long userId;
        Button checkInfoButton;
        public RelativeLayout phoneNumberCell;
        RelativeLayout addPrivateContactBottom;
        RelativeLayout addFriendBottom;
        RelativeLayout addPhoneNumberBottom;
        RelativeLayout friendsTextRelative;
        TextView phoneNumberName;
        FrameLayout messageFrame;
        FrameLayout callFrame;
        RelativeLayout phoneNumberRight;
        TextView phoneNumberDaysText;
    }

}
