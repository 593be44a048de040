/*
 * Tests a baby game with a score, a high score and levels, both through its activity and through
 * BabyGameLogic on its own. The first test marks the sounds as loaded by hand and calms crying
 * babies by touch. It checks the level banner, the ad request posted to a local AdServer and the
 * interstitial, that a stopped or paused screen holds its score, and that the high score carries
 * over to a new activity. The second test drives the logic through a listener to check the
 * per-second points and how many calmed babies each level needs.
 */
package com.selvoro.inapp.princessbabygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selvoro.TestHost;
import com.selvoro.marketing.VideoAd;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PrincessBabyGameTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	private static int number(Activity game, int id) {
		return Integer.parseInt(((TextView) game.findViewById(id)).getText().toString());
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void touchingCryingBabiesScoresLevelsUpAndKeepsTheHighScore() throws Exception {
		// The local ad server records posted requests, and finally stops it even when an assertion
		// fails.
		AdServer server = AdServer.start();
		try {
			ActivityController<PrincessBabyGameActivity> controller = TestHost.track(Robolectric.buildActivity(PrincessBabyGameActivity.class)).setup();
			final PrincessBabyGameActivity game = controller.get();
			assertNotEquals(Typeface.DEFAULT, ((TextView) game.findViewById(R.id.txt_score)).getTypeface());
			final BabyGameLogic logic = TestHost.field(game, "game");
			final BabyGameAnimations core = TestHost.field(game, "core");
			ShadowSoundPool sounds = shadowOf(TestHost.<SoundPool>field(core, "sp"));
			// No crying sound plays before the sounds report as loaded; after that, game_baby1
			// plays three times and game_baby2 once.
			assertTrue(sounds.getResourcePlaybacks(R.raw.game_baby2).isEmpty());
			sounds.notifyResourceLoaded(R.raw.game_baby1, true);
			sounds.notifyResourceLoaded(R.raw.game_baby2, true);
			assertEquals(3, sounds.getResourcePlaybacks(R.raw.game_baby1).size());
			assertEquals(1, sounds.getResourcePlaybacks(R.raw.game_baby2).size());
			final boolean[] crying = TestHost.field(logic, "crying");
			TestHost.waitFor(() -> crying[0] || crying[1] || crying[2]);
			// Picks the first crying baby, whose index selects its touch view.
			int baby = crying[0] ? 0 : crying[1] ? 1 : 2;
			assertNotEquals(BabyGameAnimations.ANI_OOO, (int) TestHost.<Integer>field(core, "currentAni"));
			int[] touches = { R.id.ViewGameBabyTouch1, R.id.ViewGameBabyTouch2, R.id.ViewGameBabyTouch3 };
			int before = number(game, R.id.txt_score);
			TestHost.touch(game.findViewById(touches[baby]), MotionEvent.ACTION_DOWN);
			// Calming a baby adds 50 points and switches to animation ANI_OOO.
			assertEquals(before + 50, number(game, R.id.txt_score));
			assertEquals(BabyGameAnimations.ANI_OOO, (int) TestHost.<Integer>field(core, "currentAni"));

			// Nine more forced cries of the third baby, each calmed, make ten calmed babies, which
			// opens level 2.
			for (int calmed = 1; calmed < 10; calmed++) {
				crying[2] = true;
				TestHost.touch(game.findViewById(touches[2]), MotionEvent.ACTION_DOWN);
			}
			final TextView banner = (TextView) game.findViewById(R.id.txt_level);
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertEquals("Level 2\n10 babies calmed", banner.getText().toString());
			// Reaching level 2 posts a request to the ad path with a=2 and g=babygame.
			TestHost.waitFor(() -> server.posted.containsKey("/android/ad/pread/a.pl"));
			assertTrue(server.posted.get("/android/ad/pread/a.pl").contains("a=2&g=babygame"));
			// Clicking the banner hides it and opens VideoAd with the TERMINATE target.
			banner.performClick();
			assertEquals(View.GONE, banner.getVisibility());
			Intent interstitial = shadowOf(game).getNextStartedActivity();
			assertEquals(VideoAd.class.getName(), interstitial.getComponent().getClassName());
			assertEquals(VideoAd.TERMINATE, interstitial.getStringExtra(VideoAd.EXTRA_TARGET));

			// a banner left showing neither resumes the game nor opens the ad in the background
			for (int calmed = 0; calmed < 15; calmed++) {
				// Fifteen more calmed babies, the step of five more after ten, bring up the next
				// level's banner.
				crying[2] = true;
				TestHost.touch(game.findViewById(touches[2]), MotionEvent.ACTION_DOWN);
			}
			int score = number(game, R.id.txt_score);
			controller.pause().stop();
			// After eight stopped seconds the banner still shows, no ad opens and the score has
			// not grown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertNull(shadowOf(game).getNextStartedActivity());
			assertEquals(score, number(game, R.id.txt_score));
			controller.restart().resume();
			// Seven seconds after the resume, the banner hides itself and the ad opens.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
			assertEquals(View.GONE, banner.getVisibility());
			assertEquals(VideoAd.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

			score = number(game, R.id.txt_score);
			controller.pause();
			// While paused, three seconds pass without adding points.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(score, number(game, R.id.txt_score));
			int best = number(game, R.id.txt_hiscore);
			controller.stop().destroy();
			PrincessBabyGameActivity again = TestHost.track(Robolectric.buildActivity(PrincessBabyGameActivity.class)).setup().get();
			assertEquals(0, number(again, R.id.txt_score));
			assertEquals(best, number(again, R.id.txt_hiscore));
			// The high score is at least ten calmed babies at 50 each plus the 100 bonus for level
			// 2.
			assertTrue(best >= 50 * 10 + 100);
		} finally {
			server.stop();
		}
	}

	@Test
	public void calmBabiesEarnEverySecondAndEachLevelNeedsFiveMoreBabies() throws Exception {
		final List<Integer> levels = new ArrayList<Integer>();
		final int[] score = new int[1];
		BabyGameLogic logic = new BabyGameLogic(Robolectric.buildActivity(Activity.class).get());
		logic.setOnBabyGameEventListener(new BabyGameLogic.OnBabyGameEventListener() {
			@Override
			public void onScoreUpdate(int points, int hiScore) {
				score[0] = points;
			}

			@Override
			public void onNewLevel(int level, int babyCount) {
				levels.add(babyCount);
			}

			@Override
			public void onBabyCries(int animation) {
			}
		});
		// a resume sets the next points 1 s away and the next crying baby 2 s away at the earliest
		logic.onBabyGameResume();
		boolean[] crying = TestHost.field(logic, "crying");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// One second with every baby calm gives 15 points.
		assertEquals(15, score[0]);
		crying[0] = true;
		logic.onBabyGameResume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// With baby 0 crying, the next second adds only 10, so the score goes from 15 to 25.
		assertEquals(25, score[0]);

		crying[2] = true;
		// Touching calm baby 1 returns -1 and scores nothing; touching crying baby 0 returns
		// ANI_OOX and adds 50, from 25 to 75.
		assertEquals(-1, logic.babyTouched(1));
		assertEquals(BabyGameAnimations.ANI_OOX, logic.babyTouched(0));
		assertEquals(75, score[0]);
		for (int touched = 2; touched <= 25; touched++) {
			crying[1] = true;
			assertEquals(BabyGameAnimations.ANI_OOX, logic.babyTouched(1));
		}
		// Levels are reached after 10 calmed babies and then after 15 more, 25 in all.
		assertEquals(List.of(10, 15), levels);
		// 75, plus 24 more babies at 50 each, plus 100 for level 2 and 200 for level 3, comes to
		// 1575.
		assertEquals(75 + 24 * 50 + 100 + 200, score[0]);
	}
}
