/*
 * Exercises the banner, the app spot and the pre-ad screen against a local ad server that each
 * test starts when it needs one, and once with bundled ads and no server at all. Before each test,
 * static state is reset so a cached server URL or a downloaded list cannot carry over. The
 * marketing code fetches off the main thread, so each test polls with TestHost.waitFor. The
 * assertions check both the views and the ordered list of paths the server recorded.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import adserver.AdServer;

/** The marketing code's server paths against the ad server stand-in, and without it. */
@RunWith(RobolectricTestRunner.class)
public class AdServerPathsTest {
	private AdServer server;
	private Activity host;

	@Before
	public void newProcess() throws Exception {
		// Statics outlive a single test in the same JVM. Clearing the server URL, the app list and
		// its in-progress flag makes every test begin the way a new process would.
		TestHost.setStatic(Ad.class, "serverUrl", null);
		TestHost.setStatic(AppSpot.class, "apkList", null);
		TestHost.setStatic(AppSpot.class, "listDownloadInProgress", false);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * JUnit makes a new instance per test, so server stays null in the test that never starts one,
	 * and only a started server is stopped.
	 */
	@After
	public void stopServer() {
		TestHost.closeScreens();
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw
	 * ClassCastException.
	 */
	private static Bitmap bitmapOf(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * The Ad puts one container into the holder, and the default banner is that container's first
	 * child. The lookup goes by position, so changing the Ad's view tree breaks it.
	 */
	private static View defaultBanner(LinearLayout holder) {
		return ((ViewGroup) holder.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void adFallsBackToTheDynamicListAndWalksItToTheDefaultBanner() throws Exception {
		server = AdServer.start();
		LinearLayout holder = new LinearLayout(host);
		host.setContentView(holder);
		final Ad ad = new Ad(host, holder);
		// The default banner is already built at construction, but it stays hidden until the walk
		// reaches it.
		View banner = defaultBanner(holder);
		assertEquals(View.INVISIBLE, banner.getVisibility());

		ad.start(0);
		// Reflection reads a private field of the Ad. The wait ends once the walk has filled it.
		final Field last = Ad.class.getDeclaredField("flurry");
		last.setAccessible(true);
		TestHost.waitFor(() -> last.get(ad) != null);
		// Exactly two requests in this order: the v4 text list first, then the .pl list it falls
		// back to. An extra or reordered fetch fails the equality.
		assertEquals(Arrays.asList("/android/ad/talking/ad_top_v4.txt", "/android/ad/talking/ad_top.pl"), server.requested);
		// Running off the end of the served list leaves the default banner on show.
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void appSpotDownloadsEachPickedIconOnceThenShowsItFromTheCache() throws Exception {
		server = AdServer.start();
		TestHost.sharedStorage();
		// Six spots in a row. Each must end up with a 64-pixel-wide icon, whether the icon was
		// just downloaded or read from the cache.
		for (int i = 0; i < 6; i++) {
			final ImageView view = new ImageView(host);
			new AppSpot(host, view, "Test").start(0);
			TestHost.waitFor(() -> view.getDrawable() != null);
			assertEquals(64, bitmapOf(view).getWidth());
		}
		// The list's leading number sets the interval in seconds, as 60 gives 60000 in
		// AppSpotTest, so the served list here yields 30000 ms.
		assertEquals(30000, AppSpot.DELAY_REFRESH);
		// Only the first request is pinned: it must be the list, before any icon.
		assertEquals("/android/ad/appspot/appspot_list.pl", server.requested.get(0));
		for (String icon : Arrays.asList("friend", "fireworks")) {
			String path = "/android/ad/appspot/com.selvoro.talking." + icon + ".png";
			// indexOf equals lastIndexOf only when a path occurs at most once, so neither icon was
			// downloaded twice across the six spots. An absent path gives -1 for both and also
			// passes.
			assertTrue(server.requested.indexOf(path) == server.requested.lastIndexOf(path));
		}
		// At least one request besides the list, so some icon did come from the server.
		assertTrue(server.requested.size() > 1);
	}

	@Test
	public void preadShowsTheServedImageAndATapOpensTheRedirect() throws Exception {
		server = AdServer.start();
		TestHost.sharedStorage();
		String link = "market://details?id=com.selvoro.talking.fireworks";
		TestHost.linkOpens(link);

		final Pread pread = TestHost.track(Robolectric.buildActivity(Pread.class)).setup().get();
		final ImageView image = (ImageView) pread.findViewById(R.id.ImageViewPrePostAd);
		// The image turns visible once the served picture has loaded, and by then the result is
		// already RESULT_OK.
		TestHost.waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(Activity.RESULT_OK, shadowOf(pread).getResultCode());
		assertTrue(server.requested.contains("/android/ad/pread/com.selvoro.talking.fireworks.png"));

		// Yes finishes the screen and starts a view intent whose data is the redirect the server
		// gave.
		pread.findViewById(R.id.ViewPrePostAdYes).performClick();
		TestHost.waitFor(pread::isFinishing);
		assertEquals(Uri.parse(link), shadowOf(pread).getNextStartedActivity().getData());
	}

	@Test
	public void withoutTheServerTheBundledAdsShow() throws Exception {
		// No server is started; bundledAds provides the ads every path below falls back to.
		TestHost.bundledAds();

		final Pread pread = TestHost.track(Robolectric.buildActivity(Pread.class)).setup().get();
		final ImageView image = (ImageView) pread.findViewById(R.id.ImageViewPrePostAd);
		TestHost.waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(Activity.RESULT_OK, shadowOf(pread).getResultCode());

		final ImageView spot = new ImageView(host);
		new AppSpot(host, spot, "Test").start(0);
		TestHost.waitFor(() -> spot.getDrawable() != null);
		assertEquals(64, bitmapOf(spot).getWidth());

		// With no active network, a new Ad goes straight to its default banner without any start
		// call.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LinearLayout holder = new LinearLayout(host);
		new Ad(host, holder);
		assertEquals(View.VISIBLE, defaultBanner(holder).getVisibility());
		// a phone shows the 320 px house banner at 32/60 of its size
		assertEquals(170, bitmapOf((ImageView) defaultBanner(holder)).getWidth());
	}
}
