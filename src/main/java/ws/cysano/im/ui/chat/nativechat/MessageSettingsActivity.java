/*
 * Settings screen for one chat: members row, font size, background picture, send-original-photo
 * and synchronized-delete toggles. onCreate binds views, reads identity and stored settings from
 * the intent and ChatGroupDao, then hides rows by group type. onResume refreshes the font label
 * and rebuilds the members row. Toggle changes are written at once into ChatGroupDao string
 * fields. A background picked in ChatBgSetActivity comes back through onActivityResult with
 * request code 1 and is saved in the store that matches the group type.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.RecordInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.others.ChatBgSetActivity;
import ws.cysano.im.ui.others.ChatFontSizeActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.util.FriendPhotoLoader;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class MessageSettingsActivity extends BaseActivity implements
        View.OnClickListener {
    private CMCheckBox originalPicCheckBox;
    private CMCheckBox syncDeleteCheckBox;
    View backButton;
    private RelativeLayout fontSizeLayout;
    private RelativeLayout backgroundLayout;
    private RelativeLayout syncDeleteLayout;
    /**
     * Set only when the intent has senderPart true; otherwise it stays 0.
     */
    private long targetId ;
    private ArrayList<GroupProfile> memberList;
    /**
     * Member ids passed in the intent when senderPart is false; each element is cast to Long when
     * the row is built.
     */
    Object [] memberIds;
    private int originalPicSetting;
    private int syncDeleteSetting;
    private int groupType;
    private long myUserId;
    private TextView fontSizeText;
    private boolean isSenderPart = false;
    TableRow friendRow;
    ChatGroup chatGroup = null;
    FriendPhotoLoader avatarLoader;
    
    RelativeLayout addLayout;
    private int chatGroupId;
    private long chatGroupOwnerId;
    /**
     * Numeric form of chatGroup.groupId. It stays 0 when there is no chat group or the id is not
     * numeric, and 0 disables the per-chat background lookup and saving.
     */
    private long groupIdNum;
    /**
     * Passed to ChatBgSetActivity as the current background; set by loadBackground,
     * loadDefaultBackground or a picker result.
     */
    private String backgroundPath = "";
    private TextView syncDeleteTip;
    RelativeLayout originalPicLayout;
    TextView originalPicTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // bindViews must run before readIntent, which sets the checkboxes. readIntent must run
        // before updateVisibility, which needs groupType.
        setContentView(R.layout.message_setting_layout);
        bindViews();
        readIntent();
        updateVisibility();
        isCancelled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a size chosen in ChatFontSizeActivity, which is started
        // without a result, shows on return.
        refreshFontSize();
        // Group type 3 never gets its members row built here.
        if (3 != groupType) {
            refreshFriendList() ;
        }
    }
    
    private void isCancelled(){
    }

    private void bindViews() {
        fontSizeLayout = (RelativeLayout) findViewById(R.id.message_setting_chat_font_size_relativelayout);
        fontSizeLayout.setOnClickListener(this);
        backgroundLayout = (RelativeLayout) findViewById(R.id.message_setting_chat_background_relativelayout);
        backgroundLayout.setOnClickListener(this);
        fontSizeText = (TextView) findViewById(R.id.message_setting_chat_font_size_textview);
        syncDeleteTip = (TextView)findViewById(R.id.message_setting_syndelete_tip);
        syncDeleteLayout = (RelativeLayout)findViewById(R.id.message_setting_sycdelete_relativelayout);

        backButton = findViewById(R.id.message_setting_top_back_button);
        backButton.setOnClickListener(this);

        originalPicCheckBox = (CMCheckBox) findViewById(R.id.message_setting_orignialpic_checkbox);
        originalPicCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        syncDeleteCheckBox = (CMCheckBox) findViewById(R.id.message_setting_sycdelete_checkbox);
        syncDeleteCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        friendRow = (TableRow) findViewById(R.id.row);
        addLayout = (RelativeLayout)findViewById(R.id.message_setting_add_relativelayout);
        originalPicLayout=(RelativeLayout)findViewById(R.id.message_setting_orignialpic_relativelayout);
        originalPicTip = (TextView)findViewById(R.id.message_setting_originalpic_tip);
    }
    
    private void readIntent() {
        myUserId = AppDataManager.peekInstance().getCurrentUser().userId;
        avatarLoader = new FriendPhotoLoader(this, R.drawable.contact_friend_bg);
        Intent intent = getIntent();
        isSenderPart = intent.getBooleanExtra("senderPart", false);
        // -1 when absent. onActivityResult treats -1 as unknown and then saves no background.
        groupType = intent.getIntExtra("groupType", -1);
        if (isSenderPart) {
        	// With senderPart the "id" extra must be a numeric string; Long.parseLong throws on
        	// null or non-numeric text.
        	String targetIdStr = intent.getStringExtra("id");
            targetId = Long.parseLong(targetIdStr);
        } else {
            memberIds = (Object[]) intent.getSerializableExtra("id");
        }
        chatGroupId = intent.getIntExtra("chatGroupId", 0);
        // Type 10 is found by all of its keys, using targetId, which stays 0 unless senderPart was
        // set. Other types are found by the row id chatGroupId.
        if(10 == groupType){
        	chatGroupOwnerId = intent.getLongExtra("chatGroupOwnerId", 0);
        	chatGroup = ChatGroupDao.getChatGroupByAllKeys(this, targetId, chatGroupOwnerId, groupType, AppDataManager.peekInstance().getCurrentUserId());
        }
        else{
        	chatGroup = ChatGroupDao.getChatGroupById(this, chatGroupId);
        }
        if (chatGroup != null) {
            try {
                // A non-numeric groupId is ignored and leaves groupIdNum at 0.
                groupIdNum = Long.parseLong(chatGroup.groupId);
            } catch (NumberFormatException e) {
            	
            }
            originalPicSetting = chatGroup.sendOriginalPhoto;
            syncDeleteSetting = chatGroup.synchronizedDelete;
            loadBackground();

            setOriginalPicChecked(originalPicSetting);
            setSyncDeleteChecked(syncDeleteSetting);
        } else{
            Logger.log("MessageSettingsActivity", "chatGroup null . groupId = "+targetId+" id = "+chatGroupId+" chatGroupOwnerId = "+chatGroupOwnerId+" groupType = "+groupType);
        }
    }
    
    /**
     * Always removes index 0, looping over the count taken before removal, because getChildCount
     * shrinks as views are removed.
     */
    public void clearRow(TableRow row) {
        int childs = row.getChildCount();
        for(int i = 0; i < childs ; ++i) {
           row.removeViewAt(0);
        }
    }
    
    /**
     * Rebuilds the row from scratch on each call, so repeated resumes do not duplicate views.
     * Types other than 0, 2 and 3 produce no members, only the add tile.
     */
    private void refreshFriendList() {
        memberList = new ArrayList<GroupProfile>();
        clearRow(friendRow);

        if(0 == groupType){
            // loadMember returns null for a non-friend, and that member is then left out.
            GroupProfile member = loadMember(targetId);
            if(null != member){
                memberList.add(member);
            }
        } else if (3 == groupType || 2 == groupType) {
            if (isSenderPart) {
                // With senderPart the circle members come from the database. Otherwise the ids
                // from the intent are resolved one by one through the friend list.
                ArrayList<GroupProfile> tmpMembers = CircleMemberDao
                        .getMembersByCId(targetId, this);
                memberList.addAll(tmpMembers);
            } else {
            	for(Object id:memberIds){
            		GroupProfile member = loadMember((Long)id);
            		if(member!=null) {
            			memberList.add(member);
            		}
            	}
            }
        }

        for (GroupProfile member : memberList) {
        	long userID = member.userId;
        	long kid = member.kexinId;
            String userName = member.name;

            // The friend is looked up by kexinId. When found, the friend's name and photo id
            // replace the member's own values, and exist marks the member as a friend for
            // createMemberView.
            Friend friend = AppDataManager
		.peekInstance().getFriends().getFriendById(kid);
            long phoneId = 0;
            boolean exist = false;
            if (null != friend) {
                userName = friend.getName();
                exist = true;
                phoneId  = friend.phoId;
            }

            member.name = userName;
            View memberView = createMemberView(member, exist, phoneId);

            friendRow.addView(memberView);
            // The tag is overwritten on each pass, so after the loop it holds the last member
            // view.
            friendRow.setTag(memberView);
        }
        
        // Type 2 gets no add tile. Tapping the tile opens the friend chooser with the same
        // identity extras this screen received, then finishes this screen.
        if(2 != groupType) {
        	View addView = createAddView();
            friendRow.addView(addView);

            addView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageSettingsActivity.this, ChooseFriendActivity.class);
                    Set<Long> selectedIds = new HashSet<Long>();
 
                    if (isSenderPart) {
                    	intent.putExtra("groupType", groupType);	
                        intent.putExtra("id", ""+targetId);
                        intent.putExtra("senderPart", true);
                    } else{
                        intent.putExtra("senderPart", false);
                        intent.putExtra("id",memberIds);
                    }
                    intent.putExtra("fromMessageSetting", "fromMessageSetting");
                    MessageSettingsActivity.this.startActivity(intent);
                    MessageSettingsActivity.this.finish();
                }
            });
        }
    }
    
    /**
     * Returns null when userId is not in the friend list. Otherwise it returns a profile filled
     * from the friend entry.
     */
    private GroupProfile loadMember(Long userId) {
        Friend friend = AppDataManager
                .peekInstance().getFriends().findByUserId(userId);
 
        if(friend == null){
            return null;
        }
        GroupProfile cgp = new GroupProfile();
        cgp.userId = userId;
        cgp.kexinId = friend.kID;
        cgp.name = friend.getName();
 
        return cgp;
    }
 
    private View createMemberView(GroupProfile member, boolean isFriend, long phoId) {
        View memberView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.group_item, null);
 
        ImageView friendIconView = (ImageView) memberView
                .findViewById(R.id.group_item_img);
        TextView friendNameView = (TextView) memberView
                .findViewById(R.id.group_item_name);

        // The photo id is written back into member from the photo table, keyed by kexinId.
        member.photoId = PhotoTableOperation.getPhotoIdByTargetId(member.kexinId,
                this);
        UserProfile me = AppDataManager.peekInstance().getCurrentUser();

        // add photo
        if(member.type == CircleMessage.MEMBER_TYPE_DEFAULT_ICON){
            friendIconView.setBackgroundResource(R.drawable.contact_friend_bg);
        }else{
            if (me.userId == member.userId) {
                Bitmap selfIconBitmap = AppDataManager
                        .peekInstance().getCurrentUser().loadPhoto();
 
                if (null != selfIconBitmap) {
                    selfIconBitmap = BitmapUtil.toRoundedBitmap(selfIconBitmap, 20);
                    friendIconView.setImageBitmap(selfIconBitmap);
                } else {
                    friendIconView
                            .setImageResource(R.drawable.contact_friend_bg);
                }
            } else {
                if (isFriend) {
                    if (0 != phoId) {
                        avatarLoader.displayPhoto(friendIconView, phoId);
                    } else {
                        friendIconView
                                .setBackgroundResource(R.drawable.contact_friend_bg);
                    }
                } else {
                    if (0 != member.photoId) {
                        avatarLoader.displayPhoto(friendIconView, member.photoId);
                    } else {
                        friendIconView.setBackgroundResource(R.drawable.contact_friend_bg);
                    }
                }
            }
        }

        // This user is labelled with the "me" string. A member with an empty name is shown by
        // kexinId instead.
        if ( member.userId == myUserId) {
            friendNameView.setText(R.string.friends_me);
        } else {
            if (StringUtil.isEmpty(member.name)) {
                friendNameView.setText(member.kexinId + "");
            } else {
                friendNameView.setText(member.name);
            }
        }
        
        
        return memberView;
    }
 
    private View createAddView() {
        View addView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.group_item, null);
 
        ImageView addIconView = (ImageView) addView
                .findViewById(R.id.group_item_img);
        TextView addTipView = (TextView) addView
                .findViewById(R.id.group_item_name);
 
        addIconView.setBackgroundResource(R.drawable.new_group_add_img);
        return addView;
    }

    private void refreshFontSize() {
        RecordInfo recordInfo = ChatPersonalSetDao.getChatPersonalSet(
                this, AppDataManager.peekInstance().getCurrentUserId());
        // Level 0 shows normal and 1 shows middle; any other level shows large. With no stored
        // record the label is left unchanged.
        if (recordInfo != null) {
            if (0 == recordInfo.level) {
                fontSizeText.setText(getString(R.string.appearance_chatfont_normal));
            } else if (1 == recordInfo.level) {
                fontSizeText.setText(getString(R.string.appearance_chatfont_middle));
            } else {
                fontSizeText.setText(getString(R.string.appearance_chatfont_large));
            }
        }
    }
 
    private void loadBackground() {
        // The source depends on group type: type 0 reads FriendDao, type 3 reads CircleDao, and
        // type 10 reads the chat group's own field. Other types, or a null or empty result, fall
        // back to the default background.
        if (0 != groupIdNum) {
            if (0 == groupType) {
                backgroundPath =FriendDao.getFriendData(this, groupIdNum);
            } else if (3 == groupType) {
                backgroundPath = CircleDao.getCircleIcon(this, groupIdNum);
            } else if (10 == groupType && chatGroup != null) {
            	backgroundPath = chatGroup.backgroudPhoto;
            }
 
            if (backgroundPath != null && !"".equals(backgroundPath)) {
 
            } else {
                loadDefaultBackground();
            }
        } else {
            loadDefaultBackground();
        }
    }

    private void loadDefaultBackground() {
        RecordInfo info = ChatPersonalSetDao.getChatPersonalSet(
                this, AppDataManager.peekInstance().getCurrentUserId());
        // The user's personal chat setting wins. Otherwise a fixed text naming the first bundled
        // background is used, stored as a string rather than a resource id.
        if (info != null && info.title != null) {
            backgroundPath = info.title;
        } else {
            backgroundPath = "R.drawable.chat_background_01";
        }
    }
    
    private void updateVisibility() {
    	 // Synchronized delete is shown only for type 0. Type 3 hides the add row, type 2 hides
    	 // the background row, and type 10 also hides the original-photo row.
    	 if(0 != groupType) {
             syncDeleteTip.setVisibility(View.GONE);
             syncDeleteLayout.setVisibility(View.GONE);
         }
         
         if (3 == groupType) {
        	 addLayout.setVisibility(View.GONE);
         }
         
         if (2 == groupType) {
        	 backgroundLayout.setVisibility(View.GONE);
         }
         
         if(10 == groupType){
        	 syncDeleteLayout.setVisibility(View.GONE);
             syncDeleteTip.setVisibility(View.GONE);
             addLayout.setVisibility(View.GONE);
             originalPicLayout.setVisibility(View.GONE);
             originalPicTip.setVisibility(View.GONE);
         }
        
    }

    private void setOriginalPicChecked(int checked) {
            if (1 == checked) {
                originalPicCheckBox.setChecked(true);
            } else {
                originalPicCheckBox.setChecked(false);
            }
    }

    private void setSyncDeleteChecked(int checked) {
        if (1 == checked) {
            syncDeleteCheckBox.setChecked(true);
        } else {
            syncDeleteCheckBox.setChecked(false);
        }
    }

    /**
     * Request code 1 is the background picker started from onClick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case 1:
            if (Activity.RESULT_OK == resultCode && null != intent) {
                String bgNumber = intent.getStringExtra("bgPath");
 
                // The background is saved to the store that loadBackground reads for the same
                // type. Type 10 writes the chat group's data4 field. backgroundPath is updated
                // even when nothing is saved.
                if (0 != groupIdNum && -1 != groupType) {
                    if (0 == groupType) {
                        FriendDao.setFriendData(this, groupIdNum, bgNumber);
                    } else if (3 == groupType) {
                        CircleDao.setCircleIcon(this, groupIdNum, bgNumber);
                    } else if (10 == groupType) {
                    	if(chatGroup != null ){
                    		ChatGroupDao.updateStringField(this, chatGroup.id, bgNumber, "data4");
                    	}
                    }
                }
                backgroundPath = bgNumber;
 
                // The picker's intent is passed back unchanged to this screen's caller as its
                // result.
                setResult(Activity.RESULT_OK, intent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each toggle is stored at once as the string "1" or "0": synchronized delete in field data1
     * and original photo in data2. Nothing is saved when no chat group was found.
     */
    private CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked) {
            switch (checkBox.getId()) {
            case R.id.message_setting_sycdelete_checkbox:
                if (isChecked) {
                    syncDeleteSetting = 1;
                } else {
                    syncDeleteSetting = 0;
                }
                setSyncDeleteChecked(syncDeleteSetting);

                if (null != chatGroup) {
                    ChatGroupDao.updateStringField(MessageSettingsActivity.this, chatGroup.id, syncDeleteSetting+"", "data1");
                }

                break;
            case R.id.message_setting_orignialpic_checkbox:
                if (isChecked) {
                    originalPicSetting = 1;
                } else {
                    originalPicSetting = 0;
                }

                setOriginalPicChecked(originalPicSetting);

                if (chatGroup != null) {
                    ChatGroupDao.updateStringField(MessageSettingsActivity.this, chatGroup.id, originalPicSetting+"", "data2");
                }

                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.message_setting_top_back_button:
            this.finish();
            break;
        case R.id.message_setting_chat_background_relativelayout:
            Intent intent3 = new Intent(this, ChatBgSetActivity.class);
            intent3.putExtra("bgPath", backgroundPath);
            // Request code 1 routes the picked background to onActivityResult.
            startActivityForResult(intent3, 1);
            break;
        case R.id.message_setting_chat_font_size_relativelayout:
            Intent intent = new Intent();
            intent.setClass(this, ChatFontSizeActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }
}
