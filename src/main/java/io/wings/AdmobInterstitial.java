/*
 * Shows an interstitial ad only after a run of deaths. The counter starts at DEATHS_BETWEEN_ADS
 * and decreaseCounter lowers it. canDisplayAd is true once the counter is zero or below and an ad
 * is loaded, and displayAd resets the counter before showing the ad. A finished load tells the
 * activity that ads are on, and closing an ad runs the callback and then fetches the next ad.
 */
package io.wings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobInterstitial {
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final int DEATHS_BETWEEN_ADS = 3;

	private final InterstitialAd _interstitial;
	private Runnable _callback;
	/**
	 * With the start value 3, three decreaseCounter calls bring the counter to 0, which is the
	 * first value canDisplayAd accepts.
	 */
	private int _counter = DEATHS_BETWEEN_ADS;

	public AdmobInterstitial(final MainActivity activity) {
		_interstitial = new InterstitialAd(activity);
		_interstitial.setAdUnitId(AD_UNIT_ID);
		_interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				activity.notifyAdsEnabled(true);
			}

			@Override
			public void onAdClosed() {
				if (_callback != null) {
					_callback.run();
				}
				fetchAd();
			}
		});
	}

	public void setCallback(Runnable callback) {
		_callback = callback;
	}

	public void fetchAd() {
		// Skips the request while an ad is loaded or still loading, so repeated calls never start
		// duplicate loads.
		if (!_interstitial.isLoaded() && !_interstitial.isLoading()) {
			_interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	public boolean canDisplayAd() {
		return _counter <= 0 && _interstitial.isLoaded();
	}

	public void displayAd() {
		_counter = DEATHS_BETWEEN_ADS;
		_interstitial.show();
	}

	public void decreaseCounter() {
		_counter--;
	}
}
