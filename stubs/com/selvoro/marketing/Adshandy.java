package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the Adshandy banner SDK (see BannerNetwork): it never has a banner.
 */
public class Adshandy extends BannerNetwork {

	public Adshandy(Activity activity, LinearLayout linearLayout) {
		super(activity, linearLayout);
	}

	public void setOnAdshandyListener(Ad.OnAdListener onAdListener) {
		setListener(onAdListener);
	}

	public void destroy(boolean all) {
	}
}
