/*
 * Covers the activity lifecycle. Pause and resume blur and focus the page only once in game. A
 * failed load is reloaded only when it was the game page. Window focus keeps the decor immersive,
 * back moves the task behind, and destroy detaches and destroys the web view.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class LifecycleTest extends AppTest {
	private void failLoading(String url) throws Exception {
		// A dynamic proxy builds the request: getUrl returns the given URL and every other method
		// returns false.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.FALSE);
		shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request, null);
		// The reload comes after a delay, so the test sleeps past it before running posted work.
		Thread.sleep(1200);
		idle();
	}

	@Test
	public void pauseAndResumeReachThePageOnlyInGame() {
		launch();
		page.didLoad("");
		controller.pause().resume();
		// Before the game, pause and resume add no script, so the last one is still the connect
		// call.
		assertEquals("connectToServer(\"room-1\");", lastScript());

		page.didConnect("");
		play("Ann");
		controller.pause();
		assertEquals("window.onblur();", lastScript());
		controller.resume();
		assertEquals("window.onfocus();", lastScript());
	}

	@Test
	public void failedLoadOfTheGamePageIsRetried() throws Exception {
		launch();
		webView().loadUrl("about:blank");
		failLoading("http://other.example/");
		// An error for another URL leaves the last loaded page unchanged.
		assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
		failLoading("http://arcade.example/mobiledevtest");
		assertEquals("http://arcade.example/mobiledevtest", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void appStaysFullScreenAndLeavesByBackAndDestroy() {
		launch();
		activity.onWindowFocusChanged(true);
		View decor = activity.getWindow().getDecorView();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		WebView webView = webView();
		controller.destroy();
		assertNull(webView.getParent());
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}
}
