/*
 * A sound pool that loads numbered raw sounds for several filename prefixes and plays them by type
 * and index. For each prefix it loads prefix0, prefix1 and so on until the first gap, up to 999
 * files. Each type's list holds the loaded sound ids. The stop methods use the stream ids
 * remembered from the last plays.
 */
package com.selvoro.talking;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Random;

public class SoundBaseFx extends android.media.SoundPool {

	public static final int RANDOM = -1;
	
	public static final int TYPE_BASE = 0;
	public static final int TYPE_FX = 1;

	private ArrayList<ArrayList<Integer>> soundFiles = new ArrayList<ArrayList<Integer>>();
	private String[] preFilename;
	private int lastBaseStreamId;
	private int lastEffectId;
	private int maxStreams;

	public SoundBaseFx(final Context context, final int maxStreams, final String[] preFilename) {
		super(maxStreams, AudioManager.STREAM_MUSIC, 90);
		this.maxStreams = maxStreams;
		this.preFilename = preFilename.clone();
		loadResource(context);
	}

	private void loadResource(final Context context) {
		for (int i = 0; i < preFilename.length; i++) {
			final  ArrayList<Integer> soundFilesTemp = new ArrayList<Integer>();
			for (int j = 0; j < 999; j++) {
				final int tmpResId = context.getResources().getIdentifier(preFilename[i] + j, "raw", context.getPackageName());
				if (tmpResId != 0) {
					soundFilesTemp.add(load(context, tmpResId, 1));
				} else {
					break;
				}
			}
			soundFiles.add(soundFilesTemp);
		}
	}

	public void play(final int type, final int id, final boolean loop) {	
		// id RANDOM picks a random file; other ids outside the list are ignored silently.
		if ((id >= RANDOM) && (id < soundFiles.get(type).size())) {
			final int tID = (id == RANDOM) ? new Random().nextInt(soundFiles.get(type).size()) : id;
			// A loop value of -1 repeats until stopped and 0 plays once. Every play updates
			// lastEffectId; lastBaseStreamId changes only for TYPE_BASE.
			lastEffectId = play(soundFiles.get(type).get(tID), 1, 1, 1, (!loop) ? 0 : -1, 1);
			if (type == TYPE_BASE) {
				lastBaseStreamId = lastEffectId;
			}
		}
	}

	public void stop() {
		stopBase();
		stopEffect();
	}

	public void stopBase() {
		stop(lastBaseStreamId);
	}

	public void stopEffect() {
		// Stops the maxStreams stream ids counting down from lastEffectId and skips ids of 0 or
		// below. With maxStreams 1, only lastEffectId is stopped.
		for (int i = lastEffectId; i > (lastEffectId - maxStreams); i--) {
			if (i > 0) {
				stop(i);
			}
		}
	}
}
