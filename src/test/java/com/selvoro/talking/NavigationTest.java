/*
 * Checks Navigation on a bare activity holding the navigation layout: built for the dance game, it
 * hides that game's own entry, shows the home entry, sends another entry through VideoAd while
 * finishing the game screen, and backHome opens MainActivity.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selvoro.game.reaction.LevelActivity;
import com.selvoro.marketing.VideoAd;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void aGameScreenHidesItsOwnEntryAndClosesWhenLeaving() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		game.setContentView(R.layout.navigation);
		new Navigation(game, Navigation.GAME_DANCE);
		// ImageViewNavigation2 is the entry that opens the dance game from home.
		assertEquals(View.GONE, game.findViewById(R.id.ImageViewNavigation2).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.ImageViewNavigation1).getVisibility());

		game.findViewById(R.id.ImageViewNavigation4).performClick();
		Intent videoAd = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
		assertEquals(LevelActivity.class.getName(), videoAd.getStringExtra(VideoAd.EXTRA_TARGET));
		// Leaving for another game closes the current screen.
		assertTrue(game.isFinishing());

		Navigation.backHome(game);
		assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}
}
