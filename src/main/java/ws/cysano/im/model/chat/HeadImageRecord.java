package ws.cysano.im.model.chat;

/**
 * One row of the photo table: a head image of the given type (friend, circle member,
 * recommended friend...) for targetId, encrypted with authorityId when it is stored.
 * id is filled in by PhotoTableOperation.savePhoto with the new row id.
 */
public class HeadImageRecord {

    public int id;
    public int type;
    public long targetId;
    public byte[] data;
    public int authorityId;

    public HeadImageRecord(int type, long targetId, byte[] data, int authorityId) {
        this.type = type;
        this.targetId = targetId;
        this.data = data;
        this.authorityId = authorityId;
    }
}
