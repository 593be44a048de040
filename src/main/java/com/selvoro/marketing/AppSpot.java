/*
 * Shows one rotating promotional app icon in a given ImageView and opens a server-chosen link when
 * it is tapped. start fetches a weighted id list from the server into the static apkList, which
 * every instance then shares; the static listDownloadInProgress lets one instance download while
 * the others retry every 5 seconds. getAppSpot picks an id, takes its icon from the AdSelect
 * cache, the app's files directory or the network, and finishDownload shows it and schedules the
 * next pick. Timers fire on background threads and post back to the UI thread, and stop cancels
 * them.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.QualityAssurance;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Is its own click listener: finishDownload attaches it to the ImageView only when an icon was
 * shown.
 */
public class AppSpot implements View.OnClickListener {
	public final static long DELAY_DEFAULT = 500;
	public final static long DELAY_NONE = 0;
	/**
	 * Not final: getSelectedAPK overwrites it for every instance with the list's leading value in
	 * seconds times 1000, and it keeps its last value when that field is not a number.
	 */
	public static long DELAY_REFRESH = 30000; // 900000 = 15minutes, 1800000 = 30 minutes
	public final static int VERSION = 2;
	
	/**
	 * Process-wide and set before the download is scheduled, so instances calling start while it
	 * is true reschedule themselves every 5 seconds instead of sending a second request.
	 */
	public static boolean listDownloadInProgress = false;
	/**
	 * Raw server response: a refresh interval in seconds, then comma-separated icon ids. It is
	 * null until a download succeeds; after that start goes straight to getAppSpot.
	 */
	public static String apkList = null;
	
	private long delay;
	
	private final static String URL_APKLIST = "https://android.adserver.example/android/ad/appspot/appspot_list.pl";
	private final static String URL_IMAGE = "https://android.adserver.example/android/ad/appspot/APKNAME.png";
	private final static String URL_REDIRECT = "https://android.adserver.example/android/ad/appspot/redirect.pl";
	
	private String callby;
	
	private ImageView imageView;
	private Activity activity;
	private AdSelect ads;
	
	private DownloadApkList downloadApkList;
	private DownloadFileAsync downloadFileAsync;
	private boolean animateSpot;
	
	private String userAgent = "";
	private String redirectId = "";
	
	private Bitmap bitmap;
	private String urlImage;
	
	private Timer timer;
	private Timer refreshTimer;
	/**
	 * An absolute time in milliseconds, not a duration: getAppSpot ignores calls before it, and 0
	 * lets the next call through.
	 */
	private long refreshDelay;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread creating
     * this object; the timer callbacks in start rely on that being the UI thread.
     */
    private Handler handler = new Handler();

	public AppSpot(Activity activity, ImageView imageView, String callby) {
		init(activity, imageView, callby, false);
	}

	public AppSpot(Activity activity, ImageView imageView, String callby, boolean animation) {
		init(activity, imageView, callby, animation);
	}
	
	private void init(Activity activity, ImageView imageView, String callby, boolean animation) {
		this.activity = activity;
		this.imageView = imageView;
		this.callby = callby;
		this.animateSpot = animation;

		ads = new AdSelect(activity);
		
		// Every request below sends this WebView's user agent, so the server sees the device
		// browser's string; creating a WebView also needs the UI thread.
		WebView webView = new WebView(activity);
		WebSettings settings = webView.getSettings();
		userAgent = settings.getUserAgentString();
	}

	public void start(final long delay) {
		logMessage("AppSpot", "Start");
		logMessage("AppSpot", "listDownloadInProgress: " + listDownloadInProgress);
		logMessage("AppSpot", "apkList == null: " + String.valueOf(apkList == null));
		
		// With ads switched off globally the view is only hidden and no timer or download starts.
		if (MyApplication.Ads) {
			if (apkList == null) {
				// Replaces a pending download or retry from an earlier call, so each instance has
				// at most one such timer.
				if (timer != null) {
					timer.cancel();
				};
				timer = new Timer();
				// Only the instance that flips this flag performs the download; it is cleared in
				// DownloadApkList.onPostExecute when the download ends.
				if (!listDownloadInProgress) {
					listDownloadInProgress = true;
			    	
			        timer.schedule(new TimerTask() {
			    		public void run() {
			    			// The TimerTask runs on the timer's thread; posting moves creation and
			    			// execution of the AsyncTask onto the handler's thread.
			    			handler.post(new Runnable() {
			    				public void run() {
			    			        downloadApkList = new DownloadApkList();
			    			        // The second element is a query-style string that
			    			        // DownloadApkList splits into form fields; VERSION goes along
			    			        // as the version field.
			    			        downloadApkList.execute(new String[] {URL_APKLIST, "call_by=" + callby + "&" + UserInfos.UserParams(activity).toString() + "&own_apps=" + UserInfos.getOwnAppsInstalled(activity) + "&version=" + VERSION});
			    				}
			    			});
			    		}
			    	}, delay);
				} else {
			        // Another instance holds the download, so this one checks again in 5 seconds
			        // with the same delay; if apkList is set by then, start falls through to
			        // getAppSpot.
			        timer.schedule(new TimerTask() {
			    		public void run() {
			    			handler.post(new Runnable() {
			    				public void run() {
			    					start(delay);
			    				}
			    			});
			    		}
			    	}, 5 * 1000);
				};
			} else {
				getAppSpot();
			};
		} else {
			imageView.setVisibility(View.INVISIBLE);
		};
	};
	
