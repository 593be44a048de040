package com.selvoro.inapp.quickmatch;

import android.app.Activity;
import android.os.Bundle;

/**
 * The quick match game.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
	}
}
