package ws.cysano.im.database3;

import java.util.Vector;

import ws.cysano.im.util.StringUtil;

/**
 * North American area codes that serve the same area (overlay codes). Where a number is searched
 * in one code of such a group, a number found in another code of the group is still in the area
 * the user asked for. UsAreaCodeDb answers the neighbouring areas; this registry answers only the
 * codes of the same area.
 */
public class SpecialAreaRegistry {
    private static SpecialAreaRegistry instance = null;

    /**
     * Each row is one area and every code that is dialled there.
     */
    private static final String[][] overlayAreas = {
            {"212", "646", "332", "917"}, // Manhattan
            {"718", "347", "929", "917"}, // New York outer boroughs
            {"213", "323"}, // Los Angeles
            {"310", "424"}, // West Los Angeles
            {"818", "747"}, // San Fernando Valley
            {"714", "657"}, // Orange County
            {"760", "442"}, // Inland southern California
            {"415", "628"}, // San Francisco
            {"408", "669"}, // San Jose
            {"510", "341"}, // Oakland
            {"916", "279"}, // Sacramento
            {"617", "857"}, // Boston
            {"508", "774"}, // Massachusetts south and west
            {"781", "339"}, // Boston suburbs
            {"978", "351"}, // Massachusetts north
            {"305", "786"}, // Miami
            {"954", "754"}, // Fort Lauderdale
            {"407", "321", "689"}, // Orlando
            {"813", "656"}, // Tampa
            {"312", "872"}, // Chicago downtown
            {"773", "872"}, // Chicago
            {"847", "224"}, // Chicago north suburbs
            {"630", "331"}, // Chicago west suburbs
            {"713", "281", "832", "346"}, // Houston
            {"214", "469", "972"}, // Dallas
            {"512", "737"}, // Austin
            {"210", "726"}, // San Antonio
            {"817", "682"}, // Fort Worth
            {"404", "678", "470"}, // Atlanta
            {"770", "678", "470"}, // Atlanta suburbs
            {"202", "771"}, // Washington DC
            {"703", "571"}, // Northern Virginia
            {"301", "240"}, // Maryland west
            {"410", "443", "667"}, // Baltimore
            {"215", "267", "445"}, // Philadelphia
            {"610", "484"}, // Philadelphia suburbs
            {"412", "878"}, // Pittsburgh
            {"201", "551"}, // New Jersey north
            {"973", "862"}, // Newark
            {"732", "848"}, // New Jersey central
            {"303", "720"}, // Denver
            {"503", "971"}, // Portland
            {"702", "725"}, // Las Vegas
            {"704", "980"}, // Charlotte
            {"919", "984"}, // Raleigh
            {"615", "629"}, // Nashville
            {"801", "385"}, // Salt Lake City
            {"203", "475"}, // Connecticut south
            {"860", "959"}, // Connecticut north
            {"416", "647", "437"}, // Toronto
            {"787", "939"}, // Puerto Rico
    };

    private SpecialAreaRegistry() {
    }

    public static synchronized SpecialAreaRegistry getInstance() {
        if (instance == null) {
            instance = new SpecialAreaRegistry();
        }
        return instance;
    }

    /**
     * Every code that shares an area with areaCode, areaCode itself included. For example "646"
     * gives ["212", "646", "332", "917"]. A code outside every group gives an empty vector.
     */
    public Vector<String> getAreaCodes(String areaCode) {
        Vector<String> result = new Vector<String>();
        if (StringUtil.isEmpty(areaCode)) {
            return result;
        }
        String code = areaCode.trim();
        for (String[] area : overlayAreas) {
            for (String member : area) {
                if (member.equals(code)) {
                    for (String c : area) {
                        if (!result.contains(c)) {
                            result.add(c);
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }
}
