/*
 * Covers smaller pieces: the add-on hub, the UiToolbox image pulse, the Tutorial overlay, the
 * AdSelect cache and the Rating screen. Each test uses a plain activity as its host, and screens
 * opened through TestHost.track are closed after each test.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;
import com.selvoro.game.Tutorial;
import com.selvoro.talking.UiToolbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Activity host;

	@Before
	public void host() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void theHubBuildsRowsOfFiveAddOnsThatEachOpenTheirScreenThroughAVideoAd() throws Exception {
		TestHost.afterTheStartScreen();
		// a video has just run, so each VideoAd opens its screen at once
		TestHost.setStatic(VideoAd.class, "lastVideoAd", System.currentTimeMillis());
		// checkActivities makes starting an undeclared activity fail, so every hub target must
		// resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		LinearLayout hub = new LinearLayout(host);
		new TalkingsHub(host, hub);
		// Ten add-ons make two rows of five buttons.
		assertEquals(2, hub.getChildCount());
		for (int row = 0; row < 2; row++) {
			LinearLayout buttons = (LinearLayout) hub.getChildAt(row);
			assertEquals(5, buttons.getChildCount());
			for (int i = 0; i < 5; i++) {
				// Each button starts VideoAd. Creating that VideoAd must start the screen named in
				// its target, and that screen must then build with setup.
				buttons.getChildAt(i).performClick();
				Intent videoAd = shadowOf(host).getNextStartedActivity();
				assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
				Intent screen = shadowOf(TestHost.track(Robolectric.buildActivity(VideoAd.class, videoAd)).create().get()).getNextStartedActivity();
				assertEquals(videoAd.getStringExtra(VideoAd.EXTRA_TARGET), screen.getComponent().getClassName());
				TestHost.track(Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen)).setup();
			}
		}
	}

	@Test
	public void aPulseRunsOnTheImageUntilStopped() {
		ShadowView.setUseRealViewAnimations(true);
		ImageView image = new ImageView(host);
		UiToolbox toolbox = new UiToolbox(host);
		// Attaches the pulse to the image with 0 as its second argument; startImagePulse then sets
		// the animation on the image.
		toolbox.setImagePulse(image, 0);
		toolbox.startImagePulse();
		assertNotNull(image.getAnimation());
		// a frame of the pulse is drawn, so stopping ends a running pulse
		image.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		toolbox.stopImagePulse();
		assertNull(image.getAnimation());
		// Idling 31 s of looper time shows that no delayed step puts the pulse back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertNull(image.getAnimation());
		ShadowView.setUseRealViewAnimations(false);
	}

	@Test
	public void aTapEndsTheTutorialAndAnEndedOneReportsAtOnce() {
		LinearLayout layout = new LinearLayout(host);
		final int[] finished = new int[1];
		// The tutorial adds its overlay as the layout's first child.
		Tutorial tutorial = new Tutorial(host, layout, com.selvoro.talking.sweetlittletalkingprincess.R.drawable.game_reaction_background_tutorial);
		tutorial.setOnTutorialListener(() -> finished[0]++);
		tutorial.start();
		// A tap sets the overlay to GONE and calls the listener once.
		layout.getChildAt(0).performClick();
		assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
		assertEquals(1, finished[0]);
		// Starting a tutorial that has already ended calls the listener straight away.
		tutorial.start();
		assertEquals(2, finished[0]);
	}

	@Test
	public void theCacheSkipsOwnAndLandscapeAdsAndKeepsWhatItHas() throws Exception {
		TestHost.bundledAds();
		// The bundled app-spot images live under Android/data, MEDIA_ROOT and APPSPOT on external
		// storage.
		File spots = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AdSelect.MEDIA_ROOT + "/" + AdSelect.APPSPOT);
		File bundled = new File(spots, "com.selvoro.talking.friend.png");
		byte[] kept = Files.readAllBytes(bundled.toPath());
		AdSelect ads = new AdSelect(host);
		// Adding an 8 by 8 bitmap under an existing name, then rebuilding the cache, leaves the
		// file's bytes as they were.
		ads.addAdToCache(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), bundled.getName(), AdSelect.APPSPOT);
		new AdSelect(host).createCache();
		assertArrayEquals(kept, Files.readAllBytes(bundled.toPath()));

		// Only this app's own image and a landscape image remain, so no ad is picked and getAdName
		// stays null.
		bundled.delete();
		for (String name : new String[] { host.getPackageName() + ".png", "com.selvoro.talking.other_landscape.png" }) {
			try (FileOutputStream out = new FileOutputStream(new File(spots, name))) {
				out.write(kept);
			}
		}
		assertNull(ads.getCachedAd(AdSelect.APPSPOT));
		assertNull(ads.getAdName());

		// With a regular image present, getCachedAd falls back to it when the requested name is
		// missing, and getAdName gives its name without .png. getNamedCachedAd does not fall back.
		try (FileOutputStream out = new FileOutputStream(new File(spots, "com.selvoro.talking.other.png"))) {
			out.write(kept);
		}
		assertNotNull(ads.getCachedAd(AdSelect.APPSPOT, "missing.png"));
		assertEquals("com.selvoro.talking.other", ads.getAdName());
		assertNull(ads.getNamedCachedAd(AdSelect.APPSPOT, "missing.png"));
	}

	@Test
	public void ratingOpensTheStorePageOrCloses() {
		// Rate opens this app's store page with Rating as the referrer source and finishes.
		String link = "market://details?id=" + host.getPackageName() + "&referrer=utm_source%3DRating";
		TestHost.linkOpens(link);
		Rating rate = TestHost.track(Robolectric.buildActivity(Rating.class)).setup().get();
		rate.findViewById(R.id.ButtonRatingRate).performClick();
		assertEquals(Uri.parse(link), shadowOf(rate).getNextStartedActivity().getData());
		assertTrue(rate.isFinishing());

		Rating later = TestHost.track(Robolectric.buildActivity(Rating.class)).setup().get();
		// Later finishes without starting anything.
		later.findViewById(R.id.ButtonRatingLater).performClick();
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(later.isFinishing());
	}
}
