/*
 * Serializable holder for one coupon's code, id, value, and start and end times.
 */
package ws.cysano.im.model.billing2;

import java.io.Serializable;

public class CouponItem implements Serializable {
    public String couponCode;

    public int id;

    public int value;

    public long startTime;

    public long endTime;
}
