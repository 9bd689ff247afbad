/*
 * Holder with public fields for a GeoPoint location plus version, channel, url and name strings.
 */
package ws.cysano.im.model.update;

import ws.cysano.im.model.geo.GeoPoint;

public class UpdateEntry {
	public GeoPoint location;
	public String version;
	public String channel;
	public String url;
	public String name;
}
