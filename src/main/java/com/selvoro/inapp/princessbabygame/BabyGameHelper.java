/*
 * Static helpers for the baby game: reporting a reached level over the network, loading the game
 * font from assets, and printing tagged log lines to standard output.
 */
package com.selvoro.inapp.princessbabygame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.selvoro.marketing.UserInfos;
import com.selvoro.util.ServerComm;

import java.util.Locale;

/**
 * util static class.
 */
public class BabyGameHelper {
	private static final String TAG = "BabyGame";
	private static final String SERVER_URL = "https://android.gameads.example/android/ad/pread/a.pl";
	
	/**
	 * context must be an Activity, because it is cast for both ServerComm and UserInfos; the
	 * request is sent and both response callbacks do nothing.
	 */
	public static void reportToServer(final Context context, int level) {
		String url = SERVER_URL.replace("[[APK]]", context.getPackageName());
		ServerComm sc = new ServerComm((Activity) context);
		sc.setServerUrl(url);
		sc.setServerCommListener(new ServerComm.OnServerCommListener() {
			@Override
			public void onServerAsciiResponse(String serverResponse) {}
			@Override
			public void onServerBitmapResponse(Bitmap serverResponse) {}
		});
		
		String params = UserInfos.UserParams((Activity) context).toString();
		// Appends the level, the lowercased tag (babygame) and the current time in milliseconds,
		// so each request string differs.
		params += "&a=" + String.valueOf(level) + "&g="+TAG.toLowerCase(Locale.US)+"&" + System.currentTimeMillis();
		sc.connect(params);
	}
	
	public static Typeface getFont(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "princessbabygames/FFF_Tusj.ttf");
	}
	
	public static void logMessage(int msg) {
		logMessage(String.valueOf(msg));
	}

	public static void logMessage(float msg) {
		logMessage(String.valueOf(msg));
	}
	
	public static void logMessage(double msg) {
		logMessage(String.valueOf(msg));
	}

	/**
	 * Every printed line starts with [BabyGame]; a multi-line message is split on newlines so each
	 * line gets the prefix, and null prints the word null.
	 */
	public static void logMessage(String msg) {
		if (msg == null) {
			System.out.println("[" + TAG + "] null");
		} else {
			if (msg.indexOf("\n") > -1) {
				String[] temp = msg.split("\n");
				for (int i = 0; i < temp.length; i++) {
					System.out.println("[" + TAG + "] " + temp[i]);
				}
			} else {
				System.out.println("[" + TAG + "] " + msg);
			}
		}
	}

}
