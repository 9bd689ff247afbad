/*
 * Serializable wrapper around a list of feed items that starts empty; getItems returns the held
 * list itself, so callers can add to it directly.
 */
package ws.cysano.im.ui.cmn.rssmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class RssFeedList implements Serializable {
    private ArrayList<RssFeed> items;

    public RssFeedList() {
        items = new ArrayList<RssFeed>();
    }

    public ArrayList<RssFeed> getItems() {
        return items;
    }

    public void setItems(ArrayList<RssFeed> items) {
        this.items = items;
    }
}
