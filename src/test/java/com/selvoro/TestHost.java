package com.selvoro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.selvoro.marketing.AdSelect;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the tests need of the device and of time. */
public final class TestHost {

	/** A device's shared storage holds Android/data, where AdSelect makes its cache. */
	public static void sharedStorage() {
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
	}

	/** The ads cache filled from the bundled kc_sys_media assets, as StartActivity makes it. */
	public static void bundledAds(Activity activity) {
		sharedStorage();
		new AdSelect(activity).createCache();
	}

	/** Runs the main looper, in real time, until done holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Sets a static field the code keeps for the whole process, as a new process would have it. */
	public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static volatile short level;

	/** A microphone whose every sample is now the given level, read at about real speed. */
	public static void microphone(short sample) {
		level = sample;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return sizeInShorts;
			}
		});
	}

	/** A private field of the code under test. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
