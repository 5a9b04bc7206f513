/*
 * Feeds a list in which each row shows up to three honours, taken from one Honour[] entry. Slot 0
 * is always filled; slots 1 and 2 may be null and are then made INVISIBLE. Each image comes from
 * FileUtil's cached bitmap when one exists for the URL, and is otherwise downloaded through
 * com.dranoro.util.ImageLoader. Any pending universal-image-loader task on a recycled ImageView is
 * cancelled before the view is reused.
 */
package com.dranoro.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoro.R;
import com.dranoro.bean.Honour;
import com.dranoro.util.FileUtil;
import com.dranoro.util.ImageLoader;

import java.util.ArrayList;

public class HonourAdapter extends BaseAdapter {
	/**
	 * Each element is one row. Index 0 must be non-null and the array must hold at least three
	 * slots, because honours[0] is read without a check and honours[2] is always read. For
	 * example, seven honours become three rows, the last being {h7, null, null}.
	 */
	private ArrayList<Honour[]> array;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public HonourAdapter(Activity activity, ArrayList<Honour[]> array) {
		inflater = LayoutInflater.from(activity);
		this.array = array;
		// This is the app's own com.dranoro.util.ImageLoader and does the downloads; the
		// universal-image-loader singleton below is used only to cancel its tasks.
		imageLoader = new ImageLoader(activity);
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
			convertView = inflater.inflate(R.layout.item_honour, parent, false);
			vh.txt_1 = (TextView) convertView.findViewById(R.id.txt_1);
			vh.txt_2 = (TextView) convertView.findViewById(R.id.txt_2);
			vh.txt_3 = (TextView) convertView.findViewById(R.id.txt_3);
			vh.img_1 = (ImageView) convertView.findViewById(R.id.img_1);
			vh.img_2 = (ImageView) convertView.findViewById(R.id.img_2);
			vh.img_3 = (ImageView) convertView.findViewById(R.id.img_3);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		Honour[] honours = array.get(position);
		vh.txt_1.setText(honours[0].name);
		// A recycled row may still wait for its previous honour's download; it must not land here.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(vh.img_1);
		if (honours[0].url != null) {
			// getBitmap takes no URL, so it is read right after isBitmapExist for the same URL,
			// with nothing between the two calls.
			if(FileUtil.isBitmapExist(honours[0].url)){
				vh.img_1.setImageBitmap(FileUtil.getBitmap());
			} else {
				imageLoader.DisplayImage(honours[0].url, vh.img_1);
			}
		} else {
			// A null URL clears the image, so a recycled row does not keep the previous honour's
			// picture.
			vh.img_1.setImageDrawable(null);
		}

		if (honours[1] == null) {
			// INVISIBLE rather than GONE keeps the empty slot's space, so a part-filled last row
			// stays aligned with the full rows above it.
			vh.img_2.setVisibility(View.INVISIBLE);
			vh.txt_2.setVisibility(View.INVISIBLE);
		} else {
			// Set back to VISIBLE because a recycled row may have hidden this slot for a previous,
			// part-filled row.
			vh.img_2.setVisibility(View.VISIBLE);
			vh.txt_2.setVisibility(View.VISIBLE);
			vh.txt_2.setText(honours[1].name);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(vh.img_2);
			if (honours[1].url != null) {
				if(FileUtil.isBitmapExist(honours[1].url)){
					vh.img_2.setImageBitmap(FileUtil.getBitmap());
				} else {
					imageLoader.DisplayImage(honours[1].url, vh.img_2);
				}
			} else {
				vh.img_2.setImageDrawable(null);
			}
		}

		if (honours[2] == null) {
			vh.img_3.setVisibility(View.INVISIBLE);
			vh.txt_3.setVisibility(View.INVISIBLE);
		} else {
			vh.img_3.setVisibility(View.VISIBLE);
			vh.txt_3.setVisibility(View.VISIBLE);
			vh.txt_3.setText(honours[2].name);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(vh.img_3);
			if (honours[2].url != null) {
				if(FileUtil.isBitmapExist(honours[2].url)){
					vh.img_3.setImageBitmap(FileUtil.getBitmap());
				} else {
					imageLoader.DisplayImage(honours[2].url, vh.img_3);
				}
			} else {
				vh.img_3.setImageDrawable(null);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView txt_1;
		TextView txt_2;
		TextView txt_3;
		ImageView img_1;
		ImageView img_2;
		ImageView img_3;
	}
}
