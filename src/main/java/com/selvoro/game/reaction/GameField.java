/*
 * Represents one cell of the reaction game board, drawn in an ImageView. It holds a status of
 * free, white or black and shows either the shared empty image or one of the two filled images
 * given by the caller. Two view animations, start and error, are loaded once and chosen by the
 * ANIMATION_START or ANIMATION_ERROR index.
 */
package com.selvoro.game.reaction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selvoro.talking.sweetlittletalkingprincess.R;

class GameField {
	public static final int ANIMATION_START = 0;
	public static final int ANIMATION_ERROR = 1;
	public static final int STATUS_FREE = 0;
	public static final int STATUS_WHITE = 1;
	public static final int STATUS_BLACK = 2;
	private ImageView imageView;
	private BitmapFactory.Options bitmapFactoryOptions;
	/**
	 * Slot 0 is the start animation and slot 1 the error animation, matching ANIMATION_START and
	 * ANIMATION_ERROR.
	 */
	private Animation[] animation = new Animation[2];
	private int[] imagePool = new int[2];
	private int status;
	
	protected GameField(ImageView imageView, int filledWhite, int filledBlack) {
		this.imageView = imageView;
		imagePool[0] = filledWhite;
		imagePool[1] = filledBlack;
		animation[0] = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.game_reaction_start);
		animation[1] = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.game_reaction_error);
		bitmapFactoryOptions = new BitmapFactory.Options();
        // Decoding at the resource's own pixel size skips density scaling, and RGB_565 uses two
        // bytes per pixel with no alpha.
        bitmapFactoryOptions.inScaled = false;
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        status = STATUS_FREE;
	}
	
	protected void startAnimation(int anim) {
		// anim must be 0 or 1; any other value is out of range for the array.
		imageView.startAnimation(animation[anim]);
	}
	
	private void setImage(int id) {
        // Decodes a fresh bitmap on every status change instead of reusing an earlier one.
        imageView.setImageBitmap(BitmapFactory.decodeResource(
        		imageView.getContext().getResources(), id, bitmapFactoryOptions));
	}
	
	/**
	 * A value other than the three STATUS constants is stored but leaves the image unchanged.
	 */
	protected void setStatus(int status) {
		this.status = status;
		switch(status) {
		case STATUS_FREE:
			setImage(R.drawable.game_reaction_empty);
			break;
		case STATUS_WHITE:
			setImage(imagePool[0]);
			break;
		case STATUS_BLACK:
			setImage(imagePool[1]);
			break;
		}
	}
	
	protected int getStatus() {
		return status;
	}
	
	protected boolean isStatus(int status) {
		return this.status == status;
	}
	
	protected void reset() {
		setStatus(STATUS_FREE);
	}
}
