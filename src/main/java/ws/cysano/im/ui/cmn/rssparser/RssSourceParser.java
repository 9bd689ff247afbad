/*
 * Reads the bundled rss XML resource with a pull parser and returns, in document order, the
 * sources whose countryCode attribute matches the argument.
 */
package ws.cysano.im.ui.cmn.rssparser;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.privatecall.R;

public class RssSourceParser {

    public static List<RssSource> loadRssSourcesByCountry(Context context,
            String countryCode) {
        List<RssSource> rssSource = new ArrayList<RssSource>();
        Resources res = context.getResources();
        XmlResourceParser xml = res.getXml(R.xml.rss);

        // A parse or read error ends the loop early, and the sources gathered before it are still
        // returned.
        try {
            int type = xml.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String node = xml.getName();
                    // Any start tag whose name ends in "rss" counts as a source entry; other tags
                    // are passed over.
                    if (node.endsWith("rss")) {
                        RssSource rssSour = new RssSource();

                        rssSour.name = xml.getAttributeValue(null, "name");
                        rssSour.url = xml.getAttributeValue(null, "url");
                        rssSour.countryCode = xml.getAttributeValue(null,
                                "countryCode");
                        rssSour.systemProvided = "1";

                        // Sources from other countries are built but dropped; no match gives an
                        // empty list.
                        if (rssSour.countryCode.equals(countryCode)) {
                            rssSource.add(rssSour);
                        }

                    }
                }
                type = xml.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The parser is closed after the loop, whether or not an error occurred.
        xml.close();
        return rssSource;
    }
}
