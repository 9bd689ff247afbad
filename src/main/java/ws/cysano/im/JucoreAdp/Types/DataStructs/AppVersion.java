/*
 * Three-part version number held as separate major, middle and minor integers.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class AppVersion {
    public int majorVer;
    public int middleVer;
    public int minorVer;
}
