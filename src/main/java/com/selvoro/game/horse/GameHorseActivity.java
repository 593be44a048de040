/*
 * Runs a horse-feeding game screen. Six Food icons are laid out in a row, and each one reports
 * whether the tapped picture was horse food. A tap plays the win or lose animation with count 1
 * plus the sound at the same index, and it deals new food. When any animation finishes, startGame
 * loops the wait animation and deals new food again. Voice callbacks swap in the listen and talk
 * animations and return to startGame after playback.
 */
package com.selvoro.game.horse;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.game.FrameAnimation;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.Animations;
import com.selvoro.talking.Background;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.SoundPool;
import com.selvoro.talking.Voice;
import com.selvoro.talking.sweetlittletalkingprincess.R;

public class GameHorseActivity extends Activity implements
FrameAnimation.OnFrameAnimationListener, Food.OnFoodListener, Voice.OnVoiceListener {
	private static final String GAME_ID = "game_horse";
	private Ad ad;
	private FrameAnimation frameAnimation;
	private SoundPool soundPool;
	private Voice voice;
	/**
	 * Each index serves both as a frameAnimation animation and as the sound index passed to
	 * soundPool.play.
	 */
	private int animationWait = 0;
	private int animationLose = 1;
	private int animationWin = 2;
	private int animationListen = 3;
	private int animationTalk = 4;
	/**
	 * One icon per field; field i shows randomPool position i.
	 */
	private Food[] food = new Food[Food.FOOD_ICONS];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_horse);
		new Navigation(this, Navigation.GAME_HORSE);
		LinearLayout foodHolder = (LinearLayout)findViewById(R.id.LinearLayoutGameFoodFoodHolder);
		for(int i=0; i<Food.FOOD_ICONS; i++) {
			// The field index ties this icon to a fixed pool position, 0 to 5.
			food[i] = new Food(foodHolder, i);
			food[i].setOnFoodListener(this);
		}
		frameAnimation = new FrameAnimation(this,
				(ImageView)findViewById(R.id.ImageViewGameHorseAnimation),
				new String[] {
						GAME_ID,
						"a" +Animations.ANIMATION_LISTEN[0],
						"a" +Animations.ANIMATION_TALK[0]
				});
		frameAnimation.setOnFrameAnimationListener(this);
		soundPool = new SoundPool(this, 1, new String[] {
				GAME_ID
				}, new int[] {3});
		voice = new Voice(this, (ImageView)findViewById(R.id.ImageViewNavigationTalk));
        Background.setResource(
        		(ImageView)findViewById(R.id.ImageViewGameHorseBackground),
        		R.drawable.bg6_wald);
		ad = new Ad(this, (LinearLayout)findViewById(R.id.LinearLayoutGameHorseAd));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ad.start(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		voice.setOnVoiceListener(this);
		// Restarts the looping wait animation and deals fresh food on every resume.
		startGame();
		ad.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		soundPool.stop();
		frameAnimation.stop();
		// Clearing the listener before voice.stop keeps voice callbacks, which call startGame,
		// away from a paused activity.
		voice.setOnVoiceListener(null);
		voice.stop();
		ad.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ad.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		voice.release();
		ad.destroy(false);
	}
	
	private void startGame() {
		frameAnimation.play(animationWait, FrameAnimation.LOOP);
		soundPool.play(animationWait, false);
		// Reshuffles the static pool and redraws all six icons.
		setFood();
	}
	
	private void setFood() {
		Food.shuffle();
		for(int i=0; i<Food.FOOD_ICONS; i++) {
			food[i].setImage();
		}
	}

	@Override
	public void onAnimationFinish(int animation) {
		// Any finished animation, such as a win or lose that was played once, returns to the
		// waiting loop with newly dealt food.
		startGame();
	}

	@Override
	public void onFoodClick(boolean horseFood) {
		// true from the tapped icon selects the win animation (2), and false selects lose (1).
		int animation = horseFood ? animationWin : animationLose;
		frameAnimation.play(animation, 1);
		soundPool.play(animation, false);
		// Food is dealt again at once, so the next tap already sees new icons.
		setFood();
	}

	@Override
	public void OnRecordStart() {
		// Silences game sounds while the voice records.
		soundPool.stop();
		frameAnimation.play(animationListen, FrameAnimation.LOOP);
	}	

	@Override
	public void OnRecordStop() {
		frameAnimation.play(animationTalk, FrameAnimation.LOOP);
		// Replays the last recording at the first output frequency while the talk animation loops.
		voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
	}

	@Override
	public void OnPlayStart(int length) {
	}

	@Override
	public void OnPlayStop(int length) {
		// After playback the game restarts with the wait loop and new food.
		startGame();
	}
	
	@Override
	public void OnError() {
	}
}
