/*
 * Shows one BrightRoll video ad and then hands control back through VideoAd.checkout. onCreate
 * builds and fetches the ad, and onStart arms a timer; whichever comes first decides the path.
 * adFetched cancels the timer and plays the video, while a timeout, a failed fetch, a dismissal or
 * a late back press all end in nextActivity. The checkout flag makes sure that final report
 * happens once, however many of those paths fire.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.RTB;
import com.selvoro.settings.AdCode;
import com.selvoro.settings.MyApplication;
import com.selvoro.settings.User;
import com.selvoro.util.Device;
import com.selvoro.util.Store;

import java.util.Timer;
import java.util.TimerTask;

public class BrightRollOld extends Activity implements AdDelegate {
	private final static boolean TEST = false;
	/**
	 * Milliseconds the fetch may take before the activity gives up and moves on; armed in onStart
	 * and cancelled in adFetched or onStop.
	 */
	private final static long TIMEOUT = 5000;
	/**
	 * Milliseconds after the video starts during which the back button is ignored.
	 */
	private final static long TIME_BACK_BUTTON_LOCKED = 5000;
	/**
	 * Audience category lists, each in app, section and page variants, matching the three RTB
	 * targeting setters used in startAd.
	 */
	public static final String[] ENTERTAINMENT_APPCATEGORIES = { "Arts & Entertainment", "Movies", "Music", "Celebrity Fan/Gossip" };
	public static final String[] ENTERTAINMENT_SECTIONCATEGORIES = { "Pets", "Style & Fashion" };
	public static final String[] ENTERTAINMENT_PAGECATEGORIES = { "Cats", "Birds", "Dogs", "Beauty" };
	public static final String[] MAN_APPCATEGORIES = { "Arts & Entertainment", "Health & Fitness", "Hobbies & Interests", "Society", "Sports", "Men's Health", "Movies" };
	public static final String[] MAN_SECTIONCATEGORIES = { "Society", "Style & Fashion", "Automotive", "Business", "Careers", "Video & Computer Games", "Card Games", "Roleplaying Games" };
	public static final String[] MAN_PAGECATEGORIES = { "Dogs", "Automotive", "Business", "Careers", "Video & Computer Games", "Card Games", "Roleplaying Games" };
	public static final String[] WOMAN_APPCATEGORIES = { "Arts & Entertainment", "Style & Fashion", "Travel", "Health & Fitness", "Movies" };
	public static final String[] WOMAN_SECTIONCATEGORIES = { "Pets", "Style & Fashion", "Women's Health", "Weight Loss" };
	public static final String[] WOMAN_PAGECATEGORIES = { "Cats", "Birds", "Dogs", "Beauty", "Jewelry", "Fashion", "Clothing", "Beauty", "Accessories", "Food & Drink", "Careers" };
	public static final String[] KIDS_APPCATEGORIES = { "Arts & Entertainment", "Education", "Family & Parenting", "Pets", "Style & Fashion", "Babies & Toddlers", "Daycare/Pre School",
			"Family Internet", "Parenting - K-6 Kids", "Parenting Teens", "Special Needs Kids", "Science" };
	public static final String[] KIDS_SECTIONCATEGORIES = { "Arts & Entertainment", "Education", "Family & Parenting", "Pets", "Style & Fashion", "Babies & Toddlers", "Daycare/Pre School",
			"Family Internet", "Parenting - K-6 Kids", "Parenting Teens", "Special Needs Kids", "Science" };
	public static final String[] KIDS_PAGECATEGORIES = { "Arts & Entertainment", "Education", "Family & Parenting", "Pets", "Style & Fashion", "Babies & Toddlers", "Daycare/Pre School",
			"Family Internet", "Parenting - K-6 Kids", "Parenting Teens", "Special Needs Kids", "Science" };
	/**
	 * Reported to VideoAd.checkout; becomes true only when adFetched actually shows the ad.
	 */
	private boolean videoPlayed = false;
	private com.brightroll.androidsdk.Ad ad;
	private final Handler handler = new Handler();
	/**
	 * Null whenever no timeout is armed; stopTimeout cancels it and resets it to null.
	 */
	private Timer timer;
	/**
	 * Stays 0 until the ad is shown, so onBackPressed treats 0 as "not started yet".
	 */
	private long videoStarted;
	/**
	 * Guards nextActivity, because a timeout, a dismissal and a back press can each reach it for
	 * the same ad.
	 */
	private boolean checkout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoad);
		// Fetching starts here, before onStart arms the timeout, so the timeout covers the whole
		// fetch.
		startAd();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startTimeout();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeout();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Passes the activity to RTB.init; it is static so it can be called without an instance of
	 * this activity.
	 */
	static void init(Activity context) {
		RTB.init(context);
	}

	private void startAd() {
		// Tablets and phones use separate placement ids.
		final int ADCODE = (Device.isTablet(this)) ? AdCode.BRIGHTROLL_TABLET : AdCode.BRIGHTROLL;

		ad = new com.brightroll.androidsdk.Ad();
		ad.setDelegate(this);
		ad.setSitePlacementId(ADCODE);

		final RTB rtb = ad.getRTB();
		// If you have an application in the Android market put the address here. If
		// you don't, you could put in the address of your website, or the name of the
		// application that the ads are being shown on.
		rtb.setAppUrl(Store.getProductLink(getPackageName(), getClass().getSimpleName()));
		rtb.setAppName(getTitle().toString());
		// Set if your application has a privacy policy. If you set this to "true"
		// then your app needs a privacy policy.
		rtb.setHasPrivacyPolicy(false);
		// Please set "true" if this ad is shown on a paid application. Otherwise, set
		// it to "false" if the application is free.
		if (MyApplication.type == MyApplication.Type.PREMIUM) {
			rtb.setPaid(true);
		} else {
			rtb.setPaid(false);
		}
		/**
		 * Set targeting params
		 */
		rtb.setAppCategories(AdCode.BRIGHTROLL_APPCATEGORIES);
		rtb.setSectionCategories(AdCode.BRIGHTROLL_SECTIONCATEGORIES);
		rtb.setPageCategories(AdCode.BRIGHTROLL_PAGECATEGORIES);
		// The value is sent as a string, e.g. AGE 12 gives "15" and AGE 30 gives "30".
		rtb.setUserAge(String.valueOf((User.AGE >= 15 ? User.AGE : 15))); // Ages below 15 are sent as 15
		rtb.setUserGender(User.GENDER);

		// Asynchronous: the result arrives later through adFetched or adFetchFailed.
		ad.fetch();
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it posts to the handler, which was created
	 * with the activity on the main thread, and nextActivity then runs on the UI thread.
	 */
	private void startTimeout() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						nextActivity();
					}
				});
			}
		}, TIMEOUT);
	}

	/**
	 * Does nothing when no timer is armed, so each exit path can call it without checking.
	 */
	private void stopTimeout() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Every exit path ends here; the timer is stopped first so a pending timeout cannot fire after
	 * checkout.
	 */
	private void nextActivity() {
		stopTimeout();
		// Processing quitting the ad
		if (!checkout) {
			checkout = true;
			VideoAd.checkout(this, videoPlayed);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing before the ad is shown or during the lock period, e.g. with a start at
		// 10000 ms, a press at 14000 is ignored and one at 15001 proceeds. Before the ad shows,
		// only the timeout or an SDK callback can leave.
		if (videoStarted > 0 && System.currentTimeMillis() > videoStarted + TIME_BACK_BUTTON_LOCKED) {
			nextActivity();
		}
	}

	@Override
	public void adDismissed(com.brightroll.androidsdk.Ad ad) {
		nextActivity();
	}

	@Override
	public void adFetchFailed(com.brightroll.androidsdk.Ad ad) {
		nextActivity();
	}

	@Override
	public void adFetched(com.brightroll.androidsdk.Ad ad) {
		// A fetch that completes while the activity is already finishing is not shown.
		if (!isFinishing()) {
			// Cancels the timeout so it cannot cut off the video that is about to play.
			stopTimeout();

			ad.show();
			videoPlayed = true;
			videoStarted = System.currentTimeMillis();
		}
	}

	@Override
	public Activity getAdActivity() {
		return this;
	}

	/**
	 * The remaining AdDelegate callbacks have no behaviour here.
	 */
	@Override
	public void adDidClick() {
	}

	@Override
	public void adDidImpression() {
	}

	@Override
	public void adDidFirstQuartile() {
	}

	@Override
	public void adDidMidpoint() {
	}

	@Override
	public void adDidThirdQuartile() {
	}

	@Override
	public void adDidCompletion() {
	}

}
