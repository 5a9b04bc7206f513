/*
 * Shows the preset scenes as named pages in a ViewPager and keeps the selected one running, with a
 * looping wave animation and a broadcast of the chosen scene's mode. Every page change, whether
 * from a swipe or an arrow button, goes through gotoNext. gotoNext stores the scene number, loads
 * its intensity onto the vertical seek bar, picks its frame set and, after a short delay,
 * broadcasts start_default_mode. Moving the seek bar maps progress to an intensity from 1 to ALL
 * and speeds up or slows down the animation to match. The stop button and the device-stop
 * broadcast pause the loop, and the start flag records whether the mode is running.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.adapter.ViewPagerAdapter;
import com.dranoro.util.ClickUtil;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.VerticalSeekBar;

import java.util.ArrayList;

/**
 * 预设的场景
 */
public class DefaultSceneActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private TextView txt_stop;
	private VerticalSeekBar vertical;
	private LinearLayout linear_content;
	private LinearLayout linear_head, linear_back;
	
	private ViewPager viewPager;
	/**
	 * Each frame set lists its six drawables from _6 down to _1, and CircleRunnable shows them in
	 * that order before wrapping back to the first.
	 */
	private int[] resource1 = new int[]{R.drawable.wave1_6, R.drawable.wave1_5, R.drawable.wave1_4, R.drawable.wave1_3, R.drawable.wave1_2, R.drawable.wave1_1};
	private int[] resource2 = new int[]{R.drawable.wave2_6, R.drawable.wave2_5, R.drawable.wave2_4, R.drawable.wave2_3, R.drawable.wave2_2, R.drawable.wave2_1};
	private int[] resource3 = new int[]{R.drawable.wave3_6, R.drawable.wave3_5, R.drawable.wave3_4, R.drawable.wave3_3, R.drawable.wave3_2, R.drawable.wave3_1};
	private int[] resource4 = new int[]{R.drawable.wave4_6, R.drawable.wave4_5, R.drawable.wave4_4, R.drawable.wave4_3, R.drawable.wave4_2, R.drawable.wave4_1};
	private int[] resource5 = new int[]{R.drawable.wave5_6, R.drawable.wave5_5, R.drawable.wave5_4, R.drawable.wave5_3, R.drawable.wave5_2, R.drawable.wave5_1};
	private int[] resource6 = new int[]{R.drawable.wave6_6, R.drawable.wave6_5, R.drawable.wave6_4, R.drawable.wave6_3, R.drawable.wave6_2, R.drawable.wave6_1};
	private int[] resource7 = new int[]{R.drawable.wave7_6, R.drawable.wave7_5, R.drawable.wave7_4, R.drawable.wave7_3, R.drawable.wave7_2, R.drawable.wave7_1};
	private int[] resource8 = new int[]{R.drawable.wave8_6, R.drawable.wave8_5, R.drawable.wave8_4, R.drawable.wave8_3, R.drawable.wave8_2, R.drawable.wave8_1};
	/**
	 * Indexed by scene number in gotoNext, so scene 0 animates with resource1 and scene 7 with
	 * resource8.
	 */
	private int[][] resources = {resource1, resource2, resource3, resource4, resource5, resource6, resource7, resource8};
	
	private int[] resource;
	/**
	 * The frame delay in milliseconds starts at initCircleTime and moves by circleTimeInterval for
	 * each intensity step away from ALL / 2; see gotoNext for the formula.
	 */
	private final int circleTimeInterval = 40;
	private final int initCircleTime = 200;
	private int circleTime = initCircleTime;  //圆圈背景的改变时间，由强度来定，强度越大，改变时间越快
	
	/**
	 * Number of intensity levels; the seek bar's progress is split into slices of 100 / ALL = 12.5
	 * per level.
	 */
	private final int ALL = 8;
	private int number = 0;
	private int intensity;  //强度
	/**
	 * Index into resource of the next frame to show; it is not reset on a scene change, so a new
	 * scene continues from the same frame position.
	 */
	private int bgNo = 0;
	
	private Handler handler = new Handler();
	private boolean start = true;  //模式是否已开启
	/**
	 * Null until the first gotoNext; because the loop reposts itself, it only stops when it is
	 * removed from the handler.
	 */
	private CircleRunnable circleRunnable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
		setContentView(R.layout.activity_default_scene);
		
	    // A negative extra falls back to the first scene.
	    number = getIntent().getIntExtra("number", 0);
	    if(number < 0) {
	    	number = 0;
	    }
	    
	    linear_content = (LinearLayout) findViewById(R.id.linear_content);
	    DisplayMetrics dm = ScreenUtil.getScreenData(this);
	    ViewGroup.LayoutParams contentParams = linear_content.getLayoutParams();
	    // Makes the content box a square with side heightPixels / 2.4; for example, a
	    // 1920-pixel-tall screen gives 800 by 800.
	    contentParams.width = (int) (dm.heightPixels / 2.4f);
	    contentParams.height = contentParams.width;
	    
		viewPager = (ViewPager) findViewById(R.id.viewPager);
	    // Must be filled before initViewPager, onClick and gotoNext, which all read the shared
	    // scene array.
	    MyApplication.defaultScenes = SceneUtil.getDefaultScenes();
	    initViewPager(viewPager);
	    TextView txt_back = (TextView) findViewById(R.id.txt_back);
	    txt_back.setOnClickListener(this);
	    
	    txt_stop = (TextView) findViewById(R.id.txt_stop);
	    txt_stop.setOnClickListener(this);
	    // Stays disabled until gotoNext's delayed runnable has sent the first start broadcast.
	    txt_stop.setClickable(false);
	    
	    ImageView img_left = (ImageView) findViewById(R.id.img_left);
	    img_left.setOnClickListener(this);
	    ImageView img_right = (ImageView) findViewById(R.id.img_right);
	    img_right.setOnClickListener(this);
	    
	    vertical = (VerticalSeekBar) findViewById(R.id.vertical);
	    vertical.setOnSeekBarChangeListener(this);
	    
	    linear_head = (LinearLayout) findViewById(R.id.linear_head);
	    linear_back = (LinearLayout) findViewById(R.id.linear_back);
	    
	    // Runs after linear_head and linear_back are found, since it sets their backgrounds.
	    setColor();  //根据颜色设置背景
	    
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.dranoro.change_color");  //修改颜色
	    filter.addAction("com.dranoro.stop_by_equipment");  //设备已经停止
	    // Unregistered in onDestroy.
	    registerReceiver(mReceiver, filter);
	    
	    // Starts the initial scene explicitly, because the starting page is set before the page
	    // listener exists.
	    gotoNext();
	}
	
	/**
	 * 初始化
	 */
	private void initViewPager(ViewPager viewPager) {
		// Builds one TextView page per scene, showing its name; the page count follows the length
		// of defaultScenes.
		ArrayList<TextView> pageList = new ArrayList<TextView>();
		for(int i = 0; i < MyApplication.defaultScenes.length; i++) {
			TextView page = (TextView) getLayoutInflater().inflate(R.layout.item_viewpager, null);
			page.setText(MyApplication.defaultScenes[i].name);
			pageList.add(page);
		}
		ViewPagerAdapter adapter = new ViewPagerAdapter(pageList);
		viewPager.setAdapter(adapter);
        // Set before the listener is attached, so the starting page does not fire onPageSelected.
        viewPager.setCurrentItem(number);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageSelected(int position) {
				// The arrow buttons only call setCurrentItem, so every scene change reaches
				// gotoNext through this callback.
				number = position;
				gotoNext();
			}
        	
        });
	}
	
	/**
	 * 根据颜色显示不同的界面
	 */
	private void setColor() {
		// LIGHT_PINK reuses the pink header, and any unlisted color falls to the purple pair.
		switch(MyApplication.color) {
		case ThemeColor.GREEN:
			linear_head.setBackgroundResource(R.drawable.head_g);
			linear_back.setBackgroundResource(R.drawable.base_g);
			break;
		case ThemeColor.PINK:
			linear_head.setBackgroundResource(R.drawable.head_p);
			linear_back.setBackgroundResource(R.drawable.base_p);
			break;
		case ThemeColor.VIOLET:
			linear_head.setBackgroundResource(R.drawable.head_v);
			linear_back.setBackgroundResource(R.drawable.base_v);
			break;
		case ThemeColor.BROWN: 
			linear_head.setBackgroundResource(R.drawable.head_b);
			linear_back.setBackgroundResource(R.drawable.base_b);
			break;
		case ThemeColor.LIGHT_PINK:
			linear_head.setBackgroundResource(R.drawable.head_p);
			linear_back.setBackgroundResource(R.drawable.base_lp);
			break;
		case ThemeColor.BLUE:
			linear_head.setBackgroundResource(R.drawable.head_blue);
			linear_back.setBackgroundResource(R.drawable.base_blue);
			break;
		case ThemeColor.DEEP_RED:
			linear_head.setBackgroundResource(R.drawable.head_dr);
			linear_back.setBackgroundResource(R.drawable.base_dr);
			break;
		default:
			linear_head.setBackgroundResource(R.drawable.head_purple);
			linear_back.setBackgroundResource(R.drawable.base_purple);
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.txt_back:
			finish();
			break;
		case R.id.img_left:
			// The arrows stop at the first and last scene and do not wrap around.
			if(number > 0) {
				number--;
				viewPager.setCurrentItem(number);
			}
			break;
		case R.id.img_right:
			if(number < MyApplication.defaultScenes.length - 1) {
				number++;
				viewPager.setCurrentItem(number);
			}
			break;
		case R.id.txt_stop:
			if(!ClickUtil.canClick(800)) {
				return;  //操作太频繁
			}
			
			// Resuming broadcasts start_default_mode for the current scene and restarts the loop;
			// pausing broadcasts end and removes the loop.
			start = !start;
			if(start) {  //重新开启模式
				Intent intent = new Intent();
				intent.setAction("com.dranoro.start_default_mode");
				intent.putExtra("modeNumber", number);
				sendBroadcast(intent);
				
				txt_stop.setText(R.string.pause);
				Toast.makeText(this, R.string.opening, Toast.LENGTH_SHORT).show();
				circleRunnable = new CircleRunnable();
				// The first frame comes after initCircleTime, and later frames follow circleTime.
				handler.postDelayed(circleRunnable, initCircleTime);
			} else {
				Intent intent = new Intent();
				intent.setAction("com.dranoro.end");
				sendBroadcast(intent);
				
				txt_stop.setText(R.string.continue0);
				Toast.makeText(this, R.string.closing, Toast.LENGTH_SHORT).show();
				handler.removeCallbacks(circleRunnable);
			}
			break;
		}
	}
	
	/**
	 * 切换到当前场景
	 */
	private void gotoNext() {
		// Switching scenes always resumes the mode, so the button shows the pause text.
		txt_stop.setText(R.string.pause);
		SharePreferenceUtil.saveDefaultSceneNumber(this, number);
		intensity = MyApplication.defaultScenes[number].intensity;
		// For example, intensity 4 gives progress 400 / 8 - 1 = 49, which onProgressChanged maps
		// back to (49 + 12.5) * 8 / 100 = 4.92, truncated to 4.
		vertical.setProgress(intensity * 100 / ALL - 1);  //落在该强度的区间内，回调不改变强度
		resource = resources[number];
		// For example, intensity 8 gives 200 + (4 - 8) * 40 = 40 ms per frame and intensity 1
		// gives 320 ms, so stronger scenes animate faster.
		circleTime = initCircleTime + (ALL / 2 - intensity) * circleTimeInterval;
		// A running loop reads resource and circleTime on each frame, so it picks up the new scene
		// without a second runnable; a new one is posted only on the first call or after a pause
		// removed the old one.
		if(circleRunnable == null || !start) {  //暂停后切换场景，重新开启动画
			circleRunnable = new CircleRunnable();
			handler.postDelayed(circleRunnable, circleTime);
		}
		start = true;
		
		// Reads number when it runs, so after rapid switches every pending runnable broadcasts the
		// scene current at that moment.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {  //切换过场景后，开启该场景的模式
		    	Intent intent = new Intent();
				intent.setAction("com.dranoro.start_default_mode");
				intent.putExtra("modeNumber", number);
				sendBroadcast(intent);
				
				txt_stop.setClickable(true);
			}
			
		}, initCircleTime);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 49 maps to 4, progress 0 maps to 1, and progress 100 gives 9, which is clamped
		// to ALL; the clamps keep intensity within 1 to ALL.
		int newIntensity = (int) ((progress + 12.5) * ALL / 100);
		if(newIntensity == 0) {
			newIntensity = 1;
		} else if(newIntensity > ALL) {
			newIntensity = ALL;
		}
		
		if(newIntensity != intensity) {
			// Keeps circleTime equal to gotoNext's formula; for example, going from 4 to 6 moves
			// it from 200 to 120.
			circleTime += (intensity - newIntensity) * circleTimeInterval;
			intensity = newIntensity;
			// Writes the new intensity into the shared scene so it persists in
			// MyApplication.defaultScenes.
			MyApplication.defaultScenes[number].changeIntensity(intensity);
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(circleRunnable != null) {
			handler.removeCallbacks(circleRunnable);
		}
		
		// Also drops any pending delayed start broadcast from gotoNext, so none fires after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);  //移除尚未发出的开启模式广播
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Shows one frame per run and reposts itself after circleTime, reading the current fields each
	 * time.
	 */
	private class CircleRunnable implements Runnable {

		@Override
		public void run() {
			linear_content.setBackgroundResource(resource[bgNo]);
			bgNo++;
			if(bgNo == resource.length) {
				bgNo = 0;
			}
			
			handler.postDelayed(this, circleTime);
		}
		
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dranoro.change_color".equals(action)) {
				boolean needAnimation = intent.getBooleanExtra("needAnimation", false);
				if(needAnimation) {
					setColor();
				}
			} else if("com.dranoro.stop_by_equipment".equals(action)) {
				// Acts only while running, so repeated stop broadcasts do not toast twice.
				if(start) {
					start = false;
					txt_stop.setText(R.string.continue0);
					Toast.makeText(DefaultSceneActivity.this, R.string.closing, Toast.LENGTH_SHORT).show();
					handler.removeCallbacks(circleRunnable);
				}
			}
		}
			
	};
	
}
