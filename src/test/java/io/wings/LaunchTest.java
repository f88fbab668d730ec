/*
 * Checks the first screen after launch. Only the main menu shows, the game page is loading, and
 * the room address has come back from the master. The play button uses the bundled font. The
 * remove-ads button shows when the ads preference was already set.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;

public class LaunchTest extends AppTest {
	@Test
	public void launchShowsTheMenuAndLoadsThePage() {
		launch();
		assertTrue(shows("_mainMenuView"));
		for (String overlay : new String[] {"_webView", "_inputView", "_continueView", "_pleaseWaitView", "_connectionInfoView", "_removeAdsButton"}) {
			assertFalse(overlay, shows(overlay));
		}
		assertEquals("http://arcade.example/mobiledevtest", shadowOf(webView()).getLastLoadedUrl());
		assertNotNull(page);
		// Launch waited for the fetch, so the address is already stored here.
		assertEquals("room-1", MasterConnection.roomAddress);
		Button play = activity.findViewById(R.id.playButton);
		assertEquals("arial-black.ttf", shadowOf(play.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void removeAdsShowsWhenAdsWereEnabled() {
		setPreference("adsie");
		launch();
		assertTrue(shows("_removeAdsButton"));
	}
}
