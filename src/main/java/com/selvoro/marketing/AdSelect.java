package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selvoro.util.ServerComm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

/**
 *
 * AdSelect is used to select either a specific ad, or a random ad, of a specified type for viewing.
 *
 */
public class AdSelect {
	// Ad types; each one is a subdirectory of the media root.
	public static final String PREAD = "pp";
	public static final String BANNER = "bn";
	public static final String VIDEO = "vo";
	public static final String INTERSTITIAL = "it";
	public static final String APPOSTER = "ap";
	public static final String APPSPOT = "as";
	
	// Shares its directory with PREAD.
	public static final String POSTAD = "pp";
	
	// Name of the media directory, both on external storage and in the assets.
	public static final String MEDIA_ROOT = "kc_sys_media";
	
	private Context context;
	private String apkName;
	private Random rnd;
	private File mediaRoot;
	
	/**
	 * Allows storage and retrieval of Advertisements for a variety of supported locations.
	 * 
	 * @param context   A valid Context to use the cache.
	 */
	public AdSelect(Context context) {
		// The context passed in must be valid
		this.context = context;
		
		// No ad has been loaded yet.
		this.apkName = null;
		
		this.rnd = new Random();
		
		this.mediaRoot = new File(Environment.getExternalStorageDirectory() + "/Android/data/" +
				MEDIA_ROOT);
	}
	
	/**
	 * The first call also creates the media root, so each later call only adds its own
	 * subdirectory.
	 */
	public void createCache() {
		createCache(AdSelect.BANNER);
		createCache(AdSelect.INTERSTITIAL);
		createCache(AdSelect.APPSPOT);
		createCache(AdSelect.VIDEO);
		createCache(AdSelect.APPOSTER);
		// PREAD and POSTAD share "pp", so this one call covers both.
		createCache(AdSelect.PREAD);
	}
	
