package ws.cysano.im.ui.view;

/**
 * 用于wheel显示
 *
 */
public interface WheelAdapter {
    /**
     * 用于获取wheel中最长item的长度
     */
    int getMaximumLength();

    /**
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Returns formatted item
     *
     * @param index the item index
     * @return the wheel item text
     */
    public String getItem(int index);
}
