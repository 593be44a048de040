/*
 * Builds a grid of character cells and toolbar buttons from images and sounds in the app's assets,
 * and drives one character's wait, talk and listen frame animations, its random sounds, and a
 * microphone loudness probe. setTalking must set the character's asset folder first, because
 * addWallItem and addTalkingItem read background.jpg and the w, t, l and s subfolders from it.
 * addTalkingItem fills the shared animations array and sounds list, which runAnimation,
 * makeRandomSound and startRandomTalk then use. Clicks write WallLib static fields and start
 * another activity. The static recording methods share audioRecord, isRecording and the peak level
 * between the recording thread and their callers.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

@SuppressWarnings("deprecation")
public class WallUtils {
	// dir
	public static final String ASSETS_DIR = "framewall";
	/**
	 * Subfolder names inside a character folder; the first three are also the keys accepted by the
	 * public runAnimation(ImageView, String).
	 */
	public static final String ANIMATION_DIR_WAIT = "w";
	public static final String ANIMATION_DIR_TALK = "t";
	public static final String ANIMATION_DIR_LISTEN = "l";
	private static final String ANIMATION_DIR_SOUND = "s";
	
	//animation and timings
	private static final int FRAME_DURATION = 100; //ms
	
	//random things
	private Random rnd;
	/**
	 * Replaced on every startRandomTalk call, so it holds only the latest handler.
	 */
	private Handler rndHandler;

	// local
	private Context context;
	/**
	 * Every asset path in this class is built from this folder joined with File.separator.
	 */
	private String assetPath;
	/**
	 * Filled by addTalkingItem from the s subfolder.
	 */
	private String[] soundsList;
	private Runnable randomTalkTask;

	// private temporary
	private AnimationDrawable[] animations;
	
	// voice Detection
	private static AudioRecord audioRecord;
	private static boolean isRecording = false;
	/**
	 * Holds the loudest sample while recording; after stopAudioRecording it holds the adjusted
	 * level that click handlers copy into WallLib.extraAuto.
	 */
	private static int voiceSensity = 0;

	public static interface OnTalkListener {
		// Random Sound commands
		public void OnRandomTalkStart();
		public void OnRandomTalkEnd();
	}
	
	private OnTalkListener onTalkListener;
	
	public WallUtils(Context context) {
		this.context = context;
		// Slots 0, 1 and 2 hold wait, talk and listen; runAnimation and makeRandomSound index them
		// directly.
		animations = new AnimationDrawable[3];
		rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
	}
	
	public void setTalking(String path) {
		this.assetPath = path;
	}

	/**
	 * Finds the view id named "lay_cell" plus iNum, so iNum 3 targets lay_cell3; context must be
	 * an Activity whose layout has that FrameLayout. The background, the character's first wait
	 * frame and the frame overlay are added in that order, so the overlay draws on top.
	 */
	public void addWallItem(int iNum) {
			int layId = context.getResources().getIdentifier("lay_cell"
					+ String.valueOf(iNum), "id", context.getPackageName());
			FrameLayout itemFrame = ((FrameLayout) ((Activity) context)
					.findViewById(layId));
			// personal margin
			int margin = 5;
			itemFrame.setPadding(margin, margin, margin, margin);
			// background
			Bitmap bg = getImageBitmap(assetPath + File.separator
					+ "background.jpg");
			// A missing or undecodable background.jpg gives null, and that layer is skipped.
			if (bg != null) {
				ImageView bground = new ImageView(context);
				bground.setImageBitmap(bg);
				bground.setScaleType(ImageView.ScaleType.FIT_CENTER);
				LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
				bground.setLayoutParams(backgroundParams);
				itemFrame.addView(bground);
			}
			ImageView main = new ImageView(context);

			// Shows only the first file listed in w, as a still image rather than an animation.
			Drawable ani = setStillDrawable(ANIMATION_DIR_WAIT);
			main.setImageDrawable(ani);
			main.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The tag carries the asset folder so the shared click handler can read it back.
			main.setTag(assetPath);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			main.setLayoutParams(params);
			main.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recording is stopped first so voiceSensity is finalized before it is copied.
					WallUtils.stopAudioRecording();
					Intent intent = new Intent(context, FrameDetail.class);
					WallLib.extraAuto = WallUtils.voiceSensity;
					intent.putExtra("time_override", 0l);
					// Drops the ASSETS_DIR prefix and one separator, so "framewall/x" becomes "x";
					// the tag must start with that prefix.
					WallLib.talkingTarget = v.getTag().toString().substring(ASSETS_DIR.length() + 1);
					context.startActivity(intent);
				}
			});
			itemFrame.addView(main);

			ImageView frame = new ImageView(context);
			frame.setImageResource(R.drawable.frame);
			frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LayoutParams frameParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(frameParams);
			itemFrame.addView(frame);
	}

	/**
	 * Adds an image button loaded from button.png in assetTalkDir. Its click opens FrameAni or
	 * FrameDetail, depending on whether config.txt exists in that folder.
	 */
	public void addToolbarItem(LinearLayout toolbar,
			final String assetTalkDir) {
		ImageView button = new ImageView(context);
		Drawable d = new BitmapDrawable(
				context.getResources(),
				getImageBitmap(assetTalkDir + File.separator + "button.png"));
		// Converts 1 dp to pixels with rounding: density 2.0 gives 2.5, then 2; density 1.5 gives
		// 2.0, then 2.
		int parWH = (int) (1 * context.getResources()
				.getDisplayMetrics().density + 0.5f);
		button.setImageDrawable(d);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(parWH, parWH, parWH, parWH);
		button.setAdjustViewBounds(true);
		button.setTag(assetTalkDir);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// a config.txt marks a frame animation, otherwise open the detail view
				Intent intent = null;
				// The file is opened only to test that it exists. With config.txt the target keeps
				// the full path; without it, the prefix is stripped as in addWallItem.
				try {
					InputStream ins = context.getAssets().open(
							v.getTag().toString() + File.separator
									+ "config.txt");
					ins.close();
					WallLib.talkingTarget = v.getTag()
							.toString();
					intent = new Intent(context, FrameAni.class);
				} catch (IOException e) {
					intent = new Intent(context, FrameDetail.class);
					WallLib.extraAuto = WallUtils.voiceSensity;
					intent.putExtra("time_override", 0l);
					WallLib.talkingTarget = v.getTag().toString()
							.substring(ASSETS_DIR.length() + 1);
				}
				context.startActivity(intent);
			}
		});
		toolbar.addView(button);
	}
	
	/**
	 * Call after setTalking. The old animation bitmaps are freed before the new ones load, and the
	 * wait animation starts at once. Listen plays once; wait and talk loop.
	 */
	public void addTalkingItem(ImageView ivBackground, final ImageView ivCharacter) {
		Bitmap im = getImageBitmap(assetPath	+ File.separator + "background.jpg");
		if(im != null)
			ivBackground.setImageBitmap(im);

		for(int i = 0; i < animations.length; i++)
			recycleAnimationDrawable(animations[i]);
	
		System.gc();
		
		animations[0] = setAnimationDrawable(ANIMATION_DIR_WAIT, false);
		animations[1] = setAnimationDrawable(ANIMATION_DIR_TALK,false);
		animations[2] = setAnimationDrawable(ANIMATION_DIR_LISTEN, true);
		
		soundsList = getAssetList(assetPath	+ File.separator + ANIMATION_DIR_SOUND);
		
		runAnimation(ivCharacter, animations[0]);
	}

	public static FrameLayout addHomeButton(Context context) {
		FrameLayout itemFrame = ((FrameLayout) ((Activity) context)
				.findViewById(R.id.lay_cell11));
		// personal margin
		int margin = 5;
		itemFrame.setPadding(margin, margin, margin, margin);
		FrameLayout.LayoutParams homeParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		ImageView home = new ImageView(context);
		home.setImageResource(R.drawable.buttons_home);
		home.setLayoutParams(homeParams);
		itemFrame.addView(home);
		
		return itemFrame;
	}

	/**
	 * Unknown keys do nothing; addTalkingItem must have run so that every slot is non-null.
	 */
	public void runAnimation(ImageView ivCharacter, String ani) {
		switch(ani) {
		case ANIMATION_DIR_LISTEN:
			runAnimation(ivCharacter, animations[2]);
			break;
		case ANIMATION_DIR_TALK:
			runAnimation(ivCharacter, animations[1]);
			break;
		case ANIMATION_DIR_WAIT:
			runAnimation(ivCharacter, animations[0]);
			break;
		}
	}
	
	private void runAnimation(ImageView ivCharacter, AnimationDrawable ani) {
		// Stops every slot so that only one animation runs at a time.
		for(int i = 0; i < animations.length; i++) {
			if(animations[i].isRunning())
				animations[i].stop();
		}
		// Clearing first makes the view take the drawable again even when the same one is passed
		// twice.
		ivCharacter.setImageDrawable(null);
		ivCharacter.setImageDrawable(ani);
		ani.start();
	}
	
	/**
	 * Each frame lasts 100 ms, so 12 files give a 1.2 s cycle. Frames follow the order in which
	 * the asset listing returns the files.
	 */
	private AnimationDrawable setAnimationDrawable(String subPath, boolean oneShot) {
		// animation
		AnimationDrawable ani = new AnimationDrawable();
		String[] frames = getAssetList(assetPath
				+ File.separator + subPath);
		for (int i = 0; i < frames.length; i++) {
			// no resize now
			Drawable d = new BitmapDrawable(
					context.getResources(),
					getImageBitmap(assetPath
							+ File.separator
							+ subPath
							+ File.separator
							+ frames[i]));
			ani.addFrame(d, FRAME_DURATION);
		}
		
		ani.setOneShot(oneShot);
		return ani;
	}
	
	private Drawable setStillDrawable(String subPath) {

			String[] frames = getAssetList(assetPath
					+ File.separator + subPath);
			
			Drawable d = new BitmapDrawable(
					context.getResources(),
					getImageBitmap(assetPath
							+ File.separator
							+ subPath
							+ File.separator
							+ frames[0]));
			return d;
	}
	
	private void recycleAnimationDrawable(AnimationDrawable ani) {
		if(ani != null) {
			if(ani.isRunning())
				ani.stop();
			// Recycles each frame's bitmap; those drawables must not be drawn again, which is why
			// addTalkingItem replaces them right after.
			for(int i = 0; i < ani.getNumberOfFrames(); i++) {
				Drawable frame = ani.getFrame(i);
				if (frame instanceof BitmapDrawable) {
					((BitmapDrawable)frame).getBitmap().recycle();
				}
				frame.setCallback(null);
			}
			ani.setCallback(null);
		}
	}

	/**
	 * Returns null when the file cannot be opened or decoded; errors on close are ignored.
	 */
	private Bitmap getImageBitmap(String path) {
		Bitmap bm = null;
		AssetManager am = context.getAssets();
		InputStream ims = null;
		try {
			ims = am.open(path);
			bm = BitmapFactory.decodeStream(ims);
		} catch (IOException e) {
		} finally {
			if (ims != null) {
				try {
					ims.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}

	/**
	 * Returns null if listing throws.
	 */
	private String[] getAssetList(String subPath) {
		AssetManager am = context.getAssets();
		String[] dirs = null;
		try {
			dirs = am.list(subPath);
		} catch (IOException e) {
		}
		return dirs;
	}
	
	/**
	 * Picks a random file from the s folder, shows the talk animation, tells the listener and
	 * plays the sound. On completion the player is released and the end is reported.
	 */
	public void makeRandomSound(ImageView character) {
		// A character without sounds says nothing
		if (soundsList.length == 0)
			return;
		String soundPath = assetPath + File.separator 
				+ ANIMATION_DIR_SOUND +  File.separator
				+ soundsList[rnd.nextInt(soundsList.length)];
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(soundPath);
			
			final MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor may be closed once setDataSource has returned.
			afd.close();
			mp.setLooping(false);
		    // Prepares synchronously, so a bad file throws here before any animation or listener
		    // call.
		    mp.prepare();
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				
					if(onTalkListener != null)
						onTalkListener.OnRandomTalkEnd();
				}
			});
			
		    runAnimation(character, animations[1]);
		    
		    if(onTalkListener != null)
		    	onTalkListener.OnRandomTalkStart();
		    
			mp.start();
		    
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Every 10 s a tick runs; values 76 to 99, 24 of 100, trigger a sound. Each tick reschedules
	 * itself by calling startRandomTalk again, which makes a new Handler and Runnable. The chain
	 * stops once WallLib.isAlive is false.
	 */
	public void startRandomTalk(final ImageView character) {
		rndHandler = new Handler();
		randomTalkTask = new Runnable() {
			
			@Override
			public void run() {
				// roughly one chance in four to say something
				if(rnd.nextInt(100) > 75) {
					if(WallLib.isAlive) {
						makeRandomSound(character);
					}
				}
				
				if(WallLib.isAlive) {
				// schedule the new one
				startRandomTalk(character);
				}
			}
		};
		
		rndHandler.postDelayed(randomTalkTask, 10000); // 10sec
	}
	
	/**
	 * A call while a recording is already running does nothing; otherwise the peak is reset and a
	 * new thread starts reading.
	 */
	public static void startAudioRecording() { 
		if(!isRecording) {
			voiceSensity = 0;
			isRecording = true;
			Thread thread = new Thread() {
				public void run() {
					//get min buffer size
					int buffersizebytes =  AudioRecord.getMinBufferSize(Voice.AUDIO_FREQUENCY_DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		            //init
		            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, Voice.AUDIO_FREQUENCY_DEFAULT,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersizebytes);
		             
		             if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
		                 audioRecord.startRecording();
		                 
		                 short[] buffer = new short[buffersizebytes];
		                 // One buffer is read and dropped before peak tracking begins.
		                 audioRecord.read(buffer, 0, buffersizebytes);
		                 
		                 //read from audiorecord, keeping the loudest sample
		                 while(isRecording)
		                 {
		                     int size = audioRecord.read(buffer, 0, buffersizebytes);
		                     if(size > 0) {
		                    	 for(int i = 0; i < size; i++) {
			                    	// Only positive samples can raise the peak.
			                    	if(buffer[i] > voiceSensity)
			                    		voiceSensity = buffer[i];
			                     }
		                    	
		                     }
		                 }
		             }
				}
			};
			thread.start();
		}
	}
	/**
	 * Clearing the flag ends the reader loop. The peak is then clamped at the bottom, raised by
	 * about 10% of the remaining headroom, clamped at the top, and the recorder is released.
	 */
	public static void stopAudioRecording() { 
		if(isRecording) {
			isRecording = false;
			if(voiceSensity < Voice.AMPLITUDE_VERY_QUIET)
				voiceSensity = Voice.AMPLITUDE_VERY_QUIET;
			
			// in percents
			voiceSensity += (Short.MAX_VALUE - voiceSensity) / 100 * 10;
			
			if(voiceSensity > Voice.AMPLITUDE_MAXIMUM)
				voiceSensity = Voice.AMPLITUDE_MAXIMUM;
			// stop runs only on an initialized recorder, but release runs in either case.
			if(audioRecord != null) {
				if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					audioRecord.stop();
				
				audioRecord.release();
			}
		}
	}
	
	public void setOnTalkListener(OnTalkListener onTalkListener) {
		this.onTalkListener = onTalkListener;
	}
}
