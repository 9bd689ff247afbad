/*
 * Orders objects by casting both to String and comparing them with String.compareTo, which is
 * case-sensitive and goes by character code. Non-String arguments throw ClassCastException.
 */
package ws.cysano.im.ui.group.helper;

import java.util.Comparator;

public class NameComparator implements Comparator {

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((String) o1, (String) o2);
    }

    public int compareNames(String contact1, String contact2) {
        return contact1.compareTo(contact2);
    }
}
