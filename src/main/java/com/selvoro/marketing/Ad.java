/*
 * Shows a banner slot that tries ad networks one at a time, in the priority order a server sends,
 * and falls back to a house or placeholder image. The constructor builds the fallback view inside
 * the given parent. start() fetches the list, first from a static file and then, if that reply is
 * empty or asks for an update, from a dynamic script; the choice is kept in a static field shared
 * by all instances. getBanner() starts one network, and that network's listener reports back
 * through processAdAvailability(), which either hides the fallback or moves on to the next entry.
 * Lifecycle calls are forwarded to whichever network objects exist, and destroy() sets a flag that
 * halts further polling and advancing.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.Device;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.ServerComm;

/**
 * DESCRIPTION:
 * Need to call the following methods:
 * 		start()
 * 		resume()
 * 		pause()
 * 		stop()
 * 		destroy()
 */
public class Ad {
	/**
	 * Embedded in the static file name, so a value of 4 selects ad_top_v4.txt.
	 */
	private static final int VERSION = 4;	// version suffix of the static server file
	
	public static final long DELAY_DEFAULT = 0;
	public static final boolean ADNETS_ASYNC = false;
	
	private Activity activity;
	// xml holder for all banner Ads
	private LinearLayout linearLayoutParent;
	// the xml holder 
	private LinearLayout linearLayout;
	// static default banner will display if network is not available or if ads networks fail
	private ImageView imageViewDefaultBanner;
	// settings from the server list
	private int bannerIndex;
	/**
	 * Network class names from the last server reply, in priority order. bannerIndex marks the
	 * entry being tried and is reset to -1 before the first getBanner().
	 */
	private String[] netList;
	/**
	 * Checked by pollServer() and getBanner(), so a server reply or network failure that arrives
	 * after destroy() starts nothing new.
	 */
	private boolean stopBanners;						// will turn to true on destroy
	// hard coded URLs
	private String STATIC_URL;
	private String DYNAMIC_URL;
	/**
	 * Static, so once a static fetch falls through to DYNAMIC_URL, later instances in the same
	 * process go straight to the dynamic script. It is null until the first constructor runs with
	 * ads enabled.
	 */
	private static String serverUrl;
	
	// advertisement networks
	private AdMob adMob;
	private AdX adX;
	private Amazon amazon;
	private Adshandy adshandy;
	private Flurry flurry;

	/**
	 * Names of the supported ad networks as listed by the server.
	 */
	private static class AdNet {
		public static boolean admobLoaded;
		public static boolean adxLoaded;
		public static boolean adshandyLoaded;
		public static boolean amazonLoaded;
		public static boolean flurryLoaded;
		
		/**
		 * Server entries are compared to these names ignoring case, so
		 * "COM.SELVORO.MARKETING.ADMOB" also selects AdMob.
		 */
		public static final String ADMOB = "com.selvoro.marketing.AdMob";
		public static final String ADX = "com.selvoro.marketing.AdX";
		public static final String AMAZON = "com.selvoro.marketing.Amazon";
		public static final String ADSHANDY = "com.selvoro.marketing.Adshandy";
		public static final String FLURRY = "com.selvoro.marketing.Flurry";
	}
	
	/**
	 * HIGH LEVEL DESCRIPTION:
	 * 
	 * Look for a list of Ads on server
	 * Load Ads at specified priority
	 * 
	 * @param activity
	 * @param linearLayoutParent
	 */
	@SuppressWarnings("deprecation")
	public Ad(Activity activity, LinearLayout linearLayoutParent) {
		// With ads disabled no field is set, and start() and resume() are skipped by the same
		// flag; pause(), stop() and destroy() find every network field null.
		if(MyApplication.Ads) {
			this.activity = activity;
			this.linearLayoutParent = linearLayoutParent;
			this.stopBanners = false;
			
			STATIC_URL					= "https://ads.example/android/ad/talking/ad_top_v"+VERSION+".txt";
			DYNAMIC_URL					= "https://ads.example/android/ad/talking/ad_top.pl";
			if(serverUrl == null) serverUrl = STATIC_URL;
			
			// The argument is inverted. With no connection the cached house banner is shown at
			// once; with a connection a hidden placeholder is set up and is revealed only when a
			// network fails.
			linearLayout = setDefaultBanner(linearLayoutParent, !isNetworkAvailable());
		}
	}
	/**
	 * Polls the server for the ad network list; the delay is not used.
	 */
	public void start(long delay) { 
		if(MyApplication.Ads) { 
			pollServer(); 
		}
	}
	public void resume() {
		if(MyApplication.Ads) {
			if(adMob != null) adMob.resume();
			if(adX != null) adX.resume();
			// Connectivity may have changed while paused, so the parent is cleared and the
			// fallback is rebuilt for the current state.
			linearLayout = setDefaultBanner(linearLayoutParent, !isNetworkAvailable());
		}
	}
	public void pause() {
		if(adMob != null) adMob.pause();
		if(adX != null) adX.pause();
	}
	public void stop() {
		if(adshandy != null) adshandy.stop();
		if(adMob != null) adMob.stop();
		if(amazon != null) amazon.stop();
		if(adX != null) adX.stop();
		if(flurry != null) flurry.stop();
	}
	public void destroy(boolean foobar) { 
		// Set before the networks are torn down, so any failure reported from then on does not
		// advance to another network.
		stopBanners = true;
		if(adshandy != null) adshandy.destroy(true);
		if(adMob != null) adMob.destroy();	
		if(adX != null) adX.destroy();	
		if(amazon != null) amazon.destroy();	
	}
	
	
	
