/*
 * Contract for a set of message IDs that can be loaded, added to and checked.
 */
package ws.cysano.im.JucoreAdp.Message;

import java.util.HashSet;

public interface IMessageIDCache {

  boolean readMessageIDInDB();

  boolean addToCache(long msgid);

  boolean contains(long poolKey);

  HashSet<Long> getMessageIDCache();
}
