/*
 * Checks the continue screen after a death. It shows the reported score and a countdown from 10
 * that ticks down, and continue enters the game again under the same nickname. Leave and back both
 * blur the page, disconnect, return to the menu and ask the master for a room again. A death
 * message with no parsable score shows 0.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ContinueTest extends AppTest {
	private String label(String field) {
		return this.<TextView>view(field).getText().toString();
	}

	@Test
	public void deathCountsDownAndContinueEntersAgain() {
		enterGame();
		page.wasKilled("{\"score\":42}");
		idle();
		assertTrue(shows("_continueView"));
		assertEquals("42", label("_scoreLabel"));
		assertEquals("10", label("_countdownLabel"));
		waitFor(() -> "9".equals(label("_countdownLabel")));

		// Records an empty script, so the next assertion proves the click itself sent enterGame
		// rather than the earlier entry.
		webView().evaluateJavascript("", null);
		activity.findViewById(R.id.continueButton).performClick();
		assertFalse(shows("_continueView"));
		assertEquals("enterGame(\"Ann\");", lastScript());
	}

	@Test
	public void leaveAndBackDisconnectAndGoBackToTheMenu() {
		enterGame();
		page.wasKilled("{\"score\":42}");
		idle();
		activity.findViewById(R.id.leaveButton).performClick();
		// Read without idling, so the script checked is the one the click evaluated at once.
		assertEquals("window.onblur();", shadowOf(webView()).getLastEvaluatedJavascript());
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "_connected"));
		assertFalse(shows("_continueView"));
		assertFalse(shows("_webView"));
		// The leave makes the second master request, after the one made at launch.
		waitFor(() -> master.requests() == 2);

		page.didConnect("");
		play("Ann");
		page.wasKilled("no score");
		idle();
		assertEquals("0", label("_scoreLabel"));
		activity.onBackPressed();
		assertFalse(shows("_continueView"));
		waitFor(() -> master.requests() == 3);
	}
}
