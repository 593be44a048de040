/*
 * Tests a shape-matching game's level screen and game screen, with progress stored through
 * QMHelper and the chosen level in the static QMGlobals.currentLevel. level finds a level's view
 * in rows of four, cell finds a grid cell whose tag equals or differs from the target, and play
 * sets the current level before building the game. The tests check how cleared, active and locked
 * levels look and open, that three matched stages win and raise the stored level, and that a wrong
 * shape or a timeout shows its event without raising it.
 */
package com.selvoro.inapp.quickmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvoro.TestHost;
import com.selvoro.marketing.VideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuickMatchTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	private static TextView level(Activity levels, int number) {
		LinearLayout rows = (LinearLayout) levels.findViewById(R.id.lay_levels_container);
		// Level n sits in row (n-1)/4 at column (n-1)%4, so level 6 is row 1, column 1.
		return (TextView) ((LinearLayout) rows.getChildAt((number - 1) / 4)).getChildAt((number - 1) % 4);
	}

	/** The grid's cells with the target's shape or, with match false, the others. */
	private static View cell(GameActivity game, boolean match) throws Exception {
		int target = TestHost.field(game, "target");
		for (int row : new int[] { R.id.lay_row1, R.id.lay_row2, R.id.lay_row3, R.id.lay_row4 }) {
			LinearLayout cells = (LinearLayout) game.findViewById(row);
			for (int i = 0; i < cells.getChildCount(); i++) {
				// The Integer tag is unboxed for comparison with the int target; null is returned
				// when no cell in the four rows fits.
				if (((Integer) cells.getChildAt(i).getTag() == target) == match) {
					return cells.getChildAt(i);
				}
			}
		}
		return null;
	}

	private static GameActivity play(int level) {
		// currentLevel counts from 0, so play(0) shows "Level 1".
		QMGlobals.currentLevel = level;
		return TestHost.track(Robolectric.buildActivity(GameActivity.class)).setup().get();
	}

	private static String event(GameActivity game) {
		assertEquals(View.VISIBLE, game.findViewById(R.id.lay_qm_event).getVisibility());
		return ((TextView) game.findViewById(R.id.txt_event)).getText().toString();
	}

	@Test
	public void theLevelScreenShowsClearedActiveAndLockedLevelsAndOpensOnlyTheOpenOnes() {
		// A stored max level of 2 makes levels 1 and 2 clear, level 3 active in red, and level 4
		// locked with no number.
		new QMHelper(Robolectric.buildActivity(Activity.class).get()).setMaxLevel(2);
		Activity levels = TestHost.track(Robolectric.buildActivity(LevelsActivity.class)).setup().get();
		// Each row holds four levels, so the row count is max_levels divided by four.
		assertEquals(QMGlobals.max_levels / 4, ((LinearLayout) levels.findViewById(R.id.lay_levels_container)).getChildCount());
		assertEquals(Color.BLACK, level(levels, 2).getCurrentTextColor());
		assertEquals(R.drawable.level_clear, shadowOf(level(levels, 2).getBackground()).getCreatedFromResId());
		assertEquals(Color.RED, level(levels, 3).getCurrentTextColor());
		assertEquals(R.drawable.level_active, shadowOf(level(levels, 3).getBackground()).getCreatedFromResId());
		assertEquals("", level(levels, 4).getText().toString());
		assertEquals(R.drawable.level_locked, shadowOf(level(levels, 4).getBackground()).getCreatedFromResId());

		level(levels, 4).performClick();
		assertNull(shadowOf(levels).getNextStartedActivity());
		// Opening level 1 goes through a VideoAd that targets the game, and it sets currentLevel
		// to 0.
		level(levels, 1).performClick();
		Intent videoAd = shadowOf(levels).getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
		assertEquals(GameActivity.class.getName(), videoAd.getStringExtra(VideoAd.EXTRA_TARGET));
		assertEquals(0, QMGlobals.currentLevel);

		// With a max level of 12, the level screen has scrolled down once the looper idles.
		new QMHelper(levels).setMaxLevel(12);
		Activity far = TestHost.track(Robolectric.buildActivity(LevelsActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ScrollView) far.findViewById(R.id.lay_scroll)).getScrollY() > 0);
	}

	@Test
	public void tappingEveryMatchWinsTheLevelAndOpensTheNext() throws Exception {
		ActivityController<LevelsActivity> levels = TestHost.track(Robolectric.buildActivity(LevelsActivity.class)).setup();
		GameActivity game = play(0);
		assertEquals("Level 1", ((TextView) game.findViewById(R.id.txtLevel)).getText().toString());
		// Each of the three stages keeps four cells in the first row and is passed by tapping one
		// matching cell.
		for (int stage = 1; stage <= 3; stage++) {
			assertEquals("Stage " + stage + "/3", ((TextView) game.findViewById(R.id.txtStage)).getText().toString());
			assertEquals(4, ((LinearLayout) game.findViewById(R.id.lay_row1)).getChildCount());
			cell(game, true).performClick();
		}
		assertEquals(game.getString(R.string.event_newlevel), event(game));
		// Winning level 1 stores 1 as the max level, which makes level 2 active once the level
		// screen resumes.
		assertEquals(1, new QMHelper(game).getMaxLevel());
		game.findViewById(R.id.lay_qm_event).performClick();
		assertTrue(game.isFinishing());

		levels.pause().resume();
		assertEquals(Color.RED, level(levels.get(), 2).getCurrentTextColor());
	}

	@Test
	public void aWrongShapeOrTheTimerRunningOutLoses() throws Exception {
		GameActivity wrong = play(0);
		cell(wrong, false).performClick();
		assertEquals(wrong.getString(R.string.event_wrongshape), event(wrong));

		GameActivity slow = play(0);
		// Eight seconds without a tap run the timer out, and the stored max level stays at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(slow.getString(R.string.event_timeout), event(slow));
		assertEquals(0, new QMHelper(slow).getMaxLevel());
	}
}
