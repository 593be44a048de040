/*
 * Drives the on-screen baby animation and the looping baby sounds from one animation id whose
 * three X/O letters mark which of babies 0, 1 and 2 are crying. The constructor loads four sounds
 * into a SoundPool and builds all eight looping frame animations. setAnimation then swaps the
 * drawable, and for each baby whose state changed it stops that baby's loop and starts the cry or
 * happy loop instead. The activity forwards pause, resume and destroy so the streams and the
 * running animation follow its lifecycle; after onBabyGameDestroy releases the pool nothing else
 * may be called.
 */
package com.selvoro.inapp.princessbabygame;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.ImageView;

/**
 * handles drawable and sound animations.
 */
public class BabyGameAnimations {
	/**
	 * Ids 0 to 7 index anis; in each name the n-th letter is X when baby n cries, e.g. ANI_XOX (1)
	 * means babies 0 and 2 cry.
	 */
	public static final int ANI_XXX = 0;
	public static final int ANI_XOX = 1;
	public static final int ANI_XXO = 2;
	public static final int ANI_XOO = 3;
	public static final int ANI_OXX = 4;
	public static final int ANI_OOX = 5;
	public static final int ANI_OXO = 6;
	public static final int ANI_OOO = 7;
	/**
	 * Returned when a touch hits a baby that is not crying; setAnimation ignores it because it
	 * lies outside 0..7.
	 */
	public static final int ANI_NUL = -1;
	/**
	 * Each frame lasts 1000 / 10 = 100 ms, so a nine-frame loop takes 0.9 s.
	 */
	private final int FRAMERATE = 10;
	private AnimationDrawable[] anis = new AnimationDrawable[8];
	private int currentAni;
	private SoundPool sp;
	private int SND_CRY;
	private int SND_HAPPY;
	private int SND_INTRO;
	private int SND_LEVEL;
	/**
	 * One looping stream id per baby, kept so that loop can later be stopped, paused or resumed;
	 * crying records which sample each stream plays.
	 */
	private int[] soundStreams = new int[3];
	private boolean[] crying = new boolean[3];
	private Context context;
	private ImageView aniImage;

	public BabyGameAnimations(Context context, ImageView imgAnim) {
		this.context = context;
		this.aniImage = imgAnim;
		// Up to 5 simultaneous streams: the three baby loops plus the intro and level sounds.
		this.sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		// PLAY EACH SOUND ONCE IT IS LOADED: play returns no stream before that
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				for (int i = 0; i < 3; i++) {
					// Samples finish loading asynchronously; each baby whose current state matches
					// the loaded sample gets its looping stream, and since all start not crying,
					// the happy sample starts three loops.
					if (sampleId == (crying[i] ? SND_CRY : SND_HAPPY)) {
						soundStreams[i] = sp.play(sampleId, 1, 1, 1, -1, 1);
					}
				}
				if (sampleId == SND_INTRO) {
					sp.play(SND_INTRO, 1, 1, 1, 0, 1);
				}
			}
		});

		// LOAD ALL SOUNDS
		SND_CRY = sp.load(context, R.raw.game_baby0, 1);
		SND_HAPPY = sp.load(context, R.raw.game_baby1, 1);
		SND_INTRO = sp.load(context, R.raw.game_baby2, 1);
		SND_LEVEL = sp.load(context, R.raw.win, 1);

		// CREATE ALL ANIMATIONS. TAKES TIME.
		for (int i = 0; i < 8; i++) {
			createAnimation(i);
		}

		// currentAni is still 0 here, so the stop inside setAnimation hits the never-started XXX
		// animation before OOO is shown.
		setAnimation(ANI_OOO);
	}

	public void setAnimation(int aniId) {
		if (aniId >= 0 && aniId <= 7) {
			if (anis[aniId] != null) {
				boolean [] temp = new boolean[3];
				// Decode the id into per-baby crying flags, e.g. id 2 (XXO) gives true, true,
				// false.
				if (aniId == 0 || aniId == 1 || aniId == 2 || aniId == 3) temp[0] = true;
				if (aniId == 0 || aniId == 2 || aniId == 4 || aniId == 6) temp[1] = true;
				if (aniId == 0 || aniId == 1 || aniId == 4 || aniId == 5) temp[2] = true;

				for (int i = 0; i < 3; i++) {
					// Only babies whose state changed restart their loop; unchanged babies keep
					// playing without a gap.
					if (crying[i] != temp[i] ) {
						sp.stop(soundStreams[i]);
						soundStreams[i] = sp.play(temp[i]?SND_CRY:SND_HAPPY, 1, 1, 1, -1, 1);
						crying[i] = temp[i];
					}
				}
				
				// The old animation is stopped before the new one starts so only one runs; when
				// aniId equals currentAni this restarts it.
				anis[currentAni].stop();
				currentAni = aniId;
				aniImage.setImageDrawable(anis[aniId]);
				anis[aniId].start();
			}
		}
	}
	
	public void playLevelSound() {
		// WHEN LEVEL UP PLAY WINNING SOUND
		sp.play(SND_LEVEL, 1, 1, 1, 0, 1);
	}

	public void onBabyGamePause() {
		// PAUSE ANIMATION AND SOUNDS
		for (int i = 0; i < 3; i++) {
			sp.pause(soundStreams[i]);
		}
		anis[currentAni].stop();
	}

	public void onBabyGameResume() {
		// RESUME ANIMATION AND SOUNDS
		for (int i = 0; i < 3; i++) {
			sp.resume(soundStreams[i]);
		}
		anis[currentAni].start();
	}

	public void onBabyGameStop() {

	}

	public void onBabyGameDestroy() {
		for (int i = 0; i < 3; i++) {
			sp.stop(soundStreams[i]);
		}
		sp.release();
		anis[currentAni].stop();
	}

	/**
	 * Frames are the drawables named game_baby<aniId>_0<f>, e.g. game_baby3_05 for frame 5 of XOO;
	 * the null check keeps an id from being built twice.
	 */
	private void createAnimation(int aniId) {
		if (aniId >= 0 && aniId <= 7) {
			if (anis[aniId] == null) {
				anis[aniId] = new AnimationDrawable();
				for (int f = 0; f < 9; f++) {
					Drawable frame = context
							.getResources()
							.getDrawable(
									context.getResources().getIdentifier(
											"game_baby" + aniId + "_0" + f,
											"drawable",
											context.getPackageName()));
					anis[aniId].addFrame(frame, 1000 / FRAMERATE);
				}
				anis[aniId].setOneShot(false);
			}
		}
	}
}
