/*
 * Runs a three-baby screen whose state is a string of three '0' or '1' characters, which levels
 * maps to the animation index to play. onResume calls startGame, which plays the all-ones
 * animation with playStartSound set. The first onAnimationFinish then plays sound 2 and the same
 * animation again, and each later finish randomly turns some ones into zeros and plays the new
 * state's animation and sounds. After the opening, touches set one character to '1', and the Voice
 * callbacks swap in the listen and talk loops before restarting the game.
 */
package com.selvoro.game.baby;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.marketing.Ad;
import com.selvoro.talking.Background;
import com.selvoro.talking.FrameAnimation;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.SoundPool;
import com.selvoro.talking.Voice;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.HashMap;
import java.util.Random;

public class GameBabyActivity extends Activity implements FrameAnimation.OnFrameAnimationListener, View.OnTouchListener, Voice.OnVoiceListener
{
	private static final String GAME_ID = "game_baby";

	private FrameAnimation frameAnimation;

	private SoundPool soundPool;

	/**
	 * One character per baby, each '0' or '1'.
	 */
	private String status;

	/**
	 * This flag is true from startGame until the first finish, and onTouch ignores touches while
	 * it is set.
	 */
	private boolean playStartSound;

	/**
	 * Indices 8 and 9 follow the eight state animations 0 to 7.
	 */
	private int animationListen = 8;

	private int animationTalk = 9;

	private HashMap<String, Integer> levels = new HashMap<String, Integer>();

	private Voice voice;

	private Ad ad;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_baby);

		new Navigation(this, Navigation.GAME_BABY);

		frameAnimation = new FrameAnimation(this, (ImageView) findViewById(R.id.ImageViewGameBabyAnimation), GAME_ID);
		frameAnimation.setOnFrameAnimationListener(this);

		soundPool = new SoundPool(this, 3, new String[] { GAME_ID }, new int[] { 3 });

		voice = new Voice(this, (ImageView) findViewById(R.id.ImageViewNavigationTalk));

		// The loop looks up views from ViewGameBabyTouch1 upward and stops at the first missing
		// id, so the numbering must have no gaps.
		for (int i = 1; i < 99; i++)
		{
			int viewId = getResources().getIdentifier("ViewGameBabyTouch" + i, "id", getPackageName());
			if (viewId == 0)
			{
				break;
			}
			findViewById(viewId).setOnTouchListener(this);
		}
		setLevels();

		Background.setResource((ImageView) findViewById(R.id.ImageViewGameBabyBackground), R.drawable.bg4_babygame);

		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutGameBabyAd));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ad.start(0L);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		voice.setOnVoiceListener(this);

		startGame();

		ad.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		soundPool.stop();
		frameAnimation.stop();

		voice.setOnVoiceListener(null);
		voice.stop();

		ad.pause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ad.stop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		soundPool.release();
		voice.release();

		ad.destroy(false);
	}

	private void startGame()
	{
		status = "111";
		playStartSound = true;
		frameAnimation.play(levels.get(status), 2);
	}

	private void setAnimation()
	{
		// nextInt(2) + 2 gives either 2 or 3 repeats.
		frameAnimation.play(levels.get(status), new Random().nextInt(2) + 2);
		playSound();
	}

	private void setLevels()
	{
		// Each key, read as a binary number, equals its animation index, so "101" is 5.
		levels.put("000", 0);
		levels.put("001", 1);
		levels.put("010", 2);
		levels.put("011", 3);
		levels.put("100", 4);
		levels.put("101", 5);
		levels.put("110", 6);
		levels.put("111", 7);
	}

	private void playSound()
	{
		// The regex "|" matches the empty string, so split returns single characters, possibly
		// with an empty first entry that the check skips; "101" plays sounds 1, 0 and 1.
		for (String baby : status.split("|"))
		{
			if (!baby.equals(""))
			{
				soundPool.play(Integer.valueOf(baby), false);
			}
		}
	}

	private void setRandomStatus()
	{//ランダムってか0の確率を0.5にしてるだけ
		StringBuilder statusTmp = new StringBuilder();

		for (String baby : status.split("|"))
		{
			if (!baby.equals(""))
			{
				// A '0' is never turned back to '1' here, so "111" may become "101" but never the
				// reverse.
				if (baby.equals("1") && new Random().nextInt(2) == 0)
				{
					statusTmp.append(0);
				}
				else
				{
					statusTmp.append(baby);
				}
			}
		}
		status = statusTmp.toString();
	}

	@Override
	public void onAnimationFinish(int animation)
	{
		if (playStartSound)
		{
			soundPool.play(2, false);
			frameAnimation.play(levels.get(status), 3);
			playStartSound = false;
		}
		else
		{
			setRandomStatus(); //ここで0になる
			setAnimation();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (!playStartSound)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// The tag holds the baby's position counted from 0, so status "001" with tag
					// "0" becomes "101", which is animation 5.
					int babyClicked = Integer.valueOf(view.getTag().toString());
					StringBuilder statusTmp = new StringBuilder();

					int position = 0;
					for (String baby : status.split("|"))
					{
						if (!baby.equals(""))
						{
							if (babyClicked == position)
							{
								statusTmp.append(1);
							}
							else
							{
								statusTmp.append(baby);
							}
							position++;
						}
					}
					status = statusTmp.toString();
					setAnimation();
					break;
			}
		}
		return false;
	}


	//Voice
	@Override
	public void OnRecordStart()
	{
		soundPool.stop();
		frameAnimation.play(animationListen, FrameAnimation.LOOP);
	}

	@Override
	public void OnRecordStop()
	{
		frameAnimation.play(animationTalk, FrameAnimation.LOOP);
		// After this plays the last recorded voice, OnPlayStop restarts the game from "111".
		voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
	}

	@Override
	public void OnPlayStart(int sequence)
	{
	}

	@Override
	public void OnPlayStop(int sequence)
	{
		startGame();
	}

	@Override
	public void OnError()
	{
	}

	@Override
	public void onResourceLoaded()
	{
	}

	@Override
	public void onSlide(int slide)
	{
	}
}
