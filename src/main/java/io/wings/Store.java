/*
 * Tracks whether the remove-ads in-app product is owned, caching a flag in the activity's private
 * preferences and refreshing it from the billing service. init loads the cached flag and sets up
 * the IabHelper. When setup succeeds, it registers a purchases-updated receiver and queries
 * inventory, and each later broadcast repeats that query. purchaseRemoveAds shows a wait screen
 * and starts a purchase flow whose result reaches the purchase listener only once the activity
 * forwards it to onActivityResult. destroy unregisters the receiver and nulls the helper, and the
 * pending listeners check for that null before doing anything.
 */
package io.wings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

public class Store {
	/**
	 * The activity must forward results carrying this code, and must use it for nothing else,
	 * because only this code is passed to handleActivityResult.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10001;
	
	private static IabHelper _helper;
	private static IabBroadcastReceiver _broadcastReceiver;
	/**
	 * Seeded from preferences so ads stay hidden before the async query returns; the code here
	 * only ever moves it from false to true.
	 */
	private static boolean _isRemoveAdsPurchased;
	private static MainActivity _activity;
	
	private static IabHelper.QueryInventoryFinishedListener _queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			debug("Query inventory finished.");
			
			// Have we been disposed of in the meantime? If so, quit.
			if (_helper == null) return;
			
			// Is it a failure?
			if (result.isFailure()) {
				alertPurchaseError("Failed to query inventory: " + result);
				return;
			}

			debug("Query inventory was successful.");
			
			// An owned purchase unlocks ads; a missing one leaves the flag as it was, so a cached
			// true is never reset.
			Purchase removeAdsPurchase = inventory.getPurchase("com.profusion.wings.removeads");
			if (removeAdsPurchase != null)
				setRemoveAdsPurchased();
			
			debug("isRemoveAdsPurchased: " + _isRemoveAdsPurchased);
			setWaitScreen(false);
			debug("Initial inventory query finished.");
		}
	};
	
	private static IabHelper.OnIabPurchaseFinishedListener _purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			debug("Purchase finished: " + result + ", purchase: " + purchase);

	        // if we were disposed of in the meantime, quit.
	        if (_helper == null) return;

	        if (result.isFailure()) {
	            alertPurchaseError("Error purchasing: " + result);
	            setWaitScreen(false);
	            return;
	        }

	        debug("Purchase successful: " + purchase.getSku());

	        // Only the remove-ads SKU hides the wait screen; a successful purchase of any other
	        // SKU would leave it shown.
	        if (purchase.getSku().equals("com.profusion.wings.removeads")) {
	            setRemoveAdsPurchased();
	            setWaitScreen(false);
	        }
		}
	};

	// We're being notified that data in the app's in-app billing database may have changed
	private static IabBroadcastReceiver.IabBroadcastListener _broadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
        // Re-runs the same query as init, so purchases made outside the app still set the flag; if
        // another async operation is running, the query is skipped.
        public void receivedBroadcast() {
            debug("Received broadcast notification. Querying inventory.");
            try {
                _helper.queryInventoryAsync(_queryInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                alertPurchaseError("Error querying inventory. Another async operation in progress.");
            }
        }
	};
	
	public static void destroy() {
		if (_broadcastReceiver != null) {
		    // Uses the activity stored by init, so destroy must follow init.
		    _activity.unregisterReceiver(_broadcastReceiver);
		    _broadcastReceiver = null;
		}
		
		debug("Destroying helper.");
		if (_helper != null) {
			// Lets a running async operation finish before disposal; setting the field to null
			// makes listeners that arrive later return early.
			_helper.disposeWhenFinished();
		    _helper = null;
		}
	}
	
	public static void init(MainActivity activity) {
		_activity = activity;
		
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        // On first run the key is absent, so the flag starts false.
        _isRemoveAdsPurchased = prefs.getBoolean("purchased_com.profusion.wings.removeads", false);

        _helper = new IabHelper(_activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		_helper.enableDebugLogging(false);		
		debug("Starting setup.");
		// Setup completes asynchronously, so until the inventory query returns,
		// isRemoveAdsPurchased reports only the cached value.
		_helper.startSetup(result -> {
            debug("Setup finished.");

            if (!result.isSuccess()) {
                alertPurchaseError("Problem setting up in-app billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (_helper == null) return;

            // Dynamically register for broadcast messages about updated purchases.
            // The receiver is registered after IabHelper is set up, but before the first inventory query.
            _broadcastReceiver = new IabBroadcastReceiver(_broadcastListener);
            // Registered only after setup succeeds, so broadcasts never reach a helper that is
            // unusable.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            _activity.registerReceiver(_broadcastReceiver, broadcastFilter);

            debug("Setup successful. Querying inventory.");
            try {
                _helper.queryInventoryAsync(_queryInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                alertPurchaseError("Error querying inventory. Another async operation in progress.");
            }
        });	
	}
	
	public static boolean isRemoveAdsPurchased() {
		return _isRemoveAdsPurchased;
	}
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		switch (requestCode) {
			case PURCHASE_REQUEST_CODE:
				if (_helper != null) {
					// Returns false when the helper did not consume the result, telling the
					// activity to handle it; after destroy the method falls through and returns
					// false.
					boolean isHandled = _helper.handleActivityResult(requestCode, resultCode, data);
					debug("onActivityResult handled by IABUtil: " + isHandled);
					return isHandled;
				}
				break;

			default:
				break;
		}

		return false;
	}
	
	public static void purchaseRemoveAds() {
        debug("Upgrade button clicked; launching purchase flow for upgrade.");
        // Every failure path must hide this again: the catch below does so, and so does the
        // purchase listener's failure branch.
        setWaitScreen(true);

		String payload = "";

	    try {
	        // Must be called between init and destroy, while the helper field is set.
	        _helper.launchPurchaseFlow(_activity, "com.profusion.wings.removeads", PURCHASE_REQUEST_CODE, _purchaseListener, payload);
	    }
	    catch (IabHelper.IabAsyncInProgressException e) {
	        alertPurchaseError("Error launching purchase flow. Another async operation in progress.");
	        setWaitScreen(false);
	    }
	}
	
	// Purchase errors are not shown to the user.
	private static void alertPurchaseError(String msg) {
	}
	
	// Debug output is disabled.
	private static void debug(String msg) {
	}
	
	private static void setRemoveAdsPurchased() {
		// Guards against repeated calls from both listeners, so preferences are written and the
		// activity notified at most once.
		if (_isRemoveAdsPurchased) return;
	
        SharedPreferences.Editor editor = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("purchased_com.profusion.wings.removeads", true);
        // apply writes to disk asynchronously, but the in-memory flag set below already makes the
        // change visible.
        editor.apply();

        _isRemoveAdsPurchased = true;
        // Passing false tells the activity to stop showing ads.
        _activity.notifyAdsEnabled(false);
	}
	
	private static void setWaitScreen(boolean show) {
		if (show)
			_activity.showPleaseWait();
		else
			_activity.hidePleaseWait();
	}
}
