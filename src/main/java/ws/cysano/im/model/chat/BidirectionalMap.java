/*
 * Keeps integer ids and string names linked both ways, and keeps both in the order they were
 * added.
 */
package ws.cysano.im.model.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalMap {
    private Map<Integer, String> idToName = null;
    private Map<String, Integer> nameToId = null;
    private List<Integer> idList = null;
    private List<String> nameList = null;

    public String title = null;

    public BidirectionalMap() {
        idToName = new HashMap<Integer, String>();
        nameToId = new HashMap<String, Integer>();
        idList = new ArrayList<Integer>();
        nameList = new ArrayList<String>();
    }

    /**
     * Duplicates are not rejected: re-adding an id or a name overwrites its map entry but appends
     * again to both lists. For example, add(1,"a") then add(2,"a") gives getIdByName("a") = 2,
     * while getNameById(1) still returns "a".
     */
    public void add(Integer id, String name) {
        idToName.put(id, name);
        nameToId.put(name, id);

        idList.add(id);
        nameList.add(name);
    }

    public Integer getIdByName(String name) {
        return nameToId.get(name);
    }

    public String getNameById(Integer id) {
        return idToName.get(id);
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this map's stored order.
     */
    public List<Integer> getIds() {
        return idList;
    }

    public List<String> getNames() {
        return nameList;
    }
}
