/*
 * Models and renders a scrolling 88-key piano keyboard with OpenGL ES 1.x, and maps touches to
 * keys. setKeyBoardSize must run first: it builds the keys from MIDI 21 to 108, with x positions
 * in white-key units, and the vertex, index and texture-coordinate buffers that draw uses; initGl
 * loads the textures. draw renders only the keys inside the window set by mKeyboardOffset, white
 * keys first and black keys over them, with optional tinted note and octave labels. pointerDown
 * and pointerUp set and clear a key's pressed state by pointer id. The synchronized methods share
 * one lock, so resizing, scrolling, touch handling and drawing never interleave.
 */
package it.b77.pianomasterchopin;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PianoKeyboard {
	private float mKeyboardHeight;
	private float mKeyboardWidth;
	private float mWhiteKeyWidth;
	private float mBlackKeyWidth;
	private float mBlackKeyHeight;
	private PianoKey[] mKeys;
	private Context mContext;
	/**
	 * Horizontal scroll position, in the same units as the key x offsets; draw subtracts it and
	 * pointerDown adds it to convert between keyboard and screen positions.
	 */
	private float mKeyboardOffset;
	// Key Textures
	private int mTextureKeyWhite;
	private int mTextureKeyBlack;
	private int mTextureKeyWhitePressed;
	private int mTextureKeyBlackPressed;
	/**
	 * Atlas read as a 4 by 4 grid of 0.25-wide cells: cells 0 to 6 hold note letters and cells 7
	 * to 15 hold octave digits, as set up in setKeyBoardSize.
	 */
	private int mTextureNotesOctaves;
	// Key buffers
	private FloatBuffer mVerticesKeyWhite;
	private FloatBuffer mTexCoordsKeyWhite;
	private ShortBuffer mIndicesKeyWhite;
	private int mIndicesKeyWhiteCount;
	private FloatBuffer mVerticesKeyBlack;
	private FloatBuffer mTexCoordsKeyBlack;
	private ShortBuffer mIndicesKeyBlack;
	private int mIndicesKeyBlackCount;
	private FloatBuffer mVerticesNoteName;
	private ShortBuffer mIndicesNoteName;
	private int mIndicesNoteNameCount;
	private FloatBuffer mVerticesOctaveNumber;
	private ShortBuffer mIndicesOctaveNumber;
	private int mIndicesOctaveNumberCount;
	/**
	 * Indexed 0 for C through 6 for B, matching the switch in draw.
	 */
	private FloatBuffer mTexCoordsNoteName[] = new FloatBuffer[7];
	/**
	 * Indexed by octave 0 to 8, which is midi / 12 - 1.
	 */
	private FloatBuffer mTexCoordsOctaveNumber[] = new FloatBuffer[9];
	
	/**
	 * Label tint per octave, indexed like mTexCoordsOctaveNumber; the nine rows run from octave 0
	 * (A0, MIDI 21) to octave 8 (C8, MIDI 108).
	 */
	private static final float[][] OCTAVE_COLOR = { 
		{ 1.0f, 0.0f, 0.0f }, 	// Red - 0
		{ 1.0f, 0.667f, 0.0f }, // Orange - 1
		{ 0.667f, 1.0f, 0.0f },	// Yellow-green - 2
		{ 0.0f, 1.0f, 0.0f },	// Green - 3
		{ 0.0f, 1.0f, 0.667f },	// Spring green - 4
		{ 0.0f, 0.667f, 1.0f }, // Azure - 5
		{ 0.0f, 0.0f, 1.0f }, 	// Blue - 6
		{ 0.667f, 0.0f, 1.0f }, // Violet - 7
		{ 1.0f, 0.0f, 0.667f }  // Rose - 8
	};
	
	public PianoKeyboard(Context context, float keyboardOffset) {
		mContext = context;
		mKeyboardOffset = keyboardOffset;
	}
	
	public synchronized void setKeyboardOffset(float keyboardOffset) {
		mKeyboardOffset = keyboardOffset;
	}
	
	public PianoKey[] getPianoKeys() {
		return mKeys;
	}
	
	public float getWhiteKeyWidth() {
		return mWhiteKeyWidth;
	}
	
	public float getBlackKeyWidth() {
		return mBlackKeyWidth;
	}
	
	/**
	 * Texture ids returned here belong to the GL context passed in.
	 */
	public void initGl(GL10 gl) {
		mTextureKeyWhite = Utils.loadTexture(gl, mContext, R.drawable.key_white);
		mTextureKeyBlack = Utils.loadTexture(gl, mContext, R.drawable.key_black);
		mTextureKeyWhitePressed = Utils.loadTexture(gl, mContext, R.drawable.key_white_pressed);
		mTextureKeyBlackPressed = Utils.loadTexture(gl, mContext, R.drawable.key_black_pressed);
		mTextureNotesOctaves = Utils.loadTexture(gl, mContext, R.drawable.note_names);
	}
	
	/**
	 * Each key resets the current matrix and translates by its x offset minus the scroll offset,
	 * so any matrix set before the call is discarded.
	 */
	public synchronized void draw(GL10 gl, boolean showNoteNames) {
		
		// Tracks the bound texture so it is rebound only when a key's pressed state differs from
		// the previous drawn key's, not once per key.
		boolean lastPressed = false;
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesKeyWhite);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsKeyWhite);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhite);
		
		for (int i = 0; i < mKeys.length; i++) {
			// A key is drawn if its left edge lies between one key width left of the window and
			// the window's right edge; e.g. with offset 300 and white width 100, keys at x 200 up
			// to 300 + mKeyboardWidth.
			if (mKeys[i].getColor() == PianoKey.KEY_WHITE && (mKeys[i].getxOffset() >= mKeyboardOffset - mWhiteKeyWidth) && (mKeys[i].getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
				
				if (mKeys[i].isPressed() && !lastPressed) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhitePressed);
					lastPressed = true;
				}
				else if (!mKeys[i].isPressed() && lastPressed) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyWhite);
					lastPressed = false;
				}

				gl.glLoadIdentity();
				gl.glTranslatef(mKeys[i].getxOffset() - mKeyboardOffset, 0.0f, 0.0f);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesKeyWhiteCount, GL10.GL_UNSIGNED_SHORT, mIndicesKeyWhite);
			}
			
		}
		
		
		// Black keys come after all white keys so they are drawn over them; they reuse the full 0
		// to 1 texture mapping.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesKeyBlack);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsKeyBlack);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlack);
		// Reset to match the unpressed black texture that was just bound.
		lastPressed = false;

		for (int i = 0; i < mKeys.length; i++) {
			if (mKeys[i].getColor() == PianoKey.KEY_BLACK && (mKeys[i].getxOffset() >= mKeyboardOffset - mBlackKeyWidth) && (mKeys[i].getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
				if (mKeys[i].isPressed() && !lastPressed) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlackPressed);
					lastPressed = true;
				}
				else if (!mKeys[i].isPressed() && lastPressed) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureKeyBlack);
					lastPressed = false;
				} 
				
				gl.glLoadIdentity();
				// Black keys fill the band from mKeyboardHeight - mBlackKeyHeight to
				// mKeyboardHeight, the same band pointerDown tests with y.
				gl.glTranslatef(mKeys[i].getxOffset() - mKeyboardOffset, mKeyboardHeight - mBlackKeyHeight, 0.0f);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesKeyBlackCount, GL10.GL_UNSIGNED_SHORT, mIndicesKeyBlack);
			}
		}
		
		if (showNoteNames) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureNotesOctaves);
			
			for (int i = 0; i < mKeys.length; i++) {
				if (mKeys[i].getColor() == PianoKey.KEY_WHITE && (mKeys[i].getxOffset() >= mKeyboardOffset - mWhiteKeyWidth) && (mKeys[i].getxOffset() <= mKeyboardOffset + mKeyboardWidth)) {
					// Maps a white key's pitch class to its letter cell; e.g. MIDI 60 % 12 = 0
					// gives C at 0 and MIDI 69 % 12 = 9 gives A at 5.
					int textureNumber = mKeys[i].getMidiNumber() % 12;
					switch(textureNumber) {
					// C
					case 0:
						textureNumber = 0;
						break;
					// D
					case 2:
						textureNumber = 1;
						break;
					// E
					case 4:
						textureNumber = 2;
						break;
					// F
					case 5:
						textureNumber = 3;
						break;
					// G
					case 7:
						textureNumber = 4;
						break;
					// A
					case 9:
						textureNumber = 5;
						break;
					// B
					case 11:
						textureNumber = 6;
						break;
					default:
						textureNumber = 0;
						break;
					}
					
					// MIDI 21 gives 21 / 12 - 1 = 0 and MIDI 108 gives 9 - 1 = 8, the bounds of
					// OCTAVE_COLOR and mTexCoordsOctaveNumber.
					int octaveNumber = mKeys[i].getMidiNumber() / 12 - 1;
					
					// Tints both labels with the octave color at alpha 0.25.
					gl.glColor4f(OCTAVE_COLOR[octaveNumber][0], OCTAVE_COLOR[octaveNumber][1], OCTAVE_COLOR[octaveNumber][2], 0.25f);
					
					gl.glLoadIdentity();
					gl.glTranslatef(mKeys[i].getxOffset() - mKeyboardOffset, 0.0f, 0.0f);
					
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesNoteName);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsNoteName[textureNumber]);
					gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesNoteNameCount, GL10.GL_UNSIGNED_SHORT, mIndicesNoteName);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesOctaveNumber);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsOctaveNumber[octaveNumber]);
					gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesOctaveNumberCount, GL10.GL_UNSIGNED_SHORT, mIndicesOctaveNumber);
				}
			}
			
			// Restores opaque white so later drawing is not tinted.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}
	
	/**
	 * Replaces every key object, so pressed state in the old array is not carried over.
	 * "KeyNumber" is parsed from a string, so a non-numeric value throws NumberFormatException.
	 * Example: width 1000 with the default 10 gives white keys 100 wide and black keys 75 wide.
	 */
	public synchronized void setKeyBoardSize(float width, float height) {
		
		SharedPreferences settings = mContext.getSharedPreferences("PMPrefs", Context.MODE_PRIVATE);
		int nKeysInScreen = Integer.parseInt(settings.getString("KeyNumber", "10"));
		mWhiteKeyWidth = width / nKeysInScreen;
		mKeyboardHeight = height;
		mKeyboardWidth = width;
		mBlackKeyWidth = mWhiteKeyWidth * 0.75f;
		mBlackKeyHeight = mKeyboardHeight / 2f;
			
		mKeys = new PianoKey[88];
		
		// A0, A#0 and B0 come before the seven full C-to-B octaves; black keys are centred on a
		// white-key boundary, so A#0 starts at 100 - 75 / 2 = 62.5 with the widths above.
		mKeys[0] = new PianoKey(PianoKey.KEY_WHITE, 21, "A0", 0.0f);
		mKeys[1] = new PianoKey(PianoKey.KEY_BLACK, 22, "A#0", mWhiteKeyWidth - mBlackKeyWidth / 2f);
		mKeys[2] = new PianoKey(PianoKey.KEY_WHITE, 23, "B0", mWhiteKeyWidth);
		for (int i = 0; i < 7; i++)
	    {
	    	// Octave i starts at white slot i*7+2 because A0 and B0 take slots 0 and 1; e.g. C4 (i
	    	// = 3) sits at 23 white widths. Array index i*12+3 and MIDI 24+i*12 step together.
	    	mKeys[i*12 + 3] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12, "C" + Integer.toString(i+1), mWhiteKeyWidth*(i*7+2));
	    	mKeys[i*12 + 3 + 1] = new PianoKey(PianoKey.KEY_BLACK, 24 + i*12 + 1, "C#" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 3) - mBlackKeyWidth / 2f);
	    	mKeys[i*12 + 3 + 2] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 2, "D" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 3));
	    	mKeys[i*12 + 3 + 3] = new PianoKey(PianoKey.KEY_BLACK, 24 + i*12 + 3, "D#" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 4) - mBlackKeyWidth / 2f);
	    	mKeys[i*12 + 3 + 4] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 4, "E" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 4));
	    	mKeys[i*12 + 3 + 5] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 5, "F" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 5));
	    	mKeys[i*12 + 3 + 6] = new PianoKey(PianoKey.KEY_BLACK, 24 + i*12 + 6, "F#" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 6) - mBlackKeyWidth / 2f);
	    	mKeys[i*12 + 3 + 7] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 7, "G" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 6));
	    	mKeys[i*12 + 3 + 8] = new PianoKey(PianoKey.KEY_BLACK, 24 + i*12 + 8, "G#" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 7) - mBlackKeyWidth / 2f);
	    	mKeys[i*12 + 3 + 9] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 9, "A" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 7));
	    	mKeys[i*12 + 3 + 10] = new PianoKey(PianoKey.KEY_BLACK, 24 + i*12 + 10, "A#" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 8) - mBlackKeyWidth / 2f);
	    	mKeys[i*12 + 3 + 11] = new PianoKey(PianoKey.KEY_WHITE, 24 + i*12 + 11, "B" + Integer.toString(i+1), mWhiteKeyWidth * (i * 7 + 8));
	    }
	    
	    // C8 is the 52nd white key, at slot 2 + 7*7 = 51.
	    mKeys[87] = new PianoKey(PianoKey.KEY_WHITE, 108, "C8", mWhiteKeyWidth * 51);
		   
		float[] verticesKeyWhite = 
	    { 
	    		0.0f, 0.0f, 0.0f, 
	    		mWhiteKeyWidth, 0.0f, 0.0f,
	    		mWhiteKeyWidth, mKeyboardHeight , 0.0f, 
	    		0.0f, mKeyboardHeight, 0.0f
	    };
	    
	    float[] verticesKeyBlack = 
	    { 
	    		0.0f, 0.0f, 0.0f, 
	    		mBlackKeyWidth, 0.0f, 0.0f,
	    		mBlackKeyWidth, mBlackKeyHeight, 0.0f,
	    		0.0f, mBlackKeyHeight, 0.0f
	    };
	    
	    // Two triangles covering the four corners of a quad, shared by white and black keys.
	    short indices[] = { 0, 1, 2, 2, 3, 0 };
	    
		float[] textureKeyWhite = 
	    { 
	    		0.0f, 0.0f, 
	    		1.0f, 0.0f,
	    		1.0f, 1.0f,
	    		0.0f, 1.0f
	    };
	    
	    mVerticesKeyWhite = Utils.ArrayToBuffer(verticesKeyWhite);
	    mIndicesKeyWhite = Utils.ArrayToBuffer(indices);
	    mTexCoordsKeyWhite = Utils.ArrayToBuffer(textureKeyWhite);
	    mIndicesKeyWhiteCount = indices.length;
	    mVerticesKeyBlack = Utils.ArrayToBuffer(verticesKeyBlack);
	    mIndicesKeyBlack = Utils.ArrayToBuffer(indices);
	    mTexCoordsKeyBlack = Utils.ArrayToBuffer(textureKeyWhite);
	    mIndicesKeyBlackCount = indices.length;
	    
	    // Note name and octave number quads drawn on the white keys
	    float noteNameBorder = mWhiteKeyWidth * 0.1f;
	    float noteNameBottomBorder = mWhiteKeyWidth * 0.3f;
	    float noteNameOverlap = mWhiteKeyWidth * 0.2f;
	    // With a 0.1w border and a 0.2w overlap the size is 0.5w; for w = 100 the note letter
	    // spans x 10 to 60 and y 30 to 80.
	    float noteNameSize = (mWhiteKeyWidth - (2.0f * noteNameBorder) + noteNameOverlap) / 2.0f ;
	    float[] verticesNoteName = {
	    		noteNameBorder, noteNameBottomBorder, 0.0f,
	    		noteNameBorder + noteNameSize, noteNameBottomBorder, 0.0f,
	    		noteNameBorder + noteNameSize, noteNameBottomBorder + noteNameSize, 0.0f,
	    		noteNameBorder, noteNameBottomBorder + noteNameSize, 0.0f
	    };
	    short[] indicesNoteName = { 0, 1, 2, 2, 3, 0 };
	    // Starts at the cell with u 0 to 0.25 and v 0.75 to 1.0; each inner step moves u by 0.25,
	    // and each row lowers v by 0.25 and resets u.
	    float[] texCoords = { 0f, 0.75f, 0.25f, 0.75f, 0.25f, 1.0f, 0f, 1.0f }; 
	    mVerticesNoteName = Utils.ArrayToBuffer(verticesNoteName);
	    mIndicesNoteName = Utils.ArrayToBuffer(indicesNoteName);
	    for (int i = 0; i < 4; i++) {
	    	for (int j = 0; j < 4; j++) {
	    		// Row 0 supplies four letters and row 1 stops after three, filling indices 0 to 6.
	    		if (i * 4 + j >= mTexCoordsNoteName.length) {
	    			break; // finished notes
	    		}
	    		mTexCoordsNoteName[i * 4 + j] = Utils.ArrayToBuffer(texCoords);
	    		for (int k = 0; k < texCoords.length; k+=2) {
	    			texCoords[k] += 0.25f;
	    		}
	    	}
	    	
	    	for (int k = 1; k < texCoords.length; k+=2) {
				texCoords[k] -= 0.25f;
			}
	    	
	    	texCoords[6] = 0.0f;
		    texCoords[0] = 0.0f;
		    texCoords[4] = 0.25f;
		    texCoords[2] = 0.25f;
	    }
	    mIndicesNoteNameCount = indicesNoteName.length;
	    
	    // Starts 0.2w left of the letter's right edge, so the two quads overlap; for w = 100 the
	    // digit spans x 40 to 90.
	    float octaveNumberStart = noteNameBorder + noteNameSize - noteNameOverlap;
	    float[] verticesOctaveNumber = {
	    		octaveNumberStart, noteNameBottomBorder, 0.0f,
	    		octaveNumberStart + noteNameSize, noteNameBottomBorder, 0.0f,
	    		octaveNumberStart + noteNameSize, noteNameBottomBorder + noteNameSize, 0.0f,
	    		octaveNumberStart, noteNameBottomBorder + noteNameSize, 0.0f
	    };
	    short[] indicesOctaveNumber = { 0, 1, 2, 2, 3, 0 };
	    mVerticesOctaveNumber = Utils.ArrayToBuffer(verticesOctaveNumber);
	    mIndicesOctaveNumber = Utils.ArrayToBuffer(indicesOctaveNumber);
	    
	    // Starts at grid cell 7 (row 1, column 3), the cell after the last letter.
	    float[] texCoordsOctaveNumber = new float[8];
	    texCoordsOctaveNumber[0] = 0.75f; texCoordsOctaveNumber[1] = 0.5f;
	    texCoordsOctaveNumber[2] = 1.0f; texCoordsOctaveNumber[3] = 0.5f;
	    texCoordsOctaveNumber[4] = 1.0f; texCoordsOctaveNumber[5] = 0.75f;
	    texCoordsOctaveNumber[6] = 0.75f; texCoordsOctaveNumber[7] = 0.75f; 
	    
	    // j starts at 3 only for row 1 and is then reset to 0, so grid cells 7 to 15 map to
	    // octaves 0 to 8 through i*4 + j - 7.
	    int j = 3;
	    for (int i = 1; i < 4; i++) {
	    	for (; j < 4; j++) {
	    		if (i*4 + j - mTexCoordsNoteName.length >= mTexCoordsOctaveNumber.length) {
	    			break; // finished notes
	    		}
	    		mTexCoordsOctaveNumber[i * 4 + j - mTexCoordsNoteName.length] = Utils.ArrayToBuffer(texCoordsOctaveNumber);
	    		for (int k = 0; k < texCoordsOctaveNumber.length; k+=2) {
	    			texCoordsOctaveNumber[k] += 0.25f;
	    		}
	    	}
	    	
	    	for (int k = 1; k < texCoordsOctaveNumber.length; k+=2) {
				texCoordsOctaveNumber[k] -= 0.25f;
			}
	    	
	    	texCoordsOctaveNumber[6] = 0.0f;
	    	texCoordsOctaveNumber[0] = 0.0f;
	    	texCoordsOctaveNumber[4] = 0.25f;
	    	texCoordsOctaveNumber[2] = 0.25f;
	    	j = 0;
	    }
	    
	    mIndicesOctaveNumberCount = indicesOctaveNumber.length;

	}

	// Returns the index of the note pressed
	public synchronized int pointerDown(int pointerId, float x, float y) {
		// x is a screen position shifted by mKeyboardOffset into keyboard units; a black key hit
		// inside its band wins, otherwise the white key under x is kept in secondIndex.
		int firstIndex = -1, secondIndex = -1;
		
		// Returns -1 before setKeyBoardSize has run and for touches above the keyboard height.
		if (mKeys == null || y > mKeyboardHeight)
			return -1;
		
		// Keys are scanned in pitch order, so a black key overlapping the left part of a white key
		// is tested before it, and once a white key matches only the next key is checked. Example
		// with w 100, offset 0 and x 70 in the black band: A0 matches, then A#0 (62.5 to 137.5)
		// matches and 1 is returned.
		for (int i = 0; i < mKeys.length; i++) {
			if (mKeys[i].getColor() == PianoKey.KEY_BLACK) {
				if (mKeyboardOffset + x >= mKeys[i].getxOffset() && mKeyboardOffset + x < mKeys[i].getxOffset() + mBlackKeyWidth) {
					if (y >= mKeyboardHeight - mBlackKeyHeight) {
						firstIndex = i;
						break;
					} else if (secondIndex >= 0) {
						break;
					}
				}
				else if (secondIndex >= 0) {
					break;
				}
			}
			else {
				if (secondIndex >= 0)
					break;

				if (mKeyboardOffset + x >= mKeys[i].getxOffset() && mKeyboardOffset + x < mKeys[i].getxOffset() + mWhiteKeyWidth) {
					secondIndex = i;
				}
			}
		}
			
		// A key that is already pressed is not claimed again; a second pointer on it gets -1 and
		// the first pointer's id is kept.
		if ((firstIndex >= 0 || secondIndex >= 0) && !mKeys[firstIndex >= 0 ? firstIndex : secondIndex].isPressed()) {
			mKeys[firstIndex >= 0 ? firstIndex : secondIndex].setPressed(true);
			mKeys[firstIndex >= 0 ? firstIndex : secondIndex].setPointerId(pointerId);
			return (firstIndex >= 0 ? firstIndex : secondIndex);
		}
		
		return -1;
	}
	
	/**
	 * Releases only the first pressed key holding this id.
	 */
	public synchronized void pointerUp(int pointerId) {
		
		if (mKeys == null)
			return;
		
		for (int i = 0; i < mKeys.length; i++) {
			if (mKeys[i].isPressed() && mKeys[i].getPointerId() == pointerId) {
				mKeys[i].setPressed(false);
				return;
			}
		}
	}
	
	/**
	 * Needs mKeys to be built; clears pressed state but leaves pointer ids as they were.
	 */
	public void allKeysUp() {
		for (int i = 0; i < mKeys.length; i++) {
			mKeys[i].setPressed(false);
		}
	}
	
	/**
	 * keyNumber is an array index from 0 to 87, equal to MIDI - 21, not a MIDI number.
	 */
	public void keyDown(int keyNumber) {
		mKeys[keyNumber].setPressed(true);
	}
	
	/**
	 * Returns 21 once setKeyBoardSize has built the keys.
	 */
	public int getNoteFirstKey(){
		return mKeys[0].getMidiNumber();
		
	}
}
