/*
 * Stand-in for the pinyin library's helper under the short name b.a.a.a_2 that
 * util.PrivateNumberUtils calls; hands on to pinyin4j 2.5.1 (net.sourceforge.pinyin4j, served):
 * a(char, format) gives the pinyin readings of one character (null for a character without one).
 */
package b.a.a;

import b.a.a.a.b_2;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class a_2 {

    private a_2() {
    }

    public static String[] a(char ch, b_2 format) throws BadHanyuPinyinOutputFormatCombination {
        return PinyinHelper.toHanyuPinyinStringArray(ch, format.toPinyin4j());
    }
}
