/*
 * Parses a country XML stream with a SAX parser driven by CountryXmlHandler and returns the
 * resulting list. The result is null when the stream is null or parsing fails.
 */
package ws.cysano.im.util;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ws.cysano.im.model.chat.Country;

public class CountryXmlParser {
    public static List<Country> parseCountryXml(InputStream inStream) {
        List<Country> countryList = null;
        // A null stream is only logged to Crashlytics, and the method then returns null.
        if (inStream == null) {
            Crashlytics.log("readXML inStream null");
        } else {
            SAXParserFactory saxParserFactory;
            SAXParser saxParser;
            try {
                saxParserFactory = SAXParserFactory.newInstance();
                // The handler matches local names, which a parser reports only with namespace
                // processing on (Android's parser has it on by default).
                saxParserFactory.setNamespaceAware(true);
                saxParser = saxParserFactory.newSAXParser();
                CountryXmlHandler coutryXmlHandler = new CountryXmlHandler();
                saxParser.parse(inStream, coutryXmlHandler);
                // Get Countrys list
                countryList = coutryXmlHandler.getCountryList();
            } catch (Exception e) {
                // Any failure, including a malformed id inside the handler, is reported to
                // Crashlytics and leaves the result null rather than returning a partial list.
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                // The stream is closed here whether or not parsing succeeded, so callers must not
                // reuse it afterwards.
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return countryList;
    }
}
