package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the Amazon banner SDK (see BannerNetwork): it never has a banner.
 */
public class Amazon extends BannerNetwork {

	public Amazon(Activity activity, LinearLayout linearLayout) {
		super(activity, linearLayout);
	}

	public void setOnAmazonListener(Ad.OnAdListener onAdListener) {
		setListener(onAdListener);
	}
}
