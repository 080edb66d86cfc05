package it.b77.pianomasterchopin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SongArea
{
	private Context			 mContext;
	
	private int				 mLastDrawIndex;
	private float			 mKeyboardOffset;

	private float			 mAreaOriginY;					// coordinata y dell'inizio dell'area di gioco
	private float			 mAreaHeight;					// altezza dell'area di gioco (in pixel)
	private float			 mNoteHeight;					// altezza della nota (in pixel)
	private float			 mBlackNoteWidth;				// larghezza della nota nera
	private float			 mWhiteNoteWidth;				// larghezza della nota bianca
	private float			 mScreenWidth;					// larghezza dello schermo

	private long			 mAreaTime;						// intervallo di tempo dell'area di gioco (in millis)
	private long			 mNoteTime;						// tolleranza di tempo entro la quale la nota deve essere premuta (in millis)

	private int 			 mTextureNoteWhite;				// OpenGL ES texture number for "note white"
	private int 			 mTextureNoteBlack;				// OpenGL ES texture number for "note black"
	private int				 mTextureBackground;

	private FloatBuffer 	 mVerticesNoteWhite;
	private ShortBuffer 	 mIndicesNoteWhite;
	private FloatBuffer 	 mTexCoordsNoteWhite;
	private int				 mIndicesNoteWhiteCount;
	
	private FloatBuffer 	 mVerticesNoteBlack;
	private ShortBuffer 	 mIndicesNoteBlack;
	private FloatBuffer 	 mTexCoordsNoteBlack;
	private int				 mIndicesNoteBlackCount;
	
	private FloatBuffer 	 mVerticesBackground;
	private ShortBuffer 	 mIndicesBackground;
	private FloatBuffer 	 mTexCoordsBackground;
	private int				 mIndicesBackgroundCount;

	private FloatBuffer 	 mVerticesHitBar;
	private ShortBuffer 	 mIndicesHitBar;
	private int				 mIndicesHitBarCount;

	private static final String KEY_LAST_DRAW_INDEX = "lastDrawIndex";
	private static final String KEY_LAST_PLAY_INDEX = "lastPlayIndex";
	private static final String KEY_LAST_MISS_INDEX = "lastMissIndex";
	private static final String KEY_KEYBOARD_OFFSET = "keyboardOffset";

	private static final float  MIN_SCROLL_SPEED    = 0.04f;

	private int        		 mLastPlayIndex;
	private int        		 mLastMissIndex;

	private PianoKey[] 		 mKeys;								// tasti sulla tastiera
	private SongNote[] 		 mNotes;							// lista delle note della canzone

	private int				 mPlayChannel;						// canale da suonare

	private static final long SONG_INITIAL_DELAY = 2000;		// delay in milliseconds from song start to when first note is coming
	private static final long SONG_FINAL_DELAY   = 3000;		// delay in milliseconds from last note to game over


	public float getKeyBoardOffset()
	{
		return mKeyboardOffset;
	}


	public SongArea( Context ctx, int song_id, double speed, long note_time, int transpose, int play_channel, Bundle savedInstanceState )
	{
		mContext     = ctx;
		mPlayChannel = play_channel;
		mAreaTime    = SONG_INITIAL_DELAY;									// visualizza le note (lunghe) fino all'istante iniziale della canzone
		mNoteTime    = note_time;

		mLastDrawIndex  = 0;
		mLastPlayIndex  = 0;
		mLastMissIndex  = 0;

		if ( savedInstanceState != null ) {
			mLastDrawIndex  = savedInstanceState.getInt( KEY_LAST_DRAW_INDEX );
			mLastPlayIndex  = savedInstanceState.getInt( KEY_LAST_PLAY_INDEX );
			mLastMissIndex  = savedInstanceState.getInt( KEY_LAST_MISS_INDEX );
			mKeyboardOffset = savedInstanceState.getFloat( KEY_KEYBOARD_OFFSET );
		}

		// Must run after the saved indices are read, because loadSong marks the notes before them
		// as already pressed.
		loadSong( song_id, speed, transpose );
	}


	public void initGl( GL10 gl )
	{
		// Load the textures
		mTextureNoteWhite = Utils.loadTexture( gl, mContext, R.drawable.note_white );
		mTextureNoteBlack = Utils.loadTexture( gl, mContext, R.drawable.note_black );

		// background texture
		mTextureBackground = Utils.loadTexture( gl, mContext, R.drawable.background );
	}


	public void drawBackground( GL10 gl )
	{
		// Enable Texture Mapping
		gl.glEnable( GL10.GL_TEXTURE_2D );
	
		// Enable the vertex and texture state
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

		// Point to our buffers
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVerticesBackground );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoordsBackground );

		gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureBackground );		// Bind the texture to use
		gl.glLoadIdentity();

		gl.glDrawElements( GL10.GL_TRIANGLES, mIndicesBackgroundCount, GL10.GL_UNSIGNED_SHORT, mIndicesBackground );
	}


	public void draw( GL10 gl, long song_time )
	{
		boolean hit_note_in_area = false;

		// Enable Texture Mapping
		gl.glEnable( GL10.GL_TEXTURE_2D );
	
		// Enable the vertex and texture state
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

		// Point to our buffers
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVerticesNoteWhite );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoordsNoteWhite );

		// Bind the texture to use
		gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureNoteWhite );
	
		// draw white notes (colore 0 = tasto bianco)
		for ( int i = mLastDrawIndex; i < mNotes.length; i++ ) {
			// mKeys is indexed by MIDI distance from its first key, so it must hold consecutive
			// MIDI numbers covering every note loaded (21..108 after the clamp in loadSong).
			int note_index = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ( mNotes[i].getChannel() == mPlayChannel &&
				 mNotes[i].getTime() > song_time - mNoteTime && mKeys[note_index].getColor() == PianoKey.KEY_WHITE && !mNotes[i].isPressed() )
			{
				if ( mNotes[i].getTime() < song_time + mNoteTime ) {
					hit_note_in_area = true;
				}

				gl.glLoadIdentity();
	
				float x_offs = mKeys[note_index].getxOffset();
				// Notes at song_time sit on the hit bar and rise with time left. For example, a
				// note 1000 ms ahead with a 400 px area spanning 2000 ms is drawn 200 px from
				// mAreaOriginY.
				gl.glTranslatef( x_offs - mKeyboardOffset, mAreaOriginY + (mNotes[i].getTime() - song_time) * mAreaHeight / mAreaTime, 0.0f );
				gl.glDrawElements( GL10.GL_TRIANGLES, mIndicesNoteWhiteCount, GL10.GL_UNSIGNED_SHORT, mIndicesNoteWhite );
			}

			if ( mNotes[i].getTime() > song_time + mAreaTime ) {
				break;
			}
		}

		// Point to our buffers
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVerticesNoteBlack );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexCoordsNoteBlack );

		// Bind the texture to use
		gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureNoteBlack );
	
		// draw black notes (colore 1 = tasto nero)
		for ( int i = mLastDrawIndex; i < mNotes.length; i++ ) {
			int note_index = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ( mNotes[i].getChannel() == mPlayChannel &&
				 mNotes[i].getTime() > song_time - mNoteTime && mKeys[note_index].getColor() == PianoKey.KEY_BLACK && !mNotes[i].isPressed() )
			{
				if ( mNotes[i].getTime() < song_time + mNoteTime ) {
					hit_note_in_area = true;
				}

				gl.glLoadIdentity();
	
				float x_offs = mKeys[note_index].getxOffset();
				gl.glTranslatef( x_offs - mKeyboardOffset, mAreaOriginY + (mNotes[i].getTime() - song_time) * mAreaHeight / mAreaTime, 0.0f );
				gl.glDrawElements( GL10.GL_TRIANGLES, mIndicesNoteBlackCount, GL10.GL_UNSIGNED_SHORT, mIndicesNoteBlack );
			}

			if ( mNotes[i].getTime() > song_time + mAreaTime ) {
				break;
			}
		}

		gl.glDisable( GL10.GL_TEXTURE_2D );
		gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVerticesHitBar );
		
		// Green when any undrawn-but-pending note lies within mNoteTime of now, red otherwise.
		if ( hit_note_in_area ) {
			gl.glColor4f( 0.0f, 1.0f, 0.0f, 0.15f );
		} else {
			gl.glColor4f( 1.0f, 0.0f, 0.0f, 0.15f );
		}

		gl.glLoadIdentity();
		gl.glTranslatef( 0.0f, mAreaOriginY, 0.0f );

		gl.glDrawElements( GL10.GL_TRIANGLES, mIndicesHitBarCount, GL10.GL_UNSIGNED_SHORT, mIndicesHitBar );
		
		// Restores opaque white because the current color also tints textured draws under the
		// default texture environment.
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

		// update the start draw index
		for ( int i = mLastDrawIndex; i < mNotes.length; i++ ) {
			if ( mNotes[i].getChannel() == mPlayChannel && 	mNotes[i].getTime() > song_time - mNoteTime )
			{
				mLastDrawIndex = i;
				break;
			}
		}
	}


	public void setSize( PianoKey[] dsp_keys, float dsp_white_key_width, float dsp_black_key_width, float dsp_keyboard_height, float rel_keyboard_y, float dsp_screen_width )
	{
		mKeys        = dsp_keys;

		mBlackNoteWidth  = dsp_black_key_width;
		mWhiteNoteWidth  = dsp_white_key_width;

		mAreaHeight  = dsp_keyboard_height;
		// The height a note travels in mNoteTime. For example, 400 px * 200 ms / 2000 ms gives 40
		// px.
		mNoteHeight  = mAreaHeight * mNoteTime / mAreaTime;

		mAreaOriginY = rel_keyboard_y;

		mScreenWidth = dsp_screen_width;

		final float vertexWhiteNote[] = {
			0.0f , 0.0f        , 0.0f,
			mWhiteNoteWidth, 0.0f        , 0.0f,
			mWhiteNoteWidth, mNoteHeight , 0.0f,
			0.0f , mNoteHeight , 0.0f };

		final float vertexBlackNote[] = {
			0.0f , 0.0f        , 0.0f,
			mBlackNoteWidth, 0.0f        , 0.0f,
			mBlackNoteWidth, mNoteHeight , 0.0f,
			0.0f , mNoteHeight , 0.0f };

		final float vertexBackground[] = {
			0.0f , mAreaOriginY                , 0.0f,
			dsp_screen_width, mAreaOriginY                , 0.0f,
			dsp_screen_width, mAreaOriginY + mAreaHeight  , 0.0f,
			0.0f , mAreaOriginY + mAreaHeight  , 0.0f };

		final float vertexHitBar[] = {
			0.0f , 0.0f        , 0.0f,
			dsp_screen_width, 0.0f        , 0.0f,
			dsp_screen_width, mNoteHeight , 0.0f,
			0.0f , mNoteHeight , 0.0f };

	    final short indices[] = { 0, 1, 2, 2, 3, 0 };

		final float texCoords[] = {	0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };

		// Crops the background texture vertically so a square image fills the area without
		// stretching. For example, a 400 px area on an 800 px screen gives 0.5 - 200/800 = 0.25,
		// sampling v from 0.25 to 0.75. The value goes negative when the area is taller than the
		// screen is wide.
		float texBoffset = (0.5f - (mAreaHeight / 2.0f) / dsp_screen_width);
		final float texCoordsBg[] = {
			0.0f, texBoffset,
			1.0f, texBoffset,
			1.0f, 1.0f - texBoffset,
			0.0f, 1.0f - texBoffset };

		mVerticesNoteWhite = Utils.ArrayToBuffer( vertexWhiteNote );
		mIndicesNoteWhite = Utils.ArrayToBuffer( indices );
		mTexCoordsNoteWhite = Utils.ArrayToBuffer( texCoords );
		mIndicesNoteWhiteCount = indices.length;

		mVerticesNoteBlack = Utils.ArrayToBuffer( vertexBlackNote );
		mIndicesNoteBlack = Utils.ArrayToBuffer( indices );
		mTexCoordsNoteBlack = Utils.ArrayToBuffer( texCoords );
		mIndicesNoteBlackCount = indices.length;

		mVerticesHitBar = Utils.ArrayToBuffer( vertexHitBar );
		mIndicesHitBar = Utils.ArrayToBuffer( indices );
		mIndicesHitBarCount = indices.length;

		mVerticesBackground = Utils.ArrayToBuffer( vertexBackground );
		mIndicesBackground = Utils.ArrayToBuffer( indices );
		mTexCoordsBackground = Utils.ArrayToBuffer( texCoordsBg );
		mIndicesBackgroundCount = indices.length;
	}


	private void loadSong( int song_id, double speed, int transpose )
	{
		Resources resources;
		// An unknown song_id keeps this first piece.
		int resourceId = R.raw.chpn_op7_1;

		switch ( song_id ) {
			
			case 200: 	resourceId = R.raw.chpn_op7_1; break;
			case 201: 	resourceId = R.raw.chpn_op7_2; break;
			case 202: 	resourceId = R.raw.chpn_op10_e01; break;
			case 203: 	resourceId = R.raw.chpn_op10_e05; break;
			case 204: 	resourceId = R.raw.chpn_op10_e12; break;
			case  13: 	resourceId = R.raw.nocturne; break;
			case 205: 	resourceId = R.raw.chp_op18; break;
			case 206: 	resourceId = R.raw.chpn_op23; break;
			case 207: 	resourceId = R.raw.chpn_op25_e1; break;
			case 208: 	resourceId = R.raw.chpn_op25_e2; break;
			case 209: 	resourceId = R.raw.chpn_op25_e3; break;
			case 210: 	resourceId = R.raw.chpn_op25_e4; break;
			case 211: 	resourceId = R.raw.chpn_op25_e11; break;
			case 212: 	resourceId = R.raw.chpn_op25_e12; break;
			case 213: 	resourceId = R.raw.chpn_op27_1; break;
			case 214: 	resourceId = R.raw.chpn_op27_2; break;
			case 215: 	resourceId = R.raw.chpn_p1; break;
			case 216: 	resourceId = R.raw.chpn_p2; break;
			case 217: 	resourceId = R.raw.chpn_p3; break;
			case 218: 	resourceId = R.raw.chpn_p4; break;
			case 219: 	resourceId = R.raw.chpn_p5; break;
			case 220: 	resourceId = R.raw.chpn_p6; break;
			case 221: 	resourceId = R.raw.chpn_p7; break;
			case 222: 	resourceId = R.raw.chpn_p8; break;
			case 223: 	resourceId = R.raw.chpn_p9; break;
			case 224: 	resourceId = R.raw.chpn_p10; break;
			case 225: 	resourceId = R.raw.chpn_p11; break;
			case 226: 	resourceId = R.raw.chpn_p12; break;
			case 227: 	resourceId = R.raw.chpn_p13; break;
			case 228: 	resourceId = R.raw.chpn_p14; break;
			case 229: 	resourceId = R.raw.chpn_p15; break;
			case 230: 	resourceId = R.raw.chpn_p16; break;
			case 231: 	resourceId = R.raw.chpn_p17; break;
			case 232: 	resourceId = R.raw.chpn_p18; break;
			case 233: 	resourceId = R.raw.chpn_p19; break;
			case 234: 	resourceId = R.raw.chpn_p20; break;
			case 235: 	resourceId = R.raw.chpn_p21; break;
			case 236: 	resourceId = R.raw.chpn_p22; break;
			case 237: 	resourceId = R.raw.chpn_p23; break;
			case 238: 	resourceId = R.raw.chpn_p24; break;
			case 239: 	resourceId = R.raw.chp_op31; break;
			case 240: 	resourceId = R.raw.chpn_op33_2; break;
			case 241: 	resourceId = R.raw.chpn_op33_4; break;
			case 242: 	resourceId = R.raw.chpn_op35_1; break;
			case 243: 	resourceId = R.raw.chpn_op35_2; break;
			case 244: 	resourceId = R.raw.chpn_op35_3; break;
			case 245: 	resourceId = R.raw.chpn_op35_4; break;
			case 246: 	resourceId = R.raw.chpn_op53; break;
			case 247: 	resourceId = R.raw.chpn_op66; break;
		}

		BufferedReader reader = null;
		try {
			int count = 0;
			resources = mContext.getResources();
			InputStream raw = resources.openRawResource( resourceId );
			reader = new BufferedReader( new InputStreamReader( raw ) );
			String line;
			// The first pass only counts lines to size the array. The resource is opened again for
			// parsing.
			while ( ( line = reader.readLine() ) != null )
			{
				count++;
			}

			mNotes = new SongNote[count];
			reader.close();
			raw = resources.openRawResource( resourceId );
			reader = new BufferedReader( new InputStreamReader( raw ) );
			
			count = 0;
			while ( ( line = reader.readLine() ) != null )
			{
				// Each line is time, the second SongNote argument, and MIDI number. A blank or
				// malformed line throws, and the whole song falls back to the default below.
				String info[] = line.split( "," );
				long   time = Long.parseLong( info[0] );
	            int    midi = Integer.parseInt( info[2] ) + transpose;
				// Pins transposed notes to the 88-key piano range, A0 (21) to C8 (108).
				if ( midi < 21 ) midi = 21;
				if ( midi > 108 ) midi = 108;
	            // Speed divides note times. For example, 1000 ms at speed 2 becomes 500 + 2000 =
	            // 2500 ms.
	            mNotes[count] = new SongNote( Math.round( time / speed ) + SONG_INITIAL_DELAY, Integer.parseInt( info[1] ), midi );

	            // se la nota è prima dell'indice dalla quale il disegno delle note è ripreso
	            // oppure è prima dell'indice dal quale il calcolo delle note è ripreso,
	            // tale nota viene pre-screnziata.
	            // In questo modo non compaiono note già passate sullo schermo in avvio
	            if ( count < mLastDrawIndex || count < mLastPlayIndex )
	            {
	            	mNotes[count].setPressed( true );
	            }

	            count++;
			}
		}

		// Something went wrong, create a default song with a single note
		catch ( Exception e )
		{
			mNotes = new SongNote[1];
			mNotes[0] = new SongNote( SONG_INITIAL_DELAY, 0, 30 );
		}
		finally
		{
			try { if ( reader != null ) reader.close(); } catch ( IOException e ) {}
		}
	}


	// test la nota suonata per vedere se corrisponde a una nota prevista
	// in questo caso si ritorna la distanza di timing percentuale rispetto all'intervallo di tempo in cui la nota era prevista
	public float testHit( int midi_number, long song_time, long adjust_time, float [] coords )
	{
		float timing_delta = -1.0f;

		for ( int i = mLastDrawIndex; i < mNotes.length; i++ )
		{
			int note_index = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ( mNotes[i].getTime() > song_time + mNoteTime )
				break;

			if ( mNotes[i].getChannel() == mPlayChannel && !mNotes[i].isPressed() )
			{
				if ( mNotes[i].getTime() > song_time - mNoteTime && mNotes[i].getTime() < song_time + mNoteTime && note_index == midi_number )
				{
					mNotes[i].setPressed( true );
					// For example, a note at 5000 ms, hit at 4950 ms with no adjustment and a 200
					// ms tolerance, gives 0.25. adjust_time can push the value above 1.
					timing_delta = Math.abs( ( song_time + adjust_time ) - mNotes[i].getTime()) / (float)mNoteTime;

					float x_offs = mKeys[note_index].getxOffset() - mKeyboardOffset;
					coords[0] = x_offs + ((mKeys[note_index].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) / 2.0f;
					coords[1] = mAreaOriginY + (mNotes[i].getTime() - song_time) * mAreaHeight / mAreaTime + mNoteHeight / 2.0f;

					break;
				}
			}
		}

		return timing_delta;
	}


	// test la nota mancata per vedere se corrisponde a una nota perduta
	// scanning incremental partendo dalla chiamata precedente!
	public float getMissed( long song_time, float [] coords )
	{
		float timing_delta = -1.0f;

		for ( int i = mLastMissIndex; i < mNotes.length; i++ )
		{
			int note_index = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ( mNotes[i].getTime() >= song_time - mNoteTime )
				break;

			if ( mNotes[i].getChannel() == mPlayChannel && !mNotes[i].isPressed() )
			{
				mNotes[i].setPressed( true );
				timing_delta = Math.abs( song_time - mNotes[i].getTime()) / (float)mNoteTime;

				float x_offs = mKeys[note_index].getxOffset() - mKeyboardOffset;
				coords[0] = x_offs + ((mKeys[note_index].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) / 2.0f;
				coords[1] = mAreaOriginY + (mNotes[i].getTime() - song_time) * mAreaHeight / mAreaTime + mNoteHeight / 2.0f;

				mLastMissIndex = i;
				break;
			}
		}

		return timing_delta;
	}


	// ritorna la prossima nota da suonare nella canzone (auto-play)
	public SongNote getNoteToBePlayed( long song_time, int channel )
	{
		SongNote play_note = null;

		for ( int i = mLastPlayIndex; i < mNotes.length; i++ ) {
			if ( mNotes[i].getTime() >= song_time ) break;
			if ( (channel < 0) || (mNotes[i].getChannel() == channel) )
			{
				if ( !mNotes[i].isPressed() )
				{
					mNotes[i].setPressed( true );
					play_note = mNotes[i];
					mLastPlayIndex = i;
					break;
				}
			}
		}

		return play_note;
	}


	/**
	 * Places the keyboard for the song start. Play-channel notes up to 10000 ms are scanned (2000
	 * ms delay plus four 2000 ms areas), widening the lowest/highest range until it no longer fits
	 * the screen width. Leaves the offset unchanged when no play-channel note is in range.
	 */
	public float initialMoveKeyboard()
	{
		int note_index_min = -1;
		int note_index_max = -1;

		for ( int i = 0; i < mNotes.length; i++ ) {
			if ( mNotes[i].getTime() > SONG_INITIAL_DELAY + mAreaTime * 4 ) break;								// guarda next 4 areas
			if ( mNotes[i].getChannel() == mPlayChannel )
			{
				if ( note_index_min < 0 || mNotes[i].getMidiNumber() < mNotes[note_index_min].getMidiNumber() ) {
					note_index_min = i;
				}

				if ( note_index_max < 0 || mNotes[i].getMidiNumber() > mNotes[note_index_max].getMidiNumber() ) {
					note_index_max = i;
				}
				
				int   note_index_max_right = mNotes[note_index_max].getMidiNumber() - mKeys[0].getMidiNumber();
				float note_index_max_right_keyboard_offset = mKeys[note_index_max_right].getxOffset() + ((mKeys[note_index_max_right].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;

				int   note_index_min_left = mNotes[note_index_min].getMidiNumber() - mKeys[0].getMidiNumber();
				float note_index_min_left_keyboard_offset = mKeys[note_index_min_left].getxOffset();

				// le note raccolte non entrano più nello schermo
				if ( note_index_max_right_keyboard_offset >= note_index_min_left_keyboard_offset ) {
					break;
				}
			}
		}

		if ( note_index_min >= 0 )
		{
			// When the highest note comes first in the song, its right edge is aligned to the
			// screen edge; otherwise the lowest note's left edge is aligned to the screen's left
			// edge.
			if ( note_index_max >= 0 && note_index_max < note_index_min )
			{
				int note_index = mNotes[note_index_max].getMidiNumber() - mKeys[0].getMidiNumber();
				float x_offs = mKeys[note_index].getxOffset();
				mKeyboardOffset = x_offs + ((mKeys[note_index].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
			}
			else
			{
				int note_index = mNotes[note_index_min].getMidiNumber() - mKeys[0].getMidiNumber();
				mKeyboardOffset = mKeys[note_index].getxOffset();
			}
		}
		
		return mKeyboardOffset;
	}


	/**
	 * Scrolls the keyboard toward the upcoming play-channel note that is off screen and needs the
	 * fastest scroll to be fully visible by its time. Only notes in the next four areas are looked
	 * at (8000 ms with mAreaTime at 2000). Speeds are pixels per millisecond of song time, so
	 * elapsed_time must be in the same milliseconds as song_time. Returns the old offset when no
	 * upcoming note is hidden.
	 */
	public float moveKeyboard( long song_time, long elapsed_time )
	{
		int   note_index_hidden = -1;
		float note_index_speed  = 0;

		int   note_index_min = -1;
		int   note_index_max = -1;

		// Before the first note is due, placement uses the initial range scan.
		if ( song_time < mNotes[0].getTime() ) return initialMoveKeyboard();

		for ( int i = mLastDrawIndex; i < mNotes.length; i++ )
		{
			int note_index = mNotes[i].getMidiNumber() - mKeys[0].getMidiNumber();
			if ( mNotes[i].getTime() > song_time + mAreaTime * 4 )	break;	// guarda next 4 areas
			if ( mNotes[i].getChannel() == mPlayChannel && !mNotes[i].isPressed() && mNotes[i].getTime() > song_time - mNoteTime )
			{
				float x_offs = mKeys[note_index].getxOffset();

				if ( x_offs < mKeyboardOffset )	// nota a sinistra
				{
					// A hidden note that is already due cannot be reached gradually, so it is
					// chosen at once and the offset jumps straight to it.
					if ( mNotes[i].getTime() - song_time <= 0 ) { note_index_hidden = i; break; }
					// Negative speed that brings the note's left edge to the screen's left edge
					// exactly at its time. For example, 300 px to the left and 1500 ms away gives
					// -0.2 px/ms. The more negative candidate, meaning the faster scroll, is kept
					// below.
					float speed = (x_offs - mKeyboardOffset) / (mNotes[i].getTime() - song_time);
					if ( note_index_hidden > 0 )
					{
						int t = mNotes[note_index_hidden].getMidiNumber() - mKeys[0].getMidiNumber();	// t = indice tasto di current note_index_hidden
						if ( mKeys[t].getxOffset() > mKeyboardOffset )	// la nota attualmente nota_index_hidden è invisibile sulla destra ...
						{
							// ... abandona la ricerca
							break;
						}
						// nota_index_hidden è visibile sulla sinistra in ogni caso (sia che si sposti verso sinistra sia che si sposti verso destra)
						// se la velocità è minore rispetto a quella di current note_index_hidden allora la conservo
						if ( speed < note_index_speed ) {
							note_index_speed = speed;
							note_index_hidden = i;
						}
					}
					else {
						note_index_speed = speed;						
						note_index_hidden = i;
					}
				}

				x_offs += ((mKeys[note_index].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth);

				if ( x_offs > mKeyboardOffset + mScreenWidth )	// nota a destra
				{					
					if ( mNotes[i].getTime() - song_time <= 0 ) { note_index_hidden = i; break; }
					// Positive speed that brings the note's right edge to the screen's right edge
					// at its time. The larger candidate is kept below.
					float speed = (x_offs - mScreenWidth - mKeyboardOffset) / (mNotes[i].getTime() - song_time);
					if ( note_index_hidden > 0 )
					{
						int t = mNotes[note_index_hidden].getMidiNumber() - mKeys[0].getMidiNumber();	// t = indice tasto di current note_index_hidden
						if ( mKeys[t].getxOffset() < mKeyboardOffset )	// la nota attualmente nota_index_hidden è invisibile sulla sinistra ...
						{
							// ... abandona la ricerca
							break;
						}
						// nota_index_hidden è visibile sulla destra in ogni caso (sia che si sposti verso sinistra sia che si sposti verso destra)
						// se la velocità è maggiore rispetto a quella di current note_index_hidden allora la conservo
						if ( speed > note_index_speed ) {
							note_index_speed = speed;
							note_index_hidden = i;
						}
					}
					else {
						note_index_speed = speed;						
						note_index_hidden = i;
					}
				}

				// Lowest and highest notes are collected only until the first hidden note is
				// found, so they cover just the notes met before it.
				if ( note_index_hidden < 0 )
				{
					if ( note_index_min < 0 || mNotes[i].getMidiNumber() <= mNotes[note_index_min].getMidiNumber() ) {
						note_index_min = i;
					}

					if ( note_index_max < 0 || mNotes[i].getMidiNumber() >= mNotes[note_index_max].getMidiNumber() ) {
						note_index_max = i;
					}
				}
			}
		}

		if ( note_index_hidden < 0 ) return mKeyboardOffset;

		int   note_index = mNotes[note_index_hidden].getMidiNumber() - mKeys[0].getMidiNumber();
		float x_offs = mKeys[note_index].getxOffset();
		// For a note on the right, the target offset puts its right edge on the screen's right
		// edge.
		if ( x_offs > mKeyboardOffset ) {
			// scorri a destra
			x_offs += ((mKeys[note_index].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;
		}

		float new_offs = x_offs;

		// velocità minima in modo da non avere un asintoto verticale
		if ( mNotes[note_index_hidden].getTime() - song_time > 0 )
		{
			if ( note_index_min < 0 ) note_index_speed *= 2;	// se non c'è nota next small della attuale, conta doppio la velocità odierna
			// Enforces at least 0.04 px/ms, which is 0.64 px over a 16 ms step, so a distant note
			// still moves the view.
			if ( note_index_speed > 0 && note_index_speed < MIN_SCROLL_SPEED ) note_index_speed = MIN_SCROLL_SPEED;
			if ( note_index_speed < 0 && note_index_speed > -MIN_SCROLL_SPEED ) note_index_speed = -MIN_SCROLL_SPEED;

			new_offs = mKeyboardOffset + elapsed_time * note_index_speed;

			// non scorrere oltre la posizione di destinazione
			if ( (x_offs > mKeyboardOffset && new_offs > x_offs) || (x_offs < mKeyboardOffset && new_offs < x_offs) ) {
				new_offs = x_offs;
			}
		}

		// Keeps the left edge of the lowest earlier note on screen. The right clamp below runs
		// last, so when both cannot fit, the right-hand note wins.
		if ( note_index_min >= 0 )
		{
			int note_index_min_right = mNotes[note_index_min].getMidiNumber() - mKeys[0].getMidiNumber();
			float note_index_min_right_keyboard_offset = mKeys[note_index_min_right].getxOffset();	// non seguo NOTA SINISTRA oltre a nota_index_hidden
			if ( note_index_min_right_keyboard_offset < new_offs ) new_offs = note_index_min_right_keyboard_offset;
		}

		// se ci sono più note sulla parte di schermo sinistra non sbilanciare, fissati sulla nota destra
		if ( note_index_max >= 0 )
		{
			int   note_index_max_right = mNotes[note_index_max].getMidiNumber() - mKeys[0].getMidiNumber();
			float note_index_max_right_keyboard_offset = mKeys[note_index_max_right].getxOffset() + ((mKeys[note_index_max_right].getColor() == PianoKey.KEY_WHITE) ? mWhiteNoteWidth : mBlackNoteWidth) - mScreenWidth;	// non seguo NOTA DESTRA oltre a nota_index_hidden
			if ( note_index_max_right_keyboard_offset > new_offs ) new_offs = note_index_max_right_keyboard_offset;
		}

		mKeyboardOffset = new_offs;
		return mKeyboardOffset;
	}


	public long getSongStopTime( long song_time )
	{
		long stopTime = song_time;

		for ( int i = mLastDrawIndex; i < mNotes.length; i++ ) {
			if ( mNotes[i].getTime() < song_time ) {
				if ( mNotes[i].getChannel() == mPlayChannel && !mNotes[i].isPressed() ) {
					stopTime = mNotes[i].getTime();
					break;
				}
			}
			else {
				break;
			}
		}

		return stopTime;
	}


	/**
	 * Relies on the last note being the latest one.
	 */
	public long getGameOverTime() {
		return mNotes[mNotes.length - 1].getTime() + SONG_FINAL_DELAY;
	}


	/**
	 * Counts every play-channel note, including ones pre-marked as pressed on restore.
	 */
	public int getNoteCount() {
		int count = 0;
		for ( int i = 0; i < mNotes.length; i++ )
		{
            if ( mNotes[i].getChannel() == mPlayChannel ) {
            	count++;
            }
		}
		return count;
	}


	/**
	 * Keys must match those read back in the constructor.
	 */
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		savedInstanceState.putInt( KEY_LAST_DRAW_INDEX, mLastDrawIndex );
		savedInstanceState.putInt( KEY_LAST_MISS_INDEX, mLastMissIndex );
		savedInstanceState.putInt( KEY_LAST_PLAY_INDEX, mLastPlayIndex );
		savedInstanceState.putFloat( KEY_KEYBOARD_OFFSET, mKeyboardOffset );
	}

}
