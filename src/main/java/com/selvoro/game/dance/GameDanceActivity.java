/*
 * Runs a dance mini-game screen. Touch zones pick a dance animation and start looping music for
 * it. Whenever any animation finishes, the music stops and the screen alternates between a salute,
 * which plays with a random effect sound, and a wait animation. The voice listener swaps in the
 * listen and talk animations while recording and playing back, then restarts the salute. The
 * lifecycle methods start the ad and game on resume, stop all sound, animation and voice on pause,
 * and release the players on destroy.
 */
package com.selvoro.game.dance;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.game.FrameAnimation;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.Animations;
import com.selvoro.talking.Background;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.SoundBaseFx;
import com.selvoro.talking.Voice;
import com.selvoro.talking.sweetlittletalkingprincess.R;

public class GameDanceActivity extends Activity implements
FrameAnimation.OnFrameAnimationListener, View.OnTouchListener, Voice.OnVoiceListener {
	private static final String GAME_ID = "game_dance";
	private Ad ad;
	private FrameAnimation frameAnimation;
	private SoundBaseFx soundBaseFX;
	private Voice voice;
	/**
	 * Animation indices handed to frameAnimation; indices 0 to 4 are left to the dance moves
	 * chosen by the touch views' tags.
	 */
	private int animationSalut = 5;
	private int animationWait = 6;
	private int animationListen = 7;
	private int animationTalk = 8;
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Indexed by the same tag value that picks the dance animation, so every touch tag must lie in
	 * 0..4 to get matching music.
	 */
	private int[] mediaPool = new int[] {
			R.raw.game_dance0,
			R.raw.game_dance1,
			R.raw.game_dance2,
			R.raw.game_dance3,
			R.raw.game_dance4
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_dance);
		new Navigation(this, Navigation.GAME_DANCE);
		frameAnimation = new FrameAnimation(this,
				(ImageView)findViewById(R.id.ImageViewGameDanceAnimation),
				new String[] {
						GAME_ID,
						"a" +Animations.ANIMATION_LISTEN[0],
						"a" +Animations.ANIMATION_TALK[0]
				});
		frameAnimation.setOnFrameAnimationListener(this);
		// startGame later asks this set for a RANDOM TYPE_FX sound.
		soundBaseFX = new SoundBaseFx(this, 1, new String[] {
				"",
				GAME_ID +"_e"
		});
		voice = new Voice(this, (ImageView)findViewById(R.id.ImageViewNavigationTalk));
		// Looks up ViewGameDanceTouch1, ViewGameDanceTouch2 and so on; getIdentifier returns 0 for
		// an unknown name, so numbering must be contiguous, and a gap hides every later view, as
		// does a count above 98.
		for(int i=1; i<99; i++) {
			int id = getResources().getIdentifier(
					"ViewGameDanceTouch" +i, "id", getPackageName());
			if(id == 0) {
				break;
			}
			findViewById(id).setOnTouchListener(this);
		}
        Background.setResource(
        		(ImageView)findViewById(R.id.ImageViewGameDanceBackground),
        		R.drawable.bg2_dance2);
		ad = new Ad(this, (LinearLayout)findViewById(R.id.LinearLayoutGameDanceAd));
		// Keeps the display awake as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hardware volume keys then adjust the music stream that the dance tracks and effects use.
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
		startGame();
		ad.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		frameAnimation.stop();
		// Clearing the listener before stopping means voice callbacks, which call startGame, no
		// longer reach a paused activity.
		voice.setOnVoiceListener(null);
		voice.stop();
		soundBaseFX.stop();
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
		voice.release();
		mediaPlayer.release();
		soundBaseFX.release();
		ad.destroy(false);
	}
	
	/**
	 * Shared by onResume and OnPlayStop: plays the salute with count 1 and stops any running
	 * effect before starting a new random one.
	 */
	private void startGame() {
		frameAnimation.play(animationSalut, 1);
		soundBaseFX.stop();
		soundBaseFX.play(SoundBaseFx.TYPE_FX, SoundBaseFx.RANDOM, false);
	}
	
	@Override
	public void onAnimationFinish(int animation) {
		// Any finished animation silences the dance track, so music runs only while its dance
		// animation does.
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// Wait finishing leads to a salute; every other animation, including a dance or the salute
		// itself, leads to wait with count 5, giving a salute, wait, salute cycle.
		if(animation == animationWait) {
			frameAnimation.play(animationSalut, 1);
			soundBaseFX.stop();
			soundBaseFX.play(SoundBaseFx.TYPE_FX, SoundBaseFx.RANDOM, false);
		} else {
			frameAnimation.play(animationWait, 5);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The touched view's tag must hold a decimal integer string such as "2", which then
		// selects animation 2 and mediaPool[2].
		int animation = Integer.valueOf(v.getTag().toString());
		frameAnimation.play(animation, 10);
		// the previous dance music must not keep looping in the background
		if(mediaPlayer != null) {
			// Releases the previous player before replacing the reference, so at most one track
			// plays at a time.
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(this, mediaPool[animation]);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		// The touch is not consumed and still goes on to the view's own handling.
		return false;
	}

	@Override
	public void OnRecordStart() {
		// Stops music and effects so only the listen animation runs while the voice records.
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		soundBaseFX.stop();
		frameAnimation.play(animationListen, FrameAnimation.LOOP);
	}

	@Override
	public void OnRecordStop() {
		frameAnimation.play(animationTalk, FrameAnimation.LOOP);
		// Replays the most recent recording at the first output frequency while the talk animation
		// loops.
		voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
	}

	@Override
	public void OnPlayStart(int length) {
	}

	@Override
	public void OnPlayStop(int length) {
		// Once playback ends the game restarts with a salute.
		startGame();
	}

	@Override
	public void OnError() {
	}
}
