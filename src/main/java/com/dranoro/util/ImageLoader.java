package com.dranoro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows a picture from the FileUtil cache, or downloads it and caches it there.
 */
public class ImageLoader {
	private com.nostra13.universalimageloader.core.ImageLoader loader;

	public ImageLoader(Context context) {
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderUtil.getConfig(context));
		}
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (FileUtil.isBitmapExist(url)) {
			// A download still pending for this view (a recycled row) must not replace the picture.
			loader.cancelDisplayTask(imageView);
			imageView.setImageBitmap(FileUtil.getBitmap());
			return;
		}
		loader.displayImage(url, imageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				FileUtil.saveBitmap(loadedImage, imageUri);
			}
		});
	}
}
