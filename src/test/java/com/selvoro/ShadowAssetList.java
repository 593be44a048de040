package com.selvoro;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Robolectric lists every file below an asset folder, with its relative path; Android lists the
 * folder's own entries, files and folders, by name. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowAssetList extends ShadowArscAssetManager14 {

	/**
	 * Replaces the asset listing on SDK 34 and up, as registered.
	 */
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		// The base call returns every file below the path, each with its relative path.
		String[] below = ShadowArscAssetManager14.nativeList(ptr, path);
		if (below == null) {
			// A null listing passes through unchanged.
			return null;
		}
		// The set drops repeated folder names and keeps the order they were first seen in.
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String name : below) {
			// "img/a.png" and "img/b.png" both give "img", and "x.txt" stays "x.txt".
			entries.add(name.split("/")[0]);
		}
		return entries.toArray(new String[0]);
	}
}
