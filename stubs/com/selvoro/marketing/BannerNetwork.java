package com.selvoro.marketing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad network SDKs, which are not part of this project: no network ever
 * has a banner, so start() reports "no ad" and Ad moves on to the next network and finally shows
 * its default banner.
 */
class BannerNetwork {
	private Ad.OnAdListener onAdListener;

	BannerNetwork(Activity activity, LinearLayout linearLayout) {
	}

	void setListener(Ad.OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
	}

	public void start() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onAdListener != null) {
					onAdListener.isAdAvailable(false);
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}
