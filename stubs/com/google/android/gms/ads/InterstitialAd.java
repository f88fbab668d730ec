// Stand-in for the Google Mobile Ads SDK (not served here): an ad loads at once and shows as a
// dialog; closing it reports back. Reports are posted on the main thread, as the SDK does.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Context _context;
	private final Handler _main = new Handler(Looper.getMainLooper());
	private String _adUnitId;
	private AdListener _listener;
	private boolean _loading;
	private boolean _loaded;

	public InterstitialAd(Context context) {
		_context = context;
	}

	public void setAdUnitId(String adUnitId) {
		_adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public boolean isLoading() {
		return _loading;
	}

	public boolean isLoaded() {
		return _loaded;
	}

	public void loadAd(AdRequest request) {
		_loading = true;
		_main.post(() -> {
			_loading = false;
			_loaded = true;
			_listener.onAdLoaded();
		});
	}

	public void show() {
		if (!_loaded) {
			return;
		}
		_loaded = false;
		new AlertDialog.Builder(_context)
			.setMessage("Ad " + _adUnitId)
			.setPositiveButton("Close", null)
			.setOnDismissListener(dialog -> _main.post(_listener::onAdClosed))
			.show();
	}
}
