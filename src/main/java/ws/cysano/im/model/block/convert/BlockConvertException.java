/*
 * Checked exception the block enum converters throw when a value has no mapping.
 */
package ws.cysano.im.model.block.convert;

public class BlockConvertException extends Exception {
    public BlockConvertException(String msg) {
        super(msg);
    }

}
