/*
 * Stand-in for the pinyin library's output format under the short name b.a.a.a.b_2 that
 * util.PrivateNumberUtils calls; hands on to pinyin4j 2.5.1 (net.sourceforge.pinyin4j, served):
 * a(a_2) sets the case type, a(c_2) the tone type.
 */
package b.a.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

public final class b_2 {

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public void a(a_2 caseType) {
        format.setCaseType(caseType.caseType);
    }

    public void a(c_2 toneType) {
        format.setToneType(toneType.toneType);
    }

    public HanyuPinyinOutputFormat toPinyin4j() {
        return format;
    }
}
