/*
 * Builds the JSON filter setting for one private phone number. It holds fixed do-not-disturb and
 * blocking fields, the black list as encrypted numbers, and the white list as encrypted numbers,
 * each paired with a call handle. buildFilterJson is the only public entry. Its two white-list
 * flags come from a WhiteListConfig that getSettingFor either takes from the cached settings map
 * or loads from preferences, depending on the operation code. Every number passes through
 * encryptNumber, so the client's temporary key must be obtainable while building.
 */
package ws.cysano.im.model.virtual_number.filter;

import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.util.Logger;

/**
 * filter setting - json builder
 *
 */
public class FilterSettingBuilder {

    public String buildFilterJson(PhoneBean phoneBean, ArrayList<BlackWhiteListRecord> whiteList, ArrayList<BlackWhiteListRecord> blackList, int operation) {

        // Any null input yields an empty string rather than JSON, so callers must treat "" as no
        // setting.
        if (phoneBean == null || whiteList == null || blackList == null) {
            return "";
        }

        String jsonStr = "";
        String phoneNumber = phoneBean.phoneNumber;
        JSONObject json = new JSONObject();

        try {
            json.put("useNoDisturb", 0);
            json.put("noDisturbTimeFrom", "");
            json.put("noDisturbTimeEnd", "");
            json.put("noDisturbHandle", 0);
            json.put("useBlock", 1);
            json.put("callBlockSetting", 4);
            json.put("callBlockHandle", 3);
            json.put("blockNumberList", toNumberArray(blackList));
            json.put("useWhiteList", useWhiteListFlag(operation,phoneNumber));
            json.put("whiteSetting", whiteSettingFlag(operation,phoneNumber));
            json.put("whiteDafaultHandle", 16);
            json.put("whiteBlockHandle", blockHandleFor(phoneBean.visibility));
            json.put("whiteNumberList", toCallHandleArray(whiteList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("FilterSetting", "jsonObject.toString() = " + json.toString());
        jsonStr = json.toString();

        return jsonStr;
    }

    // operation 8 takes the cached setting, any other loads it from preferences
    private  WhiteListConfig getSettingFor(int operation, String phoneNumber) {
        // Both flag methods call this separately, so outside operation 8 the preferences are read
        // twice per build; with operation 8 the map must already hold an entry for the number.
        if (8 == operation) {
            return AppDataManager.peekInstance().getVirtualNumberManager().getSettingsMap().get(phoneNumber);
		}

        Context context = AppDataManager.peekInstance().getContext();
        return new WhiteListConfig(context,phoneNumber);
	}

    private int useWhiteListFlag(int operation, String phoneNumber) {
		WhiteListConfig setting = getSettingFor(operation,phoneNumber);
		// The result is 1 only when everyone is not allowed and specified numbers are:
		// everyone=false, specified=true gives 1; everyone=true gives 0 whatever specified is;
		// both false gives 0.
		if (!setting.getEveryoneAllowed() && ! setting.getSpecifiedAllowed()) {
			return 0;
		}
		if (setting.getEveryoneAllowed()) {
			return 0;
		}
		return 1;
    }

	/**
	 * Visibility 0 maps to 32; every other value maps to 64.
	 */
	private int blockHandleFor(int visibility) {
		if (0 == visibility) {
			return 32;
		}
		return 64;
	}

    private int whiteSettingFlag(int operation, String phoneNumber) {
        WhiteListConfig s = getSettingFor(operation,phoneNumber);
        // Yields 1 or 4. Everyone allowed gives 1; otherwise specified allowed gives 0|0x04 = 4,
        // and both false leaves 0, which is replaced by 1.
        int val = 1;
        if (s.getEveryoneAllowed()) {
            val = 1;
        } else {
            val = 0;
            if (s.getSpecifiedAllowed()) {
                val |= 0x04;
            }
            if (val == 0) {
                val = 1;
            }
        }
        return val;
    }

    private JSONArray toNumberArray(ArrayList<BlackWhiteListRecord> list) {
        JSONArray phoneNumberArray = new JSONArray();
        for (BlackWhiteListRecord pn : list) {
            phoneNumberArray.put(encryptNumber(pn.getSpecifyPhoneNumber()));
            // For country code 86 the same number is added a second time without its first two
            // characters: a record built by VirtualNumberBuilder as "8613800000000" yields both it
            // and "13800000000", each encrypted.
            if ("86".equals(pn.getSpecifyCountryCode())) {
                phoneNumberArray.put(encryptNumber(pn.getSpecifyPhoneNumber().substring(2)));
            }
        }
        return phoneNumberArray;
    }

    private JSONArray toCallHandleArray(ArrayList<BlackWhiteListRecord> list) throws JSONException{
        JSONArray phoneNumberArray = new JSONArray();
        // Each white-list entry becomes an object with callHandle 16 and the encrypted number;
        // code-86 entries get a second object for the number minus its first two characters, as in
        // toNumberArray.
        for (BlackWhiteListRecord pn : list) {
            JSONObject phoneNumberJson = new JSONObject();
            phoneNumberJson.put("callHandle", 16);
            phoneNumberJson.put("number", encryptNumber(pn.getSpecifyPhoneNumber()));
            phoneNumberArray.put(phoneNumberJson);
            if ("86".equals(pn.getSpecifyCountryCode())) {
                // for mainland number
                phoneNumberJson = new JSONObject();
                phoneNumberJson.put("callHandle", 16);
                phoneNumberJson.put("number", encryptNumber(pn.getSpecifyPhoneNumber().substring(2)));
                phoneNumberArray.put(phoneNumberJson);
            }
        }
        return phoneNumberArray;
    }

    private String encryptNumber(String number) {
        String phoneNumber = "";

        // A new cipher is made per number and the key is fetched from the client each time; the
        // number's bytes use the platform default charset.
        AesCipher aesCipher = new AesCipher();
        byte[] disturbSetting = Jucore.getInstance().getClientInstance().GetTmpKey(1);

        byte[] phoneNumberArr = aesCipher.encrypt(number.getBytes(), disturbSetting);

        // If encryption returns null the number becomes an empty string, which still goes into the
        // list.
        if (phoneNumberArr!= null) {
            // URL-safe, no-wrap Base64 keeps the ciphertext on one line with no characters needing
            // escapes.
            phoneNumber =  Base64.encodeToString(phoneNumberArr, Base64.NO_WRAP | Base64.URL_SAFE);
        }

        return phoneNumber;
    }
}
