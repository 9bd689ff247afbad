/*
 * Named list type for BlockItem values, adding nothing to ArrayList.
 */
package ws.cysano.im.model.block;

import java.util.ArrayList;

public class BlockItemList extends ArrayList<BlockItem> {

}
