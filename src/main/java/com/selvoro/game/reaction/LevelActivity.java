package com.selvoro.game.reaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.game.Tutorial;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.Background;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Allow the user to select the level of the game "Reaction"
 */
public class LevelActivity extends Activity {
	/**
	 * Sized to match LEVEL_MAX. The widget IDs and drawables are named with numbers 1..20.
	 */
	private ImageView[] imageViewLevel = new ImageView[LEVEL_MAX];
	private int[] imagePoolLevelLocked = new int[LEVEL_MAX];
	private int[] imagePoolLevelClear = new int[LEVEL_MAX];
	private int[] imagePoolLevelActive = new int[LEVEL_MAX];
	private Animation[] animation = new Animation[2];
	private SharedPreferences preferences;
	private Timer[] timer = new Timer[1];
	public static final int LEVEL_MAX = 20;
	public static final String EXTRA_LEVEL = "Level";
	public static final String PREFERENCES_VOLUME = "GameReaction_Volume";
	/**
	 * %1d takes the 1-based level number, giving keys like GameReaction_Level3Released.
	 */
	private static final String PREFERENCES_LEVEL_RELEASED = "GameReaction_Level%1dReleased";
	private static final int LEVEL_REQUEST = 1;
	/**
	 * Starts at 1 so that level 1 is unlocked on first launch. Afterwards it holds the level
	 * returned by the last won game.
	 */
	private int unlockLevel = 1;
	private Tutorial tutorial;
	private Ad ad;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_reaction_level);
		// Set and fill the level buttons
		for (int i = 0; i < imageViewLevel.length; i++) {
			imageViewLevel[i] = (ImageView) findViewById(getResources().getIdentifier("ImageViewLevelLevel"+(i+1), "id", getPackageName()));
		}
		for (int i = 0; i < imageViewLevel.length; i++) {
			imagePoolLevelLocked[i] = getResources().getIdentifier("game_reaction_level_level"+(i+1)+"_locked", "drawable", getPackageName());
			imagePoolLevelClear[i] = getResources().getIdentifier("game_reaction_level_level"+(i+1)+"_clear", "drawable", getPackageName());
			imagePoolLevelActive[i] = getResources().getIdentifier("game_reaction_level_level"+(i+1)+"_active", "drawable", getPackageName());
		}
		// Define OnClickListener for the level button
		preferences = getSharedPreferences(getPackageName()+"_preferences", Context.MODE_PRIVATE);
		for (int i = 0; i < imageViewLevel.length; i++) {
			final int level = i + 1; 
			imageViewLevel[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View imageView) {
					// The game is launched if the selected level has been released
					if (preferences.getBoolean(String.format(PREFERENCES_LEVEL_RELEASED, level), false)) {
						Intent intent = new Intent(imageView.getContext(), GameReactionActivity.class);
						intent.putExtra(EXTRA_LEVEL, level);
						startActivityForResult(intent, LEVEL_REQUEST);
					}
				}
			});
		}
		animation[0] = AnimationUtils.loadAnimation(this, R.anim.game_reaction_fade_out);
		animation[1] = AnimationUtils.loadAnimation(this, R.anim.game_reaction_fade_in);
		// Set the menu
		new Navigation(this, Navigation.GAME_REACTION);
		tutorial = new Tutorial(this, (LinearLayout) findViewById(R.id.LinearLayoutGameReactionLevelTutorial), R.drawable.game_reaction_background_tutorial);
		// Set the background
		Background.setResource((ImageView) findViewById(R.id.ImageViewGameReactionLevelBackground), R.drawable.game_reaction_background_levels);
		// Set the ad
		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutGameReactionLevelAd));
		// Keep screen active
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Allow the user to control the loudness
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		tutorial.start();
		ad.start(0);
		// showLevels draws the saved state first. unlockLevel then animates only a level that was
		// not yet released, and does nothing otherwise.
		showLevels();
		unlockLevel(unlockLevel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ad.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Timer timer : timer) {
			if (timer != null) timer.cancel();
		}
		tutorial.stop();
		ad.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ad.destroy(false);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == LEVEL_REQUEST) {
            if (resultCode == RESULT_OK) {
            	// This runs before onStart when returning from a game, so the new value is
            	// unlocked in onStart right after.
            	unlockLevel = intent.getIntExtra(EXTRA_LEVEL, 1);
            }
        }
    }

	/** 
	 * The level menu's button are provided with different backgrounds depending on the status of the level (locked or released, disabled or enabled)
	 * <p><i><small>
	 * Die Levelbuttons werden entsprechend ihres Status mit unterschiedlichen Hintergründen belegt (gesperrt oder freigeschaltet, aktiviert oder deaktiviert)
	 * </small></i>
	 */
	private void showLevels() {
		for (int i = 0; i < LEVEL_MAX; i++) {
			if (!preferences.getBoolean(String.format(PREFERENCES_LEVEL_RELEASED, i+1), false)) {
				// The level is locked
				imageViewLevel[i].setImageResource(imagePoolLevelLocked[i]);
			} else if (preferences.getBoolean(String.format(PREFERENCES_LEVEL_RELEASED, i+2), false)) {
				// The level has been released and the next level has already been unlocked
				imageViewLevel[i].setImageResource(imagePoolLevelClear[i]);
			} else {
				// The level has been released and is currently active
				imageViewLevel[i].setImageResource(imagePoolLevelActive[i]);
			}
		}
	}

	/** 
	 * Unlock level
	 * @param level
	 * Integer, which may only correspond to a level value. For example, the normal value for an update would be "next level" (current level + 1)
	 * <p><i><small>
	 * Ein Level freischalten
	 * @param level
	 * Integer, welcher nur ein levelwert sein darf. Zum Beispiel wäre der normale Wert für ein update "nächstes Level" (jetziges level + 1)
	 * </small></i>
	 */
	private void unlockLevel(final int level) {
		// Already released levels return early, so repeat wins and every later onStart neither
		// rewrite the preference nor replay the animation.
		if (!preferences.getBoolean(String.format(PREFERENCES_LEVEL_RELEASED, level), false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(String.format(PREFERENCES_LEVEL_RELEASED, level), true);
			// Save releases to the file
			editor.commit();
			final Handler handler = new Handler();
			// Animation that shows the released level
			timer[0] = new Timer();
			timer[0].schedule(new TimerTask() {
				// Converts the 1-based level to the array index. Level 0 or a level above 20 would
				// be out of bounds here.
				int levelPosition = level - 1;
				int timerRun = 0;
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// Steps run at 800 and 1000 ms, and the 1200 ms tick cancels the
							// timer: fade out, then swap images and fade in, then stop. The value
							// -2 makes any tick still queued do nothing.
							switch (timerRun) {
							// The timer ends
							case -1:
								timer[0].cancel();
								timerRun--;
								break;
								// Animation
							case 0:
								imageViewLevel[levelPosition].startAnimation(animation[0]);
								timerRun++;
								break;
								// Change image
							case 1:
								// The level button for the previous level is set to cleared
								if (levelPosition > 0) imageViewLevel[levelPosition-1].setImageResource(imagePoolLevelClear[levelPosition-1]);
								// The level button for the level is set to active
								imageViewLevel[levelPosition].setImageResource(imagePoolLevelActive[levelPosition]);
								imageViewLevel[levelPosition].startAnimation(animation[1]);
								timerRun = -1;
							}
						};
					});
				}
			}, 800, 200);
		}
	}

	@Override
	public void onBackPressed() {
		Navigation.backHome(this);
	}

}
