package com.selvoro.inapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the add-on modules that are not part of this project: a plain screen naming the
 * add-on; back returns.
 */
public class AddOnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setGravity(Gravity.CENTER);
		name.setTextSize(24);
		name.setText(getClass().getName());
		setContentView(name);
	}
}
