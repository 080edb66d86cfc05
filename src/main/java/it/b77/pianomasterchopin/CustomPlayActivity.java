/*
 * Shows the custom play settings for the chosen song and, when StartGame is clicked, opens the
 * game at the custom level. The song id arrives as an intent extra and is passed on unchanged. The
 * settings are not read here: the preference screen saves them in "PMPrefs", and GameLogic reads
 * them back when the game starts.
 */
package it.b77.pianomasterchopin;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

/**
 * The options of the custom play level (4), kept in "PMPrefs"; StartGame starts the game with them.
 */
public class CustomPlayActivity extends PreferenceActivity implements OnPreferenceClickListener {

	private int mSongId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.custom_play_settings_title);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// With no extra the id is 0, and that 0 is passed to the game as it is.
		mSongId = getIntent().getIntExtra("it.b77.pianomasterchopin.song_id", 0);

		// This must run before the preferences are added, so that they are stored in the same file
		// GameLogic reads.
		getPreferenceManager().setSharedPreferencesName("PMPrefs");
		addPreferencesFromResource(R.xml.custom_play_settings);
		findPreference("StartGame").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("it.b77.pianomasterchopin.song_id", mSongId);
		i.putExtra("it.b77.pianomasterchopin.play_level", GameLogic.LEVEL_CUSTOM);
		startActivity(i);
		// Returning true marks the click as handled.
		return true;
	}
}
