/*
 * Maps an 800x480 landscape design onto the real screen and estimates how many lines a chat
 * message wraps into. initScreenScale must run before scale, the offsets or emojiSize are read,
 * because they stay 0 until then. countTextLines measures each character with the given Paint,
 * counts escape-coded smileys as one fixed-width item and moves an ASCII word that would overflow
 * onto the next line whole.
 */
package ws.cysano.im.ui.chat.date;

import android.app.Activity;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenScale {
	public static float scale;
	public static float offsetX;
	public static float offsetY;
	public static int emojiSize;
	public static int designWidth = 800;
	public static int designHeight = 480;
	
	public static int scaleWidth(float dw, int w0) {
		// dw is the real dimension and w0 a design-space value, so scaleWidth(1920, 100) gives
		// round(1920/800*100) = 240.
		return Math.round(dw / designWidth * w0);
	}
	
	public static int scaleHeight(float dh, int h0) {
		return Math.round(dh / designHeight * h0);
	}

	public static void initScreenScale(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int heightPixels,widthPixels;
		// The shorter screen side is always treated as the 480 side and the longer as the 800
		// side, whatever the orientation.
		if(metrics.heightPixels<metrics.widthPixels){
			heightPixels=metrics.heightPixels;
			widthPixels=metrics.widthPixels;
		}else {
			heightPixels=metrics.widthPixels;
			widthPixels=metrics.heightPixels;
		}
		
		float scaleX = (float)heightPixels / 480.0F;
		float scaleY = (float)widthPixels / 800.0F;

		// The smaller factor fits the whole design on screen, and the leftover space on the other
		// axis is split evenly. Example: 1080x1920 gives 2.25 and 2.4, so scale is 2.25, offsetX
		// 0, offsetY round((1920-1800)/2) = 60 and emojiSize 47. Equal factors leave both offsets
		// untouched.
		scale = Math.min(scaleX, scaleY);
		if (scaleX != scaleY) {
			if (scale == scaleX) {
				offsetX = 0;
				offsetY = Math.round((widthPixels - scale * 800.0F) / 2);
			}
			else {
				offsetX = Math.round((heightPixels - scale * 480.0F) / 2);
				offsetY = 0;
			}
		}
		
		emojiSize = Math.round(21*scale);
	}

	public static int countTextLines(String chatText, float emojiWidth, Paint paint, int textWidth) {
		// Starts at 1, so an empty string counts as one line, and a null string throws on
		// toCharArray.
		int lineCount = 1;
		char[] chars = chatText.toCharArray();
		float lineWidth = 0;
		StringBuffer sb = new StringBuffer();
		int wordEnd = 0;
		int i = 0;
		while(i < chars.length) {
			sb.append(chars[i]);
			// an English word that does not fit is moved to the next line as a whole
			if(isAsciiLetter(chars[i]) && (i > wordEnd || i == 0)) {
				// This lookahead runs only at a word's first letter, because wordEnd is then moved
				// past the word. If the word plus the current line leaves less than one letter's
				// width, the count rises (except at index 0) and lineWidth restarts at 0.
				float letterWidth = paint.measureText(chars, i, 1);
				float width = 0;
				int lastLetter = wordEnd;
				wordEnd = i + 1;
				while(true) {
					if(wordEnd >= chars.length) {
						wordEnd = lastLetter;
						break;
					}
					char c = chars[wordEnd];
					boolean special = isSpaceOrPunctuation(c);//space or punctuation
					if(special || !isAsciiLetter(c)) break;
					width += paint.measureText(chars, wordEnd, 1);
					if(textWidth-(width + letterWidth + lineWidth) < letterWidth) {
						sb.append('\n');
						if(i != 0) lineCount++;
						int end = wordEnd;
						wordEnd++;
						while(true) {
							if(wordEnd >= chars.length) {
								wordEnd = end;
								break;
							}
							special = isSpaceOrPunctuation(chars[wordEnd]);
							if(special || !isAsciiLetter(chars[wordEnd])) break;
							if(wordEnd == chars.length - 1){
								end = chars.length;
							}
							wordEnd++;
						}
						lineWidth = 0;
						break;
					}
					lastLetter = wordEnd;
					wordEnd++;
				}
			}
			
			boolean isEmoji = false;
			// A backslash followed by five characters that match an entry in
			// SmileyManager.faceCodesPlain counts as one emojiWidth item and skips all six
			// characters.
			if(chars[i] == '\\' && i+5 < chars.length) {
				StringBuffer emojiStr = new StringBuffer();
				for(int j = 1; j < 6; j++) {
					emojiStr.append(chars[i+j]);
				}
				String result = emojiStr.toString();
				for(String s : SmileyManager.faceCodesPlain) {
					if(s.equals(result)) {
						isEmoji = true;
						break;
					}
				}
			}
			float width = 0;
			if(isEmoji ) {
				width = emojiWidth;
			} else {
				width = paint.measureText(chars, i, 1);
			}
			
			if(chars[i] == '\n') {
				lineCount++;
				lineWidth = 0;
				i++;
				continue;
			} else {
				// A character that no longer fits starts a new line and its width is counted on
				// that line.
				if(textWidth - lineWidth < width) {
					lineCount++;
					lineWidth = 0;
				}
			}

			i += isEmoji ? 6 : 1;
			lineWidth += width;
		}

		return lineCount;
	}

	public static boolean isAsciiLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	public static boolean isSpaceOrPunctuation(char c) {
		boolean isSF = false;
		// Only space, period, comma, exclamation mark and colon count here. Other punctuation and
		// digits end a word through the non-letter check instead.
		switch(c) {
		case ' ':
		case '.':
		case ',':
		case '!':
		case ':':
			isSF = true;
			break;
		default:
			isSF = false;
		}

		return isSF;
	}
}
