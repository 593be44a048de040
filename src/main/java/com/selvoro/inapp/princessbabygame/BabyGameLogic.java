/*
 * Keeps the game state for three babies: which ones are crying, the score, the stored high score,
 * the level and the babies soothed in the current level. Two Handler runnables drive it. One makes
 * a random quiet baby cry every 2 to 5.9 s, and the other adds points each second for quiet
 * babies. Touches arrive through babyTouched; changes go out through the listener as score
 * updates, new levels and animation ids that BabyGameAnimations turns back into crying flags.
 * Pause and resume cancel and reschedule both runnables, and destroy cancels them and saves the
 * high score.
 */
package com.selvoro.inapp.princessbabygame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * handles the game logic only.
 */
public class BabyGameLogic {
	private Context context;
	private int score;
	private int hiScore;
	private int level;
	private int babies;
	private boolean[] crying = new boolean[3];
	private SharedPreferences prefs;
	private Random rnd;
	private Handler scoreHandler;
	private Handler eventHandler;
	private Runnable scoreRun;
	private Runnable eventRun;
	private long eventDelay;

	public BabyGameLogic(Context context) {
		this.context = context;
		rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		updateEventDelay();
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		score = 0;
		level = 0;
		babies = 0;
		hiScore = getHiScore();

		// Handler() binds to the Looper of the constructing thread, so both runnables run on that
		// thread.
		eventHandler = new Handler();
		eventRun = new Runnable() {
			@Override
			public void run() {
				// LET ANOTHER BABY START CRYING
				int baby = -1;
				// The delay drawn here is the one used when this run posts itself again at its
				// end.
				updateEventDelay();
				// This check guarantees that a quiet baby exists, so the random retry loop below
				// ends; when all three cry nothing changes, but the runnable still reschedules
				// itself.
				if (!(crying[0] && crying[1] && crying[2])) {
					// PICK A RANDOM BABY THAT IS NOT CRYING YET
					while (baby == -1) {
						int temp = rnd.nextInt(3);
						if (crying[temp] != true)
							baby = temp;
					}
					crying[baby] = true;
					// TRIGGER ANIMATION CHANGE EVENT
					if (onBabyGameEventListener != null) {
						onBabyGameEventListener.onBabyCries(getNewAnimation());
					}
				}
				eventHandler.postDelayed(eventRun, eventDelay);
			}
		};
		eventHandler.postDelayed(eventRun, eventDelay);

		scoreHandler = new Handler();
		scoreRun = new Runnable() {
			@Override
			public void run() {
				// ADD SOME POINTS FOR EVERY NON-CRYING BABY
				int temp = 0;
				for (int i = 0; i < 3; i++) {
					// 5 points per quiet baby, e.g. one crying baby gives 10 points per second.
					if (crying[i] != true)
						temp += 5;
				}
				addScore(temp);
				scoreHandler.postDelayed(scoreRun, 1000);
			}
		};
		scoreHandler.postDelayed(scoreRun, 1000);
	}

	public void onBabyGamePause() {
		if (eventHandler != null || eventRun != null) {
			eventHandler.removeCallbacks(eventRun);
		}
		scoreHandler.removeCallbacks(scoreRun);
	}

	public void onBabyGameResume() {
		if (eventHandler != null || eventRun != null) {
			// KEEP ONLY ONE SCHEDULED EVENT
			eventHandler.removeCallbacks(eventRun);
			eventHandler.postDelayed(eventRun, eventDelay);
		}
		scoreHandler.removeCallbacks(scoreRun);
		scoreHandler.postDelayed(scoreRun, 1000);
	}

	public void onBabyGameStop() {

	}

	public void onBabyGameDestroy() {
		if (eventHandler != null || eventRun != null) {
			eventHandler.removeCallbacks(eventRun);
			eventRun = null;
			eventHandler = null;
		}
		if (scoreHandler != null && scoreRun != null) {
			scoreHandler.removeCallbacks(scoreRun);
		}
		// The high score is written only here, and only when the stored value is lower.
		if (getHiScore() < hiScore) {
			setHiScore();
		}
	}

	public int babyTouched(int babyId) {
		// HIT BABY
		if (crying[babyId] == true) {
			crying[babyId] = false;
			addScore(50);
			checkLevel();
			// RETURN THE NEW ANIMATION
			return getNewAnimation();
		}
		return -1;
	}

	private int getNewAnimation() {
		if (crying[0]) {
			if (crying[1]) {
				if (crying[2]) {
					return BabyGameAnimations.ANI_XXX; // 1 1 1
				} else {
					return BabyGameAnimations.ANI_XXO; // 1 1 0
				}
			} else {
				if (crying[2]) {
					return BabyGameAnimations.ANI_XOX; // 1 0 1
				} else {
					return BabyGameAnimations.ANI_XOO; // 1 0 0
				}
			}
		} else {
			if (crying[1]) {
				if (crying[2]) {
					return BabyGameAnimations.ANI_OXX; // 0 1 1
				} else {
					return BabyGameAnimations.ANI_OXO; // 0 1 0
				}
			} else {
				if (crying[2]) {
					return BabyGameAnimations.ANI_OOX; // 0 0 1
				} else {
					return BabyGameAnimations.ANI_OOO; // 0 0 0
				}
			}
		}
	}

	private int getHiScore() {
		return prefs.getInt("babygame_hiscore", 0);
	}

	private void setHiScore() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("babygame_hiscore", hiScore);
		editor.commit();
	}

	private void setScoreViews() {
		if (onBabyGameEventListener != null) {
			onBabyGameEventListener.onScoreUpdate(score, hiScore);
		}
	}

	private void addScore(int additive) {
		score += additive;
		if (score < 0)
			score = 0;
		if (score > hiScore) {
			hiScore = score;
		}
		setScoreViews();
	}

	private void checkLevel() {
		// Level n needs 10 + 5n babies: 10 for the first level-up, then 15, 20 and so on. Each
		// level-up adds level * 100 points, so 100, then 200. babies is reset after the listener
		// call so the listener receives the count reached.
		babies++;
		// HAVE WE COLLECTED ENOUGH BABIES?
		if (babies >= (10 + 5 * level)) {
			// YEAH, WE DID!
			level++;
			addScore(level * 100);
			// TRIGGER NEW LEVEL EVENT
			if (onBabyGameEventListener != null) {
				onBabyGameEventListener.onNewLevel(level, babies);
			}
			babies = 0;
		}
	}

	private void updateEventDelay() {
		// CALCULATE NEW EVENT DELAY (2 TO 5.9 SECONDS)
		eventDelay = 2000 + 100 * rnd.nextInt(40);
	}

	OnBabyGameEventListener onBabyGameEventListener;

	public interface OnBabyGameEventListener {
		public void onScoreUpdate(int points, int hiScore);

		public void onNewLevel(int level, int babyCount);

		public void onBabyCries(int animation);
	}

	public void setOnBabyGameEventListener(
			OnBabyGameEventListener onBabyGameEventListener) {
		this.onBabyGameEventListener = onBabyGameEventListener;
		// Sends the current score at once so the views show it before the first one-second tick.
		setScoreViews();
	}
}
