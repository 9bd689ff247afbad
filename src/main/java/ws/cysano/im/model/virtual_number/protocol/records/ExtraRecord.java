/*
 * Adds no fields; it is a TimedRecord under its own type name.
 */
package ws.cysano.im.model.virtual_number.protocol.records;

public class ExtraRecord extends TimedRecord{
}
