/*
 * Builds a settings screen from an XML preference resource and gives each of four list preferences
 * a default when it has no stored value. It keeps each list's summary in step with its current
 * choice. Speed, distance and temperature lists show their raw value, while the weather list maps
 * its numeric value to a unit label through two parallel string arrays. The action bar's up arrow
 * acts like the back key.
 */
package com.meltavik.carhome;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity {
	public static final String PREFS_NAME = "carHomePrefs";
	
	public static final String FULLSCREEN_PREF = "fullscreenPref";
	public static final String TRIP_PREF = "tripPref";
	public static final String BLUETOOTH_PREF = "bluetoothPref";
	public static final String WEATHER_PREF = "weatherPref";
	public static final String SPEED_UNIT_PREF = "speedUnitPref";
	public static final String DISTANCE_UNIT_PREF = "distanceUnitPref";
	public static final String TEMP_UNIT_PREF = "tempUnitPref";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Settings");
		
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
		
		ListPreference speedUnitPref = (ListPreference) findPreference(SPEED_UNIT_PREF);
		
		// A null value means nothing has been stored yet; choosing index 0 stores the first entry
		// value, so the summary below always has text.
		if(speedUnitPref.getValue()==null){
			speedUnitPref.setValueIndex(0);
		}
		speedUnitPref.setSummary(speedUnitPref.getValue());
		speedUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// The summary is set from newValue because the preference still holds its old
            	// value during this callback; returning true lets the new value be saved.
            	preference.setSummary(newValue.toString());
            	return true;
            }
        });
		
		ListPreference distanceUnitPref = (ListPreference) findPreference(DISTANCE_UNIT_PREF);
		
		if(distanceUnitPref.getValue()==null){
			distanceUnitPref.setValueIndex(0);
		}
		distanceUnitPref.setSummary(distanceUnitPref.getValue());
		distanceUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	preference.setSummary(newValue.toString());
            	return true;
            }
        });
		
		ListPreference tempUnitPref = (ListPreference) findPreference(TEMP_UNIT_PREF);
		
		if(tempUnitPref.getValue()==null){
			tempUnitPref.setValueIndex(0);
		}
		tempUnitPref.setSummary(tempUnitPref.getValue());
		tempUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	preference.setSummary(newValue.toString());
            	return true;
            }
        });
		
		ListPreference weatherPref = (ListPreference) findPreference(WEATHER_PREF);
		
		if(weatherPref.getValue()==null){
			weatherPref.setValueIndex(0);
		}
		// Unlike the other lists, the summary is the unit label rather than the stored number.
		weatherPref.setSummary(getUnitStringFromValueString(weatherPref.getValue()));
		weatherPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	preference.setSummary(getUnitStringFromValueString((String) newValue));
            	return true;
            }
        });
		
		this.setContentView(R.layout.preferences_layout);
	}
	
	/**
	 * Finds the first position in the values array whose integer equals the given value and
	 * returns the label at that same position in the units array. For example, with values
	 * {"0","1"} and value "1", the index becomes 1 and the second unit is returned. A non-numeric
	 * string makes parseInt throw, and a value with no match leaves the index at the array length.
	 */
	private String getUnitStringFromValueString(String value){
		String[] actualValues = getResources().getStringArray(R.array.weather_values_array);
		String[] actualUnits = getResources().getStringArray(R.array.weather_units_array);
		
		int selectedIndex=0;
		
		for(String str: actualValues){
			if(Integer.parseInt(str)==Integer.parseInt(value)){
				break;
			}
			selectedIndex++;
		}
		
		return actualUnits[selectedIndex];
	}

	/**
	 * Ignores both name and mode and always returns the application's default shared preferences.
	 */
	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retval = true;
		
		switch(item.getItemId()){
		// This is the up arrow enabled in onCreate; any other item goes to the superclass, and its
		// result is returned.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
		}
		
		return retval;
	}
}
