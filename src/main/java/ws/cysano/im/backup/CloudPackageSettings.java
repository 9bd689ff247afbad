/*
 * Keeps the user's cloud storage package in app settings through SettingDao. saveCloudPackage
 * takes the first package of the IAP vector, or else of the sign-in vector, maps its unified
 * product id to a vault type string and stores its start, end and lifetime values. When neither
 * vector has a package, it clears the vault type and expired-product settings and zeros the three
 * times. The small getters and setters use the same preference keys, so getVaultType and
 * getEndTime return whatever the last save stored.
 */
package ws.cysano.im.backup;

import android.content.Context;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.util.StringUtil;

public class CloudPackageSettings {
	public static void saveCloudPackage(Context ctx, Vector<CloudPackage> iapVector, Vector<CloudPackage> signGetCloudPackageVector) {
		// The IAP vector takes priority. The sign-in vector is used only when the IAP vector is
		// null, empty or its first element is null. When neither applies, everything is reset to
		// an empty string and zero.
		if(null != iapVector && !iapVector.isEmpty() && iapVector.get(0) != null){	
			CloudPackage cloudPackage = iapVector.get(0);
			if(cloudPackage != null){
				String productId = cloudPackage.unifiedProductId;
				if(!StringUtil.isEmpty(productId)){
					// Each product id, with or without the AR_ prefix, maps to one CM_AND_IAP_
					// vault type; for example, PREMIUM_VAULT and AR_PREMIUM_VAULT both store
					// CM_AND_IAP_PREMIUM_VAULT. An empty or unrecognised id leaves the stored
					// vault type as it was.
					if(productId.equals("BASIC_VAULT") || productId.equals("AR_BASIC_VAULT")){
						setVaultType(ctx, "CM_AND_IAP_BASIC_VAULT");
					}else if(productId.equals("STANDARD_VAULT") ){
						setVaultType(ctx, "CM_AND_IAP_STANDARD_VAULT");
					}else if(productId.equals("PREMIUM_VAULT") || productId.equals("AR_PREMIUM_VAULT") ){
						setVaultType(ctx, "CM_AND_IAP_PREMIUM_VAULT");
					}else if(productId.equals("SUPER_VAULT") || productId.equals("AR_SUPER_VAULT") )
					{
						setVaultType(ctx, "CM_AND_IAP_SUPER_VAULT");
					}
				}
				// The times are written even when the product id was not recognised; lifeTime goes
				// under the left-time key.
				setTimeValue(ctx, PreferenceKeys.cloudPackageStartTimeKey, cloudPackage.startTime);
				setTimeValue(ctx, PreferenceKeys.cloudPackageEndTimeKey, cloudPackage.endTime);
				setTimeValue(ctx, PreferenceKeys.cloudPackageLeftTimeKey, cloudPackage.lifeTime);
			}
		}else if (null != signGetCloudPackageVector && !signGetCloudPackageVector.isEmpty() && signGetCloudPackageVector.get(0) != null) {
			// Mirrors the IAP branch field for field, so any change to the mapping has to be made
			// in both branches.
			CloudPackage cloudPackage = signGetCloudPackageVector.get(0);
			if(cloudPackage != null){
				String productId = cloudPackage.unifiedProductId;
				if(!StringUtil.isEmpty(productId)){
					if(productId.equals("BASIC_VAULT") || productId.equals("AR_BASIC_VAULT")){
						setVaultType(ctx, "CM_AND_IAP_BASIC_VAULT");
					}else if(productId.equals("STANDARD_VAULT") ){
						setVaultType(ctx, "CM_AND_IAP_STANDARD_VAULT");
					}else if(productId.equals("PREMIUM_VAULT") || productId.equals("AR_PREMIUM_VAULT") ){
						setVaultType(ctx, "CM_AND_IAP_PREMIUM_VAULT");
					}else if(productId.equals("SUPER_VAULT") || productId.equals("AR_SUPER_VAULT") )
					{
						setVaultType(ctx, "CM_AND_IAP_SUPER_VAULT");
					}
				}
				setTimeValue(ctx, PreferenceKeys.cloudPackageStartTimeKey, cloudPackage.startTime);
				setTimeValue(ctx, PreferenceKeys.cloudPackageEndTimeKey, cloudPackage.endTime);
				setTimeValue(ctx, PreferenceKeys.cloudPackageLeftTimeKey, cloudPackage.lifeTime);
			}
		} else {
			setVaultType(ctx, "");
			// Only this reset branch writes the expired-product key that setPackageName sets.
			setPackageName(ctx, "");
			setTimeValue(ctx, PreferenceKeys.cloudPackageStartTimeKey, 0);
			setTimeValue(ctx, PreferenceKeys.cloudPackageEndTimeKey, 0);
			setTimeValue(ctx, PreferenceKeys.cloudPackageLeftTimeKey, 0);
		}
	}
	
	/**
	 * Reads the end time that saveCloudPackage or setTimeValue last stored under the end-time key.
	 */
	public static long getEndTime(Context ctx){
		return SettingDao.getLongSetting(PreferenceKeys.cloudPackageEndTimeKey,ctx);
	}
	public static void setVaultType(Context ctx, String value) {
		SettingDao.saveSetting(PreferenceKeys.cloudProductIdKey, value, ctx);
	}
	
	public static void setPackageName(Context ctx, String value) {
		SettingDao.saveSetting(PreferenceKeys.cloudExpiredProductIdKey, value, ctx);
	}
	public static String getVaultType(Context ctx) {
		return SettingDao.getSetting(PreferenceKeys.cloudProductIdKey, ctx);
	}
	
	/**
	 * Writes a long under any key the caller gives; getTimeValue reads it back by the same key.
	 */
	public static void setTimeValue(Context ctx, String key, long value) {
		SettingDao.saveSetting(key, value, ctx);
	}
	public static long getTimeValue(Context ctx, String key) {
		return SettingDao.getLongSetting(key, ctx);
	}
	
}
