/*
 * Stand-in for the pinyin library's case type under the short name b.a.a.a.a_2 that
 * util.PrivateNumberUtils calls; hands on to pinyin4j 2.5.1 (net.sourceforge.pinyin4j, served).
 * b = lower case.
 */
package b.a.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;

public final class a_2 {

    public static final a_2 b = new a_2(HanyuPinyinCaseType.LOWERCASE);

    final HanyuPinyinCaseType caseType;

    private a_2(HanyuPinyinCaseType caseType) {
        this.caseType = caseType;
    }
}
