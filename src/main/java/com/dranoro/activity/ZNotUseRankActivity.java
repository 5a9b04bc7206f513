/*
 * Shows a top-ten ranking with week and month tabs, loaded from a server with Volley. onCreate
 * gathers the ten row slots into four parallel arrays indexed by position and sets up the tab
 * clicks. When a network is available, it also loads the week ranking. getRank parses the records
 * into ranks, stores the tab now shown in state and posts message 1 or 2. The handler then moves
 * the tab underline and either fills the first ranks.size() slots or hides them all. A
 * change_color receiver keeps the background in step with the theme and is unregistered in
 * onDestroy.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.dranoro.bean.Rank;
import com.dranoro.util.ImageLoaderUtil;
import com.dranoro.util.NetUtil;
import com.dranoro.view.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

@SuppressWarnings("unused")
/***
 * لم تستخدم بعد
 *
 * ***/
public class ZNotUseRankActivity extends Activity {

	private LinearLayout linear_back;
	private View line_week;
	private View line_month;
	private TextView txt_week;
	private TextView txt_month;
	private RequestQueue queue;
	private int state = 0;// 0:无周/月排行,1:周排行,2:月排行.
	/**
	 * The slot arrays run in parallel: index i holds the views for place i+1. Their length of ten
	 * caps how many ranks are shown.
	 */
	private TextView[] scores = new TextView[10];
	private TextView[] names = new TextView[10];
	private CircularImage[] heads = new CircularImage[10];
	private LinearLayout[] linearLayouts = new LinearLayout[10];
	/**
	 * Rankings from the last successful response; getRank clears and refills it, and the handler
	 * reads it.
	 */
	private ArrayList<Rank> ranks = new ArrayList<Rank>();
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setTextColor(this.getResources().getColor(R.color.white));
		txt_title.setText(R.string.rank);
		ImageView img_setting = (ImageView) findViewById(R.id.img_setting);
		img_setting.setImageResource(R.drawable.white_back);
		RelativeLayout left = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		linear_back = (LinearLayout) findViewById(R.id.linear_back);
		// linear_back must be bound before this call, which sets its background.
		setColor();
		line_week = findViewById(R.id.line_week);
		line_month = findViewById(R.id.line_month);
		txt_week = (TextView) findViewById(R.id.txt_week);
		txt_week.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tab click sends a request only when online and when that tab is not already
				// shown, so repeated taps on the current tab do nothing.
				if (!NetUtil.isOpenNetwork(ZNotUseRankActivity.this)) {
					Toast.makeText(ZNotUseRankActivity.this, R.string.net_tips1,
							Toast.LENGTH_SHORT).show();
				} else if (state != 1) {
					getRank(URLs.GET_WEEK_RANK, 1);
				}
			}
		});
		txt_month = (TextView) findViewById(R.id.txt_month);
		txt_month.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetUtil.isOpenNetwork(ZNotUseRankActivity.this)) {
					Toast.makeText(ZNotUseRankActivity.this, R.string.net_tips1,
							Toast.LENGTH_SHORT).show();
				} else if (state != 2) {
					getRank(URLs.GET_MONTH_RANK, 2);
				}
			}
		});
		// Posted so it runs after layout, when txt_week has a measured width. Both underlines are
		// given that width.
		txt_week.post(new Runnable() {

			@Override
			public void run() {
				int with = txt_week.getMeasuredWidth();
				ViewGroup.LayoutParams lp = line_week.getLayoutParams();
				lp.width = with;
				line_week.setLayoutParams(lp);
				ViewGroup.LayoutParams lps = line_month.getLayoutParams();
				lps.width = with;
				line_month.setLayoutParams(lps);
			}
		});
		scores[0] = (TextView) findViewById(R.id.txt_score_1);
		scores[1] = (TextView) findViewById(R.id.txt_score_2);
		scores[2] = (TextView) findViewById(R.id.txt_score_3);
		scores[3] = (TextView) findViewById(R.id.txt_score_4);
		scores[4] = (TextView) findViewById(R.id.txt_score_5);
		scores[5] = (TextView) findViewById(R.id.txt_score_6);
		scores[6] = (TextView) findViewById(R.id.txt_score_7);
		scores[7] = (TextView) findViewById(R.id.txt_score_8);
		scores[8] = (TextView) findViewById(R.id.txt_score_9);
		scores[9] = (TextView) findViewById(R.id.txt_score_10);
		names[0] = (TextView) findViewById(R.id.txt_name_1);
		names[1] = (TextView) findViewById(R.id.txt_name_2);
		names[2] = (TextView) findViewById(R.id.txt_name_3);
		names[3] = (TextView) findViewById(R.id.txt_name_4);
		names[4] = (TextView) findViewById(R.id.txt_name_5);
		names[5] = (TextView) findViewById(R.id.txt_name_6);
		names[6] = (TextView) findViewById(R.id.txt_name_7);
		names[7] = (TextView) findViewById(R.id.txt_name_8);
		names[8] = (TextView) findViewById(R.id.txt_name_9);
		names[9] = (TextView) findViewById(R.id.txt_name_10);
		heads[0] = (CircularImage) findViewById(R.id.head_1);
		heads[1] = (CircularImage) findViewById(R.id.head_2);
		heads[2] = (CircularImage) findViewById(R.id.head_3);
		heads[3] = (CircularImage) findViewById(R.id.head_4);
		heads[4] = (CircularImage) findViewById(R.id.head_5);
		heads[5] = (CircularImage) findViewById(R.id.head_6);
		heads[6] = (CircularImage) findViewById(R.id.head_7);
		heads[7] = (CircularImage) findViewById(R.id.head_8);
		heads[8] = (CircularImage) findViewById(R.id.head_9);
		heads[9] = (CircularImage) findViewById(R.id.head_10);
		linearLayouts[0] = (LinearLayout) findViewById(R.id.linear_1);
		linearLayouts[1] = (LinearLayout) findViewById(R.id.linear_2);
		linearLayouts[2] = (LinearLayout) findViewById(R.id.linear_3);
		linearLayouts[3] = (LinearLayout) findViewById(R.id.linear_4);
		linearLayouts[4] = (LinearLayout) findViewById(R.id.linear_5);
		linearLayouts[5] = (LinearLayout) findViewById(R.id.linear_6);
		linearLayouts[6] = (LinearLayout) findViewById(R.id.linear_7);
		linearLayouts[7] = (LinearLayout) findViewById(R.id.linear_8);
		linearLayouts[8] = (LinearLayout) findViewById(R.id.linear_9);
		linearLayouts[9] = (LinearLayout) findViewById(R.id.linear_10);
		// The queue is created before the first getRank call below, which adds to it.
		queue = Volley.newRequestQueue(this);
		imageLoader = ImageLoader.getInstance();
		// The shared loader is initialised with ImageLoaderUtil's configuration before any avatar
		// is displayed.
		imageLoader.init(ImageLoaderUtil.getConfig(this));
		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("com.dranoro.change_color");
		this.registerReceiver(receiver, addFilter);
		// Offline, nothing is loaded and state stays 0, so neither tab is marked until one is
		// tapped while online.
		if (NetUtil.isOpenNetwork(this)) {
			getRank(URLs.GET_WEEK_RANK, 1);
		}
	}

	/** Loads a ranking; on code 0 ranks is refilled and newState becomes the shown tab. */
	private void getRank(String url, final int newState) {
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A nonzero code changes nothing: ranks, state and the rows on screen all keep
				// their previous values.
				if (response.optInt("code") == 0) {
					ranks.clear();
					JSONArray jsonArray = response.optJSONArray("records");
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						JSONObject jobject = jsonArray.optJSONObject(i);
						if (jobject != null) {
							ranks.add(Rank.fromJSON(jobject));
						}
					}
					// state is set before the message is posted, so setLine in the handler reads
					// the new tab. An empty result still switches the tab and leads to message 2.
					state = newState;
					handler.sendEmptyMessage(ranks.size() > 0 ? 1 : 2);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only printed. state is unchanged, so tapping the same tab later
				// retries the request.
				System.out.println(error.getMessage());
			}
		});
		queue.add(jsonObjectRequest);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.dranoro.change_color":
				setColor();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Maps the theme to a background drawable; any value not listed uses purple.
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

	/**
	 * Underlines the shown tab and disables its label, so a disabled label does not fire its click
	 * listener again. State 0 leaves both tabs as they are.
	 */
	private void setLine() {
		if (state == 1) {
			line_week.setVisibility(View.VISIBLE);
			line_month.setVisibility(View.INVISIBLE);
			txt_week.setEnabled(false);
			txt_month.setEnabled(true);
		} else if (state == 2) {
			line_week.setVisibility(View.INVISIBLE);
			line_month.setVisibility(View.VISIBLE);
			txt_week.setEnabled(true);
			txt_month.setEnabled(false);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setLine();
				int size = ranks.size();
				// Slots below ranks.size() are filled and shown, and the rest are hidden. With 4
				// ranks, slots 0-3 show places 1-4 and slots 4-9 are hidden. Ranks past the tenth
				// are not displayed.
				for (int i = linearLayouts.length - 1; i > -1; i--) {
					if (i < size) {
						linearLayouts[i].setVisibility(View.VISIBLE);
						Rank rank = ranks.get(i);
						names[i].setText(rank.name);
						// The score shows the Rank field z as text.
						scores[i].setText(String.valueOf(rank.z));
						// An avatar is requested only for a non-null, non-empty URL.
						if (rank.url != null && !rank.url.equals("")) {
							imageLoader.displayImage(rank.url, heads[i]);
						}
					} else {
						linearLayouts[i].setVisibility(View.INVISIBLE);
					}
				}
				break;
			case 2:
				setLine();
				// An empty result hides all ten slots and shows a toast about the ranking.
				for (int i = 0; i < linearLayouts.length; i++) {
					linearLayouts[i].setVisibility(View.INVISIBLE);
				}
				Toast.makeText(ZNotUseRankActivity.this, R.string.rank_tips1,
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		this.unregisterReceiver(receiver);
	}
}
