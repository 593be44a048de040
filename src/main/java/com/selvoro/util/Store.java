package com.selvoro.util;

/**
 * Links into the app store.
 */
public class Store {

	/**
	 * The store page of a package; source names the place in the app the link was opened from.
	 */
	public static String getProductLink(String packageId, String source) {
		// "%3D" keeps "utm_source=Rating" as one referrer value: "…&referrer=utm_source%3DRating".
		// The source itself is not encoded.
		return "market://details?id=" + packageId + "&referrer=utm_source%3D" + source;
	}

	/**
	 * The ad-free edition is published under the free package's name plus ".premium".
	 */
	public static String getPremiumPackageId(String packageName) {
		// For example, "com.selvoro.x" gives "com.selvoro.x.premium".
		return packageName + ".premium";
	}
}
