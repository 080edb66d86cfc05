package it.b77.pianomasterchopin;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView may call onSurfaceCreated again after the EGL context is lost, so all GL state
 * here and in GameLogic.initGl is rebuilt each time.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
  
  private Context mContext;
  private GameActivity mGameActivity;
  private GameLogic mGameLogic;
  private Bundle mGameOptions;


  public GameRenderer(Context context, Bundle gameOptions, Bundle savedInstanceState, GameActivity gameActivity) {
    this.mContext = context;
    this.mGameActivity = gameActivity;
    mGameOptions = gameOptions;
    
    // GameLogic is built before any GL surface exists, so its GL setup waits for initGl in
    // onSurfaceCreated.
    mGameLogic = new GameLogic(mGameOptions, savedInstanceState, mContext, mGameActivity);
  }

  /**
   * Draw a frame (or tick as some libraries call it).
   */
  @Override
  public void onDrawFrame(GL10 gl) {    
    //Update the screen objects before drawing them.
    mGameLogic.updatePhysics();
    
    //Clear the color and depth buffers.
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
    //Draw the graphics on the screen.
    mGameLogic.draw(gl);
  }
  
  /**
   * The surface has changed size.
   */
  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {    
    //Set viewport.
    gl.glViewport(0, 0, width, height);
    
    //Set projection matrix
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    // With this projection one GL unit equals one pixel, the origin is the bottom-left corner and
    // y grows upward. On a 480x800 surface the point (240, 400) is the centre of the screen.
    GLU.gluOrtho2D(gl, 0.0f, width, 0.0f,  height);
    
    //Set modelview matrix.
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();
    
    // This runs after both matrices are reset, and again on every size change such as a rotation,
    // so GameLogic always lays out against the current surface.
    mGameLogic.setScreenSize(width, height);
  }  
  
  /**
   * The surface has been created so initialise objects that need to know about it.
   */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    //Set the color used to clear the screen.
    gl.glClearColor(.3f, .3f, .3f, 1);
    
    //Use the fastest shading.
    gl.glShadeModel(GL10.GL_FLAT);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    
    //Disable depth testing.
    gl.glDisable(GL10.GL_DEPTH_TEST);
    
    //Enable blending of the bitmap graphics.
    gl.glEnable(GL10.GL_BLEND);
    // Result colour is src * alpha + dst * (1 - alpha). A sprite pixel with alpha 0.25 keeps 75%
    // of what lies under it. With depth testing off, later draws land on top, so draw order
    // decides layering.
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    
    //Enable texture mapping.
    gl.glEnable(GL10.GL_TEXTURE_2D);
    
    //Disable unused options.
    gl.glDisable(GL10.GL_DITHER);
    gl.glDisable(GL10.GL_LIGHTING);
      
    //Tell the game logic to initialise its gl(es) stuff.
    mGameLogic.initGl(gl);
  }

  /**
   * If the logic is not null then pass the notifications of pointer down to it.
   */
  public void pointerDown(int pointerId, float x, float y) {
    if(mGameLogic != null) {
      mGameLogic.pointerDown(pointerId, x, y);
    }
  }
  
  /**
   * If the logic is not null then pass the notifications of pointer up to it.
   */
  public void pointerUp(int pointerId) {
    if(mGameLogic != null) {
      mGameLogic.pointerUp(pointerId);
    }
  }
  
  /**
   * Let the game logic know that the game is going to be paused.
   */
  public void pauseGame()
  {
    if(mGameLogic != null) {
      mGameLogic.pauseGame();
    }
  }
  
  /**
   * Let the game logic know that the game is going to be resumed.
   */
  public void resumeGame()
  {
    if(mGameLogic != null) {
      mGameLogic.resumeGame();
    }
  }
  
  /**
   * Tell the logic to save any state information it will need to resume later.
   * @param outState saved instance state
   */
  public void onSaveInstanceState(Bundle outState)
  {
    if(mGameLogic != null) {
      mGameLogic.onSaveInstanceState(outState);
    }
  }
}
