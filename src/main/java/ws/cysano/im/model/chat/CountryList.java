package ws.cysano.im.model.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.util.CountryXmlParser;
import ws.cysano.privatecall.R;

/**
 * getCountry reads countryMap and getIdByName walks this list's own elements; both are filled
 * from the country_code raw resource.
 */
public class CountryList extends ArrayList<Country> {
    private Context context;
    private HashMap<Integer, Country> countryMap;

    public CountryList(Context context) {
        this.context = context;
        this.countryMap = new HashMap<Integer, Country>();
        loadCountries();
    }

    public void loadCountries() {
        List<Country> countryList = CountryXmlParser
                .parseCountryXml(context.getResources().openRawResource(R.raw.country_code));
        // A null or empty parse result leaves the map empty, so getCountry returns null for every
        // id.
        if (null != countryList && countryList.size() > 0) {
            for (Country country : countryList) {
                // A later entry with the same id replaces the earlier one in the map.
                countryMap.put(country.countryId, country);
                add(country);
            }
        }
    }

    public Country getCountry(int id) {
        return countryMap.get(id);
    }

    /**
     * Returns 0 when no element matches either name. A null name throws once any element is
     * compared.
     */
    public int getIdByName(String countryNameStr) {
        int result = 0;
        for (Country country : this) {
            if (countryNameStr.equals(country.chineseName)
                    || countryNameStr.equals(country.englishName)) {
                return country.countryId;
            }
        }
        return result;
    }
}
