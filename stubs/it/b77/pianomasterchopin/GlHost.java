/*
 * Stand-in for the device's GL thread and its OpenGL ES driver, which Robolectric does not run: a
 * GLSurfaceView there never calls its renderer. GlHost takes the renderer that an activity set on
 * its GLSurfaceView and calls it as the GL thread would: onSurfaceCreated, onSurfaceChanged with
 * the view's size, then onDrawFrame once a frame, moving Robolectric's clock on between frames.
 * Its GL10 draws nothing: it hands out texture names 1, 2, 3... and keeps, in order, the textures
 * bound, so that a test can see what was drawn with which texture.
 */
package it.b77.pianomasterchopin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

public class GlHost {
	public final List<Integer> boundTextures = new ArrayList<>();
	public final GL10 gl;
	public GLSurfaceView view;
	public GLSurfaceView.Renderer renderer;
	private int mNextTexture = 1;

	/** A GL10 alone, for drawing code called directly. */
	public GlHost() {
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			switch (method.getName()) {
				case "glGenTextures":
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						names[(Integer) args[2] + i] = mNextTexture++;
					}
					return null;
				case "glBindTexture":
					boundTextures.add((Integer) args[1]);
					return null;
			}
			Class<?> type = method.getReturnType();
			return type == boolean.class ? false : type == int.class ? 0 : null;
		});
	}

	/** The GL thread of the activity's GLSurfaceView: the surface is created and sized at once. */
	public GlHost(Activity activity) {
		this();
		view = find(activity.getWindow().getDecorView());
		renderer = ReflectionHelpers.getField(view, "mRenderer");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
	}

	/** Draws count frames, each ms milliseconds after the one before. */
	public void frames(int count, long ms) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			renderer.onDrawFrame(gl);
		}
	}

	private static GLSurfaceView find(View v) {
		if (v instanceof GLSurfaceView) {
			return (GLSurfaceView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GLSurfaceView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
