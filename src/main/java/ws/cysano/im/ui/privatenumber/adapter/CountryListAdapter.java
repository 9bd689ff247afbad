/*
 * Builds the country names and flag drawables for a multi-country picker, keeping only the entries
 * whose flag in PrivateMultiCountryListActivity.countryAvailable is true. The constructor loads
 * both lists, and loadCountries can be called again to rebuild them. Names and flags are filtered
 * by the same index, so position N in one list matches position N in the other, and
 * CountryViewHolder shows that pair for each row.
 */
package ws.cysano.im.ui.privatenumber.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.ui.privatenumber.PrivateMultiCountryListActivity;
import ws.cysano.im.ui.view.ItemAdapter;
import ws.cysano.im.ui.view.ItemHolder;
import ws.cysano.privatecall.R;

public class CountryListAdapter extends ItemAdapter {

    private Context context;
    private ArrayList<String> names;
    private ArrayList<Drawable> flags;
    private String[] dialCodes = null;

    @Override
    public Object getItem(int position) {
        return getCountryName(position);
    }

    public CountryListAdapter(Context context) {
        super(context, R.layout.view_multi_country_item);
        this.context = context;
        this.loadCountries();
    }

    /**
     * Reads the string array and countryIcons against one shared index into countryAvailable, so
     * that array needs at least as many entries as either. For example, availability {true, false,
     * true} keeps items 0 and 2 in both lists, at positions 0 and 1. names is cleared in place,
     * while flags is replaced with a new list on each call.
     */
    public void loadCountries() {
        if (names == null) {
            names = new ArrayList<String>();
        } else {
            names.clear();
        }

        String[] country_string = context.getResources().getStringArray(R.array.private_multi_country_string);

        for (int i = 0; i < country_string.length; i++) {
            if (PrivateMultiCountryListActivity.countryAvailable[i])
                names.add(country_string[i]);
        }

        flags = new ArrayList<>();
        int i = 0;
        for (int ic : PrivateMultiCountryListActivity.countryIcons) {
            if (PrivateMultiCountryListActivity.countryAvailable[i++])
                flags.add(context.getResources().getDrawable(ic));
        }

    }

    @Override
    public int getCount() {
        return names.size();
    }

    public String getCountryName(int position) {
        return names.get(position);
    }

    @Override
    public ItemHolder createViewHolder(View view) {
        return new CountryViewHolder(view);
    }

    private class CountryViewHolder extends ItemHolder {

        private TextView codeText;
        private ImageView flagImage;

        public CountryViewHolder(View view) {
            super(view);
            codeText = (TextView) view.findViewById(R.id.tv_code);
            flagImage = (ImageView) view.findViewById(R.id.private_select_country_usa_imageview);
        }

        @Override
        protected void bindView(int position, View view, ViewGroup parent) {
            codeText.setText(getCountryName(position));
            flagImage.setImageDrawable(flags.get(position));
        }
    }

}
