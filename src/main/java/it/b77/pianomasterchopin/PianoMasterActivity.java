/*
 * The main menu. Each of its three buttons opens another screen: song selection, settings or
 * package selection. The menu stays on the stack underneath.
 */
package it.b77.pianomasterchopin;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The main menu: start, settings and the other editions.
 */
public class PianoMasterActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The hardware volume keys then adjust the music stream, which the game's note sounds also
		// use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.btnStart).setOnClickListener(this);
		findViewById(R.id.btnSettings).setOnClickListener(this);
		findViewById(R.id.btnBuy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A view id not listed here does nothing.
		switch (v.getId()) {
		case R.id.btnStart:
			startActivity(new Intent(this, SongSelectionActivity.class));
			break;
		case R.id.btnSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.btnBuy:
			startActivity(new Intent(this, PackageSelectionActivity.class));
			break;
		}
	}
}
