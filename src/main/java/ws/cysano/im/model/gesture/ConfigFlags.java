/*
 * Holds one public boolean flag, enabled, which defaults to false.
 */
package ws.cysano.im.model.gesture;

public class ConfigFlags {

	public boolean enabled;

}
