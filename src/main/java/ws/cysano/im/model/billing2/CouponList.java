package ws.cysano.im.model.billing2;

import java.util.ArrayList;

public class CouponList {
    public int code;

    public String label;

    public ArrayList<CouponItem> items;

    /**
     * Returns the coupon item with the highest value, or an empty item when there is none.
     */
    public CouponItem findLatestItem() {
        // Never returns null. With no items, the result is a blank item whose value is 0.
        CouponItem couponItem = new CouponItem();
        if (items == null || items.isEmpty()) {
            return couponItem;
        }

        // A best value of 0 means none has been chosen yet, so the next item replaces it. Only a
        // strictly higher value replaces a nonzero best. Values 4, 7, 7 pick the first 7.
        int tmpValue = 0;
        for (CouponItem item : items)
        {
            int value = item.value;
            if (tmpValue != 0 && value <= tmpValue) {
                continue;
            } else {
                couponItem = item;
                tmpValue = value;
            }
        }

        return couponItem;
    }
}
