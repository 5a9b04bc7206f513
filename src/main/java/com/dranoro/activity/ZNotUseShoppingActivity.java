/*
 * Shows a paged product list fetched from the server and opens an item's content URL in a web
 * screen. Once the list has been laid out, its width goes to the adapter and the first page is
 * requested; later pages come from the list's load-more callback. Each response appends parsed
 * entries to the shared array and posts to the handler. The handler then refreshes the list and
 * advances the page counter, or turns off load-more when the server reports a nonzero code. A
 * receiver registered in onCreate and removed in onDestroy retints the header and Bluetooth icon
 * on theme or connection changes.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.dranoro.adapter.ShoppingAdapter;
import com.dranoro.bean.ShoppingDetail;
import com.dranoro.util.NetUtil;
import com.dranoro.view.CustomListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *购物
 */
public class ZNotUseShoppingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ImageView img_title, img_setting, img_ble;
	private CustomListView listView;
	private ShoppingAdapter shoppingAdapter;
	/**
	 * number is the page index appended to the request URL. code holds the last reply code, with
	 * -1 before any reply.
	 */
	private int number = 0, code = -1;
	/**
	 * Owned jointly with the adapter: responses append to this list and the adapter reads from it.
	 */
	private ArrayList<ShoppingDetail> array = new ArrayList<ShoppingDetail>();
	/**
	 * Message 1 follows a code-0 reply. Message 2 follows any other code and ends paging.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// The load-more indicator is cleared before anything else, whatever the
					// outcome.
					listView.onLoadMoreComplete();
					// The page counter advances only when the list holds entries, so an empty
					// first page is requested again on the next load.
					if (code == 0 && array.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						shoppingAdapter.notifyDataSetChanged();
						number++;
					}
					break;
				case 2:
					listView.onLoadMoreComplete();
					// Stops further load-more callbacks after the server reports no more data.
					listView.setCanLoadMore(false);
					Toast.makeText(ZNotUseShoppingActivity.this, R.string.no_more, Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	private RequestQueue queue;
	/**
	 * A theme change retints the header only when needAnimation is true, and the Bluetooth icon
	 * only while connected. A disconnect always resets the icon.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dranoro.change_color".equals(action)) {
				if (intent.getBooleanExtra("needAnimation", false)) {
					setColor();
				}
				if (MyApplication.isConnected) {
					setBleImg();
				}
			} else if ("com.dranoro.ble_disconnected".equals(action)) {
				img_ble.setImageResource(R.drawable.ble_c);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping);
		queue = Volley.newRequestQueue(this);

		img_title = (ImageView) findViewById(R.id.img_title);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		// Replaced right after by setColor according to the theme.
		img_setting.setImageResource(R.drawable.back);
		((RelativeLayout) findViewById(R.id.relative_title_1eft)).setOnClickListener(this);

		img_ble = (ImageView) findViewById(R.id.img_ble);
		((RelativeLayout) findViewById(R.id.relative_title_right)).setOnClickListener(this);
		if (MyApplication.isConnected) {
			setBleImg();
		} else {
			img_ble.setImageResource(R.drawable.ble_c);
		}
		setColor();

		listView = (CustomListView) findViewById(R.id.list_shopping);
		listView.setCanRefresh(false);
		// Posted so it runs after layout, when getWidth returns the measured width. The adapter,
		// listeners and first fetch all start here.
		listView.post(new Runnable() {
			@Override
			public void run() {
				int width = listView.getWidth();
				shoppingAdapter = new ShoppingAdapter(ZNotUseShoppingActivity.this, array);
				shoppingAdapter.setWidth(width);
				listView.setAdapter(shoppingAdapter);
				listView.setOnLoadListener(new ShoppingMore());
				listView.setOnItemClickListener(ZNotUseShoppingActivity.this);
				getShopping();
			}
		});

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dranoro.change_color");
		intentFilter.addAction("com.dranoro.ble_disconnected");
		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * PINK and LIGHT_PINK share images. Unlisted colours use purple.
	 */
	private void setColor() {
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_setting.setImageResource(R.drawable.back_g);
				img_title.setImageResource(R.drawable.logo_g);
				break;
			case ThemeColor.PINK:
			case ThemeColor.LIGHT_PINK:
				img_setting.setImageResource(R.drawable.back_p);
				img_title.setImageResource(R.drawable.logo_p);
				break;
			case ThemeColor.VIOLET:
				img_setting.setImageResource(R.drawable.back_v);
				img_title.setImageResource(R.drawable.logo_v);
				break;
			case ThemeColor.BROWN:
				img_setting.setImageResource(R.drawable.back_b);
				img_title.setImageResource(R.drawable.logo_b);
				break;
			case ThemeColor.BLUE:
				img_setting.setImageResource(R.drawable.back_blue);
				img_title.setImageResource(R.drawable.logo_blue);
				break;
			case ThemeColor.DEEP_RED:
				img_setting.setImageResource(R.drawable.back_dr);
				img_title.setImageResource(R.drawable.logo_dr);
				break;
			default:
				img_setting.setImageResource(R.drawable.back_purple);
				img_title.setImageResource(R.drawable.logo_purple);
				break;
		}
	}

	/**
	 * Picks the themed connected icon. The disconnected icon is set elsewhere.
	 */
	private void setBleImg() {
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_ble.setImageResource(R.drawable.ble_o_g);
				break;
			case ThemeColor.PINK:
			case ThemeColor.LIGHT_PINK:
				img_ble.setImageResource(R.drawable.ble_o_p);
				break;
			case ThemeColor.VIOLET:
				img_ble.setImageResource(R.drawable.ble_o_v);
				break;
			case ThemeColor.BROWN:
				img_ble.setImageResource(R.drawable.ble_o_b);
				break;
			case ThemeColor.BLUE:
				img_ble.setImageResource(R.drawable.ble_o_blue);
				break;
			case ThemeColor.DEEP_RED:
				img_ble.setImageResource(R.drawable.ble_o_dr);
				break;
			default:
				img_ble.setImageResource(R.drawable.ble_o_purple);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.relative_title_1eft:
				finish();
				break;
			case R.id.relative_title_right:
				// The right header area opens BLEActivity.
				Intent intent = new Intent(this, BLEActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes array directly. An entry without a contentUrl shows
		// shopping_tips instead of opening the web screen.
		if (NetUtil.isOpenNetwork(this)) {
			String url = array.get(position).contentUrl;
			if (url != null) {
				Intent intent = new Intent(this, ZNotUseWebActivity.class);
				intent.putExtra("url", array.get(position).contentUrl);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.shopping_tips, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}

	}

	private void getShopping() {
		if (NetUtil.isOpenNetwork(this)) {
			// For example, number 2 requests URLs.SHOPPING followed by "2". A null body makes
			// Volley send a GET.
			final String url = URLs.SHOPPING + number;
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					System.out.println(response);
					code = response.optInt("code");
					if (code == 0) {
						JSONArray jsonArray = response.optJSONArray("records");
						// A missing records array or non-object entries are skipped, and the
						// handler is still told the page succeeded.
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jobject = jsonArray.optJSONObject(i);
								if (jobject != null) {
									ShoppingDetail shoppingDetail = ShoppingDetail.getDetail(jobject);
									array.add(shoppingDetail);
								}
							}
						}
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					System.out.println(url);
					String erro = error.getMessage();
					// number is unchanged on error, so the next load-more retries the same page.
					listView.onLoadMoreComplete();
					Toast.makeText(ZNotUseShoppingActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
				}
			});
			queue.add(jsonObjectRequest);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Checks the network before fetching. With no network it clears the indicator itself, since no
	 * reply will do so.
	 */
	private class ShoppingMore implements CustomListView.OnLoadMoreListener
	{
		@Override
		public void onLoadMore() {
			if (NetUtil.isOpenNetwork(ZNotUseShoppingActivity.this)) {
				getShopping();
			} else {
				listView.onLoadMoreComplete();
				Toast.makeText(ZNotUseShoppingActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
