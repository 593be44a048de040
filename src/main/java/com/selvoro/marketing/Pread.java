/*
 * Shows a full-screen pre-ad image and reports to the caller through the activity result whether
 * one was shown. onCreate posts user parameters to the ad server and gets back an image URL. The
 * image comes from the named cache or from DownloadFileAsync, and finishDownload then shows it or
 * falls back to any cached ad. A 4-second timer started in onStart either forces that fallback or
 * reveals a close button once the image is up. A click on the shown ad posts a redirect request
 * through DownloadDirectURL and opens the returned URL, or opens a house redirect page in the
 * browser when offline.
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
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.api.GoogleAnalytics;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.ServerComm;
import com.selvoro.util.Store;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class Pread extends Activity implements View.OnClickListener {
	// Constants
	public static final int ACTIVITY_PREAD = 1;

	/**
	 * The server answers this POST with the image URL as plain text, which arrives in
	 * onServerAsciiResponse.
	 */
	private static final String URL_IMAGE = "https://android.adserver.example/android/ad/pread/pread.pl";
	/**
	 * DownloadDirectURL posts redirect_id and user parameters here and treats the response body as
	 * the URL to open.
	 */
	private static final String URL_REDIRECT = "https://android.adserver.example/android/ad/pread/redirect.pl";

	// Vars
	private AdSelect ads;
	/**
	 * A new Timer is created on each startTimeout call, and onStop cancels and clears it.
	 */
	private Timer timer;
	private ImageView imageView;
	/**
	 * The ad image. Once finishDownload has set it, onBackPressed reports RESULT_OK.
	 */
	private Bitmap bitmap;
	/**
	 * The image URL last returned by the server. Its file name after the last slash is the cache
	 * key.
	 */
	private String urlImage;
	/**
	 * Sent as the User-Agent header by both HTTP tasks, so their requests look like the device's
	 * WebView.
	 */
	private String userAgent = "";
	/**
	 * Written on the DownloadFileAsync background thread. While it is empty, onClick falls back to
	 * ads.getAdName() as the id.
	 */
	private String redirectId = "";
	/**
	 * Created during construction on the UI thread, so Runnables posted from the Timer thread run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only by finishDownload. It gates click handling and decides what the timeout does.
	 */
	private boolean isImageShowing = false;


	//*******************************************************************************************************
	// * onCreate
	// *
	// ********************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below.
		setContentView(R.layout.prepostad);

		logMessage("Start!");

		// Init View
		findViewById(R.id.ViewPrePostAdIdle).setOnClickListener(this);
		// onClick treats every view other than No or the close image as acceptance, so Idle and
		// Yes behave the same.
		findViewById(R.id.ViewPrePostAdYes).setOnClickListener(this);
		findViewById(R.id.ViewPrePostAdNo).setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.ImageViewPrePostAd);

		// The WebView is created only to read the device's default user agent string.
		WebView webView = new WebView(this);
		userAgent = webView.getSettings().getUserAgentString();

		// Get user infos
		ads = new AdSelect(this);
		// userParams is UserInfos' parameters plus pl=y and own_apps, sent as the request body.
		String userParams = UserInfos.UserParams(this).toString() + "&pl=y" + "&own_apps=" + UserInfos.getOwnAppsInstalled(this);

		// Send user infos to server
		ServerComm serverCom = new ServerComm(this);
		serverCom.setServerUrl(URL_IMAGE);
		serverCom.setMethod(ServerComm.Method.METHOD_POST);
		serverCom.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
		serverCom.setServerCommListener(new ServerComm.OnServerCommListener() {
			// On server response
			@Override
			public void onServerAsciiResponse(String serverResponse) {
				// A null response means no answer, so finishDownload is left to try any cached
				// "pp" ad.
				if (serverResponse != null) {
					urlImage = serverResponse;
				} else {
					// No answer from the server: fall back to a cached ad
					finishDownload();
					return;
				}
				// Check image in cache
				String fileName = serverResponse.substring(serverResponse.lastIndexOf("/") + 1);
				logMessage("serverResponse: " + fileName);
				bitmap = ads.getNamedCachedAd("pp", fileName);
				if (bitmap == null) {
					// Download and save image file
					logMessage("urlImage: " + urlImage);
					// The second argument is null, so DownloadFileAsync posts with no body, and
					// its onPostExecute calls finishDownload.
					new DownloadFileAsync().execute(urlImage, null);
				} else {
					// On a cache hit, finishDownload sees both bitmap and urlImage set and writes
					// the image back to the cache under the same name.
					finishDownload();
				}
			}

			@Override
			public void onServerBitmapResponse(Bitmap bitmap) {
			}
		});

		// Connect to server
		logMessage("userParams: " + userParams);
		// The reply is handled by the listener set above.
		serverCom.connect(userParams);
	}

	//*******************************************************************************************************
	// * onStart
	// *
	// ********************************************************************************************************
	@Override
	protected void onStart() {
		super.onStart();

		// Report openning this activity to Google Analytics
		GoogleAnalytics.activityStart(this);

		// Once an image is showing, returning to this activity does not restart the timer, and a
		// close button already revealed keeps its visibility.
		if (!isImageShowing) {
			// Wait 4 seconds for the advertisement
			startTimeout();
		}
	}

	//*******************************************************************************************************
	// * onResume
	// *
	// ********************************************************************************************************
	@Override
	protected void onResume() {
		super.onResume();

		// Get the video service instance
		VideoInit.getInstance(this);
	}

	//*******************************************************************************************************
	// * onStop
	// *
	// ********************************************************************************************************
	@Override
	protected void onStop() {
		super.onStop();

		// Report closing this activity to Google Analytics
		GoogleAnalytics.activityStop(this);

		// Cancelling here keeps a pending timeout from running finishDownload or finish while the
		// activity is stopped.
		stopTimeout();
	}


	//*******************************************************************************************************
	// * isNetworkAvailable
	// *
	// ********************************************************************************************************
	/**
	 * Return true if the network is available.
	 */
	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when no network is active, so the method answers true
		// only for an active, connected network.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// Test for connection.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}



	//*******************************************************************************************************
	// * startTimeout
	// *
	// ********************************************************************************************************
	/**
	 * Activate on timeout.
	 */
	private void startTimeout() {
		// TimerTask runs on the Timer's own thread, so its body only posts work to the UI-thread
		// handler.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// After 4 seconds with no image, finishDownload shows a cached ad or
						// finishes with RESULT_CANCELED. With an image up, the close image is
						// revealed and finishes the activity when clicked.
						if (!isImageShowing) {
							finishDownload();
						} else {
							ImageView imgClose = (ImageView) findViewById(R.id.img_close);
							imgClose.setVisibility(View.VISIBLE);
							imgClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
						}
					}
				});
			}
		}, 4000L);
	}


	//*******************************************************************************************************
	// * stopTimeout
	// *
	// ********************************************************************************************************
	/**
	 * Stop the timeout timer.
	 */
	private void stopTimeout() {
		// Stop timeout
		if (timer != null) {
			// Cancelling and then clearing the field makes repeated calls do nothing.
			timer.cancel();
			timer = null;
		}
	}


	//*******************************************************************************************************
	// * finishDownload
	// *
	// ********************************************************************************************************
	/**
	 * Manage view after download complete.
	 */
	private void finishDownload() {
		// Get bitmap
		if (bitmap == null) {
			// Nothing was downloaded, so any cached ad in the "pp" group is used, and nothing is
			// added to the cache.
			bitmap = ads.getCachedAd("pp");
		} else if (urlImage != null) {
			// A fresh image is cached under its URL's file name, so the next onCreate finds it
			// with getNamedCachedAd.
			ads.addAdToCache(bitmap, urlImage.substring(urlImage.lastIndexOf("/") + 1), "pp");
		}

		if (bitmap != null) {
			isImageShowing = true;

			// Set image view
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);

			// The result is set, but the activity stays open until the user clicks or presses
			// back.
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
			// With no image at all, the caller gets RESULT_CANCELED and the activity closes at
			// once.
			finish();
		}
	}


	//*******************************************************************************************************
	// * onBackPressed
	// *
	// ********************************************************************************************************
	/**
	 * Handle finish when user use back button.
	 */
	@Override
	public void onBackPressed() {
		// Inform parent activity of user choice
		if (bitmap != null) {
			// Back reports RESULT_OK whenever some bitmap was set, even if the user did not accept
			// the ad.
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}

		super.onBackPressed();
	}


	//*******************************************************************************************************
	// * onClick
	// *
	// ********************************************************************************************************
	@Override
	public void onClick(View view) {
		// Clicks are ignored until finishDownload has shown an image.
		if (isImageShowing) {
			if (view.getId() == R.id.ViewPrePostAdNo || view.getId() == R.id.img_close) {

				// This finishes with the result that finishDownload already set, RESULT_OK.
				finish();

			} else {
				// User has accepted advertisement. Launch download of
				// the link
				String encoded = "";

				// When online, the redirect id goes to URL_REDIRECT, and DownloadDirectURL opens
				// the answer and finishes.
				if (isNetworkAvailable()) {
					try {
						// Without a final URL from the image download, the cached ad's name is the id.
						// An encoding failure leaves it empty, and the request is still sent.
						encoded = URLEncoder.encode(redirectId.length() > 0 ? redirectId : ads.getAdName(), Charset.defaultCharset().name());
					} catch (UnsupportedEncodingException e1) {
					}
					// DownloadDirectURL splits this body on "&" and "=" again, and it drops any
					// piece that is not exactly key=value, such as "a=b=c" or "flag".
					new DownloadDirectURL().execute(URL_REDIRECT, "redirect_id=" + encoded + "&pl=y&" + UserInfos.UserParams(this));
				} else {
					// When offline, a GET URL to the house redirect page is built from the user
					// parameters and ad name and opened in a browser if one can handle it. The
					// activity finishes either way.
					StringBuffer url = new StringBuffer("https://android.adserver.example/android/ad/banner/house_redirect_banner.pl");
					url.append("?" + UserInfos.UserParams(this).toString());
					url.append("&redirect_id=" + ads.getAdName());

					Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
					if (QualityAssurance.isIntentAvailable(this, intentBrowser)) {
						startActivity(intentBrowser);
					}

					finish();
				}
			}
		}
	}

	//*******************************************************************************************************
	// * logMessage
	// *
	// ********************************************************************************************************
	private static void logMessage(String message) {
		// A message containing newlines is printed one line at a time with a "+" after the tag.
		// String.valueOf makes a null message print as "null".
		String TAG_LOG = "PreAd";

		int newlineIndex = String.valueOf(message).indexOf("\n");
		if (newlineIndex > -1) {
			String[] ary = message.split("\n");
			for (int i = 0; i < ary.length; i++) {
				System.out.println("[" + TAG_LOG + "+] " + ary[i]);
			}
		} else {
			System.out.println("[" + TAG_LOG + "] " + message);
		}
	}

	//*******************************************************************************************************
	// * DownloadDirectURL
	// *
	// ********************************************************************************************************
	private class DownloadDirectURL extends AsyncTask<String, String, String> {
		/**
		 * Posts the form parameters and returns the whole response body as the URL to open. When
		 * one of the caught exceptions occurs, it returns the store link for the cached ad's name,
		 * or null.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {

				HttpParams httpParameters = new BasicHttpParams();
				// The connection timeout is 3 s, and the socket read timeout is 5 s.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// create a HttpClient object and set timeout parameter
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

				// create a HttpPost object
				HttpPost post = new HttpPost(params[0]);

				// http 'post' parameter for redirect
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				// http 'post' parameter for ads
				String[] paramsEx = params[1].split("&");
				for (String line : paramsEx) {
					String[] lineParams = line.split("=");
					if (lineParams.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(lineParams[0], lineParams[1]));
					}
				}
				// own_apps is added as its own pair because the string passed in does not carry
				// it.
				nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(Pread.this)));


				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// receive response as inputStream
				HttpResponse response = httpClient.execute(post);

				// convert inputstream to string
				InputStream stream = response.getEntity().getContent();

				BufferedInputStream bis = new BufferedInputStream(stream);
				// 20 is only the starting capacity, and the buffer grows as bytes are appended.
				ByteArrayBuffer baf = new ByteArrayBuffer(20);

				int current = 0;

				// The body is copied one byte at a time until end of stream, -1.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}

				bis.close();
				stream.close();

				// return response Content
				return new String(baf.toByteArray());

			} catch (UnsupportedEncodingException e) {
				logMessage("E1: " + e.getMessage());
			} catch (ClientProtocolException e) {
				logMessage("E2: " + e.getMessage());
			} catch (IllegalStateException e) {
				logMessage("E3: " + e.getMessage());
			} catch (IOException e) {
				logMessage("E4: " + e.getMessage());
			}

			// Reached only after an exception, because success returns above.
			logMessage("APK: " + ads.getAdName());

			String apkName = ads.getAdName();
			if (apkName != null) {
				// The fallback link is built by Store from the ad name alone.
				return Store.getProductLink(apkName, "");
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			logMessage("URL: " + result);

			// The body is trimmed so surrounding whitespace or a trailing newline does not end up
			// in the parsed Uri.
			if (result != null) {
				// start Intent with market for privider
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.trim()));
				if (QualityAssurance.isIntentAvailable(Pread.this, i)) {
					startActivity(i);
				}
			}

			// The activity finishes whether or not a URL could be opened.
			finish();
		}
	}

	//*******************************************************************************************************
	// * DownloadFileAsync
	// *
	// ********************************************************************************************************
	private class DownloadFileAsync extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap downloaded = null;
			try {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// create a HttpClient object and set timeout parameter
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

				// create a HttpPost object
				HttpPost post = new HttpPost(params[0]);


				// onCreate passes null here, so the image request is a POST without a body.
				if (params[1] != null) {
					// http 'post' parameter for redirect
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

					// http 'post' parameter for ads
					String[] paramsEx = params[1].split("&");
					for (String line : paramsEx) {
						String[] lineParams = line.split("=");
						if (lineParams.length == 2) {
							nameValuePairs.add(new BasicNameValuePair(lineParams[0], lineParams[1]));
						}
					}
					nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(Pread.this)));


					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				}

				// receive response as inputStream
				HttpContext context = new BasicHttpContext();
				// The context records the last request and target host, so the URL actually
				// reached after any redirects can be read back.
				HttpResponse response = httpClient.execute(post, context);
				HttpUriRequest currentReq = (HttpUriRequest)context.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				String currentUrl = "";
				if (currentReq.getURI().isAbsolute()) {
					currentUrl = currentReq.getURI().toString();
				} else {
					currentUrl = currentHost.toURI() + currentReq.getURI();
				}
				if (currentUrl != null && !currentUrl.equals("")) {
					redirectId = currentUrl;
					if (redirectId.contains("/")) {
						redirectId = redirectId.substring(redirectId.lastIndexOf("/") + 1);
					}
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decode the image without density scaling.
				options.inScaled = false;
				// Use RGB_565 instead of ARGB_8888. This should reduce the memory
				// used
				// for the bitmap by 2x.
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				InputStream stream = response.getEntity().getContent();
				// onPostExecute hands the result to finishDownload on the UI thread. A failure
				// leaves it null, which triggers the cached fallback.
				downloaded = BitmapFactory.decodeStream(stream, null, options);

				// On success the stream is closed after decoding. The caught exceptions only log,
				// so the method returns null.
				stream.close();

			} catch (UnsupportedEncodingException e) {
				logMessage(e.getMessage());
			} catch (ClientProtocolException e) {
				logMessage(e.getMessage());
			} catch (IllegalStateException e) {
				logMessage(e.getMessage());
			} catch (IOException e) {
				logMessage(e.getMessage());
			}

			// This is null when decoding failed or an exception was caught.
			return downloaded;
		}

		@Override
		protected void onPostExecute(Bitmap downloaded) {
			// Only what was downloaded counts, not a cached ad the timeout showed meanwhile
			bitmap = downloaded;
			// Finish download
			if (!isFinishing()) {
				finishDownload();
			}
		}
	}
}
