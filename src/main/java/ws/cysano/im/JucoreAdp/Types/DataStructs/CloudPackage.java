/*
 * Plain record of one cloud package: its volume, name, product and packet IDs, and its start, end
 * and lifetime values.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class CloudPackage {
    public long volume;
    public String packetName;
    public String unifiedProductId;
    public int packetId;
    public long startTime;
    public long endTime;
    public long lifeTime;

}
