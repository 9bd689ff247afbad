/*
 * Data holder for a package id and its time span, plus BaseRecord fields.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class PackageRecord extends BaseRecord {
    public int count4;
    public long startTime7;
    public long packageId;
    public int kind8;
    public long endTime;
}
