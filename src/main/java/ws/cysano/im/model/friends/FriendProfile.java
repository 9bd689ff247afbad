/*
 * Extends Friend with profile details kept in a separate detail table. writeDb and updateDb write
 * the detail row and the friend row. They then replace this friend in the shared FriendList and
 * re-sort it. readFromCursor2 decrypts stored text with authorityId, so that field must already be
 * set. updateFromServer copies a server profile over this object, keeping current text where the
 * server sends empty strings.
 */
package ws.cysano.im.model.friends;

import android.content.Context;
import android.database.Cursor;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.CountryList;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringConvertUtil;
import ws.cysano.im.util.StringUtil;

public class FriendProfile extends Friend {
	public String birthday;
	public String countryName;
	public int countryId;
	public String state;
	public String city;
	public String email;
	public int gender;
	public String company;
	public String aboutMe;
	public String data1;
	public String school;
	
	public FriendProfile() {
		
	}

	/**
	 * Only base Friend fields are copied. The detail fields start as null or 0.
	 */
	public FriendProfile(Friend friend) {
		this.kID = friend.kID;
		this.userId = friend.userId;
		this.number = friend.number;
		this.nickName = friend.nickName;
		this.reserveName = friend.reserveName;
		this.sortKey = friend.sortKey;
		this.phoId = friend.phoId;
		this.authorityId = friend.authorityId;
		this.profileVersionCode = friend.profileVersionCode;
		this.isNew = friend.isNew;
	}
	
	/**
	 * The GroupProfile owner becomes authorityId. sortKey and profileVersionCode are left unset.
	 */
	public FriendProfile(GroupProfile profile) {
		this.kID = profile.kexinId;
		this.userId = profile.userId;
		this.number = profile.number;
		this.nickName = profile.name;
		this.reserveName = profile.reserveName;
		this.phoId = profile.photoId;
		this.authorityId = profile.ownerId;
	}
	
	public void saveProfile(Context context) {
		// Passes this object to FriendDetailDao.loadFriendDetail and writes nothing itself.
		FriendDetailDao.loadFriendDetail(this, context);
	}

	@Override
	public boolean writeDb(Context context) {
		FriendDetailDao.insertFriendDetail(this, context);
		FriendDao.updateFriend(this, context);
		FriendList friendList = AppDataManager.peekInstance().getFriends();
		// addIfAbsent skips any entry whose kID is already listed. Removing first lets this
		// instance replace the older one in both the list and the indexes.
		friendList.removeById(this.kID);
		friendList.addToCache(this);
		// Each write re-sorts the whole shared list.
		friendList.sortFriends();
		return true;
	}

	@Override
	public boolean updateDb(Context context) {
		FriendDetailDao.updateFriendDetail(this, context);
		FriendDao.updateFriend(this, context);
		FriendList friendList = AppDataManager.peekInstance().getFriends();
		friendList.removeById(this.kID);
		friendList.addToCache(this);
		friendList.sortFriends();
		return true;
	}

	public void readFromCursor2(Cursor cursor) {
		this.countryId = cursor.getInt(cursor.getColumnIndex("countryId"));
		this.gender = cursor.getInt(cursor.getColumnIndex("gender"));
		String city = cursor.getString(cursor.getColumnIndex("city"));
		String state = cursor.getString(cursor.getColumnIndex("state"));
		String email = cursor.getString(cursor.getColumnIndex("email"));
		String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
		String company = cursor.getString(cursor.getColumnIndex("company"));
		String aboutMe = cursor.getString(cursor.getColumnIndex("aboutMe"));
		String countryName = cursor.getString(cursor.getColumnIndex("countryName"));
		String data1 = cursor.getString(cursor.getColumnIndex("data1"));
		LocalCrypto localCrypto = new LocalCrypto();

		if (!StringUtil.isEmpty(city)) {
			// Each field is decrypted only when the stored text is non-empty. Otherwise the
			// previous value stays, which is null on a fresh object.
			this.city = localCrypto.decryptText(city, this.authorityId);
		}
		if (!StringUtil.isEmpty(state)) {
			this.state = localCrypto.decryptText(state, this.authorityId);
		}
		if (!StringUtil.isEmpty(email)) {
			this.email = localCrypto.decryptText(email, this.authorityId);
		}
		if (!StringUtil.isEmpty(birthday)) {
			this.birthday = localCrypto.decryptText(birthday, this.authorityId);
		}
		if (!StringUtil.isEmpty(company)) {
			this.company = localCrypto.decryptText(company, this.authorityId);
		}
		if (!StringUtil.isEmpty(aboutMe)) {
			this.aboutMe = localCrypto.decryptText(aboutMe, this.authorityId);
		}
		// The literal text "null" counts as absent. countryName and data1 are read as plain text,
		// without decryption.
		if (!StringUtil.isEmpty(countryName) && !"null".equals(countryName)) {
			this.countryName = countryName;
		}
		if (!StringUtil.isEmpty(data1)) {
			this.data1 = data1;
		}

	}

	public void updateFromServer(UserProfileInfo profile2, Context context) {
		String country = profile2.address_country;
		CountryList countryList = new CountryList(context);
		if (StringUtil.isEmpty(profile2.fullName)) {
			Logger.log("FriendName", "readDetailFromServerCallback name is null -userId" + profile2.publicUserId);
		}
		// The name is replaced when the local name is empty or differs, even with an empty server
		// name. For example, local "Ann" and server "" leave nickName as "". The log above only
		// records that case.
		if (StringUtil.isEmpty(this.nickName) || !this.nickName.equals(profile2.fullName)) {
			Logger.log("FriendName", "update with profile.fullName");
			this.nickName = profile2.fullName;
			// The sort key follows nickName only when there is no reserveName.
			if (StringUtil.isEmpty(this.reserveName)) {
				this.sortKey = StringConvertUtil.getConvertedText(this.nickName);
			}
		}
		if (!StringUtil.isEmpty(country)) {
			this.countryName = country;
			this.countryId = countryList.getIdByName(country);
		} else {
			// An empty country clears countryName, but countryId keeps its old value.
			this.countryName = "";
		}
		if (!StringUtil.isEmpty(profile2.address_city)) {
			this.city = profile2.address_city;
		}
		if (!StringUtil.isEmpty(profile2.address_state)) {
			this.state = profile2.address_state;
		}

		// Gender and profileVersionCode are always copied, unlike the text fields, which skip
		// empty values.
		this.gender = profile2.enum_gender_type;
		if (!StringUtil.isEmpty(profile2.email)) {
			this.email = profile2.email;
		}
		if (!StringUtil.isEmpty(profile2.phone)) {
			this.number = profile2.phone;
		}
		if (!StringUtil.isEmpty(profile2.birthday)) {
			this.birthday = profile2.birthday;
		}
		if (!StringUtil.isEmpty(profile2.company)) {
			this.company = profile2.company;
		}
		if (!StringUtil.isEmpty(profile2.aboutme)) {
			this.aboutMe = profile2.aboutme;
		}
		if (!StringUtil.isEmpty(profile2.school)) {
			this.school = profile2.school;
		}
		this.profileVersionCode = profile2.profileVersionCode;
	}
}
