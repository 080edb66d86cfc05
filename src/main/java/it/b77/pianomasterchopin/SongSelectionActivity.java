/*
 * Builds one row per song from parallel resource arrays, filling in the title, author, duration,
 * difficulty and three saved ratings read from the database. Clicking a row opens the play level
 * selection for that song. The database stays open for the whole loop and is closed only after the
 * last row, and the color array is recycled once all rows are built.
 */
package it.b77.pianomasterchopin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SongSelectionActivity extends Activity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songselection);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		TypedArray ratingColors = this.getResources().obtainTypedArray(R.array.rating_color);
	
		DbAdapter db = new DbAdapter(this.getApplicationContext());
        db.open();
        
        LinearLayout songList = this.findViewById(R.id.song_list);
        
        // The song count comes from song_names, and the id, author, duration and difficulty arrays
        // are read with the same index, so each must be at least this long.
        int n = this.getResources().getStringArray(R.array.song_names).length;
        
		for (int i=0; i<n; i++) {
			
			// Adds a padded empty TextView as a spacer between rows, so none comes before the
			// first row.
			if (i!=0) {
				TextView v = new TextView(this.getApplicationContext());
				v.setPadding(10, 0, 0, 0);
				songList.addView(v);
			}
			
			// Crea layout dal modello "song_presentation.xml"
			LayoutInflater inflater = this.getLayoutInflater();
			View v = inflater.inflate(R.layout.song_presentation, null);
			
			// Identifica la canzone
			int id = this.getResources().getIntArray(R.array.song_ids)[i];
			// The row's view id holds the song id, and onClick reads it back to know which song
			// was chosen.
			v.setId(id);
			
			// Imposta titolo 
			TextView txtTitle = v.findViewById(R.id.txtTitle);
			txtTitle.setText(this.getResources().getStringArray(R.array.song_names)[i]);
			
			// Imposta autore
			TextView txtAuthor = v.findViewById(R.id.txtAuthor);
			txtAuthor.setText(this.getResources().getStringArray(R.array.song_authors)[i]);
			
			// Imposta durata
			TextView txtDuration = v.findViewById(R.id.txtDuration);
			int d = this.getResources().getIntArray(R.array.song_duration)[i];
			// Seconds are split into minutes and seconds, and the seconds are padded to two
			// digits; for example, 185 gives 3 and 5, shown as 3:05.
			String min = Integer.toString(d / 60);
			String sec = Integer.toString(d % 60);
			if (sec.length() < 2)
				sec = "0" + sec;
			txtDuration.setText(min + ":" + sec);
			
			// Imposta difficoltà
			TextView txtDifficulty = v.findViewById(R.id.txtDifficulty);
			d = this.getResources().getIntArray(R.array.song_difficulty)[i];
			// The difficulty value is an index into the difficulties label array.
			txtDifficulty.setText(this.getResources().getStringArray(R.array.difficulties)[d]);

			// Imposta punteggi
			TextView txtScores;
			SavedScore s;
			
			txtScores = v.findViewById(R.id.txtScores0);
			// The three cells show play levels 2, 0 and 1 in that order. A null score means
			// nothing is saved and shows "-" in the color at index 0. Otherwise the rating picks
			// both the label and the color.
			s = db.getScore(id, 2);
			if (s == null) {
				txtScores.setText("-");
				txtScores.setTextColor(ratingColors.getColor(0, 0));
				} else {
					txtScores.setText(this.getResources().getStringArray(R.array.rating)[s.getRating()]);
					txtScores.setTextColor(ratingColors.getColor(s.getRating(), 0));
				}
			
			txtScores = v.findViewById(R.id.txtScores1);
			s = db.getScore(id, 0);
			if (s == null) {
				txtScores.setText("-");
				txtScores.setTextColor(ratingColors.getColor(0, 0));
				} else {
					txtScores.setText(this.getResources().getStringArray(R.array.rating)[s.getRating()]);
					txtScores.setTextColor(ratingColors.getColor(s.getRating(), 0));
				}
			
			txtScores = v.findViewById(R.id.txtScores2);
			s = db.getScore(id, 1);
			if (s == null) {
				txtScores.setText("-");
				txtScores.setTextColor(ratingColors.getColor(0, 0));
				} else {
					txtScores.setText(this.getResources().getStringArray(R.array.rating)[s.getRating()]);
					txtScores.setTextColor(ratingColors.getColor(s.getRating(), 0));
				}
			
			v.setOnClickListener(this);
			songList.addView(v);
			
		}
		
		// Closed only after every row's scores have been read.
		db.close();
		ratingColors.recycle();
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(this, PlayLevelSelectionActivity.class);
		// The song id taken from the row's view id is passed under this extra key.
		i.putExtra("it.b77.pianomasterchopin.song_id", v.getId());
		this.startActivity(i);
	}
}
