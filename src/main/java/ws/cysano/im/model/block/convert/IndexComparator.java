/*
 * Orders FileTransferRecords by primaryIndex, re-parsing both records' metadata on every
 * comparison; ties and any null argument compare as equal.
 */
package ws.cysano.im.model.block.convert;

import java.util.Comparator;

public class IndexComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByIndex((FileTransferRecord) lhs, (FileTransferRecord) rhs);
    }

    /**
     * parseIndexes writes into both records, so sorting mutates them; secondaryIndex plays no part
     * in the order.
     */
    public int compareByIndex(FileTransferRecord b1, FileTransferRecord b2) {
        int ret = 0;

        if (b1 != null && b2 != null) {
            b1.parseIndexes();
            b2.parseIndexes();
            if (b1.primaryIndex < b2.primaryIndex) {
                ret = -1;
            } else if (b1.primaryIndex > b2.primaryIndex) {
                ret = 1;
            }
        }

        return ret;
    }
}
