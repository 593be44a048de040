/*
 * Opens the settings screen, checks its four top entries, sets the quiet-time and sensitivity
 * lists and reads them back through a Voice, then clicks the single list footer and checks that it
 * asks the ad server for noads_redirect.pl and opens the premium market link.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.selvoro.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void settingsHoldTheVoiceChoicesAndThePremiumFooterRunsTheNoAdsRequest() throws Exception {
		UserPreferencesActivity settings = TestHost.track(Robolectric.buildActivity(UserPreferencesActivity.class)).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertEquals(4, screen.getPreferenceCount());
		assertTrue(screen.getPreference(3) instanceof PreferenceCategory);
		ListPreference quiet = (ListPreference) settings.findPreference(Voice.PREFERENCES_VOICE_LISTEN);
		// setValue stores the value in the preferences, where readPreferences finds it below.
		quiet.setValue("2");
		((ListPreference) settings.findPreference(Voice.PREFERENCES_VOICE_SENSITY)).setValue("22000");

		// A Voice built on the settings activity reads the same default preferences.
		Voice voice = new Voice(settings, null);
		voice.readPreferences();
		// "2" gives 500 ms and "22000" gives AMPLITUDE_MAXIMUM.
		assertEquals(500, voice.voiceQuietTime);
		assertEquals(Voice.AMPLITUDE_MAXIMUM, voice.amplitudeLimit);

		String premium = "market://details?id=com.selvoro.talking.sweetlittletalkingprincess.premium";
		TestHost.linkOpens(premium);
		AdServer server = AdServer.start();
		try {
			ListView list = settings.getListView();
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
			assertEquals(1, adapter.getFootersCount());
			// The footer is the adapter's last item, after every preference row.
			adapter.getView(adapter.getCount() - 1, null, list).performClick();
			TestHost.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
			assertEquals(Uri.parse(premium), shadowOf(settings).getNextStartedActivity().getData());
			// The redirect must be the last path the server was asked for.
			assertEquals("/android/ad/noads_redirect.pl", server.requested.get(server.requested.size() - 1));
			// The premium link with its utm_source referrer is posted URL-encoded as the market
			// parameter.
			assertTrue(server.posted.get("/android/ad/noads_redirect.pl").contains("&market=" + URLEncoder.encode(premium + "&referrer=utm_source%3DPremium", "UTF-8")));
		} finally {
			// In finally, so the port is given back even when an assertion fails.
			server.stop();
		}
	}
}
