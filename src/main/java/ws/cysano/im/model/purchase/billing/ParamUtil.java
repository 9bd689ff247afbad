package ws.cysano.im.model.purchase.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParamUtil {

	public static String toSortedParams(Map<String, String> parameters) {
		StringBuffer content = new StringBuffer();
		List<String> keys = new ArrayList<String>(parameters.keySet());
		// Natural String order puts uppercase first: {userId=5, TrackCode=t} gives
		// TrackCode="t"&userId="5".
		Collections.sort(keys);
		for (int j = 0; j < keys.size(); j++) {
			String key = keys.get(j);
			// The sign entry is never part of the text it signs.
			if ("sign".equals(key))
				continue;
			String value = parameters.get(key);

			if (null != value) {
				content.append((j == 0 ? "" : "&") + key + "=\"" + value + "\"");
			} else {
				content.append((j == 0 ? "" : "&") + key + "=\"\"");
			}
		}

		return content.toString();
	}

	/**
	 * Returns the value of a parameter in a string of the form
	 * key1="value1"&key2="value2", with surrounding quotes removed.
	 * 
	 * @param str
	 * @param paramName
	 * @return the value, or null if the parameter is not present
	 */
	public static String getParamValue(String str, String paramName) {
		String value = null;

		if (paramName != null && !paramName.equals("")) {
			String tmp = paramName + "=";
			// str must not be null, and the value runs up to the next & or the end.
			int pos = str.indexOf(tmp);

			if (pos >= 0) {
				int start = pos + tmp.length();
				int end = str.indexOf("&", start);

				if (end == -1) {
					end = str.length();
				}

				value = str.substring(start, end);

				// Quotes are removed only when both ends have one, so a lone quote stays.
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
					value = value.substring(1, value.length() - 1);
				}
			}
		}

		return value;
	}
}
