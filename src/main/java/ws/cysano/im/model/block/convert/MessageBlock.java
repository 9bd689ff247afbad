package ws.cysano.im.model.block.convert;

/**
 * Summary of one block of the chat message table: the _id where the block starts, how many
 * messages it holds and the block number.
 */
public class MessageBlock {
    public int startId;
    public int msgCount;
    public int blockId;

    public MessageBlock(int startId, int msgCount, int blockId) {
        this.startId = startId;
        this.msgCount = msgCount;
        this.blockId = blockId;
    }
}
