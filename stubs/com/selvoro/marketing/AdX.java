package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the AdX banner SDK (see BannerNetwork): it never has a banner.
 */
public class AdX extends BannerNetwork {

	public AdX(Activity activity, LinearLayout linearLayout) {
		super(activity, linearLayout);
	}

	public void setOnAdXListener(Ad.OnAdListener onAdListener) {
		setListener(onAdListener);
	}
}
