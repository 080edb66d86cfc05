/*
 * Follows the path from the song list to a started game. The song list is built from parallel
 * resource arrays, where index i of song_ids, song_names, song_duration and song_difficulty
 * describes one song. Tapping a row opens the level screen, whose buttons start GameActivity with
 * a play level. The custom button goes through CustomPlayActivity, whose StartGame preference
 * starts level 4. Each step takes the intent the previous screen started and builds the next
 * activity from it.
 */
package it.b77.pianomasterchopin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongsTest {

	/**
	 * Extra keys the screens pass along; if an activity used a different key, getIntExtra would
	 * return the -1 default.
	 */
	private static final String SONG_ID = "it.b77.pianomasterchopin.song_id";
	private static final String PLAY_LEVEL = "it.b77.pianomasterchopin.play_level";

	@Test
	public void songListShowsEverySongWithDurationDifficultyAndNoScore() {
		SongSelectionActivity list = Robolectric.buildActivity(SongSelectionActivity.class).setup().get();
		Resources r = list.getResources();
		String[] names = r.getStringArray(R.array.song_names);
		int[] ids = r.getIntArray(R.array.song_ids);
		int[] durations = r.getIntArray(R.array.song_duration);
		int[] difficulties = r.getIntArray(R.array.song_difficulty);

		// One row per song with an empty separator between rows.
		assertEquals(2 * names.length - 1, ((LinearLayout) list.findViewById(R.id.song_list)).getChildCount());
		for (int i = 0; i < names.length; i++) {
			View row = list.findViewById(ids[i]);
			assertEquals(names[i], text(row, R.id.txtTitle));
			// Durations are in seconds: 125 becomes 2:05, with minutes unpadded and seconds padded
			// to two digits.
			assertEquals(String.format("%d:%02d", durations[i] / 60, durations[i] % 60), text(row, R.id.txtDuration));
			// Each difficulty value is an index into the difficulties name array.
			assertEquals(r.getStringArray(R.array.difficulties)[difficulties[i]], text(row, R.id.txtDifficulty));
			// A dash marks a level with no stored score, which holds for every song while nothing
			// has been played.
			assertEquals("-", text(row, R.id.txtScores0));
			assertEquals("-", text(row, R.id.txtScores1));
			assertEquals("-", text(row, R.id.txtScores2));
		}
	}

	@Test
	public void songRowOpensItsLevelScreenWhoseButtonsStartTheGame() {
		PlayLevelSelectionActivity levels = openLevels(2);
		Resources r = levels.getResources();
		View screen = levels.getWindow().getDecorView();
		assertEquals(r.getStringArray(R.array.song_names)[2], text(screen, R.id.txtTitle));
		assertEquals(r.getStringArray(R.array.song_authors)[2], text(screen, R.id.txtAuthor));
		assertEquals(AudioManager.STREAM_MUSIC, levels.getVolumeControlStream());

		int songId = r.getIntArray(R.array.song_ids)[2];
		// Buttons and levels pair by index: the auto button starts level 3, and the other buttons
		// start levels 0 to 2 in order.
		int[] buttons = { R.id.btn_play_level_auto, R.id.btn_play_level_0, R.id.btn_play_level_1, R.id.btn_play_level_2 };
		int[] playLevels = { 3, 0, 1, 2 };
		for (int b = 0; b < buttons.length; b++) {
			levels.findViewById(buttons[b]).performClick();
			// started removes each intent it checks, so every click is matched to its own game
			// intent.
			Intent game = started(levels, GameActivity.class);
			assertEquals(songId, game.getIntExtra(SONG_ID, -1));
			assertEquals(playLevels[b], game.getIntExtra(PLAY_LEVEL, -1));
		}
	}

	@Test
	public void customPlayStartGameStartsLevel4ForTheSong() {
		PlayLevelSelectionActivity levels = openLevels(5);
		int songId = levels.getResources().getIntArray(R.array.song_ids)[5];
		levels.findViewById(R.id.btn_play_level_custom).performClick();
		Intent customIntent = started(levels, CustomPlayActivity.class);
		assertEquals(songId, customIntent.getIntExtra(SONG_ID, -1));

		CustomPlayActivity custom = Robolectric.buildActivity(CustomPlayActivity.class, customIntent).setup().get();
		assertEquals(custom.getString(R.string.custom_play_settings_title), custom.getTitle().toString());
		assertEquals(AudioManager.STREAM_MUSIC, custom.getVolumeControlStream());

		// Tap the StartGame row of the preference list.
		Preference startGame = custom.findPreference("StartGame");
		ListView listView = custom.getListView();
		ListAdapter adapter = listView.getAdapter();
		int position = 0;
		while (adapter.getItem(position) != startGame)
			position++;
		// Clicking the list item at that position fires the preference's click handling as a tap
		// on the row would, with no row view needed.
		listView.performItemClick(null, position, adapter.getItemId(position));

		Intent game = started(custom, GameActivity.class);
		assertEquals(songId, game.getIntExtra(SONG_ID, -1));
		// Level 4 is the custom level, outside the 0 to 3 that the level buttons start.
		assertEquals(4, game.getIntExtra(PLAY_LEVEL, -1));
	}

	/** Taps the song at the index in the song list and opens the level screen it asks for. */
	private static PlayLevelSelectionActivity openLevels(int index) {
		SongSelectionActivity list = Robolectric.buildActivity(SongSelectionActivity.class).setup().get();
		int songId = list.getResources().getIntArray(R.array.song_ids)[index];
		// Row ids are song ids, so the row for an index is found through the song_ids entry at
		// that index.
		list.findViewById(songId).performClick();
		Intent i = started(list, PlayLevelSelectionActivity.class);
		assertEquals(songId, i.getIntExtra(SONG_ID, -1));
		return Robolectric.buildActivity(PlayLevelSelectionActivity.class, i).setup().get();
	}

	/**
	 * Takes and removes the next intent the activity started, and fails unless it targets the
	 * expected activity.
	 */
	private static Intent started(Activity from, Class<?> screen) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