	/**
	 * Disk step of the icon lookup: a file named after redirectId under files/appspots is decoded
	 * and shown without network access, and only its absence hands the request to
	 * DownloadFileAsync, whose result reaches finishDownload on the UI thread.
	 */
	private void getIcon(String urlString) {
		File dir = new File(activity.getFilesDir() + "/appspots");
		if (!dir.exists()) {
			// mkdir is enough because getFilesDir returns an existing directory.
			dir.mkdir();
		};
		
		try {
			InputStream inputStream = new FileInputStream(new File(activity.getFilesDir() + "/appspots/" + redirectId + ".png"));
			// decodeStream returns null for unreadable data, which finishDownload handles as the
			// placeholder case.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			finishDownload(bitmap);
			inputStream.close();
		} catch (FileNotFoundException e) {
			downloadFileAsync = new DownloadFileAsync();
			downloadFileAsync.execute(new String[] {urlString, "call_by=" + callby + "&" + UserInfos.UserParams(activity).toString() + "&own_apps=" + UserInfos.getOwnAppsInstalled(activity) });
		} catch (IOException e) {
			e.printStackTrace();
		};
	};
	
	/**
	 * Writes the icon to disk only once per redirectId; an existing file is never overwritten, so
	 * a changed server image is not picked up until the file is removed. A missing icon writes
	 * nothing, so it is downloaded again next time.
	 */
	private void setIcon(Bitmap bitmap) {
		File file = new File(activity.getFilesDir() + "/appspots/" + redirectId + ".png");
		if (bitmap != null && !file.exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					};
				} catch (IOException e) {
					e.printStackTrace();
				};
			};
		};
	};
	
	/**
	 * Cancels the pending list download or retry, any running icon download and the refresh timer
	 * started in finishDownload; the next start picks a spot at once.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		};
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		};
		refreshDelay = 0;
		if (downloadFileAsync != null) {
			if (downloadFileAsync.getStatus() == AsyncTask.Status.RUNNING) {
				downloadFileAsync.cancel(true);
			};
		};
	};
	
	private void finishDownload(Bitmap bitmap) {
		if (bitmap != null) {
			// Marks the bitmap as 160 dpi, so the view scales it by screen density like a
			// medium-density resource.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			imageView.setImageBitmap(bitmap);
			// Stores the icon in the "as" cache as redirectId.png, the name getAppSpot asks
			// getNamedCachedAd for on later picks.
			ads.addAdToCache(bitmap, redirectId + ".png", "as");
			if (animateSpot) {
				// Grows from nothing to full size around a pivot given in pixels at the bitmap
				// centre, e.g. (48, 48) for a 96×96 icon; fill-after holds the last frame until
				// the listener clears the animation.
				ScaleAnimation ani = new ScaleAnimation(0, 1, 0, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				ani.setDuration(750);
				ani.setFillAfter(true);
			    ani.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						imageView.clearAnimation();
					};
					public void onAnimationRepeat(Animation animation) {};
					public void onAnimationStart(Animation animation) {};
				});
			    imageView.startAnimation(ani);
			} else {
				imageView.setImageBitmap(bitmap);
			};
			imageView.setOnClickListener(this);
		} else {
			// A null bitmap, from a failed download or decode, shows the all_clear drawable and
			// detaches the listener, so taps do nothing until a later pick succeeds.
			imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.all_clear));
			imageView.setOnClickListener(null);
		};
		
		// setIcon skips null bitmaps and files that already exist, so icons read from disk are not
		// written again.
		setIcon(bitmap);
		
		// The next pick is due after the interval the list may just have changed
		refreshDelay = System.currentTimeMillis() + DELAY_REFRESH;
		refreshTimer = new Timer();

        // The task runs on the timer's thread, so runOnUiThread moves getAppSpot back to where the
        // view may be touched.
        refreshTimer.schedule(new TimerTask() {
        	public void run() {
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
        				getAppSpot();
        			};
        		});
        	};
        }, DELAY_REFRESH);
	};
	
	/**
	 * With a connection, DownloadDirectURL posts the id and user fields and opens the URL the
	 * server returns; without one, the same fields go into a query string handed straight to a
	 * view intent.
	 */
	public void onClick(View v) {
		String encoded = "";
		try {
			// Percent-encoding keeps characters such as & or = in the id from splitting it into
			// extra fields.
			encoded = URLEncoder.encode(redirectId + ".jpg", Charset.defaultCharset().name());
		} catch (UnsupportedEncodingException e1) {
		};
		
		if (isNetworkAvailable()) {
			// The trailing timestamp has no '=', so the POST field parser drops it; pl=y is sent
			// only on this path.
			new DownloadDirectURL().execute(new String[] {URL_REDIRECT, "redirect_id=" + encoded + "&call_by=" + callby + "&pl=y&" + UserInfos.UserParams(activity) + "&" + System.currentTimeMillis()});
		} else {
			StringBuffer urlString = new StringBuffer(URL_REDIRECT);
			//-- Add parameters --------------------------------------------
			urlString.append("?redirect_id=" + encoded + "&call_by=");
			urlString.append(callby + "&" + UserInfos.UserParams(activity));
			urlString.append("&" + System.currentTimeMillis());
			//-- Start new Activity (show Browser) -------------------------
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.toString().trim()));
			activity.startActivity(intent);
		};
	};

	/**
	 * False when there is no active network at all (a null NetworkInfo) or it is not yet
	 * connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	};
	
	/**
	 * Runs at most once per DELAY_REFRESH: calls arriving before refreshDelay do nothing and keep
	 * the pending refresh. Otherwise that refresh is cancelled first so only one timer is ever
	 * outstanding.
	 */
	private void getAppSpot() {
        long refreshTime = System.currentTimeMillis();
		if (refreshTime >= refreshDelay) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			};
			refreshDelay = refreshTime + DELAY_REFRESH;
			
			// Before any list arrives, the id comes from whichever ad AdSelect last cached under
			// "as"; otherwise a fresh weighted pick decides it and the cache is asked for that
			// name.
			if (apkList == null) {
				bitmap = ads.getCachedAd("as");
				redirectId = ads.getAdName();
			} else {
				redirectId = getSelectedAPK(apkList);
				bitmap = ads.getNamedCachedAd("as", redirectId + ".png");
			};
			
			if (bitmap == null) {
				// Neither cache held the icon, so disk and then network are tried, with APKNAME in
				// the URL replaced by the id.
				getIcon(URL_IMAGE.replace("APKNAME", redirectId));
			} else {
				finishDownload(bitmap);
			};
		};
	};
	
	/**
	 * Example: "60,a,b,c" sets DELAY_REFRESH to 60000, then adds a three times, b twice and c
	 * once, so the pool a,a,a,b,b,c yields a with chance 3/6, b 2/6 and c 1/6; earlier ids weigh
	 * more.
	 */
	private String getSelectedAPK(String list) {
		// The limit of 2 splits only at the first comma, leaving the interval in qtemp[0] and the
		// whole id list in qtemp[1].
		String[] qtemp = list.split(",", 2);
		try { // data refresh interval [seconds]
			DELAY_REFRESH = Integer.valueOf(qtemp[0]) * 1000;
		} catch (NumberFormatException e) {
			// nothing to do ;-)
		};
		String[] appList = qtemp[1].split(",");
		
		int count = appList.length;
		StringBuffer temp = new StringBuffer("");
		// Of k ids, the one at index n is appended k − n times.
		for (int i = 0; i < appList.length; i++) {
			for (int j = 0; j < count; j++) {
				if (temp.length() > 0) {
					temp.append(",");
				};
				temp.append(appList[i]);
			};
			count--;
		};
		
		String[] pool = temp.toString().split(",");
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		return pool[rnd.nextInt(pool.length)];
	};
	
	/**
	 * Posts the query fields to the image URL and decodes the body as a bitmap; any I/O or
	 * protocol exception leaves the result null, which onPostExecute passes on as the placeholder
	 * case.
	 */
	private class DownloadFileAsync extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... paramter) {
			InputStream inputStream;
			Bitmap bitmap = null;
			
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Gives up after 3 seconds connecting or 5 seconds without data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				
				HttpPost httpPost = new HttpPost(paramter[0]);
				
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    // Turns "k=v&k2=v2" into form fields; a token without exactly one '=', such as an
			    // empty value or a bare token, is skipped, and UrlEncodedFormEntity re-encodes
			    // each value as UTF-8.
			    for (String keyValuePair : paramter[1].split("&")) {
			         String[] pairs = keyValuePair.split("=");
			         if (pairs.length == 2) {
			             nameValuePairs.add(new BasicNameValuePair(pairs[0], pairs[1]));
			         };
			    };
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpContext httpContext = new BasicHttpContext();
				HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
	            inputStream = httpResponse.getEntity().getContent();

				bitmap = BitmapFactory.decodeStream(inputStream);
				
	            inputStream.close();
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			};
		    
		    return bitmap;
		};
		
        protected void onPostExecute(Bitmap bitmap) {
        	logMessage("AppSpot", "downloaded icon");
        	// Skipped once the activity is finishing, so views of a closing screen are left alone.
        	if (!activity.isFinishing()) {
        		finishDownload(bitmap);
        	};
        };
	};
	
	/**
	 * Resolves a tap: posts the fields plus own_apps and reads the whole body as the target URL;
	 * null after any I/O failure means nothing opens.
	 */
	private class DownloadDirectURL extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... paramter) {
			InputStream inputStream;
			
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				
				HttpPost httpPost = new HttpPost(paramter[0]);
				
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    for (String keyValuePair : paramter[1].split("&")) {
			         String[] pairs = keyValuePair.split("=");
			         if (pairs.length == 2) {
			             nameValuePairs.add(new BasicNameValuePair(pairs[0], pairs[1]));
			         };
			    };
			    nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(activity)));
		        
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			    
				HttpResponse httpResponse = httpClient.execute(httpPost);
	            inputStream = httpResponse.getEntity().getContent();
			
				// ByteArrayBuffer
	            BufferedInputStream is = new BufferedInputStream(inputStream);
	            // Reads one byte at a time into an array that grows from 20 bytes; the result is
	            // decoded with the platform default charset.
	            ByteArrayBuffer baf = new ByteArrayBuffer(20);
	            int current = 0;
	            while ((current = is.read()) != -1) {
	                baf.append((byte) current);
	            }
	            is.close();
	            inputStream.close();
		        return new String(baf.toByteArray());
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			};
		    
			return null;
		};
		
        protected void onPostExecute(String string) {
        	logMessage("AppSpot", "downloaded url");
        	if (string != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(string));
				// The intent starts only when isIntentAvailable reports a handler, so a body that
				// no app can open does nothing.
				if (QualityAssurance.isIntentAvailable(activity, intent)) {
					activity.startActivity(intent);
				};
        	};
        };
	};
	
	/**
	 * Fetches the raw list text for start with the same timeouts and field parsing as the other
	 * tasks, adding own_apps here as well.
	 */
	private class DownloadApkList extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... paramter) {
			InputStream inputStream;
	    	
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				
				HttpPost httpPost = new HttpPost(paramter[0]);
				
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    for (String keyValuePair : paramter[1].split("&")) {
			         String[] pairs = keyValuePair.split("=");
			         if (pairs.length == 2) {
			             nameValuePairs.add(new BasicNameValuePair(pairs[0], pairs[1]));
			         };
			    };
			    nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(activity)));
			    
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			    
				HttpResponse httpResponse = httpClient.execute(httpPost);
	            inputStream = httpResponse.getEntity().getContent();
			
				// ByteArrayBuffer
	            BufferedInputStream is = new BufferedInputStream(inputStream);
	            ByteArrayBuffer baf = new ByteArrayBuffer(20);
	            int current = 0;
	            while ((current = is.read()) != -1) {
	                baf.append((byte) current);
	            }
	            is.close();
	            inputStream.close();
				return new String(baf.toByteArray());
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			};
		    
			return null;
		};
		
        protected void onPostExecute(String string) {
        	if (string != null) {
        		apkList = string;
        		// Clearing the flag lets the 5-second retries of waiting instances reach
        		// getAppSpot.
        		listDownloadInProgress = false;
				logMessage("AppSpot", apkList);
				
				// A blank response hides the view rather than picking from an empty list.
				if (apkList.trim().length() == 0) {
					imageView.setVisibility(View.INVISIBLE);
				} else {
					getAppSpot();
				};
        	} else {
        		// On failure, getAppSpot() falls back to the last cached ad because apkList is
        		// still null; the next start asks for the list again.
        		listDownloadInProgress = false;
        		getAppSpot();
        	};
        };
	};
	
	
	
	/**
	 * Prefixes every line of a multi-line message with the tag, so the full list text shows line
	 * by line on standard output.
	 */
	private static void logMessage(String tag, String message) {
		if (message.indexOf("\n") > -1) {
			String[] texts = message.split("\n");
			for (int i = 0; i < texts.length; i++) {
				System.out.println("[" + tag + "] " + texts[i]);
			};
		} else {
			System.out.println("[" + tag + "] " + message);
		};
	};
};
