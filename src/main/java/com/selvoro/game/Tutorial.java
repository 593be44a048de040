/*
 * Shows a full-size image inside a LinearLayout and dismisses it either three seconds after start
 * or when it is tapped, then notifies the listener unless the activity is finishing. start
 * schedules a Timer whose task posts release to the Handler, so the view is hidden on the
 * Handler's thread rather than the Timer's. release clears imageView, so calling start again
 * afterwards only notifies the listener.
 */
package com.selvoro.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class Tutorial implements View.OnClickListener
{
	private Handler handler = new Handler();

	private Timer timer;

	private Activity activity;

	private ImageView imageView;

	private OnTutorialListener onTutorialListener;

	public Tutorial(Activity activity, LinearLayout linearLayout, int resId)
	{
		this.activity = activity;
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		imageView = new ImageView(linearLayout.getContext());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(BitmapFactory.decodeResource(linearLayout.getContext().getResources(), resId, bitmapFactoryOptions));
		imageView.setOnClickListener(this);
		linearLayout.addView(imageView);
	}

	public void start()
	{
		// imageView is null only after release, so a later start reports the finish at once.
		if (imageView != null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							release();
						}
					});
				}
			}, 3000);
		}
		else
		{
			if (!activity.isFinishing() && onTutorialListener != null)
			{
				onTutorialListener.onFinish();
			}
		}
	}

	public void stop()
	{
		if (timer != null)
		{
			timer.cancel();
		}
	}

	private void release()
	{
		if (imageView != null)
		{
			// GONE hides the image and frees its layout space, but the view stays attached to the
			// LinearLayout.
			imageView.setVisibility(View.GONE);
			imageView = null;
		}
		if (!activity.isFinishing() && onTutorialListener != null)
		{
			onTutorialListener.onFinish();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Cancelling first removes the pending three-second release, so the tap alone dismisses
		// the image.
		stop();
		release();
	}

	public interface OnTutorialListener
	{
		public void onFinish();
	}

	public void setOnTutorialListener(OnTutorialListener onTutorialListener)
	{
		this.onTutorialListener = onTutorialListener;
	}
}
