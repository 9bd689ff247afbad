package ws.cysano.im.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns names into sort keys: each Chinese character becomes its pinyin in capitals without
 * tones, one syllable per word ("美国" gives "MEI GUO"); other text is kept as it is, as one
 * word per run ("Bob 李" gives "Bob LI").
 */
public class TextConverter {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** The pinyin of c, or null when c is not a Chinese character. */
    private static String pinyinOf(char c) {
        if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings != null && readings.length > 0 ? readings[0] : null;
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    public static String convert(String text) {
        return convert(text, false);
    }

    /** The short form: only the first letter of each syllable ("美国" gives "MG"). */
    public static String convertAlternate(String text) {
        return convert(text, true);
    }

    private static String convert(String text, boolean initialsOnly) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean inPlainRun = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String pinyin = pinyinOf(c);
            if (pinyin != null) {
                if (initialsOnly) {
                    out.append(pinyin.charAt(0));
                } else {
                    if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                        out.append(' ');
                    }
                    out.append(pinyin).append(' ');
                }
                inPlainRun = false;
            } else {
                if (!initialsOnly && !inPlainRun && out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                out.append(c);
                inPlainRun = true;
            }
        }
        return out.toString().trim();
    }
}
