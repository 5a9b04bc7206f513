/*
 * Screen for picking one of four modes and controlling music playback, with mode, theme,
 * connection and play state shared through static fields of MyApplication and MusicService.
 * onCreate sizes the views from the screen metrics, applies the theme, restores the mode and the
 * last track, and registers a broadcast receiver that onDestroy unregisters. Horizontal flings
 * step the mode through SwitchBallView and save it. The circle menu lists a create entry followed
 * by one entry per saved scene, so a menu position is a scene index plus one. Clicks and seek-bar
 * drags send app-wide broadcasts, and the receiver, which also hears several of this activity's
 * own broadcasts, updates icons, track details and the menu.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.bean.Music;
import com.dranoro.bean.Scene;
import com.dranoro.service.MusicService;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.CircleMenuView;
import com.dranoro.view.GestureLinearLayout;
import com.dranoro.view.MusicBar;
import com.dranoro.view.SwitchBallView;

import java.util.ArrayList;

import org.litepal.crud.DataSupport;

/**
 * Serves as its own click, seek bar and circle-menu listener, so onClick, the SeekBar callbacks
 * and chosen all receive events from this screen's widgets.
 */
public class SceneActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		CircleMenuView.Choose {
	private TextView txt_title, txt_manual, txt_name, txt_start;
	/**
	 * Volley queue tied to this activity, created in onCreate and stopped in onDestroy.
	 */
	private RequestQueue queue;

	private ImageView img_setting, img_ble, img_music, img_before, img_play,
			img_next, img_stop;
	/**
	 * Minimum horizontal travel in pixels, in either direction, for a fling to change the mode in
	 * onFling.
	 */
	private final int DISTANCE = 10;
	/**
	 * True while a mode or music is running and the stop button is lit; read from preferences in
	 * onCreate, cleared by the stop paths and saved again in onDestroy.
	 */
	private boolean isWorking = false;
	private LinearLayout linear_scene_head, linear_manual, linear_music;
	private RelativeLayout relative_scene, relative_img;
	private SwitchBallView switchBallView;
	private CircleMenuView circleMenuView;
	/**
	 * Screen size from ScreenUtil; every proportional height and margin set in onCreate is derived
	 * from it.
	 */
	private DisplayMetrics metrics;
	/**
	 * Selected circle-menu position: 0 is the create entry, and any n above 0 is scene n-1 in
	 * MyApplication.sceneArray.
	 */
	private int choose = 0;
	/**
	 * Number of the track last reported by the service, -1 when none; the playing broadcast
	 * re-reads name and singer only when its number differs from this.
	 */
	private int musicNo = -1;
	private MusicBar musicBar;
	/**
	 * Details of the current track, passed to PlayMusicActivity and saved as
	 * MyApplication.lastMusic in onDestroy.
	 */
	private String name, singer;
	/**
	 * time is the track length and musicPosition the playback position, both as handed to
	 * MusicBar.setMusicDetail.
	 */
	private int time, musicPosition;

	/**
	 * Indicator dots, one per mode; setMode grays all of them and setSpot lights index mode-1.
	 */
	private ImageView[] spots = new ImageView[4];

