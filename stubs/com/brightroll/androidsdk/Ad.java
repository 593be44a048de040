package com.brightroll.androidsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the BrightRoll video SDK, which is not part of this project: no ad is ever served,
 * so fetch() reports a failed fetch to the delegate.
 */
public class Ad {
	private AdDelegate delegate;
	private final RTB rtb = new RTB();

	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}

	public void setSitePlacementId(int sitePlacementId) {
	}

	public RTB getRTB() {
		return rtb;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				delegate.adFetchFailed(Ad.this);
			}
		});
	}

	public void show() {
	}
}
