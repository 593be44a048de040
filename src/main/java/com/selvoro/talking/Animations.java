package com.selvoro.talking;

/**
 * Animation ids of the talking character. The same id indexes the frames (main<N>_..), the
 * sounds (a<N>) and Options.VIBRATOR_POOL: 0 wait loop, 1-4 reactions, 5 greeting, 6 listen,
 * 7 talk. The games find the listen and talk frames as "a" + id.
 */
public class Animations {
	/**
	 * Only id 0 is the wait loop.
	 */
	private static final int ANIMATION_WAIT = 0;
	/**
	 * Reactions 1 to 4. The greeting, 5, is in no pool here.
	 */
	public static final int[] ANIMATION_RANDOM = { 1, 2, 3, 4 };
	/**
	 * Each pool is checked by membership, so more ids can be added to it.
	 */
	public static final int[] ANIMATION_LISTEN = { 6 };
	public static final int[] ANIMATION_TALK = { 7 };

	public static boolean isWaitAnimation(int animationId) {
		return animationId == ANIMATION_WAIT;
	}

	public static boolean isListenAnimation(int animationId) {
		return contains(ANIMATION_LISTEN, animationId);
	}

	public static boolean isTalkAnimation(int animationId) {
		return contains(ANIMATION_TALK, animationId);
	}

	private static boolean contains(int[] pool, int animationId) {
		for (int id : pool) {
			if (id == animationId) {
				return true;
			}
		}
		return false;
	}
}
