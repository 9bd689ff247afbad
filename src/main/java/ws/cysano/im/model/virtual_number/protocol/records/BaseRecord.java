/*
 * Base class holding the count, kind, flags and startTime fields that several records share.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class BaseRecord {
    public int count;
    public byte kind;
    public short flags;
    public long startTime;
}
