/*
 * Slot stored by BlockList; BlockList fills either msgBlock or cloudBlock, as blockType says.
 */
package ws.cysano.im.model.block;

import ws.cysano.im.model.block.convert.FileTransferRecord;

public class BlockEntry {
    public int time;
    public int blockType;
    public BackupContent msgBlock;
    public FileTransferRecord cloudBlock;
    public int status;
}
