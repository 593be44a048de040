/*
 * Runs the home screen, where a character animates and reacts to touches and the user's voice.
 * playAnimation ties everything together: it stops the current sounds, then starts the sound,
 * vibration pattern and frame animation that share one animation id. The next animation is chosen
 * by three sources: touch zones, the frame animation's finish callback, and the Voice callbacks
 * for listening, talking and playback end. Lifecycle methods start and stop the ad views, stop all
 * output on pause, and release the sound pools on destroy. Add-on buttons and navigation open
 * other activities through VideoAd.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvoro.inapp.house.HouseActivity;
import com.selvoro.inapp.kidspaint.KidsPaintActivity;
import com.selvoro.inapp.matchsimilar.CategoryActivity;
import com.selvoro.game.reaction.LevelActivity;
import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AppSpot;
import com.selvoro.marketing.AppSpotIntern;
import com.selvoro.marketing.Postad;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.TalkingsToolbar;
import com.selvoro.marketing.UserInfos;
import com.selvoro.marketing.VideoAd;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.Random;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, Voice.OnVoiceListener {

	private SoundPool soundPool;
	private SoundBaseFx soundBaseFX;
	private Vibration vibration;
	private FrameAnimation frameAnimation;
	private Voice voice;
	private Ad ad;
	/**
	 * Slot 0 holds the main app spot. Slot 1 is filled only when AppSpotIntern is unavailable.
	 * With ads off both slots stay null, which is why the lifecycle loops skip null entries.
	 */
	private AppSpot[] appSpots = new AppSpot[2];
	private AppSpotIntern appSpotIntern;
	private TalkingsToolbar toolbar;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// On API levels below 16, navigation views 7 to 9 are hidden. Navigation never makes a
		// view visible again, so they stay hidden.
		if (Build.VERSION.SDK_INT < 16) {
			findViewById(R.id.ImageViewNavigation7).setVisibility(View.GONE);
			findViewById(R.id.ImageViewNavigation8).setVisibility(View.GONE);
			findViewById(R.id.ImageViewNavigation9).setVisibility(View.GONE);
		}

		findViewById(R.id.addon_kidspaint).setOnClickListener(this);
		findViewById(R.id.addon_memory).setOnClickListener(this);
		findViewById(R.id.addon_reaction).setOnClickListener(this);
		findViewById(R.id.addon_matchsimilar).setOnClickListener(this);
		findViewById(R.id.addon_house).setOnClickListener(this);
		findViewById(R.id.ImageViewMainOptions).setOnClickListener(this);

		// No reference to this Navigation is kept; the click listeners it sets on the views hold
		// it. HOME hides the navigation view whose tag is 0.
		new Navigation(this, Navigation.HOME);

		frameAnimation = new FrameAnimation(this, (ImageView) findViewById(R.id.ImageViewMainAnimation), "main");
		frameAnimation.setOnFrameAnimationListener(new FrameAnimation.OnFrameAnimationListener() {

			@Override
			public void onResourceLoaded() {

			}

			// The finish callback keeps the character moving without input. When position 0 ends,
			// one animation from ANIMATION_RANDOM plays once. When any other animation ends,
			// animation 0 plays with duration 2. So with no input, the idle animation and random
			// ones alternate.
			@Override
			public void onAnimationFinish(int position) {
				if (position == 0) {
					MainActivity.this.playAnimation(Animations.ANIMATION_RANDOM[new Random().nextInt(Animations.ANIMATION_RANDOM.length)], 1, false);
				}else {
					MainActivity.this.playAnimation(0, 2, false);
				}				
			}

			@Override
			public void onSlide(int position) {

			}
		});
		frameAnimation.loadResource();

		// soundPool is indexed directly by animation id in playAnimation. soundBaseFX keeps one
		// list per prefix, and the prefix position matches TYPE_BASE (0) and TYPE_FX (1).
		soundPool = new SoundPool(this, 1, new String[] { "a" }, new int[] { 6 });
		soundBaseFX = new SoundBaseFx(this, 1, new String[] { "", "e" });
		vibration = new Vibration(this);

		Background.setResource((ImageView) findViewById(R.id.ImageViewMainBackground), R.drawable.bg1_home);

		if (MyApplication.Ads)
			appSpots[0] = new AppSpot(this, (ImageView) findViewById(R.id.ImageViewMainAppSpot), "TalkingMain1");

		final ImageView imageViewAppSpotIntern = (ImageView) findViewById(R.id.ImageViewMainAppSpotIntern);
		if (MyApplication.Ads) {
			final String txt = "TalkingMain2";
			if (AppSpotIntern.isAvailable(this)) {
				appSpotIntern = new AppSpotIntern(this, imageViewAppSpotIntern, txt);
			} else {
				appSpots[1] = new AppSpot(this, imageViewAppSpotIntern, txt);
			}
		} else {		
			imageViewAppSpotIntern.setVisibility(View.GONE);
		}		

		voice = new Voice(this, (ImageView) findViewById(R.id.ImageViewNavigationTalk));
		// Receives the peak amplitude measured in StartActivity, or -1 when the activity was
		// started without that extra.
		voice.setAmplitudeLimitAutomatically(getIntent().getIntExtra(Voice.INTENT_EXTRA_AUTO, -1));

		// Touch zones are named ViewMainTouch1, ViewMainTouch2 and so on. The scan stops at the
		// first missing id, so the numbering must have no gaps. Each zone's tag holds the
		// animation id that onTouch plays.
		for (int i = 1; i < 99; i++) {
			final String tmpId = "ViewMainTouch" + i;
			final int tmpResId = getResources().getIdentifier(tmpId, "id", getPackageName());
			if (tmpResId != 0) {
				findViewById(tmpResId).setOnTouchListener(this);
			} else {
				break;
			}
		}

		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutMainAd));

		// The screen stays on while this activity is shown. The volume keys adjust the music
		// stream, which both sound pools use.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		toolbar = new TalkingsToolbar(this, (LinearLayout) findViewById(R.id.LinearLayoutToolbarGame));		
	}

	@Override
	public void onStart() {
		super.onStart();

		ad.start(0);
		for (AppSpot appSpot : appSpots)
			if (appSpot != null)
				appSpot.start(500);
		if (appSpotIntern != null)
			appSpotIntern.start(500);
		// Runs on every start, so the low-volume hint can appear again each time the user comes
		// back.
		checkVolume();

		toolbar.scrollBottomAndTop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An "Animation" extra plays that animation once. Without it, animation 5 plays.
		final int frameAnimationStart = intent.getIntExtra("Animation", -1);
		if (frameAnimationStart == -1) {
			playAnimation(5, 1, false);
		} else {
			playAnimation(frameAnimationStart, 1, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The voice listener is set here and cleared in onPause, so voice callbacks only drive
		// animations while the activity is in the foreground.
		voice.readPreferences();
		voice.setRandom(true);
		voice.setOnVoiceListener(this);
		vibration.readPreferences();
		// currentAnimation returns -1 when nothing is playing, for example on first resume, so
		// animation 5 starts the cycle.
		if (frameAnimation.currentAnimation() == -1)
			playAnimation(5, 1, false);

		ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		soundPool.stop();
		soundBaseFX.stop();
		frameAnimation.stop();
		// The listener is removed before voice.stop, so any callback raised while stopping cannot
		// start a new animation during pause.
		voice.setOnVoiceListener(null);
		voice.stop();
		vibration.stop();

		ad.pause();
	}

	@Override
	public void onStop() {
		super.onStop();

		ad.stop();
		for (AppSpot appSpot : appSpots)
			if (appSpot != null)
				appSpot.stop();
		if (appSpotIntern != null)
			appSpotIntern.stop();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		soundPool.release();
		soundBaseFX.release();
		voice.release();

		ad.destroy(false);
	}

	@Override
	public void onBackPressed() {
		// With ads on, back shows a dialog instead of leaving. The positive button goes through
		// checkout, the neutral button runs a Quit task with the user parameters and closes the
		// dialog, and the negative button only closes it.
		if (MyApplication.Ads) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			

			builder.setTitle(R.string.all_quit_title);
			builder.setMessage(R.string.all_quit_text);
			builder.setPositiveButton(R.string.all_quit_btn_positive, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.checkout();
				}
			});

			builder.setNeutralButton(R.string.all_quit_btn_neutral, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					//Offers
					new Quit(MainActivity.this, false).execute(new String[] { "https://quit.android.example/android/ad/quit/more_apps.pl", "pl=y&"+UserInfos.UserParams(MainActivity.this).toString() });
					dialog.cancel();
				}
			});

			builder.setNegativeButton(R.string.all_quit_btn_negative, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The hint appears when the music stream volume is 0 or 1.
	 */
	private void checkVolume() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2)
			Toast.makeText(this, R.string.toast_volume_increase, Toast.LENGTH_LONG).show();
	}

	/**
	 * The "ShowRating" preference defaults to true. The first exit opens Rating and stores false,
	 * committed at once; every later exit opens Postad instead. The activity finishes in both
	 * cases.
	 */
	public void checkout() {
		final SharedPreferences settings = getSharedPreferences(getPackageName() + "_preferences", 0);
		if (settings.getBoolean("ShowRating", true)) {
			Intent intent = new Intent(this, Rating.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("ShowRating", false);		
			editor.commit();
		} else {
			startActivity(new Intent(this, Postad.class));
		}
		finish();
	}

	/**
	 * The previous output is stopped first so two animations' sounds and vibrations never overlap.
	 * Then the sound, vibration and frames are all started with the same id.
	 */
	private void playAnimation(int animationID, final int duration, final boolean loopSound) {
		stopAnimation(animationID);
		// A wait animation puts the voice back to listening, and a talk animation replays the last
		// recorded voice at the first output frequency. Id 999 plays a random effect from the
		// TYPE_FX list and is then mapped to the first talk animation, so 999 itself never reaches
		// soundPool or frameAnimation.
		if (Animations.isWaitAnimation(animationID)) {
			voice.listen(false);
		} else if (Animations.isListenAnimation(animationID)) {
			// The voice recorder drives the listen animation
		} else if (Animations.isTalkAnimation(animationID)) {
			voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
		} else if (animationID == 999) {
			soundBaseFX.play(SoundBaseFx.TYPE_FX, SoundBaseFx.RANDOM, false);
			animationID = Animations.ANIMATION_TALK[0];
		}
		soundPool.play(animationID, loopSound);
		vibration.vibrate(animationID);
		frameAnimation.play(animationID, duration);
	}

	/**
	 * The voice keeps running for listen and talk animations, because the recording or playback
	 * that started them must not be cut off. Vibration and both pools are always stopped.
	 */
	private void stopAnimation(int frameAnimationStart) {
		if (!Animations.isListenAnimation(frameAnimationStart) && !Animations.isTalkAnimation(frameAnimationStart))
			voice.stop();
		vibration.stop();
		soundPool.stop();
		soundBaseFX.stop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The tag must parse as an integer animation id. Only ACTION_DOWN starts an animation.
			playAnimation(Integer.valueOf(v.getTag().toString()), 1, false);
		}
		// Returning true consumes the whole gesture, so later move and up events also come here
		// and are ignored.
		return true;
	}

	@Override
	public void onClick(View view) {
		// Add-on buttons open their target through showInterstitial. Options opens the preferences
		// screen directly, with no ad in between.
		switch (view.getId()) {
		case R.id.addon_kidspaint:
			showInterstitial(KidsPaintActivity.class.getName());
			break;
		case R.id.addon_memory:
			showInterstitial(com.selvoro.inapp.memory.StartActivity.class.getName());
			break;
		case R.id.addon_reaction:
			showInterstitial(LevelActivity.class.getName());		
			break;
		case R.id.addon_matchsimilar:
			showInterstitial(CategoryActivity.class.getName());			
			break;
		case R.id.addon_house:
			showInterstitial(HouseActivity.class.getName());
			break;
		case R.id.ImageViewMainOptions:
			startActivity(new Intent(this, UserPreferencesActivity.class));
			break;
		default:

		}
	}

	/**
	 * VideoAd receives the target's class name in "ExtraActivityTarget". Navigation uses the same
	 * extra.
	 */
	public void showInterstitial(String target) {
		Intent intent = new Intent(this, VideoAd.class);
		intent.putExtra("ExtraActivityTarget", target);
		startActivity(intent);
	}

	@Override
	public void OnRecordStart() {
		// A duration of LOOP keeps the listen and talk animations running until the next voice
		// callback replaces them.
		playAnimation(Animations.ANIMATION_LISTEN[0], FrameAnimation.LOOP, false);
	}

	@Override
	public void OnRecordStop() {
		playAnimation(Animations.ANIMATION_TALK[0], FrameAnimation.LOOP, false);
	}

	@Override
	public void OnPlayStart(int soundID) {

	}

	/**
	 * When voice playback ends, animation 0 plays once. Its finish callback then resumes the idle
	 * cycle.
	 */
	@Override
	public void OnPlayStop(int soundID) {
		playAnimation(0, 1, false);
	}

	@Override
	public void OnError() {

	}
}
