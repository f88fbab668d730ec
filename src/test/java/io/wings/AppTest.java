/*
 * Base for the app's tests. Before each test it starts a loopback master server that answers
 * "room-1", points the wings.master property at it and clears MasterConnection's static state, and
 * afterwards it stops the server. Subclasses launch the activity and take the page's JavaScript
 * interface to play the page's part. They read private views by field name. idle and waitFor drain
 * the main looper, because app callbacks arrive as posted work.
 */
package io.wings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import masterserver.MasterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Launches MainActivity against the master server stand-in; the test plays the page's part.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	MasterServer master;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.JS_messageHandlers page;

	@Before
	public void startMaster() throws Exception {
		master = new MasterServer("room-1");
		System.setProperty("wings.master", master.address());
		// These fields are static and outlive a test, so without the reset launch's waitFor would
		// pass on the previous test's answer.
		MasterConnection.addressReceived = false;
		MasterConnection.roomAddress = null;
	}

	@After
	public void stopMaster() {
		master.stop();
	}

	static void setPreference(String key) {
		// commit writes synchronously, so the value is stored before the activity is launched and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	static boolean preference(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean(key, false);
	}

	void launch() {
		start();
		// Blocks until the background fetch has stored the room address and set the flag.
		waitFor(() -> MasterConnection.addressReceived);
	}

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Takes the object the activity registered under the name "messageHandlers", so tests can
		// call the page callbacks directly.
		page = (MainActivity.JS_messageHandlers) shadowOf(webView()).getJavascriptInterface("messageHandlers");
	}

	// Launches, loads and connects the page, and enters the game as "Ann".
	void enterGame() {
		launch();
		page.didLoad("");
		page.didConnect("");
		play("Ann");
		page.didEnterGame("");
		idle();
	}

	void play(String nickname) {
		this.<android.widget.EditText>view("_nicknameText").setText(nickname);
		activity.findViewById(R.id.playButton).performClick();
		idle();
	}

	WebView webView() {
		return view("_webView");
	}

	<T extends View> T view(String field) {
		return ReflectionHelpers.getField(activity, field);
	}

	boolean shows(String field) {
		return view(field).getVisibility() == View.VISIBLE;
	}

	String lastScript() {
		idle();
		return shadowOf(webView()).getLastEvaluatedJavascript();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits, at most five seconds, for what a background thread of the app brings to the main thread.
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 20 ms and idles the looper each round so posted callbacks run; a condition
		// met after 100 ms takes about five rounds.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle and assert turn a five-second timeout into a test failure instead of a
		// silent pass.
		idle();
		assertTrue(condition.getAsBoolean());
	}
}
