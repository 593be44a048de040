/*
 * Drives the character wall, the detail screen and the one-shot animation screen. The wall lays
 * characters out in cells, measures the microphone to set the talk threshold, and passes the
 * chosen character on through the static WallLib.talkingTarget. The detail screen reads that
 * target, switches animations with the microphone level and steps through the characters. Leaving
 * goes through a VideoAd intent. Static flags such as FrameWall.backQuit are reset inside the
 * tests that set them.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvoro.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ExtraCharactersTest {
	/**
	 * A target is an index and a package name joined by a dot. Stepping either way from FRIEND
	 * lands on FIREWORKS.
	 */
	private static final String FRIEND = "1.com.selvoro.talking.friend";
	private static final String FIREWORKS = "2.com.selvoro.talking.fireworks";

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	/**
	 * Checks the hop through VideoAd: the target extra, plus a time override of 0, which makes the
	 * video screens run even within a minute of the last video.
	 */
	private static Intent next(Activity screen, String target) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), next.getComponent().getClassName());
		assertEquals(target, next.getStringExtra(VideoAd.EXTRA_TARGET));
		assertEquals(0L, next.getLongExtra(VideoAd.EXTRA_TIME_OVERRIDE, -1));
		return next;
	}

	/**
	 * The target is set before building because FrameDetail reads it during setup.
	 */
	private static FrameDetail detail(String character) {
		WallLib.talkingTarget = character;
		return TestHost.track(Robolectric.buildActivity(FrameDetail.class)).setup().get();
	}

	@Test
	public void theWallShowsTheCharactersAndHomeAndACharacterOpensWithTheMeasuredSensitivity() throws Exception {
		// The microphone reports a level of 12000, which the wall stores as voiceSensity.
		TestHost.microphone((short) 12000);
		ActivityController<FrameWall> controller = TestHost.track(Robolectric.buildActivity(FrameWall.class)).setup();
		final FrameWall wall = controller.get();
		// The child in cell 11 marks the end of the layout; the first two cells hold three views
		// each.
		TestHost.waitFor(() -> ((FrameLayout) wall.findViewById(R.id.lay_cell11)).getChildCount() == 1);
		assertEquals(3, ((FrameLayout) wall.findViewById(R.id.lay_cell0)).getChildCount());
		assertEquals(3, ((FrameLayout) wall.findViewById(R.id.lay_cell1)).getChildCount());
		TestHost.waitFor(() -> ReflectionHelpers.<Integer>getStaticField(WallUtils.class, "voiceSensity") == 12000);

		((FrameLayout) wall.findViewById(R.id.lay_cell0)).getChildAt(1).performClick();
		// The tap opens FrameDetail and stores the tapped character as the target.
		Intent detail = shadowOf(wall).getNextStartedActivity();
		assertEquals(FrameDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(FRIEND, WallLib.talkingTarget);
		// 12000 + (32767 - 12000) / 100 * 10
		assertEquals(14070, WallLib.extraAuto);

		// With backQuit set, the wall finishes on its next resume. The flag is cleared so the next
		// wall stays open.
		FrameWall.backQuit = true;
		controller.pause().resume();
		assertTrue(wall.isFinishing());
		FrameWall.backQuit = false;
		Activity other = TestHost.track(Robolectric.buildActivity(FrameWall.class)).setup().get();
		TestHost.waitFor(() -> ((FrameLayout) other.findViewById(R.id.lay_cell11)).getChildCount() == 1);
		// Tapping cell 11 closes the wall.
		other.findViewById(R.id.lay_cell11).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void theDetailListensTalksBackAndAtRandom() throws Exception {
		// A threshold of 5000 means 6000 from the microphone counts as sound and 0 as silence.
		WallLib.extraAuto = 5000;
		final FrameDetail detail = detail(FRIEND);
		final ImageView character = (ImageView) detail.findViewById(R.id.img_a_char);
		final WallUtils item = TestHost.field(detail, "item");
		final AnimationDrawable[] animations = TestHost.field(item, "animations");
		// The item's first animation plays while nothing is heard.
		assertSame(animations[0], character.getDrawable());
		assertTrue(animations[0].isRunning());

		TestHost.microphone((short) 6000);
		// Animation 2 shows while sound is above the threshold and animation 1 once it falls
		// silent; the voice then creates its audioTrack.
		TestHost.waitFor(() -> character.getDrawable() == animations[2]);
		TestHost.microphone((short) 0);
		TestHost.waitFor(() -> character.getDrawable() == animations[1]);
		final Voice voice = TestHost.field(detail, "voice");
		TestHost.waitFor(() -> TestHost.field(voice, "audioTrack") != null);

		// A tap on the character sets the random-sound flag and keeps animation 1 on screen.
		character.performClick();
		assertTrue(FrameDetail.isRandomSound);
		assertSame(animations[1], character.getDrawable());
	}

	@Test
	public void theDetailButtonsStepThroughTheCharactersOpenTheStoreOrLeave() throws Exception {
		FrameDetail first = detail(FRIEND);
		// Forward opens the next FrameDetail through VideoAd and finishes the current one.
		first.findViewById(R.id.img_b_forward).performClick();
		next(first, FrameDetail.class.getName());
		assertEquals(FIREWORKS, WallLib.talkingTarget);
		assertTrue(first.isFinishing());

		FrameDetail wrapped = detail(FRIEND);
		// Backward from FRIEND wraps round to FIREWORKS.
		wrapped.findViewById(R.id.img_b_backward).performClick();
		assertEquals(FIREWORKS, WallLib.talkingTarget);

		FrameDetail store = detail(FRIEND);
		// The download button opens the current character's store page, with nothing after
		// utm_source.
		store.findViewById(R.id.img_b_download).performClick();
		assertEquals(Uri.parse("market://details?id=com.selvoro.talking.friend&referrer=utm_source%3D"),
				shadowOf(store).getNextStartedActivity().getData());

		FrameDetail back = detail(FRIEND);
		// Back leaves through VideoAd with TERMINATE, so no screen opens after the video.
		back.findViewById(R.id.img_b_back).performClick();
		next(back, VideoAd.TERMINATE);
		assertTrue(back.isFinishing());

		FrameDetail home = detail(FRIEND);
		// Home also terminates, and it sets backQuit so the wall below closes on its next resume.
		// The flag is reset for later tests.
		home.findViewById(R.id.img_b_home).performClick();
		next(home, VideoAd.TERMINATE);
		assertTrue(FrameWall.backQuit);
		FrameWall.backQuit = false;
	}

	@Test
	public void anAnimationPlaysOnceWithItsSoundAndClosesThroughAVideoAd() throws Exception {
		AdServer server = AdServer.start();
		try {
			// The framewall/ prefix ahead of the character selects the animation screen's assets.
			WallLib.talkingTarget = "framewall/" + FIREWORKS;
			final FrameAni ani = TestHost.track(Robolectric.buildActivity(FrameAni.class)).setup().get();
			AnimationDrawable frames = (AnimationDrawable) ((ImageView) ani.findViewById(R.id.img_ani_ani)).getDrawable();
			// Four frames of 100 ms each, played once, with the sound playing alongside.
			assertEquals(4, frames.getNumberOfFrames());
			assertTrue(frames.isOneShot());
			assertEquals(100, frames.getDuration(0));
			assertTrue(TestHost.<MediaPlayer>field(ani, "mp").isPlaying());
			// Once it ends, the screen starts VideoAd with TERMINATE and posts a report naming the
			// character.
			TestHost.waitFor(ani::isFinishing);
			Intent close = shadowOf(ani).getNextStartedActivity();
			assertEquals(VideoAd.TERMINATE, close.getStringExtra(VideoAd.EXTRA_TARGET));
			TestHost.waitFor(() -> server.posted.containsKey("/android/ad/pread/bl.pl"));
			// The & on both sides anchors the match to the whole i parameter.
			assertTrue(server.posted.get("/android/ad/pread/bl.pl").contains("&i=" + FIREWORKS + "&"));
		} finally {
			server.stop();
		}
	}
}
