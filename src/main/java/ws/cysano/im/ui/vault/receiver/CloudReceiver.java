/*
 * Broadcast receiver that drives the cloud-vault login and key setup by intent action. Each action
 * carries an "errCode" extra, and only 0 continues the flow. A missing extra reads as -1 and does
 * nothing. A master-password check stores the returned cookie and space URL, then hands off to
 * CloudKeyVerifier. A later SET_SPACEURL success stores the AES key and related values in static
 * StorageConstants fields before it signals the Handler with message 601. The field secureCookie
 * is set only by ACTION_SET_SECURE_COOKIE, so the order in which broadcasts arrive decides what
 * the later steps see.
 */
package ws.cysano.im.ui.vault.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.cloud.CloudKeyVerifier;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.vault.VaultActionListener;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.SecureStorageHelper;

public class CloudReceiver extends BroadcastReceiver {
	private Activity activity = null;
	private int leftTryTimes;
	private int leftLockHours;
	private VaultActionListener callback;
	private String secureCookie;

	public CloudReceiver(Activity activity, VaultActionListener callback, Handler handler) {
		this.activity = activity;
		this.callback = callback;
		this.handler = handler;
	}
	
	/**
	 * Dialog type codes passed to MasterPasswordDialogs.showLoginError for "many tries left", "few
	 * tries left" and "locked for hours".
	 */
	private final int dialogTypeMany=7;
	private final int dialogTypeFew=8;
	private final int dialogTypeHours=9;
	private Handler handler;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(intent.getAction())){
			int ec = intent.getIntExtra("errCode", -1);
			switch(ec){
			case 0:
				// Reloads the stored cookie into the field. SET_SPACEURL and GET_SPACEURL later
				// read this field.
				secureCookie = SettingDao.getSetting(PreferenceKeys.aesEncryptSecureCookieKey, activity);
				new KeysUploadThread(activity, AppDataManager.peekInstance().kexinData, secureCookie).start();
				break;
			default:
				break;
			}
		} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
			int ec = intent.getIntExtra("errCode", -1);
			switch(ec){
				case 0:
					SecureStorageHelper.saveSecureString(activity, AppDataManager.peekInstance().secureCookie);
					Message msg = handler.obtainMessage();
					msg.what = 601;
					msg.obj = AppDataManager.peekInstance().aesKey;
					// Encodes the key as URL-safe Base64 with no line breaks, so the stored
					// setting is one line with no '+' or '/'.
					StorageConstants.cloudEncryptValue = Base64.encodeToString(AppDataManager.peekInstance().aesKey, Base64.URL_SAFE | Base64.NO_WRAP);	
					SettingDao.saveSetting(StorageConstants.cloudEncryptKeyKey, StorageConstants.cloudEncryptValue, activity);
					Logger.log("CloudKeyAccessManager", "Cloud Receiver获取cloud aes key");
					byte[] md5Bytes=new Md5Hasher().md5Bytes(AppDataManager.peekInstance().aesKey);
					// The cache directory name is the URL-safe Base64 of the key's MD5 digest. A
					// 16-byte digest gives a 24-character name.
					StorageConstants.userCacheDir=Base64.encodeToString(md5Bytes, Base64.URL_SAFE | Base64.NO_WRAP);
					StorageConstants.emptyTextB=secureCookie;

					StorageConstants.emptyTextA=SettingDao.getSetting(StorageConstants.cloudSpaceUrlKey, activity);
					// The message goes out only after every static field above is set, so the
					// handler always sees the new key, cache dir and credentials.
					handler.sendMessage(msg);
					break;
				default:
					break;
			}
		} else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
			int ec = intent.getIntExtra("errCode", -1);
			if(callback != null){
				// The loading indicator appears before the error code is checked, so it also shows
				// when the request failed.
				callback.showLoading();
			}
			switch(ec){
			case 0:
				// This local variable hides the field. The intent's cookie is saved and verified,
				// while the verifier's constructor gets the field's older value.
				String secureCookie = intent.getStringExtra("extra_user_secure_cookie");
				SecureStorageHelper.saveSecureString(context, secureCookie);
				String spaceUrl = intent.getStringExtra("extra_user_space_url");
				if(spaceUrl != null){
					SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, spaceUrl, context);
				}
				new CloudKeyVerifier(activity, handler, this.secureCookie).verifyKeys(secureCookie);
				break;
			default:
				break;
			}
		} else if("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())){
			Bundle bundle = new Bundle();
			int ec = intent.getIntExtra("errCode", -1);
			switch(ec){
			case 0:
				if(callback != null){
					callback.showLoading();
				} 
				String cookie = intent.getStringExtra("extra_cookie");
				SecureStorageHelper.saveSecureString(context, cookie);
				
				AppDataManager.peekInstance().secureCookie = cookie;
				 
				// split takes a regex, so the dot must be escaped. A cookie "a.b.c" gives
				// {"a","b","c"}. If extra_cookie is absent, cookie is null and this line throws.
				String cookieParts[] = cookie.split("\\.");
				
				AppDataManager.peekInstance().cookieParts = cookieParts; 
				String spaceUrl = intent.getStringExtra("extra_user_space_url");
				if(spaceUrl != null){
					SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey, spaceUrl, context);
				}
				new CloudKeyVerifier(activity, handler, secureCookie).verifyKeys(cookie);
				break;
			case 80853:
				leftTryTimes = intent.getIntExtra("extra_left_time", -1);
				bundle.putInt("superpasswordTryLoginleftTimes", leftTryTimes);
				// With 3 or more tries left the "many" dialog shows, and with 1 or 2 the "few"
				// dialog. At 0, or when the extra is missing (-1), no dialog appears.
				if (leftTryTimes >= 3) {
					MasterPasswordDialogs.showLoginError(dialogTypeMany, activity, bundle);
				} else if(leftTryTimes >= 1){
					MasterPasswordDialogs.showLoginError(dialogTypeFew, activity, bundle);
				}
				break;
			case 80866:
				// The extra is divided by 3600 and rounded up: 5400 gives 1.5, which becomes 2,
				// and 3600 gives exactly 1. A missing extra (-1) rounds to 0.
				leftLockHours = (int) Math.ceil(intent.getIntExtra("extra_left_hour", -1) / 3600.0);
				bundle.putInt("leftSuperpasswordLoginHours", leftLockHours);
				MasterPasswordDialogs.showLoginError(dialogTypeHours, activity, bundle);
				break;
			default:
				break;
			}
		} else if("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION".equals(intent.getAction())){
			intent.getExtras();
		}
	}
}
