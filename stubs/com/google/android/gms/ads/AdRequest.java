// Stand-in for AdMob's ad request (com.google.android.gms.ads.AdRequest): it carries nothing, as
// the stand-in AdView asks no ad service.
package com.google.android.gms.ads;

public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
