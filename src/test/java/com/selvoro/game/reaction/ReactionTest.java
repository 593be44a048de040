/*
 * Covers a level-based reaction game: a level screen that opens levels as they are won, a game
 * screen where bright fields must be touched in time, the per-level rules, and a single field
 * view. play starts a game at a level through the intent extra and waits out the 3-2-1 countdown
 * until gameRun is true. lit finds a field in a given state, and touch presses that field's view.
 * closeResult waits for the result dialog, confirms it and returns the intent the game finishes
 * with, whose level extra names the level to open next.
 */
package com.selvoro.game.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.TestHost;
import com.selvoro.talking.MainActivity;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReactionTest {

	@Before
	public void afterTheStartScreen() {
		TestHost.afterTheStartScreen();
	}

	/**
	 * Returns the resource id the image view's drawable was created from, so level states are
	 * checked by their images.
	 */
	private static int imageOf(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int level(Activity screen, int level) {
		// Level views are looked up by name, ImageViewLevelLevel followed by the level number.
		return imageOf(screen, screen.getResources().getIdentifier("ImageViewLevelLevel" + level, "id", screen.getPackageName()));
	}

	private static GameReactionActivity play(int level) throws Exception {
		final GameReactionActivity game = TestHost
				.track(Robolectric.buildActivity(GameReactionActivity.class, new Intent().putExtra(LevelActivity.EXTRA_LEVEL, level))).setup().get();
		final TextView countdown = (TextView) game.findViewById(R.id.TextViewGameReactionCountdown);
		for (final String count : new String[] { "3", "2", "1" }) {
			// Each of 3, 2 and 1 must show on the visible countdown, in that order.
			TestHost.waitFor(() -> countdown.getVisibility() == android.view.View.VISIBLE && count.equals(countdown.getText().toString()));
		}
		TestHost.waitFor(() -> TestHost.<Boolean>field(game, "gameRun"));
		return game;
	}

	/**
	 * Returns the index of the first field in the given state, or -1 when none is.
	 */
	private static int lit(GameReactionActivity game, int status) throws Exception {
		GameField[] fields = TestHost.field(game, "gameField");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStatus(status)) {
				return i;
			}
		}
		return -1;
	}

	private static void touch(GameReactionActivity game, int field) {
		// Field views are named from 1, so field index 0 maps to ImageViewGameReactionField1.
		TestHost.touch(game.findViewById(game.getResources().getIdentifier("ImageViewGameReactionField" + (field + 1), "id", game.getPackageName())),
				MotionEvent.ACTION_DOWN);
	}

	private static Intent closeResult(GameReactionActivity game, String title) throws Exception {
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(result).getTitle());
		// Clicking the positive button and idling the main looper lets the game finish with
		// RESULT_OK.
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		return shadowOf(game).getResultIntent();
	}

	@After
	public void closeScreens() {
		TestHost.closeScreens();
	}

	@Test
	public void levelOneIsOpenOnFirstStartAndAWonLevelOpensTheNext() throws Exception {
		ActivityController<LevelActivity> controller = TestHost.track(Robolectric.buildActivity(LevelActivity.class)).setup();
		final LevelActivity levels = controller.get();
		// On a first start, level 1 shows as active and level 2 as locked.
		TestHost.waitFor(() -> level(levels, 1) == R.drawable.game_reaction_level_level1_active);
		assertEquals(R.drawable.game_reaction_level_level2_locked, level(levels, 2));
		assertEquals(android.view.View.GONE, levels.findViewById(R.id.ImageViewNavigation4).getVisibility());
		// A click on a locked level starts nothing; a click on level 1 starts the game for a
		// result, with 1 as the level extra.
		levels.findViewById(R.id.ImageViewLevelLevel2).performClick();
		assertNull(shadowOf(levels).getNextStartedActivityForResult());
		levels.findViewById(R.id.ImageViewLevelLevel1).performClick();
		ShadowActivity.IntentForResult game = shadowOf(levels).getNextStartedActivityForResult();
		assertEquals(GameReactionActivity.class.getName(), game.intent.getComponent().getClassName());
		assertEquals(1, game.intent.getIntExtra(LevelActivity.EXTRA_LEVEL, 0));

		// Android hands the result back before onRestart to apps that target under 30, after onStart from 30 on
		boolean resultFirst = levels.getApplicationInfo().targetSdkVersion < 30;
		// The won result carries the next level, 2, which the screen then shows as active, with
		// level 1 as clear.
		Intent won = new Intent().putExtra(LevelActivity.EXTRA_LEVEL, 2);
		controller.pause().stop();
		if (resultFirst) {
			shadowOf(levels).receiveResult(game.intent, Activity.RESULT_OK, won);
		}
		controller.restart();
		if (!resultFirst) {
			shadowOf(levels).receiveResult(game.intent, Activity.RESULT_OK, won);
		}
		controller.resume();
		TestHost.waitFor(() -> level(levels, 2) == R.drawable.game_reaction_level_level2_active);
		assertEquals(R.drawable.game_reaction_level_level1_clear, level(levels, 1));

		// Back leaves the level screen for MainActivity.
		levels.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(levels).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void touchingEveryBrightFieldWinsTheLevel() throws Exception {
		final GameReactionActivity game = play(1);
		assertEquals("Level 1", ((TextView) game.findViewById(R.id.TextViewGameReactionLevel)).getText().toString());
		TextView score = (TextView) game.findViewById(R.id.TextViewGameReactionScore);
		// Level 1 needs three touches; the score shows touched fields over the total, from 1/3 to
		// 3/3.
		for (int touched = 1; touched <= 3; touched++) {
			TestHost.waitFor(() -> lit(game, GameField.STATUS_WHITE) >= 0);
			touch(game, lit(game, GameField.STATUS_WHITE));
			assertEquals(touched + "/3", score.getText().toString());
		}
		// A won level returns the next level, 2, in its extra.
		assertEquals(2, closeResult(game, "Well done!").getIntExtra(LevelActivity.EXTRA_LEVEL, 0));
	}

	@Test
	public void aWrongTouchOrAMissedBrightFieldLoses() throws Exception {
		GameReactionActivity wrong = play(1);
		// Touching a free field loses at once, and the result has no level extra, so no new level
		// opens.
		touch(wrong, lit(wrong, GameField.STATUS_FREE));
		assertFalse(closeResult(wrong, "Missed!").hasExtra(LevelActivity.EXTRA_LEVEL));

		// At level 20 a bright field is left untouched until its time runs out, which also ends in
		// "Missed!".
		final GameReactionActivity slow = play(20);
		TestHost.waitFor(() -> lit(slow, GameField.STATUS_WHITE) >= 0);
		assertFalse(closeResult(slow, "Missed!").hasExtra(LevelActivity.EXTRA_LEVEL));
	}

	@Test
	public void levelsHaveTheirOwnRulesAndTheDefaultsElsewhere() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		LevelPreferences first = new LevelPreferences(context, 1);
		// Levels 0 and 21 get the same object count and cancel time as level 1.
		for (int level : new int[] { 0, 21 }) {
			LevelPreferences other = new LevelPreferences(context, level);
			assertEquals(first.getObjectsSummary(), other.getObjectsSummary());
			assertEquals(first.getObjectsTimeCancel(), other.getObjectsTimeCancel());
		}
		LevelPreferences twelve = new LevelPreferences(context, 12);
		assertEquals(20, twelve.getObjectsSummary());
		assertEquals(3, twelve.getObjectsAtSameTime());
		assertEquals(5, twelve.getBlackPossibility());
		// nextLevel goes up by one but stays at 20 for level 20.
		assertEquals(13, twelve.nextLevel());
		assertEquals(20, new LevelPreferences(context, 20).nextLevel());
		// Level 12 uses the level 11 background while level 7 has its own, yet level 12's black
		// object uses its own level 12 image.
		assertEquals(R.drawable.game_reaction_background_level11, twelve.getBackgroundImage());
		assertEquals(R.drawable.game_reaction_background_level7, new LevelPreferences(context, 7).getBackgroundImage());
		assertEquals(R.drawable.game_reaction_black_level12, twelve.getObjectImage(LevelPreferences.OBJECT_BLACK));
	}

	@Test
	public void aFieldShowsItsStateAndKeepsTheImageForAnUnknownOne() {
		ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).get());
		GameField field = new GameField(view, R.drawable.game_reaction_white_level3, R.drawable.game_reaction_black_level3);
		int[][] states = { { GameField.STATUS_WHITE, R.drawable.game_reaction_white_level3 }, { GameField.STATUS_BLACK, R.drawable.game_reaction_black_level3 },
				{ GameField.STATUS_FREE, R.drawable.game_reaction_empty } };
		for (int[] state : states) {
			field.setStatus(state[0]);
			assertTrue(field.isStatus(state[0]));
			assertEquals(state[1], shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId());
		}
		// An unknown status 7 is stored as given and leaves the last image, the empty one, in
		// place.
		field.setStatus(7);
		assertEquals(7, field.getStatus());
		assertEquals(R.drawable.game_reaction_empty, shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId());
		// reset puts the field back in the free state.
		field.reset();
		assertTrue(field.isStatus(GameField.STATUS_FREE));
	}
}
