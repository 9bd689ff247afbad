/*
 * Describes one feed source through public string fields. systemProvided and used default to "0";
 * RssSourceParser sets systemProvided to "1" for sources read from the bundled XML.
 */
package ws.cysano.im.ui.cmn.rssmodel;

public class RssSource {

    public String name = null;
    public String url = null;
    public String systemProvided = "0";
    public String used = "0";
    public String countryCode = "1";

    @Override
    public String toString() {
        return "RssSource [name=" + name + ", url=" + url + ", systemProvide="
                + systemProvided + ", used=" + used + ", countryCode="
                + countryCode + ", toString()=" + super.toString() + "]";
    }

}
