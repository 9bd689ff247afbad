/*
 * Supplies address suggestions to an auto-complete view by running a geocoder search for the typed
 * text. The filter's performFiltering runs on a worker thread and calls AddressSearchApi, and
 * publishResults then swaps in the found addresses and refreshes the list. Items shown are feature
 * names, while getAddresses exposes the full Address objects in the same order, so a selected
 * position maps to its Address.
 */
package ws.cysano.im.ui.my_account.view;

import android.content.Context;
import android.location.Address;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AddressSuggestionAdapter extends ArrayAdapter implements Filterable {

	Context context;
    ArrayList<Address> addresses;
    int layoutResId;
 
    AddressSearchApi searchApi = null;
 
    @Override
    public Object getItem(int position) {
        // Returns the feature name string, not the Address, so the view displays and inserts that
        // name.
        return(getFeatureNameAt(position));
    }
 
    public ArrayList<Address> getAddresses() {
        return(addresses);
    }
 
    public AddressSuggestionAdapter(Context c, int layoutResId) {
        super(c, layoutResId);
        context = c;
        this.layoutResId = layoutResId;
 
        searchApi = new AddressSearchApi();
    }
 
    @Override
    public int getCount() {
        return(addresses.size());
    }
 
    public String getFeatureNameAt(int position) {
        return addresses.get(position).getFeatureName();
    }
 
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
 
            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                // A null constraint leaves values null, so the previous list is kept while the
                // view is invalidated.
                if(results != null && results.values != null){
                    addresses = (ArrayList<Address>) results.values;
                }
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }else {
                    notifyDataSetInvalidated();
                }
            }
 
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                if(constraint != null)
                {
                    ArrayList<Address> found = searchApi.searchAddresses(context, constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }
        };
 
        return(filter);
    }
}
