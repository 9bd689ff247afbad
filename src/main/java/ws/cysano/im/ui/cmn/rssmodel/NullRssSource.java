package ws.cysano.im.ui.cmn.rssmodel;

/**
 * Null object for {@link RssSource}.
 */
public class NullRssSource extends RssSource {

    /**
     * The prefix marks the null object in the printed text.
     */
    @Override
    public String toString() {
        return "NullRssSource " + super.toString();
    }

}
