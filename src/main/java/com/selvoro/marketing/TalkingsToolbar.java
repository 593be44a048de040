/*
 * Fills a toolbar layout with one item per asset file under "framewall", using WallUtils.
 * scrollBottomAndTop runs once per instance. It scrolls the parent ScrollView down and back up to
 * show the toolbar can scroll, then starts a jiggle that repeats. The layout's parent must be a
 * ScrollView, because both animations cast to it.
 */
package com.selvoro.marketing;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

public class TalkingsToolbar {
	private static boolean repeatJiggle = true;
	private boolean tutorialScroll = true;
	private LinearLayout linearLayout;
	private Context context;

	public TalkingsToolbar(Context context,LinearLayout linearLayout) {
		this.context = context;
		this.linearLayout = linearLayout;
        String[] aniList;
		try {
			// An IOException from listing the assets leaves the toolbar empty without any message.
			aniList = context.getAssets().list("framewall");
	        WallUtils buttons = new WallUtils(context);
	        for (int i = 0; i < aniList.length; i++) {
	        	buttons.addToolbarItem(linearLayout,"framewall"+File.separator+aniList[i]);
	        }
		} catch (IOException e) {
		}
	}

	public void scrollBottomAndTop() {
		if (tutorialScroll) {
			final ScrollView scrollView = (ScrollView)linearLayout.getParent();
			// let the user know that the toolbar can be scrolled
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					int heightOfToolbar = linearLayout.getHeight();
					// The step is a twentieth of the toolbar height. For example, 1000 px gives 50
					// px per 50 ms tick, over about 30 ticks.
					final int speed = heightOfToolbar / 20;
					// The flag is cleared inside the delayed run, so calls made during the first
					// second still schedule another run.
					tutorialScroll = false;
				    final CountDownTimer timer2 = new CountDownTimer(1500,50) {
					     public void onTick(long millisUntilFinished) {
	    					    scrollView.smoothScrollBy(0,-speed);
					     }
					     public void onFinish() {
					    	 jiggle();
					     }
				    };
				    // This scrolls down first, then timer2 scrolls back up, and its onFinish
				    // starts the jiggle.
				    new CountDownTimer(1500,50) {
					     public void onTick(long millisUntilFinished) {
		    					    scrollView.smoothScrollBy(0,speed);
					     }
					     public void onFinish() {
					    	 timer2.start();
					     }
				    }.start();
				}
			},1000);
		}
	}

	
	private void jiggle() {
		final ScrollView scrollView = (ScrollView)linearLayout.getParent();
        // The offsets sum to zero (8+8-8-8-8-8+8+8), so each jiggle ends where it began.
        final int[] scrollBy = {8,8,-8,-8,-8,-8,8,8};
        counter = 0;
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
			    // 1200 ms at 150 ms ticks gives about eight ticks, one per offset. An index past
			    // the end is swallowed by the catch.
			    new CountDownTimer(1200,150) {
				     public void onTick(long millisUntilFinished) {
				    	 try {
				    		 scrollView.smoothScrollBy(0, scrollBy[counter]);
				    		 counter++;
				    	 } catch (Exception e) {
				    	 }
				     }
				     public void onFinish() {
				    	 // repeatJiggle is never cleared here, so after a full pass the jiggle
				    	 // reschedules itself, 9 s later each time.
				    	 if ((repeatJiggle) && (counter >= scrollBy.length-1)) {
				    		 counter = 0;
				    		 jiggle();
				    	 }
				     }
			    }.start();
			}},9000);// keep the toolbar still for 9 seconds
	}

	private static int[] ITEMS;
	/**
	 * counter is static, so every instance's jiggle reads and resets the same index.
	 */
	private static int counter = 0;
}
