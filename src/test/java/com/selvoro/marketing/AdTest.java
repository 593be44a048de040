/*
 * Covers the Ad banner's life cycle: the house banner on a tablet when offline, resume and
 * destroy, and the order in which a served network list is walked. Each test gets a fresh activity
 * whose content is a single holder, and the Ad fills that holder with one container.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private Activity host;
	private LinearLayout holder;

	@Before
	public void newProcess() throws Exception {
		// The cached server URL is static, so it is cleared here to make each test resolve it
		// anew.
		TestHost.setStatic(Ad.class, "serverUrl", null);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		holder = new LinearLayout(host);
		host.setContentView(holder);
	}

	private ImageView banner() {
		return (ImageView) ((ViewGroup) holder.getChildAt(0)).getChildAt(0);
	}

	/**
	 * The xlarge qualifier makes the device a tablet. There the 320 px house banner keeps its full
	 * width, where a phone scales it down to 170 px.
	 */
	@Test
	@Config(qualifiers = "xlarge")
	public void offlineATabletShowsTheHouseBannerWholeAndATapOpensItsRedirect() throws Exception {
		TestHost.bundledAds();
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new Ad(host, holder);
		assertEquals(320, ((BitmapDrawable) banner().getDrawable()).getBitmap().getWidth());
		// The house redirect carries the user parameters and the id of the bundled app shown on
		// the banner.
		String link = "https://ads.example/android/ad/banner/house_redirect_banner.pl?" + UserInfos.UserParams(host)
				+ "&redirect_id=com.selvoro.talking.friend";
		TestHost.linkOpens(link);
		banner().performClick();
		assertEquals(Uri.parse(link), shadowOf(host).getNextStartedActivity().getData());
	}

	@Test
	public void resumeRebuildsTheBannerAndDestroyStopsTheNetworkWalk() throws Exception {
		AdServer server = AdServer.start();
		try {
			Ad ad = new Ad(host, holder);
			View first = holder.getChildAt(0);
			// resume swaps the container for a new one rather than adding a second, so the holder
			// still has exactly one child.
			ad.resume();
			assertEquals(1, holder.getChildCount());
			assertNotSame(first, holder.getChildAt(0));

			// destroy right after start must halt the walk after its first request. The 300 ms
			// sleep gives a late second request time to show up before the list is compared.
			ad.start(0);
			ad.destroy(false);
			TestHost.waitFor(() -> server.requested.size() == 1);
			Thread.sleep(300);
			assertEquals(Arrays.asList("/android/ad/talking/ad_top_v4.txt"), server.requested);
			// A walk halted this way never reveals the default banner.
			assertEquals(View.INVISIBLE, banner().getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theListIsWalkedInItsOrderUntilAnUnknownNetwork() throws Exception {
		// This resource directory serves a list in a set order that the test walks.
		AdServer server = AdServer.start(new File("src/test/resources/adserver-order"));
		try {
			final Ad ad = new Ad(host, holder);
			ad.start(0);
			// Waits for one network field to be set, then drains the main looper so queued steps
			// run. After that, the next field must be filled and the last one still null.
			TestHost.waitFor(() -> TestHost.field(ad, "adMob") != null);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(TestHost.field(ad, "flurry"));
			assertNull(TestHost.field(ad, "adX"));
			// Only the v4 list is fetched, so a readable first list means the .pl list is never
			// asked for.
			assertEquals(Arrays.asList("/android/ad/talking/ad_top_v4.txt"), server.requested);
			assertEquals(View.VISIBLE, banner().getVisibility());
		} finally {
			server.stop();
		}
	}
}
