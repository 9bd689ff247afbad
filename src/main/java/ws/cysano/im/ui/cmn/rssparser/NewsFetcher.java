package ws.cysano.im.ui.cmn.rssparser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ws.cysano.im.ui.cmn.rssmodel.RssFeed;
import ws.cysano.im.ui.cmn.rssmodel.RssFeedList;
import ws.cysano.im.util.Logger;

/**
 * Loads one news source and reads its items: RSS 2.0 &lt;item&gt; and Atom &lt;entry&gt; elements,
 * each with its title, link, description (or summary) and publication date.
 */
public class NewsFetcher {
    private static final String TAG = "NewsFetcher";
    private static final int TIMEOUT = 15000;

    /**
     * The items of the feed at url (http or file address). Gives null when the feed can't be
     * loaded or isn't XML.
     */
    public RssFeedList fetch(String url) {
        InputStream in = null;
        try {
            URLConnection conn = new URL(url.trim()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            in = conn.getInputStream();
            return parse(in);
        } catch (IOException e) {
            Logger.error(TAG, "fetch " + url + " : " + e.getMessage());
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "parse " + url + " : " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private RssFeedList parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        ArrayList<RssFeed> items = new ArrayList<RssFeed>();
        RssFeed current = null;
        ArrayList<String> tags = null;
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item") || name.equals("entry")) {
                    current = new RssFeed();
                    tags = new ArrayList<String>();
                } else if (current != null) {
                    if (name.equals("title")) {
                        current.setTitle(parser.nextText().trim());
                    } else if (name.equals("link")) {
                        // Atom puts the address in the href attribute.
                        String href = parser.getAttributeValue(null, "href");
                        String rel = parser.getAttributeValue(null, "rel");
                        String text = parser.nextText().trim();
                        if (rel == null || rel.equals("alternate")) {
                            current.setUrl(href != null ? href : text);
                        }
                    } else if (name.equals("description") || name.equals("summary")
                            || (name.equals("content") && current.getDescription() == null)) {
                        current.setDescription(parser.nextText().trim());
                    } else if (name.equals("pubDate") || name.equals("published")
                            || (name.equals("updated") && current.getPubDate() == null)) {
                        current.setPubDate(parser.nextText().trim());
                    } else if (name.equals("category")) {
                        String term = parser.getAttributeValue(null, "term");
                        tags.add(term != null ? term : parser.nextText().trim());
                    }
                }
            } else if (type == XmlPullParser.END_TAG && current != null) {
                String name = parser.getName();
                if (name.equals("item") || name.equals("entry")) {
                    current.setTags(tags);
                    items.add(current);
                    current = null;
                }
            }
            type = parser.next();
        }

        RssFeedList list = new RssFeedList();
        list.setItems(items);
        return list;
    }
}
