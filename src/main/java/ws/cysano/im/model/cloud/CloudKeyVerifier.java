/*
 * Parses a dot-separated cloud key string and sets up the local storage key from it. For
 * "version2" with no saved cloud space URL, it derives keys with PBKDF2 and AES, writes an
 * encrypted local storage key to keys.txt in the cloud directory and starts KeysUploadThread. With
 * a saved URL, or for a six-field "version1" string, it starts CloudKeyDownloadThread instead. A
 * three-field "version1" string makes new keys, writes keys.txt, rebuilds cloudKeyInfo in
 * AppDataManager and sets a secure cookie on the client. The only false return is when the
 * version2 key field cannot be decrypted.
 */
package ws.cysano.im.model.cloud;

import android.content.Context;
import android.os.Handler;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.CloudKeyDownloadThread;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class CloudKeyVerifier {
	private Context context;
	private Handler handler;
	private String account;

	public CloudKeyVerifier(Context context, Handler handler, String account) {
		this.context = context;
		this.handler = handler;
		this.account = account;
	}

	public boolean verifyKeys(String cloudKeyInfo) {

		// split takes a regex, so the dot is escaped; an array too short for
		// ActivityHolder.versionIndex throws on the next lookup.
		String[] infos = cloudKeyInfo.split("\\.");

		AppDataManager appDataManager = AppDataManager.peekInstance();
		String ver = infos[ActivityHolder.versionIndex];
		IClientInstance client = Jucore.getInstance().getClientInstance();

		if ("version2".equals(ver)) {
			String ccspaceurl = SettingDao.getSetting(
					StorageConstants.cloudSpaceUrlKey, context);

			if (StringUtil.isEmpty(ccspaceurl)) {

				// is the first time view cloud file in this account
				// create PBKDF2 key
				LocalKeyManager localkeymanager = new LocalKeyManager();
				AesKeyManager akm = new AesKeyManager();
				AppDataManager.peekInstance().cloudKeyInfo = cloudKeyInfo;
				byte[] decodepwd = android.util.Base64.decode(
						infos[ActivityHolder.passwordIndex],
						android.util.Base64.URL_SAFE
								|android.util.Base64.NO_WRAP
						);
				AesCipher ac = new AesCipher();
				// Decrypted with KexinApp.encodedKeyData; the result becomes the password whose
				// MD5 is passed to the upload thread below.
				byte[] clearpwd = ac.decrypt(decodepwd, KexinApp.encodedKeyData);
				String passwordfrom = infos[ActivityHolder.saltIndex];
				String password = new String(clearpwd);

				// This key comes from appDataManager.cloudPassword, not from the decrypted
				// password, salted with the salt field plus keySalt.
				byte[] passcode = localkeymanager.pbkdf2Bytes(
						appDataManager.cloudPassword,
						(passwordfrom + appDataManager.keySalt).getBytes(),
						appDataManager.keyIterations, 256);

				byte[] decodekeys = android.util.Base64.decode(
						infos[ActivityHolder.keysIndex],
						android.util.Base64.URL_SAFE
								|android.util.Base64.NO_WRAP
						);

				ac = new AesCipher();
				byte[] clearkeys = ac.decrypt(decodekeys, passcode);
				// A fresh 256-bit storage key replaces localStorageKey before the null check, so
				// it is replaced even when false is returned.
				byte[] keys = appDataManager.localStorageKey = akm.generateAes256Key();
				if (clearkeys == null) {
					return false;
				}
				// The storage passcode is derived from the Base64 text of the decrypted cloud keys
				// with storageKeySalt, then used to encrypt the new storage key for keys.txt.
				passcode = localkeymanager.pbkdf2Bytes(
						android.util.Base64.encodeToString(clearkeys,
								android.util.Base64.NO_WRAP),
						(passwordfrom + appDataManager.storageKeySalt).getBytes(),
						appDataManager.storageKeyIterations, 256);

				ac = new AesCipher();
				String allKeystr = android.util.Base64.encodeToString(
						ac.encryptKey(keys, passcode),
						android.util.Base64.NO_WRAP);
				// A failed write is ignored, and the key upload below still starts.
				try {
					KeyFileWriter fileWriter = new KeyFileWriter();
					fileWriter.writeFile(StoragePaths.cloudDir, "keys.txt", allKeystr); // write
																				// local
																				// storage
				} catch (Exception e) {

				}

				String cloudAuthName_md5 = client.MD5Digest(password);
				// account is replaced by the bound email setting before the upload thread receives
				// it.
				account = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
						context);
				/**
				 * upload key
				 */
				KeysUploadThread keyU = new KeysUploadThread(context,
						cloudAuthName_md5, account);
				
				keyU.start();
			} else {
				CloudKeyDownloadThread cductt = new CloudKeyDownloadThread(
						context, handler, ccspaceurl, account);
				cductt.start();
			}

		} else if ("version1".equals(ver)) {

			// Field counts other than 3 or 6 do nothing and still return true.
			if (null != infos && infos.length == 3) {
				try {
					AesKeyManager akm = new AesKeyManager();
					byte[] keys = akm.generateAes128Key();
					// Used as the salt for both PBKDF2 derivations below and stored as a field of
					// the rebuilt cloudKeyInfo.
					String randomRector = StringUtil.randomString(16); // random 16-char salt

					Logger.log("randomRector:", randomRector);
					LocalKeyManager localkeymanager = new LocalKeyManager();

					byte[] decodepwd = android.util.Base64.decode(
							infos[ActivityHolder.passwordIndex],
							android.util.Base64.URL_SAFE
									| android.util.Base64.NO_WRAP);
					AesCipher ac = new AesCipher();
					byte[] clearpwd = ac.decrypt(decodepwd, KexinApp.encodedKeyData);
					String password = new String(clearpwd);
					byte[] passcode = localkeymanager.pbkdf2Bytes(
							password,
							(randomRector + appDataManager.keySalt).getBytes(),
							appDataManager.keyIterations, 256);
					String allkeys = android.util.Base64.encodeToString(
							ac.encrypt(keys, passcode), android.util.Base64.URL_SAFE
									| android.util.Base64.NO_WRAP);

					byte[] keyindb = AppDataManager.peekInstance().localStorageKey = akm
							.generateAes256Key();
					passcode = localkeymanager.pbkdf2Bytes(
							android.util.Base64.encodeToString(keys,
									android.util.Base64.NO_WRAP),
							(randomRector + appDataManager.storageKeySalt).getBytes(),
							appDataManager.storageKeyIterations, 256);
					ac = new AesCipher();
					String encyfysaveworkey = android.util.Base64.encodeToString(
							ac.encryptKey(keyindb, passcode),
							android.util.Base64.NO_WRAP);
					Logger.log("ecryCloudKeyinfo:", encyfysaveworkey);
					KeyFileWriter fileWriter = new KeyFileWriter();
					fileWriter.writeFile(StoragePaths.cloudDir, "keys.txt",
							encyfysaveworkey); // write local storage
					String cloudAuthName_md5 = client.MD5Digest(account);
					// login cloud
					String ccpass = android.util.Base64.encodeToString(
							ac.encrypt(password.getBytes(), KexinApp.encodedKeyData),
							android.util.Base64.URL_SAFE
									|android.util.Base64.NO_WRAP);
					// The rebuilt string has six dot-separated fields, so when none of its parts
					// contains a dot, a later call with it takes the six-field branch.
					ccpass = AppDataManager.peekInstance().cloudKeyInfo = "version1." + 200
							+ "." + ccpass + ".algver1." + randomRector + "."
							+ allkeys;

					String keyauthpass = client.MD5Digest(password);

					AppDataManager.peekInstance().keyAuthPassword = keyauthpass;

					client.setSecureCookie(0, 17,
							cloudAuthName_md5, keyauthpass, ccpass, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (null != infos && infos.length == 6) {

				String ccspaceurl = SettingDao.getSetting(
						StorageConstants.cloudSpaceUrlKey, context);
				CloudKeyDownloadThread cductt = new CloudKeyDownloadThread(
						context, handler, ccspaceurl, account);
				cductt.start();

			}
		}
		return true;
	}
}
