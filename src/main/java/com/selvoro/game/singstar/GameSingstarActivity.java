package com.selvoro.game.singstar;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.game.FrameAnimation;
import com.selvoro.game.Tutorial;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.Background;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.SoundBaseFx;
import com.selvoro.talking.Voice;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for game singstar to sing with Princess.
 */
public class GameSingstarActivity extends Activity implements
		FrameAnimation.OnFrameAnimationListener, View.OnClickListener,
		View.OnTouchListener, MediaPlayer.OnCompletionListener,
		Voice.OnVoiceListener {
	/**
	 * Used as the animation set name for FrameAnimation and as the prefix of the talk sound name.
	 */
	private static final String GAME_ID = "game_singstar";
	private int animationTalk = 0;
	private int animationWait = 1;
	/**
	 * Frame animation indices; sing picks one of these at random.
	 */
	private int[] animationAction = { 2, 4, 5, 6 }; // Singing actions
	private int animationListen = 3;
	private FrameAnimation frameAnimation;
	/**
	 * This instance is replaced in sing by MediaPlayer.create, and onDestroy releases whichever
	 * one is current at that point.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private int[] mediaPool = { R.raw.game_singstar_song0,
			R.raw.game_singstar_song1 };
	private int[] rhythmPool = { R.raw.game_singstar0, R.raw.game_singstar1,
			R.raw.game_singstar2 };
	private SoundBaseFx soundBaseFX;
	private final Handler handler = new Handler();
	/**
	 * Only slot 0 is used; onPause cancels every slot that is not null.
	 */
	private Timer[] timer = new Timer[1];
	private Voice voice;
	private int voiceCounter = 0;
	private Tutorial tutorial;
	private Ad ad;
	/**
	 * Reset in onResume, so the play buttons stay ignored until the touch views are pressed again.
	 */
	private boolean songRecorded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.game_singstar);

		// Create navigation buttons (back to main menu, pause button, etc) of
		// current activity
		new Navigation(GameSingstarActivity.this, Navigation.GAME_SINGSTAR);

		// Bind listener
		this.findViewById(R.id.ImageViewGameSingstarRecord).setOnTouchListener(
				this);
		this.findViewById(R.id.ImageViewGameSingstarPlay1).setOnClickListener(
				this);
		this.findViewById(R.id.ImageViewGameSingstarPlay2).setOnClickListener(
				this);
		this.findViewById(R.id.ImageViewGameSingstarPlay3).setOnClickListener(
				this);

		// Create all effects
		this.frameAnimation = new FrameAnimation(GameSingstarActivity.this,
				(ImageView) this
						.findViewById(R.id.ImageViewGameSingstarAnimation),
				new String[] { GAME_ID });
		this.frameAnimation.setOnFrameAnimationListener(this);

		this.soundBaseFX = new SoundBaseFx(GameSingstarActivity.this,
				1, new String[] { "", GAME_ID + "_talk" });

		this.voice = new Voice(GameSingstarActivity.this, null);

		// Tutorial
		this.tutorial = new Tutorial(GameSingstarActivity.this,
				(LinearLayout) this
						.findViewById(R.id.LinearLayoutGameSingstarTutorial),
				R.drawable.game_singstar_background_tutorial);
		this.tutorial.setOnTutorialListener(new Tutorial.OnTutorialListener() {
			@Override
			public void onFinish() {
				// Start game after tutorial
				startGame();
			}
		});

		// Bind all numbered touch views
		for (int i = 1; i < 99; i++) {
			int id = this.getResources().getIdentifier(
					"ViewGameSingstarTouch" + i, "id", this.getPackageName());

			if (id == 0) {
				// No more views to bind
				break;
			}

			View view = this.findViewById(id);
			view.setOnTouchListener(this);
		}

		// Create background
		Background.setResource(
				(ImageView) this
						.findViewById(R.id.ImageViewGameSingstarBackground),
				R.drawable.bg3_singstar);

		// Create ads bar
		this.ad = new Ad(GameSingstarActivity.this,
				(LinearLayout) this
						.findViewById(R.id.LinearLayoutGameSingstarAd));

		// Keep awake and volume control
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Show ad without delay
		this.ad.start(0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.voice.setOnVoiceListener(this);

		// The play buttons react only after a recording has started.
		this.songRecorded = false;

		// Start game
		this.tutorial.start();
		this.ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop timers
		for (Timer time : this.timer) {
			if (time != null) {
				time.cancel();
			}
		}
		// Stop sounds
		this.soundBaseFX.stop();

		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
		}

		this.frameAnimation.stop();
		this.voice.setOnVoiceListener(null);
		this.voice.stop();
		this.tutorial.stop();
		this.ad.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		this.ad.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Release all sounds
		this.soundBaseFX.release();
		this.mediaPlayer.release();
		this.voice.release();

		// Release ads
		this.ad.destroy(false);
	}

	private void startGame() {
		// A finished wait animation triggers onAnimationFinish, which starts either a song or
		// talking.
		this.frameAnimation.play(this.animationWait, 2);
	}

	private void setButtonActive() {
		// Runs only once per resume, so the button images are swapped a single time.
		if (this.songRecorded == false) {
			this.songRecorded = true;

			// Activate all buttons
			((ImageView) this.findViewById(R.id.ImageViewGameSingstarPlay1))
					.setImageResource(R.drawable.game_singstar_button_play1_on);
			((ImageView) this.findViewById(R.id.ImageViewGameSingstarPlay2))
					.setImageResource(R.drawable.game_singstar_button_play2_on);
			((ImageView) this.findViewById(R.id.ImageViewGameSingstarPlay3))
					.setImageResource(R.drawable.game_singstar_button_play3_on);
		}
	}

	/**
	 * A negative level plays a whole song from mediaPool once. Zero or more loops the rhythm at
	 * that index of rhythmPool and replays the recorded voice over it.
	 */
	private void sing(int level) {
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
		}

		if (level < 0) {
			// Play song
			this.mediaPlayer.release();
			Random random = new Random();
			this.mediaPlayer = MediaPlayer.create(GameSingstarActivity.this,
					this.mediaPool[random.nextInt(this.mediaPool.length)]);
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.start();
		} else {
			// Play rhythm
			this.mediaPlayer.release();
			this.mediaPlayer = MediaPlayer.create(GameSingstarActivity.this,
					this.rhythmPool[level]);

			// Loop for sing sequence
			this.mediaPlayer.setLooping(true);
			this.mediaPlayer.setOnCompletionListener(this);
			this.mediaPlayer.start();

			// Play voice
			this.voiceCounter = 0;
			this.playVoice();
		}

		// Random action
		Random random = new Random();
		this.frameAnimation.play(this.animationAction[random
				.nextInt(this.animationAction.length)], FrameAnimation.LOOP);
	}

	/**
	 * Each call cancels and replaces timer[0], so the cancel calls reach every timer.
	 */
	private void playVoice() {
		if (this.timer[0] != null) {
			this.timer[0].cancel();
		}
		this.timer[0] = new Timer();
		this.timer[0].schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread and the voice must play on the UI thread, so it
				// is posted through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						voice.play(
								voice.getLastVoiceID(),
								Voice.AUDIO_FREQUENCY_OUT[0],
								1
						);
					}
				});
			}
		}, 500); // After a half second
	}

	// Interfaces

	@Override
	public void onAnimationFinish(int animation) {
		// Any other finished animation, including talking, goes back to the wait loop.
		if (animation == this.animationWait) {
			// If waiting are over
			Random random = new Random();

			if (random.nextInt(2) == 0) {
				// 50 % to sing first song
				this.sing(-1);
			} else {
				// 50 % to talk first
				this.soundBaseFX.play(SoundBaseFx.TYPE_FX, SoundBaseFx.RANDOM, false);
				this.frameAnimation.play(this.animationTalk, 1);
			}
		} else {
			// Return to wait loop otherwise
			this.startGame();
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean consumed = false;

		// Touch view 1 cancels everything and returns false, so the event goes on to other
		// handlers; other touch views consume it.
		if (view.getId() == R.id.ViewGameSingstarTouch1) {
			// First view stops everything and returns to the wait loop
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stop timer and sounds
				if (this.timer[0] != null) {
					this.timer[0].cancel();
				}

				this.voice.stop();
				this.soundBaseFX.stop();

				if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.stop();
				}

				this.startGame();
				break;
			default:
				break;
			}
		} else {
			// All other views listening
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stop timer and sounds
				if (this.timer[0] != null) {
					this.timer[0].cancel();
				}

				this.voice.stop();

				// Start listening
				this.voice.listen(true);
				this.setButtonActive();
				break;
			case MotionEvent.ACTION_UP:
				// Releasing the finger ends recording by clearing this flag; Voice is then
				// expected to call OnRecordStop.
				this.voice.isListening = false;
				break;
			default:
				break;
			}
			consumed = true;
		}

		// True if the listener has consumed the event, false otherwise.
		return consumed;
	}

	@Override
	public void onClick(View view) {
		if (this.songRecorded) {
			// Stop timer
			if (this.timer[0] != null) {
				this.timer[0].cancel();
			}

			// Play song depending on button
			switch (view.getId()) {
			case R.id.ImageViewGameSingstarPlay1:
				this.sing(0);
				break;
			case R.id.ImageViewGameSingstarPlay2:
				this.sing(1);
				break;
			case R.id.ImageViewGameSingstarPlay3:
				this.sing(2);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer media) {
		// Return to wait loop
		this.startGame();
	}

	@Override
	public void OnRecordStart() {
		if (mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
		}

		this.soundBaseFX.stop();
		this.frameAnimation.play(this.animationListen, FrameAnimation.LOOP);
	}

	@Override
	public void OnRecordStop() {
		// Random song
		Random random = new Random();
		// Index 0 to 2, always zero or more, so the rhythm path with voice playback is always
		// taken.
		this.sing(random.nextInt(3));
	}

	@Override
	public void OnPlayStart(int sequence) {
		// Do nothing
	}

	@Override
	public void OnPlayStop(int sequence) {
		// Three playbacks in all: the first, from sing, and two repeats.
		this.voiceCounter++;

		if (this.voiceCounter < 3) {
			// Repeat playing voice
			this.playVoice();
		} else {
			// No repeats anymore
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				// Stops the looping rhythm, which would never stop by itself.
				this.mediaPlayer.stop();
			}

			// Wait for action without sounds
			this.frameAnimation.play(this.animationWait, 2);
		}
	}

	@Override
	public void OnError() {
		// Do nothing
	}
}
