/*
 * Displays a user's honours as a grid of three per row, loaded page by page from a server with
 * Volley. onCreate binds the views, attaches the adapter to the row list and starts the first load
 * through the same load-more listener the list itself calls. getHonours requests the current page
 * and collects its records into a flat buffer, then posts message 1 or 2 to the handler. On
 * message 1 the handler groups the buffer into rows, refreshes the adapter and advances the page;
 * on message 2 it turns further loading off. A receiver registered in onCreate and unregistered in
 * onDestroy keeps the background and BLE icon in step with theme and connection broadcasts.
 */
package com.dranoro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.URLs;
import com.dranoro.adapter.HonourAdapter;
import com.dranoro.bean.Honour;
import com.dranoro.util.NetUtil;
import com.dranoro.view.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class ZNotUseHonourActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Title-bar icon that shows whether a BLE device is connected; set in onCreate and changed by
	 * the receiver.
	 */
	private ImageView img_ble;
	private CustomListView list_honour;
	private HonourAdapter honourAdapter;
	private RequestQueue queue;
	/**
	 * Flat buffer of honours parsed from the latest response; the handler empties it once it has
	 * been grouped into rows.
	 */
	private ArrayList<Honour> honourArrayList = new ArrayList<Honour>();
	/**
	 * Rows of three shown by the list. The adapter is given this same list object, so rows
	 * appended here appear after notifyDataSetChanged. The trailing slots of a page's last row can
	 * be null.
	 */
	private ArrayList<Honour[]> array = new ArrayList<Honour[]>();
	private LinearLayout linear_back;
	/**
	 * Code field of the last response; the handler groups the buffer only when it is 0.
	 */
	private int code = -1;
	/**
	 * Zero-based page requested next. It advances only after a non-empty page is grouped, so a
	 * failed or empty load asks for the same page again.
	 */
	private int pageNo = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_honour);
		queue = Volley.newRequestQueue(this);
		ImageView img_title = (ImageView) findViewById(R.id.img_title);
		img_title.setImageResource(R.drawable.logo_w);
		ImageView img_setting = (ImageView) findViewById(R.id.img_setting);
		img_setting.setImageResource(R.drawable.white_back);
		RelativeLayout left = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		left.setOnClickListener(this);
		img_ble = (ImageView) findViewById(R.id.img_ble);
		RelativeLayout right = (RelativeLayout) findViewById(R.id.relative_title_right);
		right.setOnClickListener(this);
		if (MyApplication.isConnected) {
			setBleImg();
		}else {
			img_ble.setImageResource(R.drawable.ble_c);
		}
		linear_back = (LinearLayout) findViewById(R.id.linear_back);
		setColor();
		list_honour = (CustomListView) findViewById(R.id.list_honour);
		// Pull-to-refresh is off, so the list only grows through load-more.
		list_honour.setCanRefresh(false);
		honourAdapter = new HonourAdapter(ZNotUseHonourActivity.this, array);
		HonourMore honourMore = new HonourMore();
		list_honour.setOnLoadListener(honourMore);
		list_honour.setAdapter(honourAdapter);
		// Calls the listener directly to fetch page 0 on open, with the same offline check as a
		// scroll-triggered load.
		honourMore.onLoadMore();
		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("com.dranoro.change_color");
		addFilter.addAction("com.dranoro.ble_disconnected");
		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, addFilter);
	}

	/**
	 * Maps MyApplication.color to a background drawable; any value not listed falls back to the
	 * purple one.
	 */
	private void setColor() {
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			linear_back.setBackgroundResource(R.drawable.base_g);
			break;
		case ThemeColor.PINK:
			linear_back.setBackgroundResource(R.drawable.base_p);
			break;
		case ThemeColor.VIOLET:
			linear_back.setBackgroundResource(R.drawable.base_v);
			break;
		case ThemeColor.BROWN:
			linear_back.setBackgroundResource(R.drawable.base_b);
			break;
		case ThemeColor.LIGHT_PINK:
			linear_back.setBackgroundResource(R.drawable.base_lp);
			break;
		case ThemeColor.BLUE:
			linear_back.setBackgroundResource(R.drawable.base_blue);
			break;
		case ThemeColor.DEEP_RED:
			linear_back.setBackgroundResource(R.drawable.base_dr);
			break;
		default:
			linear_back.setBackgroundResource(R.drawable.base_purple);
			break;
		}
	}

	private void setBleImg() {
		img_ble.setImageResource(R.drawable.ble_o_w);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left title area closes the screen and the right one opens BLEActivity.
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.relative_title_right:
			Intent intent = new Intent(ZNotUseHonourActivity.this, BLEActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The background is redrawn only when needAnimation is true. The BLE icon is switched
			// to the connected image on every change_color broadcast while connected.
			if ("com.dranoro.change_color".equals(action)) {
				boolean needAnimation = intent.getBooleanExtra("needAnimation",
						false);
				if (needAnimation) {
					setColor();
				}
				if (MyApplication.isConnected) {
					setBleImg();
				}
			}else if("com.dranoro.ble_disconnected".equals(action)){
				// Shows the disconnected icon without checking MyApplication.isConnected.
				img_ble.setImageResource(R.drawable.ble_c);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue's dispatching once the screen is destroyed.
		queue.stop();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Online, the next page is requested. Offline, the load-more footer is completed at once so it
	 * does not stay in the loading state, and a toast is shown.
	 */
	private class HonourMore implements CustomListView.OnLoadMoreListener {

		@Override
		public void onLoadMore() {
			if (!NetUtil.isOpenNetwork(ZNotUseHonourActivity.this)) {
				list_honour.onLoadMoreComplete();
				Toast.makeText(ZNotUseHonourActivity.this, R.string.net_tips1,
						Toast.LENGTH_SHORT).show();
			} else {
				getHonours();
			}
		}

	}

	private void getHonours() {
		// The query text is appended directly to URLs.GET_HONOURS, so that constant must end where
		// a query parameter can begin, and MyApplication.user must be set. For example, pageNo 2
		// appends "userId=<id>&pageNo=2".
		String url = URLs.GET_HONOURS + "userId=" + MyApplication.user.id + "&pageNo=" + pageNo;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				code = response.optInt("code");
				JSONArray jsonArray = response.optJSONArray("records");
				// Records are added only when code is 0 and a records array is present; null
				// entries are skipped.
				for (int i = 0; code == 0 && jsonArray != null && i < jsonArray.length(); i++) {
					JSONObject jobject = jsonArray.optJSONObject(i);
					if (jobject != null) {
						honourArrayList.add(Honour.fromJson(jobject));
					}
				}
				// Sends message 1 if anything was parsed, else 2. A nonzero code or an empty page
				// therefore ends load-more.
				handler.sendEmptyMessage(honourArrayList.size() > 0 ? 1 : 2);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println(error.getMessage());
				// Completes the footer and leaves pageNo as it was, so the next load-more retries
				// the same page.
				list_honour.onLoadMoreComplete();
				Toast.makeText(ZNotUseHonourActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
			}
		});
		queue.add(jsonObjectRequest);
	}

	/**
	 * Bound to the looper of the thread that constructs the activity, which is where the list and
	 * adapter are updated.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				list_honour.onLoadMoreComplete();
				if (code == 0 && honourArrayList.size() > 0) {
					// group the honours into rows of three
					int rowNum = honourArrayList.size() / 3;
					// Rounds the row count up. With 7 honours, 7/3 gives 2 and the remainder of 1
					// makes it 3 rows.
					if (honourArrayList.size() % 3 != 0) {
						rowNum++;
					}
					for (int i = 0; i < rowNum; i++) {
						// Each row has three slots. The first is always filled because i*3 stays
						// below the buffer size, and the others are null past the end. With 7
						// honours, row 2 holds index 6 and two nulls.
						Honour[] rowHonours = new Honour[3];
						rowHonours[0] = honourArrayList.get(i * 3 + 0);
						if ((i * 3 + 1) < honourArrayList.size()) {
							rowHonours[1] = honourArrayList.get(i * 3 + 1);
						} else {
							rowHonours[1] = null;
						}
						if ((i * 3 + 2) < honourArrayList.size()) {
							rowHonours[2] = honourArrayList.get(i * 3 + 2);
						} else {
							rowHonours[2] = null;
						}
						array.add(rowHonours);
					}
					honourAdapter.notifyDataSetChanged();
					// Clears the buffer before the next page arrives, so the same honours are not
					// added as rows twice.
					honourArrayList.clear();
					pageNo++;
				}
				break;
			case 2:
				list_honour.onLoadMoreComplete();
				// Stops further load-more calls, and the toast says there is nothing more to load.
				list_honour.setCanLoadMore(false);
				Toast.makeText(ZNotUseHonourActivity.this, R.string.no_more,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

}
