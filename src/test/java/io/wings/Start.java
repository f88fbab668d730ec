/*
 * Starts the app the way the launcher would. It resolves the launcher activity from the package
 * manager's launch intent, builds it with that intent and waits for the room address from a
 * loopback master server. It then prints the activity, the loaded page and the room. Finally it
 * draws the decor view into a bitmap and writes it as a PNG, with native graphics mode giving the
 * drawing real pixels.
 */
package io.wings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import masterserver.MasterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// The start: runs the manifest's launcher activity under Robolectric, as Android would start it,
// against the master server stand-in on loopback; prints what shows and saves target/screen.png.
// Run it with: mvn test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		MasterServer master = new MasterServer("room-1");
		System.setProperty("wings.master", master.address());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("io.wings");
		// The class comes from the manifest rather than being named here, so a different launcher
		// activity is picked up.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Reuses AppTest's poll, because the fetch answers on a background thread.
		AppTest.waitFor(() -> MasterConnection.addressReceived);

		WebView webView = ReflectionHelpers.getField(activity, "_webView");
		System.out.println("Launcher activity: " + launcher.getName());
		System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("Room from the master server: " + MasterConnection.roomAddress);

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// try-with-resources closes the stream even if compress throws, and the target directory
		// must exist or the stream cannot open.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: target/screen.png");
		master.stop();
	}
}
