/*
 * Shows the score of a finished play beside the stored best for the same song and play level,
 * stores the new score when there was no best or it is beaten, and plays a cue sound. onCreate
 * reads the new result from the launching intent's extras and, on first creation only, looks up
 * and may write the stored best through DbAdapter. The previous values live in fields that
 * onSaveInstanceState keeps, so a recreated activity shows the same comparison without touching
 * the database again. onPause stops the sound and onStop releases it.
 */
package it.b77.pianomasterchopin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ViewHighScoresActivity extends Activity {
	
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants.
     */
    private static final String KEY_PREVIOUS_POINTS = "previous_points";
    private static final String KEY_PREVIOUS_RATING = "previous_rating";
    private static final String KEY_PREVIOUS_MAX_COMBO = "previous_max_combo";
    /**
     * The previous best as displayed; -1 in all three fields means there is none, either for the
     * custom level or on the first score for a song and level.
     */
    private long mPreviousPoints;
    private int mPreviousRating;
    private int mPreviousMaxCombo;
    /**
     * Set only on first creation, and stays null if MediaPlayer.create fails; released and cleared
     * in onStop.
     */
    private MediaPlayer mMediaPlayer = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscores);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Absent int or long keys read as 0 from the Bundle, so song id and level would fall back
		// to 0.
		Bundle extras = getIntent().getExtras();
		int songId = extras
				.getInt("it.b77.pianomasterchopin.song_id");
		long newPoints = extras.getLong("it.b77.pianomasterchopin.scores");
		int newRating = extras.getInt("it.b77.pianomasterchopin.rating");
		int newMaxCombo = extras.getInt("it.b77.pianomasterchopin.max_combo");
		int playLevel =  extras.getInt("it.b77.pianomasterchopin.play_level");

		// On recreation the database may already hold the new score, so rereading it would show
		// the new score as the previous one; the saved fields avoid that and also skip a second
		// write.
		if (savedInstanceState != null) {
			mPreviousPoints = savedInstanceState
					.getLong(KEY_PREVIOUS_POINTS);
			mPreviousRating = savedInstanceState.getInt(KEY_PREVIOUS_RATING);
			mPreviousMaxCombo = savedInstanceState.getInt(KEY_PREVIOUS_MAX_COMBO);
		} else {
			// Custom-level results are never looked up or stored, so the screen always shows no
			// previous score for them.
			if (playLevel == GameLogic.LEVEL_CUSTOM) {
				mPreviousMaxCombo = -1;
				mPreviousRating = -1;
				mPreviousPoints = -1;
				mMediaPlayer = MediaPlayer.create(getApplicationContext(),
						R.raw.app_no_top);
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
			} else { 
				DbAdapter dbHelper = new DbAdapter(getApplicationContext());
				dbHelper.open();
				SavedScore savedScore = dbHelper.getScore(songId, playLevel);
				// No stored row for this song and level: the new score is saved whatever its
				// value, and the screen is treated as a new best.
				if (savedScore == null) {
					mPreviousMaxCombo = -1;
					mPreviousRating = -1;
					mPreviousPoints = -1;
					dbHelper.updateScore(songId, newPoints, newRating, newMaxCombo, playLevel);
					mMediaPlayer = MediaPlayer.create(getApplicationContext(),
							R.raw.app_no_top);
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
				} else { 
					mPreviousPoints = savedScore.getPoints();
					mPreviousRating = savedScore.getRating();
					mPreviousMaxCombo = savedScore.getMaxCombo();
					
					// Strictly greater, so a tie keeps the old row; for example, new 1200 against
					// stored 1200 plays the no-top sound.
					if (newPoints > savedScore.getPoints()) { 
						dbHelper.updateScore(songId, newPoints, newRating, newMaxCombo, playLevel);
						mMediaPlayer = MediaPlayer.create(getApplicationContext(),
								R.raw.app_top);
						if (mMediaPlayer != null) {
							mMediaPlayer.start();
						}
					} else { 
						mMediaPlayer = MediaPlayer.create(getApplicationContext(),
								R.raw.app_no_top);
						if (mMediaPlayer != null) {
							mMediaPlayer.start();
						}
					}
				}
				// Closed only on the path that opened it, after the read and any write.
				dbHelper.close();
			}
		}
		
		Resources resources = getResources();
		// A rating is used as an index into both this color array and the rating string array, so
		// it must be within their bounds; getColor falls back to 0.
		TypedArray colorArray = resources.obtainTypedArray(R.array.rating_color);
		
		((TextView) findViewById(R.id.txtCurrentPoints)).setText(String.valueOf(newPoints));
		((TextView) findViewById(R.id.txtCurrentPoints)).setTextColor(colorArray.getColor(newRating, 0));
		((TextView) findViewById(R.id.txtCurrentMaxCombo)).setText(String.valueOf(newMaxCombo));
		((TextView) findViewById(R.id.txtCurrentMaxCombo)).setTextColor(colorArray.getColor(newRating, 0));
		((TextView) findViewById(R.id.txtCurrentRating)).setText(resources.getStringArray(R.array.rating)[newRating]);
		((TextView) findViewById(R.id.txtCurrentRating)).setTextColor(colorArray.getColor(newRating, 0));
		
		// A negative value marks no previous score: dashes in the first rating color, with both
		// headers using the top labels.
		if (mPreviousPoints < 0) {
			((TextView) findViewById(R.id.txtPreviousPoints)).setText("-");
			((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(colorArray.getColor(0, 0));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText("-");
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(colorArray.getColor(0, 0));
			((TextView) findViewById(R.id.txtPreviousRating)).setText("-");
			((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(colorArray.getColor(0, 0));
			((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
			((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);
		} else {
			((TextView) findViewById(R.id.txtPreviousPoints)).setText(String.valueOf(mPreviousPoints));
			((TextView) findViewById(R.id.txtPreviousPoints)).setTextColor(colorArray.getColor(mPreviousRating, 0));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setText(String.valueOf(mPreviousMaxCombo));
			((TextView) findViewById(R.id.txtPreviousMaxCombo)).setTextColor(colorArray.getColor(mPreviousRating, 0));
			((TextView) findViewById(R.id.txtPreviousRating)).setText(resources.getStringArray(R.array.rating)[mPreviousRating]);
			((TextView) findViewById(R.id.txtPreviousRating)).setTextColor(colorArray.getColor(mPreviousRating, 0));
			// Same strict comparison as the stored-score check, so on first creation the labels
			// agree with the sound chosen there.
			if (newPoints > mPreviousPoints) {
				((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_top);
				((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_top);
			} else { 
				((TextView) findViewById(R.id.txtCurrentScore)).setText(R.string.lbl_current_score_no_top);
				((TextView) findViewById(R.id.txtPreviousScore)).setText(R.string.lbl_previous_score_no_top);
			}
		}
		
		// Recycled only after its last getColor call above.
		colorArray.recycle();

		findViewById(R.id.btnTryAgain)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes on all the extras this screen received, so the game restarts with
						// the same song and level.
						Intent newIntent = new Intent(ViewHighScoresActivity.this, GameActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newIntent.putExtras(getIntent().getExtras());
						startActivity(newIntent);
					}
				});

		findViewById(R.id.btnBackToMenu)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent newIntent = new Intent(ViewHighScoresActivity.this, PianoMasterActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					}
				});

	}

	/**
	 * Goes to the menu instead of returning to the finished game.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(ViewHighScoresActivity.this, PianoMasterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the field after release keeps onPause from calling a released player.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the cue only while it is still sounding.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the previous values are saved; the new ones come from the intent again on
		// recreation.
		outState.putLong(KEY_PREVIOUS_POINTS, mPreviousPoints);
		outState.putInt(KEY_PREVIOUS_RATING, mPreviousRating);
		outState.putInt(KEY_PREVIOUS_MAX_COMBO, mPreviousMaxCombo);
	}
	
}
