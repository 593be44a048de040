package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the AdMob banner SDK (see BannerNetwork): it never has a banner.
 */
public class AdMob extends BannerNetwork {

	public AdMob(Activity activity, LinearLayout linearLayout) {
		super(activity, linearLayout);
	}

	public void setOnAdMobListener(Ad.OnAdListener onAdListener) {
		setListener(onAdListener);
	}
}
