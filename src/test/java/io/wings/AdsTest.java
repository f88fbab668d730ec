/*
 * Drives deaths through the page's wasKilled callback and checks when ads appear. The first three
 * deaths each go straight to the continue screen. The fourth shows the ad dialog first, and the
 * continue screen with that death's score appears only after the dialog is closed. With the
 * remove-ads purchase recorded in preferences, no dialog appears at all.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends AppTest {
	private void die(int score) {
		// The score goes in as a JSON object string, and idle runs whatever the callback posted to
		// the main looper.
		page.wasKilled("{\"score\":" + score + "}");
		idle();
	}

	@Test
	public void everyFourthDeathShowsTheAdAndThenTheContinueScreen() throws Exception {
		enterGame();
		assertTrue(shows("_removeAdsButton"));
		assertTrue(preference("adsie"));

		for (int i = 0; i < 3; i++) {
			die(i);
			assertTrue(shows("_continueView"));
			activity.onClickContinueButton(null);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		die(7);
		assertFalse(shows("_continueView"));
		// The dialog appears through posted work, so the test polls for it rather than asserting
		// at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shows("_continueView"));
		assertEquals("7", this.<TextView>view("_scoreLabel").getText().toString());
	}

	@Test
	public void boughtRemoveAdsHidesTheButtonAndTheAds() throws Exception {
		setPreference("purchased_com.profusion.wings.removeads");
		enterGame();
		assertFalse(shows("_removeAdsButton"));

		for (int i = 0; i < 4; i++) {
			die(i);
			assertTrue(shows("_continueView"));
			activity.onClickContinueButton(null);
		}
		// Gives any later ad work time to post before the final check that no dialog appeared.
		Thread.sleep(600);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
