/*
 * Simulates and draws the game's feedback overlays with OpenGL ES 1.x: pools of falling stars and
 * rising cross markers, a fading rating message, a combo label with up to four digits, and a song
 * progress bar beside a time label and pause button. Callers construct it, call initGl to create
 * textures and setSize to build every quad, then each frame call moveParticles with the elapsed
 * milliseconds and song fraction, followed by drawParticlesBottom and drawParticlesTop. Pool slots
 * and timed items count as free or hidden while their color or age is -1, and addStars and
 * addWrong claim the lowest free slots. Spawn, update and draw methods are synchronized on the
 * instance, so they never interleave.
 */
package it.b77.pianomasterchopin;

import android.content.Context;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class ParticleManager {
	private Context mContext;
	/**
	 * Horizontal scroll amount added to X at spawn and subtracted at draw time, so stars and
	 * crosses stay put relative to the scrolled keyboard; e.g. x=200 spawned at offset 100 is
	 * stored as 300 and, once the offset becomes 150, drawn at 150.
	 */
	private float mKeyboardOffset;
	
	private static final int WRONG_COUNT = 20;
	private static final long WRONG_MAX_AGE = 1000;
	/**
	 * Like the other *_NORM values, multiplied by screen height in setSize; with a height of 480
	 * the crosses rise at 0.2 units per ms.
	 */
	private static final float WRONG_SPEED_NORM = 0.41666668E-3f; // per ms
	private float mWrongSpeed;
	/**
	 * Row 0 holds X and row 1 holds Y for each of the WRONG_COUNT slots; mWrongAge holds
	 * milliseconds since spawn, or -1 for a free slot.
	 */
	private float[][] mWrongPos;
	private long[] mWrongAge;
	
	private static final int STAR_COUNT = 100;
	
	public static final int STRING_MISS = 0;
	public static final int STRING_GOOD = 1;
	public static final int STRING_GREAT = 2;
	public static final int STRING_PERFECT = 3;
	private static final long STRING_MAX_AGE = 500;
	/**
	 * Milliseconds since setString, or -1 while the message is hidden; mStringMessage selects one
	 * of the four STRING_* texture rows.
	 */
	private long mStringAge;
	private int mStringMessage;
	
	private static final long COMBO_MAX_AGE = 2000;
	private long mComboAge;
	private float mComboNumberOriginX;
	private float mComboNumberOriginY;
	
	/**
	 * With a screen height of 480, setSize turns these into an initial upward speed of 0.3 per ms,
	 * a spread of plus or minus 0.08 per ms and a gravity of 0.0008 per ms squared, so a star
	 * launched at 0.3 peaks after 375 ms about 56 units higher.
	 */
	private static final float STAR_INITIAL_SPEED_NORM = 0.625E-3f; // per ms, initial speed
	private static final float STAR_MAX_SPEED_VARIATION_NORM = 0.16666666E-3f; // +- su entrambi gli assi
	private static final float STAR_GRAVITY_NORM = 1.6666667E-6f; // per ms^2
	private float mStarInitialSpeed;
	private float mStarMaxSpeedVariation;
	private float mStarGravity;
	/**
	 * Each live entry is an index into mTextureStar (STAR_GOLD, STAR_SILVER or STAR_BRONZE); the
	 * same index addresses the columns of mStarPosVel.
	 */
	private int[] mStarColor; // colore -1 = cancellato,
	private float[][] mStarPosVel; // X, Y, VX, VY 0, 1, 2, 3
	/**
	 * Decimal digits of the last combo, most significant first, with -1 in positions beyond the
	 * number's length.
	 */
	private int[] mComboNumber;
	
	private FloatBuffer mVerticesStar;
	private FloatBuffer mTexCoordsStar;
	private ShortBuffer mIndicesStar;
	private int mIndicesStarCount;
	
	private FloatBuffer mVerticesWrong;
	private FloatBuffer mTexCoordsWrong;
	private ShortBuffer mIndicesWrong;
	private int mIndicesWrongCount;
	
	private FloatBuffer mVerticesString;
	/**
	 * One texture-coordinate buffer per STRING_* constant, all sharing the same vertex quad.
	 */
	private FloatBuffer mTexCoordsString[];
	private ShortBuffer mIndicesString;
	private int mIndicesStringCount;
	
	private FloatBuffer mVerticesCombo;
	private FloatBuffer mTexCoordsCombo;
	private ShortBuffer mIndicesCombo;
	private int mIndicesComboCount;
	
	/**
	 * One quad per digit position, each shifted right by half a digit width; the ten texture
	 * buffers hold one atlas cell per digit value 0-9.
	 */
	private FloatBuffer[] mVerticesComboNumber=new FloatBuffer[4];
	private FloatBuffer[] mTexCoordsComboNumber=new FloatBuffer[10];
	private ShortBuffer mIndicesComboNumber;
	private int mIndicesComboNumberCount;
	
	private FloatBuffer mVerticesTimeText;
	private FloatBuffer mTexCoordsTimeText;
	private ShortBuffer mIndicesTimeText;
	private int mIndicesTimeTextCount;
	
	private FloatBuffer mVerticesPauseButton;
	private FloatBuffer mTexCoordsPauseButton;
	private ShortBuffer mIndicesPauseButton;
	private int mIndicesPauseButtonCount;
	
	private FloatBuffer[] mVerticesTimeBar = new FloatBuffer[4];
	/**
	 * setSize fills only entries 0 to 3, one per bar segment, matching the four vertex buffers.
	 */
	private FloatBuffer[] mTexCoordsTimeBar = new FloatBuffer[10];
	private ShortBuffer mIndicesTimeBar;
	private int mIndicesTimeBarCount;
	
	/**
	 * With an 800x480 screen and a 160-high keyboard these come out as 112, 152, 688 and 728.
	 */
	private float mTimeBarOriginX[] = new float[4]; // inizio, inizio + altezza, fine - altezza, fine
	/**
	 * CPU copies of the four bar segment quads (12 floats each) and their texture coordinates (8
	 * floats each), edited by moveParticles and copied into the GL buffers.
	 */
	float mTimeBarVertex[][];
	float mTimeBarTexCoords[][];
	
	private int mTextureStar[];
	private int mTextureWrong;
	private int mTextureString;
	private int mTextureTime;
	private int mTextureCombo;
	
	public static final int STAR_GOLD = 0;
	public static final int STAR_SILVER = 1;
	public static final int STAR_BRONZE = 2;

	/**
	 * Allocates the particle pools and marks every slot, the message and the combo as inactive
	 * with -1; no GL objects exist until initGl and setSize run.
	 */
	public ParticleManager(Context context) {
		mStarPosVel = new float[4][STAR_COUNT];
		mStarColor = new int[STAR_COUNT];
		mWrongPos = new float[2][WRONG_COUNT];
		mWrongAge = new long[WRONG_COUNT];
		mComboNumber = new int[4];
		mContext = context;
		Arrays.fill(mStarColor,-1);
		Arrays.fill(mWrongAge,-1);
		mStringAge = -1;
		mComboAge = -1;
	}
	
	public synchronized void setKeyboardOffset(float keyboardOffset) {
		mKeyboardOffset = keyboardOffset;
	}

	/**
	 * Creates every texture through Utils.loadTexture with the given GL; the draw methods bind
	 * these names, so this must run first. waitKeyPress only chooses which message atlas to load,
	 * and both are read with the same four-row layout.
	 */
	public void initGl(GL10 gl, boolean waitKeyPress) {
		mTextureStar = new int[3];
		mTextureStar[STAR_GOLD] = Utils.loadTexture(gl, mContext, R.drawable.star_gold);
		mTextureStar[STAR_SILVER] = Utils.loadTexture(gl, mContext, R.drawable.star_silver);
		mTextureStar[STAR_BRONZE] = Utils.loadTexture(gl, mContext, R.drawable.star_bronze);
		mTextureWrong = Utils.loadTexture(gl, mContext, R.drawable.x);
		
		if (waitKeyPress) {
			mTextureString = Utils.loadTexture(gl, mContext, R.drawable.strings2);
		} else {
			mTextureString = Utils.loadTexture(gl, mContext, R.drawable.strings);
		}
		mTextureCombo = Utils.loadTexture(gl, mContext, R.drawable.combo);
		mTextureTime = Utils.loadTexture(gl, mContext, R.drawable.time);
	}
	
	/**
	 * Builds every quad in screen units and scales particle speeds to the screen height; it must
	 * run before moveParticles, any draw call or addStars, which would otherwise find null buffers
	 * or zero speeds. keyboardHeight is the band at the bottom that the overlays are placed above.
	 */
	public void setSize(float screenWidth, float screenHeight, float keyboardHeight) {
		float starSize, wrongSize;
		starSize = screenWidth/25;
		wrongSize = screenWidth/15;
		mStarInitialSpeed = STAR_INITIAL_SPEED_NORM * screenHeight;
		mStarMaxSpeedVariation = STAR_MAX_SPEED_VARIATION_NORM * screenHeight;
		mStarGravity = STAR_GRAVITY_NORM * screenHeight;
		mWrongSpeed = WRONG_SPEED_NORM * screenHeight;
		// Star and cross quads are centered on the origin so that glTranslatef at draw time puts
		// the quad's center on the particle; an 800-wide screen gives 32-unit stars and about
		// 53-unit crosses.
		float starVertices[] = new float[4 * 3]; 
		float wrongVertices[] = new float[4 * 3]; 		
		
		starVertices[3 * 0 + 0] = -starSize / 2;
		starVertices[3 * 0 + 1] = -starSize / 2;
		starVertices[3 * 0 + 2] = 0.0f;
		starVertices[3 * 1 + 0] = starSize / 2;
		starVertices[3 * 1 + 1] = -starSize / 2;
		starVertices[3 * 1 + 2] = 0.0f;
		starVertices[3 * 2 + 0] = starSize / 2;
		starVertices[3 * 2 + 1] = starSize / 2;
		starVertices[3 * 2 + 2] = 0.0f;
		starVertices[3 * 3 + 0] = -starSize / 2;
		starVertices[3 * 3 + 1] = starSize / 2;
		starVertices[3 * 3 + 2] = 0.0f;	
		
		wrongVertices[3 * 0 + 0] = -wrongSize / 2;
		wrongVertices[3 * 0 + 1] = -wrongSize / 2;
		wrongVertices[3 * 0 + 2] = 0.0f;
		wrongVertices[3 * 1 + 0] = wrongSize / 2;
		wrongVertices[3 * 1 + 1] = -wrongSize / 2;
		wrongVertices[3 * 1 + 2] = 0.0f;
		wrongVertices[3 * 2 + 0] = wrongSize / 2;
		wrongVertices[3 * 2 + 1] = wrongSize / 2;
		wrongVertices[3 * 2 + 2] = 0.0f;
		wrongVertices[3 * 3 + 0] = -wrongSize / 2;
		wrongVertices[3 * 3 + 1] = wrongSize / 2;
		wrongVertices[3 * 3 + 2] = 0.0f;
		
		// Two triangles, 0-1-2 and 2-3-0, cover any four-vertex quad; every element here reuses
		// this index list.
		short indices[] = new short[2*3];
		indices[0] = 0;
		indices[1] = 1;
		indices[2] = 2;
		indices[3] = 2;
		indices[4] = 3;
		indices[5] = 0;
		float texCoords[] = new float[4*2];
		texCoords[0]=0;
		texCoords[1]=0;
		texCoords[2]=1;
		texCoords[3]=0;
		texCoords[4]=1;
		texCoords[5]=1;
		texCoords[6]=0;
		texCoords[7]=1;
		
		mVerticesStar = Utils.ArrayToBuffer(starVertices);
		mIndicesStar = Utils.ArrayToBuffer(indices);
		mTexCoordsStar = Utils.ArrayToBuffer(texCoords);
		mIndicesStarCount = indices.length;
		
		mVerticesWrong = Utils.ArrayToBuffer(wrongVertices);
		mIndicesWrong = Utils.ArrayToBuffer(indices);
		mTexCoordsWrong = Utils.ArrayToBuffer(texCoords);
		mIndicesWrongCount = indices.length;
		
		// string alta un quarto dello spazio sopra la tastiera
		float stringHeight = (screenHeight-keyboardHeight) / 4;
		float stringWidth = stringHeight * 4;
		float stringY = keyboardHeight + (screenHeight-keyboardHeight)* 0.375f;
		float stringX = screenWidth / 2  - stringWidth / 2;
		
		float stringVertices[] = new float[4 * 3]; 		
		stringVertices[3 * 0 + 0] = stringX;
		stringVertices[3 * 0 + 1] = stringY;
		stringVertices[3 * 0 + 2] = 0.0f;
		stringVertices[3 * 1 + 0] = stringX + stringWidth;
		stringVertices[3 * 1 + 1] = stringY;
		stringVertices[3 * 1 + 2] = 0.0f;
		stringVertices[3 * 2 + 0] = stringX + stringWidth;
		stringVertices[3 * 2 + 1] = stringY + stringHeight;
		stringVertices[3 * 2 + 2] = 0.0f;
		stringVertices[3 * 3 + 0] = stringX;
		stringVertices[3 * 3 + 1] = stringY + stringHeight;
		stringVertices[3 * 3 + 2] = 0.0f;
		
		// Starts on the v range 0.75-1; the loop below steps down by 0.25 for each following
		// message.
		float stringTexCoords[] = new float[4*2];
		stringTexCoords[0]=0;
		stringTexCoords[1]=0.75f;
		stringTexCoords[2]=1;
		stringTexCoords[3]=0.75f;
		stringTexCoords[4]=1;
		stringTexCoords[5]=1;
		stringTexCoords[6]=0;
		stringTexCoords[7]=1;
		
		mVerticesString = Utils.ArrayToBuffer(stringVertices);
		mIndicesString = Utils.ArrayToBuffer(indices);
		mTexCoordsString = new FloatBuffer[4];
		// Buffer i gets v 0.75-1 for i=0 (STRING_MISS), 0.5-0.75 for 1, 0.25-0.5 for 2 and 0-0.25
		// for 3 (STRING_PERFECT), so the message constants index this array directly.
		for (int i = 0; i < 4; i++) {
			mTexCoordsString[i] = Utils.ArrayToBuffer(stringTexCoords);
			for (int j = 1; j < stringTexCoords.length; j += 2) {
				stringTexCoords[j] = stringTexCoords[j] - 0.25f;
			}
		}
		mIndicesStringCount = indices.length;

		// combo
		float comboHeight = (screenHeight-keyboardHeight) / 8;
		float comboWidth = comboHeight * 4;
		float comboY = keyboardHeight + (screenHeight-keyboardHeight)* 0.625f;
		// The label is moved left by three quarters of its height to leave room for the digits;
		// the example screen gives a 160x40 label at x=290, y=360.
		float comboX = screenWidth / 2  - comboWidth / 2 - comboHeight*3/4;
		
		float comboVertices[] = new float[4 * 3]; 		
		comboVertices[3 * 0 + 0] = comboX;
		comboVertices[3 * 0 + 1] = comboY;
		comboVertices[3 * 0 + 2] = 0.0f;
		comboVertices[3 * 1 + 0] = comboX + comboWidth;
		comboVertices[3 * 1 + 1] = comboY;
		comboVertices[3 * 1 + 2] = 0.0f;
		comboVertices[3 * 2 + 0] = comboX + comboWidth;
		comboVertices[3 * 2 + 1] = comboY + comboHeight;
		comboVertices[3 * 2 + 2] = 0.0f;
		comboVertices[3 * 3 + 0] = comboX;
		comboVertices[3 * 3 + 1] = comboY + comboHeight;
		comboVertices[3 * 3 + 2] = 0.0f;
		
		float[] comboTexCoords = new float[4*2];
		comboTexCoords[0]=0;
		comboTexCoords[1]=0.75f;
		comboTexCoords[2]=1;
		comboTexCoords[3]=0.75f;
		comboTexCoords[4]=1;
		comboTexCoords[5]=1;
		comboTexCoords[6]=0;
		comboTexCoords[7]=1;
		
		mVerticesCombo = Utils.ArrayToBuffer(comboVertices);
		mIndicesCombo = Utils.ArrayToBuffer(indices);
		mTexCoordsCombo = Utils.ArrayToBuffer(comboTexCoords);
		mIndicesComboCount = indices.length;
		
		float comboNumberHeight = comboHeight;
		float comboNumberWidth = comboNumberHeight;
		mComboNumberOriginY = comboY + comboNumberHeight/2;
		// Digits are anchored at the label's vertical center and 80% across it, here at (418,
		// 380).
		mComboNumberOriginX = comboX + comboWidth*0.8f;
		
		// centrato verticalmente su y = 0
		float[] comboNumberVertices = {
				0                 , -comboNumberHeight/2, 0,
				comboNumberWidth  , -comboNumberHeight/2, 0,
				comboNumberWidth  , +comboNumberHeight/2, 0,
				0                 , +comboNumberHeight/2, 0,
				};
		float[] comboNumberTexCoords = {
				0.0f, 0.5f,
				0.25f, 0.5f,
				0.25f, 0.75f,
				0.0f, 0.75f,		
		};
		// Position i starts i half-widths to the right of the origin, e.g. at 0, 20, 40 and 60 for
		// 40-wide digits, so neighbouring digits overlap by half.
		for (int i = 0; i < mVerticesComboNumber.length; i++) {
			mVerticesComboNumber[i] = Utils.ArrayToBuffer(comboNumberVertices);
			for (int j = 0; j < comboNumberVertices.length; j += 3) {
				comboNumberVertices[j] = comboNumberVertices[j] + comboNumberWidth * 0.5f;
			}
		}
		mIndicesComboNumber = Utils.ArrayToBuffer(indices);
		
		// Walks a 4-column grid: digits 0-3 take u steps of 0.25 in v 0.5-0.75, digits 4-7 in v
		// 0.25-0.5, and digits 8-9 in v 0-0.25, where the index check stops at 10 cells.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				if (i*4+j >= mTexCoordsComboNumber.length) {
					break;
				}
				mTexCoordsComboNumber[i*4+j] = Utils.ArrayToBuffer(comboNumberTexCoords);
				for (int k = 0; k < comboNumberTexCoords.length; k += 2) {
					comboNumberTexCoords[k] += 0.25f;
				}
			}
			for (int k = 1; k < comboNumberTexCoords.length; k += 2) {
				comboNumberTexCoords[k] -= 0.25f;
			}
			// After a row, u is reset to the first column 0-0.25 while v has already moved down
			// one row.
			comboNumberTexCoords[6] = 0.0f;
			comboNumberTexCoords[0] = 0.0f;
			comboNumberTexCoords[4] = 0.25f;
			comboNumberTexCoords[2] = 0.25f;
		}
		mIndicesComboNumberCount = indices.length;		
		
		// time text height
		float timeTextHeight = (screenHeight-keyboardHeight) / 8;
		float timeTextWidth = timeTextHeight * 2;
		float timeTextY = keyboardHeight + (screenHeight-keyboardHeight)* 0.875f;
		// The left margin is a fifth of the label width; the example screen gives an 80x40 label
		// at (16, 440) whose atlas cell is u 0.25-0.75, v 0.75-1.
		float timeTextX = timeTextWidth * 0.2f;
		
		float timeTextVertices[] = new float[4 * 3]; 		
		timeTextVertices[3 * 0 + 0] = timeTextX;
		timeTextVertices[3 * 0 + 1] = timeTextY;
		timeTextVertices[3 * 0 + 2] = 0.0f;
		timeTextVertices[3 * 1 + 0] = timeTextX + timeTextWidth;
		timeTextVertices[3 * 1 + 1] = timeTextY;
		timeTextVertices[3 * 1 + 2] = 0.0f;
		timeTextVertices[3 * 2 + 0] = timeTextX + timeTextWidth;
		timeTextVertices[3 * 2 + 1] = timeTextY + timeTextHeight;
		timeTextVertices[3 * 2 + 2] = 0.0f;
		timeTextVertices[3 * 3 + 0] = timeTextX;
		timeTextVertices[3 * 3 + 1] = timeTextY + timeTextHeight;
		timeTextVertices[3 * 3 + 2] = 0.0f;
		
		float[] timeTextTexCoords = new float[4*2];
		timeTextTexCoords[0]=0.25f;
		timeTextTexCoords[1]=0.75f;
		timeTextTexCoords[2]=0.75f;
		timeTextTexCoords[3]=0.75f;
		timeTextTexCoords[4]=0.75f;
		timeTextTexCoords[5]=1;
		timeTextTexCoords[6]=0.25f;
		timeTextTexCoords[7]=1;
		
		mVerticesTimeText = Utils.ArrayToBuffer(timeTextVertices);
		mIndicesTimeText = Utils.ArrayToBuffer(indices);
		mTexCoordsTimeText = Utils.ArrayToBuffer(timeTextTexCoords);
		mIndicesTimeTextCount = indices.length;
		
		float pauseButtonHeight = timeTextHeight;
		float pauseButtonWidth = pauseButtonHeight;
		float pauseButtonY = timeTextY;
		// Same right margin as the label's left margin, so the example button sits at x=744 and
		// uses the atlas corner u 0-0.25, v 0-0.25.
		float pauseButtonX = screenWidth - timeTextWidth * 0.2f - pauseButtonWidth;
		
		float pauseButtonVertices[] = new float[4 * 3]; 		
		pauseButtonVertices[3 * 0 + 0] = pauseButtonX;
		pauseButtonVertices[3 * 0 + 1] = pauseButtonY;
		pauseButtonVertices[3 * 0 + 2] = 0.0f;
		pauseButtonVertices[3 * 1 + 0] = pauseButtonX + pauseButtonWidth;
		pauseButtonVertices[3 * 1 + 1] = pauseButtonY;
		pauseButtonVertices[3 * 1 + 2] = 0.0f;
		pauseButtonVertices[3 * 2 + 0] = pauseButtonX + pauseButtonWidth;
		pauseButtonVertices[3 * 2 + 1] = pauseButtonY + pauseButtonHeight;
		pauseButtonVertices[3 * 2 + 2] = 0.0f;
		pauseButtonVertices[3 * 3 + 0] = pauseButtonX;
		pauseButtonVertices[3 * 3 + 1] = pauseButtonY + pauseButtonHeight;
		pauseButtonVertices[3 * 3 + 2] = 0.0f;
		
		float[] pauseButtonTexCoords = new float[4*2];
		pauseButtonTexCoords[0]=0;
		pauseButtonTexCoords[1]=0;
		pauseButtonTexCoords[2]=0.25f;
		pauseButtonTexCoords[3]=0;
		pauseButtonTexCoords[4]=0.25f;
		pauseButtonTexCoords[5]=0.25f;
		pauseButtonTexCoords[6]=0;
		pauseButtonTexCoords[7]=0.25f;
		
		mVerticesPauseButton = Utils.ArrayToBuffer(pauseButtonVertices);
		mIndicesPauseButton = Utils.ArrayToBuffer(indices);
		mTexCoordsPauseButton = Utils.ArrayToBuffer(pauseButtonTexCoords);
		mIndicesPauseButtonCount = indices.length;
		
		// Time Bar
		float timeBarHeight = timeTextHeight;
		float timeBarWidth = timeBarHeight; 
		float timeBarY = timeTextY;
		
		// The bar fills the gap between the label and the button, keeping the same margin on both
		// sides; its end caps are as wide as the bar is high.
		mTimeBarOriginX[0] = timeTextX + timeTextWidth * 1.2f;
		mTimeBarOriginX[3] = pauseButtonX - timeTextWidth * 0.2f;
		mTimeBarOriginX[1] = mTimeBarOriginX[0] + timeBarWidth;
		mTimeBarOriginX[2] = mTimeBarOriginX[3] - timeBarWidth;
		
		// Segment 0 starts with zero width at the left edge; segments 1 to 3 are the left cap, the
		// middle and the right cap. In every quad x sits at indices 0, 3, 6 and 9, with vertices 0
		// and 3 on the left.
		mTimeBarVertex = new float[][] {
				{mTimeBarOriginX[0], timeBarY                , 0.0f, 
				 mTimeBarOriginX[0], timeBarY                , 0.0f,
				 mTimeBarOriginX[0], timeBarY + timeBarHeight, 0.0f,
				 mTimeBarOriginX[0], timeBarY + timeBarHeight, 0.0f},
				 
				{mTimeBarOriginX[0] , timeBarY                , 0.0f,
				 mTimeBarOriginX[1] , timeBarY                , 0.0f,
				 mTimeBarOriginX[1] , timeBarY + timeBarHeight, 0.0f,
				 mTimeBarOriginX[0] , timeBarY + timeBarHeight, 0.0f},
				 
				{mTimeBarOriginX[1] , timeBarY                , 0.0f,
				 mTimeBarOriginX[2] , timeBarY                , 0.0f,
				 mTimeBarOriginX[2] , timeBarY + timeBarHeight, 0.0f,
				 mTimeBarOriginX[1] , timeBarY + timeBarHeight, 0.0f},
				 
				{mTimeBarOriginX[2] , timeBarY                , 0.0f,
				 mTimeBarOriginX[3] , timeBarY                , 0.0f,
				 mTimeBarOriginX[3] , timeBarY + timeBarHeight, 0.0f,
				 mTimeBarOriginX[2] , timeBarY + timeBarHeight, 0.0f},
				 };
		// The unfilled row v 0.25-0.5 of the time atlas, split into left cap u 0-0.25, middle
		// 0.25-0.75 and right cap 0.75-1; u sits at even indices and v at odd ones.
		mTimeBarTexCoords = new float[][] {
				{0.00f + 0.00f, 0.25f,
				 0.00f + 0.00f, 0.25f,
				 0.00f + 0.00f, 0.50f,
				 0.00f + 0.00f, 0.50f
				},
				
				{0.00f + 0.00f, 0.25f,
				 0.00f + 0.25f, 0.25f,
				 0.00f + 0.25f, 0.50f,
				 0.00f + 0.00f, 0.50f
				},
				
				{0.25f + 0.00f, 0.25f,
				 0.75f + 0.00f, 0.25f,
				 0.75f + 0.00f, 0.50f,
				 0.25f + 0.00f, 0.50f
				},
				
				{0.75f + 0.00f, 0.25f,
				 1.00f + 0.00f, 0.25f,
				 1.00f + 0.00f, 0.50f,
				 0.75f + 0.00f, 0.50f
				},
		};
		
		for (int i = 0; i < 4; i++) {
			mVerticesTimeBar[i] = Utils.ArrayToBuffer(mTimeBarVertex[i]);
		}
		mIndicesTimeBar = Utils.ArrayToBuffer(indices);
		for (int i = 0; i < 4; i++) {
			mTexCoordsTimeBar[i] = Utils.ArrayToBuffer(mTimeBarTexCoords[i]);
		}
		mIndicesTimeBarCount = indices.length;
	}
	
	/**
	 * Fills up to count free slots in index order with the given color; when the pool holds fewer
	 * free slots the rest are dropped. A count of zero or less still adds one star, since the
	 * check follows the decrement.
	 */
	public synchronized void addStars(float x, float y, int color, int count) {
		for (int i = 0; i < STAR_COUNT; i++) {
			if (mStarColor[i] < 0) {
				mStarColor[i] = color;
				mStarPosVel[0][i] = x + mKeyboardOffset;
				mStarPosVel[1][i] = y;
				// Math.random is in [0,1), so VX falls in (-variation, +variation] and VY around
				// the initial upward speed by the same spread.
				mStarPosVel[2][i] = mStarMaxSpeedVariation - (float)Math.random()*mStarMaxSpeedVariation*2;
				mStarPosVel[3][i] = mStarInitialSpeed + mStarMaxSpeedVariation - (float)Math.random()*mStarMaxSpeedVariation*2;
				count--;
				if (count <= 0)
					return;
			}
		}	
	}
	
	/**
	 * Takes the first free slot only; when all WRONG_COUNT slots are busy the call does nothing.
	 */
	public synchronized void addWrong(float x, float y) {
		for (int i = 0; i < WRONG_COUNT; i++) {
			if (mWrongAge[i] < 0) {
				mWrongAge[i] = 0;
				mWrongPos[0][i] = x + mKeyboardOffset;
				mWrongPos[1][i] = y; 
				return;
			} 
		}
	}
	
	/**
	 * Restarts the message fade; stringMessage must be 0 to 3 because drawParticlesTop uses it as
	 * an index into mTexCoordsString.
	 */
	public synchronized void setString(int stringMessage) {
		mStringAge = 0;
		mStringMessage = stringMessage;
	}
	
	/**
	 * Splits the number into decimal digits: 47 gives {4, 7, -1, -1}. Only the first four
	 * characters are kept, and a leading minus sign becomes '-' - '0' = -3, which the draw loop
	 * skips like -1.
	 */
	public synchronized void setCombo(int combo) {
		mComboAge = 0;
		String strComboNumber = Integer.toString(combo);
		for (int i = 0; i < mComboNumber.length; i++) {
			if (i < strComboNumber.length()) {
				mComboNumber[i] = strComboNumber.charAt(i) - '0';
			} else {
				mComboNumber[i] = -1;
			}
		}
	}
	
	/**
	 * Advances every active item by deltaTime milliseconds and, when songTimePerc is above zero,
	 * rebuilds the progress bar geometry; otherwise the bar keeps its last shape.
	 */
	public synchronized void moveParticles(long deltaTime, float songTimePerc) {
			
			for (int i = 0; i < STAR_COUNT; i++) {
				if (mStarColor[i] >= 0) {
					// Position moves with the old velocity before gravity lowers VY, a simple
					// per-frame Euler step.
					mStarPosVel[0][i] = mStarPosVel[0][i] + mStarPosVel[2][i]* deltaTime;
					mStarPosVel[1][i] = mStarPosVel[1][i] + mStarPosVel[3][i]* deltaTime;
					mStarPosVel[3][i] = mStarPosVel[3][i] - mStarGravity * deltaTime;	
					// A star whose Y drops below zero frees its slot.
					if (mStarPosVel[1][i]<0) {
						mStarColor[i] = -1;
						continue;
					}
				}
			}
			
			for (int i = 0; i < WRONG_COUNT; i++) {
				if (mWrongAge[i] >= 0) {
					mWrongAge[i] += deltaTime;
					// Crosses rise at constant speed and are freed once older than WRONG_MAX_AGE,
					// so each lives about one second.
					mWrongPos[1][i] = mWrongPos[1][i] + mWrongSpeed* deltaTime;
					if (mWrongAge[i] > WRONG_MAX_AGE) {
						mWrongAge[i] = -1;
						continue;
					}
				}
			}
			
			if (mStringAge >= 0) {
				mStringAge += deltaTime;
				if (mStringAge > STRING_MAX_AGE) {
					mStringAge = -1;
				}
			}
			
			if (mComboAge >= 0) {
				mComboAge += deltaTime;
				if (mComboAge > COMBO_MAX_AGE) {
					mComboAge = -1;
				}
			}
			
			// Maps the fraction onto the bar, starting and ending an eighth of a cap width inside
			// its ends; on the example screen 0.5 gives 112 + 5 + 606 x 0.5 = 420.
			if (songTimePerc > 0) {
				float songTimeX = mTimeBarOriginX[0] + 
						(mTimeBarOriginX[1]-mTimeBarOriginX[0])/8+
						(mTimeBarOriginX[3]-mTimeBarOriginX[0]-(mTimeBarOriginX[1]-mTimeBarOriginX[0])/8-(mTimeBarOriginX[3]-mTimeBarOriginX[2])/8)*songTimePerc;
				
				// The fill edge can fall in the left cap, the middle or the right cap; in each
				// case the segment holding the edge is split, with the split texture coordinate
				// interpolated across that segment's u range, e.g. x=420 gives 0.25 + 268/536 x
				// 0.5 = 0.5.
				if (songTimeX <= mTimeBarOriginX[1]) {
					float songTimeTextCoord = (songTimeX - mTimeBarOriginX[0])/(mTimeBarOriginX[1] - mTimeBarOriginX[0])*0.25f;
					// Left edge (vertices 0 and 3) and right edge (vertices 1 and 2) of each quad
					// are set from the cap boundaries and songTimeX.
					mTimeBarVertex[0][0] = mTimeBarVertex[0][0+9] = mTimeBarOriginX[0];
					mTimeBarVertex[0][0+3] = mTimeBarVertex[0][0+6] = songTimeX;
					
					mTimeBarVertex[1][0+0] = mTimeBarVertex[1][0+9] = songTimeX;
					mTimeBarVertex[1][0+3] = mTimeBarVertex[1][0+6] = mTimeBarOriginX[1];
					
					mTimeBarVertex[2][0+0] = mTimeBarVertex[2][0+9] = mTimeBarOriginX[1];
					mTimeBarVertex[2][0+3] = mTimeBarVertex[2][0+6] = mTimeBarOriginX[2];
					
					mTimeBarVertex[3][0+0] = mTimeBarVertex[3][0+9] = mTimeBarOriginX[2];
					mTimeBarVertex[3][0+3] = mTimeBarVertex[3][0+6] = mTimeBarOriginX[3];
					
					// Even indices are u: vertices 0 and 3 take the left value, 1 and 2 the right.
					mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][0+6] = 0;
					mTimeBarTexCoords[0][0+2] = mTimeBarTexCoords[0][0+4] = songTimeTextCoord;
					mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][0+6] = songTimeTextCoord;
					mTimeBarTexCoords[1][0+2] = mTimeBarTexCoords[1][0+4] = 0.25f;
					mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][0+6] = 0.25f;
					mTimeBarTexCoords[2][0+2] = mTimeBarTexCoords[2][0+4] = 0.75f;
					mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][0+6] = 0.75f;
					mTimeBarTexCoords[3][0+2] = mTimeBarTexCoords[3][0+4] = 1f;
					
					// Segments left of the fill edge use the filled row v 0.5-0.75 and those right
					// of it keep the unfilled row v 0.25-0.5; here only segment 0 is filled.
					mTimeBarTexCoords[0][0+1] = mTimeBarTexCoords[0][0+3] = 0.50f;
					mTimeBarTexCoords[0][0+5] = mTimeBarTexCoords[0][0+7] = 0.75f;
					mTimeBarTexCoords[1][0+1] = mTimeBarTexCoords[1][0+3] = 0.25f;
					mTimeBarTexCoords[1][0+5] = mTimeBarTexCoords[1][0+7] = 0.50f;
					mTimeBarTexCoords[2][0+1] = mTimeBarTexCoords[2][0+3] = 0.25f;
					mTimeBarTexCoords[2][0+5] = mTimeBarTexCoords[2][0+7] = 0.50f;
					mTimeBarTexCoords[3][0+1] = mTimeBarTexCoords[3][0+3] = 0.25f;
					mTimeBarTexCoords[3][0+5] = mTimeBarTexCoords[3][0+7] = 0.50f;	
				} else if (songTimeX <= mTimeBarOriginX[2]) { 
					float songTimeTextCoord = 0.25f + (songTimeX - mTimeBarOriginX[1])/(mTimeBarOriginX[2] - mTimeBarOriginX[1])*0.5f;
					mTimeBarVertex[0][0+0] = mTimeBarVertex[0][0+9] = mTimeBarOriginX[0];
					mTimeBarVertex[0][0+3] = mTimeBarVertex[0][0+6] = mTimeBarOriginX[1];
					
					mTimeBarVertex[1][0+0] = mTimeBarVertex[1][0+9] = mTimeBarOriginX[1];
					mTimeBarVertex[1][0+3] = mTimeBarVertex[1][0+6] = songTimeX;
					
					mTimeBarVertex[2][0+0] = mTimeBarVertex[2][0+9] = songTimeX;
					mTimeBarVertex[2][0+3] = mTimeBarVertex[2][0+6] = mTimeBarOriginX[2];
					
					mTimeBarVertex[3][0+0] = mTimeBarVertex[3][0+9] = mTimeBarOriginX[2];
					mTimeBarVertex[3][0+3] = mTimeBarVertex[3][0+6] = mTimeBarOriginX[3];
					
					mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][0+6] = 0;
					mTimeBarTexCoords[0][0+2] = mTimeBarTexCoords[0][0+4] = 0.25f;
					mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][0+6] = 0.25f;
					mTimeBarTexCoords[1][0+2] = mTimeBarTexCoords[1][0+4] = songTimeTextCoord;
					mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][0+6] = songTimeTextCoord;
					mTimeBarTexCoords[2][0+2] = mTimeBarTexCoords[2][0+4] = 0.75f;
					mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][0+6] = 0.75f;
					mTimeBarTexCoords[3][0+2] = mTimeBarTexCoords[3][0+4] = 1f;
					
					mTimeBarTexCoords[0][0+1] = mTimeBarTexCoords[0][0+3] = 0.50f;
					mTimeBarTexCoords[0][0+5] = mTimeBarTexCoords[0][0+7] = 0.75f;
					mTimeBarTexCoords[1][0+1] = mTimeBarTexCoords[1][0+3] = 0.50f;
					mTimeBarTexCoords[1][0+5] = mTimeBarTexCoords[1][0+7] = 0.75f;
					mTimeBarTexCoords[2][0+1] = mTimeBarTexCoords[2][0+3] = 0.25f;
					mTimeBarTexCoords[2][0+5] = mTimeBarTexCoords[2][0+7] = 0.50f;
					mTimeBarTexCoords[3][0+1] = mTimeBarTexCoords[3][0+3] = 0.25f;
					mTimeBarTexCoords[3][0+5] = mTimeBarTexCoords[3][0+7] = 0.50f;
				} else { 
					float songTimeTextCoord = 0.75f + (songTimeX - mTimeBarOriginX[2])/(mTimeBarOriginX[3] - mTimeBarOriginX[2])*0.25f;
					mTimeBarVertex[0][0+0] = mTimeBarVertex[0][0+9] = mTimeBarOriginX[0];
					mTimeBarVertex[0][0+3] = mTimeBarVertex[0][0+6] = mTimeBarOriginX[1];
					
					mTimeBarVertex[1][0+0] = mTimeBarVertex[1][0+9] = mTimeBarOriginX[1];
					mTimeBarVertex[1][0+3] = mTimeBarVertex[1][0+6] = mTimeBarOriginX[2];
					
					mTimeBarVertex[2][0+0] = mTimeBarVertex[2][0+9] = mTimeBarOriginX[2];
					mTimeBarVertex[2][0+3] = mTimeBarVertex[2][0+6] = songTimeX;
					
					mTimeBarVertex[3][0+0] = mTimeBarVertex[3][0+9] = songTimeX;
					mTimeBarVertex[3][0+3] = mTimeBarVertex[3][0+6] = mTimeBarOriginX[3];
					
					mTimeBarTexCoords[0][0] = mTimeBarTexCoords[0][0+6] = 0;
					mTimeBarTexCoords[0][0+2] = mTimeBarTexCoords[0][0+4] = 0.25f;
					mTimeBarTexCoords[1][0] = mTimeBarTexCoords[1][0+6] = 0.25f;
					mTimeBarTexCoords[1][0+2] = mTimeBarTexCoords[1][0+4] = 0.75f;
					mTimeBarTexCoords[2][0] = mTimeBarTexCoords[2][0+6] = 0.75f;
					mTimeBarTexCoords[2][0+2] = mTimeBarTexCoords[2][0+4] = songTimeTextCoord;
					mTimeBarTexCoords[3][0] = mTimeBarTexCoords[3][0+6] = songTimeTextCoord;
					mTimeBarTexCoords[3][0+2] = mTimeBarTexCoords[3][0+4] = 1f;
					
					mTimeBarTexCoords[0][0+1] = mTimeBarTexCoords[0][0+3] = 0.50f;
					mTimeBarTexCoords[0][0+5] = mTimeBarTexCoords[0][0+7] = 0.75f;
					mTimeBarTexCoords[1][0+1] = mTimeBarTexCoords[1][0+3] = 0.50f;
					mTimeBarTexCoords[1][0+5] = mTimeBarTexCoords[1][0+7] = 0.75f;
					mTimeBarTexCoords[2][0+1] = mTimeBarTexCoords[2][0+3] = 0.50f;
					mTimeBarTexCoords[2][0+5] = mTimeBarTexCoords[2][0+7] = 0.75f;
					mTimeBarTexCoords[3][0+1] = mTimeBarTexCoords[3][0+3] = 0.25f;
					mTimeBarTexCoords[3][0+5] = mTimeBarTexCoords[3][0+7] = 0.50f;
					
				}
				
				// put leaves the buffer position at its end, and the GL pointer calls read from
				// the current position, so each buffer is rewound after writing.
				for (int i = 0; i<4; i++) {
					mVerticesTimeBar[i].position(0);
					mVerticesTimeBar[i].put(mTimeBarVertex[i]);
					mVerticesTimeBar[i].position(0);
					
					mTexCoordsTimeBar[i].position(0);
					mTexCoordsTimeBar[i].put(mTimeBarTexCoords[i]);
					mTexCoordsTimeBar[i].position(0);
				}
			}
	}

	/**
	 * Draws the time label and the four bar segments only when bMainScreen is true, and the pause
	 * button in every case; all of them come from the time atlas.
	 */
	public synchronized void drawParticlesBottom(GL10 gl, boolean bMainScreen) {	
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		
		if (bMainScreen) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesTimeText);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsTimeText);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureTime);
			gl.glLoadIdentity();
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesTimeTextCount, GL10.GL_UNSIGNED_SHORT, mIndicesTimeText);
			
			// The time texture bound for the label stays bound for the bar segments.
			for (int i = 0; i<4; i++) {
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesTimeBar[i]);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsTimeBar[i]);
				gl.glLoadIdentity();
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesTimeBarCount, GL10.GL_UNSIGNED_SHORT, mIndicesTimeBar);
			}
		}
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesPauseButton);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsPauseButton);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureTime);
		gl.glLoadIdentity();
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesPauseButtonCount, GL10.GL_UNSIGNED_SHORT, mIndicesPauseButton);
	}	
	
	/**
	 * Draws stars, then crosses, the message and the combo, fading the last three out over the
	 * second half of their lives, and ends by restoring opaque white.
	 */
	public synchronized void drawParticlesTop(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesStar);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsStar);
		int lastStar = -1;
		for (int i = 0; i < STAR_COUNT; i++) {
			if (mStarColor[i] >= 0) {
				// The texture is rebound only when a star's color differs from the previous drawn
				// star, which saves binds when neighbouring slots share a color.
				if (mStarColor[i] != lastStar) {
					lastStar = mStarColor[i];
					gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureStar[lastStar]);
				}
				gl.glLoadIdentity();
				gl.glTranslatef(mStarPosVel[0][i] - mKeyboardOffset, mStarPosVel[1][i], 0);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesStarCount, GL10.GL_UNSIGNED_SHORT, mIndicesStar);
			}
		}
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesWrong);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsWrong);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureWrong);
		for (int i = 0 ; i< WRONG_COUNT; i++) {
			if (mWrongAge[i] >= 0) {
				// Full opacity for the first half of the life, then a linear fade: at 750 ms the
				// alpha is 2 x 250 / 1000 = 0.5 and at 1000 ms it reaches 0.
				if (mWrongAge[i] > WRONG_MAX_AGE/2) {
					gl.glColor4f(1,1,1,2*(WRONG_MAX_AGE-mWrongAge[i])/(float)WRONG_MAX_AGE);
				} else {
					gl.glColor4f(1,1,1,1);
				}
				gl.glLoadIdentity();
				gl.glTranslatef(mWrongPos[0][i] - mKeyboardOffset, mWrongPos[1][i], 0);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesWrongCount, GL10.GL_UNSIGNED_SHORT, mIndicesWrong);
			}
		}
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesString);
		// Pointers and texture are set even while the message is hidden, so mStringMessage must be
		// a valid index at every frame.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsString[mStringMessage]);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureString);
		if (mStringAge >= 0) {
			if (mStringAge > STRING_MAX_AGE / 2) {
				gl.glColor4f(1,1,1,2*(STRING_MAX_AGE-mStringAge)/(float)STRING_MAX_AGE);
			} else {
				gl.glColor4f(1,1,1,1);
			}
			gl.glLoadIdentity();
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesStringCount, GL10.GL_UNSIGNED_SHORT, mIndicesString);
		}

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesCombo);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsCombo);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureCombo);
		if (mComboAge >= 0) {
			if (mComboAge > COMBO_MAX_AGE / 2) {
				gl.glColor4f(1,1,1,2*(COMBO_MAX_AGE-mComboAge)/(float)COMBO_MAX_AGE);
			} else {
				gl.glColor4f(1,1,1,1);
			}
			gl.glLoadIdentity();
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesComboCount, GL10.GL_UNSIGNED_SHORT, mIndicesCombo);

			// Digits are drawn with the color set for the combo label, so they fade with it.
			for (int i = 0; i < mComboNumber.length; i++) {
				if (mComboNumber[i] >= 0) {
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesComboNumber[i]);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsComboNumber[mComboNumber[i]]);
					gl.glLoadIdentity();
					gl.glTranslatef(mComboNumberOriginX, mComboNumberOriginY, 0);
					// During the first 500 ms digits shrink from double size to normal: age 0
					// gives scale 2, age 250 gives 1.5. The scale is applied after the
					// translation, so it acts around the digit origin.
					if (mComboAge < 500) {
						float scale = 1+(500-mComboAge)/500f;
						gl.glScalef(scale, scale, 1);
					}
					gl.glDrawElements(GL10.GL_TRIANGLES, mIndicesComboNumberCount, GL10.GL_UNSIGNED_SHORT, mIndicesComboNumber);
				}
			}
		}
	
		// ripristino il colore pieno
		gl.glColor4f(1f, 1f, 1f, 1f);
	}
}
