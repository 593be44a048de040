package com.selvoro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selvoro.game.FrameAnimation;
import com.selvoro.marketing.AdSelect;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

/** What the tests need of the device and of time. */
public final class TestHost {

	/**
	 * Static, so the list outlives a test. closeScreens empties it.
	 */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** A screen a test opens, to be closed after it. */
	public static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
		screens.add(screen);
		return screen;
	}

	/** Closes the screens the test opened, so that no timer of theirs runs into the next test, and the microphone. */
	public static void closeScreens() {
		for (ActivityController<?> screen : screens) {
			try {
				// Lifecycle order: pause, then stop, then destroy. A screen that is already
				// destroyed throws and is skipped.
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		screens.clear();
		// The microphone source is cleared so the next test starts without it.
		ShadowAudioRecord.clearSource();
	}

	/** A device's shared storage holds Android/data, where AdSelect makes its cache. */
	public static void sharedStorage() {
		// mkdirs does nothing when the folders already exist.
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
	}

	/** The ads cache filled from the bundled kc_sys_media assets, as StartActivity makes it. */
	public static void bundledAds() {
		sharedStorage();
		// A throwaway activity serves only as the context.
		new AdSelect(Robolectric.buildActivity(Activity.class).get()).createCache();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * The device as the start screen leaves it: the ads cache filled, a quiet microphone, and
	 * media long enough not to end during a test.
	 */
	public static void afterTheStartScreen() {
		bundledAds();
		microphone((short) 0);
		// Every medium lasts 60 s and is prepared without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Runs the main looper and its clock along with real time until done holds; fails after 15 s. */
	public static void waitFor(Condition done) throws Exception {
		// The 15 s limit is in real time, not looper time.
		long end = System.currentTimeMillis() + 15000;
		while (!done.holds()) {
			// The condition is checked before each step, so one that already holds returns at
			// once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping lets worker threads such as the server and the microphone progress. Idling
			// the looper by the same 20 ms brings due posts to run.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** An installed app, such as the store, that opens the link. */
	public static void linkOpens(String link) {
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		// The package and name are only labels. The match is on this exact intent, so another link
		// still finds no handler.
		handler.activityInfo.packageName = "com.android.vending";
		handler.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler);
	}

	public static void touch(View view, int action) {
		// Down time and event time are equal, at (0,0), with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	/** The animation a screen's frame player is playing. */
	public static int animation(Object screen) throws Exception {
		return TestHost.<FrameAnimation>field(screen, "frameAnimation").currentAnimation();
	}

	public static void waitForAnimation(final Object screen, final int animation) throws Exception {
		waitFor(() -> animation(screen) == animation);
	}

	/** Sets a static field the code keeps for the whole process, as a new process would have it. */
	public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// Looks only in owner itself, not in its superclasses.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Volatile, because the recording thread reads the level while the test sets it.
	 */
	private static volatile short level;

	/** A microphone whose every sample is now the given level, at real speed: a read of n samples takes n/8000 s. */
	public static void microphone(short sample) {
		level = sample;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					// For example, 800 samples take 100 ms.
					Thread.sleep(sizeInShorts * 1000L / 8000);
				} catch (InterruptedException e) {
				}
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
				// Every request is reported as fully read.
				return sizeInShorts;
			}
		});
	}

	/** A private field of the code under test. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		// Walks up the superclasses. A name that no class declares ends in a NullPointerException
		// once the walk passes Object.
		while (!hasField(type, name)) {
			type = type.getSuperclass();
		}
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	private static boolean hasField(Class<?> type, String name) {
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
