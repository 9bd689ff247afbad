package ws.cysano.im.util;

import android.os.Build;

/**
 * Converts strings with a converter chosen by the SDK level.
 *
 */
public class StringConvertUtil {
	/**
	 * 
	 * @param converted  the string to convert
	 */
	public static String getConvertedText(String converted) {

		StringBuffer sb = new StringBuffer();
		
		if (converted==null || converted=="") {
			return sb.toString().trim();
		}

		// Below API 14 the legacy converter is used. Output is trimmed either way, and null input
		// gives "".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			sb.append(LegacyTextConverter.convert(converted));
		} else {
			sb.append(TextConverter.convert(converted));
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * 
	 * @param converted  the string to convert
	 */
	public static String getAlternateText(String converted) {

		StringBuffer sb = new StringBuffer();
		
		if (converted==null || converted=="") {
			return sb.toString().trim();
		}

		// Same SDK split as getConvertedText, using the alternate conversion.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			sb.append(LegacyTextConverter.convertAlternate(converted));
		} else {
			sb.append(TextConverter.convertAlternate(converted));
		}
		
		return sb.toString().trim();
	}

}
