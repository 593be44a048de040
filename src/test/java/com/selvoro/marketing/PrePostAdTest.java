/*
 * Tests the Pread and Postad screens: showing a served or cached image, how back, yes, no and the
 * close button end them, the house redirect when offline, and cancelling when there is nothing to
 * show. The shown helper builds a screen, waits until its image is visible, and checks that its
 * result is RESULT_OK. That is the state each test after the helper starts from.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PrePostAdTest {

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	private static <T extends Activity> T shown(Class<T> ad) throws Exception {
		final T screen = TestHost.track(Robolectric.buildActivity(ad)).setup().get();
		final ImageView image = (ImageView) screen.findViewById(R.id.ImageViewPrePostAd);
		TestHost.waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return screen;
	}

	@Test
	public void postadShowsTheServedImageIgnoresBackAtFirstAndYesOpensTheRedirect() throws Exception {
		AdServer server = AdServer.start();
		try {
			TestHost.sharedStorage();
			String link = "market://details?id=com.selvoro.talking.friend";
			TestHost.linkOpens(link);
			// The served postad image is requested by package name with .png.
			final Postad postad = shown(Postad.class);
			assertTrue(server.requested.contains("/android/ad/postad/com.selvoro.talking.friend.png"));
			// Back is ignored right after the ad appears.
			postad.onBackPressed();
			assertFalse(postad.isFinishing());
			postad.findViewById(R.id.ViewPrePostAdYes).performClick();
			TestHost.waitFor(postad::isFinishing);
			assertEquals(Uri.parse(link), shadowOf(postad).getNextStartedActivity().getData());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPostadNamedWithoutExtensionIsStillFetched() throws Exception {
		// This resource directory names the postad without an extension, and the request path has
		// none either.
		AdServer server = AdServer.start(new File("src/test/resources/adserver-postad"));
		try {
			TestHost.track(Robolectric.buildActivity(Postad.class)).setup();
			TestHost.waitFor(() -> server.requested.contains("/android/ad/postad/friend"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCachedPostadOutlivesALateAnswerAndYesNamesItsAd() throws Exception {
		TestHost.bundledAds();
		Postad postad;
		// a server that has not answered when the four-second timeout shows the cached ad
		try (ServerSocket late = new ServerSocket()) {
			late.setReuseAddress(true);
			late.bind(new InetSocketAddress("127.0.0.1", 443));
			postad = shown(Postad.class);
			Thread.sleep(2000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the socket has closed, this server receives the redirect post.
		AdServer server = AdServer.start();
		try {
			postad.findViewById(R.id.ViewPrePostAdYes).performClick();
			TestHost.waitFor(postad::isFinishing);
			// The posted redirect names the cached ad that is on screen.
			assertTrue(server.posted.get("/android/ad/postad/redirect.pl").contains("redirect_id=com.selvoro.talking.friend"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withNothingToShowThePreAdCancels() throws Exception {
		// No server and no bundled ads, so Pread finishes with RESULT_CANCELED.
		final Pread pread = TestHost.track(Robolectric.buildActivity(Pread.class)).setup().get();
		TestHost.waitFor(pread::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pread).getResultCode());
	}

	@Test
	public void theCachedAdClosesByItsButtonAfterFourSecondsByNoOrByBackAfterASecondAndAHalf() throws Exception {
		TestHost.bundledAds();
		final Pread pread = shown(Pread.class);
		final View close = pread.findViewById(R.id.img_close);
		// The close button starts out GONE and appears after four seconds.
		assertEquals(View.GONE, close.getVisibility());
		TestHost.waitFor(() -> close.getVisibility() == View.VISIBLE);
		close.performClick();
		assertTrue(pread.isFinishing());

		Pread no = shown(Pread.class);
		no.findViewById(R.id.ViewPrePostAdNo).performClick();
		assertTrue(no.isFinishing());

		Postad postad = shown(Postad.class);
		// After 1.5 s back is accepted, unlike right after showing.
		Thread.sleep(1500);
		postad.onBackPressed();
		assertTrue(postad.isFinishing());
	}

	@Test
	public void withoutANetworkYesOpensTheHouseRedirect() throws Exception {
		TestHost.bundledAds();
		Pread pread = shown(Pread.class);
		// With the network gone after the ad is shown, yes opens the house redirect with the user
		// parameters.
		shadowOf((ConnectivityManager) pread.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String link = "https://android.adserver.example/android/ad/banner/house_redirect_banner.pl?" + UserInfos.UserParams(pread)
				+ "&redirect_id=com.selvoro.talking.friend";
		TestHost.linkOpens(link);
		pread.findViewById(R.id.ViewPrePostAdYes).performClick();
		assertTrue(pread.isFinishing());
		assertEquals(Uri.parse(link), shadowOf(pread).getNextStartedActivity().getData());
	}
}
