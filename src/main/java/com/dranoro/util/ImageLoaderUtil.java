/*
 * Builds the one configuration that ImageLoader installs on the shared Universal Image Loader
 * instance the first time it is used.
 */
package com.dranoro.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtil {

	/**
	 * Images are kept in memory and on disk.
	 */
	public static ImageLoaderConfiguration getConfig(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// The application context is used so the singleton loader, which keeps this configuration,
		// holds no Activity.
		return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
	}
}
