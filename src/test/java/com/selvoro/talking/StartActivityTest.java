/*
 * Checks the launcher screen: it measures the microphone peak, starts the pre-ad for a result and
 * opens home with a limit worked from the peak in its "auto" extra. startWithPeak feeds a fixed
 * microphone value, launches the screen as the launcher would and waits until voiceSensity equals
 * that value; started picks one screen's intent out of all the started ones.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import com.selvoro.TestHost;
import com.selvoro.marketing.Pread;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	private static Activity startWithPeak(short peak) throws Exception {
		TestHost.microphone(peak);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity start = TestHost.track(Robolectric.buildActivity(StartActivity.class, launch)).setup().get();
		// Buttons and back are pressed only after voiceSensity holds the fed peak.
		TestHost.waitFor(() -> TestHost.<Integer>field(start, "voiceSensity") == peak);
		return start;
	}

	/**
	 * Drains every started intent, so a second call on the same activity finds none; since intents
	 * come newest first, a screen started twice yields its oldest intent.
	 */
	private static Intent started(Activity activity, Class<?> screen) {
		Intent found = null;
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (next.getComponent().getClassName().equals(screen.getName())) {
				found = next;
			}
		}
		return found;
	}

	@Test
	public void startScreenOpensThePreAdAndTheHomeWithTheMeasuredLimit() throws Exception {
		assertEquals(StartActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName());
		Activity start = startWithPeak((short) 12000);
		// Exactly one ad view goes into the start screen's ad layout.
		assertEquals(1, ((LinearLayout) start.findViewById(R.id.LinearLayoutStartAd)).getChildCount());
		ShadowActivity.IntentForResult preAd = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(Pread.class.getName(), preAd.intent.getComponent().getClassName());
		assertEquals(1, preAd.requestCode);

		start.findViewById(R.id.ImageViewMainOptions).performClick();
		assertEquals(UserPreferencesActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		// Integer division drops the remainder: 20767 / 100 is 207, so 2070 is added to the peak.
		start.findViewById(R.id.ImageViewStart).performClick();
		// 12000 + (32767 - 12000) / 100 * 10
		assertEquals(14070, started(start, MainActivity.class).getIntExtra("auto", -1));
		assertTrue(start.isFinishing());
	}

	@Test
	public void theLimitIsRaisedToAQuietFloorAndCapped() throws Exception {
		Activity quiet = startWithPeak((short) 1000);
		// Back opens home like the start button; here 30267 / 100 is 302, so 3020 is added to the
		// floor.
		quiet.onBackPressed();
		// 2500 + (32767 - 2500) / 100 * 10
		assertEquals(5520, started(quiet, MainActivity.class).getIntExtra("auto", -1));

		Activity loud = startWithPeak((short) 30000);
		loud.findViewById(R.id.ImageViewStart).performClick();
		// The same formula on 30000 gives 30270, and the test expects AMPLITUDE_MAXIMUM in its
		// place.
		assertEquals(Voice.AMPLITUDE_MAXIMUM, started(loud, MainActivity.class).getIntExtra("auto", -1));
	}
}
