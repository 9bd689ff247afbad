/*
 * Holds a latitude/longitude pair, built from two numbers or parsed from text, and prints itself
 * back in the same "(lat,lon)" form.
 */
package ws.cysano.im.model.geo;

import ws.cysano.im.util.StringUtil;

public class GeoPoint {
	private double latitude;
	private double longitude;

	// parses text of the form "(latitude,longitude)"
	public GeoPoint(String geoString) {
		// Text rejected by StringUtil.isRangeText gives (0,0); otherwise "(12.5,-3.25)" splits
		// into "(12.5" and "-3.25)", and the outer parentheses are cut off before parsing.
		if (StringUtil.isRangeText(geoString)) {
			String[] points = geoString.split(",");
			latitude = Double.valueOf(points[0].substring(1));
			longitude = Double.valueOf(points[1].substring(0, points[1].length() - 1));
		} else {
			latitude = 0;
			longitude = 0;
		}
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public GeoPoint() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "(" + latitude + "," + longitude + ")";
	}

}
