/*
 * Shows a cached cross-promotion icon in an ImageView: start posts the show runnable after a
 * delay, stop removes it if it has not yet run, and a tap on a shown icon opens the store link for
 * apkName, with callby as source, when an app can handle it.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.util.QualityAssurance;
import com.selvoro.util.Store;

/**
 * Cross-promotion from the bundled cache (AdSelect "as"), without the ad server: shows a random
 * cached app icon, and a click opens that app's store page.
 */
public class AppSpotIntern implements View.OnClickListener {
	private Activity activity;
	private ImageView imageView;
	private String callby;
	private AdSelect ads;
	private String apkName;
	private final Handler handler = new Handler();
	private final Runnable show = new Runnable() {
		@Override
		public void run() {
			Bitmap bitmap = ads.getCachedAd(AdSelect.APPSPOT);
			// apkName is refreshed on every run, even when no bitmap comes back, and onClick uses
			// the latest value.
			apkName = ads.getAdName();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(AppSpotIntern.this);
			} else {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	};

	public AppSpotIntern(Activity activity, ImageView imageView, String callby) {
		this.activity = activity;
		this.imageView = imageView;
		this.callby = callby;
		ads = new AdSelect(activity);
	}

	public static boolean isAvailable(Context context) {
		// Uses its own AdSelect, so it can be asked before any instance exists.
		return new AdSelect(context).getCachedAd(AdSelect.APPSPOT) != null;
	}

	public void start(long delay) {
		handler.postDelayed(show, delay);
	}

	public void stop() {
		handler.removeCallbacks(show);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Store.getProductLink(apkName, callby)));
		if (QualityAssurance.isIntentAvailable(activity, intent)) {
			activity.startActivity(intent);
		}
	}
}
