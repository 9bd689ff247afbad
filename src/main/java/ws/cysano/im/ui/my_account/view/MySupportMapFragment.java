/*
 * Puts the map's view inside a TouchableWrapper so touches on the map pass through the wrapper
 * first, and returns the wrapper as the fragment's root.
 */
package ws.cysano.im.ui.my_account.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment {

	public TouchableWrapper touchWrapper;
	public View mapView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = super.onCreateView(inflater, container, savedInstanceState);
		
		touchWrapper = new TouchableWrapper(getActivity());
		touchWrapper.addView(mapView);
		return touchWrapper;
	}
	
	@Override
	public View getView() {
		// Returns the inner map view rather than the wrapper; it is null until onCreateView has
		// run.
		return mapView;
	}
}
