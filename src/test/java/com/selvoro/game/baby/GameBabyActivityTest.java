/*
 * Drives a three-baby game screen under Robolectric and reads its private state, such as the
 * status string with one character per baby, through the shared test helper. Creation is split so
 * the sound pool's soundFile list can fill before start and resume. The test then waits for a baby
 * to fall silent, touches that baby, records through the talk button and reports the end of
 * playback by hand.
 */
package com.selvoro.game.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBabyActivityTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void babiesStartCryingFallSilentAtRandomAndATouchSetsOneCryingAgain() throws Exception {
		ActivityController<GameBabyActivity> controller = TestHost.track(Robolectric.buildActivity(GameBabyActivity.class)).create();
		final GameBabyActivity baby = controller.get();
		final SoundPool sounds = TestHost.field(baby, "soundPool");
		// Start and resume come only after the pool's soundFile list holds three entries, so the
		// screen begins with its sounds in place.
		TestHost.waitFor(() -> TestHost.<List<?>>field(sounds, "soundFile").size() == 3);
		controller.start().resume();
		// '1' marks a crying baby; all three crying matches animation 7, which is 111 read as
		// binary.
		assertEquals("111", TestHost.field(baby, "status"));
		assertEquals(7, TestHost.animation(baby));
		assertEquals(View.GONE, baby.findViewById(R.id.ImageViewNavigation5).getVisibility());
		TestHost.waitFor(() -> shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.game_baby2));
		TestHost.waitFor(() -> TestHost.<String>field(baby, "status").contains("0"));

		String status = TestHost.field(baby, "status");
		// The first silent baby's index picks its touch view, whose id name counts from 1, so
		// index 1 maps to ViewGameBabyTouch2 with tag "1".
		int silent = status.indexOf('0');
		View touch = baby.findViewById(baby.getResources().getIdentifier("ViewGameBabyTouch" + (silent + 1), "id", baby.getPackageName()));
		assertEquals(String.valueOf(silent), touch.getTag());
		TestHost.touch(touch, MotionEvent.ACTION_DOWN);
		status = TestHost.field(baby, "status");
		assertEquals('1', status.charAt(silent));
		// After the touch, the animation still equals the status read as binary, so "110" would
		// give 6.
		assertEquals(Integer.parseInt(status, 2), TestHost.animation(baby));
		assertTrue(shadowOf((android.media.SoundPool) sounds).wasResourcePlayed(R.raw.game_baby1));

		View talk = baby.findViewById(R.id.ImageViewNavigationTalk);
		TestHost.touch(talk, MotionEvent.ACTION_DOWN);
		// Holding the talk button moves the screen to animation 8, and releasing it moves it to 9.
		TestHost.waitForAnimation(baby, 8);
		TestHost.touch(talk, MotionEvent.ACTION_UP);
		TestHost.waitForAnimation(baby, 9);
		// the end of the playback, which Robolectric's AudioTrack does not report
		baby.OnPlayStop(0);
		// Once playback has ended, every baby cries again and animation 7 returns.
		assertEquals("111", TestHost.field(baby, "status"));
		assertEquals(7, TestHost.animation(baby));
	}
}
