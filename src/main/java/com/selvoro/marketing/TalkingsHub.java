/*
 * Fills a given vertical layout with rows of image buttons, five per row, built from a fixed list
 * of drawable-name and activity-class pairs. Each button's drawable is looked up by name at run
 * time. A click starts VideoAd with the target activity's class name as an extra.
 */
package com.selvoro.marketing;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TalkingsHub {

	/**
	 * Each entry holds the drawable resource name at [0] and the fully qualified activity class at
	 * [1].
	 */
	private ArrayList<String[]> items = null;
	private static final int ITEMS_PER_LINE = 5;

	public TalkingsHub(final Context context, LinearLayout linearLayout) {
		items = new ArrayList<String[]>();
		// android resource, activity
		items.add(new String[] { "add_on_reaction",		"com.selvoro.game.reaction.LevelActivity" });
		items.add(new String[] { "add_on_ape",			"com.selvoro.inapp.ape.LevelActivity" });
		items.add(new String[] { "add_on_1to60",		"com.selvoro.inapp.a1to60.StartActivity" });
		items.add(new String[] { "add_on_funnysounds",	"com.selvoro.inapp.funnysounds.FunnySoundsActivity" });
		items.add(new String[] { "add_on_house",		"com.selvoro.inapp.house.HouseActivity" });
		items.add(new String[] { "add_on_kidspaint",	"com.selvoro.inapp.kidspaint.KidsPaintActivity" });
		items.add(new String[] { "add_on_memory",		"com.selvoro.inapp.memory.StartActivity" });
		items.add(new String[] { "add_on_slidingpuzzle","com.selvoro.inapp.slidingpuzzle.CategoryActivity" });
		items.add(new String[] { "add_on_matchsimilar",	"com.selvoro.inapp.matchsimilar.CategoryActivity" });
		items.add(new String[] { "add_on_duelreaction",	"com.selvoro.inapp.duelreaction.CategoryActivity" });

		// now we add buttons to the layout which refer to the just defined menu items
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // Each button gets a weight of 1/5, that is 0.2, so five share a row's width equally.
	    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT,(float)1.0/ITEMS_PER_LINE);

	    LinearLayout ll = null;
        for (int i = 0; i < items.size(); i++) {
        	// A new row starts at every fifth index, and the previous row is added first. With ten
        	// items, i=0 starts row one, and i=5 adds it and starts row two.
        	if ((i % ITEMS_PER_LINE) == 0) {
    	        if (ll != null) {
    	        	linearLayout.addView(ll);
    	        }
    	        ll = new LinearLayout(context);
    	        ll.setLayoutParams(lp);
        	}
        	final String[] data = items.get(i);
	        ImageView button = new ImageView(context);
	        // getIdentifier looks the drawable up by name in this app's package. It returns 0 when
	        // the name is not found.
	        int drawable = context.getResources().getIdentifier(data[0],"drawable",context.getPackageName());
	        button.setImageResource(drawable);
	        button.setAdjustViewBounds(true);
	        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        button.setLayoutParams(buttonLayoutParams);
	        
	        
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent();
						intent.setClass(context,VideoAd.class);
						// The class name is passed under "ExtraActivityTarget" for VideoAd to use.
						intent.putExtra("ExtraActivityTarget", data[1]);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        });
	        ll.addView(button);
        }
        // The last row is added after the loop, because the loop adds a row only when the next one
        // starts.
        linearLayout.addView(ll);
	}

}
