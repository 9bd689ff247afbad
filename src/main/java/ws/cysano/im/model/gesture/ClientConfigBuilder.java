/*
 * Serializes the local client configuration into a JSON string and reads its status back. toJson
 * takes the hide-online-status flag from the app settings and puts the push key into both list
 * fields. It also appends a feature code and a version code, which getFeatureCode, getVersionCode
 * and toHex build as hex strings.
 */
package ws.cysano.im.model.gesture;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.push.JPushManager;
import ws.cysano.im.ui.chat.meta_model.PushIdUtil;
import ws.cysano.im.util.StringUtil;

public class ClientConfigBuilder {

	public String toJson() throws JSONException{
		SecuritySettings as = AppDataManager.peekInstance().getAppSettings();
		String pushKey = PushIdUtil.buildPushKey();
		JSONObject js = new JSONObject();
		js.put("message", "");
		// Status 3 is sent when online status is hidden, otherwise 0.
		if(as.hideOnlineStatus){
			js.put("status",3);
		}else{
			js.put("status",0);
		}
		JSONArray blacklist = new JSONArray();
		blacklist.put(pushKey);
		js.put("blacklist", blacklist);
		// Both keys get the same one-element array object, so each holds only the push key.
		JSONArray whitelist = blacklist;
		js.put("whitelist", whitelist);
		js.put("feature",getFeatureCode());
		js.put("version",getVersionCode());
		return js.toString();

	}
	/**
	 * Input that is not a JSON object, or has no status convertible to int, is logged and yields
	 * 0, the same as a real status 0.
	 */
	public int parseStatus(String clientConfigCommand){
		int status = 0;
		try {
			JSONObject js = new JSONObject(clientConfigCommand);
			status = js.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * 获取版本号的16进制编码
	 */
	public String getVersionCode(){
		String versionCode = "";
		Context context = AppDataManager.peekInstance().getContext();
		String packageVersionName = JPushManager.getVersionName(context);
		if (StringUtil.isEmpty(packageVersionName)) {
			versionCode = "";
		} else {
			// 转换版本号10进制值，如1.0.1，转成16进制01010001
			String[] split = packageVersionName.split("\\.");
			byte[] versionByte = new byte[4];
			try {
				byte b0 = (byte) Integer.parseInt(split[0]);
				byte b1 = (byte) Integer.parseInt(split[1]);
				byte b2 = (byte) Integer.parseInt(split[2]);
				versionByte[0] = 1;
				versionByte[1] = b0;
				versionByte[2] = b1;
				versionByte[3] = b2;
				versionCode = toHex(versionByte);
			} catch (Exception e) {
				versionCode = "";
			}
		}
		return versionCode;
	}
	
	/**
	 * 返回功能标志码，以8位16进制字符串表示（不足左补0）
	 */
	public static String getFeatureCode() {
		String featureCode32 = "";
		int flag1 = 0x1;

		featureCode32 = Integer.toHexString(flag1);
		StringBuilder stringBuilder = new StringBuilder("");
		// Flag 0x1 gives "1", so seven zeros are prepended, giving "00000001".
		int n = 8 - featureCode32.length();
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				stringBuilder.append(0);
			}
		}
		stringBuilder.append(featureCode32);
		return stringBuilder.toString();
	}
	public static String toHex(byte[] versionByte) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (versionByte == null || versionByte.length <= 0) {
			return "";
		}
		for (int i = 0; i < versionByte.length; i++) {
			// The 0xFF mask maps negative bytes to 128..255, and the padding below makes every
			// byte exactly two lowercase hex digits.
			int v = versionByte[i] & 0xFF;
			String hexStr = Integer.toHexString(v);
			if (hexStr.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hexStr);
		}
		return stringBuilder.toString();
	}
}
