/*
 * Tests AppSpot and AppSpotIntern: the click redirect and its report to the server, hiding when
 * ads are off, asking again after failed downloads, the timed re-pick, and how the served list
 * weights its entries. The list and its in-progress flag are static, so they are cleared before
 * each test. The interval and the ads switch, which tests change, are put back afterwards.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.TestHost;
import com.selvoro.settings.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppSpotTest {
	private Activity host;

	@Before
	public void newProcess() throws Exception {
		TestHost.setStatic(AppSpot.class, "apkList", null);
		TestHost.setStatic(AppSpot.class, "listDownloadInProgress", false);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void defaults() {
		// Tests shorten the interval or switch ads off. Restoring both keeps later tests on 30
		// seconds with ads on.
		AppSpot.DELAY_REFRESH = 30000;
		MyApplication.Ads = true;
	}

	@Test
	public void aTapOpensTheServedRedirectAndWithoutAdsTheSpotHides() throws Exception {
		AdServer server = AdServer.start();
		try {
			TestHost.sharedStorage();
			final ImageView view = new ImageView(host);
			new AppSpot(host, view, "Test").start(0);
			TestHost.waitFor(() -> view.getDrawable() != null);
			String link = "market://details?id=com.selvoro.talking.friend";
			TestHost.linkOpens(link);
			view.performClick();
			TestHost.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
			assertEquals(Uri.parse(link), shadowOf(host).getNextStartedActivity().getData());
			// The redirect is also posted to the server, and the body names the caller that was
			// passed to the constructor.
			assertTrue(server.posted.get("/android/ad/appspot/redirect.pl").contains("call_by=Test"));
		} finally {
			server.stop();
		}
		// With ads switched off, start hides the view instead of loading an icon.
		MyApplication.Ads = false;
		ImageView hidden = new ImageView(host);
		new AppSpot(host, hidden, "Test").start(0);
		assertEquals(View.INVISIBLE, hidden.getVisibility());
	}

	@Test
	public void failedDownloadsAreAskedForAgainOnceTheServerAnswers() throws Exception {
		// No server: the first spot has no list and the second has a list but no downloaded icon.
		// Both still get a drawable from the bundled ads.
		TestHost.bundledAds();
		final ImageView noList = new ImageView(host);
		new AppSpot(host, noList, "Test").start(0);
		TestHost.waitFor(() -> noList.getDrawable() != null);
		// A list set by hand: a 30-second interval and one app whose icon has not been fetched
		// yet.
		AppSpot.apkList = "30,com.selvoro.talking.fireworks";
		final ImageView noIcon = new ImageView(host);
		new AppSpot(host, noIcon, "Test").start(0);
		TestHost.waitFor(() -> noIcon.getDrawable() != null);

		AdServer server = AdServer.start();
		try {
			// Once the server answers, the icon that failed before is requested again, and a list
			// cleared to null is fetched again.
			new AppSpot(host, new ImageView(host), "Test").start(0);
			TestHost.waitFor(() -> server.requested.contains("/android/ad/appspot/com.selvoro.talking.fireworks.png"));
			AppSpot.apkList = null;
			new AppSpot(host, new ImageView(host), "Test").start(0);
			TestHost.waitFor(() -> AppSpot.apkList != null && AppSpot.apkList.contains("fireworks"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theSpotPicksAgainAfterTheIntervalUntilItStops() throws Exception {
		TestHost.bundledAds();
		// A 300 ms interval makes the re-pick come soon enough to wait for.
		AppSpot.DELAY_REFRESH = 300;
		final ImageView view = new ImageView(host);
		final AppSpot spot = new AppSpot(host, view, "Test");
		spot.start(0);
		TestHost.waitFor(() -> view.getDrawable() != null);
		// a start within the interval keeps the pending pick
		spot.start(0);
		// The test reads a larger refreshDelay as proof that another pick ran.
		final long next = TestHost.field(spot, "refreshDelay");
		TestHost.waitFor(() -> TestHost.<Long>field(spot, "refreshDelay") > next);
		// After stop, the 700 ms sleep spans more than two 300 ms intervals, and idling the looper
		// runs anything queued. An unchanged value shows no pick ran.
		spot.stop();
		final long stopped = TestHost.field(spot, "refreshDelay");
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stopped, (long) TestHost.<Long>field(spot, "refreshDelay"));

		// a served interval shorter than the one before still brings the next pick
		AppSpot.DELAY_REFRESH = 30000;
		// A leading 1 gives a one-second interval, so the wait below ends after about a second.
		AppSpot.apkList = "1,com.selvoro.talking.friend";
		final AppSpot listed = new AppSpot(host, new ImageView(host), "Test");
		listed.start(0);
		final long first = TestHost.field(listed, "refreshDelay");
		TestHost.waitFor(() -> TestHost.<Long>field(listed, "refreshDelay") > first);
	}

	@Test
	public void theListWeightsEarlierAppsHigherAndSetsTheInterval() throws Exception {
		AppSpot spot = new AppSpot(host, new ImageView(host), "Test");
		// getSelectedAPK is private. It parses the list, sets DELAY_REFRESH from the leading
		// seconds, and returns one of the package names.
		Method pick = AppSpot.class.getDeclaredMethod("getSelectedAPK", String.class);
		pick.setAccessible(true);
		Map<Object, Integer> picks = new HashMap<Object, Integer>();
		// each pick seeds its random numbers with the clock, so the picks are a millisecond apart
		for (int i = 0; i < 300; i++) {
			Thread.sleep(1);
			// Counts how often each name is returned over 300 picks.
			picks.merge(pick.invoke(spot, "60,a,b,c"), 1, Integer::sum);
		}
		// A leading 60 seconds becomes 60000 ms.
		assertEquals(60000, AppSpot.DELAY_REFRESH);
		// All three names came up at least once.
		assertEquals(3, picks.size());
		// Earlier entries are picked more often; over 300 picks, the count for a beats b and b
		// beats c.
		assertTrue(picks.get("a") > picks.get("b") && picks.get("b") > picks.get("c"));
		// A leading field that is not a number leaves the interval at its previous 60000. A
		// single-entry list yields that entry.
		assertEquals("a", pick.invoke(spot, "soon,a"));
		assertEquals(60000, AppSpot.DELAY_REFRESH);
	}

	@Test
	public void theInternalSpotShowsTheBundledCrossPromotionAndATapOpensTheStore() throws Exception {
		TestHost.bundledAds();
		// The internal spot counts as available once the bundled ads are in place.
		assertTrue(AppSpotIntern.isAvailable(host));
		ImageView view = new ImageView(host);
		new AppSpotIntern(host, view, "Test").start(0);
		TestHost.waitFor(() -> view.getDrawable() != null);
		// The store link carries the caller, Test, as its utm_source referrer.
		String link = "market://details?id=com.selvoro.talking.friend&referrer=utm_source%3DTest";
		TestHost.linkOpens(link);
		view.performClick();
		assertEquals(Uri.parse(link), shadowOf(host).getNextStartedActivity().getData());
	}
}
