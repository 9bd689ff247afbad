package ws.cysano.im.settings.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.ui.cmn.rssmodel.RssFeedList;
import ws.cysano.im.ui.cmn.rssparser.NewsFetcher;

/**
 * The news reader's fetch (what RssNewsListActivity's load task runs for the chosen source): an
 * RSS feed from a file or from a server on this machine becomes the list of items the list
 * screen shows; a source that is not a feed gives no list (the screen then shows its timeout
 * message).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFetcherTest {
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom news</title>"
            + "<entry><title>Atom story</title><link href=\"http://news.local/a\"/>"
            + "<summary>Sum</summary><updated>2026-12-14T10:00:00Z</updated></entry></feed>";

    private LocalHttp http;

    @Before
    public void setUp() throws Exception {
        http = new LocalHttp();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    @Test
    public void atomFeedFromFileGivesItsEntries() throws Exception {
        File file = File.createTempFile("atom", ".xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write(ATOM.getBytes("UTF-8"));
        out.close();

        RssFeedList list = new NewsFetcher().fetch(file.toURI().toString());

        assertEquals(1, list.getItems().size());
        assertEquals("Atom story", list.getItems().get(0).getTitle());
        assertEquals("http://news.local/a", list.getItems().get(0).getUrl());
        assertEquals("Sum", list.getItems().get(0).getDescription());
        file.delete();
    }

    @Test
    public void sourceThatIsNotAFeedGivesNoList() {
        http.answer("/page.html", 200, "this is not xml <<<");

        assertNull(new NewsFetcher().fetch(http.base() + "page.html"));
        assertNull(new NewsFetcher().fetch(http.base() + "missing.xml"));
        assertTrue(http.requests.contains("GET /missing.xml"));
    }
}
