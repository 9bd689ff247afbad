/*
 * Empty type with no fields or methods, so its instances carry no data.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class Cookie {
}
