/*
 * Holds one country's id, names, domain, dialing code and sort key. The no-argument constructor
 * leaves every field at its default, while the code constructor fills one of two fixed entries.
 */
package ws.cysano.im.model.chat;

import java.io.Serializable;

public class Country implements Serializable {
    public int countryId;
    public String englishName;
    public String chineseName;
    public String domainName;
    public String phoneCode;
    public String sortKey;

    @Override
    public String toString() {
        return "Country [id=" + countryId + ", englishName=" + englishName
                + ", chineseName=" + chineseName + ", domainName="
                + domainName + ", phoneCode=" + phoneCode + ", sort_key="
                + sortKey + "]";
    }

    public Country() {
    }

    /**
     * Only "US" and "CN" are recognized; any other code leaves countryId at 0 and every string
     * null. equals is called on the literal, so a null code does not throw.
     */
    public Country(String countryCode) {
        if ("US".equals(countryCode)) {
            countryId = 183;
            englishName = "United States";
            chineseName = "美国";
            domainName = "US";
            phoneCode = "1";
            sortKey = "MEI GUO";

        } else if ("CN".equals(countryCode)) {
            countryId = 37;
            englishName = "China";
            chineseName = "中国";
            domainName = "CN";
            phoneCode = "86";
            sortKey = "ZHONG GUO";
        }
    }
}
