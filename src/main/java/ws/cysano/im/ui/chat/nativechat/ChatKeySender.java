/*
 * Distributes per-chat AES keys and requests for them as meta-only messages of type 12.
 * sendChatKey and sendChatKeyToUsers first ask hasChatKey whether a key is stored. Only when none
 * is found do they take a key from CryptoKeyManager.getAesKeyBase64, store it locally and pass it
 * to sendKeyToRecipients. That method encrypts the key once per recipient and sends each copy
 * through sendKeyMessage, which uses subtype 34 and a JSON meta from buildKeyMeta. resendChatKey
 * and sendChatKeyToUser send keys that are already stored. sendKeyRequest sends subtype 35 with
 * the caller's own public key, built by buildKeyRequestMeta.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.util.Logger;

public class ChatKeySender{
	/**
	 * Recipients are resolved before the key check so both group-type branches can use them. A key
	 * is created and sent only when hasChatKey finds none. An existing key is never re-sent here;
	 * resendChatKey does that.
	 */
	public void sendChatKey(long targetId,long circleId,int groupType,Context context,int isSelf){
		boolean needSendKeys = false;
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		boolean createKey = hasChatKey(targetId,circleId,groupType);
		long [] userIdArray = getKeyRecipients(context, groupType, targetId);
		if(0 == groupType){
			if(false == createKey){
	            needSendKeys = true;
	        }
			if(needSendKeys){
	            // The key is stored locally before it is sent. For type 0 it is stored under the
	            // pair (targetId, circleId), which is the only pair hasChatKey checks for that
	            // type.
	            String aesKey = cryptoKeyManager.getAesKeyBase64(targetId, circleId, groupType, context);
	            cryptoKeyManager.addAesKeyFromBase64(targetId, circleId, groupType, aesKey, isSelf, context);
	            // getKeyRecipients returns null for unlisted group types. In that case the key is
	            // still stored but sent to no one.
	            if(null != userIdArray){
	                sendKeyToRecipients(cryptoKeyManager, targetId, aesKey, groupType, userIdArray);
	            }
	        }
	    }else{
	    	if(false == createKey){
	            needSendKeys = true;
	        }
	        
	        if(needSendKeys){
	            String aesKey = cryptoKeyManager.getAesKeyBase64(targetId, circleId, groupType, context);
	            // Group types other than 0 store the key under (targetId, targetId). This is the
	            // fallback pair that hasChatKey and resendChatKey also look up.
	            cryptoKeyManager.addAesKeyFromBase64(targetId, targetId, groupType, aesKey, isSelf, context);
	            if(null != userIdArray){
	                sendKeyToRecipients(cryptoKeyManager, targetId, aesKey, groupType, userIdArray);
	            }
	        }
	    }
	}
	
	/**
	 * Same create-store-send flow as sendChatKey, but the caller supplies the recipients. The
	 * storage pair is chosen by group type in the same way.
	 */
	public void sendChatKeyToUsers(long targetId,long circleId,int groupType,Context context,int isSelf,long[] userIdArray){
		boolean needSendKeys = false;
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		boolean keyExist = hasChatKey(targetId,circleId,groupType);
		if(! keyExist){
            needSendKeys = true;
        }
        
        if(needSendKeys){
            String aesKey = cryptoKeyManager.getAesKeyBase64(targetId, circleId, groupType, context);
            if(0 == groupType){
                cryptoKeyManager.addAesKeyFromBase64(targetId, circleId, groupType, aesKey, isSelf, context);
            }else{
                cryptoKeyManager.addAesKeyFromBase64(targetId, targetId, groupType, aesKey, isSelf, context);
            }
            if(null != userIdArray){
                sendKeyToRecipients(cryptoKeyManager, targetId, aesKey, groupType, userIdArray);
            }
        }
	}
	
	/**
	 * Sends a stored key and never creates one. The (targetId, targetId) entry is tried before
	 * (targetId, circleId), matching the two places the create paths store keys.
	 */
	public void resendChatKey(long targetId,long circleId,int groupType,Context context,int isSelf,long [] userIdArray){
		
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		boolean keyExist = hasChatKey(targetId,circleId,groupType);
		if(keyExist){
			String aesKey = CryptoKeyManager.findAesKeyString(targetId, targetId, groupType, context);
	    	if(null == aesKey){
	    		aesKey = CryptoKeyManager.findAesKeyString(targetId, circleId, groupType, context);
	    	}
            if(null != userIdArray){
                sendKeyToRecipients(cryptoKeyManager, targetId, aesKey, groupType, userIdArray);
            }
        }
	}
	
	/**
	 * Type 0 checks only (targetId, circleId). Other types fall back to (targetId, targetId).
	 * Example: type 1 with target 42 and circle 5 checks (42, 5) and then (42, 42).
	 */
	public boolean hasChatKey(long targetId,long circleId,int groupType){
		boolean keyExist = false;
		if(0 == groupType){
            keyExist = CryptoKeyManager.hasAesKey(targetId, circleId, groupType);
        }else{
            keyExist = CryptoKeyManager.hasAesKey(targetId, circleId, groupType);
            if(!keyExist){
                keyExist = CryptoKeyManager.hasAesKey(targetId, targetId, groupType);
            }
        }
		return keyExist;
	}
	
	/**
	 * userId is the only recipient, and circleId is passed as the chat id written into the meta.
	 * Type 0 looks the key up under (userId, 0). Other types try (circleId, current user) and then
	 * (circleId, circleId). When no key is found, nothing is sent.
	 */
	public void sendChatKeyToUser(long targetId,long circleId,int groupType,Context context,long userId){
		CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
		String aesKey = null;
		if(0 == groupType){
		    aesKey = CryptoKeyManager.findAesKeyString(userId, 0, groupType, context);
			if(aesKey != null){
				sendKeyToRecipients(cryptoKeyManager, circleId, aesKey, groupType, new long[]{userId});				
			}
		}else{
		    long currentUserId = AppDataManager.peekInstance().getCurrentUser().userId;
		    aesKey = CryptoKeyManager.findAesKeyString(circleId, currentUserId, groupType, context);
		    if(null == aesKey){
		        aesKey = CryptoKeyManager.findAesKeyString(circleId, circleId, groupType, context);
		    }
		    
			if(aesKey != null){
				sendKeyToRecipients(cryptoKeyManager, circleId, aesKey, groupType, new long[]{userId});				
			}
		}
	}
	
	/**
	 * Type 0 yields the single target. Types 1, 2 and 3 read the member ids of circle targetId
	 * from CircleMemberDao. Any other type yields null.
	 */
	private long [] getKeyRecipients(Context context,int groupType,long targetId){
	    long [] userIdArray = null;
	    AppDataManager.peekInstance();
	    if(0 == groupType){
	        userIdArray = new long[]{targetId};
	    } else if (1 == groupType
	            || 3 == groupType) {
	    	userIdArray = CircleMemberDao.getData1Array(targetId, context);
	    } else if(2 == groupType){
	    	userIdArray = CircleMemberDao.getData1Array(targetId, context);
	    }
	    
	    return userIdArray;
	}

    /**
     * Each recipient gets a separate encryption of the Base64 key text; its characters are
     * encrypted, not the decoded key bytes. A recipient whose encryption returns null is skipped
     * without notice. aesKey must be non-null.
     */
    private void sendKeyToRecipients(CryptoKeyManager cryptoKeyManager, long targetId, String aesKey, int groupType,
            long [] userIdArray) {
        Logger.log("KeyUsageInChat", "targetId = "+ targetId +" groupType = "+ groupType +" userIdArray =" + userIdArray);
        for(long userId:userIdArray){
            byte[] aesKeyWithRSAEncrypt = cryptoKeyManager.encryptWithFriendKey(userId, aesKey.getBytes());
            if(null != aesKeyWithRSAEncrypt){
                Logger.log("KeyUsageInChat", "create aesKeyWithRSAEncrypt AESKEY--------------------- aesKey.length() = "+ aesKey.length());
                Logger.log("KeyUsageInChat", "create aesKeyWithRSAEncrypt ------------------aesKeyWithRSAEncrypt.length = "+ aesKeyWithRSAEncrypt.length);
                sendKeyMessage(userId, targetId, groupType, aesKeyWithRSAEncrypt);
            }
        }
    }
        
    /**
     * The message has no content body, so the meta carries everything. msgMetaLen counts the
     * trailing NUL added by buildKeyMeta. Every message gets a freshly allocated message id.
     */
    public void sendKeyMessage(long userId, long targetId, int groupType,
            byte[] encryptResult) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 34;
        dtMessage.msgId = Jucore.getInstance().getMessageInstance()
                .AllocMessageID();
        dtMessage.msgContentLen = 0;
        dtMessage.pUTF8_Content = null;
        dtMessage.pUTF8_Meta = buildKeyMeta(targetId, groupType,
                encryptResult);
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        Jucore.getInstance()
                .getMessageInstance()
                .SendMsgToUser(userId, dtMessage,
                                768, true);
    }

    /**
     * Builds the JSON array [tag, id, id, base64Key]. Example: type 1, own id 7, target 42 gives
     * ["3_0_3",7,42,"<key>"]. Type 0 uses the own id and 0, while types 2 and 3 repeat targetId.
     * An unlisted type skips the switch, so the array holds only the key.
     */
    private byte[] buildKeyMeta(long targetId, int groupType,
            byte[] encryptResult) {
        UserProfile myUserProfile = AppDataManager.peekInstance()
                .getCurrentUser();
        JSONArray array = new JSONArray();
        switch (groupType) {
        case 0:
            array.put("3_0_2");
            array.put(myUserProfile.userId);
            array.put(0);
            break;
        case 3:
        	array.put("3_0_0");
            array.put(targetId);
            array.put(targetId);
            break;
        case 2:
        	array.put("3_0_1");
            array.put(targetId);
            array.put(targetId);
            break;
        case 1:
            array.put("3_0_3");
            array.put(myUserProfile.userId);
            array.put(targetId);
            break;
        }

        // NO_WRAP keeps the encoded key free of line breaks, so the string element stays on one
        // line.
        array.put(Base64.encodeToString(encryptResult, Base64.NO_WRAP));
        // A NUL terminator is appended and the string is encoded with the platform default
        // charset.
        String aesKeyMeta = array.toString() + "\0";
        return aesKeyMeta.getBytes();
    }

	/**
	 * The request is addressed to targetId itself, with subtype 35 rather than the 34 used for key
	 * delivery.
	 */
	public static void sendKeyRequest(long targetId, long circleId, int groupType) {
		Logger.log("sendRequestAeskey", "targetId = "+targetId+" circleId = "+circleId+" groupType = "+groupType);
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 35;
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.msgContentLen = 0;
        dtMessage.pUTF8_Content = null;
        byte[] buildKeyRequestMeta = buildKeyRequestMeta(targetId, circleId, groupType);
        dtMessage.pUTF8_Meta = buildKeyRequestMeta;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        Jucore.getInstance().getMessageInstance()
            .SendMsgToUser(targetId, dtMessage,
                        768, true);
    }
	
	/**
	 * Uses the same array layout as buildKeyMeta, but circleId takes targetId's place and the last
	 * element is this user's public key in Base64 instead of an encrypted key.
	 */
	public static byte[] buildKeyRequestMeta(long targetId, long circleId, int groupType) {
		UserProfile myUserProfile = AppDataManager.peekInstance()
                .getCurrentUser();
        JSONArray array = new JSONArray();
        switch (groupType) {
        case 0:
            array.put("3_0_2");
            array.put(myUserProfile.userId);
            array.put(0);
            break;
        case 3:
        	array.put("3_0_0");
            array.put(circleId);
            array.put(circleId);
            break;
        case 2:
        	array.put("3_0_1");
            array.put(circleId);
            array.put(circleId);
            break;
        case 1:
            array.put("3_0_3");
            array.put(myUserProfile.userId);
            array.put(circleId);
            break;
        }
        
        CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
        String publicKeyBase64 = cryptoKeyManager.getPublicKeyBase64();
        array.put(publicKeyBase64);
        String aesKeyMeta = array.toString() + "\0";
        return aesKeyMeta.getBytes();
	}
}
