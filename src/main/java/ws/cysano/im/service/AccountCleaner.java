/*
 * Deactivates the current account and deletes its local data, either for that one account or for
 * every account on the device. deactivate sends a type 13 message to friends and other recipients
 * and removes the account through AppDataManager. It then starts per-account cleanup at once, or
 * calls the client instance's DeActive and waits for message 3 on its handler before choosing
 * between per-account cleanup and a full wipe. Both cleanup paths run on a new thread and may
 * first copy contacts back to the system. They read the lists and counts loaded once in init and
 * report progress to the static uiHandler.
 */
package ws.cysano.im.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.database3.FriendControlMsgDao;
import ws.cysano.im.database3.MatchedFriendDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.contact.SystemContactsAccess;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.crypto2.KeyManager;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.messages.PendingMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.call.CallLogUtil;
import ws.cysano.im.ui.chat.sms.SmsUtil;
import ws.cysano.im.ui.private_document.PrivateDocLister;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class AccountCleaner{
	/**
	 * Set from outside this class; clearSession passes it with the current user id to
	 * AlbumDataDao.deleteAlbumsWithFiles.
	 */
	public static ArrayList<AlbumData> albumList;
	private FriendListCache circleList;
	private FriendList friendList;
	/**
	 * Selects optional steps: 2 or 3 restores contacts before anything is deleted, and 1 or 3
	 * sends uiHandler message 4 and sets onlyCloudFiles for album deletion; 0 does neither.
	 */
	private int deactivateType=0;
	/**
	 * Size of the message list, read once in init. deactivate skips the DeActive call only when it
	 * is above 1, and removeAccountData deletes the profile and keys only when it is exactly 1.
	 */
	private int accountCount;
	private int userId=0;
	/**
	 * Return value of removeAccount in deactivate; handler case 3 runs the full wipe when it is 0
	 * and the per-account cleanup otherwise.
	 */
	private int remainingCount;
	private ContactList chatList;
	private FriendList2 matchedFriends;
	private Context context;
	private AppDataManager account;
	/**
	 * Must be set before deactivate, because both cleanup threads and handler case 16 post to it
	 * without a null check. Codes sent: 3 before restoring contacts, 4 before album deletion for
	 * types 1 and 3, 5 after the first deletions, 8 when a cleanup thread finishes.
	 */
	public static Handler uiHandler;
	private Jucore jucore;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so an
	 * AccountCleaner must be created on a thread that has one. Messages reach it through the
	 * instance callback registered in init.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				int restDeviceCount = msg.getData().getInt("restDeviceCount");
				// With restDeviceCount 0 or below, nothing is cleared and no cleanup thread
				// starts.
				if(restDeviceCount > 0){
					PreferenceKeys.clearAll(context);
					account.isLoggedIn = false;
					account.activated = false;
					AppDataManager.peekInstance().connectState = 0;
					// Example: one account loaded and removeAccount returned 0, so DeActive ran; a
					// reply with restDeviceCount 2 lands here and starts the full wipe.
					if(remainingCount==0){
						startWipeThread();
					}else{
						startCleanupThread();
					}
				}
				break;
			case 16:
				uiHandler.sendEmptyMessage(16);
				break;
			}
		}
	};
	public AccountCleaner(int deactivateType,Context context){
		this.deactivateType=deactivateType;
		this.context=context;
		init();
	}
	public void init(){
		// Every later step uses these references and userId, so the account being deactivated must
		// already be current when the cleaner is constructed.
		account=AppDataManager.getInstance(context);
		userId=account.getCurrentUserId();
		chatList=account.getGroups();
		circleList=account.getFriendIndex();
		friendList=account.getFriends();
		matchedFriends = account.getContactList();
		accountCount=account.getMessageList().size();
		jucore=Jucore.getInstance();
		
		// Both branches register the same handler; only the callback class differs, chosen by
		// whether this build is the vault app.
		if (!AppPackageUtil.isVaultApp(context)) {
			MyClientInstCallback instcb = new MyClientInstCallback(context);
			instcb.registHandler(handler);
			jucore.registInstCallback(instcb);
        }else{
			MyVaultClientInstCallback instcb = new MyVaultClientInstCallback(context);
			instcb.registHandler(handler);
			jucore.registInstCallback(instcb);
        }
	}
	private void sendSyncMessage(){
		//non-buddy message
		ArrayList<Long> outArr  = FriendControlMsgDao.getUserIdsByAuthority(account.getCurrentUserId(), context);
		
		// Recipients are the friends followed by the ids from FriendControlMsgDao. Example: 2
		// friends and 3 ids give length 5, with friends at indexes 0–1 and outArr[0..2] at indexes
		// 2–4.
		long[] toUsers = new long[friendList.size()+outArr.size()];
		for(int i =0;i < friendList.size();i++){
			toUsers[i] = friendList.get(i).userId;
		}
		for(int i =friendList.size(); i<toUsers.length;i++){
			toUsers[i] = outArr.get(i-friendList.size());
		}
		
		DtMessage sendMsg = new DtMessage();
		sendMsg.msgId = jucore.getMessageInstance().AllocMessageID();
		sendMsg.enumMsgType = 13;
		jucore.getMessageInstance().SendMsgToUser(toUsers, toUsers.length, sendMsg, 768);
	}
	public void deactivate(){
		sendSyncMessage();
		// The sync message goes out first, while friendList still holds the entries loaded in
		// init.
		remainingCount=AppDataManager.peekInstance().removeAccount(account.getCurrentAccount(), context);
		// Example: accountCount 3 and removeAccount returns 2, so cleanup starts without DeActive;
		// accountCount 1 calls DeActive and leaves the rest to handler case 3.
		if(accountCount>1&&remainingCount!=0){
			startCleanupThread();
			Logger.log("Deactivate", "注销----不调用注销接口-----只删除当前秘密的所有数据----有多个密码----signinActivity");
		}else{
			jucore.getClientInstance().DeActive(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1);
			Logger.log("Deactivate", "注销----调用注销接口-----删除当前秘密的所有数据----最后一个密码------ActivationActivity");
		}
	}
	private void startCleanupThread(){
		new Thread() {
			public void run() {
				// Restoring runs before the deletions so the contacts are copied while their
				// tables still exist.
				handleRestoreType(deactivateType);
				cleanUpAccount();
			}
		}.start();
	}
	private void startWipeThread(){
		new Thread() {
			public void run() {
				handleRestoreType(deactivateType);
				cleanUpAll();
			}
		}.start();
	}
	
	private void removeAccountData(){
		// The profile and the KeyManager keys are shared, so they are deleted only when this was
		// the sole account; the message list entry and chat settings are always removed for
		// userId.
		if(accountCount==1){	
			account.getOrCreateUserSettings().deleteProfile(context);
			account.setUserSettings((UserProfile) null);
			KeyManager keyManager=new KeyManager();
			keyManager.deleteMyKeys(context);
		}
		account.getMessageList().removeById(userId, context);
		PreferenceKeys.putInt2("currentUserId", 0, context);	
		ChatPersonalSetDao.deleteChatPersonalSet(context, userId);
	}
	private void wipeAllData(){
		account.getOrCreateUserSettings().deleteProfile(context);
		account.setUserSettings((UserProfile) null);
		KeyManager keyManager=new KeyManager();
		// Unlike removeAccountData, this calls clear() on a new KeyManager instead of
		// deleteMyKeys.
		keyManager.clear();
		PreferenceKeys.putInt2("currentUserId", 0,context);
		PreferenceKeys.clearAll(context);
	}
	private void clearLocalCrypto(){
		LocalKeyManager kManager=new LocalKeyManager();
		kManager.removeKeys(userId);
	}
	private void clearLocalKeys(){
		new LocalKeyManager().clearSalts();
		new LocalKeyManager().clearKeyChain();
	}
	private void deletePrivateDocuments(){
		Iterator<ProfileDetail> iterator=AppDataManager.peekInstance().getMessageList().iterator();
		while (iterator.hasNext()) {
			// Each message list entry's groupId is used as a user id, so the document folder of
			// every listed account is reset and deleted, not only the current one.
			int userId=iterator.next().groupId;
			PrivateDocUtils.resetDocumentStates(userId);
			String destFolder=StoragePaths.docDir+String.valueOf(userId);
			PrivateDocLister lister=new PrivateDocLister(AppDataManager.peekInstance().getContext(),destFolder);
			lister.deleteDirectory();						
		}
	}
	private void deleteDocumentFolder() {
		PrivateDocUtils.resetDocumentStates(userId);
		// Example: userId 42 gives StoragePaths.docDir + "42".
		String destFolder=StoragePaths.docDir+String.valueOf(userId);
		PrivateDocLister lister=new PrivateDocLister(AppDataManager.peekInstance().getContext(),destFolder);
		lister.deleteDirectory();
	}
	private void cleanUpAccount(){
		SecretaryDao.deleteAllSecretary(context);
		prepareDeactivate();
		uiHandler.sendEmptyMessage(5);
		deleteDocumentFolder();
		clearVirtualNumbers();
		// This check runs before removeAccountData removes userId's entry from the same list, so
		// settings are cleared when this is the last entry.
		if(account.getMessageList().size()==1){
			clearPreferences();
		}
		clearContacts();
		clearFriendRequests();
		deleteFriendRecords();
		clearMatchedFriends();
		removeAccountData();
		clearLocalCrypto();
		clearGroupData();
		clearHistory();
		clearVoipData();
		clearRecentList();
		clearCallRecords();
		clearChatCache();
		uiHandler.sendEmptyMessage(8);
	}
	private void cleanUpAll(){
		FileUtil.deleteDirectory(StoragePaths.backupDir);
		// The database is closed before its file is deleted.
		DatabaseSchema.closeDatabase(context);	
		DatabaseSchema.deleteDatabaseFile(context);
		uiHandler.sendEmptyMessage(5);
		deletePrivateDocuments();
		clearPreferences();
		account.getGroups().clear();
		CryptoKeyManager keyManager=new CryptoKeyManager();
		keyManager.clearKeys();
		wipeAllData();
		clearLocalKeys();
		uiHandler.sendEmptyMessage(8);
	}
	private void clearChatCache(){
		// This call, unlike the per-user steps around it, takes no userId.
		PurchaseTableOperation.clearPurchases(context);
	}
	private void clearCallRecords(){
		MatchedFriendDao.deleteByAuthorityId(userId, context);
	}
	private void clearRecentList(){
		FriendControlMsgDao.deleteControlMsgsByAuthority(userId,context);
	}
	private void clearVoipData(){
		CryptoKeyManager keyManager=new CryptoKeyManager();
		keyManager.removeAesKeysByType(userId,context);
	}
	private void clearHistory(){
		ChatGroupDao.removeChatGroupsByAuthority(context,userId);
	}
	private void clearGroupData(){
		SuccessLoginTable.deleteSuccessLoginsByAuthority(userId, context);
	}
	private void prepareDeactivate(){
		boolean onlyCloudFiles=false;
		// Example: type 3 sends 4 and passes true; type 2 passes false. cleanUpAll never calls
		// this, so a full wipe sends no 4.
		if(deactivateType==1||deactivateType==3){
			uiHandler.sendEmptyMessage(4);
			onlyCloudFiles=true;
		}
		clearSession(onlyCloudFiles);
	}
	private void clearPreferences(){
		SettingDao.clearSettings(context);
	}
	private void clearContacts(){
		// Each of these clear helpers skips an empty collection.
		if(chatList.size() > 0){
			chatList.clearAll(userId,context);
		}
	}
	private void clearVirtualNumbers(){
		PrivateHistoryTable.deleteHistoryByUser(String.valueOf(userId));
		PrivateNumberTableOperation.deletePhoneNumbersByUser(String.valueOf(userId));
		PrivateNumberTableOperation.deleteTrialCallsByUser(String.valueOf(userId));
		PrivateNumberTableOperation.deleteTradeNosByUserId(String.valueOf(userId));
	}
	private void deleteFriendRecords() {
		long[] userIds = new long[friendList.size()];
		for(int i=0;i < friendList.size();i++){
			userIds[i] = friendList.get(i).userId;
			friendList.get(i).deleteDb(context);
		}
	}
	private void clearMatchedFriends(){
		if(matchedFriends.size() > 0){
			matchedFriends.clearAll(context,userId);
		}
	}
	private void clearFriendRequests(){
		if (circleList.size() > 0) {
			circleList.clearAll(userId);
		}
	}
	private void handleRestoreType(int restoreType){
		// Only types 2 and 3 restore, and message 3 is sent before the restore starts.
		if(restoreType==2||restoreType==3){
			uiHandler.sendEmptyMessage(3);
			restoreMessages();
		}
	}
	private void restoreMessages(){		
		Iterator<Contact> iterator = chatList.iterator();
		while(iterator.hasNext()){
			Contact contact = iterator.next();
			ContactDetails contactDetails = new ContactDetails(contact, context, true);
			// The photo is read while the contact still has its old id, because insertContact
			// below replaces that id.
			byte[] photoData = contactDetails.loadPhoto(context);
			SmsUtil smsUtil = new SmsUtil();
			// A null number list skips SMS restore, and empty numbers are skipped one by one.
			if(contactDetails.numbers != null){
				for(int i=0;i < contactDetails.numbers.size();i++){
					String phoneNo = contactDetails.numbers.get(i).value;
					if(!StringUtil.isEmpty(phoneNo)){
						// This still uses the contact's old id, since contactId is reassigned only
						// after the SMS loop.
						smsUtil.restoreSmsForNumber(context, phoneNo, account.getCurrentUserId(), contact.contactId);
					}
				}
			}
			
			// The old id is kept so exportCallLogs can match logs recorded under it after the
			// contact is inserted under the new id.
			long oldId = contactDetails.contactId;
			long newContactId = contactDetails.insertContact(context);
			contactDetails.contactId = newContactId;
			contact.contactId = newContactId;
			CallLogUtil callLogUtil = new CallLogUtil();
			callLogUtil.exportCallLogs(context, contact, oldId, true);
			contactDetails.savePhoto(photoData, context);
		}
	}
	private void clearSession(boolean onlyCloudFiles){			
		AlbumDataDao.deleteAlbumsWithFiles(albumList,onlyCloudFiles,userId+"",context);
	}
	/**
	 * Deletes the local data kept under one user id (chat groups, logins, control messages,
	 * matched friends, chat settings and that user's keys) without telling the server.
	 */
	public static void clearUserData(long userId, Context context){
		// The DAO calls take an int, so the long id is narrowed and only its low 32 bits are kept.
		int authorityId=(int) userId;
		ChatGroupDao.removeChatGroupsByAuthority(context,authorityId);
		SuccessLoginTable.deleteSuccessLoginsByAuthority(authorityId, context);
		FriendControlMsgDao.deleteControlMsgsByAuthority(authorityId,context);
		MatchedFriendDao.deleteByAuthorityId(authorityId, context);
		ChatPersonalSetDao.deleteChatPersonalSet(context, authorityId);
		new CryptoKeyManager().removeAesKeysByType(authorityId,context);
		new LocalKeyManager().removeKeys(authorityId);
	}
	public static void sendSwitchAccountMessages(long userId, Context context){
		AppDataManager manager = AppDataManager.peekInstance();
		UserProfile currentUser = manager.getOrCreateUserSettings();
		Jucore jucore = Jucore.getInstance();	
		if(currentUser.userId == userId){
		}
		// Clears the stored deactivate flag and deactivate user id before queuing.
		currentUser.setHasDeactivate(false,context);
		currentUser.setDeactivateUserId(0,context);
		
		DtMessage sendMsg = new DtMessage();
		sendMsg.enumMsgType = 14;
		sendMsg.msgId = jucore.getMessageInstance().AllocMessageID();
		PendingMessage pendingMsg = new PendingMessage(userId,sendMsg,1,512);
		
		PendingMessage pendingMsg2 = new PendingMessage(userId, null, 2, 2);
		// Both messages are only added to manager.pendingMessages in this order; nothing is sent
		// here.
		manager.pendingMessages.add(pendingMsg);
		manager.pendingMessages.add(pendingMsg2);
	}
}
