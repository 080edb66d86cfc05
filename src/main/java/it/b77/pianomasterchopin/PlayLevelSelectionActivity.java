/*
 * Finds the chosen song's title and author by locating its id in the song_ids array, then starts
 * the game from whichever level button is pressed. Levels 0, 1, 2 and auto go straight to
 * GameActivity with the song id and level. Custom opens CustomPlayActivity first, and that screen
 * starts the game itself.
 */
package it.b77.pianomasterchopin;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Shows the chosen song and lets the player pick the play level.
 */
public class PlayLevelSelectionActivity extends Activity implements OnClickListener {

	private int mSongId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_level_selection);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Defaults to 0 when the extra is missing.
		mSongId = getIntent().getIntExtra("it.b77.pianomasterchopin.song_id", 0);

		// The song's index in song_ids is also its index in the names and authors.
		int[] ids = getResources().getIntArray(R.array.song_ids);
		// The id must be in song_ids. The loop has no bound, so an id that is not found runs i
		// past the end and throws ArrayIndexOutOfBoundsException.
		int i = 0;
		while (ids[i] != mSongId)
			i++;

		((TextView) findViewById(R.id.txtTitle)).setText(getResources().getStringArray(R.array.song_names)[i]);
		((TextView) findViewById(R.id.txtAuthor)).setText(getResources().getStringArray(R.array.song_authors)[i]);

		findViewById(R.id.btn_play_level_auto).setOnClickListener(this);
		findViewById(R.id.btn_play_level_0).setOnClickListener(this);
		findViewById(R.id.btn_play_level_1).setOnClickListener(this);
		findViewById(R.id.btn_play_level_2).setOnClickListener(this);
		findViewById(R.id.btn_play_level_custom).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_play_level_auto:
			// Level 3 makes the game play the whole song by itself.
			startGame(GameLogic.LEVEL_AUTO);
			break;
		case R.id.btn_play_level_0:
			startGame(0);
			break;
		case R.id.btn_play_level_1:
			startGame(1);
			break;
		case R.id.btn_play_level_2:
			startGame(2);
			break;
		case R.id.btn_play_level_custom:
			// No level is sent here: CustomPlayActivity adds LEVEL_CUSTOM when it starts the game.
			Intent i = new Intent(this, CustomPlayActivity.class);
			i.putExtra("it.b77.pianomasterchopin.song_id", mSongId);
			startActivity(i);
			break;
		}
	}

	/**
	 * The extra keys must match the ones GameLogic reads in its constructor.
	 */
	private void startGame(int playLevel) {
		Intent i = new Intent(this, GameActivity.class);
		i.putExtra("it.b77.pianomasterchopin.song_id", mSongId);
		i.putExtra("it.b77.pianomasterchopin.play_level", playLevel);
		startActivity(i);
	}
}
