/*
 * Shows one tappable food icon per field in a shared holder and tells a listener whether the
 * tapped picture is horse food. All instances read one static shuffled permutation of the twelve
 * image indices, and each field shows the entry at its own position. Positions below foodLimit are
 * "ok" pictures, so a click reports true exactly when that entry is less than six. shuffle must
 * run before setImage or onClick, because the pool starts empty.
 */
package com.selvoro.game.horse;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.talking.sweetlittletalkingprincess.R;

import java.util.ArrayList;
import java.util.Collections;

public class Food implements View.OnClickListener {
	public static final int FOOD_ICONS = 6;
	private static final int[] imagePool = new int[] {
		R.drawable.game_horse_food_ok_1,
		R.drawable.game_horse_food_ok_2,
		R.drawable.game_horse_food_ok_3,
		R.drawable.game_horse_food_ok_4,
		R.drawable.game_horse_food_ok_5,
		R.drawable.game_horse_food_ok_6,
		R.drawable.game_horse_food_nok_1,
		R.drawable.game_horse_food_nok_2,
		R.drawable.game_horse_food_nok_3,
		R.drawable.game_horse_food_nok_4,
		R.drawable.game_horse_food_nok_5,
		R.drawable.game_horse_food_nok_6,		
	};
	/**
	 * 12 / 2 = 6: pool entries 0 to 5 are "ok" images. An entry of 3 reports true, and an entry of
	 * 8 reports false.
	 */
	private static final int foodLimit = imagePool.length/2;
	/**
	 * Shared by every instance; a field reads only its own position, so only the first FOOD_ICONS
	 * of the twelve entries are ever shown.
	 */
	static ArrayList<Integer> randomPool = new ArrayList<Integer>();
	private ImageView imageView;
	private int field = 0;
	private OnFoodListener onFoodListener;

	Food(LinearLayout foodHolder, int field) {
		this.field = field;
		imageView = new ImageView(foodHolder.getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 on each icon splits the holder's space evenly among the icons.
		layoutParams.weight = 1f;
		imageView.setLayoutParams(layoutParams);
		imageView.setAdjustViewBounds(true);
		imageView.setOnClickListener(this);
		foodHolder.addView(imageView);
	}
	
	/**
	 * Appends without clearing, so it must only run on an empty pool, as shuffle ensures; a second
	 * call would double every index.
	 */
	static void setRandomPool() {
		for(int i=0; i<imagePool.length; i++) {
			randomPool.add(i);
		}		
	}
	
	void setImage() {
		// Throws if shuffle has not yet filled the pool.
		imageView.setImageResource(imagePool[randomPool.get(field)]);
	}

	static void shuffle() {
		if(randomPool.size() == 0) {
			setRandomPool();
		}
	    Collections.shuffle(randomPool);
	}

	@Override
	public void onClick(View v) {
		if(onFoodListener != null) {
			// Reads the pool at click time, so the answer matches the image set by the last
			// setImage only if no shuffle ran in between.
			onFoodListener.onFoodClick(randomPool.get(field) < foodLimit);
		}
		
	}
	
	void setOnFoodListener(OnFoodListener onFoodListener) {
		this.onFoodListener = onFoodListener;
	}
	
	interface OnFoodListener {
		void onFoodClick(boolean horseFood);
	}
}
