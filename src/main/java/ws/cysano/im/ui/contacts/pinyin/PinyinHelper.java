package ws.cysano.im.ui.contacts.pinyin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ws.cysano.im.model.contact.Contact;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Pinyin helpers for the contact lists: the index letter of a sort key, matching a typed key
 * against the pinyin of a contact name, filtering contact lists, and the tip texts with an icon.
 */
public class PinyinHelper {
	private static final String TAG = "PinyinHelper";
	private static final Pattern LETTER = Pattern.compile("^[A-Za-z]$");
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	private static volatile boolean indexLoaded = false;

	/**
	 * Pinyin applies when the context's language is Chinese.
	 */
	public static boolean isPinyinAvailable(Context context) {
		if (context == null) {
			return false;
		}
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && "zh".equals(locale.getLanguage());
	}

	/**
	 * Loads the pinyin table in the background when pinyin applies, so the first search does
	 * not wait for it. Later calls do nothing.
	 */
	public static void loadPinyinIndex(Context context) {
		if (indexLoaded || !isPinyinAvailable(context)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				toPinyin("\u4e2d");
				indexLoaded = true;
				Logger.log(TAG, "pinyin index loaded");
			}
		}.start();
	}

	/**
	 * Returns the upper-cased first letter of the key, the pinyin initial for a leading Chinese
	 * character, or "#" for null, blank or other input. For example, " bob" gives "B" and "3d"
	 * gives "#".
	 */
	public static String getAlpha(String sortKey) {
		if (sortKey == null || sortKey.trim().length() == 0) {
			return "#";
		}
		char first = sortKey.trim().charAt(0);
		if (StringUtil.isChinese(first)) {
			String py = pinyinOf(first);
			if (py != null && py.length() > 0) {
				first = py.charAt(0);
			}
		}
		if (LETTER.matcher(String.valueOf(first)).matches()) {
			return String.valueOf(first).toUpperCase();
		}
		return "#";
	}

	/**
	 * True when the upper-cased key is part of the full pinyin of the contact's name or of its
	 * initials. "ZS" and "ZHANGS" both match a name written as zhang san in Chinese.
	 */
	public static boolean matchesPinyin(Contact contact, String key) {
		if (contact == null || StringUtil.isEmpty(key) || StringUtil.isEmpty(contact.displayName)) {
			return false;
		}
		String upperKey = key.toUpperCase();
		StringBuilder full = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		String name = contact.displayName;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (StringUtil.isChinese(c)) {
				String py = pinyinOf(c);
				if (py != null && py.length() > 0) {
					full.append(py);
					initials.append(py.charAt(0));
				}
			} else if (Character.isLetterOrDigit(c)) {
				full.append(Character.toUpperCase(c));
				if (i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1))) {
					initials.append(Character.toUpperCase(c));
				}
			}
		}
		return full.indexOf(upperKey) >= 0 || initials.indexOf(upperKey) >= 0;
	}

	/**
	 * Appends to result each contact of source whose name, sort key, sort key initials or name
	 * pinyin holds the query. result is not cleared first.
	 */
	public static <T extends Contact> void filterContacts(List<T> result, String query, List<? extends T> source) {
		if (result == null || source == null || StringUtil.isEmpty(query)) {
			return;
		}
		String key = query.toUpperCase();
		for (T contact : source) {
			if (contact == null) {
				continue;
			}
			String name = contact.displayName == null ? "" : contact.displayName.toUpperCase();
			String sortKey = contact.sortKey == null ? "" : contact.sortKey.toUpperCase();
			StringBuilder initials = new StringBuilder();
			StringBuilder joined = new StringBuilder();
			for (String word : sortKey.split(" ")) {
				if (word.length() == 0) {
					continue;
				}
				initials.append(word.charAt(0));
				joined.append(word);
			}
			if (name.contains(key) || sortKey.contains(key) || initials.indexOf(key) >= 0
					|| joined.indexOf(key) >= 0 || matchesPinyin(contact, key)) {
				result.add(contact);
			}
		}
	}

	/**
	 * The tip text with the given icon in front of it, drawn at the text size of the view.
	 */
	public static CharSequence buildTipText(String text, int iconRes, Context context, TextView textView) {
		SpannableString spannable = new SpannableString("  " + text);
		ImageSpan icon = iconSpan(iconRes, context, textView);
		if (icon != null) {
			spannable.setSpan(icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Like buildTipText, with a second icon after the text that runs the given span when tapped.
	 */
	public static CharSequence buildTipWithLink(String text, int iconRes, int linkIconRes, ClickableSpan span,
			Context context, TextView textView) {
		SpannableString spannable = new SpannableString("  " + text + "  ");
		ImageSpan icon = iconSpan(iconRes, context, textView);
		if (icon != null) {
			spannable.setSpan(icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		int end = spannable.length();
		ImageSpan linkIcon = iconSpan(linkIconRes, context, textView);
		if (linkIcon != null) {
			spannable.setSpan(linkIcon, end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (span != null) {
			spannable.setSpan(span, end - 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private static ImageSpan iconSpan(int iconRes, Context context, TextView textView) {
		Drawable drawable = context.getResources().getDrawable(iconRes);
		if (drawable == null) {
			return null;
		}
		int size = (int) (textView != null ? textView.getTextSize() : 0);
		if (size <= 0) {
			size = drawable.getIntrinsicHeight();
		}
		drawable.setBounds(0, 0, size, size);
		return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
	}

	private static String pinyinOf(char c) {
		try {
			String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (readings != null && readings.length > 0) {
				return readings[0];
			}
		} catch (Exception e) {
			Logger.error(TAG, "pinyin of " + c + " failed: " + e.getMessage());
		}
		return null;
	}

	private static String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String py = pinyinOf(text.charAt(i));
			if (py != null) {
				sb.append(py);
			}
		}
		return sb.toString();
	}
}
