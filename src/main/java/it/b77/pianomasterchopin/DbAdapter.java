/*
 * Keeps the last stored score for each pair of song and play level in an SQLite table. The table's
 * primary key on that pair lets a new score replace the old one. open must be called before
 * getScore or updateScore, because both use the database it opens. close releases the database
 * through the helper.
 */
package it.b77.pianomasterchopin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the saved scores, one row per song and play level.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "scores.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_SCORES = "scores";
	private static final String KEY_SONG_ID = "song_id";
	private static final String KEY_PLAY_LEVEL = "play_level";
	private static final String KEY_POINTS = "points";
	private static final String KEY_RATING = "rating";
	private static final String KEY_MAX_COMBO = "max_combo";
	private static final String KEY_SCORE_DATE = "score_date";

	/**
	 * The composite primary key makes each (song_id, play_level) pair unique, and updateScore's
	 * replace depends on that.
	 */
	private static final String CREATE_TABLE_SCORES = "CREATE TABLE " + TABLE_SCORES + " ("
			+ KEY_SONG_ID + " INTEGER NOT NULL, "
			+ KEY_PLAY_LEVEL + " INTEGER NOT NULL, "
			+ KEY_POINTS + " INTEGER NOT NULL, "
			+ KEY_RATING + " INTEGER NOT NULL, "
			+ KEY_MAX_COMBO + " INTEGER NOT NULL, "
			+ KEY_SCORE_DATE + " INTEGER NOT NULL, "
			+ "PRIMARY KEY (" + KEY_SONG_ID + ", " + KEY_PLAY_LEVEL + "))";

	/**
	 * Creates the table the first time the database file is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_SCORES);
		}

		/**
		 * Only version 1 exists, so there is nothing to upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The context used to build the helper; mDb is set only by open.
	 */
	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DbAdapter(Context context) {
		mContext = context;
	}

	public void open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the database the helper opened. mDb is not cleared, so open must be called again
		// before any further query.
		mDbHelper.close();
	}

	/**
	 * Returns the stored score of the song at the play level, or null if none is stored.
	 */
	public SavedScore getScore(int songId, int playLevel) {
		// Columns are read back by their position in this projection: points 0, rating 1, max
		// combo 2, date 3.
		Cursor c = mDb.query(TABLE_SCORES,
				new String[] { KEY_POINTS, KEY_RATING, KEY_MAX_COMBO, KEY_SCORE_DATE },
				KEY_SONG_ID + " = ? AND " + KEY_PLAY_LEVEL + " = ?",
				new String[] { String.valueOf(songId), String.valueOf(playLevel) },
				null, null, null);
		// The finally block closes the cursor both when no row is found and when a score is
		// returned.
		try {
			if (!c.moveToFirst())
				return null;
			// The song and level are not selected, so they come from the arguments.
			return new SavedScore(songId, c.getLong(0), c.getInt(1), c.getInt(2), c.getLong(3), playLevel);
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the score with the current date, replacing the one of the same song and play level.
	 */
	public void updateScore(int songId, long points, int rating, int maxCombo, int playLevel) {
		ContentValues values = new ContentValues();
		values.put(KEY_SONG_ID, songId);
		values.put(KEY_PLAY_LEVEL, playLevel);
		values.put(KEY_POINTS, points);
		values.put(KEY_RATING, rating);
		values.put(KEY_MAX_COMBO, maxCombo);
		// Milliseconds since the epoch, stored in an INTEGER column.
		values.put(KEY_SCORE_DATE, System.currentTimeMillis());
		// CONFLICT_REPLACE deletes any row with the same song and level and inserts this one,
		// whatever the points of either.
		mDb.insertWithOnConflict(TABLE_SCORES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
