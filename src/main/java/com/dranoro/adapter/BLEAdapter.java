/*
 * Feeds a ListView from a shared list of BluetoothDeviceData, filling each row's two TextViews
 * from name and address; after changing the list the caller must call notifyDataSetChanged so the
 * counts stay in step.
 */
package com.dranoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dranoro.R;
import com.dranoro.bean.BluetoothDeviceData;

import java.util.ArrayList;

/**
 * One row per found device: its name and address. The list is the caller's, changed in place.
 */
public class BLEAdapter extends BaseAdapter {
	private ArrayList<BluetoothDeviceData> array;
	private LayoutInflater inflater;

	public BLEAdapter(Context context, ArrayList<BluetoothDeviceData> array) {
		inflater = LayoutInflater.from(context);
		this.array = array;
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
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Rows are inflated once and their TextViews kept in the tag; a recycled row reuses them,
		// which is why both fields are rewritten below for every position.
		if (convertView == null) {
			vh = new ViewHolder();
			// Passing the parent with false gives the row its layout params without attaching it;
			// the ListView adds it itself.
			convertView = inflater.inflate(R.layout.item_ble, parent, false);
			vh.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
			vh.txt_address = (TextView) convertView.findViewById(R.id.txt_address);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		BluetoothDeviceData data = array.get(position);
		vh.txt_name.setText(data.name);
		vh.txt_address.setText(data.address);
		return convertView;
	}

	private class ViewHolder {
		TextView txt_name;
		TextView txt_address;
	}
}
