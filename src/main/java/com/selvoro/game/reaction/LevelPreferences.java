/*
 * Maps a reaction-game level number to fixed difficulty settings: how many items appear in total,
 * how many at once, how long each stays, the show interval and its random spread, and the percent
 * chance of a black item. The constructor picks the values in one switch and then clamps them, so
 * the getters only ever return the adjusted numbers. The image helpers turn the level into
 * drawable resource ids that are looked up by name at runtime through the stored context.
 */
package com.selvoro.game.reaction;

import android.content.Context;

/**
 * Class to get all game reaction level preferences.
 */
class LevelPreferences {
	/**
	 * These two strings are the type values that getObjectImage puts into a resource name; for
	 * example, BLACK on level 4 looks up game_reaction_black_level4.
	 */
	public static final String OBJECT_WHITE = "white";
	public static final String OBJECT_BLACK = "black";

	private int level;
	private int objectsSummary; // Maximum show this amount of items
	private int objectsAtSameTime; // Maximum show this amount of items at
									// the same time
	private int objectsTimeCancel; // Maximum show items this amount of
									// milliseconds

	private int objectsIntervalShow; // Interval to show items
	private int objectsIntervalRandom; // Random offset of the show interval
	private int objectsIntervalMax; // Maximum interval to show items

	/**
	 * Levels up to 3 and the default case set this to 0, so no black items appear there.
	 */
	private int blackPossibility; // ONLY IN PERCENT: Possibility to show a
									// black item
	private Context context;

	/**
	 * The context is kept only for the resource lookups in getBackgroundImage and getObjectImage.
	 */
	protected LevelPreferences(Context context, int level) {
		this.context = context;
		this.level = level;

		// Any level without its own case falls through to default and gets the easiest values.
		// This covers level 1, zero, negative numbers and anything above 20.
		switch (this.level) {
		case 2:
			this.objectsSummary = 5;
			this.objectsAtSameTime = 1;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 5000;
			this.blackPossibility = 0;
			break;
		case 3:
			this.objectsSummary = 8;
			this.objectsAtSameTime = 1;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 5000;
			this.blackPossibility = 0;
			break;
		case 4:
			this.objectsSummary = 8;
			this.objectsAtSameTime = 1;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 5;
			break;
		case 5:
			this.objectsSummary = 8;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 5;
			break;
		case 6:
			this.objectsSummary = 10;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 4;
			break;
		case 7:
			this.objectsSummary = 12;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 5;
			break;
		case 8:
			this.objectsSummary = 12;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 5;
			break;
		case 9:
			this.objectsSummary = 15;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 4000;
			this.blackPossibility = 5;
			break;
		case 10:
			this.objectsSummary = 15;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 11:
			this.objectsSummary = 20;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 12:
			this.objectsSummary = 20;
			this.objectsAtSameTime = 3;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 13:
			this.objectsSummary = 25;
			this.objectsAtSameTime = 2;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 14:
			this.objectsSummary = 25;
			this.objectsAtSameTime = 3;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 15:
			this.objectsSummary = 30;
			this.objectsAtSameTime = 3;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 16:
			this.objectsSummary = 30;
			this.objectsAtSameTime = 3;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 17:
			this.objectsSummary = 35;
			this.objectsAtSameTime = 4;
			this.objectsIntervalShow = 20;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 25;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 18:
			this.objectsSummary = 35;
			this.objectsAtSameTime = 5;
			// From level 18 on, the show interval and its maximum drop from 20 and 25 to 10 and
			// 15.
			this.objectsIntervalShow = 10;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 15;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 19:
			this.objectsSummary = 40;
			this.objectsAtSameTime = 6;
			this.objectsIntervalShow = 10;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 15;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		case 20:
			this.objectsSummary = 50;
			this.objectsAtSameTime = 6;
			this.objectsIntervalShow = 10;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 15;
			this.objectsTimeCancel = 3000;
			this.blackPossibility = 5;
			break;
		default:
			this.objectsSummary = 3;
			this.objectsAtSameTime = 1;
			this.objectsIntervalShow = 10;
			this.objectsIntervalRandom = 3;
			this.objectsIntervalMax = 15;
			this.objectsTimeCancel = 5000;
			this.blackPossibility = 0;
			break;
		}

		// 12 is the maximum of items at the same time
		if (this.objectsAtSameTime > GameReactionActivity.FIELDS_SUMMARY) {
			// Items at once are clamped to the field count first and then, below, to the total, so
			// the result never exceeds either one.
			this.objectsAtSameTime = GameReactionActivity.FIELDS_SUMMARY;
		}

		// Impossible
		if (this.objectsAtSameTime > this.objectsSummary) {
			// Every case above already keeps items at once at or below the total. This check only
			// changes the result if those values are edited.
			this.objectsAtSameTime = this.objectsSummary;
		}

		// Every case sets 3, so this floor of one has no effect with the current values.
		if (this.objectsIntervalRandom < 1) {
			this.objectsIntervalRandom = 1;
		}
	}

	protected int getLevel() {
		return this.level;
	}

	/**
	 * This does not change this.level; it only returns the following level number, capped at
	 * LevelActivity.LEVEL_MAX. On the last level it returns that same level again.
	 */
	protected int nextLevel() {
		int level = this.level + 1;

		if (level > LevelActivity.LEVEL_MAX) {
			level = LevelActivity.LEVEL_MAX;
		}

		return level;
	}

	protected int getObjectsSummary() {
		return this.objectsSummary;
	}

	protected int getObjectsAtSameTime() {
		return this.objectsAtSameTime;
	}

	protected int getObjectsIntervalShow() {
		return this.objectsIntervalShow;
	}

	protected int getObjectsIntervalRandom() {
		return this.objectsIntervalRandom;
	}

	protected int getObjectsIntervalMax() {
		return this.objectsIntervalMax;
	}

	protected int getObjectsTimeCancel() {
		return this.objectsTimeCancel;
	}

	protected int getBlackPossibility() {
		return this.blackPossibility;
	}

	/**
	 * Even levels reuse the background of the odd level before them. For example, level 4 and
	 * level 3 both load game_reaction_background_level3, while level 5 loads level5. Level 0 would
	 * become -1 here.
	 */
	protected int getBackgroundImage() {
		int level = this.level;

		if (level % 2 == 0) {
			// Only odd images
			level--;
		}

		// getIdentifier returns 0 when no drawable has that name, so a missing background image
		// shows up as id 0 rather than as an exception.
		return this.context.getResources().getIdentifier(
				"game_reaction_background_level" + level, "drawable",
				this.context.getPackageName());
	}

	/**
	 * Unlike the background, each level needs its own object drawable. For example, type white on
	 * level 7 needs game_reaction_white_level7, and a missing name yields id 0.
	 */
	protected int getObjectImage(String type) {
		return this.context.getResources().getIdentifier(
				"game_reaction_" + type + "_level" + this.level, "drawable",
				this.context.getPackageName());
	}
}
