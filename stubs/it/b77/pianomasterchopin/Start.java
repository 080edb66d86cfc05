/*
 * Stand-in for the device that hosts the app, which is Robolectric here: it launches the
 * manifest's launcher activity and prints what its screen shows. -Dtaps=a,b,... then touches, one
 * after another, the view whose id name or text is given (in the dialog on top, if one shows),
 * follows the screen that each touch opens or closes and prints it; "back" presses Back, and
 * "play:N" gives a game screen N seconds of frames through GlHost. The screen is 480 by 960 dp.
 */
package it.b77.pianomasterchopin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h960dp")
public class Start {
	private final Deque<Activity> mScreens = new ArrayDeque<>();

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			System.out.println("> " + tap);
			Activity top = mScreens.peek();
			if (tap.startsWith("play:")) {
				new GlHost(top).frames(Integer.parseInt(tap.substring(5)) * 50, 20);
			} else if (tap.equals("back")) {
				top.onBackPressed();
			} else {
				View dialog = dialog();
				View v = dialog == null ? null : find(dialog, tap);
				touch(v != null ? v : find(top.getWindow().getDecorView(), tap));
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(top).getNextStartedActivity();
			while (!mScreens.isEmpty() && mScreens.peek().isFinishing()) {
				mScreens.pop();
			}
			if (next == null) {
				print();
			} else if (next.getComponent() == null) {
				System.out.println("(opens " + next.getData() + ")");
			} else {
				show(next);
			}
		}
	}

	private void show(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		boolean open = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& mScreens.stream().anyMatch(a -> a.getClass().getName().equals(name));
		if (open) {
			while (!mScreens.isEmpty() && !mScreens.peek().getClass().getName().equals(name)) {
				mScreens.pop().finish();
			}
		} else {
			mScreens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get());
		}
		print();
	}

	private static View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	private void print() {
		Activity top = mScreens.peek();
		System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
		List<String> lines = new ArrayList<>();
		texts(top.getWindow().getDecorView(), lines);
		if (dialog() != null) {
			lines.add("-- dialog:");
			texts(dialog(), lines);
		}
		for (String line : lines) {
			System.out.println("  " + line);
		}
	}

	/** The texts that the view shows; a clickable group, such as a list row, on one line. */
	private static void texts(View v, List<String> lines) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof GLSurfaceView) {
			lines.add("(game drawn with GL)");
		} else if (v instanceof CheckBox) {
			lines.add(((CheckBox) v).isChecked() ? "[x]" : "[ ]");
		} else if (v instanceof Button) {
			lines.add("[" + ((Button) v).getText() + "]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			lines.add(((TextView) v).getText().toString());
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			lines.add("<" + v.getContentDescription() + ">");
		} else if (v instanceof ViewGroup) {
			List<String> inner = new ArrayList<>();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), inner);
			}
			boolean row = (v.isClickable() && !(v instanceof AdapterView) || v.getParent() instanceof AdapterView) && !inner.isEmpty();
			lines.addAll(row ? List.of(String.join(" | ", inner)) : inner);
		}
	}

	private static View find(View v, String tap) {
		boolean named = v.getId() >= 0x01000000 && v.getResources().getResourceEntryName(v.getId()).equals(tap);
		if (named || (v instanceof TextView && ((TextView) v).getText().toString().equals(tap))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), tap);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A touch goes to the nearest clickable view or list item holding the touched one. */
	private static void touch(View v) {
		for (; v != null; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("nothing to touch there");
	}
}
