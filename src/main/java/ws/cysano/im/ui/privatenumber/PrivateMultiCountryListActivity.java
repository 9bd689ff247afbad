/*
 * Shows a fixed list of countries and returns the tapped one to the calling activity. Four
 * parallel arrays, each with nine entries, describe the rows. The tapped row's position is used as
 * the index into every array, so the arrays and the adapter's rows must keep the same order.
 */
package ws.cysano.im.ui.privatenumber;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ws.cysano.im.ui.privatenumber.adapter.CountryListAdapter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

public class PrivateMultiCountryListActivity extends BaseActivity {

    /**
     * Row icons, in the same order as countryNames and countryCodes.
     */
    public static final int countryIcons[] = new int[]{
            R.drawable.private_select_country_usa_icon, R.drawable.private_select_country_canada_icon,
            R.drawable.private_select_country_china_icon, R.drawable.private_select_country_uk_icon,
            R.drawable.private_select_country_mexico_icon, R.drawable.private_select_country_spain_icon,
            R.drawable.private_select_country_belgium_icon, R.drawable.private_select_country_netherlands_icon,
            R.drawable.private_select_country_sweden_icon
    };
    public static final int countryNames[] = new int[]{
            R.string.Key_6401_US, R.string.Key_6402_Canada, R.string.Key_6409_China,
            R.string.Key_6407_UK, R.string.Key_6410_mexico, R.string.Key_6406_Spain,
            R.string.Key_6405_Belgian, R.string.Key_6404_Netherlands, R.string.Key_6408_Sweden
    };
    /**
     * Dialing codes by row; the first two rows both use 1.
     */
    public static final int countryCodes[] = new int[]{1, 1, 86, 44, 52, 34, 32, 31, 46};
    /**
     * Availability flag by row: the first five rows are true and the last four are false.
     */
    public static final boolean countryAvailable[] = new boolean[]{true, true, true, true, true, false, false, false, false};
    private ListView countryListView;
    private CountryListAdapter countryAdapter;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_private_multi_country_list);
        initViews();
    }

    private void initViews() {
        countryListView = (ListView) findViewById(R.id.country_listview);
        countryAdapter = new CountryListAdapter(this);
        countryListView.setAdapter(countryAdapter);

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.putExtra("selectIndex", i);
                intent.putExtra("icon", countryIcons[i]);
                intent.putExtra("name", countryNames[i]);
                intent.putExtra("code", countryCodes[i]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        backButton = (Button) findViewById(R.id.private_select_country_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
    }
}
