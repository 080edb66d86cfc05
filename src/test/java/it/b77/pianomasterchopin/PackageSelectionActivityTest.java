/*
 * Checks the edition picker: tapping this app's own edition only closes the screen, while tapping
 * another edition starts a market view of that edition and leaves the picker open.
 */
package it.b77.pianomasterchopin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageSelectionActivityTest {

	/**
	 * JUnit creates a new test instance per method, so each test gets a freshly set-up activity.
	 */
	private final PackageSelectionActivity activity =
			Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();

	@Test
	public void ownTileClosesTheScreen() {
		activity.findViewById(R.id.img_special_chopin).performClick();
		assertTrue(activity.isFinishing());
		// Null means no intent was started at all, including no market page.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingEditionOpensItsMarketPage() {
		activity.findViewById(R.id.img_special_mozart).performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=it.b77.pianomastermozart", i.getDataString());
		assertFalse(activity.isFinishing());
	}
}
