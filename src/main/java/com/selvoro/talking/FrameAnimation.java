package com.selvoro.talking;

import android.app.Activity;
import android.widget.ImageView;

/**
 * The game frame player for one id (numbered animations id0, id1, ...), whose listener also hears
 * when the frames are loaded.
 */
public class FrameAnimation extends com.selvoro.game.FrameAnimation {

	private OnFrameAnimationListener onFrameAnimationListener;

	/**
	 * The single id is wrapped into the array the base class takes.
	 */
	public FrameAnimation(Activity activity, ImageView imageView, String id) {
		super(activity, imageView, new String[] { id });
	}

	/**
	 * The frames are loaded once, by the constructor; a later call only reports them loaded.
	 */
	@Override
	public void loadResource() {
		// Frames are loaded only while none are held, so they are never loaded twice.
		if (getLength() == 0) {
			super.loadResource();
		}
		// The listener hears on every call, whether or not frames were loaded.
		if (onFrameAnimationListener != null) {
			onFrameAnimationListener.onResourceLoaded();
		}
	}

	public interface OnFrameAnimationListener extends com.selvoro.game.FrameAnimation.OnFrameAnimationListener {
		public void onResourceLoaded();

		public void onSlide(int position);
	}

	public void setOnFrameAnimationListener(OnFrameAnimationListener onFrameAnimationListener) {
		// Kept here for onResourceLoaded, and also passed on for the base class's own events.
		this.onFrameAnimationListener = onFrameAnimationListener;
		super.setOnFrameAnimationListener(onFrameAnimationListener);
	}
}
