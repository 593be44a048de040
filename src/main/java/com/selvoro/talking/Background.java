package com.selvoro.talking;

import android.widget.ImageView;

/**
 * Sets the background image of a screen.
 */
public class Background {

	public static void setResource(ImageView imageView, int resId) {
		// resId must be a drawable. It becomes the view's image, not its background.
		imageView.setImageResource(resId);
	}
}
