package it.b77.pianomasterchopin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * Joins SongArea, PianoKeyboard and ParticleManager into the game: the song clock, the notes the
 * game plays itself, touches, scoring, sound and the end of the game. The renderer calls it on the
 * GL thread and the activity on the UI thread, so the methods that change its state are
 * synchronized.
 */
public class GameLogic {
	private static final String EXTRA_SONG_ID = "it.b77.pianomasterchopin.song_id";
	private static final String EXTRA_PLAY_LEVEL = "it.b77.pianomasterchopin.play_level";

	private static final String KEY_SONG_TIME = "songTime";
	private static final String KEY_POINTS = "points";
	private static final String KEY_COMBO = "combo";
	private static final String KEY_MAX_COMBO = "maxCombo";
	private static final String KEY_HIT_COUNT = "hitCount";

	/** Levels 0, 1 and 2 are fixed; 3 plays the song by itself; 4 reads the custom play settings. */
	static final int LEVEL_AUTO = 3;
	static final int LEVEL_CUSTOM = 4;
	/** Speed, note time (ms) and wait for key press of levels 0, 1 and 2; 2 is the gentlest. */
	private static final double[] LEVEL_SPEED = { 0.75, 1.0, 0.75 };
	private static final long[] LEVEL_NOTE_TIME = { 250, 200, 300 };
	private static final boolean[] LEVEL_WAIT_KEY_PRESS = { false, false, true };

	/** A hit whose timing is below these shares of the note time is perfect or great, else good. */
	private static final float PERFECT_TIMING = 0.25f;
	private static final float GREAT_TIMING = 0.5f;
	private static final int[] HIT_POINTS = { 20, 50, 100 };
	private static final int[] HIT_STARS = { 4, 7, 10 };
	private static final int[] HIT_STAR_COLOR = { ParticleManager.STAR_BRONZE, ParticleManager.STAR_SILVER, ParticleManager.STAR_GOLD };
	private static final int[] HIT_STRING = { ParticleManager.STRING_GOOD, ParticleManager.STRING_GREAT, ParticleManager.STRING_PERFECT };

	/** The keyboard's share of the screen height. */
	private static final float KEYBOARD_HEIGHT = 0.25f;
	/** How long a key that the game plays itself shows pressed (ms). */
	private static final long AUTO_KEY_PRESS_TIME = 150;

	/**
	 * One sample for each odd MIDI number from A0 (21) to B7 (107); an even number plays the sample
	 * below it one semitone up.
	 */
	private static final int[] NOTE_SAMPLES = {
		R.raw.note_a0, R.raw.note_b0, R.raw.note_db1, R.raw.note_eb1, R.raw.note_f1, R.raw.note_g1,
		R.raw.note_a1, R.raw.note_b1, R.raw.note_db2, R.raw.note_eb2, R.raw.note_f2, R.raw.note_g2,
		R.raw.note_a2, R.raw.note_b2, R.raw.note_db3, R.raw.note_eb3, R.raw.note_f3, R.raw.note_g3,
		R.raw.note_a3, R.raw.note_b3, R.raw.note_db4, R.raw.note_eb4, R.raw.note_f4, R.raw.note_g4,
		R.raw.note_a4, R.raw.note_b4, R.raw.note_db5, R.raw.note_eb5, R.raw.note_f5, R.raw.note_g5,
		R.raw.note_a5, R.raw.note_b5, R.raw.note_db6, R.raw.note_eb6, R.raw.note_f6, R.raw.note_g6,
		R.raw.note_a6, R.raw.note_b6, R.raw.note_db7, R.raw.note_eb7, R.raw.note_f7, R.raw.note_g7,
		R.raw.note_a7, R.raw.note_b7 };
	private static final float SEMITONE_UP = (float) Math.pow(2, 1 / 12.0);

	private Context mContext;
	private GameActivity mGameActivity;
	private SongArea mSongArea;
	private PianoKeyboard mKeyboard;
	private ParticleManager mParticles;
	private SoundPool mSoundPool;
	private int[] mSoundIds = new int[NOTE_SAMPLES.length];

