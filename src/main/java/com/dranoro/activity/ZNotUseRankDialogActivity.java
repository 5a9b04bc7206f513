/*
 * Shows a themed ranking dialog that lists up to ten entries for a week tab or a month tab.
 * onCreate sizes the close button and margins from the screen width, binds ten rows of views and
 * applies the theme colors. It also registers a receiver for color changes and, if the network is
 * up, fetches the week ranking. getRank sends a Volley request whose response refills the shared
 * ranks list and state, then sends message 1 or 2 to the handler, which moves the tab underline
 * and fills or hides the rows. onDestroy stops the queue and unregisters the receiver.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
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
import com.dranoro.util.ScreenUtil;
import com.dranoro.view.CircularImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 排名
 */
public class ZNotUseRankDialogActivity extends Activity {
	
	/**
	 * Set only in getRank after a code-0 response, so the tab click checks compare against the
	 * last loaded tab, not the last requested one.
	 */
	private int state=0;//0初始，1周排行榜,2月排行
	private RequestQueue queue;
	private ImageView img_close;
	private TextView txt_week,txt_month;
	private View line_week,line_month;
	private ImageLoader imageLoader;
	/**
	 * These four arrays are parallel: index i holds the views of rank position i+1, and the
	 * handler indexes them with the same i as ranks.
	 */
	private TextView[] scores=new TextView[10];
	private TextView[] names=new TextView[10];
	private CircularImage[] heads=new CircularImage[10];

	private LinearLayout[] linearLayouts=new LinearLayout[10];
	private RelativeLayout relative_1;
	