	public Bitmap getNamedCachedAd(String adType, String apkName) {
		// This method is used to retrieve just the actual image, and the apk name.
		Bitmap bmp = null;
		
		if (apkName != null) {
			// Double check that our file exists!
			File dir = new File(mediaRoot + File.separator + adType + File.separator + apkName);
			// Unlike getCachedAd, a missing named file gives null here rather than a random ad.
			if (!dir.exists()) {
				this.apkName = null;
				return null;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decode at full 32-bit color rather than a smaller pixel format.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			this.apkName = apkName;
			bmp = BitmapFactory.decodeFile(dir.getAbsolutePath(), opts);
		} else {
			this.apkName = null;
		}
		
		// We have our display bitmap or null...return it.
		return bmp;
	}
	
	/**
	 * Retrieve a random, previously-saved advertisement from the cache.
	 * 
	 * @param adType One of the ad type constants defined in this class.
	 * @return A Bitmap containing the advertisement, or null, if no advertisements have been previously cached.
	 */
	public Bitmap getCachedAd(String adType) {
		return getCachedAd(adType, null);
	}
	
	/**
	 * Retrieve a random, previously-saved advertisement from the cache.
	 * Allows the call to specify the apkName to be fetched, which will be returned by this method if it still exists
	 * within the cache.
	 * 
	 * @param adType One of the ad type constants defined in this class.
	 * @param apkName If valid, this advertisement will be fetched, rather than a random ad.
	 * @return A Bitmap containing the advertisement, or null, if no advertisements have been previously cached.
	 */
	public Bitmap getCachedAd(String adType, String apkName) {
		if (apkName != null) {
			// Double check that our file exists!
			File dir = new File(mediaRoot + File.separator + adType + File.separator + apkName);
			// If the named file is missing, fall through and pick a random ad instead of returning
			// null.
			if (dir.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				this.apkName = apkName;
				return BitmapFactory.decodeFile(dir.getAbsolutePath(), opts);
			}
		}
		File dir = new File(mediaRoot + File.separator + adType);
		if (!dir.exists()) {
			// A cache should have been created before getCachedAd is called.
			logMessage("Error 5: !dir.exists()");
			this.apkName = null;
			return null;
		}
		ArrayList<File> adList = new ArrayList<File>();
		File[] adFiles = dir.listFiles();
		for (int i = 0; i < adFiles.length; i++) {
			// Strip off the extension and any "_" suffix before checking the name.
			String cFile = adFiles[i].getName().substring(0, adFiles[i].getName().lastIndexOf("."));
			if (cFile.lastIndexOf("_") > -1) {
				cFile = cFile.substring(0, cFile.lastIndexOf("_"));
			}
			// Skip files named after this app's own package and files without a name.
			if ((cFile.indexOf(this.context.getPackageName()) == -1) && (cFile.length() > 0)) {
				adList.add(adFiles[i]);
			}
		}
		// Here, cycle through the list of selected ads.
		if (adList.size() == 0) {
			// nothing to show.
			this.apkName = null;
			return null;
		}
		// Drop the landscape variants.
		for (int i = (adList.size() - 1); i >= 0; i--) {
			// Walk backwards so that removing an entry does not shift the indexes still to be
			// visited.
			if (adList.get(i).getName().indexOf("_landscape") > -1) {
				adList.remove(i);
			}
		}
		// The list can become empty again once the landscape files are removed.
		if (adList.size() == 0) {
			this.apkName = null;
			return null;
		}
		// nextInt needs a positive bound; the size check just above ensures adList is not empty
		// here.
		File selFile = adList.get(rnd.nextInt(adList.size()));
		// The stored name keeps its extension, so getAdName can strip it later and callers can
		// pass it back in as apkName.
		this.apkName = selFile.getName();
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(selFile.getAbsolutePath(), opts);
	}
	
	/**
	 * In some cases, the developer may need to know exactly what advertisement was most recently retrieved, 
	 * either via getCachedAd, or via getNamedCachedAd.
	 * 
	 * @return The name of the currently-loaded advertisement, or null if no advertisement was previously loaded.
	 */
	public String getAdName() {
		String retVal = null;
		// For example, "com.a.b.png" gives "com.a.b"; a name with no "." gives null.
		if ((this.apkName != null) && (this.apkName.indexOf(".") > -1)) {
			retVal = this.apkName.substring(0, this.apkName.lastIndexOf("."));
		}
		return retVal;
	}
	
	public void addAdToCache(Bitmap bmp, String apkName, String adType) {
		File dir = new File(mediaRoot + File.separator + adType + File.separator + apkName);
		// Existing files are never overwritten, so the first saved image under a name stays in
		// use.
		if (dir.exists()) {
			// file already exists.
			return;
		}
		Bitmap.CompressFormat cFmt = Bitmap.CompressFormat.JPEG;
		// The format comes only from the last four characters: ".png" in any case gives PNG, and
		// everything else gives JPEG at quality 100.
		if (apkName.substring(apkName.length() - 4).equalsIgnoreCase(".png")) {
			cFmt = Bitmap.CompressFormat.PNG;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dir.getAbsolutePath());
			// A write failure leaves no trace; the caller gets no result either way.
			bmp.compress(cFmt, 100, out);
		} catch (FileNotFoundException e) {
			// Couldn't open requested file.
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void createCache(String adType) {
		// The ".nomedia" file keeps the media scanner from indexing the cached images in the
		// gallery.
		if (!mediaRoot.exists()) {
			// Report unexpected storage paths to the server before creating the root.
			checkRootDir();
			mediaRoot.mkdir();
			try {
				new File(mediaRoot + File.separator + ".nomedia").createNewFile();
			} catch (IOException e) {
				// file can't be created?
			}
		}
		File path = new File(mediaRoot + File.separator + adType);
		if (path.exists()) {
			// Nothing to do...path was already created, and should have files.
		} else {
			// Create path, and ".nomedia".
			path.mkdir();
			try {
				new File(path + File.separator + ".nomedia").createNewFile();
				// Now, dump our assets into the directory.
				String[] fileList = null;
				try {
					// Asset paths always use "/", which is what File.separator is on Android.
					fileList = this.context.getAssets().list(MEDIA_ROOT + File.separator + adType);
				} catch (IOException e) {
					// The assets could not be listed.
					logMessage("Error 2: " + e.getMessage());
				}
				for (int i = 0; i < fileList.length; i++) {
					InputStream inStream = null;
					OutputStream outStream = null;
					try {
						File destFile = new File(mediaRoot + File.separator + adType, fileList[i]);
						// Files already on storage are kept, so a downloaded ad with an asset's
						// name is not replaced.
						if (destFile.exists()) {
							continue;
						}
						inStream = this.context.getAssets().open(MEDIA_ROOT + File.separator + adType + File.separator + fileList[i]);
						outStream = new FileOutputStream(destFile);
						int len;
						// Copy in 1024-byte chunks; the last chunk may be partial, so only len
						// bytes are written.
						byte[] buffer = new byte[1024];
						while ((len = inStream.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
					} catch (IOException e) {
						logMessage("Error 3: " + e.getMessage());
						// Something broke.
					} finally {
						try {
							// Close the files!
							if (inStream != null) {
								inStream.close();
							}
							if (outStream != null) {
								outStream.close();
							}
						} catch (IOException e) {
							logMessage("Error 3: " + e.getMessage());
						}
					}
				}
			} catch (IOException e) {
				// The ".nomedia" file could not be created.
				logMessage("Error 1: " + e.getMessage());
			}
		}
	}

	private void checkRootDir() {
		final String[] dirs = new String[] {"/mnt/sdcard/Android/data", "/sdcard/Android/data", "/storage/sdcard0/Android/data"};
		boolean found = false;
		// The loop does not stop early; one existing directory is enough to skip the report.
		for (int i = 0; i < dirs.length; i++) {
			File f = new File(dirs[i]);
			if (f.exists()) {
				found = true;
			}
		}
		if (!found) {
			// None of the known root directories exists; report the storage path to the server.
			ServerComm comm = new ServerComm((Activity) this.context);
			String data = "https://android.adserver.example/android/ad/videoad/log_system_messages.pl?" +
					"message_type=file_path&source=n&message=" +
					URLEncoder.encode(Environment.getExternalStorageDirectory().getAbsolutePath()) +
					"&" + UserInfos.UserParams((Activity) this.context); 
			logMessage(data);
			comm.setServerUrl(data);
			comm.setMethod(ServerComm.Method.METHOD_GET);
			comm.setProtocol(ServerComm.Protocol.PROTOCOL_HTTPS);
			comm.connect(null);
		}
	}

	private static void logMessage(String dataKey) {
		// Each line gets its own "[AdSelect]" prefix, so a multi-line message stays tagged in the
		// log.
		if (dataKey.indexOf("\n") > -1) {
			// Print out a multi-line log.
			String[] msgLine = dataKey.split("\n");
			for (int i = 0; i < msgLine.length; i++) {
				System.out.println("[AdSelect] " + msgLine[i]);
			}
			return;
		}
		System.out.println("[AdSelect] " + dataKey);
	}
}
