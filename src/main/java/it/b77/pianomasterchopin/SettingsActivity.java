package it.b77.pianomasterchopin;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The game settings, kept in the shared preferences "PMPrefs".
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The name must be set before the preferences are added, or they are kept elsewhere.
		getPreferenceManager().setSharedPreferencesName("PMPrefs");
		addPreferencesFromResource(R.xml.settings);
	}
}
