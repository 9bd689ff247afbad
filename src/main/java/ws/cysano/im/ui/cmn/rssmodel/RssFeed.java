/*
 * Serializable holder for one feed item: title, link, description, publication date, country code,
 * tags and a read flag, each set and read through plain accessors.
 */
package ws.cysano.im.ui.cmn.rssmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class RssFeed implements Serializable {
    private String title;
    private String url;// link
    private String description;
    private String pubDate;
    private String countryCode;
    private ArrayList<String> tags;
    /**
     * Items start unread until setRead(true) is called.
     */
    private boolean read = false;
    private boolean favorite = false;

    public RssFeed() {
        // Tags start as an empty list, so the field is non-null until setTags replaces it.
        tags = new ArrayList<String>();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return this.pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in this feed.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
