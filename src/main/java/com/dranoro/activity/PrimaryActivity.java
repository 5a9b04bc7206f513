/*
 * Runs the app's main screen, which shows the user's avatar, level, Z value, weekly and monthly
 * counts and calories, all tinted by a selectable color theme. onCreate sets the language, asks
 * for location, registers a receiver for the app's own broadcasts, starts BLEService, binds and
 * themes the views, sizes the avatar after layout, starts a minute timer thread and loads scenes
 * and stats from the local database. The receiver, the timer thread, the image-load callbacks and
 * a short frame-animation thread all send view changes through one Handler, keyed by message code
 * 1 to 5. The static fields of MyApplication (user, color, isConnected, bleName, sceneArray and
 * others) are read and written here. onDestroy stops the timer, unregisters the receiver,
 * broadcasts a service-finish action and resets those fields.
 */
package com.dranoro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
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
import com.dranoro.URLs;
import com.dranoro.ThemeColor;
import com.dranoro.bean.LoveBean;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.bean.User;
import com.dranoro.service.BLEService;
import com.dranoro.service.ZaloService;
import com.dranoro.util.ClickUtil;
import com.dranoro.util.FileUtil;
import com.dranoro.util.ImageLoaderUtil;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.LoveTimeUtil;
import com.dranoro.util.NetUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.CircularImage;
import com.dranoro.view.MyMenuViewGroup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 主界面
 */

public class PrimaryActivity extends Activity implements View.OnClickListener {

	/**
	 * Green theme backgrounds, indexed by animation frame 0 to 4. runAnimation sends arg1 values 0
	 * to 4, so each background array needs five entries, and the last entry is the same background
	 * that setColor applies for this theme.
	 */
	private final int[] greenBackgrounds = { R.drawable.primary_back_animation0_g,
			R.drawable.primary_back_animation1_g, R.drawable.primary_back_animation2_g,
			R.drawable.primary_back_animation3_g, R.drawable.primary_back_g };



	/**
	 * Green theme drawables for the animation, by position: 0 logo, 1 menu icon, 2 bracelet icon,
	 * 3 avatar background, 4 level image, 5 start button background. showAnimationBySecond depends
	 * on this order.
	 */
	private final int[] greenAnimationDrawables = { R.drawable.logo_g, R.drawable.setting_g, 
			R.drawable.ble_o_g, R.drawable.head_back_g, R.drawable.lv_g, R.drawable.primary_foot_g };



	/**
	 * Pink theme background frames, laid out like greenBackgrounds.
	 */
	private final int[] pinkBackgrounds = { R.drawable.primary_back_animation0_p,
			R.drawable.primary_back_animation1_p, R.drawable.primary_back_animation2_p,
			R.drawable.primary_back_animation3_p, R.drawable.primary_back_p };

	/**
	 * Pink theme animation drawables in the same six-slot order as greenAnimationDrawables, using
	 * the white icon set.
	 */
	private final int[] pinkAnimationDrawables = { R.drawable.logo_w, R.drawable.setting_w, 
			R.drawable.ble_o_w, R.drawable.head_back, R.drawable.lv_w, R.drawable.primary_foot_p };

	/**
	 * Light pink background frames, five entries, final one matching setColor's LIGHT_PINK
	 * background.
	 */
	private final int[] lightPinkBackgrounds = { R.drawable.primary_back_animation0_lp,
			R.drawable.primary_back_animation1_lp, R.drawable.primary_back_animation2_lp,
			R.drawable.primary_back_animation3_lp, R.drawable.primary_back_lp };

	/**
	 * Light pink animation drawables in the six-slot order; the start button reuses the pink
	 * footer.
	 */
	private final int[] lightPinkAnimationDrawables = { R.drawable.logo_p, R.drawable.setting_p, 
			R.drawable.ble_o_p, R.drawable.head_back_p, R.drawable.lv_p, R.drawable.primary_foot_p };

	/**
	 * Violet background frames, five entries.
	 */
	private final int[] violetBackgrounds = { R.drawable.primary_back_animation0_v,
			R.drawable.primary_back_animation1_v, R.drawable.primary_back_animation2_v,
			R.drawable.primary_back_animation3_v, R.drawable.primary_back_v };

	/**
	 * Violet animation drawables in the six-slot order.
	 */
	private final int[] violetAnimationDrawables = { R.drawable.logo_v, 
			R.drawable.setting_v, R.drawable.ble_o_v, 
			R.drawable.head_back_v, R.drawable.lv_v, R.drawable.primary_foot_v };



	/**
	 * Brown background frames, five entries.
	 */
	private final int[] brownBackgrounds = { R.drawable.primary_back_animation0_b, R.drawable.primary_back_animation1_b,
			R.drawable.primary_back_animation2_b, R.drawable.primary_back_animation3_b, R.drawable.primary_back_b };

	/**
	 * Brown animation drawables in the six-slot order.
	 */
	private final int[] brownAnimationDrawables = { R.drawable.logo_b, R.drawable.setting_b, 
			R.drawable.ble_o_b, R.drawable.head_back_b, R.drawable.lv_b, R.drawable.primary_foot_b };

	/**
	 * Blue background frames, five entries.
	 */
	private final int[] blueBackgrounds = { R.drawable.primary_back_animation0_blue,
			R.drawable.primary_back_animation1_blue, R.drawable.primary_back_animation2_blue,
			R.drawable.primary_back_animation3_blue, R.drawable.primary_back_blue };

	/**
	 * Blue animation drawables: white icons and the plain avatar background, with only the footer
	 * specific to blue.
	 */
	private final int[] blueAnimationDrawables = { R.drawable.logo_w, 
			R.drawable.setting_w, R.drawable.ble_o_w, 
			R.drawable.head_back, R.drawable.lv_w, R.drawable.primary_foot_blue };

	/**
	 * Deep red background frames, five entries.
	 */
	private final int[] deepRedBackgrounds = { R.drawable.primary_back_animation0_dr,
			R.drawable.primary_back_animation1_dr, R.drawable.primary_back_animation2_dr,
			R.drawable.primary_back_animation3_dr, R.drawable.primary_back_dr };

	/**
	 * Deep red animation drawables: the white icon set plus the deep red footer.
	 */
	private final int[] deepRedAnimationDrawables = { R.drawable.logo_w, 
			R.drawable.setting_w, R.drawable.ble_o_w, 
			R.drawable.head_back, R.drawable.lv_w, R.drawable.primary_foot_dr };
	
