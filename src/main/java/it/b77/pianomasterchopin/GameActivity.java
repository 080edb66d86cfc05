package it.b77.pianomasterchopin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game screen: a full-screen GLSurfaceView drawn by GameRenderer, which gets every pointer's
 * down and up, and a pause dialog.
 */
public class GameActivity extends Activity implements View.OnTouchListener {
	private GLSurfaceView mGLView;
	private GameRenderer mRenderer;
	private AlertDialog mPauseDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mRenderer = new GameRenderer(this, getIntent().getExtras(), savedInstanceState, this);
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(mRenderer);
		mGLView.setOnTouchListener(this);
		setContentView(mGLView);
	}

	/**
	 * The game's methods are synchronized, so touches go to it directly. y is turned to GL's, 0 at
	 * the bottom.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				mRenderer.pointerDown(event.getPointerId(index), event.getX(index), v.getHeight() - event.getY(index));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mRenderer.pointerUp(event.getPointerId(index));
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < event.getPointerCount(); i++) {
					mRenderer.pointerUp(event.getPointerId(i));
				}
				break;
		}
		return true;
	}

	/**
	 * Called once the game is paused, by the pause button or Back. Resume goes on with the song,
	 * exit ends the game.
	 */
	public void showPauseDialog() {
		if (mPauseDialog == null) {
			mPauseDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.message_game_paused)
					.setPositiveButton(R.string.btn_resume, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mRenderer.resumeGame();
						}
					})
					.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mRenderer.resumeGame();
						}
					})
					.create();
		}
		mPauseDialog.show();
	}

	@Override
	public void onBackPressed() {
		mRenderer.pauseGame();
		showPauseDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		mRenderer.pauseGame();
	}

	/**
	 * While the pause dialog shows, the game stays paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		if (mPauseDialog == null || !mPauseDialog.isShowing()) {
			mRenderer.resumeGame();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mRenderer.onSaveInstanceState(outState);
	}
}
