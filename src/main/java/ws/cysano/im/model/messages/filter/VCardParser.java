package ws.cysano.im.model.messages.filter;

import ws.cysano.im.util.StringUtil;

/**
 * Turns a picked location ("latitude,longitude[,zoom]", as the map screen returns it) into the
 * text that goes out as an SMS of a private-number chat: a map link to the point. Anything that
 * is not such a position gives "".
 */
public class VCardParser {

    public static String parse(String position) {
        if (StringUtil.isEmpty(position)) {
            return "";
        }
        String[] parts = position.split(",");
        if (parts.length < 2) {
            return "";
        }
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return "";
            }
            return "http://maps.google.com/maps?q=" + latitude + "," + longitude;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
