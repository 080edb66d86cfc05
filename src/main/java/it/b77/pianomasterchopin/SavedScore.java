/*
 * Immutable record of one saved song result: points, rating, best combo, date and play level are
 * set once by the constructor and then only read.
 */
package it.b77.pianomasterchopin;

public class SavedScore {
	private int mSongID;
	public int getSongID() {
		return mSongID;
	}

	public long getPoints() {
		return mPoints;
	}

	public int getRating() {
		return mRating;
	}

	public int getMaxCombo() {
		return mMaxCombo;
	}

	public long getScoreDate() {
		return mScoreDate;
	}

	public int getPlayLevel() {
		return mPlayLevel;
	}

	private long mPoints;
	/**
	 * The rating is used as an index into the rating label and color arrays when scores are
	 * listed.
	 */
	private int mRating;
	private int mMaxCombo;
	private long mScoreDate;
	private int mPlayLevel;
	
	public SavedScore(int songID, long points, int rating, int maxCombo, long scoreDate, int playLevel) {
		this.mSongID = songID;
		this.mPoints = points;
		this.mRating = rating;
		this.mMaxCombo = maxCombo;
		this.mScoreDate = scoreDate;
		this.mPlayLevel = playLevel;
	}
}
