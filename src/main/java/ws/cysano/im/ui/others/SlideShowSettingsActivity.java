/*
 * Slideshow settings screen that shows and edits the interval, transition, repeat and shuffle
 * values of the user's SlideSettings. loadSettings fetches the settings and builds the label
 * tables, then refreshViews displays them. Interval and transition are chosen in single-choice
 * dialogs built in onCreateDialog, which save and refresh at once. The two checkboxes only set
 * settingsChanged and are saved when the screen is left. saveSettings copies the checkbox states
 * into the settings object, hands it back to AppDataManager, and writes each value as a string
 * preference.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.SlideSettings;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.util.AppStateUtil;
import ws.cysano.privatecall.R;

public class SlideShowSettingsActivity extends BaseActivity implements
		OnClickListener {

	private Button backButton;
	private RelativeLayout durationLayout;
	private TextView durationText;
	private RelativeLayout transitionLayout;
	private TextView transitionText;
	private CMCheckBox repeatCheckBox;
	private CMCheckBox shuffleCheckBox;

	/**
	 * Set only by the repeat and shuffle checkboxes; onBackPressed saves only when it is true.
	 */
	private boolean settingsChanged = false;
	private SlideSettings slideShowSettings;
	private AppDataManager currentUser = null;
	
	/**
	 * Interval choices in seconds, in the same order as durationLabels. The dialog maps a list
	 * position to one of these values.
	 */
	private int[] durations = null;
	private String[] durationLabels = null;
	private String[] transitionLabels = null;

	private String currentLanguage;
	private String timeUnit;
	private String[] transitionKeys = null;
	/**
	 * Maps each transition key to its display label; used only when the language is "zh".
	 */
	private Map<String, String> transitionNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slideshow_settings);

		initViews();
		// Must run after initViews, because refreshViews writes into the views found there.
		loadSettings();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.slideshow_settings_top_back_button);
		backButton.setOnClickListener(this);
		
		durationText = (TextView) findViewById(R.id.slideshow_settings_duration_3seconds_textview);
		durationLayout = (RelativeLayout) findViewById(R.id.slideshow_settings_duration_relativelayout);
		durationLayout.setOnClickListener(this);
		
		transitionText = (TextView) findViewById(R.id.slideshow_settings_transition_blur_textview);
		transitionLayout = (RelativeLayout) findViewById(R.id.slideshow_settings_transition_relativelayout);
		transitionLayout.setOnClickListener(this);
		
		repeatCheckBox = (CMCheckBox) findViewById(R.id.slideshow_settings_repeat_checkbox);
		repeatCheckBox.setOnClickListener(this);

		shuffleCheckBox = (CMCheckBox) findViewById(R.id.slideshow_settings_shuffle_checkbox);
		shuffleCheckBox.setOnClickListener(this);
	}

	private void loadSettings() {
		currentUser = AppDataManager.getInstance(this);
		slideShowSettings = currentUser.getSlideshowSettings();
		
		currentLanguage = AppStateUtil.getLanguage2();
		timeUnit = getResources().getString(
				R.string.slideshowsettings_interval_time_unit);
		transitionKeys = SlideSettings.getSlideTransitionKeys(this);
		transitionLabels = SlideSettings.getSlideTransitionValues(this);
		durations = new int[] { 2, 3, 5, 10, 20 };
		durationLabels = SlideSettings.getSlideDurations(this);
		
		transitionNames = new HashMap<String, String>();
		// Pairs keys and labels by position, so the labels array must be at least as long as the
		// keys array.
		for (int i = 0; i < transitionKeys.length; i++)
			transitionNames.put(transitionKeys[i], transitionLabels[i]);

		refreshViews();
	}

	private void saveSettings() {
		slideShowSettings.slideLoop = repeatCheckBox.isChecked();
		slideShowSettings.slideReverse = shuffleCheckBox.isChecked();
		currentUser.setSlideshowSettings(slideShowSettings);

		// Stored as strings. Example: an interval of 5 is saved as "5" and repeat on as "true".
		PreferenceKeys.putString2("slideshowsettings_duration", slideShowSettings.durationIndex + "", this);
		PreferenceKeys.putString2("slideshowsettings_transition", slideShowSettings.transitionValue + "", this);
		PreferenceKeys.putString2("slideshowsettings_repeat", slideShowSettings.slideLoop + "", this);
		PreferenceKeys.putString2("slideshowsettings_shuffle", slideShowSettings.slideReverse + "", this);
	}

	private void refreshViews() {
		// durationIndex holds the seconds value itself. A space is added only below 10. Example: 5
		// gives "5 " plus the unit, 10 gives "10" plus the unit.
		String durationString = slideShowSettings.durationIndex + (slideShowSettings.durationIndex < 10 ? " " : "") + timeUnit;
		durationText.setText(durationString);
		// Under "zh" the stored key is shown through its label; in any other language the key is
		// shown as is.
		String transitionString = currentLanguage.equals("zh") ? transitionNames
				.get(slideShowSettings.transitionValue)
				: slideShowSettings.transitionValue;
		transitionText.setText(transitionString);
		repeatCheckBox.setChecked(slideShowSettings.slideLoop);
		shuffleCheckBox.setChecked(slideShowSettings.slideReverse);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dia = null;
		AlertDialog alertDialog;
		LayoutInflater li;
		View view;
		switch (id) {

		// Finds the position of the current seconds value in durations to preselect it; if the
		// value is not found, the first entry is selected.
		case 2:
			li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.sexlist, null);
			int duration = 0;
			for (int i = 0; i < durations.length; i++) {
				if (slideShowSettings.durationIndex == durations[i]) {
					duration = i;
					break;
				}
			}
			alertDialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.slideshow_settings_duration_tip))
					.setSingleChoiceItems(durationLabels, duration,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Stores the seconds value, not the position. removeDialog
									// discards the cached dialog so the next showDialog rebuilds
									// it with the new selection.
									slideShowSettings.durationIndex = durations[which];
									saveSettings();
									refreshViews();
									SlideShowSettingsActivity.this.removeDialog(2);
								}
							}).setNegativeButton(R.string.cancel, null).show();
			alertDialog.setView(view, 0, 0, 0, 0);
			dia = alertDialog;
			break;
		case 3:
			li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.sexlist, null);
			int currentIndex = 0;
			// Preselects the current transition key's position, or 0 if the key is not found.
			for (int i = 0; i < transitionKeys.length; i++)
				if (slideShowSettings.transitionValue
						.equals(transitionKeys[i])) {
					currentIndex = i;
					break;
				}
			
			alertDialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.slideshow_settings_transition_tip))
					.setSingleChoiceItems(transitionLabels, currentIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Saves the chosen key and refreshes the label; removing the
									// dialog makes it rebuild with this choice next time.
									slideShowSettings.transitionValue = transitionKeys[which];
									saveSettings();
									refreshViews();
									SlideShowSettingsActivity.this.removeDialog(3);
								}
							}).setNegativeButton(R.string.cancel, null).show();
			alertDialog.setView(view, 0, 0, 0, 0);
			dia = alertDialog;
			break;
		default:
			break;
		}
		return dia;
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.slideshow_settings_top_back_button:
			// The top back button always saves, whether or not a checkbox changed.
			saveSettings();
			finish();
			break;
		case R.id.slideshow_settings_duration_relativelayout:
			showDialog(2);
			break;
		case R.id.slideshow_settings_transition_relativelayout:
			showDialog(3);
			break;
		case R.id.slideshow_settings_repeat_checkbox:
			// Repeat and shuffle exclude each other: turning either one on clears the other.
			repeatCheckBox.toggle();
			shuffleCheckBox.setChecked(false);
			settingsChanged = true;
			break;
		case R.id.slideshow_settings_shuffle_checkbox:
			shuffleCheckBox.toggle();
			repeatCheckBox.setChecked(false);
			settingsChanged = true;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Without checkbox changes the default back handling runs and nothing is saved again;
		// interval and transition were already saved when chosen.
		if (!settingsChanged)
			super.onBackPressed();
		else {
			saveSettings();
			finish();
		}
	}
}
