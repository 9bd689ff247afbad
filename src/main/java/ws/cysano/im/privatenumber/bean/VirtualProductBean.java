/*
 * Makes the virtual-product struct parcelable and sortable by its expiration field. writeToParcel
 * sends the scalar fields, then each int array as a count followed by the array, with baseRate and
 * bundleID placed between the second and third arrays. readBean reads in the same order and
 * allocates an array only when its count is positive. compareTo casts its argument and orders by
 * expiration, so a sort puts smaller expiration first.
 */
package ws.cysano.im.privatenumber.bean;

import android.os.Parcel;
import android.os.Parcelable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.util.Logger;

public class VirtualProductBean extends VirtualProduct implements Comparable,
        Parcelable {

    @Override
    public int compareTo(Object another) {
        return this.compareByExpiration((VirtualProductBean) another);
    }

    /**
     * Returns the difference of the two expirations: 30 against 7 gives 23, so this bean sorts
     * after the other.
     */
    public int compareByExpiration(VirtualProductBean another) {
        return this.expiration - another.expiration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.name);
        dest.writeInt(this.minutes);
        dest.writeInt(this.texts);
        dest.writeInt(this.expiration);
        dest.writeInt(this.enum_virtual_product_type);
        dest.writeString(this.isoCountryCode);
        dest.writeLong(this.amount);
        dest.writeString(this.subject);
        dest.writeString(this.description);
        dest.writeString(this.currency);
        dest.writeFloat(this.price);

        // callScope
        if (callScope == null || callScope.length == 0) {
            // Each array goes out as a count and then the array. A null or empty array is sent as
            // count 0 with no array after it.
            dest.writeInt(0);
        } else {
            dest.writeInt(callScope.length);
            dest.writeIntArray(callScope);
        }

        // textScope
        if (textScope == null || textScope.length == 0) {
            // textScope and the three arrays below use the same count-then-array form as
            // callScope.
            dest.writeInt(0);
        } else {
            dest.writeInt(textScope.length);
            dest.writeIntArray(textScope);
        }

        // baseRate and bundleID sit between textScope and countryCodeScope, and readBean reads
        // them at the same point.
        dest.writeFloat(this.baseRate);
        dest.writeString(this.bundleID);

        // countryCodeScope
        if (countryCodeScope == null || countryCodeScope.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(countryCodeScope.length);
            dest.writeIntArray(countryCodeScope);
        }

        // minutesArrays
        if (minutesArrays == null || minutesArrays.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(minutesArrays.length);
            dest.writeIntArray(minutesArrays);
        }

        // textsArrays
        if (textsArrays == null || textsArrays.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(textsArrays.length);
            dest.writeIntArray(textsArrays);
        }

    }

    public static final Parcelable.Creator<VirtualProductBean> CREATOR = new Creator<VirtualProductBean>() {
        @Override
        public VirtualProductBean[] newArray(int size) {
            return newBeanArray(size);
        }

        @Override
        public VirtualProductBean createFromParcel(Parcel source) {
            return readBean(source);
        }

        public VirtualProductBean[] newBeanArray(int size) {
            // Allocates an array of the requested size; its entries start null.
            return new VirtualProductBean[size];
        }

        public VirtualProductBean readBean(Parcel source) {
            VirtualProductBean bean = new VirtualProductBean();
            bean.productId = source.readString();
            bean.name = source.readString();
            bean.minutes = source.readInt();
            bean.texts = source.readInt();
            bean.expiration = source.readInt();
            bean.enum_virtual_product_type = source.readInt();
            bean.isoCountryCode = source.readString();
            bean.amount = source.readLong();
            bean.subject = source.readString();
            bean.description = source.readString();
            bean.currency = source.readString();
            bean.price = source.readFloat();

            // One local is reused for every array count, and each count is read just before its
            // array.
            int length;
            // callScope
            length = source.readInt();
            Logger.debug("jdoe", "callScope length : " + length);
            // A count of 0 skips assignment, so callScope keeps whatever the struct starts it
            // with. A null array and an empty array written out therefore come back the same.
            if (length > 0) {
                bean.callScope = new int[length];
                // Parcel.writeIntArray stores its own length ahead of the elements, and
                // readIntArray checks that length against the array passed in. The array must
                // therefore be sized to the count read just before.
                source.readIntArray(bean.callScope);
            }

            // textScope
            length = source.readInt();
            if (length > 0) {
                bean.textScope = new int[length];
                source.readIntArray(bean.textScope);
            }

            bean.baseRate = source.readFloat();
            bean.bundleID = source.readString();

            // countryCodeScope
            length = source.readInt();
            if (length > 0) {
                bean.countryCodeScope = new int[length];
                source.readIntArray(bean.countryCodeScope);
            }

            // minutesArrays
            length = source.readInt();
            if (length > 0) {
                bean.minutesArrays = new int[length];
                source.readIntArray(bean.minutesArrays);
            }

            // textsArrays
            length = source.readInt();
            // textsArrays is the last item in the parcel, so any field added to writeToParcel
            // after it must also be read after this point.
            if (length > 0) {
                bean.textsArrays = new int[length];
                source.readIntArray(bean.textsArrays);
            }
            return bean;
        }
    };
}
