/*
 * Checks a dance screen that switches between animations 5 and 6 while idle. A touched zone plays
 * the animation named by its tag over looping music, and holding the talk button stops the music
 * to record. The voice's audio track must exist before the end of playback is reported by hand,
 * after which idle animation 5 returns.
 */
package com.selvoro.game.dance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import com.selvoro.TestHost;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDanceActivityTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void saluteAndWaitAlternateAZoneDancesToLoopingMusicAndRecordingInterrupts() throws Exception {
		GameDanceActivity dance = TestHost.track(Robolectric.buildActivity(GameDanceActivity.class)).setup().get();
		assertEquals(5, TestHost.animation(dance));
		assertEquals(View.GONE, dance.findViewById(R.id.ImageViewNavigation2).getVisibility());
		// Waiting for 6 and then for 5 shows that the idle animation switches back and forth
		// rather than holding one frame.
		TestHost.waitForAnimation(dance, 6);
		TestHost.waitForAnimation(dance, 5);

		View zone = dance.findViewById(R.id.ViewGameDanceTouch3);
		TestHost.touch(zone, MotionEvent.ACTION_DOWN);
		// The zone's tag holds, as text, the number of the animation it starts.
		assertEquals(Integer.parseInt(zone.getTag().toString()), TestHost.animation(dance));
		MediaPlayer music = TestHost.field(dance, "mediaPlayer");
		assertTrue(music.isLooping() && music.isPlaying());

		View talk = dance.findViewById(R.id.ImageViewNavigationTalk);
		TestHost.touch(talk, MotionEvent.ACTION_DOWN);
		TestHost.waitForAnimation(dance, 7);
		// Recording pauses the looping music.
		assertFalse(music.isPlaying());
		TestHost.touch(talk, MotionEvent.ACTION_UP);
		TestHost.waitForAnimation(dance, 8);
		final Object voice = TestHost.field(dance, "voice");
		// Waiting for audioTrack makes sure playback of the recording has begun before its end is
		// reported.
		TestHost.waitFor(() -> TestHost.field(voice, "audioTrack") != null);
		// the end of the playback, which Robolectric's AudioTrack does not report
		dance.OnPlayStop(0);
		assertEquals(5, TestHost.animation(dance));
	}
}
