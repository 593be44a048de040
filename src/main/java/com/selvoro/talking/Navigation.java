/*
 * Builds the bar of buttons that switch between games. It scans views named ImageViewNavigation1,
 * 2 and so on until the first missing id. Each view's integer tag is an index into classPool. The
 * view whose tag equals the current screen's type is hidden; the others open their target through
 * VideoAd. Leaving a non-home screen finishes it, so only the home screen stays on the back stack.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvoro.game.dance.GameDanceActivity;
import com.selvoro.game.horse.GameHorseActivity;
import com.selvoro.game.reaction.LevelActivity;
import com.selvoro.game.singstar.GameSingstarActivity;
import com.selvoro.inapp.balloons.BalloonsActivity;
import com.selvoro.inapp.fishing.LevelsActivity;
import com.selvoro.inapp.princessbabygame.PrincessBabyGameActivity;
import com.selvoro.marketing.VideoAd;

public class Navigation implements View.OnClickListener {

	/**
	 * Type values are also classPool positions and tag values. Positions 7 and 8 have no constant
	 * here but can still be reached through a tag.
	 */
	public static final int HOME = 0;
	public static final int GAME_DANCE = 1;
	public static final int GAME_SINGSTAR = 2;
	public static final int GAME_REACTION = 3;
	public static final int GAME_BABY = 4;
	public static final int GAME_HORSE = 5;
	public static final int TUBE = 6;	
	
	private static final Class<?>[] classPool = {
		MainActivity.class,
		GameDanceActivity.class,
		GameSingstarActivity.class,
		LevelActivity.class,
		PrincessBabyGameActivity.class,
		GameHorseActivity.class,
		BalloonsActivity.class,
		LevelsActivity.class,
		com.selvoro.inapp.quickmatch.LevelsActivity.class
	};
	
	private Activity activity;
	private int type;
	
	public Navigation(final Activity activity, final int type) {
		this.activity = activity;
		this.type = type;
		loadResource();
	}
	
	private void loadResource() {		
		for (int i = 1; i < 99; i++) {
			final String tmpId = "ImageViewNavigation" + i;
			final int tmpResId = activity.getResources().getIdentifier(tmpId, "id", activity.getPackageName());
			if (tmpResId > 0) {
				final View view = activity.findViewById(tmpResId);				
				// Every navigation view must carry an integer tag, or parsing it fails.
				if (Integer.valueOf(view.getTag().toString()) == type) {
					view.setVisibility(View.GONE);					
				} else {
					view.setOnClickListener(this);	
				}
			} else {
				break;
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		final int tag = Integer.valueOf(view.getTag().toString());		
		final Intent intent = new Intent();
		intent.setClass(activity, VideoAd.class);
		intent.putExtra("ExtraActivityTarget", classPool[tag].getName());										
		activity.startActivity(intent);
		// The home activity stays open so that finished games can return to it.
		if (type != HOME) {			
			activity.finish();
		}
	}
	
	/**
	 * Starts MainActivity directly, without going through VideoAd.
	 */
	public static void backHome(final Activity activity) {		
		final Intent intent = new Intent(activity, classPool[HOME]);		
		activity.startActivity(intent);
	}

}
