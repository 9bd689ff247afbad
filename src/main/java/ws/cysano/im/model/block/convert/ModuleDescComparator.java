/*
 * Orders FileTransferRecords by moduleType from high to low, with equal types or a null argument
 * comparing as equal; modules 2 and 3 sort as 3, 2.
 */
package ws.cysano.im.model.block.convert;

import java.util.Comparator;

public class ModuleDescComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByModuleDesc((FileTransferRecord) lhs, (FileTransferRecord) rhs);
    }

    public int compareByModuleDesc(FileTransferRecord b1, FileTransferRecord b2) {
        int ret = 0;

        if (b1 != null && b2 != null) {
            if (b1.moduleType < b2.moduleType) {
                ret = 1;
            } else if (b1.moduleType > b2.moduleType) {
                ret = -1;
            }
        }

        return ret;
    }
}
