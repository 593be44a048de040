/*
 * Runs one level of the quick match game: showStage fills the grid so that one cell matches the
 * target, and the tick runnable steps the timer image once per tick time. onClick checks a tap
 * against the target and moves to the next stage, or after the last one saves the next level
 * through QMHelper; a wrong tap or the last timer frame calls endTry. endTry clears playing, after
 * which taps are ignored and onResume no longer restarts music and timer.
 */
package com.selvoro.inapp.quickmatch;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.marketing.Ad;

import java.util.Random;

/**
 * The quick match game: each stage shows a target shape and a grid of shapes; the player taps
 * the one that matches the target before the timer runs out. The last stage of a level opens
 * the next one.
 */
public class GameActivity extends Activity implements OnClickListener {

    private static final int SHAPES = 8;
    private static final int ROW_SIZE = 4;
    /**
     * A stage times out when timer reaches index 8, the last frame, so it lasts eight ticks: 8 s
     * at level 0.
     */
    private static final int[] timerPool = { R.drawable.timer0, R.drawable.timer1, R.drawable.timer2, R.drawable.timer3,
            R.drawable.timer4, R.drawable.timer5, R.drawable.timer6, R.drawable.timer7, R.drawable.timer8 };

    private QMHelper helper;
    private Ad ad;
    private MediaPlayer music;
    private SoundPool soundPool;
    private int soundCorrect, soundLose, soundWin;
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private int level;
    private int stage;
    private int target;
    private int timer;
    private boolean playing;

    /**
     * Each run steps one frame and posts itself again until the timeout.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timer++;
            ((ImageView) findViewById(R.id.img_timer)).setImageResource(timerPool[timer]);
            if (timer == timerPool.length - 1) {
                endTry(R.string.event_timeout, soundLose);
            } else {
                handler.postDelayed(this, getTickTime());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        helper = new QMHelper(this);
        // 0-based; shown 1-based, so level 0 reads as 1.
        level = QMGlobals.currentLevel;
        ((TextView) findViewById(R.id.txtLevel)).setText(getString(R.string.lbl_level, level + 1));

        // At most three sounds play at once; the ids from load are what play takes.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundCorrect = soundPool.load(this, R.raw.correct, 1);
        soundLose = soundPool.load(this, R.raw.lose, 1);
        soundWin = soundPool.load(this, R.raw.win, 1);
        music = MediaPlayer.create(this, R.raw.qm_music);
        music.setLooping(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ad = new Ad(this, (LinearLayout) findViewById(R.id.lay_qm_ad));
        playing = true;
        // The timer is posted by onResume, which follows onCreate.
        showStage();
    }

    @Override
    public void onStart() {
        super.onStart();
        ad.start(0L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playing) {
            music.start();
            // After a pause the timer keeps its frame and goes on one full tick later.
            handler.postDelayed(tick, getTickTime());
        }
        ad.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
        if (music.isPlaying()) {
            music.pause();
        }
        ad.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        ad.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        music.release();
        soundPool.release();
        ad.destroy(false);
    }

    /**
     * Levels are 0-based: level 0 has 3 stages of 4 shapes, a stage more every second level, a
     * row more every fifth level (up to 4 rows), and a faster timer every level.
     */
    private int getStages() {
        // Levels 0 and 1 give 3 stages, level 4 gives 5.
        return 3 + level / 2;
    }

    private int getRows() {
        // Levels 0-4 give one row, 5-9 two, 10-14 three, 15 and up four.
        return Math.min(1 + level / 5, 4);
    }

    private long getTickTime() {
        // Level 10 ticks every 600 ms; level 19 would give 240, so the 250 ms floor applies.
        return Math.max(250, 1000 - 40 * level);
    }

    /**
     * Shows a new target and a grid in which only one shape matches it.
     */
    private void showStage() {
        ((TextView) findViewById(R.id.txtStage)).setText(getString(R.string.lbl_stage, stage + 1, getStages()));
        target = random.nextInt(SHAPES);
        ((ImageView) findViewById(R.id.img_target)).setImageResource(getShape(target));
        timer = 0;
        ((ImageView) findViewById(R.id.img_timer)).setImageResource(timerPool[timer]);

        // All four row layouts are cleared, but only the first getRows() are refilled, so no cells
        // of an earlier stage remain.
        int[] rows = { R.id.lay_row1, R.id.lay_row2, R.id.lay_row3, R.id.lay_row4 };
        int match = random.nextInt(getRows() * ROW_SIZE);
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = (LinearLayout) findViewById(rows[r]);
            row.removeAllViews();
            // Adding 1 to 7 to target modulo 8 never gives target back: target 6 with nextInt 3
            // gives (6 + 1 + 3) % 8 = 2.
            for (int i = 0; r < getRows() && i < ROW_SIZE; i++) {
                // every shape but the matching one is of another form
                int shape = (r * ROW_SIZE + i == match) ? target : (target + 1 + random.nextInt(SHAPES - 1)) % SHAPES;
                ImageView cell = new ImageView(this);
                cell.setImageResource(getShape(shape));
                // onClick compares this tag with target.
                cell.setTag(shape);
                cell.setOnClickListener(this);
                cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                row.addView(cell);
            }
        }
    }

    private int getShape(int shape) {
        // A missing qm_shape drawable yields id 0.
        return getResources().getIdentifier("qm_shape" + shape, "drawable", getPackageName());
    }

    @Override
    public void onClick(View v) {
        // After endTry grid taps do nothing; only the overlay acts.
        if (!playing) {
            return;
        }
        if ((Integer) v.getTag() != target) {
            endTry(R.string.event_wrongshape, soundLose);
            return;
        }
        soundPool.play(soundCorrect, 1, 1, 1, 0, 1);
        // Removed before the next stage so only that stage's tick is pending.
        handler.removeCallbacks(tick);
        stage++;
        if (stage < getStages()) {
            showStage();
            handler.postDelayed(tick, getTickTime());
        } else {
            // the next level opens, up to the last one
            int next = Math.min(level + 1, QMGlobals.max_levels - 1);
            // Only raised, so replaying an old level keeps the saved maximum; finishing level 19
            // keeps next at 19.
            if (helper.getMaxLevel() < next) {
                helper.setMaxLevel(next);
            }
            endTry(R.string.event_newlevel, soundWin);
        }
    }

    /**
     * Ends the try with its message and sound; the message closes the game.
     */
    private void endTry(int message, int sound) {
        // Cleared first so that onClick and onResume stop acting on the game.
        playing = false;
        handler.removeCallbacks(tick);
        if (music.isPlaying()) {
            music.pause();
        }
        soundPool.play(sound, 1, 1, 1, 0, 1);
        TextView event = (TextView) findViewById(R.id.txt_event);
        event.setText(message);
        findViewById(R.id.lay_qm_event).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_qm_event).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Back to the level selection
     * @param v
     */
    public void backSelect(View v) {
        finish();
    }
}
