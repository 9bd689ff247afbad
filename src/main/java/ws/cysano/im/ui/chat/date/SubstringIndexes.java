/*
 * Lists the start index of each non-overlapping occurrence of sub in text, left to right; for
 * "aaaa" and "aa" it returns 0 and 2.
 */
package ws.cysano.im.ui.chat.date;

import java.util.ArrayList;

public class SubstringIndexes {
    public static ArrayList<Integer> indexesOf(String text, String sub) {
        int index = text.indexOf(sub, 0);
        ArrayList<Integer> indexes = new ArrayList<Integer>();

        while (-1 != index) {
            indexes.add(index);
            index = text.indexOf(sub, index + sub.length());
        }
        return indexes;
    }
}
