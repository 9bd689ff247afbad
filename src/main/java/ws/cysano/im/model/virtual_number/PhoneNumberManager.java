/*
 * Declares operations to add, update, remove, sync and enable or disable a PhoneBean number, each
 * reporting its outcome as a boolean; sync also takes white-list and black-list records plus a
 * status flag.
 */
package ws.cysano.im.model.virtual_number;

import java.util.ArrayList;

import ws.cysano.im.model.virtual_number.blacklist.data.BlackWhiteListRecord;
import ws.cysano.im.privatenumber.bean.PhoneBean;

public interface PhoneNumberManager {

    public boolean addPhoneNumber(int phoneNumberType, int vnumberType, String acctCountry, PhoneBean phoneNumber);

    public boolean updatePhoneNumber(int phoneNumberType, String acctCountry, PhoneBean phoneNumber);

    public boolean removePhoneNumber(int phoneNumberType, PhoneBean phoneNumber);

    public boolean syncPhoneNumbers(PhoneBean phoneNumber, ArrayList<BlackWhiteListRecord> whiteList, ArrayList<BlackWhiteListRecord> blackList, int phoneNumberType, boolean status);

    public boolean setPhoneNumberEnabled(boolean enabled, PhoneBean phoneNumber);
}
