/*
 * Holds a maximum and a minimum value; nothing checks their order.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class RangeRecord {
    public long maxValue;
    public long minValue;
}
