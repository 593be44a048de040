/*
 * Shows the rating layout; either button finishes the screen, and the rate button first opens the
 * store page of this package, with source Rating, when an app handles that link.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selvoro.util.QualityAssurance;
import com.selvoro.util.Store;

/**
 * Asks the user to rate the app: "rate" opens its store page, "later" closes.
 */
public class Rating extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating);
		findViewById(R.id.ButtonRatingRate).setOnClickListener(this);
		findViewById(R.id.ButtonRatingLater).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ButtonRatingRate) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Store.getProductLink(getPackageName(), "Rating")));
			if (QualityAssurance.isIntentAvailable(this, intent)) {
				startActivity(intent);
			}
		}
		// Runs for both buttons, also when no store app is found.
		finish();
	}
}
