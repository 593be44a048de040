/*
 * Tests a feeding screen whose Food.FOOD_ICONS image views show foods taken in order from the
 * static Food.randomPool. Clicking the first view plays an animation and a sound and reshuffles
 * the pool: food 5 gives animation 2 with game_horse2, and food 6 gives animation 1 with
 * game_horse1. firstFood rearranges the shared static pool so the clicked food is known. The
 * second test checks that shuffle fills an empty pool with each index from 0 to twice FOOD_ICONS
 * minus one exactly once.
 */
package com.selvoro.game.horse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;
import com.selvoro.talking.SoundPool;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameHorseActivityTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	/** The pool as shuffled, with the given food first. */
	private static void firstFood(int food) {
		// remove(Integer) drops the value, not the element at that index; removing before adding
		// keeps each food in the pool once.
		Food.randomPool.remove(Integer.valueOf(food));
		Food.randomPool.add(0, food);
	}

	@Test
	public void aGoodFoodWinsABadOneLosesAndTheFoodsAreShuffledAgain() throws Exception {
		ActivityController<GameHorseActivity> controller = TestHost.track(Robolectric.buildActivity(GameHorseActivity.class)).create();
		GameHorseActivity horse = controller.get();
		final SoundPool sounds = TestHost.field(horse, "soundPool");
		TestHost.waitFor(() -> TestHost.<List<?>>field(sounds, "soundFile").size() == 3);
		controller.start().resume();
		LinearLayout foods = (LinearLayout) horse.findViewById(R.id.LinearLayoutGameFoodFoodHolder);
		assertEquals(Food.FOOD_ICONS, foods.getChildCount());
		assertEquals(0, TestHost.animation(horse));
		assertEquals(android.view.View.GONE, horse.findViewById(R.id.ImageViewNavigation6).getVisibility());

		// Putting food 5 at the front of the pool fixes which food the first child stands for when
		// it is clicked.
		firstFood(5);
		foods.getChildAt(0).performClick();
		assertEquals(2, TestHost.animation(horse));
		assertTrue(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.game_horse2));
		Field images = Food.class.getDeclaredField("imagePool");
		images.setAccessible(true);
		// After the reshuffle, child i shows the imagePool entry at randomPool.get(i); imagePool
		// is private, so reflection reads it.
		for (int i = 0; i < Food.FOOD_ICONS; i++) {
			assertEquals(((int[]) images.get(null))[Food.randomPool.get(i)],
					shadowOf(((ImageView) foods.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		firstFood(6);
		foods.getChildAt(0).performClick();
		assertEquals(1, TestHost.animation(horse));
		assertTrue(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.game_horse1));
	}

	@Test
	public void theShuffledPoolHoldsEveryFoodOnce() {
		// Clearing first shows that shuffle refills an empty pool; if FOOD_ICONS were 4, the
		// expected list would be 0 to 7.
		Food.randomPool.clear();
		Food.shuffle();
		List<Integer> sorted = new ArrayList<Integer>(Food.randomPool);
		Collections.sort(sorted);
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0; i < 2 * Food.FOOD_ICONS; i++) {
			all.add(i);
		}
		assertEquals(all, sorted);
	}
}
