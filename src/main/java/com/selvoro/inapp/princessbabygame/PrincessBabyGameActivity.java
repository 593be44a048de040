/*
 * Full-screen activity that connects three touch zones, the score labels and a banner ad to
 * BabyGameAnimations (core) and BabyGameLogic (game). Touches go to game, and the animation id it
 * returns is passed to core. game's listener updates the score text, switches core's animation
 * when a baby starts crying, and shows the level banner. Each lifecycle call is forwarded to core,
 * game and the ad. The level banner pauses core and game until it is tapped or its timer fires;
 * dismissing it resumes them and opens a video ad activity.
 */
package com.selvoro.inapp.princessbabygame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;

/**
 * GUI linking the Core and Logic classes.
 */
public class PrincessBabyGameActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

	private Typeface font;
	/**
	 * Both are set to null in onDestroy so that a late banner timer can detect it.
	 */
	private BabyGameAnimations core;
	private BabyGameLogic game;
	private TextView scoreView, hiScoreView;
	/**
	 * Screen size, read in onCreate; its height is where the banner's slide-in starts.
	 */
	private DisplayMetrics dm;
	private Ad ad;
	private Handler levelHandler = new Handler();
	private Runnable levelDismiss;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_princess_baby_game);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		findViewById(R.id.ViewGameBabyTouch1).setOnTouchListener(this);
		findViewById(R.id.ViewGameBabyTouch2).setOnTouchListener(this);
		findViewById(R.id.ViewGameBabyTouch3).setOnTouchListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);
		scoreView = (TextView) findViewById(R.id.txt_score);
		hiScoreView = (TextView) findViewById(R.id.txt_hiscore);
		font = BabyGameHelper.getFont(this);
		scoreView.setTypeface(font);
		hiScoreView.setTypeface(font);
		((TextView)findViewById(R.id.txt_lbl_score)).setTypeface(font);
		((TextView)findViewById(R.id.txt_lbl_hiscore)).setTypeface(font);

		// INSTANTIATE CORE ANIMATION SYSTEM
		core = new BabyGameAnimations(this, (ImageView) findViewById(R.id.img_pbg_ani));

		// INSTANTIATE EVENT HANDLER
		game = new BabyGameLogic(this);
		game.setOnBabyGameEventListener(new BabyGameLogic.OnBabyGameEventListener() {

			@Override
			public void onBabyCries(int newAnimation) {
				// CORE ANIMATION COMMANDED BY THE GAME CLASS (EVENT LISTENER)
				core.setAnimation(newAnimation);
			}

			@Override
			public void onScoreUpdate(int score, int hiscore) {
				scoreView.setText(String.valueOf(score));
				hiScoreView.setText(String.valueOf(hiscore));
			}

			@Override
			public void onNewLevel(int level, int babies) {
				// LOW-EMBEDDED DIALOG THAT WILL AUTO-CLOSE
				LevelDialog dialog = new LevelDialog(PrincessBabyGameActivity.this);
				// The displayed level is level+1, and it is the level reported, so reaching
				// level 1 sends a=2.
				String newlevel = String.format(getResources().getString(R.string.lbl_newlevel),
						String.valueOf((level+1)), String.valueOf(babies));
				dialog.showLevelDialog(newlevel);
				BabyGameHelper.reportToServer(PrincessBabyGameActivity.this, level + 1);
			}
			
		});
		
		// The ad fills lay_babygame_ad and is started, resumed, paused, stopped and destroyed
		// together with the activity.
		ad = new Ad(this, (LinearLayout)findViewById(R.id.lay_babygame_ad));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ad.start(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		core.onBabyGameResume();
		game.onBabyGameResume();
		ad.resume();
		// A banner left showing while away gets its 7 s again
		if (levelDismiss != null && findViewById(R.id.txt_level).getVisibility() == View.VISIBLE) {
			levelHandler.postDelayed(levelDismiss, 7000);
		}
	}

	@Override
	protected void onPause() {
		core.onBabyGamePause();
		game.onBabyGamePause();
		ad.pause();
		// Cancels a pending banner timer so it cannot dismiss the banner and resume the game while
		// the activity is paused; onResume posts it again.
		levelHandler.removeCallbacks(levelDismiss);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		core.onBabyGameStop();
		game.onBabyGameStop();
		ad.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// core is shut down first, which releases its sound pool; nulling both fields turns a
		// later dismissDialog into a no-op.
		core.onBabyGameDestroy();
		core = null;
		game.onBabyGameDestroy();
		game = null;
		ad.destroy(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each touch zone's tag holds its baby index 0..2 as text.
		int id = Integer.parseInt(v.getTag().toString());
		// A touch on a baby that is not crying yields -1, which setAnimation ignores, so further
		// events of the same touch have no effect after the first hit.
		core.setAnimation(game.babyTouched(id));
		return false;
	}
	@Override
	public void onClick(View v) {
		finish();
	}

	private class LevelDialog {
		Activity activity;
		public LevelDialog(Activity activity) {
			this.activity = activity;
		}
		
		public void showLevelDialog(String levelName) {
			final TextView dialog = (TextView) activity.findViewById(R.id.txt_level);		
			// Slides the banner up over 500 ms, from one screen height below its place to its
			// final position.
			Animation anim = new TranslateAnimation(
					0, 0,
					dm.heightPixels, 0
					);
			dialog.setTypeface(font);
			dialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60f);
			dialog.setTextColor(Color.RED);
			dialog.setText(levelName);
			dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(dialog);
				}
			});
			anim.setDuration(500);
			dialog.setVisibility(View.VISIBLE);
			dialog.setBackgroundResource(R.drawable.pbg_newlevel);
			// The game stands still while the banner is up; only dismissDialog resumes it.
			core.onBabyGamePause();
			game.onBabyGamePause();
			dialog.startAnimation(anim);
			core.playLevelSound();
			// An earlier banner's timer must not close this one
			levelHandler.removeCallbacks(levelDismiss);
			levelDismiss = new Runnable() {
				@Override
				public void run() {
					dismissDialog(dialog);
				}
			};
			// Auto-dismisses after 7 s of the screen showing unless tapped first; the visibility
			// check stops a second resume.
			levelHandler.postDelayed(levelDismiss, 7000);
		}
		
		private void dismissDialog(View v) {
			// THE GAME MAY ALREADY BE DESTROYED WHEN THE TIMER FIRES
			if (v.getVisibility() == View.VISIBLE && core != null && game != null) {
				// Hiding the banner first makes a second tap or timer run skip this block, so the
				// resume and the video ad happen once per banner.
				v.setVisibility(View.GONE);
				core.onBabyGameResume();
				game.onBabyGameResume();
				showInterstitial();
			}
		}
	}
	
	private void showInterstitial() {
		Intent intent = new Intent(this, VideoAd.class);
		intent.putExtra("ExtraActivityTarget", "*TERMINATE*");
		startActivity(intent);
	}
}
