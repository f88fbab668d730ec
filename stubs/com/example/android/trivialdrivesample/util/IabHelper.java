// Stand-in for the in-app billing helper (outside code, not served; billing is not rebuilt):
// it answers unpaid. Setup succeeds and the inventory holds only what was bought through this
// helper; a purchase flow starts a buy screen for a result, and that result is a failure unless
// it carries the SKU's purchase data. Every listener is called later on the main thread.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class IabHelper {
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Handler _main = new Handler(Looper.getMainLooper());
	private final Inventory _inventory = new Inventory();
	private String _asyncOperation;
	private int _requestCode;
	private String _sku;
	private OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		_main.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		startAsync("refresh inventory");
		_main.post(() -> {
			_asyncOperation = null;
			listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), _inventory);
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
		startAsync("launchPurchaseFlow");
		_requestCode = requestCode;
		_sku = sku;
		_purchaseListener = listener;
		activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != _requestCode || _purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = _purchaseListener;
		_purchaseListener = null;
		_asyncOperation = null;
		Purchase purchase = null;
		try {
			if (resultCode == Activity.RESULT_OK && _sku.equals(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"))) {
				purchase = new Purchase(_sku);
				_inventory.purchases.put(_sku, purchase);
			}
		} catch (Exception e) {
			// No purchase data: not paid.
		}
		IabResult result = purchase != null ? new IabResult(0, "Success") : new IabResult(-1005, "User canceled.");
		Purchase finished = purchase;
		_main.post(() -> listener.onIabPurchaseFinished(result, finished));
		return true;
	}

	public void disposeWhenFinished() {
		_main.removeCallbacksAndMessages(null);
	}

	private void startAsync(String operation) throws IabAsyncInProgressException {
		if (_asyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + _asyncOperation + ") is in progress.");
		}
		_asyncOperation = operation;
	}
}
