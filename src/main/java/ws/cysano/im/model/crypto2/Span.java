/*
 * Holds a pair of long start and end positions and a count.
 */
package ws.cysano.im.model.crypto2;

public class Span {
    public long start;
    public long end;
    public int count;
}
