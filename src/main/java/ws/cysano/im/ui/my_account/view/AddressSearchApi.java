/*
 * Looks up up to six geocoder matches for a place name and returns them in a new list; any failure
 * is logged and a partial or empty list, never null, is returned.
 */
package ws.cysano.im.ui.my_account.view;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;

import ws.cysano.im.util.Logger;

public class AddressSearchApi {
	public ArrayList<Address> searchAddresses(Context c, String search) {
		Geocoder geocoder = new Geocoder(c);
		ArrayList<Address> addresses = new ArrayList<Address>();
		try {
			for (Address address : geocoder.getFromLocationName(search, 6)) {
				addresses.add(address);
			}
		} catch(Exception ex) {
			Logger.e("GoogleSearchApi", ex.getLocalizedMessage());
		}
		return addresses;
	}
}