	/**
	 * Poll the ad server for the order in which ads should be loaded
	 */
	private void pollServer() {
		if(stopBanners) return;
		ServerComm serverComm = new ServerComm(activity);
		serverComm.setServerUrl(serverUrl);
		serverComm.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
		serverComm.setMethod(ServerComm.Method.METHOD_GET);
		serverComm.setServerCommListener(new ServerComm.OnServerCommListener() {
			
			@Override
			public void onServerAsciiResponse(String serverResponse) {
				if(serverResponse == null) serverResponse = "";
				// Uppercasing makes the marker check ignore case. Only a reply from the static
				// file triggers the fallback, and the switch persists because serverUrl is static.
				// An empty reply from the dynamic script matches neither branch and leaves the
				// slot as it is.
				if(serverUrl.equals(STATIC_URL) && (serverResponse.length() == 0 || serverResponse.toUpperCase().contains("[UPDATE_DATA]"))) {
					// if static data failed, try dynamic...
					serverUrl = DYNAMIC_URL;
					pollServer();
				} else if(serverResponse.length() != 0 || serverResponse.toUpperCase().contains("[UPDATE_DATA]")) {
					// Reset so that getBanner()'s pre-increment lands on entry 0. Only the whole
					// reply is trimmed, so an entry with a space after its comma keeps that space
					// and matches no network name.
					bannerIndex = -1;
					// The reply is a comma-separated list of class names in priority order, for
					// example "com.selvoro.marketing.AdMob,com.selvoro.marketing.Amazon".
					netList 						= serverResponse.trim().split(",");
					getBanner();
				}
			}
			
			@Override
			public void onServerBitmapResponse(Bitmap serverResponse) { }
		});
		serverComm.connect();
	}
	