	/**
	 * Mode icons for SwitchBallView in the order manual, music, scene, tease, matching mode-1; the
	 * gray set is loaded once in onCreate and the light set is reloaded by setColor for each
	 * theme.
	 */
	private Drawable[] lightDrawables = new Drawable[4], grayDrawables = new Drawable[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置默认语言
		LanguageUtil.switchLanguage(SceneActivity.this, SharePreferenceUtil.getLanguage(SceneActivity.this));
		// The language is switched before the layout is inflated so the inflated text uses it.
		setContentView(R.layout.activity_music);
		queue = Volley.newRequestQueue(SceneActivity.this);
		// The receiver is registered before the views are looked up; registerReceiver without a
		// handler delivers on the main thread, so onReceive cannot run until onCreate has returned
		// and the fields are set.
		initBroadcast();
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(R.string.select_mode);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		RelativeLayout relative_left = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		relative_left.setOnClickListener(this);
		img_ble = (ImageView) findViewById(R.id.img_ble);
		RelativeLayout relative_right = (RelativeLayout) findViewById(R.id.relative_title_right);
		relative_right.setOnClickListener(this);
		GestureDetector detector;
		// Flings over the icon strip go to MyGestureListener, which changes the mode.
		MyGestureListener listener = new MyGestureListener();
		detector = new GestureDetector(SceneActivity.this, listener);
		GestureLinearLayout gestureLinearLayout = (GestureLinearLayout) findViewById(R.id.linear_icon);
		gestureLinearLayout.setGestureDetector(detector);
		TextView txt_my_music = (TextView) findViewById(R.id.txt_my_music);
		txt_my_music.setOnClickListener(this);
		img_before = (ImageView) findViewById(R.id.img_before);
		img_before.setOnClickListener(this);
		img_play = (ImageView) findViewById(R.id.img_play);
		img_play.setOnClickListener(this);
		img_next = (ImageView) findViewById(R.id.img_next);
		img_next.setOnClickListener(this);
		musicBar = (MusicBar) findViewById(R.id.music_bar);
		// The activity itself is the seek bar listener; onProgressChanged and onStopTrackingTouch
		// turn a user drag into a seek broadcast.
		musicBar.setMusicBarListener(this);
		// Seeking is allowed only while the device is connected; the connect and disconnect
		// broadcasts flip this later.
		if (MyApplication.isConnected) {
			musicBar.setSeekBarPullState(true);
		} else {
			musicBar.setSeekBarPullState(false);
		}
		img_music = (ImageView) findViewById(R.id.img_music);
		img_music.setOnClickListener(this);
		txt_manual = (TextView) findViewById(R.id.txt_manual);
		txt_manual.setOnClickListener(this);
		linear_scene_head = (LinearLayout) findViewById(R.id.linear_scene_head);
		switchBallView = (SwitchBallView) findViewById(R.id.switch_ball);
		linear_manual = (LinearLayout) findViewById(R.id.linear_manual);
		linear_music = (LinearLayout) findViewById(R.id.linear_music);
		relative_scene = (RelativeLayout) findViewById(R.id.relative_scene);
		relative_img = (RelativeLayout) findViewById(R.id.relative_img);
		txt_name = (TextView) findViewById(R.id.txt_name);
		img_stop = (ImageView) findViewById(R.id.img_stop);
		img_stop.setOnClickListener(this);
		// When the saved flag is set, setStopButton shows the lit stop image in the theme colour;
		// otherwise the plain stop image is shown.
		isWorking = SharePreferenceUtil.getIsWorking(SceneActivity.this);
		if (isWorking) {
			setStopButton();
		} else {
			img_stop.setImageResource(R.drawable.stop);
		}
		spots[0] = (ImageView) findViewById(R.id.spot1);
		spots[1] = (ImageView) findViewById(R.id.spot2);
		spots[2] = (ImageView) findViewById(R.id.spot3);
		spots[3] = (ImageView) findViewById(R.id.spot4);
		txt_start = (TextView) findViewById(R.id.txt_start);
		txt_start.setOnClickListener(this);
		// setMode uses the spots, musicBar and mode panels, so it must run after they are all
		// looked up; it also indexes spots by MyApplication.mode - 1, so the mode must be 1 to 4.
		setMode();
		metrics = ScreenUtil.getScreenData(SceneActivity.this);
		int layoutHeight, layoutWidth;
		ViewGroup.LayoutParams param;
		param = switchBallView.getLayoutParams();
		// The ball strip takes 2/9.3 of the screen height and 7/8 of the width; on 1080 by 1920
		// pixels that is (int)(3840 / 9.3) = 412 high and 7560 / 8 = 945 wide, the width in
		// integer arithmetic.
		layoutHeight = (int) (metrics.heightPixels * 2 / 9.3);
		layoutWidth = metrics.widthPixels * 7 / 8;
		param.height = layoutHeight;
		param.width = layoutWidth;
		// The computed size is handed to init directly as well as set on the layout params.
		switchBallView.init(param.width, param.height);
		switchBallView.setCurrentNumber(MyApplication.mode);
		// Gray icons do not depend on the theme, so they are loaded once here, and they must be
		// loaded before setColor, which passes both arrays to SwitchBallView.
		grayDrawables[0] = getResources().getDrawable(R.drawable.manual2);
		grayDrawables[1] = getResources().getDrawable(R.drawable.music2);
		grayDrawables[2] = getResources().getDrawable(R.drawable.sence2);
		grayDrawables[3] = getResources().getDrawable(R.drawable.tease2);
		setColor();
		ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) linear_manual.getLayoutParams();
		// Each mode panel and the image area get 2.3/9.3 of the height, 474 pixels on a 1920-pixel
		// screen; the start button below gets 1.5/9.3, which is 309 pixels.
		margin.height = (int) (metrics.heightPixels * 2.3 / 9.3);
		margin = (ViewGroup.MarginLayoutParams) linear_music.getLayoutParams();
		margin.height = (int) (metrics.heightPixels * 2.3 / 9.3);
		margin = (ViewGroup.MarginLayoutParams) relative_scene.getLayoutParams();
		margin.height = (int) (metrics.heightPixels * 2.3 / 9.3);
		relative_img.getLayoutParams().height = (int) (metrics.heightPixels * 2.3 / 9.3);
		txt_start.getLayoutParams().height = (int) (metrics.heightPixels * 1.5 / 9.3);
		margin = (ViewGroup.MarginLayoutParams) img_before.getLayoutParams();
		// Previous and next buttons are inset by the width divided by 4.5, which is 240 pixels on
		// a 1080-pixel screen.
		margin.leftMargin = (int) (metrics.widthPixels / 4.5);
		margin = (ViewGroup.MarginLayoutParams) img_next.getLayoutParams();
		margin.rightMargin = (int) (metrics.widthPixels / 4.5);
		initMenu(metrics);
		// While music plays, the play button shows the stop image and the name comes from the
		// service's current track, if any. Otherwise the track saved in onDestroy is shown, and
		// with no selected music the bar and its icon are hidden.
		if (MyApplication.isZALOPlayMusic) {
			img_play.setImageResource(R.drawable.stop_music);
			musicNo = MusicService.getMusicNo();
			if (musicNo > -1) {
				name = MusicService.getMusicName();
				musicBar.setMusicName(name);
			}
		} else {
			img_play.setImageResource(R.drawable.play);
			if (MusicService.selectMusics.size() != 0) {
				if (MyApplication.lastMusic != null) {
					musicBar.setMusicName(MyApplication.lastMusic.name);
					musicBar.setMusicDetail(MyApplication.lastMusic.time, 0);
					name = MyApplication.lastMusic.name;
					time = MyApplication.lastMusic.time;
					singer = MyApplication.lastMusic.singer;
					// The position shown and kept restarts at 0 even though lastMusic carries a
					// saved position.
					musicPosition = 0;
				}
			} else {
				musicBar.setVisibility(View.GONE);
				img_music.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the menu labels: position 0 is the create string, then one entry per scene. The first
	 * SceneUtil.SceneNames.length scenes are labelled from SceneNames instead of their stored
	 * names; with SceneNames of length 3 and five scenes, scenes 0 to 2 use SceneNames and scenes
	 * 3 and 4 their own names. SceneUtil.init runs before SceneNames is read.
	 */
	private void initMenu(DisplayMetrics metrics) {
		circleMenuView = (CircleMenuView) findViewById(R.id.circle_menu);
		String create = getResources().getString(R.string.create);
		ArrayList<String> modes = new ArrayList<String>();
		modes.add(create);
		SceneUtil.init(getApplication());
		for (int i = 0; i < MyApplication.sceneArray.size(); i++) {
			if (i < SceneUtil.SceneNames.length) {
				modes.add(SceneUtil.SceneNames[i]);
			} else {
				modes.add(MyApplication.sceneArray.get(i).name);
			}
		}
		circleMenuView.init(modes, metrics.widthPixels, this);
	}

	/**
	 * Subscribes to the app-wide actions this screen reacts to; play_music, stop_music and end are
	 * also sent by this activity, so its own clicks come back through mReceiver.
	 */
	private void initBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dranoro.playing");
		filter.addAction("com.dranoro.ble_connected");
		filter.addAction("com.dranoro.ble_disconnected");
		filter.addAction("com.dranoro.create_scene");
		filter.addAction("com.dranoro.delete_scene");
		filter.addAction("com.dranoro.edit_scene");
		filter.addAction("com.dranoro.end");
		filter.addAction("com.dranoro.start_default_mode");
		filter.addAction("com.dranoro.start_mode");
		filter.addAction("com.dranoro.play_music");
		filter.addAction("com.dranoro.stop_music");
		filter.addAction("com.dranoro.play_test_music");
		filter.addAction("com.dranoro.play_music_by_position");
		filter.addAction("com.dranoro.add_music");
		filter.addAction("com.dranoro.change_music_bar_by_delete");
		filter.addAction("com.dranoro.change_color");
		filter.addAction("com.dranoro.stop_by_equipment");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Copies changes made by the service, the scene screens and the connection into this screen's
	 * widgets and fields, running on the main thread.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.dranoro.ble_connected":
					// Connected gives the theme's Bluetooth icon and enables seeking; disconnected
					// gives one fixed icon whatever the theme and disables seeking.
					setBleImg();
					musicBar.setSeekBarPullState(true);
					break;
				case "com.dranoro.ble_disconnected":
					img_ble.setImageResource(R.drawable.ble_c);
					musicBar.setSeekBarPullState(false);
					break;
				case "com.dranoro.create_scene": {
					// The sender is expected to have appended the new scene to sceneArray already,
					// so its last element is the one added to the menu.
					int sceneNumber = MyApplication.sceneArray.size();
					if (sceneNumber > 0) {
						String sceneName = MyApplication.sceneArray.get(sceneNumber - 1).name;
						circleMenuView.addNewMode(sceneName);
					}
					break;
				}
				case "com.dranoro.edit_scene": {
					// The extra is a scene index and adding 1 turns it into a menu position past
					// the create entry, so scene 2 becomes position 3 and is renamed from
					// sceneArray[2]. A missing extra gives -1, then 0, which the range check
					// rejects.
					int menuPosition = intent.getIntExtra("modeNumber", -1);
					menuPosition = menuPosition + 1;
					if (menuPosition > 0 && menuPosition <= MyApplication.sceneArray.size()) {
						circleMenuView.setModeName(menuPosition, MyApplication.sceneArray.get(menuPosition - 1).name);
					}
					break;
				}
				case "com.dranoro.delete_scene": {
					// number is a scene index checked against sceneArray. deleteScene reads the id
					// from sceneArray, so it must run before the entry is removed from the list.
					int number = intent.getIntExtra("number", -1);
					if (number >= 0 && number < MyApplication.sceneArray.size()) {
						circleMenuView.deleteMode(number);
						deleteScene(number);
						MyApplication.sceneArray.remove(number);
					}
					break;
				}
				case "com.dranoro.stop_by_equipment":
					// A stop reported by the device clears both the play and working state, while
					// end below clears only the working state and leaves the play icon as it is.
					MyApplication.isZALOPlayMusic = false;
					isWorking = false;
					img_stop.setImageResource(R.drawable.stop);
					img_play.setImageResource(R.drawable.play);
					break;
				case "com.dranoro.end":
					isWorking = false;
					img_stop.setImageResource(R.drawable.stop);
					break;
				case "com.dranoro.start_mode":
					isWorking = true;
					// setStopButton sets isWorking as well as lighting the stop button.
					setStopButton();
					break;
				case "com.dranoro.play_music":
					// Through setStopButton this also marks the screen as working, then switches
					// the play button to its stop image.
					setStopButton();
					img_play.setImageResource(R.drawable.stop_music);
					break;
				case "com.dranoro.stop_music":
					// Resets both buttons but leaves isWorking unchanged; the click handlers that
					// send stop_music clear it themselves.
					img_play.setImageResource(R.drawable.play);
					img_stop.setImageResource(R.drawable.stop);
					break;
				case "com.dranoro.playing": {
					Bundle bundle = intent.getExtras();
					// Progress from the service: name and singer are re-read only when the track
					// number changes, while length and position are refreshed on every broadcast.
					// The intent must carry extras for this action.
					int no = bundle.getInt("playMusicNo", -1);
					if (no != musicNo) {
						musicNo = no;
						name = bundle.getString("name");
						singer = bundle.getString("singer");
						musicBar.setMusicName(name);
					}
					time = bundle.getInt("time");
					musicPosition = bundle.getInt("position");
					musicBar.setMusicDetail(time, musicPosition);
					break;
				}
				// These two actions are registered but change nothing on this screen.
				case "com.dranoro.play_test_music":
					break;
				case "com.dranoro.play_music_by_position":
					break;
				case "com.dranoro.add_music":
					// Acts only when the bar is hidden, which happens when no tracks were
					// selected; it then shows selectMusics[0] at position 0. Later additions leave
					// the bar as it is.
					if (musicBar.getVisibility() == View.GONE) {
						musicBar.setVisibility(View.VISIBLE);
						musicBar.getFocus();
						musicBar.setMusicName(MusicService.selectMusics.get(0).name);
						musicBar.setMusicDetail(MusicService.selectMusics.get(0).time, 0);
						name = MusicService.selectMusics.get(0).name;
						time = MusicService.selectMusics.get(0).time;
						musicPosition = 0;
						img_music.setVisibility(View.VISIBLE);
					}
					break;
				case "com.dranoro.change_music_bar_by_delete":
					// After a deletion the bar and music icon hide if no tracks remain; otherwise
					// the track at the index from the extra is shown at position 0. The local
					// musicNo here shadows the field, which keeps its value.
					if (MusicService.selectMusics.size() == 0) {
						musicBar.setVisibility(View.GONE);
						img_music.setVisibility(View.GONE);
					} else {
						int musicNo = intent.getIntExtra("musicNo", -1);
						if (musicNo >= 0 && musicNo < MusicService.selectMusics.size()) {
							musicPosition = 0;
							musicBar.setMusicName(MusicService.selectMusics.get(musicNo).name);
							musicBar.setMusicDetail(MusicService.selectMusics.get(musicNo).time, 0);
							name = MusicService.selectMusics.get(musicNo).name;
							time = MusicService.selectMusics.get(musicNo).time;
						}
					}
					break;
				case "com.dranoro.change_color":
					// setColor also refreshes the Bluetooth icon when the device is connected.
					setColor();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Lights the stop button in the theme colour and marks the screen as working. PINK, BLUE and
	 * DEEP_RED share one image, and any colour not listed falls back to the deep purple image.
	 */
	private void setStopButton() {
		isWorking = true;  // 停止按钮亮起时，点击可停止当前模式或音乐
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_stop.setImageResource(R.drawable.stop_g);
				break;
			case ThemeColor.PINK:
				img_stop.setImageResource(R.drawable.stop_w);
				break;
			case ThemeColor.VIOLET:
				img_stop.setImageResource(R.drawable.stop_v);
				break;
			case ThemeColor.BROWN:
				img_stop.setImageResource(R.drawable.stop_b);
				break;
			case ThemeColor.LIGHT_PINK:
				img_stop.setImageResource(R.drawable.stop_p);
				break;
			case ThemeColor.BLUE:
				img_stop.setImageResource(R.drawable.stop_w);
				break;
			case ThemeColor.DEEP_RED:
				img_stop.setImageResource(R.drawable.stop_w);
				break;
			case ThemeColor.DEEP_PURPLE:
				img_stop.setImageResource(R.drawable.stop_purple);
				break;
			default:
				img_stop.setImageResource(R.drawable.stop_purple);
				break;
		}
	}

	/**
	 * Sets the connected Bluetooth icon for the theme, with unlisted colours using the deep purple
	 * one; the disconnected icon is set directly in the receiver.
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
				img_ble.setImageResource(R.drawable.ble_o_blue);
				break;
			case ThemeColor.DEEP_RED:
				img_ble.setImageResource(R.drawable.ble_o_dr);
				break;
			case ThemeColor.DEEP_PURPLE:
				img_ble.setImageResource(R.drawable.ble_o_purple);
				break;
			default:
				img_ble.setImageResource(R.drawable.ble_o_purple);
				break;
		}
	}

	/**
	 * Applies MyApplication.color to the back icon, title colour, music icon, footer and head
	 * backgrounds, seek thumb and light mode icons. Every case follows the same steps, and the
	 * Bluetooth icon changes only while connected so the disconnected icon stays. LIGHT_PINK
	 * shares PINK's icons and footers but has its own back icon, title colour and head background,
	 * and the default branch matches DEEP_PURPLE.
	 */
	private void setColor() {
		Drawable drawable;
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_setting.setImageResource(R.drawable.back_g);
				img_music.setImageResource(R.drawable.icon_music_g);
				txt_title.setTextColor(getResources().getColor(R.color.green));
				txt_manual.setBackgroundResource(R.drawable.sence_foot_g);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_g);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_g);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_g);
				drawable = getResources().getDrawable(R.drawable.music_thumb_g);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_g);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_g);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_g);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_g);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.PINK:
				img_setting.setImageResource(R.drawable.white_back);
				img_music.setImageResource(R.drawable.icon_music_p);
				txt_title.setTextColor(getResources().getColor(R.color.white));
				txt_manual.setBackgroundResource(R.drawable.sence_foot_p);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_p);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_p);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_p);
				drawable = getResources().getDrawable(R.drawable.music_thumb_p);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_p);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_p);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_p);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_p);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.VIOLET:
				img_setting.setImageResource(R.drawable.back_v);
				img_music.setImageResource(R.drawable.icon_music_v);
				txt_title.setTextColor(getResources().getColor(R.color.violet));
				txt_manual.setBackgroundResource(R.drawable.sence_foot_v);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_v);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_v);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_v);
				drawable = getResources().getDrawable(R.drawable.music_thumb_v);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_v);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_v);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_v);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_v);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.BROWN:
				img_setting.setImageResource(R.drawable.back_b);
				img_music.setImageResource(R.drawable.icon_music_b);
				txt_title.setTextColor(getResources().getColor(R.color.brown));
				txt_manual.setBackgroundResource(R.drawable.sence_foot_b);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_b);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_b);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_b);
				drawable = getResources().getDrawable(R.drawable.music_thumb_b);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_b);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_b);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_b);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_b);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.LIGHT_PINK:
				img_setting.setImageResource(R.drawable.back_p);
				img_music.setImageResource(R.drawable.icon_music_p);
				txt_title.setTextColor(getResources().getColor(R.color.pink));
				txt_manual.setBackgroundResource(R.drawable.sence_foot_p);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_lp);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_p);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_p);
				drawable = getResources().getDrawable(R.drawable.music_thumb_p);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_p);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_p);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_p);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_p);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.BLUE:
				img_setting.setImageResource(R.drawable.white_back);
				txt_title.setTextColor(getResources().getColor(R.color.white));
				img_music.setImageResource(R.drawable.icon_music_blue);
				txt_manual.setBackgroundResource(R.drawable.sence_foot_blue);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_blue);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_blue);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_blue);
				drawable = getResources().getDrawable(R.drawable.music_thumb_blue);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_blue);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_blue);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_blue);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_blue);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.DEEP_RED:
				img_setting.setImageResource(R.drawable.white_back);
				txt_title.setTextColor(getResources().getColor(R.color.white));
				img_music.setImageResource(R.drawable.icon_music_dr);
				txt_manual.setBackgroundResource(R.drawable.sence_foot_dr);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_dr);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_dr);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_dr);
				drawable = getResources().getDrawable(R.drawable.music_thumb_dr);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_dr);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_dr);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_dr);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_dr);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			case ThemeColor.DEEP_PURPLE:
				img_setting.setImageResource(R.drawable.white_back);
				txt_title.setTextColor(getResources().getColor(R.color.white));
				img_music.setImageResource(R.drawable.icon_music_purple);
				txt_manual.setBackgroundResource(R.drawable.sence_foot_purple);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_purple);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_purple);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_purple);
				drawable = getResources().getDrawable(R.drawable.music_thumb_purple);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_purple);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_purple);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_purple);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_purple);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
			default:
				img_setting.setImageResource(R.drawable.white_back);
				txt_title.setTextColor(getResources().getColor(R.color.white));
				img_music.setImageResource(R.drawable.icon_music_purple);
				txt_manual.setBackgroundResource(R.drawable.sence_foot_purple);
				linear_scene_head.setBackgroundResource(R.drawable.scene_head_purple);
				linear_music.setBackgroundResource(R.drawable.scene_foot2_purple);
				relative_img.setBackgroundResource(R.drawable.scene_foot2_purple);
				drawable = getResources().getDrawable(R.drawable.music_thumb_purple);
				musicBar.setThumb(drawable);
				if (MyApplication.isConnected) {
					setBleImg();
				}
				lightDrawables[0] = getResources().getDrawable(R.drawable.manual_purple);
				lightDrawables[1] = getResources().getDrawable(R.drawable.music_purple);
				lightDrawables[2] = getResources().getDrawable(R.drawable.scene_purple);
				lightDrawables[3] = getResources().getDrawable(R.drawable.tease_purple);
				switchBallView.setDrawables(lightDrawables, grayDrawables);
				break;
		}
	}

	/**
	 * 从数据库删除场景
	 *
	 * @param number 删除的场景位置
	 */
	private void deleteScene(int number) {
		// Deletes the row by the LitePal id of the entry at number, so that entry must still be in
		// sceneArray when this runs.
		DataSupport.delete(Scene.class,
				MyApplication.sceneArray.get(number).getId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_play:
				// Play does nothing without selected tracks. While connected it flips the global
				// play flag and broadcasts play_music or stop_music, and the icons change when
				// mReceiver hears that broadcast. While disconnected it can only stop, resetting
				// the icons here, or it shows a connection hint if nothing is playing.
				if (MusicService.selectMusics.size() != 0) {
					if (MyApplication.isConnected) {
						MyApplication.isZALOPlayMusic = !MyApplication.isZALOPlayMusic;
						if (MyApplication.isZALOPlayMusic) {
							isWorking = true;
							Intent intent = new Intent("com.dranoro.play_music");
							sendBroadcast(intent);
						} else {
							isWorking = false;
							sendBroadcast(new Intent("com.dranoro.stop_music"));
						}
					} else {
						if (MyApplication.isZALOPlayMusic) {
							MyApplication.isZALOPlayMusic = false;
							isWorking = false;
							img_stop.setImageResource(R.drawable.stop);
							img_play.setImageResource(R.drawable.play);
							sendBroadcast(new Intent("com.dranoro.stop_music"));
						} else {
							Toast.makeText(SceneActivity.this, R.string.ble_tip1, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case R.id.img_next:
				// next_music and last_music are not in this activity's filter, so the icons and
				// play flag are set here before broadcasting; with no tracks selected nothing
				// happens.
				if (MyApplication.isConnected) {
					if (MusicService.selectMusics.size() != 0) {
						img_play.setImageResource(R.drawable.stop_music);
						setStopButton();
						MyApplication.isZALOPlayMusic = true;
						Intent intent = new Intent("com.dranoro.next_music");
						sendBroadcast(intent);
					}
				} else {
					Toast.makeText(SceneActivity.this, R.string.ble_tip1, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.img_before:
				if (MyApplication.isConnected) {
					if (MusicService.selectMusics.size() != 0) {
						img_play.setImageResource(R.drawable.stop_music);
						setStopButton();
						MyApplication.isZALOPlayMusic = true;
						Intent intent = new Intent("com.dranoro.last_music");
						sendBroadcast(intent);
					}
				} else {
					Toast.makeText(SceneActivity.this, R.string.ble_tip1, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.img_music:
				// Opens the player with the current track details; request code 3 makes
				// onActivityResult resync the buttons on return.
				if (MusicService.selectMusics.size() != 0) {
					Intent intent = new Intent(SceneActivity.this, PlayMusicActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("singer", singer);
					intent.putExtra("time", time);
					intent.putExtra("position", musicPosition);
					startActivityForResult(intent, 3);
				} else {
					Toast.makeText(SceneActivity.this, R.string.no_music2, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.relative_title_1eft:
				// The left title area closes this screen and the right one opens BLEActivity.
				finish();
				break;
			case R.id.relative_title_right:
				Intent intent = new Intent(SceneActivity.this,
						BLEActivity.class);
				startActivity(intent);
				break;
			case R.id.img_stop:// 停止当前模式
				// Acts only while working: it broadcasts stop_music and then end, and both come
				// back to mReceiver, which resets the play and stop images.
				if (isWorking) {
					isWorking = false;
					intent = new Intent();
					intent.setAction("com.dranoro.stop_music");
					sendBroadcast(intent);

					intent = new Intent();
					intent.setAction("com.dranoro.end");
					sendBroadcast(intent);
					MyApplication.isZALOPlayMusic = false;
				}
				break;
			case R.id.txt_my_music:
				intent = new Intent(SceneActivity.this, MyMusicActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.txt_manual:
				// Music is stopped first. Only when connected, mode 1 opens DefaultSceneActivity
				// with the saved default scene number and any other mode opens TeaseActivity.
				stopMusic();
				if (MyApplication.isConnected) {
					if (MyApplication.mode == 1) {
						intent = new Intent(SceneActivity.this,
								DefaultSceneActivity.class);
						int number = SharePreferenceUtil
								.getDefaultSceneNumber(SceneActivity.this);
						intent.putExtra("number", number);
						startActivity(intent);
					} else {
						intent = new Intent(SceneActivity.this,
								TeaseActivity.class);
						startActivity(intent);
					}
				}
				break;
			case R.id.txt_start:
				stopMusic();
				// Position 0 creates a scene, up to 7 in all, passing number -1 to
				// CreateSceneActivity. Any other position opens scene choose-1, so position 3
				// opens scene 2; this needs a connection, and request code 2 lets a chosen scene
				// come back.
				if (choose == 0) {
					if (MyApplication.sceneArray.size() < 7) {
						intent = new Intent(SceneActivity.this,
								CreateSceneActivity.class);
						intent.putExtra("number", -1);
						startActivity(intent);
					} else {
						Toast.makeText(SceneActivity.this,
								R.string.create_scene_tip1, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (MyApplication.isConnected) {
						intent = new Intent(SceneActivity.this,
								SceneContentActivity.class);
						intent.putExtra("number", choose - 1);
						startActivityForResult(intent, 2);
					} else {
						Toast.makeText(SceneActivity.this, R.string.ble_tip1,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 with result 1 opens the player by simulating a click on the music icon. Code 2
		// with result 1 returns a scene index that is moved up one to a menu position, so 4
		// becomes 5. Code 3, from the player, resyncs both buttons with the global play flag
		// whatever the result.
		if (requestCode == 1 && resultCode == 1) {
			img_music.performClick();
		} else if (requestCode == 2 && resultCode == 1) {
			choose = data.getIntExtra("number", -1);
			choose++;
			circleMenuView.setClickUI(choose);
		} else if (requestCode == 3) {
			if (MyApplication.isZALOPlayMusic) {
				img_play.setImageResource(R.drawable.stop_music);
				setStopButton();
			} else {
				img_play.setImageResource(R.drawable.play);
				img_stop.setImageResource(R.drawable.stop);
			}
		}
	}

	/**
	 * circleMenuView的回调,每次选中场景的时候都会被调用
	 */
	@Override
	public void chosen(int choose) {
		// Stores the menu position, 0 being the create entry, for the start button to act on.
		this.choose = choose;
	}

	/**
	 * Broadcasts stop_music and shows the play image at once; isWorking and
	 * MyApplication.isZALOPlayMusic are left unchanged here.
	 */
	private void stopMusic() {
		Intent intent = new Intent();
		intent.setAction("com.dranoro.stop_music");
		sendBroadcast(intent);
		img_play.setImageResource(R.drawable.play);
	}

	/**
	 * Only onFling acts; the other callbacks return false or do nothing, so those gestures are not
	 * consumed.
	 */
	private class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float disX,
				float disY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float dis;
			// A negative dis is a leftward swipe: moving more than DISTANCE left, such as from
			// x=300 to x=100 (dis = -200), goes to the next mode, and moving right goes to the
			// previous one. The mode is changed, redrawn and saved only when SwitchBallView
			// reports a move, so at either end the fling is consumed with no change.
			dis = e2.getX() - e1.getX();
			if (dis < -DISTANCE) {
				if (switchBallView.switchNext()) {
					MyApplication.mode++;
					setMode();
					SharePreferenceUtil.saveMode(SceneActivity.this,
							MyApplication.mode);
				}
				return true;
			} else if (dis > DISTANCE) {
				if (switchBallView.switchBefore()) {
					MyApplication.mode--;
					setMode();
					SharePreferenceUtil.saveMode(SceneActivity.this,
							MyApplication.mode);
				}
				return true;
			}
			// Flings of 10 pixels or less either way are not consumed.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	}


	/**
	 * Redraws for MyApplication.mode: every spot goes gray, the three panels hide, then the one
	 * for the mode shows. Any mode other than 1 to 3 reuses the manual panel under the tease
	 * title. The music bar and icon appear only in mode 2 with selected tracks, and setSpot then
	 * lights the current dot.
	 */
	private void setMode() {
		for (ImageView spot : spots) {
			spot.setImageResource(R.drawable.spot2);
		}
		linear_manual.setVisibility(View.GONE);
		linear_music.setVisibility(View.GONE);
		relative_scene.setVisibility(View.GONE);
		if (MyApplication.mode == 1) {
			txt_name.setText(R.string.manual);
			linear_manual.setVisibility(View.VISIBLE);
			musicBar.setVisibility(View.GONE);
			img_music.setVisibility(View.GONE);
		} else if (MyApplication.mode == 2) {
			txt_name.setText(R.string.music);
			linear_music.setVisibility(View.VISIBLE);
			if (MusicService.selectMusics.size() != 0) {
				musicBar.setVisibility(View.VISIBLE);
				img_music.setVisibility(View.VISIBLE);
				musicBar.getFocus();
			}
		} else if (MyApplication.mode == 3) {
			txt_name.setText(R.string.scene);
			relative_scene.setVisibility(View.VISIBLE);
			musicBar.setVisibility(View.GONE);
			img_music.setVisibility(View.GONE);
		} else {
			txt_name.setText(R.string.tease);
			linear_manual.setVisibility(View.VISIBLE);
			musicBar.setVisibility(View.GONE);
			img_music.setVisibility(View.GONE);
		}
		setSpot();
	}

	/**
	 * Lights spots[mode - 1] in the theme colour; PINK and LIGHT_PINK share one image and unlisted
	 * colours use deep purple. The mode must be 1 to 4 for the index to be valid.
	 */
	private void setSpot() {
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_g);
				break;
			case ThemeColor.PINK:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_p);
				break;
			case ThemeColor.VIOLET:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_v);
				break;
			case ThemeColor.BROWN:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_b);
				break;
			case ThemeColor.LIGHT_PINK:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_p);
				break;
			case ThemeColor.BLUE:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_blue);
				break;
			case ThemeColor.DEEP_RED:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_dr);
				break;
			case ThemeColor.DEEP_PURPLE:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_purple);
				break;
			default:
				spots[MyApplication.mode - 1].setImageResource(R.drawable.spot_purple);
				break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags are handled; changeByHand turns the bar's progress into the playback
		// position that onStopTrackingTouch later sends.
		if (fromUser) {
			musicPosition = musicBar.changeByHand(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing the thumb seeks by broadcasting change_music_process with musicPosition, marks
		// music as playing and lights both buttons to match.
		MyApplication.isZALOPlayMusic = true;
		Intent intent = new Intent("com.dranoro.change_music_process");
		intent.putExtra("process", musicPosition);
		sendBroadcast(intent);
		img_play.setImageResource(R.drawable.stop_music);
		setStopButton();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver added in onCreate, saves isWorking for the next onCreate and
		// stops the Volley queue.
		super.onDestroy();
		unregisterReceiver(mReceiver);
		SharePreferenceUtil.saveIsWorking(SceneActivity.this, isWorking);
		queue.stop();
		// Only when nothing is playing is the current track kept as lastMusic, which onCreate
		// shows if tracks are still selected; while playing, onCreate reads the track from
		// MusicService instead.
		if (!MyApplication.isZALOPlayMusic) {
			Music music = new Music();
			music.name = name;
			music.singer = singer;
			music.time = time;
			music.position = musicPosition;
			MyApplication.lastMusic = music;
		}
	}
}
