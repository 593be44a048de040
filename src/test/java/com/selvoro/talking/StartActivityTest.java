package com.selvoro.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvoro.TestHost;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startImageOpensHomeWithTheMeasuredLimit() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		TestHost.microphone((short) 12000);

		Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		Thread.sleep(300);
		start.findViewById(R.id.ImageViewStart).performClick();

		Intent main = null;
		for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null;) {
			if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				main = next;
			}
		}
		// 12000 + (32767 - 12000) / 100 * 10
		assertEquals(14070, main.getIntExtra("auto", -1));
		assertTrue(start.isFinishing());
	}
}