	/**
	 * Written by the response callback in getRank and read by the handler when it fills the rows.
	 */
	private  ArrayList<Rank> ranks=new ArrayList<Rank>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank_dialog);
		
		queue = Volley.newRequestQueue(this);
		//初始化动态参数
		DisplayMetrics dm = ScreenUtil.getScreenData(this);
		
		img_close=(ImageView) findViewById(R.id.img_close);
		LayoutParams params=img_close.getLayoutParams();
		// The close button is a square one twelfth of the screen width, e.g. 1080 px wide gives 90
		// px.
		params.width=dm.widthPixels/12;
		params.height=params.width;
		
		//设置主布局
		relative_1=(RelativeLayout) findViewById(R.id.relative_1);
		MarginLayoutParams marginParams=(MarginLayoutParams) relative_1.getLayoutParams();
		// The margins derive from that side: with 90 px they are top 45, right 30 and bottom 90.
		marginParams.topMargin=params.height/2;
		marginParams.rightMargin=params.height/3;
		marginParams.bottomMargin=params.height;
		
		img_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZNotUseRankDialogActivity.this.finish();
			}
		});
		
		//设置线条的宽
		line_week=findViewById(R.id.line_week);
		line_month=findViewById(R.id.line_month);
		txt_week=(TextView) findViewById(R.id.txt_week);
		txt_week.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetUtil.isOpenNetwork(ZNotUseRankDialogActivity.this)) {
					// Re-fetches only when week is not already the loaded tab.
					if (state!=1) {
						getRank(URLs.GET_WEEK_RANK, 1);
					}
				} else {
					Toast.makeText(ZNotUseRankDialogActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
				}
			}
		});
		//月
		txt_month=(TextView) findViewById(R.id.txt_month);
		txt_month.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetUtil.isOpenNetwork(ZNotUseRankDialogActivity.this)) {
					if (state!=2) {
						getRank(URLs.GET_MONTH_RANK, 2);
					}
				} else {
					Toast.makeText(ZNotUseRankDialogActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Posting defers this until after layout, when the measured width is known; both
		// underlines take the week label's width.
		txt_week.post(new Runnable() {
			@Override
			public void run() {
				int w=txt_week.getMeasuredWidth();
				LayoutParams weekParams=line_week.getLayoutParams();
				weekParams.width=w;
				line_week.setLayoutParams(weekParams);
				
				LayoutParams monthParams=line_month.getLayoutParams();
				monthParams.width=w;
				line_month.setLayoutParams(monthParams);
			}
		});
		
		//设置分数,名字,头像,线性
		scores[0]=(TextView) findViewById(R.id.txt_score_1);
		scores[1]=(TextView) findViewById(R.id.txt_score_2);
		scores[2]=(TextView) findViewById(R.id.txt_score_3);
		scores[3]=(TextView) findViewById(R.id.txt_score_4);
		scores[4]=(TextView) findViewById(R.id.txt_score_5);
		scores[5]=(TextView) findViewById(R.id.txt_score_6);
		scores[6]=(TextView) findViewById(R.id.txt_score_7);
		scores[7]=(TextView) findViewById(R.id.txt_score_8);
		scores[8]=(TextView) findViewById(R.id.txt_score_9);
		scores[9]=(TextView) findViewById(R.id.txt_score_10);
		
		names[0]=(TextView) findViewById(R.id.txt_name_1);
		names[1]=(TextView) findViewById(R.id.txt_name_2);
		names[2]=(TextView) findViewById(R.id.txt_name_3);
		names[3]=(TextView) findViewById(R.id.txt_name_4);
		names[4]=(TextView) findViewById(R.id.txt_name_5);
		names[5]=(TextView) findViewById(R.id.txt_name_6);
		names[6]=(TextView) findViewById(R.id.txt_name_7);
		names[7]=(TextView) findViewById(R.id.txt_name_8);
		names[8]=(TextView) findViewById(R.id.txt_name_9);
		names[9]=(TextView) findViewById(R.id.txt_name_10);
		
		heads[0]=(CircularImage) findViewById(R.id.head_1);
		heads[1]=(CircularImage) findViewById(R.id.head_2);
		heads[2]=(CircularImage) findViewById(R.id.head_3);
		heads[3]=(CircularImage) findViewById(R.id.head_4);
		heads[4]=(CircularImage) findViewById(R.id.head_5);
		heads[5]=(CircularImage) findViewById(R.id.head_6);
		heads[6]=(CircularImage) findViewById(R.id.head_7);
		heads[7]=(CircularImage) findViewById(R.id.head_8);
		heads[8]=(CircularImage) findViewById(R.id.head_9);
		heads[9]=(CircularImage) findViewById(R.id.head_10);
		
		linearLayouts[0]=(LinearLayout) findViewById(R.id.linear_1);
		linearLayouts[1]=(LinearLayout) findViewById(R.id.linear_2);
		linearLayouts[2]=(LinearLayout) findViewById(R.id.linear_3);
		linearLayouts[3]=(LinearLayout) findViewById(R.id.linear_4);
		linearLayouts[4]=(LinearLayout) findViewById(R.id.linear_5);
		linearLayouts[5]=(LinearLayout) findViewById(R.id.linear_6);
		linearLayouts[6]=(LinearLayout) findViewById(R.id.linear_7);
		linearLayouts[7]=(LinearLayout) findViewById(R.id.linear_8);
		linearLayouts[8]=(LinearLayout) findViewById(R.id.linear_9);
		linearLayouts[9]=(LinearLayout) findViewById(R.id.linear_10);
		
		// Needs relative_1 and img_close, which are assigned above.
		setColor();
		//图片异步加载器
		imageLoader=ImageLoader.getInstance();
		imageLoader.init(ImageLoaderUtil.getConfig(this));
		
		//注册广播，切换色系时更新界面
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dranoro.change_color");
		 registerReceiver(receiver, filter);
		// Without network no initial request is made and no toast is shown, so the rows keep their
		// layout state until a tab is clicked.
		if (NetUtil.isOpenNetwork(this)) {
			getRank(URLs.GET_WEEK_RANK, 1);
		}
	}

	// Loads a ranking; on code 0 ranks is refilled and newState becomes the shown tab
	private void getRank(String url, final int newState) {
		// A response with a nonzero code leaves ranks, state and the views unchanged.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("code") == 0) {
					ranks.clear();
					JSONArray jsonArray = response.optJSONArray("records");
					// A missing records array yields an empty list and so message 2; null entries
					// are skipped, so later records move up a position.
					for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						JSONObject jobject = jsonArray.optJSONObject(i);
						if (jobject != null) {
							ranks.add(Rank.fromJSON(jobject));
						}
					}
					state = newState;
					// Message 1 when at least one record was parsed, 2 when none.
					handler.sendEmptyMessage(ranks.size() > 0 ? 1 : 2);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors are only printed; state stays as it was, so the same tab can be clicked
				// again to retry.
				System.out.println(error.getMessage());
			}
		});
		queue.add(jsonObjectRequest);
	}
	
	//设置色系
	private void setColor(){
		// LIGHT_PINK reuses the pink drawables, and any value not listed falls back to purple.
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			relative_1.setBackgroundResource(R.drawable.rank_back_g);
			img_close.setImageResource(R.drawable.over_rank_g);
			break;
		case ThemeColor.PINK:
			relative_1.setBackgroundResource(R.drawable.rank_back_p);
			img_close.setImageResource(R.drawable.over_rank_p);
			break;
		case ThemeColor.VIOLET:
			relative_1.setBackgroundResource(R.drawable.rank_back_v);
			img_close.setImageResource(R.drawable.over_rank_v);
			break;
		case ThemeColor.BROWN:
			relative_1.setBackgroundResource(R.drawable.rank_back_b);
			img_close.setImageResource(R.drawable.over_rank_b);
			break;
		case ThemeColor.LIGHT_PINK:
			relative_1.setBackgroundResource(R.drawable.rank_back_p);
			img_close.setImageResource(R.drawable.over_rank_p);
			break;
		case ThemeColor.BLUE:
			relative_1.setBackgroundResource(R.drawable.rank_back_blue);
			img_close.setImageResource(R.drawable.over_rank_blue);
			break;
		case ThemeColor.DEEP_RED:
			relative_1.setBackgroundResource(R.drawable.rank_back_dr);
			img_close.setImageResource(R.drawable.over_rank_dr);
			break;

		default:
			relative_1.setBackgroundResource(R.drawable.rank_back_purple);
			img_close.setImageResource(R.drawable.over_rank_purple);
			break;
		}
	}
	
	/**
	 * Disabling the active tab's label blocks clicks on it; state 0 changes nothing.
	 */
	private void setLine(){
		if (state==1) {
			line_week.setVisibility(View.VISIBLE);
			line_month.setVisibility(View.INVISIBLE);
			txt_week.setEnabled(false);
			txt_month.setEnabled(true);
		} else if (state==2) {
			line_week.setVisibility(View.INVISIBLE);
			line_month.setVisibility(View.VISIBLE);
			txt_week.setEnabled(true);
			txt_month.setEnabled(false);
		}
	}
	/**
	 * 接收色系切换广播
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Only the color-change action is handled; it re-applies the theme to the background
			// and close button.
			switch (action) {
			case "com.dranoro.change_color":
				setColor();
				break;
				
			default:
				break;
			}
		}
	};
	
	private Handler handler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 排行榜
				setLine();
				int len = ranks.size();
				// Rows at or beyond the list size are hidden. E.g. with 3 ranks, rows 0–2 are
				// shown and 3–9 hidden; with more than 10, only the first ten appear.
				for (int i = linearLayouts.length-1; i >-1; i--) {
					
					if (i < len) {
						linearLayouts[i].setVisibility(View.VISIBLE);
						Rank rank = ranks.get(i);
						// 名字
						names[i].setText(rank.name);
						// 分数
						scores[i].setText(String.valueOf(rank.z));
						//头像
						if (rank.url!=null&&!rank.url.equals("")) {
							// When the URL is null or empty, no load is started and the row keeps
							// whatever image it had before.
							imageLoader.displayImage(rank.url, heads[i]);
						}
					} else {
						linearLayouts[i].setVisibility(View.INVISIBLE);
					}
				}
				break;
			case 2:
				setLine();
				// An empty ranking still moves the underline to the new tab, then hides all ten
				// rows and shows a tip.
				for (int i = 0; i < linearLayouts.length; i++) {
					linearLayouts[i].setVisibility(View.INVISIBLE);
				}
				Toast.makeText(ZNotUseRankDialogActivity.this, R.string.rank_tips1, Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		};
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops the request queue created in onCreate and unregisters the receiver registered
		// there, pairing each setup step.
		queue.stop();
		unregisterReceiver(receiver);
	}
}