	/**
	 * Deep purple background frames; the last entry is the same background that setColor uses for
	 * DEEP_PURPLE and for the default case.
	 */
	private final int[] deepPurpleBackgrounds = { R.drawable.primary_back_animation0_purple,
			R.drawable.primary_back_animation1_purple, R.drawable.primary_back_animation2_purple,
			R.drawable.primary_back_animation3_purple, R.drawable.primary_back_004 };

	/**
	 * Deep purple animation drawables in the six-slot order. The handler also uses them when
	 * MyApplication.color matches no known theme.
	 */
	private final int[] deepPurpleAnimationDrawables = { R.drawable.logo_purple, 
			R.drawable.setting_pur, R.drawable.ble_o_purple, 
			R.drawable.head_back_purple, R.drawable.lv_w, R.drawable.primary_foot_purple };

	// 主界面布局
	private LinearLayout primary;
	// 侧拉菜单布局
	private LinearLayout linear_setting;

	// title布局
	private RelativeLayout title_1;

	/**
	 * Avatar container. Its size is set in the post() runnable in onCreate so it stays square.
	 */
	private RelativeLayout relative_head;

	/**
	 * Bound in onCreate through the same id as relative_head, so its background changes land on
	 * the avatar container.
	 */
	private RelativeLayout relative_head_back;

	// 侧拉菜单布局
	private MyMenuViewGroup slide_menu;
	// 侧拉菜单打开图片
	private ImageView img_setting;
	// 手环图片
	private ImageView img_ble;

	/**
	 * Logo image in the title bar, swapped for each theme.
	 */
	private ImageView img_title;

	/**
	 * Level label shown as "LV n". It falls back to "LV 1" when the level is null or empty.
	 */
	private TextView txt_lv;

	/**
	 * Level icon, swapped for each theme.
	 */
	private ImageView img_lv;

	// 用户名
	private TextView txt_name;
	// z的状态：已更新，计算中
	private TextView txt_z_state;
	// 每周的恋爱次数
	private TextView txt_week;
	// 每月的恋爱次数
	private TextView txt_month;
	// 每月的恋爱热量
	private TextView txt_heat;
	// Z指数的值
	private TextView txt_z;

	// 历史数据
	private TextView setting1;
	// 设置
	private TextView setting3;

	// 开始恋爱
	private TextView txt_start;

	/**
	 * The title labels below are re-set in onResume so they pick up a language change.
	 */
	private TextView txt_z_title;

	private TextView txt_month_title;

	private TextView txt_week_title;

	private TextView txt_heat_title;

	/**
	 * Shared ImageLoader instance, set up in onCreate before the avatar runnable uses it.
	 */
	private ImageLoader imageLoader;

	/**
	 * Callback for avatar downloads. It caches a successful image and reports a failure to the
	 * handler.
	 */
	private ImageLoadListener loadListener;

	/**
	 * Round avatar view. Its bitmap comes from the local cache, the temp head, a download or the
	 * default drawable.
	 */
	private CircularImage img_head;

	/**
	 * Set from the "name" field of the server record in getInfo.
	 */
	private String levelUrl;

	/**
	 * Six-slot drawable array for the current theme. The handler assigns it on every frame message
	 * before showAnimationBySecond reads it, so it is null until the first frame arrives.
	 */
	private int[] animationDrawables;

	// 获取时间线程
	private TimeThread timeThread = new TimeThread();
	// 记录当前月份
	private int month;
	// 记录当前周数
	private int week;

	/**
	 * Request queue for getInfo. It is created in onCreate and stopped in onDestroy.
	 */
	private RequestQueue queue;
	
