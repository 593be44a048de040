package com.selvoro.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the ad server, sent on a worker thread; the answer's text reaches the listener
 * on the main thread, null when the request failed. POST sends the parameters as a form body,
 * GET appends them to the URL.
 */
public class ServerComm {
	/**
	 * Timeouts in ms: 3 s to connect, 5 s for each read.
	 */
	private static final int TIMEOUT_CONNECTION = 3000;
	private static final int TIMEOUT_SOCKET = 5000;

	/**
	 * The only option. With no protocol set, the URL is used as given.
	 */
	public enum Protocol { PROTOCOL_HTTPS }

	public enum Method { METHOD_GET, METHOD_POST }

	public interface OnServerCommListener {
		public void onServerAsciiResponse(String serverResponse);

		public void onServerBitmapResponse(Bitmap serverResponse);
	}

	/**
	 * Bound to the main looper, so the listener runs on the UI thread whatever thread built this
	 * object.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String serverUrl;
	private Protocol protocol;
	/**
	 * POST unless set otherwise.
	 */
	private Method method = Method.METHOD_POST;
	private OnServerCommListener onServerCommListener;

	public ServerComm(Activity activity) {
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setServerCommListener(OnServerCommListener onServerCommListener) {
		this.onServerCommListener = onServerCommListener;
	}

	public void connect() {
		connect(null);
	}

	public void connect(final String params) {
		final String url = protocol == Protocol.PROTOCOL_HTTPS ? serverUrl.replaceFirst("^http://", "https://") : serverUrl;
		new Thread() {
			@Override
			public void run() {
				// A GET query is joined with "&" when the URL already has "?". For example,
				// "u?x=1" and "y=2" give "u?x=1&y=2". A null body means no request body is sent.
				final String response = method == Method.METHOD_POST ? post(url, params)
						: request(params == null ? url : url + (url.contains("?") ? "&" : "?") + params, null);
				// Posted even when the response is null, so the listener hears once per connect.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read at delivery, so one set after connect() still
						// hears.
						if (onServerCommListener != null) {
							onServerCommListener.onServerAsciiResponse(response);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Posts the parameters (k=v&k=v, may be null) and returns the answer's text, or null when the
	 * request failed. Blocks, so it runs off the main thread.
	 */
	public static String post(String url, String params) {
		// A null params value becomes an empty body, so the request is still a POST.
		return request(url, params == null ? "" : params);
	}

	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECTION);
			connection.setReadTimeout(TIMEOUT_SOCKET);
			// setDoOutput(true) makes HttpURLConnection send a POST.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any other status, even another 2xx, counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// The whole answer is held in memory.
			while ((len = in.read(buffer)) != -1) {
				answer.write(buffer, 0, len);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (IOException e) {
			// Timeouts and malformed URLs are IOExceptions too, so they also give null.
			return null;
		} finally {
			// Runs on every path, failures included.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
