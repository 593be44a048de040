/*
 * Shows a full-screen ad: on creation it asks the ad server for an image URL, looks up a cached
 * bitmap under the name taken from that URL, and downloads the image in the background if the
 * cache has none. The fields bitmap, apk, urlImage, redirectId and isImageShowing are shared by
 * the server callback, both AsyncTasks, the timeout and the click handler, with finishDownload as
 * the point where an image is shown or the screen closes. A 4-second timer started in onStart
 * either falls back to a generic cached ad or reveals a close button. A click on the shown ad
 * posts a redirect request and opens the returned text as a URL; offline, it opens a house-banner
 * URL instead.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.api.GoogleAnalytics;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.ServerComm;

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

public class Postad extends Activity implements View.OnClickListener
{
	public static final int ACTIVITY_POSTAD = 1;

	private static final String URL_IMAGE = "https://android.adserver.example/android/ad/postad/postad.pl";
	private static final String URL_REDIRECT = "https://android.adserver.example/android/ad/postad/redirect.pl";

	private ImageView imageView;
	private Bitmap bitmap;
	/**
	 * Supplies cached ad bitmaps by tag and name, and the ad name used when the generic cache is
	 * the fallback.
	 */
	private AdSelect ads;
	/**
	 * Creation time; onBackPressed ignores the back key until 1500 ms after it.
	 */
	private long timestamp;
	private Timer timer;
	private String urlImage;
	private String apk;
	/**
	 * Taken from a WebView in onCreate and sent as the User-Agent header on both background POSTs.
	 */
	private String userAgent = "";
	/**
	 * Filled by DownloadFileAsync from the final download URL; while empty, a click identifies the
	 * ad by apk instead.
	 */
	private String redirectId = "";
	/**
	 * Created on the main thread when the activity is built, so Runnables posted from the Timer
	 * thread can touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only in finishDownload once a bitmap is on screen; it gates onClick and decides which
	 * branch the timeout takes.
	 */
	private boolean isImageShowing = false;
	private boolean startOfferWall = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepostad);

		// initialize
		timestamp = System.currentTimeMillis();

		// listen click event
		findViewById(R.id.ViewPrePostAdIdle).setOnClickListener(this);
		findViewById(R.id.ViewPrePostAdYes).setOnClickListener(this);
		findViewById(R.id.ViewPrePostAdNo).setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.ImageViewPrePostAd);

		// download the picture
		ads = new AdSelect(this);

		// set useragent from webview
		WebView webview = new WebView(this);
		WebSettings settings = webview.getSettings();
		userAgent = settings.getUserAgentString();

		final ServerComm comm = new ServerComm(this);
		// The same query-string parameters go to the image-URL request here and become the form
		// body of the image download.
		final String params = UserInfos.UserParams(this).toString() + "&pl=y";
		comm.setServerUrl(URL_IMAGE);
		comm.setMethod(ServerComm.Method.METHOD_POST);
		comm.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
		comm.setServerCommListener(new ServerComm.OnServerCommListener()
		{
			@Override
			public void onServerBitmapResponse(Bitmap response)
			{
			}

			@Override
			public void onServerAsciiResponse(String response)
			{
				// A null or empty reply leaves urlImage null, so the code skips the download and
				// finishDownload falls back to the generic cache.
				if (response != null && response.length() > 0)
				{
					urlImage = response;
					// Derives the ad name from the URL's file name without extension, e.g.
					// ".../img/shop_42.png" gives "shop_42"; a name without "." stays whole.
					apk = response.substring(response.lastIndexOf("/") + 1);
					if (apk.contains("."))
					{
						apk = apk.substring(0, apk.lastIndexOf("."));
					}
					bitmap = ads.getNamedCachedAd("pp", apk);
				}

				// get picture
				if (bitmap == null && urlImage != null)
				{
					// DownloadFileAsync stores its decoded image in the bitmap field and calls
					// finishDownload from onPostExecute.
					new DownloadFileAsync().execute(urlImage, params);
				}
				else
				{
					// show cached picture
					finishDownload();
				}
			}
		});
		// connect to the server
		comm.connect(params);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (startOfferWall == false)
		{
			// notify activity start
			GoogleAnalytics.activityStart(this);

			// If the image is already showing when the activity starts again, no new timer is
			// scheduled.
			if (!isImageShowing)
			{
				// schedule timeout
				startTimeout();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (startOfferWall == false)
		{
			// notify activity stop
			GoogleAnalytics.activityStop(this);
			// The pending timeout is cancelled while the activity is stopped; onStart schedules a
			// fresh one.
			stopTimeout();
		}
	}

	private void startTimeout()
	{
		// Each call replaces the timer field with a new Timer; only the one held there can be
		// cancelled by stopTimeout.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the Timer's own thread, so the view work is posted to the
				// main-thread handler.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// If neither the server reply nor the download has shown an image within
						// 4000 ms, this shows the generic cached ad or closes with
						// RESULT_CANCELED; a download finishing later calls finishDownload again
						// unless the activity is finishing.
						if (!isImageShowing)
						{
							finishDownload();
						}
						else
						{
							ImageView imgClose = (ImageView) findViewById(R.id.img_close);
							imgClose.setVisibility(View.VISIBLE);
							imgClose.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									finish();
								}
							});
						}
					}
				});
			}
		}, 4000);
	}

	private void stopTimeout()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Can run more than once, from the server callback, from DownloadFileAsync and from the
	 * timeout, so each call re-derives apk and the result.
	 */
	private void finishDownload()
	{
		// show cached picture if server not available
		if (bitmap == null)
		{
			// Fallback to the generic "pp" cache entry; apk then takes the ad name from AdSelect
			// rather than from a URL.
			bitmap = ads.getCachedAd("pp");
			apk = ads.getAdName();
		}
		else if (urlImage != null)
		{
			// Recomputes the name from urlImage; a bitmap from the fallback above keeps its name
			// while the server has named no image.
			apk = urlImage.substring(urlImage.lastIndexOf("/") + 1);
			if (apk.contains("."))
			{
				apk = apk.substring(0, apk.lastIndexOf("."));
			}
		}
		if (bitmap != null)
		{
			// show ad image
			isImageShowing = true;
			imageView.setImageBitmap(bitmap);
			imageView.setVisibility(View.VISIBLE);
			// RESULT_OK tells the caller an ad was actually displayed.
			setResult(RESULT_OK);
		}
		else
		{
			// close immediately
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// ignore the back key during the first 1.5 seconds
		if (timestamp + 1500 <= System.currentTimeMillis())
		{
			// The result reports whether a bitmap exists, even if it was never shown.
			if (bitmap != null)
			{
				setResult(RESULT_OK);
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
			Timer backTimer = new Timer();
			backTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
				}
			}, 1500);
			super.onBackPressed();
		}
	}

	/**
	 * Clicks do nothing until an image is showing; the No view finishes, and any other registered
	 * view starts the redirect.
	 */
	public void onClick(View view)
	{
		if (isImageShowing)
		{
			if (view.getId() == R.id.ViewPrePostAdNo || view.getId() == R.id.img_close)
			{
				finish();
			}
			else
			{
				if (isNetworkAvailable())
				{
					String id = "";
					try
					{
						// redirectId is empty unless DownloadFileAsync found a final URL; a cached
						// image is named by its ad name.
						id = URLEncoder.encode(redirectId.length() > 0 ? redirectId : apk, Charset.defaultCharset().name());
					}
					catch (UnsupportedEncodingException e)
					{
					}
					logMessage(URL_REDIRECT + "," + "redirect_id=" + id + "&pl=y&" + UserInfos.UserParams(this));
					// DownloadDirectURL posts these parameters and opens the response body as a
					// URL, then finishes.
					new DownloadDirectURL().execute(URL_REDIRECT, "redirect_id=" + id + "&pl=y&" + UserInfos.UserParams(this));
				}
				else
				{
					// Offline path: the banner URL names the ad by ads.getAdName(), and the
					// browser is opened only if some activity can handle the intent; the screen
					// closes either way.
					StringBuffer url = new StringBuffer("https://android.adserver.example/android/ad/banner/house_redirect_banner.pl");
					url.append("?" + UserInfos.UserParams(this).toString());
					url.append("&redirect_id=" + ads.getAdName());
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
					if (QualityAssurance.isIntentAvailable(this, intent))
					{
						startActivity(intent);
					}
					finish();
				}
			}
		}
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return ((activeNetwork != null) && (activeNetwork.isConnected()));
	}

	/**
	 * Takes the URL in params[0] and a query string in params[1]; returns the response body as
	 * text, or null if any caught exception occurs.
	 */
	private class DownloadDirectURL extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				HttpPost httpPost = new HttpPost(params[0]);

				// Add values to the POST form
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Each "&"-separated pair is split on "="; a pair without exactly two parts, such
				// as "flag" or "a=b=c", is dropped.
				for (String values : params[1].split("&"))
				{
					String[] val = values.split("=");
					if (val.length == 2)
					{
						nameValuePairs.add(new BasicNameValuePair(val[0], val[1]));
					}
				}
				// own_apps is always appended after the parsed pairs, and the whole form is sent
				// UTF-8 encoded.
				nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(Postad.this)));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// Execute the POST
				HttpResponse resp = httpClient.execute(httpPost);

				// Get the page
				InputStream inputStream = resp.getEntity().getContent();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				// Initial capacity only; the buffer grows as each byte is appended.
				ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(20);
				int current = 0;

				// Construct the page
				while ((current = bufferedInputStream.read()) != -1)
				{
					byteArrayBuffer.append((byte) current);
				}
				bufferedInputStream.close();
				inputStream.close();
				// Bytes are decoded with the platform default charset.
				return new String(byteArrayBuffer.toByteArray());
			}
			catch (ClientProtocolException e)
			{
			}
			catch (UnsupportedEncodingException e)
			{
			}
			catch (IllegalStateException e)
			{
			}
			catch (IOException e)
			{
			}

			return null;
		}

		protected void onPostExecute(String result)
		{

			if (result != null)
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
				if (QualityAssurance.isIntentAvailable(Postad.this, viewIntent))
				{
					startActivity(viewIntent);
				}
			}
			finish();
		}
	}

	/**
	 * Posts the same kind of form as DownloadDirectURL, records the final URL of the response as
	 * redirectId, and decodes the body straight into the bitmap field; its String result is always
	 * null.
	 */
	private class DownloadFileAsync extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
				HttpPost httpPost = new HttpPost(params[0]);

				// Add values to the POST form
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				for (String values : params[1].split("&"))
				{
					String[] val = values.split("=");
					if (val.length == 2)
					{
						nameValuePairs.add(new BasicNameValuePair(val[0], val[1]));
					}
				}
				nameValuePairs.add(new BasicNameValuePair("own_apps", UserInfos.getOwnAppsInstalled(Postad.this)));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpContext localContext = new BasicHttpContext();
				// Execute the POST
				HttpResponse resp = httpClient.execute(httpPost, localContext);
				// After execute, the context holds the last request and target host, so with
				// redirects followed these describe the URL the image came from.
				HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				String currentUrl;
				if (currentReq.getURI().isAbsolute())
				{
					currentUrl = currentReq.getURI().toString();
				}
				else
				{
					currentUrl = currentHost.toURI() + currentReq.getURI();
				}
				// the redirect id is the file name of the final URL without extension
				if (currentUrl != null && !currentUrl.equals(""))
				{
					redirectId = currentUrl;
					if (redirectId.contains("/"))
					{
						// Continuing the example, "ad_7.gif" becomes "ad_7"; a URL with no "/" is
						// kept whole.
						String temp = redirectId.substring(redirectId.lastIndexOf("/") + 1);
						if (temp.contains("."))
						{
							temp = temp.substring(0, temp.lastIndexOf("."));
						}
						redirectId = temp;
					}
				}
				BitmapFactory.Options o = new BitmapFactory.Options();
				// No density scaling is applied, and RGB_565 stores two bytes per pixel without
				// alpha.
				o.inScaled = false;
				// decode as RGB 565
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				InputStream is = resp.getEntity().getContent();
				logMessage(String.valueOf(resp.getEntity().getContentLength()));
				// decodeStream yields null for undecodable data, which leaves finishDownload to
				// use the generic cache.
				bitmap = BitmapFactory.decodeStream(is, null, o);
				is.close();
				return null;
			}
			catch (ClientProtocolException e)
			{
			}
			catch (UnsupportedEncodingException e)
			{
			}
			catch (IllegalStateException e)
			{
			}
			catch (IOException e)
			{
			}
			return null;
		}

		protected void onPostExecute(String result)
		{
			// show ad if activity is not already closed
			if (!isFinishing())
			{
				finishDownload();
			}
		}
	}

	/**
	 * Log a message to System.out
	 * 
	 * @param message
	 *            the message to log
	 */
	private static void logMessage(final String message)
	{
		// A multi-line message prints one "[PostAd]"-prefixed line per line; a single-line message
		// prints once with "[AdSelect]".
		if (message.indexOf("\n") > -1)
		{
			String lines[] = message.split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				System.out.println("[PostAd] " + lines[i]);
			}
		}
		else
		{
			System.out.println("[AdSelect] " + message);
		}
	}
}