	/**
	 * The order of steps matters here: the language is switched before setContentView so the
	 * inflated text uses the chosen locale. Views are bound before setColor, which writes to them,
	 * and the ImageLoader is set up before the posted runnable calls it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 切换语言
		LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
		setContentView(R.layout.activity_primery);
		
		// One queue for this activity's lifetime; onDestroy stops it.
		queue = Volley.newRequestQueue(this);
		
		// Runtime permission checks exist only from API 23. Below that the permission is granted
		// at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

		    if(locationPermission != PackageManager.PERMISSION_GRANTED){
		        //申请权限，字符串数组内是一个或多个要申请的权限，1是申请权限结果的返回参数，在onRequestPermissionsResult可以得知申请结果
		        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_COARSE_LOCATION);
		    }
		}
		// Runs on its own thread and may open the system location settings on top of this screen.
		openGPS(this);
		// 初始化信息
		initApplication();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		// 注册连接手环广播
		filter.addAction("com.dranoro.ble_connected");
		// 消息连接手环广播
		filter.addAction("com.dranoro.ble_disconnected");
		// 注册刷新Z指数广播
		filter.addAction("com.dranoro.refresh_Z");
		// 注册刷新恋爱次数广播
		filter.addAction("com.dranoro.refresh_Z_times");
		// 注册计算Z值广播
		filter.addAction("com.dranoro.calculate_Z");
		// 接收计算Z值结束
		filter.addAction("com.dranoro.calculate_z_finish");
		// 注册刷新用户头像
		filter.addAction("com.dranoro.fresh_user_head");
		// 改变颜色
		filter.addAction("com.dranoro.change_color");
		// 注册刷新用户名
		filter.addAction("com.dranoro.fresh_user_name");
		// From API 33 the flag form marks the receiver as not exported, so other apps cannot
		// deliver these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		// 开启服务
		bleIntent = new Intent(this, BLEService.class);
		// Hands the last saved bracelet address to the service. The ble_connected branch of the
		// receiver saves a new address.
		bleIntent.putExtra("address", SharePreferenceUtil.getAddress(this));
		startService(bleIntent);
		
		// Stores "not working" in preferences on every launch.
		SharePreferenceUtil.saveIsWorking(this, false);
		
		// 初始化数据
		slide_menu = (MyMenuViewGroup) findViewById(R.id.slide_menu);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		// Tapping the left title area toggles the side menu (handled in onClick).
		RelativeLayout relative_title_1eft = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		relative_title_1eft.setOnClickListener(this);

		// 手环图片
		img_ble = (ImageView) findViewById(R.id.img_ble);
		// Tapping the right title area opens BLEActivity with request code 1.
		RelativeLayout relative_title_right = (RelativeLayout) findViewById(R.id.relative_title_right);
		relative_title_right.setOnClickListener(this);

		img_title = (ImageView) findViewById(R.id.img_title);
		
		relative_head = (RelativeLayout) findViewById(R.id.relative_head);

		img_head = (CircularImage) findViewById(R.id.img_head);

		img_lv = (ImageView) findViewById(R.id.img_lv);

		txt_lv = (TextView) findViewById(R.id.txt_lv);

		txt_name = (TextView) findViewById(R.id.txt_name);
		// Falls back to the app name when there is no user or no name.
		if (MyApplication.user != null && MyApplication.user.name != null) {
			txt_name.setText(MyApplication.user.name);
		} else {
			txt_name.setText(R.string.app_name);
		}

		txt_z_state = (TextView) findViewById(R.id.txt_z_state);
		// 每周的恋爱次数
		txt_week = (TextView) findViewById(R.id.txt_week);
		// 每月的恋爱次数
		txt_month = (TextView) findViewById(R.id.txt_month);
		// 每月的恋爱热量
		txt_heat = (TextView) findViewById(R.id.txt_heat);
		// Z指数的值
		txt_z = (TextView) findViewById(R.id.txt_z);

		title_1 = (RelativeLayout) findViewById(R.id.title_1);
		primary = (LinearLayout) findViewById(R.id.primary);
		// Pins the main pane to exactly one screen width.
		ViewGroup.LayoutParams params = primary.getLayoutParams();
		DisplayMetrics screenData = ScreenUtil.getScreenData(this);
		params.width = screenData.widthPixels;
		primary.setLayoutParams(params);
		linear_setting = (LinearLayout) findViewById(R.id.linear_setting);

		// Uses the same id as relative_head, so both fields point to one view.
		relative_head_back = (RelativeLayout) findViewById(R.id.relative_head);

		txt_start = (TextView) findViewById(R.id.txt_start);
		txt_start.setOnClickListener(this);
		txt_z_title = (TextView) findViewById(R.id.txt_z_title);
		txt_month_title = (TextView) findViewById(R.id.txt_month_title);
		txt_week_title = (TextView) findViewById(R.id.txt_week_title);
		txt_heat_title = (TextView) findViewById(R.id.txt_heat_title);


		setting1 = (TextView) findViewById(R.id.setting1);
		setting1.setOnClickListener(this);
		setting3 = (TextView) findViewById(R.id.setting3);
		setting3.setOnClickListener(this);
		// Called only after every view it touches has been bound, because it would throw on a null
		// field.
		setColor();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderUtil.getConfig(this));

		loadListener = new ImageLoadListener();
		// post() defers this until after the first layout pass. Before that, getMeasuredHeight()
		// would return 0 and the avatar size would come out wrong.
		txt_name.post(new Runnable() {

			@Override
			public void run() {
				DisplayMetrics screenData = ScreenUtil.getScreenData(PrimaryActivity.this);
				int titleHeight = title_1.getMeasuredHeight();
				// Takes 5/14 of the screen height, then subtracts two title heights and the name
				// height, and uses the result for both sides. Example: 1920 * 5 / 14 = 685
				// (integer division); with a 144 px title and a 60 px name, 685 - 288 - 60 = 337
				// px square.
				int height = screenData.heightPixels * 5 / 14;
				int txtHeight = txt_name.getMeasuredHeight();
				height = height - titleHeight * 2 - txtHeight;
				ViewGroup.LayoutParams headParams = relative_head.getLayoutParams();
				headParams.height = height;
				headParams.width = height;
				ViewGroup.LayoutParams imgHeadParams = img_head.getLayoutParams();
				imgHeadParams.height = height;
				imgHeadParams.width = height;
				// Reads MyApplication.user without a null check. With a head URL, the locally
				// saved file is tried before a download. Without one, the temp head or the default
				// person drawable is shown.
				if (MyApplication.user.headUrl != null) {
					if (FileUtil.isBitmapExist(MyApplication.user.headUrl)) {
						// Shows the bitmap FileUtil returns after the existence check and also
						// stores it as the temp head, which getTempHead reads elsewhere.
						img_head.setImageBitmap(FileUtil.getBitmap());
						FileUtil.saveTempHead(FileUtil.getBitmap());
					} else {
						// The server path is the download base plus the stored head name.
						// loadListener caches the result on success and sends code 2 to the
						// handler on failure.
						imageLoader.displayImage(URLs.DOWN_LOAD_IMAGE_PATH + MyApplication.user.headUrl, img_head, loadListener);

					}
				} else {
					Bitmap tempHead = FileUtil.getTempHead();
					if (tempHead != null) {
						img_head.setImageBitmap(tempHead);
					} else {
						img_head.setImageResource(R.drawable.person_1);
					}
				}

			}

		});

		// From here on, week and month changes are checked once a minute.
		timeThread.start();

		// 从数据库拿取场景信息
		new SceneAsync().execute();

		// 从数据库查找数据
		getInfoFromDB();
		// 更新记录的周数
		
		int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		// The new week is stored only when a network is open. When offline, the saved week stays
		// old and this check runs again on the next launch.
		if (currentWeek != SharePreferenceUtil.getWeek(this)) {
			if (NetUtil.isOpenNetwork(this)) {
				SharePreferenceUtil.saveWeek(this, currentWeek);
			}
		}
		// Shows any saved temp head right away, before the posted runnable runs.
		Bitmap tempHead = FileUtil.getTempHead();
		if (tempHead != null) {
			img_head.setImageBitmap(tempHead);
		}
		
		// While the first-run flag is false, LanguageActivity opens on top of this screen.
		if (SharePreferenceUtil.getFirst(this) == false) {
			Intent intent = new Intent(this, LanguageActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Request code used in requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
	    switch (requestCode)
	    {
	        case PERMISSION_REQUEST_COARSE_LOCATION:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            }
	        }
	    }
	}
	
	/**打开GPS**/
	public void openGPS(final Context context){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				 LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				 if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						 && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 判断定位是否开启，如果没有则打开位置设置
				    // The toast and the activity start are sent back to the UI thread.
				    runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context, "请勾选位置源,无线网络或GPS!", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
				      
				 }
			}
		}).start();
	}
	
	
	/**
	 * The layout is not inflated again here, so after the locale switch only these labels and the
	 * user name get new text. Other text keeps its earlier language until the activity is rebuilt.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 切换语言
		LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
		if (MyApplication.user != null && MyApplication.user.name != null) {
			txt_name.setText(MyApplication.user.name);
		} else {
			txt_name.setText(R.string.app_name);
		}

		setting1.setText(getResources().getString(R.string.historical_data));

		setting3.setText(getResources().getString(R.string.setting));

		txt_z_title.setText(getResources().getString(R.string.z_index));
		txt_month_title.setText(getResources().getString(R.string.this_month));
		txt_week_title.setText(getResources().getString(R.string.this_week));
		txt_heat_title.setText(getResources().getString(R.string.burning_calories));
	}

	/**
	 * Copies the saved mode and scene number from preferences into the static MyApplication
	 * fields.
	 */
	private void initApplication() {
		// 获取模式
		MyApplication.mode = SharePreferenceUtil.getMode(this);
		// 获取恋爱场景模式
		MyApplication.sceneNo = SharePreferenceUtil.getSceneNo(this);
	}

	// 设置主题颜色
	private void setColor() {
		// MyApplication.color selects the branch; any unknown value takes the default.
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			int greenColor = getResources().getColor(R.color.green);
			linear_setting.setBackgroundColor(greenColor);
			txt_week.setTextColor(greenColor);
			txt_month.setTextColor(greenColor);
			txt_z.setTextColor(greenColor);
			txt_heat.setTextColor(greenColor);
			txt_z_title.setTextColor(greenColor);
			txt_month_title.setTextColor(greenColor);
			txt_week_title.setTextColor(greenColor);
			txt_heat_title.setTextColor(greenColor);
			txt_lv.setBackgroundColor(greenColor);
			img_lv.setImageResource(R.drawable.lv_g);
			primary.setBackgroundResource(R.drawable.primary_back_g);
			txt_start.setBackgroundResource(R.drawable.primary_foot_g);
			relative_head_back.setBackgroundResource(R.drawable.head_back_g);
			img_title.setImageResource(R.drawable.logo_g);
			img_setting.setImageResource(R.drawable.setting_g);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;

		case ThemeColor.PINK:
			int pinkColor = getResources().getColor(R.color.pink);
			linear_setting.setBackgroundColor(pinkColor);
			txt_week.setTextColor(pinkColor);
			txt_month.setTextColor(pinkColor);
			txt_z.setTextColor(pinkColor);
			txt_heat.setTextColor(pinkColor);
			txt_z_title.setTextColor(pinkColor);
			txt_month_title.setTextColor(pinkColor);
			txt_week_title.setTextColor(pinkColor);
			txt_heat_title.setTextColor(pinkColor);
			txt_lv.setBackgroundColor(getResources().getColor(R.color.pink2));
			img_lv.setImageResource(R.drawable.lv_w);
			primary.setBackgroundResource(R.drawable.primary_back_p);
			txt_start.setBackgroundResource(R.drawable.primary_foot_p);
			relative_head_back.setBackgroundResource(R.drawable.head_back);
			img_title.setImageResource(R.drawable.logo_w);
			img_setting.setImageResource(R.drawable.setting_w);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;

		case ThemeColor.VIOLET:
			int violetColor = getResources().getColor(R.color.violet);
			linear_setting.setBackgroundColor(violetColor);
			txt_week.setTextColor(violetColor);
			txt_month.setTextColor(violetColor);
			txt_z.setTextColor(violetColor);
			txt_heat.setTextColor(violetColor);
			txt_z_title.setTextColor(violetColor);
			txt_month_title.setTextColor(violetColor);
			txt_week_title.setTextColor(violetColor);
			txt_heat_title.setTextColor(violetColor);
			txt_lv.setBackgroundColor(violetColor);
			img_lv.setImageResource(R.drawable.lv_v);
			primary.setBackgroundResource(R.drawable.primary_back_v);
			txt_start.setBackgroundResource(R.drawable.primary_foot_v);
			relative_head_back.setBackgroundResource(R.drawable.head_back_v);
			img_title.setImageResource(R.drawable.logo_v);
			img_setting.setImageResource(R.drawable.setting_v);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;

		case ThemeColor.BROWN:
			int brownColor = getResources().getColor(R.color.brown);
			linear_setting.setBackgroundColor(brownColor);
			txt_week.setTextColor(brownColor);
			txt_month.setTextColor(brownColor);
			txt_z.setTextColor(brownColor);
			txt_heat.setTextColor(brownColor);
			txt_z_title.setTextColor(brownColor);
			txt_month_title.setTextColor(brownColor);
			txt_week_title.setTextColor(brownColor);
			txt_heat_title.setTextColor(brownColor);
			txt_lv.setBackgroundColor(brownColor);
			img_lv.setImageResource(R.drawable.lv_b);
			primary.setBackgroundResource(R.drawable.primary_back_b);
			txt_start.setBackgroundResource(R.drawable.primary_foot_b);
			relative_head_back.setBackgroundResource(R.drawable.head_back_b);
			img_title.setImageResource(R.drawable.logo_b);
			img_setting.setImageResource(R.drawable.setting_b);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;
		case ThemeColor.LIGHT_PINK:
			// LIGHT_PINK uses the same color value as PINK and differs only in its drawables.
			int lightPinkColor = getResources().getColor(R.color.pink);
			linear_setting.setBackgroundColor(lightPinkColor);
			txt_week.setTextColor(lightPinkColor);
			txt_month.setTextColor(lightPinkColor);
			txt_z.setTextColor(lightPinkColor);
			txt_heat.setTextColor(lightPinkColor);
			txt_z_title.setTextColor(lightPinkColor);
			txt_month_title.setTextColor(lightPinkColor);
			txt_week_title.setTextColor(lightPinkColor);
			txt_heat_title.setTextColor(lightPinkColor);
			txt_lv.setBackgroundColor(lightPinkColor);
			img_lv.setImageResource(R.drawable.lv_p);
			primary.setBackgroundResource(R.drawable.primary_back_lp);
			txt_start.setBackgroundResource(R.drawable.primary_foot_p);
			relative_head_back.setBackgroundResource(R.drawable.head_back_p);
			img_title.setImageResource(R.drawable.logo_p);
			img_setting.setImageResource(R.drawable.setting_p);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;

		case ThemeColor.BLUE:

			int blueColor = getResources().getColor(R.color.blue);
			linear_setting.setBackgroundColor(blueColor);
			txt_week.setTextColor(blueColor);
			txt_month.setTextColor(blueColor);
			txt_z.setTextColor(blueColor);
			txt_heat.setTextColor(blueColor);
			txt_z_title.setTextColor(blueColor);
			txt_month_title.setTextColor(blueColor);
			txt_week_title.setTextColor(blueColor);
			txt_heat_title.setTextColor(blueColor);
			txt_lv.setBackgroundColor(blueColor);
			img_lv.setImageResource(R.drawable.lv_w);
			primary.setBackgroundResource(R.drawable.primary_back_blue);
			txt_start.setBackgroundResource(R.drawable.primary_foot_blue);
			relative_head_back.setBackgroundResource(R.drawable.head_back);
			img_title.setImageResource(R.drawable.logo_w);
			img_setting.setImageResource(R.drawable.setting_w);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;

		case ThemeColor.DEEP_RED:
			int deepRedColor = getResources().getColor(R.color.deep_red);
			linear_setting.setBackgroundColor(deepRedColor);
			txt_week.setTextColor(deepRedColor);
			txt_month.setTextColor(deepRedColor);
			txt_z.setTextColor(deepRedColor);
			txt_heat.setTextColor(deepRedColor);
			txt_z_title.setTextColor(deepRedColor);
			txt_month_title.setTextColor(deepRedColor);
			txt_week_title.setTextColor(deepRedColor);
			txt_heat_title.setTextColor(deepRedColor);
			txt_lv.setBackgroundColor(deepRedColor);
			img_lv.setImageResource(R.drawable.lv_w);
			primary.setBackgroundResource(R.drawable.primary_back_dr);
			txt_start.setBackgroundResource(R.drawable.primary_foot_dr);
			relative_head_back.setBackgroundResource(R.drawable.head_back);
			img_title.setImageResource(R.drawable.logo_w);
			img_setting.setImageResource(R.drawable.setting_w);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;
		case ThemeColor.DEEP_PURPLE:
			int deepPurpleColor = getResources().getColor(R.color.c643688);
			img_lv.setImageResource(R.drawable.lv_w);
			primary.setBackgroundResource(R.drawable.primary_back_004);
			txt_start.setBackgroundResource(R.drawable.primary_foot_pur);
			relative_head_back.setBackgroundResource(R.drawable.head_back);
			img_title.setImageResource(R.drawable.logo_pur);
			img_setting.setImageResource(R.drawable.setting_pur);
			linear_setting.setBackgroundColor(deepPurpleColor);
			txt_week.setTextColor(deepPurpleColor);
			txt_month.setTextColor(deepPurpleColor);
			txt_z.setTextColor(deepPurpleColor);
			txt_heat.setTextColor(deepPurpleColor);
			txt_z_title.setTextColor(deepPurpleColor);
			txt_month_title.setTextColor(deepPurpleColor);
			txt_week_title.setTextColor(deepPurpleColor);
			txt_heat_title.setTextColor(deepPurpleColor);
			txt_lv.setBackgroundColor(deepPurpleColor);
			txt_name.setTextColor(getResources().getColor(R.color.hint));
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;
		default:
			int defaultColor = getResources().getColor(R.color.c643688);
			img_lv.setImageResource(R.drawable.lv_w);
			primary.setBackgroundResource(R.drawable.primary_back_004);
			txt_start.setBackgroundResource(R.drawable.primary_foot_pur);
			relative_head_back.setBackgroundResource(R.drawable.head_back);
			img_title.setImageResource(R.drawable.logo_pur);
			img_setting.setImageResource(R.drawable.setting_pur);
			linear_setting.setBackgroundColor(defaultColor);
			txt_week.setTextColor(defaultColor);
			txt_month.setTextColor(defaultColor);
			txt_z.setTextColor(defaultColor);
			txt_heat.setTextColor(defaultColor);
			txt_z_title.setTextColor(defaultColor);
			txt_month_title.setTextColor(defaultColor);
			txt_week_title.setTextColor(defaultColor);
			txt_heat_title.setTextColor(defaultColor);
			txt_lv.setBackgroundColor(defaultColor);
			txt_name.setTextColor(getResources().getColor(R.color.hint));
			txt_name.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}

	/**
	 * Sets the connected bracelet icon that matches the theme; an unknown color gets the green
	 * icon. It is called from the change_color branch of the receiver.
	 */
	private void setBleImg() {
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			img_ble.setImageResource(R.drawable.ble_o_g);
			break;

		case ThemeColor.PINK:
			img_ble.setImageResource(R.drawable.ble_o_w);
			break;

		case ThemeColor.VIOLET:
			img_ble.setImageResource(R.drawable.ble_o_v);
			break;

		case ThemeColor.BROWN:
			img_ble.setImageResource(R.drawable.ble_o_b);
			break;

		case ThemeColor.LIGHT_PINK:
			img_ble.setImageResource(R.drawable.ble_o_p);
			break;

		case ThemeColor.BLUE:
			img_ble.setImageResource(R.drawable.ble_o_w);
			break;

		case ThemeColor.DEEP_RED:
			img_ble.setImageResource(R.drawable.ble_o_w);
			break;

		default:
			img_ble.setImageResource(R.drawable.ble_o_g);
			break;
		}
	}

	/**
	 * Sends five frame messages (what 5, arg1 0 to 4) from a worker thread, 160 ms apart. They
	 * arrive at about 0, 160, 320, 480 and 640 ms, and the handler changes the views on the UI
	 * thread.
	 */
	private void runAnimation() {
		new Thread() {
			int i = 0;

			int max = 5;

			int sleepTime = 160;

			@Override
			public void run() {

				while (i < max) {
					try {
						// obtainMessage takes a pooled Message already targeted at this handler.
						Message message = handler.obtainMessage();
						// 刷新动画的第i帧
						message.what = 5;
						message.arg1 = i;

						handler.sendMessage(message);
						i++;
						// If sleep is interrupted, the exception is swallowed and the loop goes on
						// with the next frame.
						sleep(sleepTime);
					} catch (Exception e) {

					}
				}
			}
		}.start();
	}

	/**
	 * Turns the theme's elements on in stages, one stage per frame; frame 0 has no case and only
	 * changes the background. Frame 1 sets the level icon and label, the Z title and the name
	 * color. Frame 2 sets the Z value and the avatar background. Frame 3 sets the menu and
	 * bracelet icons and all stat texts. Frame 4 sets the logo, the start button and the menu
	 * background.
	 */
	private void showAnimationBySecond(int second, int color) {
		switch (second) {
		case 1:
			txt_z_title.setTextColor(color);
			txt_name.setTextColor(getResources().getColor(R.color.white));
			img_lv.setImageResource(animationDrawables[4]);
			// Same exception as in setColor: PINK gives the level label pink2.
			if (MyApplication.color == ThemeColor.PINK) {
				txt_lv.setBackgroundColor(getResources().getColor(R.color.pink2));
			} else {
				txt_lv.setBackgroundColor(color);
			}
			break;

		case 2:
			txt_z.setTextColor(color);
			relative_head_back.setBackgroundResource(animationDrawables[3]);
			break;

		case 3:
			img_setting.setImageResource(animationDrawables[1]);
			img_ble.setImageResource(animationDrawables[2]);
			txt_month_title.setTextColor(color);
			txt_heat_title.setTextColor(color);
			txt_week_title.setTextColor(color);
			txt_month.setTextColor(color);
			txt_week.setTextColor(color);
			txt_heat.setTextColor(color);
			break;
		case 4:
			img_title.setImageResource(animationDrawables[0]);
			txt_start.setBackgroundResource(animationDrawables[5]);
			linear_setting.setBackgroundColor(color);
			break;
		case 5:
			break;
		}
	}

	/**
	 * Created on the main thread as a field initializer, so handleMessage runs on the UI thread.
	 * Codes: 1 refresh stats, 2 avatar failed, 3 new week, 4 new month, 5 theme frame.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 头像加载失败
			case 2:
				img_head.setImageResource(R.drawable.person_1);
				break;

			// 刷新用户的恋爱信息
			case 1:
				// Reads MyApplication.user directly; a null user here would throw a
				// NullPointerException.
				txt_z.setText(String.valueOf(MyApplication.user.Z));
				txt_week.setText(String.valueOf(MyApplication.user.timesOneWeek));
				txt_month.setText(String.valueOf(MyApplication.user.timesOneMonth));
				// An empty or missing level is shown as "LV 1".
				if (MyApplication.user.level != null && !MyApplication.user.level.equals("")) {
					txt_lv.setText("LV " + MyApplication.user.level);
				} else {
					txt_lv.setText("LV 1");
				}
				txt_lv.setVisibility(View.VISIBLE);
				txt_heat.setText(MyApplication.user.heat + getResources().getString(R.string.cal));
				break;
			// 月份改变，清空本月次数
			case 4:
				// Month rollover: clears the stored count when a user exists, and always shows 0.
				if (MyApplication.user != null) {
					MyApplication.user.timesOneMonth = 0;
				}
				txt_month.setText("0");
				break;
			// 周数改变，清空本周次数
			case 3:
				// Week rollover: same as the month case, for the weekly count.
				if (MyApplication.user != null) {
					MyApplication.user.timesOneWeek = 0;
				}
				txt_week.setText("0");
				break;
			// 换色动画
			case 5:

				// Frame index 0 to 4. It indexes the five-entry background arrays, and
				// showAnimationBySecond uses it to pick a stage.
				int second = msg.arg1;
				switch (MyApplication.color) {
				case ThemeColor.GREEN:
					primary.setBackgroundResource(greenBackgrounds[second]);
					int greenColor = getResources().getColor(R.color.green);
					animationDrawables = greenAnimationDrawables;
					showAnimationBySecond(second, greenColor);
					break;

				case ThemeColor.PINK:
					primary.setBackgroundResource(pinkBackgrounds[second]);
					int pinkColor = getResources().getColor(R.color.pink);
					animationDrawables = pinkAnimationDrawables;
					showAnimationBySecond(second, pinkColor);
					break;

				case ThemeColor.VIOLET:
					primary.setBackgroundResource(violetBackgrounds[second]);
					int violetColor = getResources().getColor(R.color.violet);
					animationDrawables = violetAnimationDrawables;
					showAnimationBySecond(second, violetColor);
					break;
				case ThemeColor.BROWN:
					primary.setBackgroundResource(brownBackgrounds[second]);
					int brownColor = getResources().getColor(R.color.brown);
					animationDrawables = brownAnimationDrawables;
					showAnimationBySecond(second, brownColor);
					break;
				case ThemeColor.LIGHT_PINK:
					primary.setBackgroundResource(lightPinkBackgrounds[second]);
					int lightPinkColor = getResources().getColor(R.color.pink);
					animationDrawables = lightPinkAnimationDrawables;
					showAnimationBySecond(second, lightPinkColor);
					break;
				case ThemeColor.BLUE:
					primary.setBackgroundResource(blueBackgrounds[second]);
					int blueColor = getResources().getColor(R.color.blue);
					animationDrawables = blueAnimationDrawables;
					showAnimationBySecond(second, blueColor);
					break;
				case ThemeColor.DEEP_RED:
					primary.setBackgroundResource(deepRedBackgrounds[second]);
					int deepRedColor = getResources().getColor(R.color.deep_red);
					animationDrawables = deepRedAnimationDrawables;
					showAnimationBySecond(second, deepRedColor);
					break;
				case ThemeColor.DEEP_PURPLE:
					primary.setBackgroundResource(deepPurpleBackgrounds[second]);
					int deepPurpleColor = getResources().getColor(R.color.c643688);
					animationDrawables = deepPurpleAnimationDrawables;
					showAnimationBySecond(second, deepPurpleColor);
					break;
				// Unknown colors animate with the deep purple resources, matching setColor's
				// default.
				default:
					primary.setBackgroundResource(deepPurpleBackgrounds[second]);
					int defaultColor = getResources().getColor(R.color.c643688);
					animationDrawables = deepPurpleAnimationDrawables;
					showAnimationBySecond(second, defaultColor);
					break;
				}
				break;

			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Set to true after the first change_color broadcast is handled.
	 */
	private boolean canStart = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 侧拉菜单打开和关闭
		case R.id.relative_title_1eft:
			slide_menu.toggleMenu();
			break;
		// 开启蓝牙界面
		case R.id.relative_title_right:
			Intent intent = new Intent(PrimaryActivity.this, BLEActivity.class);
			// Request code 1 pairs with onActivityResult, which opens SceneActivity when the
			// result code is also 1.
			startActivityForResult(intent, 1);
			break;
		// 历史数据
		case R.id.setting1:
			slide_menu.closeMenuIfOpen();
			Intent historyIntent = new Intent(PrimaryActivity.this, HistoryActivity.class);
			startActivity(historyIntent);
			break;
		// 设置
		case R.id.setting3:
			slide_menu.closeMenuIfOpen();
			Intent personalIntent = new Intent(PrimaryActivity.this, PersonalActivity.class);
			startActivity(personalIntent);
			break;
		// 开始恋爱
		case R.id.txt_start:
			
			// Only proceeds when ClickUtil.canClick(300) returns true, which limits repeated taps.
			if (ClickUtil.canClick(300)) {
				slide_menu.closeMenuIfOpen();
				// While no bracelet is connected, the button opens the connection screen instead
				// of scene selection.
				if (!MyApplication.isConnected) {
					Intent intent_start = new Intent(PrimaryActivity.this, BLEActivity.class);
					startActivity(intent_start);
				} else {
					Intent intentStart = new Intent(PrimaryActivity.this, SceneActivity.class);
					startActivity(intentStart);
				}
			}

			break;

		default:
			break;
		}

	}

	// 广播接收器
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// 进入连接手环界面连接成功
			if ("com.dranoro.ble_connected".equals(action)) {
				// 将连接状态状态改为已连接
				MyApplication.isConnected = true;
				// 获取蓝牙用户的地址
				Bundle bundle = intent.getExtras();
				// Expects an extras bundle with "address" and "name"; a missing bundle or name
				// would throw here or at the equals calls below.
				String address = bundle.getString("address");
				MyApplication.bleName = bundle.getString("name");
				// Three device names trigger a change_color broadcast back to this same receiver,
				// carrying the value from ThemeColor.getColorD under "needAnimation". Other names
				// leave the theme as it is.
				if (MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")) {
					Intent intentColor = new Intent("com.dranoro.change_color");
					intentColor.putExtra("needAnimation", ThemeColor.getColorD(9));
		            sendBroadcast(intentColor);
				} else if (MyApplication.bleName.equals("ZALO-Amour")) {
					Intent intentColor = new Intent("com.dranoro.change_color");
					intentColor.putExtra("needAnimation", ThemeColor.getColorD(2));
		            sendBroadcast(intentColor);
				}else if (MyApplication.bleName.equals("ZALO-Jessica")) {
					Intent intentColor = new Intent("com.dranoro.change_color");
					intentColor.putExtra("needAnimation", ThemeColor.getColorD(2));
		            sendBroadcast(intentColor);
				}
				// Saves the address so the next launch passes it to BLEService.
				SharePreferenceUtil.saveAddress(PrimaryActivity.this, address);
			}
			// 断开连接时，展示蓝牙未连接的样式
			else if ("com.dranoro.ble_disconnected".equals(action)) {
				MyApplication.isConnected = false;
				// Disconnected icon, the same for every theme.
				img_ble.setImageResource(R.drawable.ble_c);
			}
			// 刷新用户的Z指数和恋爱热量
			else if ("com.dranoro.refresh_Z".equals(action)) {
				// 用户的Z指数
				MyApplication.user.Z = (intent.getIntExtra("z", 0));
				txt_z.setText(String.valueOf(MyApplication.user.Z));

				MyApplication.user.heat = (intent.getIntExtra("heat", 0));
				txt_heat.setText(MyApplication.user.heat + getResources().getString(R.string.cal));
			}
			// 刷新用户在本月和本周的恋爱次数
			else if ("com.dranoro.refresh_Z_times".equals(action)) {
				// Works from the numbers currently on screen rather than from the user fields. For
				// example, shown values "3" and "1" become 4 and 2. Integer.valueOf throws
				// NumberFormatException if a label is not a plain integer.
				String monthText = txt_month.getText().toString();
				int monthTimes = Integer.valueOf(monthText);
				monthTimes += 1;

				String weekText = txt_week.getText().toString();
				int weekTimes = Integer.valueOf(weekText);
				weekTimes += 1;
				txt_month.setText(String.valueOf(monthTimes));
				txt_week.setText(String.valueOf(weekTimes));
				if (MyApplication.user != null) {
					MyApplication.user.timesOneMonth = monthTimes;
					MyApplication.user.timesOneWeek = weekTimes;
				}
			}
			// "计算中"
			else if (action.equals("com.dranoro.calculate_Z")) {
				txt_z_state.setText(R.string.calculate);
			} else if (action.equals("com.dranoro.calculate_z_finish")) {
				txt_z_state.setText(R.string.over);
			} else if (action.equals("com.dranoro.fresh_user_head")) {
				Bitmap tempHead = FileUtil.getTempHead();
				if (tempHead != null) {
					img_head.setImageBitmap(tempHead);
				}
			} else if (action.equals("com.dranoro.change_color")) {
				// When the flag is false, the connected bracelet icon is set first. In both cases
				// the animation runs, and its stage 3 replaces the icon with the theme's animation
				// drawable.
				Boolean needAnimation = intent.getBooleanExtra("needAnimation", false);
				if (needAnimation) {
					runAnimation();
				} else {
					setBleImg();
					runAnimation();
				}
				canStart = true;
			} else if ("com.dranoro.fresh_user_name".equals(action)) {
				txt_name.setText(MyApplication.user.name);
			}
		}
	};

	// 发送连接手环的意图
	private Intent bleIntent;

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Cleanup runs in this order: stop the timer, unregister the receiver, tell the service to
	 * finish, reset the shared static state, save the color, stop the network queue.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (timeThread != null) {
			// Only clears the loop flag. The thread ends after its current sleep of up to one
			// minute.
			timeThread.cancel();
		}

		// 解除广播
		unregisterReceiver(mReceiver);
		// 通知服务结束的广播
		Intent intent = new Intent("com.dranoro.finish_service");
		// Broadcasts the finish_service action.
		sendBroadcast(intent);
		// 清空数据
		clearApplication();
		// Saves the current theme so it can be restored on the next launch.
		SharePreferenceUtil.saveColor(this, MyApplication.color);
		queue.stop();
	}

	// 清空数据
	private void clearApplication() {
		MyApplication.isConnected = false;
		MyApplication.bluetoothList.clear();
		if(MyApplication.allMusicList!=null){
			MyApplication.allMusicList.clear();
		}
		MyApplication.isZALOPlayMusic = false;
		if (MyApplication.lastMusic != null) {
			MyApplication.lastMusic.position = 0;
			SharePreferenceUtil.saveMusic(this, MyApplication.lastMusic);
		}
		MyApplication.bleName = null;
		MyApplication.userAddress = "";
	}

	/**
	 * Back closes the side menu first. While the service's isCalculating() is true, a press for
	 * which ClickUtil.canClick(2000) returns true is consumed without finishing; any other press
	 * finishes the activity. The event is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下后退键时触发的事件
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			slide_menu.closeMenuIfOpen();
			if (ZaloService.service.isCalculating() && ClickUtil.canClick(2000)) {
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reached after BLEActivity, started with request code 1, returns result code 1;
		// SceneActivity then opens.
		if (requestCode == 1 && resultCode == 1) {
			Intent intent = new Intent(PrimaryActivity.this, SceneActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Runs getScenesFromDB off the UI thread. It has no onPostExecute, so the only result is the
	 * scene data it writes into MyApplication.sceneArray.
	 */
	class SceneAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			getScenesFromDB();
			return null;
		}

	}

	/**
	 * Reads the latest Z and calories from the last LoveBean row, and the month and week counts
	 * from LoveTimeUtil, off the UI thread. The result array holds {Z, month, week, heat}. If the
	 * table is empty the array stays all zeros and the UI shows 0s.
	 */
	class ZAsync extends AsyncTask<Void, Void, int[]> {

		@Override
		protected int[] doInBackground(Void... params) {
			int[] state = new int[4];
			// Makes the LitePal database exist and be open before findAll queries it.
			Connector.getDatabase();
			List<LoveBean> loveList = DataSupport.findAll(LoveBean.class);
			if (loveList.size() > 0) {
				// 最新数据中的z指数
				int Z = loveList.get(loveList.size() - 1).getZvalue();
				// 最新数据中的热量
				int calories = loveList.get(loveList.size() - 1).getCalories();

				// Writes into MyApplication.user from the worker thread, overwriting the values
				// getInfoFromDB copied from preferences.
				MyApplication.user.Z = Z;

				MyApplication.user.timesOneMonth = LoveTimeUtil.getMonthValue();
				MyApplication.user.timesOneWeek = LoveTimeUtil.getWeekValue();
				MyApplication.user.heat = calories;

				state[0] = Z;
				state[1] = MyApplication.user.timesOneMonth;
				state[2] = MyApplication.user.timesOneWeek;
				state[3] = MyApplication.user.heat;
			}
			return state;
		}

		@Override
		protected void onPostExecute(int[] state) {
			if (state != null) {
				txt_z.setText(state[0] + "");
				txt_month.setText(state[1] + "");
				txt_week.setText(state[2] + "");
				// Heat is shown with a literal " cal" suffix here, while other paths use the
				// R.string.cal resource.
				txt_heat.setText(state[3] + " cal");
			}
		}

	}

	// 从数据库中获取信息
	private void getInfoFromDB() {
		User user = SharePreferenceUtil.getUser(this);
		if (user == null) {
			return;
		}
		MyApplication.user.timesOneMonth = user.getTimesOneMonth();
		MyApplication.user.timesOneWeek = user.getTimesOneWeek();
		MyApplication.user.heat = user.getHeat();
		MyApplication.user.level = user.getLevel();
		if (MyApplication.user.level != null && !MyApplication.user.level.equals("")) {
			txt_lv.setText("LV " + MyApplication.user.level);
		} else {
			txt_lv.setText("LV 1");
		}
		txt_lv.setVisibility(View.VISIBLE);
		// 刷新页面中的数据(Z指数)
		new ZAsync().execute();
	}

	// 从网络获取该用户的恋爱信息
	private void getInfo() {
		// 建立post请求对象
		JSONObject request = new JSONObject();
		// 往请求对象中添加数据
		try {
			request.put("userId", MyApplication.user.id);
		} catch (Exception e) {

		}
	
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URLs.GET_INFO, request, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.e("leai",response.toString());
				// optInt returns 0 for a missing "code", so such a reply is treated as success.
				if (response.optInt("code") == 0) {
					JSONObject result = response.optJSONObject("record");
					if (result != null) {
						MyApplication.user.timesOneMonth = result.optInt("month");
						MyApplication.user.timesOneWeek = result.optInt("week");
						MyApplication.user.heat = result.optInt("calories");
						MyApplication.user.Z = result.optInt("zvalueTotal");
						MyApplication.user.level = result.optString("name");
						levelUrl = result.optString("name");
						// 刷新用户的个人信息
						Message msg = handler.obtainMessage();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On error, only the request URL is printed; the displayed values stay as they
				// were.
				System.out.println(URLs.GET_INFO);
			}

		});
		queue.add(jsonObjectRequest);
	}

	/** 从数据库中获取场景信息数据 */
	private void getScenesFromDB() {
		List<Scene> sceneList = DataSupport.findAll(Scene.class);
		for (int i = 0; i < sceneList.size(); i++) {
			List<Section> sectionList = DataSupport.where("scene_id = ?", "" + sceneList.get(i).getId())
					.find(Section.class);
			sceneList.get(i).setSections((ArrayList<Section>) sectionList);
			MyApplication.sceneArray.get(i).length = sectionList.size();
			MyApplication.sceneArray.get(i).currentSection = sectionList.get(0);
			MyApplication.sceneArray.get(i).sections = (ArrayList<Section>) sectionList;

		}
		Log.e("wj", "数据库场景列表数据:" + sceneList.toString());
	}

	/**
	 * Polls the calendar once a minute. When the week of year or the month changes, it stores the
	 * new value and sends code 3 or 4 once. For example, week 12 to 13 sends one code 3, and later
	 * checks compare against 13.
	 */
	private class TimeThread extends Thread {

		/**
		 * Loop condition; cancel() sets it to false.
		 */
		private boolean flag = true;

		@Override
		public void run() {
			Calendar calendar = Calendar.getInstance();
			// These are activity fields. Calendar.MONTH starts at 0, but it is only compared for
			// change, so the offset does not matter.
			month = calendar.get(Calendar.MONTH);
			week = calendar.get(Calendar.WEEK_OF_YEAR);
			Calendar nowCale;
			int nowMonth;
			int nowWeek;
			while (flag) {
				try {
					// The sleep comes first, so the first comparison happens one minute after
					// start. An interrupt is swallowed and the loop continues.
					sleep(1000 * 60);
					nowCale = Calendar.getInstance();
					nowMonth = nowCale.get(Calendar.MONTH);
					nowWeek = nowCale.get(Calendar.WEEK_OF_YEAR);
					if (nowWeek != week) {
						week = nowWeek;
						Message message = handler.obtainMessage();
						message.what = 3;
						handler.sendMessage(message);
					}
					if (nowMonth != month) {
						month = nowMonth;
						Message message = handler.obtainMessage();
						message.what = 4;
						handler.sendMessage(message);
					}
				} catch (Exception e) {

				}
			}
		}

		public void cancel() {
			flag = false;
		}
	}

	/**
	 * ImageLoader shows the bitmap itself. On success this callback saves the bitmap under its URL
	 * and as the temp head, so later launches and fresh_user_head can show it without downloading.
	 * On failure it sends code 2 so the handler sets the default avatar on the UI thread.
	 */
	private class ImageLoadListener implements ImageLoadingListener {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

		@Override
		public void onLoadingComplete(String url, View view, Bitmap bitmap) {
			FileUtil.saveBitmap(bitmap, url);
			FileUtil.saveTempHead(bitmap);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			handler.sendMessage(msg);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}
	};
}
