/*
 * Stand-in for the pinyin library's tone type under the short name b.a.a.a.c_2 that
 * util.PrivateNumberUtils calls; hands on to pinyin4j 2.5.1 (net.sourceforge.pinyin4j, served).
 * b = no tone mark.
 */
package b.a.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public final class c_2 {

    public static final c_2 b = new c_2(HanyuPinyinToneType.WITHOUT_TONE);

    final HanyuPinyinToneType toneType;

    private c_2(HanyuPinyinToneType toneType) {
        this.toneType = toneType;
    }
}