	private void getBanner() {
		if(stopBanners) return;
		bannerIndex++;
		// Once the index passes the end, nothing further is started and the fallback stays as
		// processAdAvailability() last set it. An entry that matches none of the names below also
		// starts nothing, so no callback arrives and later entries are not tried.
		if(bannerIndex < netList.length) {
			if(netList[bannerIndex].equalsIgnoreCase(AdNet.ADMOB)) {
				runAdmob();
			} else if(netList[bannerIndex].equalsIgnoreCase(AdNet.ADX)) {
				runAdX();
			} else if(netList[bannerIndex].equalsIgnoreCase(AdNet.AMAZON)) {
				runAmazon();
			} else if(netList[bannerIndex].equalsIgnoreCase(AdNet.ADSHANDY)) {
				runAdsHandy();
			} else if(netList[bannerIndex].equalsIgnoreCase(AdNet.FLURRY)) {
				runFlurry();
			}
		}
	}
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // True only when an active network exists and reports itself connected; a null active
	    // network counts as offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Clears the parent and stacks an image and an empty vertical holder in a centered frame. It
	 * then resizes the parent to full width and content height and returns the holder. requestAd
	 * is true when there is no connection.
	 */
	private LinearLayout setDefaultBanner(LinearLayout linearLayoutParent, boolean requestAd) {
		FrameLayout frameLayout 	= new FrameLayout(activity);
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if(linearLayoutParent != null) linearLayoutParent.removeAllViews();					// remove children
		
		// create the xml holder (size fit to content)
		imageViewDefaultBanner = new ImageView(activity);
		imageViewDefaultBanner.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		imageViewDefaultBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		if(requestAd) { // show the cached house banner
			final AdSelect ads = new AdSelect(activity);
			// AdSelect supplies the cached bitmap here and, later, the ad name used in the click
			// URL.
			Bitmap bitmap 					= ads.getCachedAd("bn");
			
			// get screen size from xmls
			DisplayMetrics metrics 			= new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// estimate size of banner
			int height 						= (int) Math.ceil(32*bitmap.getHeight()/60*metrics.density);
			int width 						= (int) Math.ceil(32*bitmap.getWidth()/60*metrics.density);
			// if tablet, full ad size...
			if(Device.isTablet(activity)) {
				// Tablets skip the 32/60 reduction, so the same bitmap becomes 1280 by 200 px.
				height 						= (int) Math.ceil(bitmap.getHeight()*metrics.density);
				width 						= (int) Math.ceil(bitmap.getWidth()*metrics.density);
			}
			
			// Passing false turns off filtering, so the resize uses nearest-neighbour sampling.
			bitmap 							= Bitmap.createScaledBitmap(bitmap, width, height, false);
			imageViewDefaultBanner.setImageBitmap(bitmap);
			// link ad
			imageViewDefaultBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringBuffer urlBuffer = new StringBuffer("https://ads.example/android/ad/banner/house_redirect_banner.pl");
					urlBuffer.append("?"+UserInfos.UserParams(activity).toString());
					urlBuffer.append("&redirect_id="+ads.getAdName());

					// open the redirect link
			        Intent linkIntent 			= new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuffer.toString())); 
			        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // The intent is launched only when some activity can handle it; otherwise the
			        // click does nothing.
			        if(QualityAssurance.isIntentAvailable(activity, linkIntent)) {
						activity.startActivity(linkIntent);
			        }  
				}
			});
		} else {
			imageViewDefaultBanner.setImageResource(R.drawable.ad_banner_default_background);
			// INVISIBLE rather than GONE keeps the placeholder's space. processAdAvailability()
			// makes it visible when a network fails.
			imageViewDefaultBanner.setVisibility(View.INVISIBLE);
		}

		frameLayout.addView(imageViewDefaultBanner);
		
		LinearLayout linearLayout 	= new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Added after the image, so it draws on top of it, centered.
		frameLayout.addView(linearLayout);
		
		// size needs to be updated on the container
		if(linearLayoutParent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)linearLayoutParent.getLayoutParams();
			linearLayoutParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, linearLayoutParams.weight));
		} else if(linearLayoutParent.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)linearLayoutParent.getLayoutParams();
			linearLayoutParent.setLayoutParams((new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, frameParams.gravity)));
		} else if(linearLayoutParent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			linearLayoutParent.setLayoutParams((new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		} else {
			linearLayoutParent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		linearLayoutParent.setBackgroundResource(R.drawable.ad_banner_default_background);
		// Converts 2 dp to pixels, rounded to the nearest: at density 1.5, 3.0 + 0.5 truncates to
		// 3.
		int padding = (int) (2 * activity.getResources().getDisplayMetrics().density + 0.5f);
		linearLayoutParent.setPadding(0, padding, 0, padding);
		// add holder to parent
		linearLayoutParent.addView(frameLayout);
		// The caller stores this in linearLayout, while the networks are given linearLayoutParent
		// itself.
		return linearLayout;
	}
	
	private void runAdmob() {
		// Each run method replaces its field with a fresh instance attached to the parent, and the
		// listener reports back under that network's name. Lifecycle calls reach only the most
		// recently created instance of each network.
		adMob = new AdMob(activity, linearLayoutParent); 
		adMob.setOnAdMobListener(new OnAdListener() { @Override public void isAdAvailable(boolean result) { processAdAvailability(result, AdNet.ADMOB); } });
		adMob.start();
	}
	
	private void runAdX() {
		adX = new AdX(activity, linearLayoutParent); 
		adX.setOnAdXListener(new OnAdListener() { @Override public void isAdAvailable(boolean result) { processAdAvailability(result, AdNet.ADX); } });
		adX.start();
	}
	
	private void runAmazon() {
		amazon = new Amazon(activity, linearLayoutParent); 
		amazon.setOnAmazonListener(new OnAdListener() { @Override public void isAdAvailable(boolean result) { processAdAvailability(result, AdNet.AMAZON); } });
		amazon.start();
	}
	
	private void runFlurry() {
		flurry = new Flurry(activity, linearLayoutParent); 
		flurry.setOnFlurryListener(new OnAdListener() { @Override public void isAdAvailable(boolean result) { processAdAvailability(result, AdNet.FLURRY); } });
		flurry.start();
	}
	
	private void runAdsHandy() {
		adshandy = new Adshandy(activity, linearLayoutParent); 
		adshandy.setOnAdshandyListener(new OnAdListener() { @Override public void isAdAvailable(boolean result) { processAdAvailability(result, AdNet.ADSHANDY); } });
		adshandy.start();
	}
	
	interface OnAdListener { void isAdAvailable(boolean result); }
	/**
	 * Called by each network's listener. Success hides the fallback image; failure reveals it and
	 * advances, so a chain of failures walks the list in server order.
	 */
	private void processAdAvailability(boolean result, String adNet) {
		if(result) {
			imageViewDefaultBanner.setVisibility(View.INVISIBLE);
		} else {
			// network failed: show default banner and try the next one
			imageViewDefaultBanner.setVisibility(View.VISIBLE);
			getBanner();
		}
	}
	
	private static void logMessage(String message) {
		// Multi-line messages are printed line by line with a [BannerAd] prefix, and single-line
		// ones with [AdSelect].
		if(message.indexOf("\n") > -1) {
			String[] messages = message.split("\n");
			for(int i = 0; i < messages.length; i++) System.out.println("[BannerAd] "+messages[i]);
		} else System.out.println("[AdSelect] "+message);
	}
}
