/*
 * Shows the preferences defined in the settings XML and reacts to changes of the locale or reverb
 * choice. While the screen is resumed, it listens for shared-preference changes. A change to
 * either key sets result code 2, asks KaraokeApplication to apply the new value, and closes the
 * screen, so the caller can refresh.
 */
package com.syririo.karaokegallery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	ListPreference localesPreference;
	public static final String LOCALE_KEY = "ui_locale_key";
	public static final String REVERB_KEY = "reverb_key";
	private CharSequence currentLocale;
	private CharSequence currentReverb;
	/**
	 * Returned for both locale and reverb changes, not only locale.
	 */
	public final static int RESULT_LOCAL_CHANGED = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// initialize
		localesPreference = (ListPreference) findPreference(LOCALE_KEY);
		currentLocale = localesPreference.getEntry();

		reverbsPreference = (ListPreference) findPreference(REVERB_KEY);
		currentReverb = reverbsPreference.getEntry();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed and unregistered in onPause, so no callbacks arrive while
		// the screen is not in front.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Changes to any other key are ignored, and the screen stays open.
		if (TextUtils.equals(LOCALE_KEY, key)) {
			setResult(SettingsActivity.RESULT_LOCAL_CHANGED);
			KaraokeApplication.updateLocale();
			SettingsActivity.this.finish();
		} else if (TextUtils.equals(REVERB_KEY,key)){
			setResult(SettingsActivity.RESULT_LOCAL_CHANGED);
			KaraokeApplication.updateReverb();
			SettingsActivity.this.finish();
		}

	}

	ListPreference reverbsPreference;

}
