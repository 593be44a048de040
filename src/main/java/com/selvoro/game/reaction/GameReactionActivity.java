package com.selvoro.game.reaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.game.FrameAnimation;
import com.selvoro.marketing.Ad;
import com.selvoro.talking.Background;
import com.selvoro.talking.Navigation;
import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Allows the user to play the game "Reaction"
 */
public class GameReactionActivity extends Activity {
	/** 
	 * The unique value of the game, which identifies the all level-files of this game (xml)
	 * <p><i><small>
	 * Der eindeutige Wert des Spiels, welcher das Zusammengehören aller Level-Dateien des Spiels darstellt (xml)
	 * </small></i> 
	 */
	private final static String GAME_ID = "game_reaction";
	/** 
	 * The number of usable fields is always 12
	 * <p><i><small>
	 * Die Anzahl der nutzbaren Felder ist immer gleich 12
	 * </small></i> 
	 */
	public final static int FIELDS_SUMMARY = 12;
	/**
	 * Static, so the pool created in the latest onCreate replaces any earlier one; onDestroy
	 * releases whichever pool is current.
	 */
	private static SoundPool soundPool;
	/**
	 * Counts 50 ms ticks of the field loop. Values of 0 and above keep it running. -1 makes the
	 * next tick cancel timer[2] and step to -2, after which every tick is ignored.
	 */
	private static int refreshUnits;
	private LevelPreferences levelPreferences;
	private BitmapFactory.Options bitmapFactoryOptions;
	/**
	 * Index 0 is the untouched background and index i+1 belongs to field i, so the array holds 13
	 * entries for 12 fields.
	 */
	private int[] imagePoolBackground = new int[FIELDS_SUMMARY+1];
	private int soundIdAnimLaunch, soundIdAnimTouchWhite, soundIdAnimTouchBlack;
	private int streamIdAnimLaunch, streamIdAnimTouchWhite, streamIdAnimTouchBlack;
	private TextView[] textView = new TextView[2];
	private TextView textViewCountdown;
	private ImageView[] imageViewField = new ImageView[FIELDS_SUMMARY];
	private ImageView imageViewAnimation;
	private ImageView imageViewTouch;
	private GameField[] gameField = new GameField[FIELDS_SUMMARY];
	private FrameAnimation frameAnimation;
	private Animation animationFadeIn;
	// [1] = Countdown, [2] = Recurring field show event, [3] = Delayed result display
	/** 
	 * 5 - Background reset
	 * <p><i><small>
	 * 5 - Hintergrund zurücksetzen
	 * </small></i> 
	 */
	private Timer[] timer = new Timer[FIELDS_SUMMARY/2];
	/**
	 * One end timer per field, indexed like gameField. touchField cancels the timer of the field
	 * it clears.
	 */
	private Timer[] timerField = new Timer[FIELDS_SUMMARY];
	private final Handler handler = new Handler();
	/**
	 * fieldsActive counts fields lit right now, bright or dark. fieldsShown counts only bright
	 * fields ever lit, and fieldsTouched counts bright fields hit.
	 */
	private int fieldsActive, fieldsShown, fieldsTouched;
	private boolean gameRun, animationRun;
	private Ad ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_reaction_game_reaction);
		// Set the menu
		new Navigation(this, Navigation.GAME_REACTION);
		// Set the textviews
		textView[0] = (TextView) findViewById(R.id.TextViewGameReactionLevel);
		textView[1] = (TextView) findViewById(R.id.TextViewGameReactionScore);
		// Set the playing fields
		for (int i = 0; i < imageViewField.length; i++) {
			imageViewField[i] = (ImageView) findViewById(getResources().getIdentifier("ImageViewGameReactionField"+(i+1), "id", getPackageName()));
		}
		// Set the game elements
		imageViewAnimation = (ImageView) findViewById(R.id.ImageViewGameReactionAnimation);
		imageViewTouch = (ImageView) findViewById(R.id.ImageViewGameReactionTouch);
		textViewCountdown = (TextView) findViewById(R.id.TextViewGameReactionCountdown);
		frameAnimation = new FrameAnimation(this, imageViewAnimation, new String[]{GAME_ID});
		// Sound management
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		soundIdAnimLaunch = soundPool.load(this, R.raw.game_reaction_animation_launch, 1);
		soundIdAnimTouchWhite = soundPool.load(this, R.raw.game_reaction_animation_touch_white, 1);
		soundIdAnimTouchBlack = soundPool.load(this, R.raw.game_reaction_animation_touch_black, 1);
		// Filling imagePoolBackground[] (Background resolution for the touchfield, based on the playing field ID) 
		for (int i = 0; i < imagePoolBackground.length; i++) {
			imagePoolBackground[i] = getResources().getIdentifier(GAME_ID+"_background"+i, "drawable", getPackageName());
		}
		levelPreferences = new LevelPreferences(this, getIntent().getIntExtra(LevelActivity.EXTRA_LEVEL, 1));
		// Set the background and the game elements specific to level
		Background.setResource((ImageView) findViewById(R.id.ImageViewGameReactionBackground), levelPreferences.getBackgroundImage());
		final int imageIdObjectWhite = levelPreferences.getObjectImage(LevelPreferences.OBJECT_WHITE);
		final int imageIdObjectBlack = levelPreferences.getObjectImage(LevelPreferences.OBJECT_BLACK);
		for (int i = 0; i < gameField.length; i++) {
			gameField[i] = new GameField(imageViewField[i], imageIdObjectWhite, imageIdObjectBlack);
		}
		textView[0].setText(String.format(getString(R.string.game_reaction_game_reaction_level), levelPreferences.getLevel()));
		animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.game_reaction_fade_in);
		// OnTouchListener, which resets the background and calls the touchField() method
		for (int i = 0; i < imageViewField.length; i++) {
			final int field = i;
			imageViewField[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (gameRun) {
						switch(event.getAction()) {
						// Touch field
						case MotionEvent.ACTION_DOWN:
							// A new touch cancels any pending reset, so the pressed background is
							// not swapped back while the finger is down.
							if (timer[5] != null) timer[5].cancel();
							touchField(field);
							break;
						// New background picture after a short delay
						case MotionEvent.ACTION_UP:
								// The reset is posted through the handler because TimerTask runs
								// on a background thread and views may only change on the UI
								// thread.
								timer[5] = new Timer();
								timer[5].schedule(new TimerTask() {
									public void run() {
										handler.post(new Runnable() {
											public void run() {
												imageViewTouch.setImageResource(imagePoolBackground[0]);
											}
										});
									};
								}, 200);
							break;
						}
					}
					// Returning true consumes the event even before the game runs, so the field
					// keeps receiving ACTION_UP.
					return true;
				}
			});
		}
		bitmapFactoryOptions = new BitmapFactory.Options();
		// Decoding without density scaling and in RGB_565 keeps each touch background bitmap
		// small. A new one is decoded on every touch.
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		// Set the ad
		new Navigation(this, Navigation.GAME_REACTION);
		ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutGameReactionGameReactionAd));
		// Keep screen active
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Allow the user to control the loudness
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
		// Every resume restarts a full round: the intro animation, cleared fields, zeroed counters
		// and a fresh countdown.
		animationRun = true;
		imageViewAnimation.setVisibility(View.VISIBLE);
		frameAnimation.play(0, FrameAnimation.LOOP);
		gameRun = false;
		for(int i = 0; i < gameField.length; i++) {
			gameField[i].reset();
		}
		fieldsActive = 0;
		fieldsShown = 0;
		fieldsTouched = 0;
		// Starting at the maximum interval means the first tick after the countdown meets the
		// forced-show condition, so a field appears at once.
		refreshUnits = levelPreferences.getObjectsIntervalMax();
		setScore();
		textViewCountdown.setVisibility(View.GONE);
		// Countdown
		timer[1] = new Timer();
		timer[1].schedule(new TimerTask() {
			// Ticks at 500, 1400, 2300 and 3200 ms show 3, 2 and 1, then start the game.
			// Decrementing past 0 to -1 keeps later ticks from calling startGame a second time.
			Integer countdown = 3;
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (countdown == 0) {
							timer[1].cancel();
							textViewCountdown.setVisibility(View.GONE);
							countdown--;
							startGame();
						} else if (countdown > 0) {
							if (countdown == 3) {
								textViewCountdown.setVisibility(View.VISIBLE);
							}
							textViewCountdown.startAnimation(animationFadeIn);
							textViewCountdown.setText(countdown.toString());
							countdown--;
						}
					}
				});
			}
		}, 500, 900);
		ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The animation is stopped only if still running, because the first touch already stopped
		// it.
		if (animationRun) frameAnimation.stop();
		for (Timer timer : timer) {
			if (timer != null) timer.cancel();
		}
		for (Timer timerField : timerField) {
			if (timerField != null) timerField.cancel();
		}
		soundPool.stop(streamIdAnimLaunch);
		soundPool.stop(streamIdAnimTouchWhite);
		soundPool.stop(streamIdAnimTouchBlack);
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
		ad.destroy(false);
	}

	/**
	 * The game is launched
	 * <p><i><small>
	 * Das Spiel wird gestartet
	 * </small></i>
	 */
	private void startGame() {
		gameRun = true;
		// Recurring loop that shows new fields
		timer[2] = new Timer();
		timer[2].schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// The counter goes to -2 after cancelling, so any tick already queued
						// falls through both branches and does nothing.
						if (refreshUnits == -1){
							// Exit the timer if there should be no more field to be touched
							timer[2].cancel();
							refreshUnits--;
						} else if (refreshUnits >= 0) {
							// Setting 0 here restarts the wait, so once a slot frees up the next
							// field comes at least getObjectsIntervalShow ticks later.
							if (fieldsActive >= levelPreferences.getObjectsAtSameTime()) {
								// Do not start anything new if the fields, which have yet to be touched have been displayed
								refreshUnits = 0;
							} else if (fieldsShown >= levelPreferences.getObjectsSummary()) {
								// Exit the timer if all the spots that need to be touched were displayed
								refreshUnits = -1;
							} else if (refreshUnits >= levelPreferences.getObjectsIntervalShow()) {
								Random random = new Random();
								// A field is shown by chance, or at the latest once the maximum interval is reached
								if ((random.nextInt(levelPreferences.getObjectsIntervalRandom()) == 0) || (refreshUnits >= levelPreferences.getObjectsIntervalMax())) {
									setField();
									refreshUnits = 0;
								} else {
									refreshUnits++;
								}
							} else {
								refreshUnits++;	
							}
						}
					}
				});
			}
		}, 0, 50);
	}

	/**
	 * A playing field is randomly selected to be bright or dark, where the probability that it is dark is affected by the level.
	 * <p><i><small>
	 * Ein Spielfeld wird zufällig ausgwählt um hell oder dunkel zu sein, wobei die Wahrscheinlichkeit, dass es dunkel ist von der Levelvorgabe abhängt
	 * </small></i>
	 */
	private void setField() {
		// The caller already checked this limit; checking again keeps the count correct if
		// setField is ever called from elsewhere.
		if (fieldsActive < levelPreferences.getObjectsAtSameTime()) {
			fieldsActive++;
			Random random;
			int field = -1;
			// Up to 99 random picks look for a free field (STATUS_FREE). If all miss, no field is set.
			for (int i = 0; i < 99; i++) {
				random = new Random();
				// The number, which corresponds to the randome field is determined
				field = random.nextInt(gameField.length);
				if (gameField[field].isStatus(GameField.STATUS_FREE)) {
					break;
				}
			}
			if (field == -1 || !gameField[field].isStatus(GameField.STATUS_FREE)) {
				fieldsActive--;
				return;
			}
			// Whether the field is dark, provided that the dark probability is above 0
			if ((levelPreferences.getBlackPossibility() > 0) && (new Random().nextInt(levelPreferences.getBlackPossibility()) == 0)) {
				gameField[field].setStatus(GameField.STATUS_BLACK);
				gameField[field].startAnimation(GameField.ANIMATION_START);
			} else {
				// If the field is not dark, the visible fields are increased
				fieldsShown++;
				gameField[field].setStatus(GameField.STATUS_WHITE);
				gameField[field].startAnimation(GameField.ANIMATION_START);
			}
			// Set the timer that ends the field: a bright field not touched in time loses the level, a dark one is removed
			timerField[field] = new Timer();
			final int fieldFinal = field;
			timerField[field].schedule(new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// STATUS_WHITE at timeout means a bright field was missed and the level is
							// lost. STATUS_BLACK means a dark field expired unharmed, and its slot is
							// freed.
							switch (gameField[fieldFinal].getStatus()) {
							case GameField.STATUS_WHITE:
								gameField[fieldFinal].startAnimation(GameField.ANIMATION_ERROR);
								streamIdAnimTouchBlack = soundPool.play(soundIdAnimTouchBlack, 1, 1, 1, 0, 1);
								levelCompleted(false);
								break;
							case GameField.STATUS_BLACK:
								gameField[fieldFinal].setStatus(GameField.STATUS_FREE);
								timerField[fieldFinal].cancel();
								fieldsActive--;
								break;
							}
						};
					});
				}
			}, levelPreferences.getObjectsTimeCancel());
			streamIdAnimLaunch = soundPool.play(soundIdAnimLaunch, 1, 1, 1, 0, 1);
		}
	}

	/**
	 * Execute the key events.
	 * @param field
	 * The field that was touched has to be one of the FIELDS_SUMMARY fields
	 * <p><i><small>
	 * Das Bedienereignis ausführen.
	 * @param field
	 * Das berührte Feld muss ein gültiges Spielfeld sein (Spielfeld1..12)
	 * </small></i>
	 */
	private void touchField(int field) {
		// If the animation is still running, it is exited and the animation field is removed
		if (animationRun) {
			animationRun = false;
			imageViewAnimation.setVisibility(View.GONE);
			frameAnimation.stop();
		}
		// Set the pressed button background
		System.gc();
		// System.gc runs just before this decode to free memory held by earlier bitmaps. The
		// offset of 1 skips the neutral background at index 0.
		imageViewTouch.setImageBitmap(BitmapFactory.decodeResource(getResources(), imagePoolBackground[(field+1)], bitmapFactoryOptions));
		// Sound if the pressed button is activated
		if (gameField[field].isStatus(GameField.STATUS_WHITE)) {
			streamIdAnimTouchWhite = soundPool.play(soundIdAnimTouchWhite, 1, 1, 1, 0, 1);
			// The sought field has been touched
			gameField[field].setStatus(GameField.STATUS_FREE);
			// Cancelling stops the timeout, which would otherwise read STATUS_FREE and do nothing. It
			// also releases that Timer's thread.
			timerField[field].cancel();
			// Add fields touched and set and output score
			fieldsTouched++;
			setScore();
			// The win condition counts touched fields, not shown ones. fieldsActive is left
			// unchanged on a win, since the round is over.
			if (fieldsTouched >= levelPreferences.getObjectsSummary()) {
				levelCompleted(true);
			} else {
				// The quantity of visible field-elements was reduced, but there are more that have to be touched!
				fieldsActive--;
			}
		} else {
			// The wrong field was touched
			streamIdAnimTouchBlack = soundPool.play(soundIdAnimTouchBlack, 1, 1, 1, 0, 1);
			gameField[field].startAnimation(GameField.ANIMATION_ERROR);
			levelCompleted(false);
		}
	}

	/**
	 * The level ends with a win or a loss
	 * @param win
	 * Boolean: true = win; false = loss
	 * <p><i><small>
	 * Das Level wird mit Sieg oder Niederlage beendet
	 * @param win
	 * Boolean: true = Gewonnen; false = Verloren
	 * </small></i>
	 */
	private void levelCompleted(final boolean win) {
		gameRun = false;
		// In the main thread, exit timer[2], therefore, timer[2] is not canceled
		refreshUnits  = -1;
		// Cancel timerField (that can still be running)
		for (Timer timerField : timerField) {
			if (timerField != null) timerField.cancel();
		}
		// Alert dialog
		timer[3] = new Timer();
		// The 500 ms delay lets the touch or miss animation and sound play before the dialog
		// covers them.
		timer[3].schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameReactionActivity.this);
						if (win) {
							alertDialog.setTitle(R.string.game_reaction_game_reaction_alertdialog_level_cleared_title);
							alertDialog.setMessage(String.format(getString(R.string.game_reaction_game_reaction_alertdialog_level_cleared_text), levelPreferences.getLevel()));
						} else {
							alertDialog.setTitle(R.string.game_reaction_game_reaction_alertdialog_level_missed_title);
							alertDialog.setMessage(String.format(getString(R.string.game_reaction_game_reaction_alertdialog_level_missed_text), levelPreferences.getLevel()));
						}
						alertDialog.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						// Both the OK button and the back key cancel the dialog, so this is the
						// single exit path. On a loss the level extra is left out and
						// LevelActivity falls back to level 1.
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Intent intent = new Intent(GameReactionActivity.this, LevelActivity.class);
								// nextLevel is only asked for on a win; the result goes to
								// LevelActivity.onActivityResult.
								if (win) intent.putExtra(LevelActivity.EXTRA_LEVEL, levelPreferences.nextLevel());
								setResult(RESULT_OK, intent);
								finish();
							}
						});
						alertDialog.create().show();
					}
				});
			}
		}, 500);
	}

	/**
	 * Set and output score (fields touched/ fields)
	 * <p><i><small>
	 * Spielstand (berührte Felder/Felder) setzen und ausgeben
	 * </small></i>
	 */
	private void setScore() {
		// Shown as touched/required, for example "3/10".
		textView[1].setText(new StringBuilder().append(fieldsTouched).append("/").append(levelPreferences.getObjectsSummary()).toString());
	}

}
