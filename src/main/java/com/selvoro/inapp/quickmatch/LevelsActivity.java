/*
 * Shows a level-selection screen built as a grid of numbered tiles, four per row, from the highest
 * unlocked level index that QMHelper returns. On each resume it rebuilds the grid, styling each
 * tile as cleared, current or locked, and scrolls toward the current level's row. Tapping an
 * unlocked tile stores its index in QMGlobals.currentLevel and starts VideoAd with GameActivity's
 * class name as an extra. The Ad banner is created in onCreate and then driven through every later
 * lifecycle callback.
 */
package com.selvoro.inapp.quickmatch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;

/**
 * This Activity handles the level selection.
 * 
 */

public class LevelsActivity extends Activity {
    
    private QMHelper helper;
    private Ad ad;
    private static final int ROW_SIZE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levels);
		
		// Level Selection
		QMGlobals.init(this);		
		helper = new QMHelper(this);
		// Adopts the stored max level only when it is a valid index from 0 to max_levels-1; a
		// larger stored value leaves currentLevel as it was.
		if (helper.getMaxLevel() <= QMGlobals.max_levels-1)
			QMGlobals.currentLevel = helper.getMaxLevel();
        
        ad = new Ad(this, (LinearLayout)findViewById(R.id.lay_levels_ad));
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	ad.start(0L);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	displayLevels();
    	ad.resume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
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
    	ad.destroy(false);
    }
    
    /**
     * Called by an item in the level selection.
     * If the level is available, start the game.
     * @param v
     */
	public void levelSelect(View v) {		
		// Tags hold 1-based labels, so tag "5" becomes index 4.
		int level = Integer.parseInt(v.getTag().toString()) - 1;
		int maxLevel = helper.getMaxLevel();
		// Any index up to and including the max level is playable; taps on locked tiles do
		// nothing.
		if (level <= maxLevel) {
			QMGlobals.currentLevel = level;
			showInterstitial(GameActivity.class);
		}			
	}
	
	/**
	 * Back to main menu
	 * @param v
	 */
	public void backSelect(View v) {
		finish();
	}
	
	/**
	 * Shows an interstitial
	 */
	private void showInterstitial(Class<?> target) {
		// VideoAd is launched instead of the target, and the target travels only as its class name
		// in the "ExtraActivityTarget" extra.
		Intent intent = new Intent(this, VideoAd.class);
        intent.putExtra("ExtraActivityTarget", target.getName());									
        startActivity(intent);
	}
	
	/**
	 * Displays the levels as matrix
	 */
	private void displayLevels() {
		final int level = helper.getMaxLevel();		
		LinearLayout container = (LinearLayout)findViewById(R.id.lay_levels_container);
		// Clearing first keeps repeated onResume calls from stacking duplicate grids.
		container.removeAllViews();
		
		LinearLayout row = null;		
		for (int i = 0; i < QMGlobals.max_levels; i++) {
			// True for i = 0, 4, 8 and so on, so every fourth tile opens a new row that splits its
			// width into four equal tile weights.
			if ((i+1)%ROW_SIZE == 1) {
		        row = new LinearLayout(this);
		        row.setWeightSum(ROW_SIZE);
		    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		    			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    	params.weight = 1.5f;
		    	row.setLayoutParams(params);			
			}
			
			TextView bLevel = new TextView(this);
			bLevel.setTag(String.valueOf(i+1));
            // The tile whose index equals the max level is the current one; lower indexes are
            // cleared.
            if (i == level) {
        	    bLevel.setBackgroundResource(R.drawable.level_active);    	    	
        	    bLevel.setTextColor(Color.RED);
        	    bLevel.setText(String.valueOf(i+1));
            }
            else if (i < level) {
        	    bLevel.setBackgroundResource(R.drawable.level_clear);
        	    bLevel.setTextColor(Color.BLACK);
        	    bLevel.setText(String.valueOf(i+1));
            }
            else {
        	    // Locked tiles get no number text.
        	    bLevel.setBackgroundResource(R.drawable.level_locked);
        	    bLevel.setTextColor(Color.YELLOW);
            } 
 		    bLevel.setGravity(Gravity.CENTER);
		    // Indexes 0 to 8 carry one-digit labels 1 to 9, and two-digit labels get smaller text.
		    bLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i < 9 ? 70 : 60);
		    bLevel.setTypeface(Typeface.DEFAULT_BOLD);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		    		LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    params.setMargins(15, 15, 15, 15);
		    params.weight = 1f;
		    bLevel.setLayoutParams(params);
			// Each tile passes itself to levelSelect, so its tag identifies the level.
			bLevel.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					levelSelect(v);
				}
			});
			row.addView(bLevel);

			// The row is attached only once its fourth tile is added, at i = 3, 7 and so on.
			if ((i + 1) % ROW_SIZE == 0) {
				container.addView(row);
				row = null;
			}
		}
		
		final ScrollView scroll = (ScrollView)findViewById(R.id.lay_scroll);
		// Scrolls once the rows are laid out, when the bottom edge is known
		scroll.post(new Runnable() {
			@Override
			public void run() {
				// The divisions run as integers before the float cast: with 20 levels and max
				// level 10, 10/4 = 2 and 20/4 = 5, giving 0.4 of the scroll view's bottom.
				int y = (int)(((float)(level / ROW_SIZE) / (QMGlobals.max_levels / ROW_SIZE)) * scroll.getBottom());
				scroll.scrollTo(0, y);
			}
		});
	}
    
}
