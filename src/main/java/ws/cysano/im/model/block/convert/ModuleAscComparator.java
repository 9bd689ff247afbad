/*
 * Orders FileTransferRecords by moduleType from low to high, with equal types or a null argument
 * comparing as equal; modules 3 and 2 sort as 2, 3.
 */
package ws.cysano.im.model.block.convert;

import java.util.Comparator;

public class ModuleAscComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByModule((FileTransferRecord) lhs, (FileTransferRecord) rhs);
    }

    public int compareByModule(FileTransferRecord b1, FileTransferRecord b2) {
        int ret = 0;

        if (b1 != null && b2 != null) {
            if (b1.moduleType < b2.moduleType) {
                ret = -1;
            } else if (b1.moduleType > b2.moduleType) {
                ret = 1;
            }
        }

        return ret;
    }
}
