/*
 * Matches the device's contact phone numbers against the server in batches and records which
 * contacts belong to registered users who are not yet friends. The constructor builds one list
 * from the system contacts plus each number of the app's own contacts, with app-contact ids marked
 * by the high bit. run() sends a batch of up to 30 MD5-hashed numbers whenever
 * appModel.contactsSyncReady is set and no batch is outstanding. The reply arrives on uiHandler as
 * what 17; it saves the matches, reports progress and clears partUploading so the next batch can
 * go. When currentIndex reaches allNumber, running turns false, the loop ends and uploadOver is
 * set.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElemementResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElement;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendRequestInfo;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.contacts.ContactsUiState;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.StringUtil;

public class ContactUploadThread extends Thread {
    /**
     * Points at the most recently constructed uploader; the constructor sets it.
     */
    private static ContactUploadThread instance;
    /**
     * True from the moment a batch is sent until its what-17 reply is handled; volatile so run()
     * sees the handler's reset.
     */
    private volatile boolean partUploading;
    private AppDataManager appModel;
    private UserProfile account;

    private IClientInstance clientInstance;
    /**
     * Set only in handleQueryResult, once running has gone false, so it marks that the last reply
     * has been processed.
     */
    public boolean uploadOver;
    /**
     * Number of entries in contactList; currentIndex counts the entries consumed so far, whether
     * or not they produced an element.
     */
    public int allNumber;
    public int currentIndex;
    /**
     * Chooses PhoneNumbers.formatWholeNumber (true) or buildWholeNumber (false) to normalise a
     * number before it is hashed.
     */
    public boolean useHashing = false;
    /**
     * App contacts are prepended, so they are sent before the system contacts; a reply's localId
     * is matched back to an entry here to recover its display name.
     */
    private List<SystemContactsAccess.UploadData> contactList;

    private ProgressListener2 listener;
    private int partCount;
    private final int typeCode = 2;
    /**
     * Cleared by the what-17 case once every entry has been sent, which ends the loop in run().
     */
    volatile boolean running = true;
    private Jucore jucore;
    private Context context;
    private FriendRequestInfo contactInfo;

    /**
     * Created with the no-arg Handler constructor, so it is bound to the Looper of the thread that
     * constructs this object, not to this worker thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A login response: compares the stored friend version with the server's.
                case 2:
                    Bundle b1 = msg.getData();
                    LoginResponse loginResponse = (LoginResponse) b1.getSerializable("loginResponse");
                    checkFriendVersion(loginResponse);
                    break;
                case 3:
                    Bundle data = msg.getData();
                    DownloadFriendListResponse friendListRes = (DownloadFriendListResponse) data.getSerializable("downloadFriendListResponse");
                    Vector<Friend> frends = friendListRes.frends;
                    syncFriends(frends);
                    break;
                // The reply to a QuerySystemContacts batch, or a synthetic message from
                // uploadNextBatch when a batch had no usable numbers.
                case 17:

                    // currentIndex was already advanced when the batch was sent, so reaching
                    // allNumber here means this reply is for the last batch.
                    if (currentIndex < allNumber) {
                        Logger.info("handleMessage", "current------:" + currentIndex + "-----allNumber----:" + allNumber + "----bExit:" + running + "---partUploading:" + partUploading + "---uploadOver" + uploadOver);
                        PreferenceKeys.putBoolean2("isUploadFinish", false, context);
                    } else {
                        running = false;
                        Logger.info("CID", "-----------------上传邀请完毕 curtime=" + System.currentTimeMillis());
                        Logger.info("handleMessage", "current------:" + currentIndex + "-----allNumber----:" + allNumber + "----bExit:" + running + "---partUploading:" + partUploading + "---uploadOver" + uploadOver);
                    }
                    // Results are handled before partUploading is cleared, so run() does not start
                    // the next batch until the matches are saved and progress is reported.
                    handleQueryResult(msg);// 处理请求的结果
                    partUploading = false;
                    break;
                default:
                    break;
            }
        }
    };

    private Object lock = new Object();

    /**
     * Reads the matches from the "querySystemContactsResponse" bundle entry and saves one record
     * through MatchedFriendDao for each found user who is not in the current friend list. A
     * missing bundle, response or result vector saves nothing, but progress is still reported and
     * uploadOver is still set once running is false.
     */
    protected void handleQueryResult(Message msg) {
        Bundle bundle = msg.getData();
        FriendList friendList = AppDataManager.peekInstance().getFriends();
        if (bundle != null) {
            QuerySystemContactsResponse queryResponse = (QuerySystemContactsResponse) bundle.getSerializable("querySystemContactsResponse");
            Vector<SystemContactElemementResponse> queryResult = null;
            if (queryResponse != null) {
                queryResult = queryResponse.queryResult;
            }
            if (queryResult != null && queryResult.size() > 0) {
                Logger.debug("searchCtx", "matchedcount=" + queryResult.size());
                for (int i = 0; i < queryResult.size(); i++) {
                    long foundID = queryResult.get(i).foundUserID;

                    // With no friend list loaded, every match is treated as a non-friend.
                    if (friendList == null || friendList.getFriendById(foundID) == null) {
                        long mCid = queryResult.get(i).localId;
                        contactInfo = new FriendRequestInfo();
                        String name = "";
                        // The name is never sent to the server, so it is looked up locally by
                        // localId; if no entry matches, it stays empty.
                        if (contactList != null) {
                            for (SystemContactsAccess.UploadData contact : contactList) {
                                if (contact.contactId == mCid) {
                                    name = contact.displayName;
                                    break;
                                }
                            }

                        }
                        int userID = appModel.getCurrentUserId();

                        // 请求里面的contactId是int的，超过这个范围会报错，所以这里要删掉高位
                        int mContactId = queryResult.get(i).localId;
                        // For example, an app contact with id 5 was sent as 0x80000005; the set
                        // bit marks it as an app contact and clearing it gives 5 again.
                        boolean isMobile = hasHighBitSet(mContactId);
                        contactInfo.setInviteFriend(isMobile);
                        if (isMobile) {
                            mContactId = clearHighBit(mContactId);
                        }
                        // The setters receive, in order, the contact id with the high bit cleared,
                        // the found and public user ids, the matched phone and email, the local
                        // display name and the current user id.
                        contactInfo.setMessageType(mContactId);

                        contactInfo.setUserId(queryResult.get(i).foundUserID);
                        contactInfo.setKId(queryResult.get(i).publicUserID);
                        contactInfo.setNickName(queryResult.get(i).matchedPhoneNumber);
                        contactInfo.setNumber(queryResult.get(i).matchedEmail);
                        contactInfo.setAdditionalMsg(name);
                        contactInfo.setStatus(userID);
                        // 保存自己上传的号码在本地的匹配好友
                        MatchedFriendDao.saveMatchedFriend(contactInfo, context);
                    }
                }
            }
        }
        // Progress uses currentIndex, which already counts every entry in the batch just answered.
        if (listener != null) {
            Logger.info(
                    "handleMessage",
                    "current------:" + currentIndex + "-----allNumber----:"
                            + allNumber + "----bExit:" + running
                            + "---partUploading:" + partUploading
                            + "---uploadOver" + uploadOver);
            listener.onProgress(currentIndex, allNumber);

        }
        // 上传完成
        if (!running) {
            // running is false only after the last batch's reply, so this marks the whole upload
            // as processed.
            uploadOver = true;
        }
    }

    /**
     * Registers uiHandler under key 130 and loads the contact list at construction time, so
     * allNumber is known before run() starts.
     */
    public ContactUploadThread(Context context) {
        this.context = context;
        instance = this;
        HandlerManager.register(130, uiHandler);
        initState();
    }

    private void initState() {
        uploadOver = false;
        partUploading = false;
        jucore = Jucore.getInstance();
        appModel = AppDataManager.peekInstance();
        clientInstance = jucore.getClientInstance();
        account = appModel.getOrCreateUserSettings();
        loadContactList();
    }

    /**
     * If the system list is null, app contacts are skipped as well and allNumber stays 0, so the
     * first what-17 message stops the thread.
     */
    private void loadContactList() {
        contactList = SystemContactsAccess.getUploadData(context);
        if (contactList == null) {
            allNumber = 0;
        } else {
            // 联系人
            List<Contact> localContacs = appModel.getGroups();
            for (Contact ct : localContacs) {
                if (ct == null || ct.numbers == null || ct.numbers.size() <= 0)
                    continue;
                for (ContactField field : ct.numbers) {
                    SystemContactsAccess.UploadData data = new SystemContactsAccess.UploadData();
                    // mark ids of app contacts with the high bit
                    data.contactId = (int) ct.contactId | 0x80000000;
                    data.displayName = ct.displayName;
                    data.phoneNumber = field.value;
                    // One entry is added per phone number, so a contact with three numbers adds
                    // three entries sharing one marked id.
                    if (contactList != null) {
                        contactList.add(0, data);
                    }
                }
            }

            if (contactList != null) {
                allNumber = contactList.size();
            } else {
                allNumber = 0;
            }
            if (contactList != null) {
                Logger.debug("searchCtx", "contactcount=" + contactList.size());
            } else {
                Logger.debug("searchCtx", "upList is null :" + (contactList == null));
            }
        }
    }

    /**
     * Compares each local friend's kID with each server friend's userId and, where they match but
     * the server's publicUserID differs, only prints a line; local data is not changed.
     */
    private void syncFriends(Vector<Friend> friends) {
        FriendList localFriendsList = AppDataManager.peekInstance().getFriends();

        for (int local = 0; local < localFriendsList.size(); local++) {
            for (int server = 0; server < friends.size(); server++) {
                if (localFriendsList.get(local).kID == friends.get(server).userId) {
                    if (localFriendsList.get(local).kID != friends.get(server).publicUserID) {
                        // publicID 有变化
                        System.out.println("更新本地数据集合");
                    }
                }
            }
        }
    }

    /**
     * A missing or empty stored version counts as 0, and a stored value that is not a number makes
     * Long.parseLong throw. Any difference from the server's friendVersionCode, lower or higher,
     * requests a full friend list download.
     */
    private void checkFriendVersion(LoginResponse loginResponse) {

        long serverVersionCode = loginResponse.friendVersionCode;

        String friendKey = "friendVersionCode";
        String spVersionCode = PreferenceKeys.getString2(friendKey, context);
        long localVersionCode = 0;
        if (spVersionCode != null && !spVersionCode.equals("")) {
            localVersionCode = Long.parseLong(spVersionCode);
        }
        if (localVersionCode == serverVersionCode) {
            System.out.println("code相同");
        } else {
            int byteSize = 0;
            Jucore.getInstance().getClientInstance().DownloadFriendList(0, byteSize, false);
        }
    }

    /**
     * Fills one batch of up to 30 elements, skipping entries that yield no element, then sends it
     * with this thread's cmdTag.
     */
    private void uploadNextBatch() {
        int size = 30;
        System.out.println("&&&&&&&当前上传数目&&&&&&&&" + currentIndex);
        partUploading = true;
        partCount = 0;
        Vector<SystemContactElement> shortMobileList = new Vector<SystemContactElement>();

        int next = currentIndex;
        while (true) {

            // Each pass asks only for the room left in the batch. With currentIndex 0 and
            // allNumber 45, the first pass reads entries 0 to 29; if two are skipped, a second
            // pass reads 30 and 31, and a third finds no room and stops. partCount is then 32.
            int currentInterval = size - shortMobileList.size();
            int nextIndex = next + currentInterval;

            if (nextIndex >= allNumber) {
                nextIndex = allNumber;
            }
            // Zero means the batch is full or the list is exhausted; either way the loop ends.
            int partSize = (nextIndex - next);
            if (partSize <= 0) {
                break;
            }
            for (int i = next; i < nextIndex; i++) {
                SystemContactElement element = buildContactElement(contactList.get(i));
                partCount++;

                if (element != null) {
                    shortMobileList.add(element);
                    next++;
                } else {
                    next++;
                    continue;
                }
            }
        }
        // Skipped entries are counted as well, so the index always moves past every entry that was
        // read.
        currentIndex += partCount;
        if (shortMobileList != null && shortMobileList.size() > 0) {
            Logger.info("CID", "正在上传第 " + (currentIndex - partCount) + "-" + currentIndex + "个联系人");
            clientInstance.QuerySystemContacts(CmdCookieAndTag.getIncCmdCookie(), cmdTag, shortMobileList);
        } else {
            // Calling handleMessage directly runs the what-17 logic on this worker thread at once,
            // so an empty batch still advances progress and can end the loop.
            Message m = uiHandler.obtainMessage();
            m.what = 17;
            uiHandler.handleMessage(m);
            Logger.info("UploadContactsThread", "正在上传第 " + (currentIndex - partCount) + "-" + currentIndex + "的联系人没有电话号码");
        }
    }

    /**
     * Returns null for a null entry, for the user's own number, or when hashing yields an empty
     * string. Only the MD5 of the normalised number leaves the device, and the display name is
     * sent as a fixed string.
     */
    private SystemContactElement buildContactElement(SystemContactsAccess.UploadData data) {   //上传联系人电话
        if (data != null) {

            String ownUserMobile = appModel.getOrCreateUserSettings().mobile;
            if (StringUtil.isEmpty(ownUserMobile)
                    || !ownUserMobile.equals(data.phoneNumber)) {
                String number = useHashing ? PhoneNumbers.formatWholeNumber(data.phoneNumber, jucore, context) : PhoneNumbers.buildWholeNumber(data.phoneNumber, jucore, context);
                String mMobileStr = jucore.getCrypto().MD5String(number);

                Vector<String> phoneList = new Vector<String>();
                if (!StringUtil.isEmpty(mMobileStr)) {
                    // 添加MD5后的手机号
                    phoneList.add(mMobileStr);
                }
                if (phoneList != null && phoneList.size() > 0) {
                    SystemContactElement contactElment = new SystemContactElement();
                    contactElment.localId = (int) data.contactId;
                    contactElment.displayName = "abc";
                    contactElment.aPhoneNumbers = phoneList;
                    return contactElment;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Publishes cmdTag so the callback layer can tell this thread's query replies apart; cmdTag is
     * already set because field initialisers run before the constructor body.
     */
    public void run() {
        // responses to this thread's queries are matched by its cmd tag
        ClientInstCallback.mAutoUploadCMDTag = cmdTag;

        if (AppDataManager.uploadAllowed) {
            ContactsUiState.refreshRequested = true;
        }

        while (running) {
            if (appModel.contactsSyncReady) {
                // No new batch is sent while one is outstanding; the loop keeps checking until the
                // handler clears the flag.
                if (partUploading) {
                    // just idle
                } else {

                    long start = System.currentTimeMillis();
                    Logger.info("CID", "enter uploadContacts time is" + start);
                    uploadNextBatch();
                    Logger.info("CID", "uploadContacts consume time=" + (System.currentTimeMillis() - start));

                }

            } else {
                // Until contacts are ready to sync, the loop polls every 100 ms.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.info("run", "----------------联系人上传完毕----------------------");
    }

    public static interface ProgressListener2 {
        void onProgress(int progress, int max);
    }

    /**
     * Reports the current progress at once, so a listener attached mid-upload is brought up to
     * date; a null listener throws here.
     */
    public void setListener(ProgressListener2 listener) {
        this.listener = listener;
        listener.onProgress(currentIndex, allNumber);
    }

    /**
     * True for ids of app contacts, which loadContactList tags with the sign bit.
     */
    public static boolean hasHighBitSet(int x) {
        return (x & 0x80000000) == 0x80000000;
    }

    /**
     * For example, 0x80000005 becomes 5.
     */
    public static int clearHighBit(int x) {
        return x & 0x7fffffff;
    }




    private final int cmdTag = CmdCookieAndTag.getIncCmdTag();

}
