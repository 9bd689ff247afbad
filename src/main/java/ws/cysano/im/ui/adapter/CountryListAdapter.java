/*
 * Shows a list of countries with their phone codes and tracks one selected country by making that
 * row's image visible. getView fills each row and notes which row view currently shows the mark.
 * setSelectedPosition moves the mark directly on the row views and copies the chosen country's
 * fields into the single selectedCountry object. getView compares rows against that object by
 * countryId, so the mark is redrawn correctly as rows are rebound.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ws.cysano.im.model.chat.Country;
import ws.cysano.privatecall.R;

public class CountryListAdapter extends BaseAdapter {
	public List<Country> countries;
	private LayoutInflater inflater;
	private String language;
	/**
	 * Replaced in the constructor by a placeholder whose countryId is -1, so no row is marked
	 * until setSelectedPosition copies a real country into it; later selections overwrite this
	 * same object.
	 */
	public  Country selectedCountry = null;
	/**
	 * The row view that last showed the mark, kept so setSelectedPosition can hide it without
	 * rebinding the whole list.
	 */
	private View selectedView;
	private Context context;

	public CountryListAdapter(List<Country> countries, String lang, Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.countries = countries;
		this.language = lang;
		selectedView = null;
		selectedCountry = new Country();
		selectedCountry.countryId = -1;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list can be shown before countries are loaded.
		return countries == null ? 0 : countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryViewHolder holder;
		// Holder pattern: the three child views are looked up once per inflated row and cached in
		// its tag, and recycled rows read them back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.country_list_item, null);
			holder = new CountryViewHolder();
			holder.flagView = (ImageView) convertView.findViewById(R.id.country_list_item_image_textview);
			holder.nameView = (TextView) convertView.findViewById(R.id.country_list_item_name_textview);
			holder.codeView = (TextView) convertView.findViewById(R.id.country_list_item_code_textview);
			convertView.setTag(holder);
		} else {
			holder = (CountryViewHolder) convertView.getTag();
		}

		Country country = countries.get(position);

		// The code is shown with a leading plus, e.g. a phoneCode of 86 displays as "+86".
		holder.codeView.setText("+" + country.phoneCode);
		
		// Selection is matched by id rather than by position or object, so the copied
		// selectedCountry still matches its row after scrolling; the matching row is also recorded
		// as selectedView.
		if(selectedCountry.countryId == country.countryId){
			holder.flagView.setVisibility(View.VISIBLE);
			selectedView = convertView;
		}else{
			holder.flagView.setVisibility(View.INVISIBLE);
		}

		// Only the exact string "CN" selects the Chinese name; any other value, including null,
		// shows the English name.
		if ( language != null && "CN".equals(language)) {
			holder.nameView.setText(country.chineseName);
		} else {
			holder.nameView.setText(country.englishName);
		}
		return convertView;
	}

	/*选中项布局*/
	public void setSelectedPosition(int position, View selectedView) {
		// Hides the mark on the previous row first, so at most one visible row carries it.
		if(this.selectedView != null){
			CountryViewHolder holder = (CountryViewHolder) this.selectedView.getTag();
			holder.flagView.setVisibility(View.INVISIBLE);
		}
		if(selectedView != null){
			CountryViewHolder holder = (CountryViewHolder) selectedView.getTag();
			holder.flagView.setVisibility(View.VISIBLE);
		}
		this.selectedView = selectedView;
		
		// Fields are copied one by one into the existing selectedCountry instead of replacing the
		// reference, so any holder of that object sees the new choice; position must be a valid
		// index into countries.
		Country country = countries.get(position);
		selectedCountry.countryId  = country.countryId;
		selectedCountry.chineseName = country.chineseName;
		selectedCountry.domainName = country.domainName;
		selectedCountry.englishName = country.englishName;
		selectedCountry.phoneCode = country.phoneCode;
		selectedCountry.sortKey = country.sortKey;
		
	}

	class CountryViewHolder {
		ImageView flagView;
		TextView nameView;
		TextView codeView;
	}
}
