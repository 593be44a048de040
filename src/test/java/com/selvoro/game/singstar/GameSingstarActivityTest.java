/*
 * Walks a singing screen from its tutorial, shown at start and then hidden, to idle animation 1
 * and the action animations in ACTIONS that play music. Touching the second zone records under
 * animation 3 and lights the three play buttons; on release the recording is sung over a looping
 * rhythm. The third reported end of playback stops the music and returns to animation 1. Each play
 * button then starts its own rhythm resource, and touching the first zone stops it.
 */
package com.selvoro.game.singstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameSingstarActivityTest {
	/**
	 * Animation numbers that the test accepts while music is playing.
	 */
	private static final List<Integer> ACTIONS = Arrays.asList(2, 4, 5, 6);

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	/**
	 * Reads the mediaPlayer field on every call instead of keeping one player.
	 */
	private static boolean playing(Activity sing) throws Exception {
		MediaPlayer music = TestHost.field(sing, "mediaPlayer");
		return music.isPlaying();
	}

	@Test
	public void theTutorialLeadsToSongsAndARecordingIsSungThreeTimesOverARhythm() throws Exception {
		final GameSingstarActivity sing = TestHost.track(Robolectric.buildActivity(GameSingstarActivity.class)).setup().get();
		final View tutorial = ((LinearLayout) sing.findViewById(R.id.LinearLayoutGameSingstarTutorial)).getChildAt(0);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		assertEquals(View.GONE, sing.findViewById(R.id.ImageViewNavigation3).getVisibility());
		TestHost.waitFor(() -> tutorial.getVisibility() == View.GONE);
		TestHost.waitForAnimation(sing, 1);
		// After idle animation 1, either animation 0 shows or an action animation plays with
		// music.
		TestHost.waitFor(() -> TestHost.animation(sing) == 0 || ACTIONS.contains(TestHost.animation(sing)) && playing(sing));

		View record = sing.findViewById(R.id.ViewGameSingstarTouch2);
		TestHost.touch(record, MotionEvent.ACTION_DOWN);
		TestHost.waitForAnimation(sing, 3);
		int[] buttons = { R.id.ImageViewGameSingstarPlay1, R.id.ImageViewGameSingstarPlay2, R.id.ImageViewGameSingstarPlay3 };
		int[] on = { R.drawable.game_singstar_button_play1_on, R.drawable.game_singstar_button_play2_on, R.drawable.game_singstar_button_play3_on };
		for (int i = 0; i < 3; i++) {
			// While recording, all three play buttons show their "on" image.
			assertEquals(on[i], shadowOf(((ImageView) sing.findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
		}
		TestHost.touch(record, MotionEvent.ACTION_UP);
		TestHost.waitFor(() -> ACTIONS.contains(TestHost.animation(sing)) && playing(sing));
		MediaPlayer rhythm = TestHost.field(sing, "mediaPlayer");
		assertTrue(rhythm.isLooping());
		final Object voice = TestHost.field(sing, "voice");
		TestHost.waitFor(() -> TestHost.field(voice, "audioTrack") != null);
		// the ends of the playbacks, which Robolectric's AudioTrack does not report
		sing.OnPlayStop(1);
		sing.OnPlayStop(1);
		assertTrue(playing(sing));
		sing.OnPlayStop(1);
		assertFalse(playing(sing));
		assertEquals(1, TestHost.animation(sing));

		int[] rhythms = { R.raw.game_singstar0, R.raw.game_singstar1, R.raw.game_singstar2 };
		for (int i = 0; i < 3; i++) {
			sing.findViewById(buttons[i]).performClick();
			assertTrue(playing(sing) && ACTIONS.contains(TestHost.animation(sing)));
			// Button i plays rhythm resource i, so the second button plays game_singstar1.
			assertEquals(rhythms[i], shadowOf(TestHost.<MediaPlayer>field(sing, "mediaPlayer")).getSourceResId());
		}
		// Touching the first zone stops the music and goes back to animation 1.
		TestHost.touch(sing.findViewById(R.id.ViewGameSingstarTouch1), MotionEvent.ACTION_DOWN);
		assertFalse(playing(sing));
		assertEquals(1, TestHost.animation(sing));
	}
}