	private int mSongId;
	private int mPlayLevel;
	private int mPlayChannel = 0;
	private boolean mWaitKeyPress = false;
	private boolean mAutoPlay = false;
	private boolean mPlayAccompaniment = true;

	private boolean mShowStars;
	private boolean mShowWrong;
	private boolean mShowHit;
	private boolean mShowCombo;
	private boolean mShowTime;
	private boolean mShowNoteNames;

	private long mSongTime = 0;
	private long mLastUpdateTime;
	private long mLastSongMoveTime;
	private boolean mPaused = false;
	private boolean mGameOver = false;

	private long mPoints = 0;
	private int mCombo = 0;
	private int mMaxCombo = 0;
	private int mHitCount = 0;

	private long[] mKeyReleaseTime = new long[88];
	private float[] mCoords = new float[2];
	private float mPauseButtonX;
	private float mPauseButtonY;
	private float mPauseButtonSize;

	public GameLogic(Bundle gameOptions, Bundle savedInstanceState, Context context, GameActivity gameActivity) {
		mContext = context;
		mGameActivity = gameActivity;
		mSongId = gameOptions.getInt(EXTRA_SONG_ID);
		mPlayLevel = gameOptions.getInt(EXTRA_PLAY_LEVEL);

		SharedPreferences settings = context.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
		double speed = 1.0;
		long noteTime = 200;
		int transpose = 0;
		if (mPlayLevel == LEVEL_CUSTOM) {
			mWaitKeyPress = settings.getBoolean("WaitKeyPress", false);
			speed = Double.parseDouble(settings.getString("SongSpeed", "1.0"));
			noteTime = Long.parseLong(settings.getString("NoteTime", "200"));
			transpose = Integer.parseInt(settings.getString("Transposition", "0"));
			mPlayChannel = Integer.parseInt(settings.getString("PlayHand", "0"));
			mPlayAccompaniment = settings.getBoolean("PlayAccompaniment", true);
		} else if (mPlayLevel == LEVEL_AUTO) {
			mAutoPlay = true;
		} else {
			speed = LEVEL_SPEED[mPlayLevel];
			noteTime = LEVEL_NOTE_TIME[mPlayLevel];
			mWaitKeyPress = LEVEL_WAIT_KEY_PRESS[mPlayLevel];
		}
		mShowStars = settings.getBoolean("ShowStars", true);
		mShowWrong = settings.getBoolean("ShowWrong", true);
		mShowHit = settings.getBoolean("ShowHit", true);
		mShowCombo = settings.getBoolean("ShowCombo", true);
		mShowTime = settings.getBoolean("ShowTime", true);
		mShowNoteNames = settings.getBoolean("ShowNoteNames", false);

		if (savedInstanceState != null) {
			mSongTime = savedInstanceState.getLong(KEY_SONG_TIME);
			mPoints = savedInstanceState.getLong(KEY_POINTS);
			mCombo = savedInstanceState.getInt(KEY_COMBO);
			mMaxCombo = savedInstanceState.getInt(KEY_MAX_COMBO);
			mHitCount = savedInstanceState.getInt(KEY_HIT_COUNT);
		}

		mSongArea = new SongArea(context, mSongId, speed, noteTime, transpose, mPlayChannel, savedInstanceState);
		mKeyboard = new PianoKeyboard(context, mSongArea.getKeyBoardOffset());
		mParticles = new ParticleManager(context);
		mParticles.setKeyboardOffset(mSongArea.getKeyBoardOffset());

		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < NOTE_SAMPLES.length; i++) {
			mSoundIds[i] = mSoundPool.load(context, NOTE_SAMPLES[i], 1);
		}
		mLastSongMoveTime = SystemClock.uptimeMillis();
	}

	public void initGl(GL10 gl) {
		mSongArea.initGl(gl);
		mKeyboard.initGl(gl);
		mParticles.initGl(gl, mWaitKeyPress);
	}

	/**
	 * The keyboard along the bottom, the song area above it, the effects over the whole screen.
	 */
	public synchronized void setScreenSize(int width, int height) {
		float keyboardHeight = height * KEYBOARD_HEIGHT;
		mKeyboard.setKeyBoardSize(width, keyboardHeight);
		mSongArea.setSize(mKeyboard.getPianoKeys(), mKeyboard.getWhiteKeyWidth(), mKeyboard.getBlackKeyWidth(), height - keyboardHeight, keyboardHeight, width);
		mParticles.setSize(width, height, keyboardHeight);
		setKeyboardOffset(mSongArea.initialMoveKeyboard());

		// The pause button where ParticleManager draws it: a square an eighth of the area above
		// the keyboard high, at the top right.
		mPauseButtonSize = (height - keyboardHeight) / 8;
		mPauseButtonX = width - mPauseButtonSize * 2 * 0.2f - mPauseButtonSize;
		mPauseButtonY = keyboardHeight + (height - keyboardHeight) * 0.875f;

		mLastUpdateTime = SystemClock.uptimeMillis();
	}

	private void setKeyboardOffset(float keyboardOffset) {
		mKeyboard.setKeyboardOffset(keyboardOffset);
		mParticles.setKeyboardOffset(keyboardOffset);
	}

	/**
	 * Moves the song on by the time since the last frame, unless paused or, in wait mode, held at
	 * the next note not yet played.
	 */
	public synchronized void updatePhysics() {
		long now = SystemClock.uptimeMillis();
		long elapsed = now - mLastUpdateTime;
		mLastUpdateTime = now;
		if (mPaused || mGameOver) {
			return;
		}

		long songTime = mSongTime + elapsed;
		if (mWaitKeyPress) {
			songTime = mSongArea.getSongStopTime(songTime);
		}
		long songElapsed = songTime - mSongTime;
		if (songElapsed != 0) {
			mLastSongMoveTime = now;
		}
		mSongTime = songTime;

		// The game plays every note in auto play, else the other hand's as accompaniment.
		if (mAutoPlay || mPlayAccompaniment) {
			SongNote note;
			while ((note = mSongArea.getNoteToBePlayed(mSongTime, mAutoPlay ? -1 : 1 - mPlayChannel)) != null) {
				int keyIndex = note.getMidiNumber() - mKeyboard.getNoteFirstKey();
				mKeyboard.keyDown(keyIndex);
				// No pointer has a negative id, so a finger's up never releases a key the game holds.
				mKeyboard.getPianoKeys()[keyIndex].setPointerId(-1);
				mKeyReleaseTime[keyIndex] = now + AUTO_KEY_PRESS_TIME;
				playNote(note.getMidiNumber());
			}
		}
		PianoKey[] keys = mKeyboard.getPianoKeys();
		for (int i = 0; i < keys.length; i++) {
			if (mKeyReleaseTime[i] != 0 && mKeyReleaseTime[i] <= now) {
				keys[i].setPressed(false);
				mKeyReleaseTime[i] = 0;
			}
		}

		while (mSongArea.getMissed(mSongTime, mCoords) >= 0) {
			mCombo = 0;
			if (mShowHit) {
				mParticles.setString(ParticleManager.STRING_MISS);
			}
		}

		setKeyboardOffset(mSongArea.moveKeyboard(mSongTime, songElapsed));
		mParticles.moveParticles(elapsed, (float) mSongTime / mSongArea.getGameOverTime());

		if (mSongTime > mSongArea.getGameOverTime()) {
			endGame();
		}
	}

	/**
	 * Auto play goes back to the level selection; the other levels go to the scores screen.
	 */
	private void endGame() {
		mGameOver = true;
		mSoundPool.release();
		final Intent intent;
		if (mAutoPlay) {
			intent = null;
		} else {
			int ratingCount = mContext.getResources().getStringArray(R.array.rating).length;
			intent = new Intent(mContext, ViewHighScoresActivity.class);
			intent.putExtra(EXTRA_SONG_ID, mSongId);
			intent.putExtra(EXTRA_PLAY_LEVEL, mPlayLevel);
			intent.putExtra("it.b77.pianomasterchopin.scores", mPoints);
			intent.putExtra("it.b77.pianomasterchopin.rating", (ratingCount - 1) * mHitCount / mSongArea.getNoteCount());
			intent.putExtra("it.b77.pianomasterchopin.max_combo", mMaxCombo);
		}
		mGameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (intent != null) {
					mGameActivity.startActivity(intent);
				}
				mGameActivity.finish();
			}
		});
	}

	/**
	 * The pause button pauses the game; a key sounds and is graded against the notes due.
	 */
	public synchronized void pointerDown(int pointerId, float x, float y) {
		if (mPaused || mGameOver) {
			return;
		}
		if (x >= mPauseButtonX && x <= mPauseButtonX + mPauseButtonSize && y >= mPauseButtonY && y <= mPauseButtonY + mPauseButtonSize) {
			pauseGame();
			mGameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGameActivity.showPauseDialog();
				}
			});
			return;
		}

		int keyIndex = mKeyboard.pointerDown(pointerId, x, y);
		if (keyIndex < 0) {
			return;
		}
		playNote(mKeyboard.getPianoKeys()[keyIndex].getMidiNumber());

		float timing = mSongArea.testHit(keyIndex, mSongTime, SystemClock.uptimeMillis() - mLastSongMoveTime, mCoords);
		if (timing < 0) {
			mCombo = 0;
			if (mShowWrong) {
				mParticles.addWrong(x, y);
			}
			return;
		}

		// 0 good, 1 great, 2 perfect
		int grade = timing < PERFECT_TIMING ? 2 : timing < GREAT_TIMING ? 1 : 0;
		mPoints += HIT_POINTS[grade];
		mHitCount++;
		mCombo++;
		if (mCombo > mMaxCombo) {
			mMaxCombo = mCombo;
		}
		if (mShowStars) {
			mParticles.addStars(mCoords[0], mCoords[1], HIT_STAR_COLOR[grade], HIT_STARS[grade]);
		}
		if (mShowHit) {
			mParticles.setString(HIT_STRING[grade]);
		}
		if (mShowCombo) {
			mParticles.setCombo(mCombo);
		}
	}

	public synchronized void pointerUp(int pointerId) {
		mKeyboard.pointerUp(pointerId);
	}

	private void playNote(int midiNumber) {
		if (midiNumber % 2 == 1) {
			mSoundPool.play(mSoundIds[(midiNumber - 21) / 2], 1, 1, 1, 0, 1);
		} else {
			mSoundPool.play(mSoundIds[(midiNumber - 22) / 2], 1, 1, 1, 0, SEMITONE_UP);
		}
	}

	public synchronized void pauseGame() {
		mPaused = true;
	}

	/**
	 * The time spent paused is not counted.
	 */
	public synchronized void resumeGame() {
		mPaused = false;
		mLastUpdateTime = SystemClock.uptimeMillis();
	}

	/**
	 * Beside SongArea's own keys, so that a recreated game goes on with the song.
	 */
	public synchronized void onSaveInstanceState(Bundle outState) {
		mSongArea.onSaveInstanceState(outState);
		outState.putLong(KEY_SONG_TIME, mSongTime);
		outState.putLong(KEY_POINTS, mPoints);
		outState.putInt(KEY_COMBO, mCombo);
		outState.putInt(KEY_MAX_COMBO, mMaxCombo);
		outState.putInt(KEY_HIT_COUNT, mHitCount);
	}

	public synchronized void draw(GL10 gl) {
		mSongArea.drawBackground(gl);
		mSongArea.draw(gl, mSongTime);
		mKeyboard.draw(gl, mShowNoteNames);
		mParticles.drawParticlesBottom(gl, mShowTime);
		mParticles.drawParticlesTop(gl);
	}
}
