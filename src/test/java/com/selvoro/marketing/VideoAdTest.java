/*
 * Tests VideoAd: it finishes and hands over to two video screens in turn, and the last of them
 * opens the target named in the extra unless that target is TERMINATE. A VideoAd started within a
 * minute of the last video opens its target directly unless the time override is 0. That is why
 * lastVideoAd is reset to 0 before each test.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvoro.TestHost;
import com.selvoro.game.horse.GameHorseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

	@Before
	public void noVideoYet() throws Exception {
		TestHost.setStatic(VideoAd.class, "lastVideoAd", 0L);
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	private static Intent videoAd(String target) {
		return new Intent().putExtra(VideoAd.EXTRA_TARGET, target);
	}

	/**
	 * Takes the next started intent and checks which class it targets.
	 */
	private static Intent next(Activity screen, Class<?> expected) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void bothVideoScreensRunInTurnAndThenTheTargetOpens() throws Exception {
		VideoAd videoAd = TestHost.track(Robolectric.buildActivity(VideoAd.class, videoAd(GameHorseActivity.class.getName()))).setup().get();
		assertTrue(videoAd.isFinishing());
		Applifier applifier = TestHost.track(Robolectric.buildActivity(Applifier.class, next(videoAd, Applifier.class))).setup().get();
		// The first video screen ignores back, then closes on its own.
		applifier.onBackPressed();
		assertFalse(applifier.isFinishing());
		TestHost.waitFor(applifier::isFinishing);

		// The second video screen finishes by itself and starts the target.
		BrightRollOld brightRoll = TestHost.track(Robolectric.buildActivity(BrightRollOld.class, next(applifier, BrightRollOld.class))).setup().get();
		TestHost.waitFor(brightRoll::isFinishing);
		next(brightRoll, GameHorseActivity.class);
	}

	@Test
	public void terminateOpensNothing() throws Exception {
		// Started directly with TERMINATE, the second screen starts nothing.
		BrightRollOld brightRoll = TestHost.track(Robolectric.buildActivity(BrightRollOld.class, videoAd(VideoAd.TERMINATE))).setup().get();
		TestHost.waitFor(brightRoll::isFinishing);
		assertNull(shadowOf(brightRoll).getNextStartedActivity());
	}

	@Test
	public void withinAMinuteOfAVideoTheTargetOpensAtOnceUnlessOverridden() {
		String target = GameHorseActivity.class.getName();
		// The first call runs the videos and records the time; the second, within the minute, goes
		// straight to the target. An override of 0 brings the videos back.
		next(TestHost.track(Robolectric.buildActivity(VideoAd.class, videoAd(target))).setup().get(), Applifier.class);
		next(TestHost.track(Robolectric.buildActivity(VideoAd.class, videoAd(target))).setup().get(), GameHorseActivity.class);
		next(TestHost.track(Robolectric.buildActivity(VideoAd.class, videoAd(target).putExtra(VideoAd.EXTRA_TIME_OVERRIDE, 0L))).setup().get(),
				Applifier.class);

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// getInstance returns the same object for two different activities.
		assertSame(VideoInit.getInstance(activity), VideoInit.getInstance(Robolectric.buildActivity(Activity.class).get()));
	}
}
