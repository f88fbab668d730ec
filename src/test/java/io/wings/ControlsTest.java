/*
 * Sends raw touches through the decor view and checks what reaches the page. Before the game
 * nothing is sent. In game, setInput carries an angle and move and shoot flags, and the knob image
 * follows the finger. The tutorial ends after a hundred touch events and stays gone on the next
 * launch.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ControlsTest extends AppTest {
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	@Test
	public void touchesInGameMoveTheJoystickAndShoot() {
		launch();
		int x = ReflectionHelpers.getField(activity, "_joystickX");
		int y = ReflectionHelpers.getField(activity, "_joystickY");
		touch(MotionEvent.ACTION_DOWN, x + 30, y);
		assertNull(lastScript());

		enterGame();
		touch(MotionEvent.ACTION_DOWN, x + 30, y);
		// A touch 30 px right of the joystick centre gives angle 1.57, about pi/2, with move set
		// and shoot clear.
		assertEquals("setInput(1.57, 1, 0);", lastScript());
		FrameLayout.LayoutParams knob = (FrameLayout.LayoutParams) view("_joystickInImage").getLayoutParams();
		assertEquals(x + 30 - 500, knob.leftMargin);
		touch(MotionEvent.ACTION_UP, x + 30, y);
		// A touch near the right edge shoots instead, so the flags flip to 0, 1 while the angle
		// stays as the joystick left it.
		touch(MotionEvent.ACTION_DOWN, activity.getWindow().getDecorView().getWidth() - 10, y);
		assertEquals("setInput(1.57, 0, 1);", lastScript());
	}

	@Test
	public void tutorialEndsAfterAHundredTouchesAndIsRemembered() {
		enterGame();
		int x = ReflectionHelpers.getField(activity, "_joystickX");
		// 51 down/up pairs make 102 touch events, just past a hundred.
		for (int i = 0; i < 51; i++) {
			touch(MotionEvent.ACTION_DOWN, x, 100);
			touch(MotionEvent.ACTION_UP, x, 100);
		}
		assertTrue(preference("tutorialDone"));

		launch();
		// The relaunched layout has no tutorial view because the stored preference persisted.
		assertNull(activity.findViewById(R.id.tutorial));
	}
}
