package com.raltelin.androidim.freelite.util;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads Twitter profile images. Whatever cannot be loaded (no URL, no network, not an image)
 * shows the default profile image set at start.
 */
public class GetTweeterImage {

	private static Drawable defaultProfileImage;

	public static void setDefaultProfileImage(Drawable argDrawable) {
		defaultProfileImage = argDrawable;
	}

	/**
	 * Fetches the image at argUrl over HTTP and returns it, or the default profile image.
	 */
	public static Drawable ImageOperations(String argUrl) {
		if (argUrl == null || argUrl.length() == 0) {
			return defaultProfileImage;
		}
		try {
			InputStream is = new URL(argUrl).openStream();
			try {
				Drawable drawable = Drawable.createFromStream(is, "src");
				return (drawable != null) ? drawable : defaultProfileImage;
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.d("GetTweeterImage-ImageOperations()", "could not load " + argUrl + " : " + e);
			return defaultProfileImage;
		}
	}
}
