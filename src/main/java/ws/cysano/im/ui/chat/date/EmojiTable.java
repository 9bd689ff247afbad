package ws.cysano.im.ui.chat.date;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含emoji字符与转码文本的转换
 */
public class EmojiTable {
	/**
	 * emoji 序列，存在数组中，顺序不能更改，因为emojiToEscape和escapeToEmoji转码时需要
	 */
	public static String[] hexEmojiSequences = new String[]{
			"0xF0 0x9F 0x98 0x84", "0xF0 0x9F 0x98 0x8A",
			"0xF0 0x9F 0x98 0x83", "0xE2 0x98 0xBA",
			"0xF0 0x9F 0x98 0x89", "0xF0 0x9F 0x98 0x8D",
			"0xF0 0x9F 0x98 0x98", "0xF0 0x9F 0x98 0x9A",
			"0xF0 0x9F 0x98 0xB3", "0xF0 0x9F 0x98 0x8C",
			"0xF0 0x9F 0x98 0x81", "0xF0 0x9F 0x98 0x9C",
			"0xF0 0x9F 0x98 0x9D", "0xF0 0x9F 0x98 0x92",
			"0xF0 0x9F 0x98 0x8F", "0xF0 0x9F 0x98 0x93",
			"0xF0 0x9F 0x98 0x94", "0xF0 0x9F 0x98 0x9E",
			"0xF0 0x9F 0x98 0x96", "0xF0 0x9F 0x98 0xA5",
			"0xF0 0x9F 0x98 0xB0", "0xF0 0x9F 0x98 0xAD",
			"0xF0 0x9F 0x98 0xA1", "0xF0 0x9F 0x92 0xA9",
			"0xF0 0x9F 0x91 0x80", "0xF0 0x9F 0x91 0x8D",
			"0xF0 0x9F 0x91 0x8E", "0xF0 0x9F 0x91 0x84",
			"0xE2 0x9D 0xA4", "0xF0 0x9F 0x92 0x94",
			"0xF0 0x9F 0x92 0x8D", "0xF0 0x9F 0x90 0xB7",
			"0xF0 0x9F 0x90 0xB3", "0xF0 0x9F 0x92 0x90",
			"0xF0 0x9F 0x8D 0x80", "0xF0 0x9F 0x8C 0xBB",
			"0xE2 0x98 0x80", "0xF0 0x9F 0x8C 0x99",
			"0xE2 0x98 0x94", "0xE2 0x9B 0x84",
			"0xE2 0x98 0x95", "0xF0 0x9F 0x8D 0xA7",
			"0xF0 0x9F 0x8D 0x94", "0xF0 0x9F 0x8D 0x9C",
			"0xF0 0x9F 0x8E 0x82", "0xF0 0x9F 0x8D 0xB0",
			"0xF0 0x9F 0x8D 0xBA", "0xF0 0x9F 0x8D 0x8E",
			"0xF0 0x9F 0x8D 0x89", "0xF0 0x9F 0x92 0x8A",
			"0xF0 0x9F 0x8E 0xA4", "0xF0 0x9F 0x8E 0x83",
			"0xF0 0x9F 0x91 0xBB", "0xF0 0x9F 0x8E 0x85",
			"0xF0 0x9F 0x92 0x98", "0xE2 0x9C 0x88", "0xF0 0x9F 0x9A 0x99"};
	/**
	 * emoji array
	 */
	public static String[] emojiStrings;
	/**
	 * unicode escape strings
	 */
	public static String[] unicodeEscapes = new String[] 
					{"\\ue415", "\\ue056", "\\ue057", "\\ue414", "\\ue405", 
					"\\ue106", "\\ue418", "\\ue417", "\\ue40d", "\\ue40a",
					"\\ue404", "\\ue105", "\\ue409", "\\ue40e", "\\ue402",
					"\\ue108", "\\ue403", "\\ue058", "\\ue407", "\\ue401",
					"\\ue40f", "\\ue411", "\\ue416", "\\ue05a", "\\ue419",
					"\\ue00e", "\\ue421", "\\ue41c", "\\ue022", "\\ue023",
					"\\ue034", "\\ue10b", "\\ue054", "\\ue306", "\\ue110",
					"\\ue305", "\\ue04a", "\\ue04c", "\\ue04b", "\\ue048",
					"\\ue045", "\\ue43f", "\\ue120", "\\ue340", "\\ue34b",
					"\\ue046", "\\ue047", "\\ue345", "\\ue348", "\\ue30f",
					"\\ue03c", "\\ue445", "\\ue11b", "\\ue448", "\\ue329",
					"\\ue01d", "\\ue42e"};
	
	static {
		// If any entry fails to decode, keysList stays null and emojiStrings is set to null. A
		// partial array is never published.
		String[] keysList = null;
		try {
			/**
			 * 把emoji string 组保存在数组中
			 */
			List<String> keys = new ArrayList<String>();
			for (String seq : hexEmojiSequences) {
				keys.add(decodeHexToUtf8(seq));
			}
			keysList = keys.toArray(new String[0]);
		} catch (Exception e) {
			
		}
		emojiStrings = keysList;
	}
	/**
	 * 将emoji序列化码转化为真正的emoji string ;
	 * 如0xF0 0x9F 0x98 0x83 转码后为 "U+1F603"
	 * @param str
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String decodeHexToUtf8(String str) throws UnsupportedEncodingException {
		// A sequence of three tokens becomes a three-byte array, which is then decoded as UTF-8.
		byte []textByteArry = hexSeqToBytes(str);
		return new String(textByteArry, "UTF-8");
	}
	
	private static byte[] hexSeqToBytes(String str) {
		String []hexArray = str.split(" ");
		byte []byteArray = new byte[hexArray.length];
		String tmp = null;
		byte []tmpByte = null;
		for (int i = 0 ; i < hexArray.length; i++) {
			// substring(2) removes the "0x" prefix. Each token is expected to hold two hex digits,
			// so only the first byte of the result is used.
			tmp = hexArray[i].substring(2);
			tmpByte = hexToBytes(tmp);
			byteArray[i] = tmpByte[0];
		}
		return byteArray;
	}
	
	private static byte[] hexToBytes(String str) {
		// Characters are read in pairs, and an odd trailing character is ignored.
		int len = str.length()/2;
		byte []retAry = new byte[len];
		char []charArray = str.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i*2;
			// The first digit forms the high four bits and the second the low four, so "9F" gives
			// (9 << 4) | 15 = 0x9F.
			retAry[i] = (byte) ((hexDigitValue(charArray[pos]) << 4) | hexDigitValue(charArray[pos+1]));
		}
		
		return retAry;
	}
	private static byte hexDigitValue(char ch) {
		// The digit's value is its position in the uppercase digit string, so 'B' gives 11.
		return (byte) "0123456789ABCDEF".indexOf(ch);
	}
	
	/**
	 * 将转码后的文本替换为真正的emoji
	 * @param str
	 * @return
	 */
	public static String escapeToEmoji(String str) {
		// Escape text is replaced with the decoded characters.
		return StringReplacer.replaceEach(str, unicodeEscapes, emojiStrings);
	}
	
	/**
	 * 将真正的emoji替换为转码后的文本
	 * @param str
	 * @return
	 */
	public static String emojiToEscape(String str) {
		// The reverse of escapeToEmoji: decoded characters are replaced with their escape text.
		return StringReplacer.replaceEach(str, emojiStrings, unicodeEscapes);
	}
}
