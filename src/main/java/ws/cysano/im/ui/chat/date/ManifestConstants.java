/*
 * Shared ".manifest" file suffix, held in a public non-final static field.
 */
package ws.cysano.im.ui.chat.date;

public class ManifestConstants {
    public static String manifestSuffix = ".manifest";
}
