/*
 * Checks how SoundPool and SoundBaseFx turn names into indexes: each SoundPool name takes as many
 * slots as its count, numbered with a digit suffix unless the count is one, and effect names are
 * numbered from 0 up to the first missing resource.
 */
package com.selvoro.talking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selvoro.TestHost;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolTest {

	@Test
	public void missingSoundsKeepTheirPlaceAndSingleSoundsUseTheBareName() throws Exception {
		// Counts 2, 3 and 1 give six slots: 0 and 1 for the missing "nosuch", 2 to 4 for
		// game_horse0 to game_horse2, and 5 for "win".
		SoundPool pool = new SoundPool(Robolectric.buildActivity(Activity.class).get(), 1, new String[] { "nosuch", "game_horse", "win" },
				new int[] { 2, 3, 1 });
		final List<?> sounds = TestHost.field(pool, "soundFile");
		TestHost.waitFor(() -> sounds.size() == 6);
		// Slot 0 has no resource and slot 6 is past the end, so neither plays; slot 3 plays
		// game_horse1 and slot 5 plays win by its bare name.
		pool.play(0, false);
		pool.play(3, false);
		pool.play(5, false);
		pool.play(6, false);
		ShadowSoundPool played = shadowOf((android.media.SoundPool) pool);
		assertTrue(played.wasResourcePlayed(R.raw.game_horse1));
		assertTrue(played.wasResourcePlayed(R.raw.win));
		assertFalse(played.wasResourcePlayed(R.raw.game_horse0) || played.wasResourcePlayed(R.raw.game_horse2));
	}

	@Test
	public void effectsAreNumberedFromZeroToTheFirstGap() {
		SoundBaseFx fx = new SoundBaseFx(Robolectric.buildActivity(Activity.class).get(), 1, new String[] { "", "game_dance_e" });
		ShadowSoundPool played = shadowOf((android.media.SoundPool) fx);
		// Index 2 is past game_dance_e1, the last effect found, and the base call plays neither
		// effect.
		fx.play(SoundBaseFx.TYPE_FX, 2, false);
		fx.play(SoundBaseFx.TYPE_BASE, 0, false);
		assertFalse(played.wasResourcePlayed(R.raw.game_dance_e0) || played.wasResourcePlayed(R.raw.game_dance_e1));
		fx.play(SoundBaseFx.TYPE_FX, 1, false);
		assertTrue(played.wasResourcePlayed(R.raw.game_dance_e1));
		// RANDOM plays e0 or e1, so with the earlier e1 the two playback counts add up to two.
		fx.play(SoundBaseFx.TYPE_FX, SoundBaseFx.RANDOM, false);
		assertTrue(played.getResourcePlaybacks(R.raw.game_dance_e0).size() + played.getResourcePlaybacks(R.raw.game_dance_e1).size() == 2);
	}
}
