// Stand-in for AdMob's banner listener (com.google.android.gms.ads.AdListener): empty callbacks
// that a caller overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
