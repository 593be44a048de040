/*
 * A sound pool whose list position equals an animation id, so playAnimation can pass the id
 * directly. For each name, animationTotal gives how many sounds belong to it. When that count is
 * above 1 the files are named with 0 to count-1 appended; when it is 1, the bare name is used. A
 * missing resource adds -1, which keeps later positions aligned and makes play skip that id. The
 * stop method halts the most recent streams.
 */
package com.selvoro.talking;

import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPool extends android.media.SoundPool {

	private int[] animationTotal;
	private String[] ids;
	private List<Integer> soundFile = new CopyOnWriteArrayList<Integer>();
	private int lastStreamId;
	private int maxStreams;

	public SoundPool(final Context context, final int maxStreams, final String[] ids, final int[] animationTotal) {
		super(maxStreams, AudioManager.STREAM_MUSIC, 100);
		this.maxStreams = maxStreams;
		this.animationTotal = animationTotal;
		this.ids = ids;
		loadResource(context);
	}

	private void loadResource(final Context context) {
		// Loading runs on a background thread, so play ignores ids whose sounds are not yet in the
		// list, which both threads may use at once.
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				int idCounter = 0;
				for (String id : ids) {
					for (int i = 0; i < animationTotal[idCounter]; i++) {
						// For example, a name "x" with a count of 3 looks up x0, x1 and x2 at
						// positions 0 to 2, and any following name continues at position 3.
						final String tmpId = ((animationTotal[idCounter] > 1) ? (id + i) : (id));
						final int tmpResId = context.getResources().getIdentifier(tmpId, "raw", context.getPackageName());
						if (tmpResId > 0) {
							soundFile.add(load(context, tmpResId, 1));
						} else {
							soundFile.add(-1);
						}
					}
					idCounter++;
				}
			}
		});
		thread.start();

	}

	public void play(final int id, final boolean loop) {
		if ((id < soundFile.size()) && (soundFile.get(id) >= 0)) {			
			// A loop value of -1 repeats until stopped and 0 plays once.
			lastStreamId = play(soundFile.get(id), 1, 1, 1, (loop) ? -1 : 0, 1);
		}
	}

	public void stop() {
		for (int i = lastStreamId; i > (lastStreamId - maxStreams); i--){
			if (i > 0) {
				stop(i);				
			}
		}
	}
}
