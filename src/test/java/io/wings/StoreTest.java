/*
 * Runs the remove-ads purchase through the billing helper. The button shows a wait screen and
 * starts the buy screen for a result. A cancelled result leaves ads on. A result carrying the
 * product's purchase data records it in preferences and hides the button, and after a relaunch
 * another tap shows an error dialog. A purchases-updated broadcast refreshes the inventory and
 * clears the wait screen, and destroy unregisters the receiver.
 */
package io.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class StoreTest extends AppTest {
	private ShadowActivity.IntentForResult buy() {
		activity.findViewById(R.id.removeAdsButton).performClick();
		assertTrue(shows("_pleaseWaitView"));
		// The buy screen is captured, not run, and its request code must be the store's so the
		// result is routed back.
		ShadowActivity.IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Store.PURCHASE_REQUEST_CODE, buyScreen.requestCode);
		return buyScreen;
	}

	@Test
	public void removeAdsPurchaseRunsThroughTheBuyScreen() {
		setPreference("adsie");
		launch();

		shadowOf(activity).receiveResult(buy().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(shows("_pleaseWaitView"));
		assertTrue(shows("_removeAdsButton"));
		assertFalse(Store.isRemoveAdsPurchased());

		// The productId must equal the SKU requested, or the helper reports the result as a
		// failure.
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.profusion.wings.removeads\"}");
		shadowOf(activity).receiveResult(buy().intent, Activity.RESULT_OK, paid);
		idle();
		assertFalse(shows("_pleaseWaitView"));
		assertFalse(shows("_removeAdsButton"));
		assertTrue(preference("purchased_com.profusion.wings.removeads"));

		// Destroying and relaunching checks that the purchase is read back after a restart.
		controller.destroy();
		launch();
		assertTrue(Store.isRemoveAdsPurchased());
		activity.findViewById(R.id.removeAdsButton).performClick();
		assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void purchasesUpdatedQueriesTheInventoryUntilDestroyed() {
		launch();
		activity.showPleaseWait();
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		assertFalse(shows("_pleaseWaitView"));

		controller.destroy();
		// Every receiver still registered is checked, so any leftover billing receiver fails the
		// test.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(wrapper.broadcastReceiver instanceof IabBroadcastReceiver);
		}
	}
}
