/*
 * SAX callbacks that turn a country XML document into a list of Country objects. startElement
 * opens a Country on each country element, characters fills its fields from the text of known
 * child elements, and endElement appends it to the list. The list is created only when parsing
 * starts, so getCountryList returns null before then.
 */
package ws.cysano.im.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import ws.cysano.im.model.chat.Country;

public class CountryXmlHandler extends DefaultHandler {
    private List<Country> countryList = null;
    private Country currentCountry;
    private String currentElement = null;

    public List<Country> getCountryList() {
        return countryList;
    }

    @Override
    public void startDocument() {
        countryList = new ArrayList<Country>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName.equals("country")) {
            currentCountry = new Country();
            // A missing or non-numeric id attribute throws NumberFormatException, which aborts the
            // whole parse.
            currentCountry.countryId = Integer.parseInt(attributes.getValue("id"));
        }
        currentElement = localName;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (currentElement != null) {
            String currentValue = new String(ch, start, length);
            if (currentElement.equals("englishName")) {
                currentCountry.englishName = currentValue;
            }
            if (currentElement.equals("chineseName")) {
                currentCountry.chineseName = currentValue;
                currentCountry.sortKey = StringConvertUtil.getConvertedText(currentValue);
            }
            if (currentElement.equals("domainName")) {
                currentCountry.domainName = currentValue;
            }
            if (currentElement.equals("phoneCode")) {
                currentCountry.phoneCode = currentValue;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("country")) {
            countryList.add(currentCountry);
            currentCountry = null;
        }
        // Clearing this on every end tag keeps whitespace between tags from overwriting the last
        // field that was filled.
        currentElement = null;
    }
}
