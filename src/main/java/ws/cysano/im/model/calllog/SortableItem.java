package ws.cysano.im.model.calllog;

import java.io.Serializable;

public class SortableItem implements Serializable, Comparable {
	/**
	 * The kind of row: 1 a call record of a friend, 2 a private-number history.
	 */
	public int compareByName;

	public String name;
	public int count;
	public Object data;

	@Override
	public int compareTo(Object another) {
		SortableItem stringItem = (SortableItem) another;

		return compareByName(stringItem);
	}

	/**
	 * The operands are swapped, so the natural order is descending by name. A null name throws.
	 */
	public int compareByName(SortableItem another) {
		// use desc,reverse another and this
		return another.name.compareTo(this.name);
	}
}
