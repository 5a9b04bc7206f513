/*
 * Shows one month of stored sessions as a chart with totals, and lets the user step month by month
 * between a fixed first month and the current one. Months are tracked as integers of the form
 * year*12+month. setHistoryTitle turns currentMonth into the labels and enables or disables the
 * arrows. A worker thread loads that month's records, packs them into a ZIndexOfOneMonth stored in
 * oneMonth, and posts message 1 (data) or 2 (no records) to handler, which updates the views on
 * the UI thread. A broadcast receiver, registered in onCreate and removed in onDestroy, reapplies
 * the theme and the Bluetooth icon.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.bean.LoveBean;
import com.dranoro.bean.ZIndex;
import com.dranoro.bean.ZIndexOfOneMonth;
import com.dranoro.util.LoveTimeUtil;
import com.dranoro.view.StatisticView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class HistoryActivity extends Activity implements View.OnClickListener,
		StatisticView.ChangePointCallback {
	private TextView txt_time_of_month, txt_before, txt_next, txt_current,
			txt_date, txt_z, txt_date_heat, txt_date_time;
	private StatisticView statisticView;
	/**
	 * Chart values, one per entry of oneMonth.zIndexes in the same order, each z divided by maxZ
	 * and clamped to 0..1; kept so a colour change can hand them back to the chart.
	 */
	private float[] data;
	private LinearLayout linear_back, linear_before, linear_next, linear_rank;
	private RequestQueue queue;
	private ZIndexOfOneMonth oneMonth;
	/**
	 * Newest month index the user can reach, on the same year*12+month scale as startMonth and
	 * currentMonth; never below startMonth.
	 */
	private int endMonth;
	/**
	 * Earliest month index the user can step back to; the before arrow is disabled once
	 * currentMonth equals it.
	 */
	private final int startMonth = 24181;
	private int currentMonth;
	private String nowMonth;// 获取当前月份
	/**
	 * Divisor that maps a z value onto the chart's 0..1 range, so any z of 200 or more is drawn at
	 * the top.
	 */
	private float maxZ = 200;
	private ImageView img_ble;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		queue = Volley.newRequestQueue(HistoryActivity.this);
		((ImageView) findViewById(R.id.img_title)).setImageResource(R.drawable.logo_w);
		((ImageView) findViewById(R.id.img_setting)).setImageResource(R.drawable.white_back);
		((RelativeLayout) findViewById(R.id.relative_title_1eft))
				.setOnClickListener(this);
		img_ble = (ImageView) findViewById(R.id.img_ble);
		((RelativeLayout) findViewById(R.id.relative_title_right)).setOnClickListener(this);
		if(MyApplication.isConnected){
			setBleImg();
		}else {
			img_ble.setImageResource(R.drawable.ble_c);
		}
		linear_back = (LinearLayout) findViewById(R.id.linear_back);
		txt_time_of_month = (TextView) findViewById(R.id.txt_time_of_month);
		txt_before = (TextView) findViewById(R.id.txt_before);
		txt_next = (TextView) findViewById(R.id.txt_next);
		txt_current = (TextView) findViewById(R.id.txt_current);
		txt_date = (TextView) findViewById(R.id.txt_date);
		txt_z = (TextView) findViewById(R.id.txt_z);
		txt_date_heat = (TextView) findViewById(R.id.txt_date_heat);
		txt_date_time = (TextView) findViewById(R.id.txt_date_time);

		linear_before = (LinearLayout) findViewById(R.id.linear_before);
		linear_before.setOnClickListener(this);
		linear_before.setEnabled(false);
		linear_next = (LinearLayout) findViewById(R.id.linear_next);
		linear_next.setOnClickListener(this);
		linear_next.setEnabled(false);
		linear_rank = (LinearLayout) findViewById(R.id.linear_rank);
		linear_rank.setOnClickListener(this);
		statisticView = (StatisticView) findViewById(R.id.statisticView);
		// Measured height and width are only known after layout, so init is posted to run after
		// the view has been measured; the activity itself is passed as the point-change callback.
		statisticView.post(new Runnable() {

			@Override
			public void run() {
				statisticView.init(statisticView.getMeasuredHeight(),
						statisticView.getMeasuredWidth(), HistoryActivity.this);
			}

		});// 初始化绘图区属性
		setColor();

		// The two-digit year gets a "20" prefix to become four digits, and the index is then
		// year*12+month, the same scale that getMonthString decodes.
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM");
		nowMonth = formatter.format(new Date());// 显示当前时间
		nowMonth = "20" + nowMonth;// 显示当前年
		String[] nowMonthArray = nowMonth.split("-");
		endMonth = Integer.valueOf(nowMonthArray[0]) * 12
				+ Integer.valueOf(nowMonthArray[1]);

		// Keeps the range startMonth..endMonth non-empty when the device clock is earlier, in
		// which case both arrows end up disabled.
		if (endMonth < startMonth) {// 如果当前时间小于启示日期
			endMonth = startMonth;
		}
		currentMonth = endMonth;
		// Seed for the first fetch; setHistoryTitle below rebuilds it from currentMonth in the
		// same year-MM form.
		currentMonthString = nowMonth;

		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dranoro.change_color");
		intentFilter.addAction("com.dranoro.ble_disconnected");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, intentFilter);

		setHistoryTitle();
		getTishHistoryNew();// 获取当前数据
	}

	/**
	 * Picks the background and the chart's point drawables from MyApplication.color; the chart
	 * always gets a white drawable plus a theme one, LIGHT_PINK reuses the pink point, and any
	 * unknown value falls back to purple.
	 */
	private void setColor(){
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			linear_back.setBackgroundResource(R.drawable.base_g);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_g));
			break;
		case ThemeColor.PINK:
			linear_back.setBackgroundResource(R.drawable.base_p);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_p));
			break;
		case ThemeColor.VIOLET:
			linear_back.setBackgroundResource(R.drawable.base_v);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_v));
			break;
		case ThemeColor.BROWN:
			linear_back.setBackgroundResource(R.drawable.base_b);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_b));
			break;
		case ThemeColor.LIGHT_PINK:
			linear_back.setBackgroundResource(R.drawable.base_lp);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_p));
			break;
		case ThemeColor.BLUE:
			linear_back.setBackgroundResource(R.drawable.base_blue);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_blue));
			break;
		case ThemeColor.DEEP_RED:
			linear_back.setBackgroundResource(R.drawable.base_dr);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_dr));
			break;
		default:
			linear_back.setBackgroundResource(R.drawable.base_purple);// 背景
			statisticView.setDrawable(getResources().getDrawable(
					R.drawable.point_white), getResources().getDrawable(
					R.drawable.point_purple));
			break;
		}
	}
	
	private void setBleImg(){
		img_ble.setImageResource(R.drawable.ble_o_w);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.linear_before:
			// The bound check keeps currentMonth at or above startMonth; the chart is hidden here
			// and only setHistory makes it visible again.
			if (currentMonth > startMonth) {
				currentMonth--;
			}
			statisticView.setVisibility(View.INVISIBLE);
			setHistoryTitle();
			getTishHistoryNew();
			break;
		case R.id.linear_next:
			// 获取下月的数据
			if (currentMonth < endMonth) {
				currentMonth++;
			}
			// When the step lands on the newest month, getHistoryNew loads records after
			// LoveTimeUtil.getMonthStartDay(); older months go through getTishHistoryNew. Both
			// threads read currentMonthString, which setHistoryTitle updates only afterwards, so
			// reordering these calls changes which month string a thread sees.
			if (endMonth - currentMonth == 0) {
				getHistoryNew();
			} else {
				getTishHistoryNew();
			}
			statisticView.setVisibility(View.INVISIBLE);
			setHistoryTitle();
			break;
		case R.id.linear_rank:
			Intent intent = new Intent(HistoryActivity.this,
					ZNotUseRankActivity.class);
			startActivity(intent);
			break;
		case R.id.relative_title_right:// 跳转到蓝牙搜索页面
			Intent bleIntent = new Intent(HistoryActivity.this, BLEActivity.class);
			startActivity(bleIntent);
			break;
		}
	}

	// 月份序号（年*12+月）转为"年-月"字符串
	private String getMonthString(int month) {
		String monthString = "";
		int year;
		// A remainder of 1..9 gets a leading zero, 10 and 11 do not, and 0 means December of the
		// year before the quotient: 120 gives "9-12", 125 gives "10-05", 131 gives "10-11". The
		// year part is never padded.
		if (month % 12 < 10) {
			if (month % 12 == 0) {
				year = month / 12;
				year = year - 1;
				monthString = year + "-12";
			} else {
				monthString = month / 12 + "-0" + month % 12;
			}
		} else {
			monthString = month / 12 + "-" + month % 12;
		}
		return monthString;

	}

	/**
	 * Refreshes currentMonthString and the three month labels. At either end of the range the
	 * neighbouring label is blanked and its arrow disabled, which is what stops clicks past
	 * startMonth or endMonth.
	 */
	private void setHistoryTitle() {
		currentMonthString = getMonthString(currentMonth);
		txt_current.setText(currentMonthString);
		if (currentMonth == startMonth) {
			txt_before.setText("");
			linear_before.setEnabled(false);
		} else {
			txt_before.setText(getMonthString(currentMonth - 1));
			linear_before.setEnabled(true);
		}

		if (currentMonth == endMonth) {
			txt_next.setText("");
			linear_next.setEnabled(false);
		} else {
			txt_next.setText(getMonthString(currentMonth + 1));
			linear_next.setEnabled(true);
		}
	}

	private String currentMonthString;

	// 更新界面
	private void setHistory() {
		// Only reached through message 1, after a worker has stored a fresh oneMonth.
		statisticView.setVisibility(View.VISIBLE);
		String s = getResources().getString(R.string.month_used) + " "
				+ oneMonth.allTimes + " "
				+ getResources().getString(R.string.hot_used) + " "
				+ oneMonth.heatTotal + " cal";
		txt_time_of_month.setText(s);

		// The first entry fills the detail fields until the user picks another point on the chart.
		if (oneMonth.zIndexes != null && oneMonth.zIndexes.size() > 0) {
			// 获取日期、Z值、时长、消耗热量
			txt_date.setText(oneMonth.zIndexes.get(0).date);
			txt_z.setText(String.valueOf(oneMonth.zIndexes.get(0).z));
			txt_date_heat.setText(String.valueOf(oneMonth.zIndexes.get(0).heat));
			txt_date_time.setText(oneMonth.zIndexes.get(0).LengthOfTime);

			data = new float[oneMonth.zIndexes.size()];
			for (int i = 0; i < oneMonth.zIndexes.size(); ++i) {
				// For example, a z of 150 maps to 0.75, a z of 250 to 1 after the clamp, and a
				// negative z to 0.
				data[i] = oneMonth.zIndexes.get(i).z / maxZ;
				if (data[i] > 1) {
					data[i] = 1;
				} else if (data[i] < 0) {
					data[i] = 0;
				}
			}
			statisticView.setData(data);

		} else {
			txt_date.setText("");
			txt_z.setText("0");
			txt_date_heat.setText("0");
			txt_date_time.setText("0");
			// Passes null rather than an empty array when the month has no entries.
			statisticView.setData(null);
			Toast.makeText(HistoryActivity.this, R.string.no_history,
					Toast.LENGTH_SHORT).show();
		}
	}

	// 更新数据
	@Override
	public void afterChangePoint(int position) {
		// position indexes oneMonth.zIndexes directly. This lines up because data was built from
		// that list index for index; it assumes oneMonth is set and position is in range.
		txt_date.setText(oneMonth.zIndexes.get(position).date);
		txt_z.setText(String.valueOf(oneMonth.zIndexes.get(position).z));
		txt_date_heat.setText(String.valueOf(oneMonth.zIndexes.get(position).heat));
		txt_date_time.setText(oneMonth.zIndexes.get(position).LengthOfTime);
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. Workers post 1
	 * after storing oneMonth and 2 when the month has no records.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setHistory();
				break;
			case 2:
				// Resets the totals, the detail fields and data to zero values; the chart's
				// visibility stays as the click handlers left it.
				String s = getResources().getString(R.string.month_used) + " "
						+ "0" + " "
						+ getResources().getString(R.string.hot_used) + " "
						+ "0" + " cal";
				txt_time_of_month.setText(s);
				txt_date.setText("");
				txt_z.setText("0");
				txt_date_heat.setText("0");
				txt_date_time.setText("0");
				data = null;
				statisticView.setData(null);
				Toast.makeText(HistoryActivity.this, R.string.no_history, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Loads any month except the newest. After a two-second pause, the worker splits
	 * currentMonthString into year and month parts for LoveTimeUtil.getLimitDate. It then sums
	 * calories into heatTotal, counts records into allTimes and builds one ZIndex per record in
	 * query order.
	 */
	private void getTishHistoryNew() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 查询该月份的数据
				String[] currentDate = currentMonthString.split("-");
				List<LoveBean> loveBeans = LoveTimeUtil.getLimitDate(currentDate);
				if (loveBeans.size() > 0) {
					// Built whole before it is published, as the chart's tap handler reads oneMonth
					ZIndexOfOneMonth oneMonth = new ZIndexOfOneMonth();
					ArrayList<ZIndex> datas = new ArrayList<ZIndex>();
					int heatTotal = 0;
					for (int i = 0; i < loveBeans.size(); i++) {
						LoveBean loveBean = loveBeans.get(i);
						heatTotal += loveBean.getCalories();// 计算消耗的卡路里
						int useMonth = loveBean.getLoveDuration();

						ZIndex data = new ZIndex();
						data.date = LoveTimeUtil.long2Str_(loveBean.getTime());// 获取时间
						data.heat = loveBean.getCalories();// 获取消耗卡路里
						data.LengthOfTime = LoveTimeUtil.int2Str(loveBean.getLoveDuration());// 当前时长
						data.z = loveBean.getZvalue();// 获取Z值
						datas.add(data);
					}
					oneMonth.heatTotal = heatTotal;
					oneMonth.allTimes = loveBeans.size();
					oneMonth.zIndexes = datas;
					HistoryActivity.this.oneMonth = oneMonth;
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Loads the newest month by selecting LoveBean rows whose time exceeds
	 * LoveTimeUtil.getMonthStartDay(), then packs them the same way as getTishHistoryNew. If
	 * currentMonthString fails to parse, the exception is only printed and neither message is
	 * sent.
	 */
	private void getHistoryNew() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat simpleDate = new SimpleDateFormat("yy-MM");
				Date date = null;
				long timeStamp = 0;
				try {
					date = simpleDate.parse(currentMonthString);// 将指定日期转换成Date对象
					timeStamp = date.getTime();//:转时间戳
					long startTimeStamp = LoveTimeUtil.getMonthStartDay();
					// 查询该月份的数据
					List<LoveBean> loveBeans = DataSupport.where(
							"time > ?",startTimeStamp+"").find(LoveBean.class);
					if (loveBeans.size() > 0) {
						ZIndexOfOneMonth oneMonth = new ZIndexOfOneMonth();
						ArrayList<ZIndex> datas = new ArrayList<ZIndex>();
						int heatTotal = 0;
						int useMonth = 0;
						for (int i = 0; i < loveBeans.size(); i++) {
							LoveBean loveBean = loveBeans.get(i);
							heatTotal += loveBean.getCalories();// 计算消耗的卡路里
							useMonth += loveBean.getLoveDuration();
							ZIndex data = new ZIndex();
							data.date = LoveTimeUtil.long2Str_(loveBean.getTime());// 获取时间
							data.heat = loveBean.getCalories();// 获取消耗卡路里
							data.LengthOfTime = LoveTimeUtil.int2Str(loveBean.getLoveDuration());// 当前时长
							data.z = loveBean.getZvalue();// 获取Z值
							datas.add(data);
						}
						oneMonth.heatTotal = heatTotal;
						oneMonth.allTimes = loveBeans.size();
						oneMonth.zIndexes = datas;
						HistoryActivity.this.oneMonth = oneMonth;
						Message message = handler.obtainMessage();
						message.what = 1;
						handler.sendMessage(message);
					} else {
						Message message = handler.obtainMessage();
						message.what = 2;
						handler.sendMessage(message);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 广播接收器
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranoro.change_color".equals(action)) {
				// 改变颜色后，背景动画时覆写布局
				if (intent.getBooleanExtra("needAnimation", false)) {
					setColor();
					// Re-sends the cached values so the chart repaints with the new point
					// drawables.
					statisticView.setData(data);
				}
				if (MyApplication.isConnected) {
					setBleImg();
				}
			} else if("com.dranoro.ble_disconnected".equals(action)){
				img_ble.setImageResource(R.drawable.ble_c);
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the Volley queue created in onCreate and drops the receiver registered there.
		queue.stop();
		unregisterReceiver(mReceiver);
	}

}
