/*
 * Builds the query strings sent about this app and device: UserParams joins URL-encoded fields,
 * and getOwnAppsInstalled lists installed packages that share the OWN_PACKAGES prefix.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selvoro.util.Device;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * What the ad server is told about the app and the device.
 */
public class UserInfos {
	private static final String OWN_PACKAGES = "com.selvoro.";

	/**
	 * The query "apk=..&version=..&lang=..&country=..&device=..&os=..&tablet=..", values URL-encoded.
	 */
	public static String UserParams(Activity activity) {
		// An empty version is sent when the package lookup fails.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final Locale locale = Locale.getDefault();
		// os and tablet are numbers and skip encoding; tablet is 1 for large or bigger screens.
		return "apk=" + encode(activity.getPackageName()) + "&version=" + encode(version) + "&lang=" + encode(locale.getLanguage())
				+ "&country=" + encode(locale.getCountry()) + "&device=" + encode(Build.MODEL) + "&os=" + Build.VERSION.SDK_INT
				+ "&tablet=" + (Device.isTablet(activity) ? 1 : 0);
	}

	/**
	 * The maker's packages installed on the device, comma separated.
	 */
	public static String getOwnAppsInstalled(Activity activity) {
		StringBuilder apps = new StringBuilder();
		for (PackageInfo packageInfo : activity.getPackageManager().getInstalledPackages(0)) {
			if (packageInfo.packageName.startsWith(OWN_PACKAGES)) {
				// The comma goes only between names, so two matches give a,b and none give an
				// empty string.
				if (apps.length() > 0) {
					apps.append(",");
				}
				apps.append(packageInfo.packageName);
			}
		}
		return apps.toString();
	}

	private static String encode(String value) {
		try {
			// null becomes an empty value; a model such as My Phone is sent as My+Phone.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
