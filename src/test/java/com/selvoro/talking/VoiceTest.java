/*
 * Checks that readPreferences takes the measured sensitivity limit when there is one and
 * AMPLITUDE_MEDIUM when it is -1, with 1000 ms of quiet by default.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.selvoro.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	@After
	public void noMeasurement() {
		TestHost.closeScreens();
		// Resets the measured limit to -1 after each test so 7000 does not carry into later tests.
		new Voice(Robolectric.buildActivity(Activity.class).get(), null).setAmplitudeLimitAutomatically(-1);
	}

	@Test
	public void automaticSensitivityUsesTheMeasuredLimitOrElseMedium() {
		Voice voice = new Voice(Robolectric.buildActivity(Activity.class).get(), null);
		voice.setAmplitudeLimitAutomatically(-1);
		voice.readPreferences();
		assertEquals(1000, voice.voiceQuietTime);
		assertEquals(Voice.AMPLITUDE_MEDIUM, voice.amplitudeLimit);

		voice.setAmplitudeLimitAutomatically(7000);
		// Setting the limit changes amplitudeLimit only once readPreferences runs again.
		assertEquals(Voice.AMPLITUDE_MEDIUM, voice.amplitudeLimit);
		voice.readPreferences();
		assertEquals(7000, voice.amplitudeLimit);
	}
}
