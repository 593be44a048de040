/*
 * Drives the home screen under Robolectric, from the touch zones, the talk button and the
 * microphone to the navigation buttons, the quit dialog and the settings, and checks animations,
 * played sounds, vibration patterns and started screens. Each test first builds the screen through
 * home(), which waits until all six home sound entries are in the pool's list before taking the
 * activity through start, resume and visible. Sound, image and intent checks go through
 * Robolectric shadows, and private state is read by name through TestHost.field.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;
import com.selvoro.marketing.FrameAni;
import com.selvoro.marketing.FrameDetail;
import com.selvoro.marketing.Postad;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.VideoAd;
import com.selvoro.marketing.WallLib;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so a test can take home through pause, stop and destroy before it builds a fresh one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private AdServer server;

	/**
	 * Runs before every test, ahead of any home() call.
	 */
	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void close() {
		TestHost.closeScreens();
		// Null unless the test started the ad server, as only the more-apps test does.
		if (server != null) {
			server.stop();
		}
	}

	/** Home as the start screen opens it, once its sounds are loaded. */
	private void home(int auto) throws Exception {
		// The "auto" extra carries a limit the way the start screen passes its measured one; these
		// tests use -1, the value VoiceTest uses for no measurement, or 5000 to give the
		// microphone a fixed threshold.
		controller = TestHost.track(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("auto", auto))).create();
		main = controller.get();
		// The pool's soundFile list grows as sounds load, so it is fetched once and read again by
		// the condition below.
		final List<?> sounds = TestHost.field(TestHost.field(main, "soundPool"), "soundFile");
		// Waits for all six entries before the screen starts, so checks of played sounds right
		// after resume() don't race the loading.
		TestHost.waitFor(() -> sounds.size() == 6);
		// postCreate(null) means no saved state; visible() attaches the window so views take
		// touches and clicks.
		controller.start().postCreate(null).resume().visible();
	}

	private int animation() throws Exception {
		return TestHost.animation(main);
	}

	private void waitForAnimation(int animation) throws Exception {
		TestHost.waitForAnimation(main, animation);
	}

	/**
	 * poolField names the activity's field, "soundPool" or "soundBaseFX", whose value is an
	 * android.media.SoundPool, so its shadow can tell whether a raw resource was played.
	 */
	private boolean played(String poolField, int resId) throws Exception {
		return shadowOf((android.media.SoundPool) TestHost.field(main, poolField)).wasResourcePlayed(resId);
	}

	/**
	 * Gives the resource id the drawable was made from, so a button's state is checked by its
	 * image.
	 */
	private static int imageOf(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Drains every intent the activity started; getNextStartedActivity hands out the newest first,
	 * so inserting each at the front lists them in start order.
	 */
	private static List<String> started(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			// A VideoAd intent gets its target after a space, as in "com.selvoro.marketing.VideoAd
			// com.selvoro.game.horse.GameHorseActivity".
			names.add(0, next.getComponent().getClassName() + (next.hasExtra(VideoAd.EXTRA_TARGET) ? " " + next.getStringExtra(VideoAd.EXTRA_TARGET) : ""));
		}
		return names;
	}

	/**
	 * Presses a button of the newest alert dialog, then runs the main looper so whatever the click
	 * posted has happened before the test checks.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeGreetsThenWaitsAndReactsInTurn() throws Exception {
		home(-1);
		// Expected order: greeting animation 5 with sound a5, back to 0, one idle reaction from 1
		// to 4, then 0 again.
		assertEquals(5, animation());
		assertTrue(played("soundPool", R.raw.a5));
		waitForAnimation(0);
		TestHost.waitFor(() -> animation() >= 1 && animation() <= 4);
		waitForAnimation(0);
	}

	@Test
	public void aTouchZonePlaysItsAnimationWithSoundAndVibrationAnd999AnEffect() throws Exception {
		home(-1);
		TestHost.touch(main.findViewById(R.id.ViewMainTouch4), MotionEvent.ACTION_DOWN);
		// The zone's tag picks the reaction: tag "4" gives animation 4, sound a4 and vibration
		// pattern VIBRATOR_POOL[4].
		assertEquals("4", main.findViewById(R.id.ViewMainTouch4).getTag());
		assertEquals(4, animation());
		assertTrue(played("soundPool", R.raw.a4));
		assertArrayEquals(Options.VIBRATOR_POOL[4], shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		// ticks of the first animation still queued when another zone is touched neither draw nor end it
		Thread.sleep(500);
		TestHost.touch(main.findViewById(R.id.ViewMainTouch3), MotionEvent.ACTION_DOWN);
		// Runs the queued ticks of animation 4 now, before the check, so animation 3 must still be
		// showing after them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, animation());

		TestHost.touch(main.findViewById(R.id.ViewMainTouch5), MotionEvent.ACTION_DOWN);
		// Tag "999" is not a numbered reaction: it gives the first talking animation and one of
		// the effects e0, e1 or e2, played from the soundBaseFX pool rather than soundPool.
		assertEquals("999", main.findViewById(R.id.ViewMainTouch5).getTag());
		assertEquals(Animations.ANIMATION_TALK[0], animation());
		assertTrue(played("soundBaseFX", R.raw.e0) || played("soundBaseFX", R.raw.e1) || played("soundBaseFX", R.raw.e2));
	}

	@Test
	public void holdingTheTalkButtonRecordsAndReleasingPlaysItBackHigher() throws Exception {
		home(-1);
		final View talk = main.findViewById(R.id.ImageViewNavigationTalk);
		// Waits for the listening image so the press starts from the ready state.
		TestHost.waitFor(() -> imageOf(talk) == R.drawable.btn_talk_listening);
		TestHost.touch(talk, MotionEvent.ACTION_DOWN);
		waitForAnimation(Animations.ANIMATION_LISTEN[0]);
		assertEquals(R.drawable.btn_talk_recording, imageOf(talk));
		// Every later microphone read gives 1234, so that value must turn up in the recorded
		// samples below.
		TestHost.microphone((short) 1234);
		Thread.sleep(300);
		TestHost.touch(talk, MotionEvent.ACTION_UP);
		// Releasing ends the recording and starts playback, with the talk animation and the
		// talking image.
		waitForAnimation(Animations.ANIMATION_TALK[0]);
		assertEquals(R.drawable.btn_talk_talking, imageOf(talk));

		Voice voice = TestHost.field(main, "voice");
		// The track may appear after the animation starts, so the test waits for it instead of
		// reading it at once.
		TestHost.waitFor(() -> TestHost.field(voice, "audioTrack") != null);
		AudioTrack track = TestHost.field(voice, "audioTrack");
		List<List<Short>> voices = TestHost.field(voice, "voices");
		// Playback at OUT[0], above the recording rate IN[0], is what makes the voice higher.
		assertEquals(Voice.AUDIO_FREQUENCY_OUT[0], track.getSampleRate());
		assertTrue(Voice.AUDIO_FREQUENCY_OUT[0] > Voice.AUDIO_FREQUENCY_IN[0]);
		assertTrue(voices.get(0).contains((short) 1234));
		// playing again releases the earlier track
		voice.play(0, Voice.AUDIO_FREQUENCY_OUT[0], 0);
		TestHost.waitFor(() -> TestHost.field(voice, "audioTrack") != track);
		// A released AudioTrack reports STATE_UNINITIALIZED.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void aLoudSampleStartsRecordingAndQuietEndsIt() throws Exception {
		// Every sample is 4999, one below the limit of 5000 given to home.
		TestHost.microphone((short) 4999);
		home(5000);
		final View talk = main.findViewById(R.id.ImageViewNavigationTalk);
		TestHost.waitFor(() -> imageOf(talk) == R.drawable.btn_talk_listening);
		// the first read, thrown away, and one that is heard
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		// Two reads of 4999 must start neither the recording image nor the listen animation.
		assertTrue(imageOf(talk) != R.drawable.btn_talk_recording && animation() != Animations.ANIMATION_LISTEN[0]);

		// 5000 equals the limit and must start recording, so a sample at the limit counts as loud.
		TestHost.microphone((short) 5000);
		waitForAnimation(Animations.ANIMATION_LISTEN[0]);
		TestHost.microphone((short) 0);
		long quiet = System.currentTimeMillis();
		waitForAnimation(Animations.ANIMATION_TALK[0]);
		// Silence must last at least 1000 ms before the talk animation, the default quiet time
		// VoiceTest reads when nothing is set.
		assertTrue(System.currentTimeMillis() - quiet >= 1000);
	}

	@Test
	public void homeButtonsOpenTheSettingsAndTheScreensThroughVideoAds() throws Exception {
		home(-1);
		// The first navigation entry is hidden on home and is not among the buttons below.
		assertEquals(View.GONE, main.findViewById(R.id.ImageViewNavigation1).getVisibility());
		// One settings button, five add-ons and eight navigation entries: fourteen clicks.
		int[] buttons = { R.id.ImageViewMainOptions, R.id.addon_kidspaint, R.id.addon_memory, R.id.addon_reaction, R.id.addon_matchsimilar,
				R.id.addon_house, R.id.ImageViewNavigation2, R.id.ImageViewNavigation3, R.id.ImageViewNavigation4, R.id.ImageViewNavigation5,
				R.id.ImageViewNavigation6, R.id.ImageViewNavigation7, R.id.ImageViewNavigation8, R.id.ImageViewNavigation9 };
		for (int button : buttons) {
			main.findViewById(button).performClick();
		}
		// Every click but the options one opens VideoAd with the game as target; the reaction
		// game's LevelActivity appears twice, from addon_reaction and from ImageViewNavigation4.
		String videoAd = VideoAd.class.getName() + " ";
		List<String> expected = new ArrayList<String>();
		expected.add(UserPreferencesActivity.class.getName());
		for (String target : new String[] { "com.selvoro.inapp.kidspaint.KidsPaintActivity", "com.selvoro.inapp.memory.StartActivity",
				"com.selvoro.game.reaction.LevelActivity", "com.selvoro.inapp.matchsimilar.CategoryActivity", "com.selvoro.inapp.house.HouseActivity",
				"com.selvoro.game.dance.GameDanceActivity", "com.selvoro.game.singstar.GameSingstarActivity", "com.selvoro.game.reaction.LevelActivity",
				"com.selvoro.inapp.princessbabygame.PrincessBabyGameActivity", "com.selvoro.game.horse.GameHorseActivity",
				"com.selvoro.inapp.balloons.BalloonsActivity", "com.selvoro.inapp.fishing.LevelsActivity", "com.selvoro.inapp.quickmatch.LevelsActivity" }) {
			expected.add(videoAd + target);
		}
		assertEquals(expected, started(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void backAsksToQuitRatingFirstThenThePostAd() throws Exception {
		home(-1);
		main.onBackPressed();
		// Negative closes the quit dialog, keeping home open and starting nothing.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertEquals(new ArrayList<String>(), started(main));

		main.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		// The first confirmed quit opens Rating and finishes home.
		assertEquals(Rating.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// A new home is built after the first is destroyed, and its confirmed quit opens Postad
		// instead, so the choice rests on state that outlives the first activity.
		controller.pause().stop().destroy();
		home(-1);
		main.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Postad.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreAppsOpensTheLinkTheServerAnswers() throws Exception {
		// The more-apps choice posts to the ad server, so it must be listening before home opens.
		server = AdServer.start();
		TestHost.linkOpens("market://search?q=pub:Selvoro");
		home(-1);
		main.onBackPressed();
		click(AlertDialog.BUTTON_NEUTRAL);
		// The link is started once the post is answered, so the test waits for an intent instead
		// of checking at once.
		TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(Uri.parse("market://search?q=pub:Selvoro"), shadowOf(main).getNextStartedActivity().getData());
		// The body starts with pl=y and the package as apk and names the package again as
		// own_apps.
		assertTrue(server.posted.get("/android/ad/quit/more_apps.pl").startsWith("pl=y&apk=" + main.getPackageName()));
		assertTrue(server.posted.get("/android/ad/quit/more_apps.pl").contains("&own_apps=" + main.getPackageName()));
		// Unlike the positive button, this choice leaves home running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void theToolbarOpensTheExtraCharactersAndLowVolumeIsToldOf() throws Exception {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		home(-1);
		// Music volume was set to 1 before home opened, which brings up the volume-increase toast.
		assertEquals(main.getString(R.string.toast_volume_increase), ShadowToast.getTextOfLatestToast());
		LinearLayout toolbar = (LinearLayout) main.findViewById(R.id.LinearLayoutToolbarGame);
		assertEquals(2, toolbar.getChildCount());

		toolbar.getChildAt(0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(FrameDetail.class.getName(), detail.getComponent().getClassName());
		// WallLib.talkingTarget is a static set by the click; the friend opens FrameDetail with
		// time_override 0, and the fireworks open FrameAni with the framewall/ prefix.
		assertEquals("1.com.selvoro.talking.friend", WallLib.talkingTarget);
		assertEquals(0L, detail.getLongExtra("time_override", -1));

		toolbar.getChildAt(1).performClick();
		assertEquals(FrameAni.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("framewall/2.com.selvoro.talking.fireworks", WallLib.talkingTarget);
	}

	@Test
	public void theSettingsAreReadBackOnResume() throws Exception {
		// Writes to the default preferences file, named after the package plus "_preferences",
		// before home reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putString("VoiceListen", "8").putString("VoiceSensity", "2500").putBoolean("Vibration", false).commit();
		home(-1);
		Voice voice = TestHost.field(main, "voice");
		// VoiceListen "8" gives 2000 ms of quiet, and VoiceSensity "2500" gives
		// AMPLITUDE_VERY_QUIET.
		assertEquals(2000, voice.voiceQuietTime);
		assertEquals(Voice.AMPLITUDE_VERY_QUIET, voice.amplitudeLimit);
		TestHost.touch(main.findViewById(R.id.ViewMainTouch4), MotionEvent.ACTION_DOWN);
		assertEquals(4, animation());
		// With Vibration false the touch still plays animation 4 but sets no vibration pattern.
		assertNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
	}
}
