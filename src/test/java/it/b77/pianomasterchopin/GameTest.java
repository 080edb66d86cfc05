/*
 * Robolectric tests that drive GameActivity through GlHost and read GameLogic's private fields by
 * reflection. Each test starts song 200 at some level and runs frames until the song time reaches
 * a note. It then touches keys at the positions where they are drawn. The checks cover the extras
 * sent to ViewHighScoresActivity, the keys held down, the sounds played, pausing, and the state
 * kept across recreation. start and recreation replace mController and mHost, and every helper
 * reads through those two fields.
 */
package it.b77.pianomasterchopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<GameActivity> mController;
	private GlHost mHost;

	/**
	 * setup takes the activity through create, start and resume, so the game is already running
	 * when GlHost is built around it.
	 */
	private GameActivity start(int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("it.b77.pianomasterchopin.song_id", 200)
				.putExtra("it.b77.pianomasterchopin.play_level", level);
		mController = Robolectric.buildActivity(GameActivity.class, intent).setup();
		mHost = new GlHost(mController.get());
		return mController.get();
	}

	/**
	 * Reads a field of the renderer's mGameLogic. The type is inferred from the caller, so a wrong
	 * type fails with ClassCastException where the value is used.
	 */
	private <T> T logic(String field) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(mHost.renderer, "mGameLogic"), field);
	}

	private long songTime() {
		return logic("mSongTime");
	}

	/** The notes of the played hand, channel 0, in song time. */
	private List<SongNote> rightHand() {
		// Keeps only channel 0 of SongArea's mNotes, in their stored order. Levels 0 to 2 leave
		// mPlayChannel at 0, so these are the notes the player must hit.
		List<SongNote> notes = new ArrayList<>();
		for (SongNote n : ReflectionHelpers.<SongNote[]>getField(logic("mSongArea"), "mNotes")) {
			if (n.getChannel() == 0) {
				notes.add(n);
			}
		}
		return notes;
	}

	private void runTo(long time) {
		// Stops at the first frame whose song time reaches or passes time, so a touch lands on or
		// just after the note. A finishing activity ends the loop so it cannot run on past the
		// end.
		while (songTime() < time && !mController.get().isFinishing()) {
			mHost.frames(1, 10);
		}
	}

	private void runToEnd() {
		// Capped at 3000 frames so that a song which never ends cannot hang the test.
		for (int i = 0; i < 3000 && !mController.get().isFinishing(); i++) {
			mHost.frames(1, 20);
		}
	}

	/** GL's y, 0 at the bottom, turned to the screen's as the device's touch would be. */
	private void touch(float x, float glY) {
		// GameActivity.onTouch subtracts y from the view height again, so the game logic receives
		// glY.
		float y = mHost.view.getHeight() - glY;
		long t = SystemClock.uptimeMillis();
		// The down event is the one that is graded; the up only releases the key.
		mHost.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mHost.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Touches the key of the MIDI number where the keyboard shows it now. */
	private void touchKey(int midi) {
		PianoKeyboard keyboard = logic("mKeyboard");
		// Keys are indexed from A0, MIDI 21.
		PianoKey key = keyboard.getPianoKeys()[midi - 21];
		// Key x offsets run along the whole keyboard, and subtracting the scroll offset gives the
		// screen x. For example, a key at 600 with the keyboard scrolled by 400 is touched at 200
		// plus half its width.
		float offset = ((SongArea) logic("mSongArea")).getKeyBoardOffset();
		float keyboardHeight = mHost.view.getHeight() * 0.25f;
		boolean white = key.getColor() == PianoKey.KEY_WHITE;
		float width = white ? keyboard.getWhiteKeyWidth() : keyboard.getBlackKeyWidth();
		// White keys are touched low, at a tenth of the keyboard height, and black keys high, at
		// nine tenths.
		touch(key.getxOffset() - offset + width / 2, keyboardHeight * (white ? 0.1f : 0.9f));
	}

	private void touchPauseButton() {
		// Mirrors setScreenSize. The size is an eighth of the area above the keyboard, which is
		// three quarters of the height. The button's right edge is 0.4 sizes in from the screen's
		// right and its top is at the screen's top, so this touch hits its centre. For a height of
		// 800 the size is 75 and y is 762.5.
		float size = mHost.view.getHeight() * 0.75f / 8;
		touch(mHost.view.getWidth() - size * 0.4f - size / 2, mHost.view.getHeight() - size / 2);
	}

	private Bundle scores() {
		// Takes the next started intent and checks that it opens the scores screen before
		// returning its extras.
		Intent next = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(ViewHighScoresActivity.class.getName(), next.getComponent().getClassName());
		return next.getExtras();
	}

	@Test
	public void keysTouchedOnTimeScoreHitsAndEndOnTheScoresScreen() {
		// Level 1 uses speed 1.0, a note time of 200 ms and no waiting.
		start(1);
		List<SongNote> notes = rightHand();
		for (SongNote n : notes) {
			runTo(n.getTime());
			touchKey(n.getMidiNumber());
		}
		runToEnd();
		assertTrue(mController.get().isFinishing());
		Bundle extras = scores();
		assertEquals(200, extras.getInt("it.b77.pianomasterchopin.song_id"));
		assertEquals(1, extras.getInt("it.b77.pianomasterchopin.play_level"));
		// Every note touched within one frame of its time grades perfect and earns 100 points.
		assertEquals(100L * notes.size(), extras.getLong("it.b77.pianomasterchopin.scores"));
		// The rating is (ratingCount - 1) * hits / noteCount, so when every note is hit it equals
		// ratingCount - 1, which here is 5.
		assertEquals(5, extras.getInt("it.b77.pianomasterchopin.rating"));
		assertEquals(notes.size(), extras.getInt("it.b77.pianomasterchopin.max_combo"));
	}

	@Test
	public void lateHitsGradeLowerAndMissesAndWrongKeysBreakTheCombo() {
		// Level 0 has a note time of 250 ms, so a hit is perfect under 62.5 ms late and great
		// under 125 ms late.
		start(0);
		List<SongNote> notes = rightHand();
		runTo(notes.get(0).getTime());
		touchKey(notes.get(0).getMidiNumber());
		// A key with no note due is wrong.
		touchKey(notes.get(0).getMidiNumber() + 24);
		// About 100 ms late, between 62.5 and 125 ms, so the hit grades great for 50 points.
		runTo(notes.get(1).getTime() + 100);
		touchKey(notes.get(1).getMidiNumber());
		// About 200 ms late, past 125 ms, so the hit grades good for 20 points.
		runTo(notes.get(2).getTime() + 200);
		touchKey(notes.get(2).getMidiNumber());
		// The rest are left alone.
		runToEnd();
		Bundle extras = scores();
		assertEquals(100 + 50 + 20, extras.getLong("it.b77.pianomasterchopin.scores"));
		// The combo runs 1, then 0 after the wrong key, then 1 and 2, so the best run is 2.
		assertEquals(2, extras.getInt("it.b77.pianomasterchopin.max_combo"));
		// Three hits with integer division: 5 * 3 / note count.
		assertEquals(5 * 3 / notes.size(), extras.getInt("it.b77.pianomasterchopin.rating"));
	}

	@Test
	public void aKeyTouchedWhileTheGameHoldsAnAccompanimentKeyIsReleasedAndHitAgain() {
		start(1);
		List<SongNote> notes = rightHand();
		// The fourth note starts with a left-hand note, which the game presses; the fifth is the same key.
		SongNote fourth = notes.get(3);
		assertEquals(fourth.getMidiNumber(), notes.get(4).getMidiNumber());
		runTo(fourth.getTime() + 10);
		PianoKey[] keys = ((PianoKeyboard) logic("mKeyboard")).getPianoKeys();
		// Key 49 - 21 is held by the game as accompaniment at this moment.
		assertTrue(keys[49 - 21].isPressed());
		// The test expects this touch to leave the key released afterwards, even though the game
		// had pressed it.
		touchKey(fourth.getMidiNumber());
		assertFalse(keys[fourth.getMidiNumber() - 21].isPressed());
		runTo(notes.get(4).getTime());
		touchKey(fourth.getMidiNumber());
		// Both touches must count as hits.
		assertEquals(2, (int) logic("mHitCount"));
	}

	@Test
	public void theSettingsChooseWhatTheGameDraws() {
		// Written before start, because GameLogic reads the settings only in its constructor.
		RuntimeEnvironment.getApplication().getSharedPreferences("PMPrefs", 0).edit()
				.putBoolean("ShowStars", false).putBoolean("ShowNoteNames", true).commit();
		start(1);
		SongNote first = rightHand().get(0);
		runTo(first.getTime());
		touchKey(first.getMidiNumber());
		// Cleared after the hit so that only the textures bound by the next frame are checked.
		mHost.boundTextures.clear();
		mHost.frames(1, 10);
		// Textures in load order: notes and background 1-3, keys 4-7, note names 8, stars 9-11.
		assertTrue(mHost.boundTextures.contains(8));
		// Stars are off, so no star texture is bound even though the hit was graded.
		assertFalse(mHost.boundTextures.contains(9));
	}

	@Test
	public void autoPlaySoundsTheNotesAndEndsAtTheLevelSelection() {
		// Level 3 is auto play: the game plays every channel itself.
		start(3);
		SoundPool pool = logic("mSoundPool");
		ShadowSoundPool sounds = shadowOf(pool);
		SongNote[] all = ReflectionHelpers.getField(logic("mSongArea"), "mNotes");
		runTo(all[0].getTime() + 20);
		// The odd MIDI number at or below the note, whose sample playNote uses. For example, 60
		// gives 59 and 61 gives 61.
		int odd = all[0].getMidiNumber() - 1 + all[0].getMidiNumber() % 2;
		// The sample index is (odd - 21) / 2, as in playNote, so 59 gives 19.
		int sample = ReflectionHelpers.<int[]>getStaticField(GameLogic.class, "NOTE_SAMPLES")[(odd - 21) / 2];
		// An even note plays its sample one semitone up, at a rate of 2^(1/12), about 1.0595.
		float rate = all[0].getMidiNumber() % 2 == 1 ? 1f : (float) Math.pow(2, 1 / 12.0);
		assertEquals(rate, sounds.getResourcePlaybacks(sample).get(0).rate, 1e-4);
		assertTrue(((PianoKeyboard) logic("mKeyboard")).getPianoKeys()[all[0].getMidiNumber() - 21].isPressed());
		runToEnd();
		assertTrue(mController.get().isFinishing());
		// Auto play finishes without starting the scores screen.
		assertNull(shadowOf(mController.get()).getNextStartedActivity());
	}

	@Test
	public void waitModeHoldsTheSongAtANoteUntilItIsPlayed() {
		// Level 2 waits for key presses.
		start(2);
		SongNote first = rightHand().get(0);
		// Runs about 2000 ms past the first note's time, while wait mode holds the song time
		// exactly at that note.
		mHost.frames((int) first.getTime() / 20 + 100, 20);
		assertEquals(first.getTime(), songTime());
		touchKey(first.getMidiNumber());
		// Once the note is played, the song moves on.
		mHost.frames(5, 20);
		assertTrue(songTime() > first.getTime());
	}

	@Test
	public void customPlayTakesItsHandSpeedTranspositionAndWaitFromTheSettings() throws Exception {
		// Left hand, half speed, one octave up, waiting for key presses.
		RuntimeEnvironment.getApplication().getSharedPreferences("PMPrefs", 0).edit()
				.putString("PlayHand", "1").putString("SongSpeed", "0.5").putString("Transposition", "12")
				.putBoolean("WaitKeyPress", true).commit();
		List<int[]> leftHand = new ArrayList<>();
		// Reads the song's raw file, where each line holds time, channel and MIDI number. Channel
		// 1 is the hand that PlayHand "1" selects.
		try (Scanner file = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.chpn_op7_1))) {
			while (file.hasNextLine()) {
				String[] line = file.nextLine().split(",");
				if (line[1].equals("1")) {
					leftHand.add(new int[] { Integer.parseInt(line[0]), Integer.parseInt(line[2]) });
				}
			}
		}
		start(4);
		for (int[] note : leftHand.subList(0, 2)) {
			// Runs 2t + 4000 ms of frames for a note at file time t, which is past where wait mode
			// should hold it.
			mHost.frames(2 * note[0] / 20 + 200, 20);
			// Held at twice the file time plus 2000. For example, t = 1000 gives 4000.
			assertEquals(2 * note[0] + 2000, songTime());
			// A transposition of 12 moves each key one octave up.
			touchKey(note[1] + 12);
		}
		mHost.frames(5, 20);
		assertTrue(songTime() > 2 * leftHand.get(1)[0] + 2000);
	}

	@Test
	public void pauseStopsTheSongTimeUntilResumeAndExitEndsTheGame() {
		GameActivity activity = start(1);
		mHost.frames(50, 20);
		// Touches the button after 50 frames have run.
		touchPauseButton();
		long paused = songTime();
		mHost.frames(50, 20);
		// Paused frames leave the song time unchanged.
		assertEquals(paused, songTime());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.frames(5, 20);
		long resumed = songTime();
		// Resume resets the update clock, so the paused time is not counted. Five 20 ms frames add
		// about 100 ms, and 120 allows some slack.
		assertTrue(resumed > paused && resumed <= paused + 120);

		// Back pauses the game too and shows the same dialog.
		activity.onBackPressed();
		mHost.frames(50, 20);
		assertEquals(resumed, songTime());
		// Exit finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.frames(1, 20);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecreatedGameGoesOnWhereItWas() {
		start(1);
		List<SongNote> notes = rightHand();
		runTo(notes.get(0).getTime());
		touchKey(notes.get(0).getMidiNumber());
		runTo(notes.get(1).getTime());
		touchKey(notes.get(1).getMidiNumber());
		runTo(notes.get(2).getTime());
		long before = songTime();

		// Recreation saves GameLogic's state and builds a new activity and renderer, so GlHost
		// must be rebuilt for the new view.
		mController.recreate();
		mHost = new GlHost(mController.get());
		// The song time comes back from the saved bundle.
		assertEquals(before, songTime());
		touchKey(notes.get(2).getMidiNumber());
		runToEnd();
		Bundle extras = scores();
		// Two hits before recreation and one after, all perfect, give 300 points. The saved combo
		// carries the run on to 3.
		assertEquals(300, extras.getLong("it.b77.pianomasterchopin.scores"));
		assertEquals(3, extras.getInt("it.b77.pianomasterchopin.max_combo"));
	}

	@Test
	public void aPressedBlackKeyAfterAPressedWhiteKeyIsDrawnPressed() {
		// Here only the host's gl and boundTextures are used; no activity is involved.
		GlHost host = new GlHost();
		// An offset of 0 leaves the keyboard unscrolled.
		PianoKeyboard keyboard = new PianoKeyboard(RuntimeEnvironment.getApplication(), 0);
		keyboard.initGl(host.gl);
		keyboard.setKeyBoardSize(480, 200);
		// D2, the last white key in view with ten keys across, then A#0.
		keyboard.keyDown(17);
		keyboard.keyDown(1);
		host.boundTextures.clear();
		keyboard.draw(host.gl, false);
		// Textures in load order: white 1, black 2, white pressed 3, black pressed 4.
		assertTrue(host.boundTextures.contains(4));
		// The pressed black texture is first bound no earlier than the plain black one.
		assertFalse(host.boundTextures.indexOf(4) < host.boundTextures.indexOf(2));
	}
}
