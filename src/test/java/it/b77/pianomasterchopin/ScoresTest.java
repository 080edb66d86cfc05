/*
 * Checks how scores are stored and shown. Each test builds ViewHighScoresActivity with the extras
 * a finished game passes, and setting the activity up is what stores a qualifying score. The tests
 * then read the row directly through DbAdapter, or open the song list to see it. They rely on
 * starting with no stored scores, so the order of the show calls within a test decides the
 * outcome.
 */
package it.b77.pianomasterchopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	@Test
	public void firstScoreIsStoredAndOnlyMorePointsReplaceIt() {
		// The exact save time is unknown, so the stored date is only checked against this lower
		// bound.
		long before = System.currentTimeMillis();
		assertTop(show(200, 0, 500, 2, 10), true);
		assertStored(200, 0, 500, 2, 10);
		assertTrue(stored(200, 0).getScoreDate() >= before);

		// Equal points do not replace the row: 500 again, even with rating 4 and combo 20, is
		// reported as not top and leaves rating 2 and combo 10 stored.
		assertTop(show(200, 0, 500, 4, 20), false);
		// Fewer points, 499, also leave the stored row unchanged.
		show(200, 0, 499, 5, 30);
		assertStored(200, 0, 500, 2, 10);

		// 501 beats 500, so the whole row is replaced, including rating and combo.
		assertTop(show(200, 0, 501, 3, 12), true);
		assertStored(200, 0, 501, 3, 12);
	}

	@Test
	public void customLevelStoresNothing() {
		// Level 4 is the level CustomPlayActivity starts, so a custom play leaves no row even with
		// high points.
		show(200, 4, 900, 5, 50);
		assertNull(stored(200, 4));
	}

	@Test
	public void tryAgainRestartsTheGameWithTheSameExtras() {
		ViewHighScoresActivity scores = show(201, 1, 300, 1, 7);
		scores.findViewById(R.id.btnTryAgain).performClick();
		Intent game = shadowOf(scores).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// Every extra the scores screen received, whether song, level or results, must reach the
		// game intent unchanged; the key serves as the failure message.
		for (String key : scores.getIntent().getExtras().keySet())
			assertEquals(key, scores.getIntent().getExtras().get(key), game.getExtras().get(key));
	}

	@Test
	public void backToMenuAndBackReturnToTheMenuClearingTop() {
		ViewHighScoresActivity scores = show(201, 1, 300, 1, 7);
		scores.findViewById(R.id.btnBackToMenu).performClick();
		assertOpensMenu(shadowOf(scores).getNextStartedActivity());
		// The Back key must start the menu the same way the button does, with CLEAR_TOP set.
		scores.onBackPressed();
		assertOpensMenu(shadowOf(scores).getNextStartedActivity());
	}

	@Test
	public void songListShowsStoredRatingsByLevelColumn() {
		// Levels are stored out of order, and a second song is added, so a swapped column or a row
		// showing another song's score would fail.
		show(200, 2, 100, 5, 1);
		show(200, 0, 100, 1, 1);
		show(200, 1, 100, 3, 1);
		show(201, 0, 100, 4, 1);

		SongSelectionActivity list = Robolectric.buildActivity(SongSelectionActivity.class).setup().get();
		// Song rows use the song id as their view id.
		View row = list.findViewById(200);
		// Columns do not follow level numbers: txtScores0 shows level 2, txtScores1 shows level 0,
		// and txtScores2 shows level 1, as the ratings 5, 1 and 3 stored above show.
		assertRating(row, R.id.txtScores0, 5);
		assertRating(row, R.id.txtScores1, 1);
		assertRating(row, R.id.txtScores2, 3);
		// Song 201 has only a level 0 score, so it appears in txtScores1.
		assertRating(list.findViewById(201), R.id.txtScores1, 4);
	}

	/**
	 * Setup runs the activity's start-up, during which the score is saved, so calling this alone
	 * writes to the database.
	 */
	private static ViewHighScoresActivity show(int songId, int playLevel, long points, int rating, int maxCombo) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewHighScoresActivity.class);
		i.putExtra("it.b77.pianomasterchopin.song_id", songId);
		i.putExtra("it.b77.pianomasterchopin.play_level", playLevel);
		i.putExtra("it.b77.pianomasterchopin.scores", points);
		i.putExtra("it.b77.pianomasterchopin.rating", rating);
		i.putExtra("it.b77.pianomasterchopin.max_combo", maxCombo);
		return Robolectric.buildActivity(ViewHighScoresActivity.class, i).setup().get();
	}

	private static void assertTop(ViewHighScoresActivity scores, boolean top) {
		String label = scores.getString(top ? R.string.lbl_current_score_top : R.string.lbl_current_score_no_top);
		assertEquals(label, ((TextView) scores.findViewById(R.id.txtCurrentScore)).getText().toString());
	}

	private static SavedScore stored(int songId, int playLevel) {
		// The database is opened and closed for each lookup, so each check reads what the
		// activities last wrote.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		SavedScore s = db.getScore(songId, playLevel);
		db.close();
		return s;
	}

	private static void assertStored(int songId, int playLevel, long points, int rating, int maxCombo) {
		SavedScore s = stored(songId, playLevel);
		assertEquals(points, s.getPoints());
		assertEquals(rating, s.getRating());
		assertEquals(maxCombo, s.getMaxCombo());
	}

	private static void assertOpensMenu(Intent i) {
		assertEquals(PianoMasterActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * The rating indexes both the label array and the colour array: rating 3 must show rating[3]
	 * in the colour rating_color[3].
	 */
	private static void assertRating(View row, int column, int rating) {
		TextView t = (TextView) row.findViewById(column);
		Resources r = t.getResources();
		TypedArray colors = r.obtainTypedArray(R.array.rating_color);
		assertEquals(r.getStringArray(R.array.rating)[rating], t.getText().toString());
		assertEquals(colors.getColor(rating, 0), t.getCurrentTextColor());
		colors.recycle();
	}
}
