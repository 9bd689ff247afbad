/*
 * Makes the order-result struct parcelable and copies a plain result into a bean. writeToParcel
 * and readBean move phoneNumber, payType, the three double times, payYears and provision in one
 * fixed order. A field added to one needs the same place in the other.
 */
package ws.cysano.im.privatenumber.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderPrivateNumberResult;

public class OrderPrivateNumberResultBean extends OrderPrivateNumberResult
        implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeInt(payType);
        dest.writeDouble(gainTime);
        dest.writeDouble(payTime);
        dest.writeDouble(expireTime);
        dest.writeInt(payYears);
        dest.writeInt(provision);

    }

    public static final Parcelable.Creator<OrderPrivateNumberResultBean> CREATOR = new Creator<OrderPrivateNumberResultBean>() {
        @Override
        public OrderPrivateNumberResultBean[] newArray(int size) {
            return newBeanArray(size);
        }

        @Override
        public OrderPrivateNumberResultBean createFromParcel(Parcel source) {
            return readBean(source);
        }

        public OrderPrivateNumberResultBean[] newBeanArray(int size) {
            return null;
        }

        // Reads in writeToParcel's order, and the three times are read with readDouble to match
        // how they were written.
        public OrderPrivateNumberResultBean readBean(Parcel source) {
            OrderPrivateNumberResultBean bean = new OrderPrivateNumberResultBean();
            bean.phoneNumber = source.readString();
            bean.payType = source.readInt();
            bean.gainTime = source.readDouble();
            bean.payTime = source.readDouble();
            bean.expireTime = source.readDouble();
            bean.payYears = source.readInt();
            bean.provision = source.readInt();
            return bean;
        }
    };

    /**
     * Works on orderResult only: this bean's own fields are not read, and a new bean with the
     * seven copied fields is returned. A null orderResult throws NullPointerException.
     */
    public OrderPrivateNumberResultBean fromResult(OrderPrivateNumberResult orderResult) {
        OrderPrivateNumberResultBean bean = new OrderPrivateNumberResultBean();
        bean.phoneNumber = orderResult.phoneNumber;
        bean.payType = orderResult.payType;
        bean.gainTime = orderResult.gainTime;
        bean.payTime = orderResult.payTime;
        bean.expireTime = orderResult.expireTime;
        bean.payYears = orderResult.payYears;
        bean.provision = orderResult.provision;
        return bean;
    }
}
