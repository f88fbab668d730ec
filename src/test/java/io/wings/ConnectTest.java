/*
 * Covers the connection flow between the menu, the page and the master server. The loaded page is
 * told to connect to the room the master returned. Pressing play before a connection waits on the
 * connecting screen. Cancel or back from that screen asks the master again. A lost connection
 * reconnects, and the fifth loss fetches a new address. A master that is down leaves the app with
 * no room to join.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

public class ConnectTest extends AppTest {
	@Test
	public void loadedPageConnectsToTheRoomAndPlayEntersTheGame() {
		launch();
		page.didLoad("");
		assertEquals("connectToServer(\"room-1\");", lastScript());
		page.didConnect("");
		idle();
		assertFalse(shows("_connectionInfoView"));
		assertFalse(shows("_webView"));

		play("Ann");
		assertEquals("enterGame(\"Ann\");", lastScript());
		assertTrue(shows("_webView"));
	}

	@Test
	public void goBeforeConnectingShowsTheConnectingScreenUntilConnected() {
		launch();
		EditText nickname = view("_nicknameText");
		nickname.setText("Bo");
		nickname.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		assertTrue(shows("_connectionInfoView"));

		page.didLoad("");
		page.didConnect("");
		assertEquals("enterGame(\"Bo\");", lastScript());
		assertFalse(shows("_connectionInfoView"));
		assertTrue(shows("_webView"));
	}

	@Test
	public void cancelAndBackLeaveTheConnectingScreenAndAskAgain() {
		launch();
		play("Ann");
		activity.findViewById(R.id.cancelButton).performClick();
		assertFalse(shows("_connectionInfoView"));
		// Each exit from the connecting screen makes one more master request: the launch made the
		// first, cancel brings the count to 2 and back brings it to 3.
		waitFor(() -> master.requests() == 2);

		play("Ann");
		activity.onBackPressed();
		assertFalse(shows("_connectionInfoView"));
		waitFor(() -> master.requests() == 3);
	}

	@Test
	public void lostConnectionReconnectsAndEveryFifthAsksTheMasterServer() {
		enterGame();
		page.connectionClosed("");
		idle();
		assertTrue(shows("_connectionInfoView"));
		assertEquals(0.0f, view("_cursorImage").getAlpha(), 0.0f);
		waitFor(() -> "connectToServer(\"room-1\");".equals(lastScript()));
		// The first reconnect reuses the stored room address without asking the master again.
		assertEquals(1, master.requests());

		for (int i = 0; i < 4; i++) {
			page.connectionClosed("");
		}
		// Four more losses make five in all, which triggers the second master request.
		waitFor(() -> master.requests() == 2);
	}

	@Test
	public void failedMasterServerLeavesTheAppUnconnected() throws Exception {
		master.stop();
		// Uses start, not launch, because launch would wait for an address that never arrives.
		start();
		// The failed fetch swallows its error and sets no flag, so the test sleeps instead of
		// waiting on a condition.
		Thread.sleep(500);
		page.didLoad("");
		assertFalse(MasterConnection.addressReceived);
		assertNull(lastScript());
	}
}
