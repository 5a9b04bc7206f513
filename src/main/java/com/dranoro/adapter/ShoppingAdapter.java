/*
 * Shows one image for each ShoppingDetail, in an ImageView whose height is set to width × rate
 * when the row view is first inflated. An image is taken from FileUtil's disk cache when it
 * exists, and otherwise downloaded with the universal-image-loader singleton. The shared
 * loadListener writes each completed download to FileUtil, so later binds of that URL read from
 * disk. setWidth must be called before rows are first created; until then width and rate are 0,
 * which gives height 0.
 */
package com.dranoro.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dranoro.R;
import com.dranoro.bean.ShoppingDetail;
import com.dranoro.util.FileUtil;
import com.dranoro.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ShoppingAdapter extends BaseAdapter {
	private ArrayList<ShoppingDetail> array;
	private LayoutInflater inflater;
	/**
	 * A single listener instance serves every row; it keys on the image URI, not on the row.
	 */
	private ImageLoadListener loadListener = new ImageLoadListener();
	private ImageLoader imageLoader;
	private int width;
	private float rate;

	public ShoppingAdapter(Activity activity, ArrayList<ShoppingDetail> array) {
		inflater = LayoutInflater.from(activity);
		this.array = array;
		imageLoader = ImageLoader.getInstance();
        imageLoader.init( ImageLoaderUtil.getConfig(activity) );
	}

	/**
	 * rate is set only here, at 1.775. For example, width 400 gives (int)(400 × 1.775) = 710 as
	 * the image height.
	 */
	public void setWidth(int width) {
		this.rate = 1.775f;
		this.width = width;
	}

	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_shopping, parent,
					false);
			vh.img = (ImageView) convertView.findViewById(R.id.img_shopping);
			
			ViewGroup.LayoutParams layoutParams = vh.img.getLayoutParams();  
	        // Runs only when a view is inflated; recycled views keep their height, so a later
	        // setWidth affects only newly inflated rows.
	        layoutParams.height =(int)(width * rate);  
	        System.out.println("width=" + width);
	        System.out.println("layoutParams.height=" + layoutParams.height);
	        vh.img.setLayoutParams(layoutParams); 
	        
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// A recycled view may still wait for the previous item's download; it must not land here.
		imageLoader.cancelDisplayTask(vh.img);
		if (array.get(position).imgUrl != null) {
			// getBitmap takes no URL, so it is read immediately after isBitmapExist for the same
			// URL.
			if (FileUtil.isBitmapExist(array.get(position).imgUrl)) {
				vh.img.setImageBitmap(FileUtil.getBitmap());
			} else {
				imageLoader.displayImage(array.get(position).imgUrl, vh.img, loadListener);
			}
		} else {
			// A null URL clears the image so a recycled view does not show the previous item's
			// picture.
			vh.img.setImageDrawable(null);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView img;
	}

	// Caches each downloaded image on disk
	private class ImageLoadListener implements ImageLoadingListener {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// The bitmap is saved under the same URI string that getView later passes to
			// isBitmapExist, which lets the next bind of that item read the image from disk.
			FileUtil.saveBitmap(loadedImage, imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

	}
}
