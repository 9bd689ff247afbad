/*
 * Shows a searchable, sorted list of countries parsed from a raw XML resource and returns the
 * chosen country to the screen that opened it. onCreate builds the views first, then initData
 * reads the caller's "tag" and "country" extras, loads and sorts the list by the device locale's
 * country code, and pre-selects the matching row. Each edit of the search box starts a
 * CountrySearchTask, and its result replaces the adapter's list on the UI thread. A row click
 * finishes at once only when the tag equals SetupActivity.TAG, while the back action returns the
 * adapter's selected country to a caller chosen from the tag.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import ws.cysano.im.model.chat.Country;
import ws.cysano.im.ui.adapter.CountryListAdapter;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.purchase.BrainTreePurchaseActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.CountryXmlParser;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class CountryListActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private CountryListAdapter adapter;
    private EditText searchEditText;
    private ImageView searchCancelButton;
    /**
     * Holds the full sorted list. Searches build filtered lists from it and hand them to the
     * adapter, so this field keeps every country.
     */
    private List<Country> countries;
    /**
     * Locale country code such as "CN". It picks both the sort key in sortCountries and the
     * matching rules in searchCountries.
     */
    private String countryCode = null;
    /**
     * Caller identifier from the "tag" extra. It is compared with SetupActivity.TAG and with class
     * simple names to decide where results are sent.
     */
    private String tag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.country_list);

        // initViews must run first because initData sets an adapter on listView.
        initViews();
        initData();
    }

    private void initViews() {
        Button backButton = (Button) findViewById(R.id.country_list_back_button);
        backButton.setOnClickListener(this);
        Button saveButton = (Button) findViewById(R.id.country_list_save_button);
        // The save button stays hidden because the selection is returned by a row click or by the
        // back action.
        saveButton.setVisibility(View.GONE);


        searchEditText = (EditText) findViewById(R.id.country_list_search_edittext);
        searchEditText.addTextChangedListener(searchWatcher);

        listView = (ListView) findViewById(R.id.country_list_list_listview);
        listView.setOnItemClickListener(itemClickListener);

        searchCancelButton = (ImageView) findViewById(R.id.country_list_search_cancel_btn);
        searchCancelButton.setOnClickListener(this);
    }

    private void initData() {
        Country country = null;
        Intent intent = getIntent();
        if (null != intent) {
            tag = intent.getStringExtra("tag");
            country = (Country) intent.getSerializableExtra("country");
        }

        // Must be read before sortCountries, because the comparator reads countryCode.
        countryCode = getResources().getConfiguration().locale.getCountry();
        sortCountries();

        int selectPosition = 0;
        if (country != null) {
            // Scans every row and keeps the last index whose englishName equals the passed
            // country's. If nothing matches, or no country was passed, row 0 is selected.
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).englishName.equals(country.englishName)) {
                    selectPosition = i;
                }
            }
        }
        if (countries != null && countries.size() > 0) {
            adapter = new CountryListAdapter(countries, countryCode, this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);

            listView.setSelectionFromTop(selectPosition, 0);
            // getChildAt counts only child views already laid out, so v is null until the list has
            // drawn. The adapter is given that value as it is.
            View v = listView.getChildAt(selectPosition);
            adapter.setSelectedPosition(selectPosition, v);
        }
    }

    private void sortCountries() {
        // The parsed list is stored in countries before sorting, so initData and the search task
        // work on the sorted order.
        countries = CountryXmlParser.parseCountryXml(this.getResources().openRawResource(R.raw.country_code));
        //sort country
        Collections.sort(countries, new Comparator() {

            @Override
            public int compare(Object oj1, Object oj2) {
                return compareCountries((Country) oj1, (Country) oj2);
            }

            public int compareCountries(Country country1, Country country2) {
                String name1;
                String name2;
                // With countryCode "CN", rows compare by sortKey. Otherwise they compare by
                // englishName with spaces removed, so "South Africa" sorts as "SouthAfrica",
                // ignoring case.
                if (countryCode.equals("CN")) {
                    name1 = country1.sortKey;
                    name2 = country2.sortKey;
                } else {
                    name1 = country1.englishName.replace(" ", "");
                    name2 = country2.englishName.replace(" ", "");
                }

                return name1.compareToIgnoreCase(name2);
            }
        });


    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Records the click in the adapter. onBackPressed later returns
            // adapter.selectedCountry.
            adapter.setSelectedPosition(position, view);
            if (SetupActivity.TAG.equals(tag)) {
                // position indexes the adapter's current list. After a search that list is the
                // filtered result, not countries.
                Country selectedCountry = (Country) adapter.countries.get(position);
                if (null != selectedCountry) {
                    Intent data = new Intent();
                    data.setClass(CountryListActivity.this, SetupActivity.class);
                    data.putExtra("country", selectedCountry);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String key = s.toString();
            if (StringUtil.isEmpty(key)) {
                searchCancelButton.setVisibility(View.GONE);
            } else {
                searchCancelButton.setVisibility(View.VISIBLE);
            }
            // A new task starts on every edit, including clearing the text. Each result is applied
            // in onPostExecute, so the task that finishes last decides the shown list.
            CountrySearchTask searchTask = new CountrySearchTask();
            searchTask.execute(new String[]{key});
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.country_list_back_button:
                onBackPressed();
                break;
            case R.id.country_list_search_cancel_btn:
                // Clearing the text fires afterTextChanged with an empty key, which hides this
                // button and restores the full list.
                searchEditText.setText(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard(this, searchEditText);
        Intent data = new Intent();
        // The tag picks the target class of the result Intent. If no branch matches, the Intent
        // has no class set but still carries the country.
        if (tag.equals(SetupActivity.TAG)) {
            data.setClass(CountryListActivity.this, SetupActivity.class);
        } else if (tag.equals(MyProfileEditActivity.class.getSimpleName())) {
            data.setClass(CountryListActivity.this, MyProfileEditActivity.class);
        } else if (tag.equals(BrainTreePurchaseActivity.class.getSimpleName())) {
            data.setClass(CountryListActivity.this, BrainTreePurchaseActivity.class);
        }
        data.putExtra("country", adapter.selectedCountry);
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }


    /**
     * Hides the soft keyboard only when the input method is active and an EditText is given. The
     * EditText supplies the window token.
     */
    static public void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive() && null != editText) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Raw AsyncTask: doInBackground filters the list off the UI thread, and onPostExecute swaps
     * the adapter data on the UI thread.
     */
    class CountrySearchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return searchCountries((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((List<Country>) result);
        }

        protected List<Country> searchCountries(String... params) {
            // The key is upper-cased. English names are upper-cased too before matching, but
            // sortKey and chineseName are compared as stored.
            String key = params[0].toUpperCase();
            List<Country> result = new ArrayList<Country>();
            if (StringUtil.isEmpty(key)) {
                // An empty key returns the countries list itself, so the adapter ends up holding
                // the full list again.
                result = countries;
            } else {
                if (countryCode.equals("CN")) {
                    for (Country country : countries) {
                        // In the "CN" locale a country matches if its sortKey without spaces or
                        // its chineseName contains the key. Otherwise it is tested against the
                        // initials below.
                        if (country.sortKey.replace(" ", "").contains(key) || country.chineseName.contains(key)) {
                            result.add(country);
                        } else {
                            // match the key against the initials of the space-separated sort key
                            StringTokenizer token = new StringTokenizer(country.sortKey, " ", false);
                            String[] tokens = new String[token.countTokens()];
                            for (int i = 0; token.hasMoreTokens(); i++) {
                                tokens[i] = token.nextToken();
                            }

                            boolean accepted = false;
                            // Each key character must equal the first character of the token at
                            // the same index. For sortKey "ZHONG GUO" the keys "Z" and "ZG" pass,
                            // while "ZGX" fails because there are fewer tokens than key
                            // characters.
                            if (tokens.length >= key.length()) {
                                accepted = true;
                                for (int i = 0; i < key.length(); i++) {
                                    if (key.charAt(i) != tokens[i].charAt(0)) {
                                        accepted = false;
                                        break;
                                    }
                                }
                            }
                            if (accepted) {
                                result.add(country);
                            }
                        }
                    }
                } else {
                    // Outside "CN", a country matches when its upper-cased English name contains
                    // the key anywhere.
                    for (Country item : countries) {
                        if (item.englishName.toUpperCase().contains(key)) {
                            result.add(item);
                        }
                    }
                }
            }

            return result;
        }

        protected void showResults(List<Country> results) {
            // The filtered list replaces the adapter's data, and the list redraws from it.
            adapter.countries = results;
            adapter.notifyDataSetChanged();
        }
    }
}
