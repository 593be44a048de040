/*
 * Builds frame lists from drawable resources named after the given prefixes and plays one list at
 * a time into a single ImageView. The constructor collects each animation's drawable ids into
 * imagePool. play copies one list in forward and reversed order, then a Timer fires every 100 ms
 * and posts a Runnable to the Handler, which decodes and shows the next frame. Because play calls
 * stop first, only one playback runs at a time, and when a counted playback ends the listener is
 * told which animation finished.
 */
package com.selvoro.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class FrameAnimation
{
	public final static int FRAME_BASE = 30;

	/**
	 * Play animation once.
	 * 
	 * @see FrameAnimation.play(int animation, int repeats)
	 */
	public final static int ONE_TIME = 1;

	/**
	 * Play animation always.
	 * 
	 * @see FrameAnimation.play(int animation, int repeats)
	 */
	public final static int LOOP = -1;

	/**
	 * Play pingpong animation.
	 * 
	 * @see FrameAnimation.play(int animation, int repeats)
	 */
	public final static int PINGPONG = -2;

	private OnFrameAnimationListener onFrameAnimationListener;

	private Timer timer;

	/**
	 * The outer index is the animation number passed to play, counted across all prefixes in load
	 * order; each inner list holds drawable ids in frame order.
	 */
	private ArrayList<ArrayList<Integer>> imagePool = new ArrayList<ArrayList<Integer>>();

	private Context context;

	private final Handler handler = new Handler();

	private int animationPlaying = -1;

	private int currentFrame;

	/**
	 * inScaled false keeps the resource's pixel size with no density scaling, and RGB_565 stores 2
	 * bytes per pixel with no alpha.
	 */
	private BitmapFactory.Options bitmapFactoryOptions;

	private Activity activity;

	private ImageView imageView;

	private String[] ids;

	public FrameAnimation(Activity activity, ImageView imageView, String[] ids)
	{
		this.activity = activity;
		this.imageView = imageView;
		this.ids = ids;
		context = imageView.getContext();

		bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		loadResource();
	}

	public void loadResource()
	{
		for (String id : ids)
		{
			// An id ending in a digit names a single animation; otherwise numbered animations are searched
			int endAnimation = id.matches(".*\\d$") ? 1 : 999;
			// For an unnumbered prefix such as "walk", the loop probes walk0, walk1 and so on, and
			// stops at the first one with no frames, so a gap in the numbering ends that prefix.
			for (int animationIndex = 0; animationIndex < endAnimation; animationIndex++)
			{
				ArrayList<Integer> imagePoolChild = new ArrayList<Integer>();

				int prefixZeros = 0;
				for (int frameIndex = 0; frameIndex < 999; frameIndex++)
				{
					String idLookup = endAnimation == 999 ? (id + animationIndex) : id;
					// The padding width is found once per animation from frame 0 by trying widths
					// 1 to 3, so "walk0_00" is matched at width 2; if none matches, width 4 is
					// used below.
					if (prefixZeros == 0)
					{
						for (prefixZeros = 1; prefixZeros < 4; prefixZeros++)
						{
							if (context.getResources().getIdentifier(idLookup + "_" + String.format("%0" + prefixZeros + "d", frameIndex), "drawable", context.getPackageName()) > 0)
							{
								break;
							}
						}
					}
					int resId = context.getResources().getIdentifier(idLookup + "_" + String.format("%0" + prefixZeros + "d", frameIndex), "drawable", context.getPackageName());
					if (resId == 0)
					{
						break;
					}
					imagePoolChild.add(resId);
				}
				if (imagePoolChild.size() == 0)
				{
					break;
				}
				imagePool.add(imagePoolChild);
			}
		}
	}

	public void play(int animation, int repeats)
	{
		// A positive repeats n plays n passes and then reports a finish, LOOP restarts forever,
		// PINGPONG alternates forward and reversed passes forever, and any other negative value
		// plays one pass.
		if (animation >= imagePool.size() || repeats == 0)
		{
			return;
		}
		final int sizeAnimation = imagePool.get(animation).size();
		if (sizeAnimation == 0)
		{
			return;
		}
		final ArrayList<ArrayList<Integer>> animationPool = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> imagePoolAnimation1 = new ArrayList<Integer>(sizeAnimation);
		ArrayList<Integer> imagePoolAnimation2 = new ArrayList<Integer>(sizeAnimation);
		for (Integer resId : imagePool.get(animation))
		{
			imagePoolAnimation1.add(resId);
			imagePoolAnimation2.add(resId);
		}
		animationPool.add(imagePoolAnimation1);
		Collections.reverse(imagePoolAnimation2);
		animationPool.add(imagePoolAnimation2);

		stop();

		animationPlaying = animation;

		final Runnable runnable = new Runnable()
		{
			// sort picks the forward (0) or reversed (1) list, framePosition is the next index to
			// draw and is -1 once finished so later ticks draw nothing, and counter counts passes
			// begun.
			private int sort = 0;

			private int framePosition = 0;

			private int counter = 1;

			@Override
			public void run()
			{
				if (this.framePosition > -1)
				{
					imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), animationPool.get(sort).get(framePosition), bitmapFactoryOptions));
					// This is the index within the list being drawn, so during a reversed pass it
					// counts from the end of the original order.
					currentFrame = framePosition;
					framePosition++;
					if (framePosition >= sizeAnimation)
					{
						// With frames A B C and repeats 2, the code draws A B C, restarts because
						// counter 1 < 2 (counter becomes 2), draws A B C again, and then 2 < 2
						// fails.
						if (repeats == LOOP || counter < repeats)
						{
							framePosition = 0;
							if (repeats != LOOP)
							{
								counter++;
							}
						}
						else if (repeats == PINGPONG)
						{
							this.sort = this.sort == 0 ? 1 : 0;
							// Starting at 1 skips the turning frame the other list has just drawn,
							// giving A B C, then B A, then B C.
							framePosition = 1;
						}
						else
						{
							framePosition = -1;
							// The listener must already be set, since it is called without a null
							// check.
							if (!activity.isFinishing())
							{
								onFrameAnimationListener.onAnimationFinish(animation);
							}
						}
					}
				}
			}
		};

		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// The Timer runs on its own thread, and posting moves the decode and view update
				// to the Handler's thread.
				handler.post(runnable);
			}
		}, 0, 100);
	}

	public void stop()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// A tick already posted would still draw a frame or report a finish
		handler.removeCallbacksAndMessages(null);
		animationPlaying = -1;
		System.gc();
	}
	public int getLength()
	{
		return imagePool.size();
	}

	public int currentAnimation()
	{
		return animationPlaying;
	}

	public int currentFrame()
	{
		return currentFrame;
	}

	public void setVisibility(int visibility)
	{
		imageView.setVisibility(visibility);
	}

	public void setScaleType(ImageView.ScaleType scaleType)
	{
		imageView.setScaleType(scaleType);
	}

	public interface OnFrameAnimationListener
	{
		public void onAnimationFinish(int animation);
	}

	public void setOnFrameAnimationListener(OnFrameAnimationListener onFrameAnimationListener)
	{
		this.onFrameAnimationListener = onFrameAnimationListener;
	}
}
