/*
 * Checks that the main menu's buttons each start their screen, and that a key count chosen in
 * settings reaches the keyboard that a game screen builds. The second test sets the preference,
 * builds a game activity, and lets GlHost call its renderer's onSurfaceCreated and
 * onSurfaceChanged, so the keyboard exists before it is read.
 */
package it.b77.pianomasterchopin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void menuButtonsOpenTheirScreens() {
		PianoMasterActivity menu = Robolectric.buildActivity(PianoMasterActivity.class).setup().get();
		// The hardware volume keys must adjust STREAM_MUSIC while this screen is shown.
		assertEquals(AudioManager.STREAM_MUSIC, menu.getVolumeControlStream());
		assertOpens(menu, R.id.btnStart, SongSelectionActivity.class);
		assertOpens(menu, R.id.btnSettings, SettingsActivity.class);
		assertOpens(menu, R.id.btnBuy, PackageSelectionActivity.class);
	}

	@Test
	public void keyNumberChosenInSettingsSizesTheKeyboard() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(settings.getString(R.string.settings_title), settings.getTitle().toString());
		assertEquals(AudioManager.STREAM_MUSIC, settings.getVolumeControlStream());

		((ListPreference) settings.findPreference("KeyNumber")).setValue("14");

		Intent intent = new Intent(settings, GameActivity.class)
				.putExtra("it.b77.pianomasterchopin.song_id", 200)
				.putExtra("it.b77.pianomasterchopin.play_level", 0);
		// GlHost finds the activity's GLSurfaceView and sizes its renderer to the view's width and
		// height, which is what creates the game logic and its keyboard.
		GlHost game = new GlHost(Robolectric.buildActivity(GameActivity.class, intent).setup().get());
		// Both fields are read by name through reflection, so renaming either one breaks this
		// line.
		PianoKeyboard keyboard = ReflectionHelpers.getField(ReflectionHelpers.getField(game.renderer, "mGameLogic"), "mKeyboard");
		// With a 480-pixel view, each white key is 480 / 14 ≈ 34.286; the tolerance absorbs float
		// rounding.
		assertEquals(game.view.getWidth() / 14f, keyboard.getWhiteKeyWidth(), 0.001f);
	}

	private static void assertOpens(Activity from, int buttonId, Class<?> screen) {
		from.findViewById(buttonId).performClick();
		// getNextStartedActivity removes the intent it returns, so each call on the same menu sees
		// only the intent from its own click.
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}
}
