package com.selvoro.talking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import adserver.AdServer;

/**
 * The start command (README): starts the ad server stand-in, launches the manifest's launcher
 * activity under Robolectric, lets the main looper run a few seconds and saves a PNG of the
 * screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// A device's shared storage holds Android/data, where the ads cache is made.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		AdServer adServer = AdServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Whatever activity the manifest names as launcher is built, so renaming it needs no
		// change here.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Thirty rounds of 100 ms real sleep plus 100 ms of looper time, about 3 seconds. This
		// lets background threads and posted tasks both progress.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View screen = activity.getWindow().getDecorView();
		// Drawing into the bitmap shows real pixels only under the NATIVE graphics mode set on the
		// class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The system property "screen" picks the output path, with target/screen.png as the
		// default.
		File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Stopping first frees port 443 before the run ends.
		adServer.stop();
		System.out.println("Ad server stand-in answered " + adServer.requested);
		System.out.println("Screen of " + activity.getClass().getName() + " saved to " + png);
	}
}
