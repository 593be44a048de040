package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the Flurry banner SDK (see BannerNetwork): it never has a banner.
 */
public class Flurry extends BannerNetwork {

	public Flurry(Activity activity, LinearLayout linearLayout) {
		super(activity, linearLayout);
	}

	public void setOnFlurryListener(Ad.OnAdListener onAdListener) {
		setListener(onAdListener);
	}
}
