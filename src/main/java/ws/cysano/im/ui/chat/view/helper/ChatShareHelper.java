package ws.cysano.im.ui.chat.view.helper;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PrivateWhiteBlackListTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.PrivateNumberUpdater;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Puts a number on (or takes it off) the black list of one of our private numbers. The black
 * list is list type 2 of the pm_whiteblacklist table (owner number, blocked number); after each
 * change the whole list goes to the server with the number's settings. In a private-number chat
 * the blocked number is the chat's number and the owner the number set with setPhoneId.
 */
public class ChatShareHelper {
    private static final String TAG = "ChatShareHelper";
    /** List type of the black list in pm_whiteblacklist. */
    static final int BLACK_LIST = 2;
    /** List type of the white list in pm_whiteblacklist. */
    static final int WHITE_LIST = 1;

    private ChatListViewActivity activity;
    private String phoneNumber;
    private String localNumber;
    private String displayName = "";
    private boolean blocked;

    public ChatShareHelper() {
    }

    public ChatShareHelper(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /** The number to block. */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** Our private number whose black list is meant. */
    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    public void setPhoneId(String phoneId) {
        setLocalNumber(phoneId);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? "" : displayName;
    }

    public void reset() {
        phoneNumber = null;
        localNumber = null;
        displayName = "";
        blocked = false;
    }

    /**
     * Reads again whether the number is on the black list.
     */
    public void refresh() {
        blocked = findRecord() != null;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void bindBlacklistText(TextView textView) {
        refresh();
        showState(textView);
    }

    public void toggleBlacklist(TextView textView, Context context) {
        toggle();
        showState(textView);
    }

    /**
     * Blocks the chat's number for our number, or unblocks it when it is blocked already.
     */
    public void blockNumber(int authorityId) {
        if (activity != null && StringUtil.isEmpty(phoneNumber)) {
            phoneNumber = activity.groupId;
        }
        toggle();
    }

    public void release() {
        activity = null;
    }

    private void showState(TextView textView) {
        if (textView != null) {
            textView.setText(blocked ? R.string.private_blacklist_added_number
                    : R.string.private_blacklist_add_number);
        }
    }

    private BlackWhiteListRecord findRecord() {
        if (StringUtil.isEmpty(phoneNumber) || StringUtil.isEmpty(localNumber)) {
            return null;
        }
        for (BlackWhiteListRecord record : PrivateWhiteBlackListTable.getWhiteBlackList(BLACK_LIST, localNumber)) {
            String blockedNumber = record.getSpecifyPhoneNumber();
            if (blockedNumber != null && (blockedNumber.equals(phoneNumber)
                    || blockedNumber.endsWith(phoneNumber) || phoneNumber.endsWith(blockedNumber))) {
                return record;
            }
        }
        return null;
    }

    private void toggle() {
        if (StringUtil.isEmpty(phoneNumber) || StringUtil.isEmpty(localNumber)) {
            Logger.log(TAG, "no number to block");
            return;
        }
        BlackWhiteListRecord record = findRecord();
        if (record != null) {
            PrivateWhiteBlackListTable.deleteWhiteBlackList(record.getRecordId());
            blocked = false;
        } else {
            record = new BlackWhiteListRecord();
            record.setPhoneNumber(localNumber);
            record.setSpecifyPhoneNumber(phoneNumber);
            record.setSpecifyName(displayName);
            record.setSpecifyCountryCode("");
            record.setListType(BLACK_LIST);
            record.setStatus(1);
            blocked = PrivateWhiteBlackListTable.insertWhiteBlackList(record) > 0;
        }
        syncWithServer();
    }

    private void syncWithServer() {
        String userId = String.valueOf(AppDataManager.peekInstance().getCurrentUserId());
        PhoneBean phoneBean = PrivateNumberTableOperation.getFirstPhoneBean(userId, localNumber);
        if (phoneBean == null) {
            Logger.log(TAG, "no phone bean for " + localNumber);
            return;
        }
        ArrayList<BlackWhiteListRecord> blackList = PrivateWhiteBlackListTable.getWhiteBlackList(BLACK_LIST, localNumber);
        ArrayList<BlackWhiteListRecord> whiteList = PrivateWhiteBlackListTable.getWhiteBlackList(WHITE_LIST, localNumber);
        new PrivateNumberUpdater().syncPhoneNumbers(phoneBean, blackList, whiteList, BLACK_LIST, true);
    }
}
