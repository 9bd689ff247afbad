package ws.cysano.im.model.message;

import java.io.Serializable;

/**
 * A message waiting to be sent again, kept Java-serialized in the ReSendMsgCache table by
 * ResendMsgDao. timeStamp is taken from the table's own column when the rows are loaded.
 */
public class ResendMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    public long timeStamp;
}
