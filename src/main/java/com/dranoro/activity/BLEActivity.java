/*
 * Shows a screen that lists nearby Bluetooth devices, starts and stops scans, connects to a tapped
 * device, and themes its views and animated background by the device name in MyApplication.bleName
 * and the colour in MyApplication.color. It talks to the rest of the app only through broadcasts:
 * it sends search, stop, connect and disconnect requests, and its receiver reacts to found-device,
 * connected, disconnected, colour-change and scan-stop events. Worker threads never touch views.
 * RefreshThread, StopThread and the colour animation thread send messages to the main-thread
 * handler, which copies the shared device list, reports the end of a scan or steps the colour
 * animation. At most one IconRunnable loop is tracked at a time, through currentRunnable and
 * iconNo; showIcon, runAnimation, stopScan and the scan-stop case remove the old loop before
 * changing the background.
 */
package com.dranoro.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.adapter.BLEAdapter;
import com.dranoro.bean.BluetoothDeviceData;
import com.dranoro.util.BLEUtil;
import com.dranoro.util.ClickUtil;

import java.util.ArrayList;

public class BLEActivity extends Activity implements OnItemClickListener {
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult receives it back but
	 * does nothing with it.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	/**
	 * Milliseconds RefreshThread sleeps between checks of needRefresh. However many found-device
	 * broadcasts arrive, the list is rebuilt at most once per 1.2 seconds.
	 */
	private final int REFRESH_INTERVAL_TIME = 1200;
	/**
	 * Milliseconds each IconRunnable frame stays on screen. A two-frame connected set repeats
	 * every 600 ms, and the four-frame search set every 1200 ms.
	 */
	private final int ICON_INTERVAL_TIME = 300;

	private TextView txt_name, txt_ble_state, txt_start;
	private ImageView img_connected, img_title, img_back;

	private ListView list_ble;

	/**
	 * Adapter over bluetoothList, this activity's own copy of the devices. It is notified after
	 * each rebuild or clear of that copy.
	 */
	private BLEAdapter BLEadapter;
	/**
	 * Copy of MyApplication.bluetoothList that the list view shows. It is changed only on the main
	 * thread, in onCreate, startScan and the REFRESH_LIST case, and the adapter is notified right
	 * after.
	 */
	private ArrayList<BluetoothDeviceData> bluetoothList = new ArrayList<>();

	private String name;

	/**
	 * Set by the found-device broadcast and by startScan, then read and cleared by RefreshThread.
	 * It only marks that the shared list may have changed; the copy itself is made on the main
	 * thread.
	 */
	private boolean needRefresh = false;

	/**
	 * Scan timer for the current search, or null. When it is non-null, startScan resets its count
	 * instead of starting a second thread.
	 */
	private StopThread stopThread;

	/**
	 * Root view whose background shows both the five-step colour animation and the looping frames
	 * of IconRunnable.
	 */
	private LinearLayout linear_back;

	/**
	 * Four frames looped while searching or disconnected. The last one is also the still
	 * background set when a scan stops without a connection.
	 */
	private int[] searchBack = { R.drawable.connect_bg_0, R.drawable.connect_bg_1, R.drawable.connect_bg_2,
			R.drawable.connect_bg_3 };
	/**
	 * Five-frame colour animation sets. The CHANGE_COLOR case shows entries 0 to 4 in turn, one
	 * every 160 ms, so each array used there needs five entries or frame 4 runs past its end. The
	 * last entry matches the first frame of the two-frame loop that follows, so the hand-over to
	 * showIcon shows no jump.
	 */
	private final int[] greenAnimationBackgrounds_ichigo = { R.drawable.xml_ichigo_green0, R.drawable.xml_ichigo_green1,
			R.drawable.xml_ichigo_green2, R.drawable.xml_ichigo_green3, R.drawable.xml_green_ichigo0 };
	private final int[] brownAnimationBackgrounds_ichigo = { R.drawable.xml_ichigo_brown0, R.drawable.xml_ichigo_brown1,
			R.drawable.xml_ichigo_brown2, R.drawable.xml_ichigo_brown3, R.drawable.xml_brown_ichigo0 };
	private final int[] pinkAnimationBackgrounds_ichigo = { R.drawable.xml_ichigo_pink0, R.drawable.xml_ichigo_pink1,
			R.drawable.xml_ichigo_pink2, R.drawable.xml_ichigo_pink3, R.drawable.xml_pink_ichigo0 };
	private final int[] ziAnimationBackgrounds_ichigo = { R.drawable.xml_ichigo_zi0, R.drawable.xml_ichigo_zi1,
			R.drawable.xml_ichigo_zi2, R.drawable.xml_ichigo_zi3, R.drawable.xml_zi_ichigo0 };
	private final int[] purpleAnimationBackgrounds_ichigo = { R.drawable.xml_queen_zi0, R.drawable.xml_queen_zi1,
			R.drawable.xml_queen_zi2, R.drawable.xml_queen_zi3, R.drawable.xml_queen_zi0 };

	private final int[] violetAnimationBackgrounds_babystar = { R.drawable.xml_babystar_zi0, R.drawable.xml_babystar_zi1,
			R.drawable.xml_babystar_zi2, R.drawable.xml_babystar_zi3, R.drawable.xml_zi_babystar0 };
	private final int[] brownAnimationBackgrounds_babystar = { R.drawable.xml_babystar_brown0,
			R.drawable.xml_babystar_brown1, R.drawable.xml_babystar_brown2, R.drawable.xml_babystar_brown3,
			R.drawable.xml_brown_babystar0 };
	private final int[] greenAnimationBackgrounds_babystar = { R.drawable.xml_babystar_green0,
			R.drawable.xml_babystar_green1, R.drawable.xml_babystar_green2, R.drawable.xml_babystar_green3,
			R.drawable.xml_green_babystar0 };
	private final int[] pinkAnimationBackgrounds_babystar = { R.drawable.xml_babystar_pink0,
			R.drawable.xml_babystar_pink1, R.drawable.xml_babystar_pink2, R.drawable.xml_babystar_pink3,
			R.drawable.xml_pink_babystar0 };
	private final int[] pink_AnimationBackgrounds_babystar = { R.drawable.queen_zi0, R.drawable.queen_zi1,
			R.drawable.queen_zi2, R.drawable.queen_zi3, R.drawable.queen_zi0 };

	private final int[] violetAnimationBackgrounds_momoko = { R.drawable.xml_momoko_zi0, R.drawable.xml_momoko_zi1,
			R.drawable.xml_momoko_zi2, R.drawable.xml_momoko_zi3, R.drawable.xml_zi_momoko0 };
	private final int[] brownAnimationBackgrounds_momoko = { R.drawable.xml_momoko_brown0,
			R.drawable.xml_momoko_brown1, R.drawable.xml_momoko_brown2, R.drawable.xml_momoko_brown3,
			R.drawable.xml_brown_momoko0 };
	private final int[] greenAnimationBackgrounds_momoko = { R.drawable.xml_momoko_green0,
			R.drawable.xml_momoko_green1, R.drawable.xml_momoko_green2, R.drawable.xml_momoko_green3,
			R.drawable.xml_green_momoko0 };
	private final int[] lightPinkAnimationBackgrounds_momoko = { R.drawable.xml_momoko_pink0,
			R.drawable.xml_momoko_pink1, R.drawable.xml_momoko_pink2, R.drawable.xml_momoko_pink3,
			R.drawable.xml_pink_momoko0 };
	private final int[] deepPurpleAnimationBackgrounds_momoko = { R.drawable.xml_queen_zi0, R.drawable.xml_queen_zi1,
			R.drawable.xml_queen_zi2, R.drawable.xml_queen_zi3, R.drawable.xml_queen_zi0 };

	private final int[] violetAnimationBackgrounds_babyheart = { R.drawable.xml_babyheart_zi0,
			R.drawable.xml_babyheart_zi1, R.drawable.xml_babyheart_zi2, R.drawable.xml_babyheart_zi3,
			R.drawable.xml_zi_babyheart0 };
	private final int[] brownAnimationBackgrounds_babyheart = { R.drawable.xml_babyheart_brown0,
			R.drawable.xml_babyheart_brown1, R.drawable.xml_babyheart_brown2, R.drawable.xml_babyheart_brown3,
			R.drawable.xml_brown_babyheart0 };
	private final int[] greenAnimationBackgrounds_babyheart = { R.drawable.xml_babyheart_green0,
			R.drawable.xml_babyheart_green1, R.drawable.xml_babyheart_green2, R.drawable.xml_babyheart_green3,
			R.drawable.xml_green_babyheart0 };
	private final int[] pinkAnimationBackgrounds_babyheart = { R.drawable.xml_babyheart_pink0,
			R.drawable.xml_babyheart_pink1, R.drawable.xml_babyheart_pink2, R.drawable.xml_babyheart_pink3,
			R.drawable.xml_pink_babyheart0 };

	private final int[] pinkAnimationBackgrounds_fanfan = { R.drawable.xml_fanfan_pink0, R.drawable.xml_fanfan_pink1,
			R.drawable.xml_fanfan_pink2, R.drawable.xml_fanfan_pink3, R.drawable.xml_pink_fanfan0 };
	private final int[] blueAnimationBackgrounds_fanfan = { R.drawable.xml_fanfan_blue0, R.drawable.xml_fanfan_blue1,
			R.drawable.xml_fanfan_blue2, R.drawable.xml_fanfan_blue3, R.drawable.xml_blue_fanfan0 };
	private final int[] redAnimationBackgrounds_fanfan = { R.drawable.xml_fanfan_red0, R.drawable.xml_fanfan_red1,
			R.drawable.xml_fanfan_red2, R.drawable.xml_fanfan_red3, R.drawable.xml_red_fanfan0 };
	private final int[] pinkAnimationBackgrounds_rosalie = { R.drawable.xml_rosalie_pink0, R.drawable.xml_rosalie_pink1,
			R.drawable.xml_rosalie_pink2, R.drawable.xml_rosalie_pink3, R.drawable.xml_pink_rosalie0 };
	private final int[] blueAnimationBackgrounds_rosalie = { R.drawable.xml_rosalie_blue0, R.drawable.xml_rosalie_blue1,
			R.drawable.xml_rosalie_blue2, R.drawable.xml_rosalie_blue3, R.drawable.xml_blue_rosalie0 };
	private final int[] redAnimationBackgrounds_rosalie = { R.drawable.xml_rosalie_red0, R.drawable.xml_rosalie_red1,
			R.drawable.xml_rosalie_red2, R.drawable.xml_rosalie_red3, R.drawable.xml_red_rosalie0 };

	private final int[] pinkAnimationBackgrounds_marie = { R.drawable.xml_marie_pink0, R.drawable.xml_marie_pink1,
			R.drawable.xml_marie_pink2, R.drawable.xml_marie_pink3, R.drawable.xml_pink_marie0 };
	private final int[] blueAnimationBackgrounds_marie = { R.drawable.xml_marie_blue0, R.drawable.xml_marie_blue1,
			R.drawable.xml_marie_blue2, R.drawable.xml_marie_blue3, R.drawable.xml_blue_marie0 };
	private final int[] redAnimationBackgrounds_marie = { R.drawable.xml_marie_red0, R.drawable.xml_marie_red1,
			R.drawable.xml_marie_red2, R.drawable.xml_marie_red3, R.drawable.xml_red_marie0 };
	private final int[] pinkAnimationBackgrounds_jeanne = { R.drawable.xml_jeanne_pink0, R.drawable.xml_jeanne_pink1,
			R.drawable.xml_jeanne_pink2, R.drawable.xml_jeanne_pink3, R.drawable.xml_pink_jeanne0 };
	private final int[] blueAnimationBackgrounds_jeanne = { R.drawable.xml_jeanne_blue0, R.drawable.xml_jeanne_blue1,
			R.drawable.xml_jeanne_blue2, R.drawable.xml_jeanne_blue3, R.drawable.xml_blue_jeanne0 };
	private final int[] redAnimationBackgrounds_jeanne = { R.drawable.xml_jeanne_red0, R.drawable.xml_jeanne_red1,
			R.drawable.xml_jeanne_red2, R.drawable.xml_jeanne_red3, R.drawable.xml_red_jeanne0 };
	/**
	 * These one-colour sets are picked by device name alone in the handler, whatever
	 * MyApplication.color holds.
	 */
	private final int[] greenAnimationBackgrounds_queen = { R.drawable.xml_qeen_green0, R.drawable.xml_qeen_green1,
			R.drawable.xml_qeen_green2, R.drawable.xml_qeen_green3, R.drawable.xml_green_queen0 };
	private final int[] greenAnimationBackgrounds_king = { R.drawable.xml_king_green0, R.drawable.xml_king_green1,
			R.drawable.xml_king_green2, R.drawable.xml_king_green3, R.drawable.xml_green0_king };
	private final int[] pinkAnimationBackgrounds_Amour = { R.drawable.xml_amour_pink0, R.drawable.xml_amour_pink1,
			R.drawable.xml_amour_pink2, R.drawable.xml_amour_pink3, R.drawable.xml_pink0_amour };
	/**
	 * Theme image sets in the fixed order that showAnimationBySecond indexes: 0 title logo, 1 back
	 * button, 2 connected icon, 3 start-button background. A new set must keep this order and have
	 * four entries.
	 */
	private final int[] greenAnimationDrawables = { R.drawable.logo_g, R.drawable.back_g, R.drawable.connected_g,
			R.drawable.primary_foot_g };
	private final int[] pinkAnimationDrawables = { R.drawable.logo_p, R.drawable.back_p, R.drawable.connected_p,
			R.drawable.primary_foot_p };
	private final int[] violetAnimationDrawables = { R.drawable.logo_v, R.drawable.back_v, R.drawable.connected_v,
			R.drawable.primary_foot_v };
	private final int[] brownAnimationDrawables = { R.drawable.logo_b, R.drawable.back_b, R.drawable.connected_b,
			R.drawable.primary_foot_b };
	private final int[] blueAnimationDrawables = { R.drawable.logo_blue, R.drawable.back_blue, R.drawable.connected_blue,
			R.drawable.primary_foot_blue };
	private final int[] deepRedAnimationDrawables = { R.drawable.logo_dr, R.drawable.back_dr, R.drawable.connected_dr,
			R.drawable.primary_foot_dr };
	private final int[] deepPurpleAnimationDrawables = { R.drawable.logo_purple, R.drawable.back_purple,
			R.drawable.connected_purple, R.drawable.primary_foot_purple };

	/**
	 * Two-frame sets that IconRunnable alternates once a device is connected. showIcon picks one
	 * by device name and theme colour.
	 */
	private int[] greenBack_ichigo = { R.drawable.xml_green_ichigo0, R.drawable.xml_green_ichigo1 };
	private int[] brownBack_ichigo = { R.drawable.xml_brown_ichigo0, R.drawable.xml_brown_ichigo1 };
	private int[] pinkBack_ichigo = { R.drawable.xml_pink_ichigo0, R.drawable.xml_pink_ichigo1 };
	private int[] ziBack_ichigo = { R.drawable.xml_zi_ichigo0, R.drawable.xml_zi_ichigo1 };

	private int[] greenBack_momoko = { R.drawable.xml_green_momoko0, R.drawable.xml_green_momoko1 };
	private int[] brownBack_momoko = { R.drawable.xml_brown_momoko0, R.drawable.xml_brown_momoko1 };
	private int[] pinkBack_momoko = { R.drawable.xml_pink_momoko0, R.drawable.xml_pink_momoko1 };
	private int[] ziBack_momoko = { R.drawable.xml_zi_momoko0, R.drawable.xml_zi_momoko1 };

	private int[] greenBack_babystar = { R.drawable.xml_green_babystar0, R.drawable.xml_green_babystar1 };
	private int[] brownBack_babystar = { R.drawable.xml_brown_babystar0, R.drawable.xml_brown_babystar1 };
	private int[] pinkBack_babystar = { R.drawable.xml_pink_babystar0, R.drawable.xml_pink_babystar1 };
	private int[] ziBack_babystar = { R.drawable.xml_zi_babystar0, R.drawable.xml_zi_babystar1 };
	private int[] purpleBack_babystar = { R.drawable.xml_queen_zi0, R.drawable.xml_queen_zi1 };

	private int[] greenBack_babyheart = { R.drawable.xml_green_babyheart0, R.drawable.xml_green_babyheart1 };
	private int[] brownBack_babyheart = { R.drawable.xml_brown_babyheart0, R.drawable.xml_brown_babyheart1 };
	private int[] pinkBack_babyheart = { R.drawable.xml_pink_babyheart0, R.drawable.xml_pink_babyheart1 };
	private int[] ziBack_babyheart = { R.drawable.xml_zi_babyheart0, R.drawable.xml_zi_babyheart1 };

	private int[] pinkBack_fanfan = { R.drawable.xml_pink_fanfan0, R.drawable.xml_pink_fanfan1 };
	private int[] redBack_fanfan = { R.drawable.xml_red_fanfan0, R.drawable.xml_red_fanfan1 };
	private int[] blueBack_fanfan = { R.drawable.xml_blue_fanfan0, R.drawable.xml_blue_fanfan1 };

	private int[] pinkBack_rosalie = { R.drawable.xml_pink_rosalie0, R.drawable.xml_pink_rosalie1 };
	private int[] redBack_rosalie = { R.drawable.xml_red_rosalie0, R.drawable.xml_red_rosalie1 };
	private int[] blueBack_rosalie = { R.drawable.xml_blue_rosalie0, R.drawable.xml_blue_rosalie1 };

	private int[] pinkBack_marie = { R.drawable.xml_pink_marie0, R.drawable.xml_pink_marie1 };
	private int[] redBack_marie = { R.drawable.xml_red_marie0, R.drawable.xml_red_marie1 };
	private int[] blueBack_marie = { R.drawable.xml_blue_marie0, R.drawable.xml_blue_marie1 };

	private int[] pinkBack_jeanne = { R.drawable.xml_pink_jeanne0, R.drawable.xml_pink_jeanne1 };
	private int[] redBack_jeanne = { R.drawable.xml_red_jeanne0, R.drawable.xml_red_jeanne1 };
	private int[] blueBack_jeanne = { R.drawable.xml_blue_jeanne0, R.drawable.xml_blue_jeanne1 };

	private int[] pinkBack_amour = { R.drawable.xml_pink0_amour, R.drawable.xml_pink1_amour };
	private int[] greenBack_king = { R.drawable.xml_green0_king, R.drawable.xml_green1_king };
	private int[] greenBack_queen = { R.drawable.xml_green_queen0, R.drawable.xml_green_queen1 };
	private int[] pinkBack_jessica = { R.drawable.xml_pink_jessica0, R.drawable.xml_pink_jessica1 };

	/**
	 * Theme image set chosen by the current CHANGE_COLOR frame. Each branch assigns it before
	 * calling showAnimationBySecond, which reads it.
	 */
	private int[] animationDrawables;

	/**
	 * The icon loop now posted on the handler, or null. A loop re-posts itself with no end, so
	 * this reference is the only way a later loop or a still background can cancel it.
	 */
	private IconRunnable currentRunnable = null;
	/**
	 * Next frame index for the running IconRunnable, shared by every loop. showIcon resets it to 0
	 * because the next set may be shorter. For example, index 3 left over from the four-frame
	 * search set would run past the end of a two-frame connected set.
	 */
	private int iconNo = 0;

	/**
	 * Created with the activity and started once in onCreate. A Thread object cannot be started
	 * twice, so it belongs to exactly one activity instance.
	 */
	private RefreshThread refreshThread = new RefreshThread();
	/**
	 * Last connection attempt started from a list tap. A new tap interrupts it before replacing
	 * it.
	 */
	private ConnectThread connectThread = null;
	/**
	 * Device from the last list tap. ConnectThread reads its address when it reaches the connect
	 * step, not when the thread is created.
	 */
	private BluetoothDevice device;

	/**
	 * Message codes for the handler: rebuild the list copy, report the end of a scan, and step the
	 * colour animation.
	 */
	private static final int REFRESH_LIST = 1;
	private static final int BLE_SCAN_END = 2;
	private static final int CHANGE_COLOR = 3;

	/**
	 * Built on the main thread while the activity is constructed, so the no-argument constructor
	 * ties it to the main looper. Every message and every IconRunnable runs there, which is why
	 * worker threads send their view changes through it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LIST:
				// The list is rebuilt from MyApplication.bluetoothList each time rather than
				// appended to, so removals and reordering in the shared list show up too. It is
				// rebuilt here on the main thread, where the list view reads it.
				bluetoothList.clear();
				int size = MyApplication.bluetoothList.size();
				for (int i = 0; i < size; i++) {
					bluetoothList.add(MyApplication.bluetoothList.get(i));
				}
				BLEadapter.notifyDataSetChanged();
				break;
			case BLE_SCAN_END:
				// Runs when StopThread reaches 30 seconds without being ended; it resets the start
				// button label. The ended thread is dropped so the next startScan sends the search
				// broadcast again.
				Toast.makeText(BLEActivity.this, R.string.search_ending, Toast.LENGTH_SHORT).show();
				txt_start.setText(R.string.search);
				stopThread = null;
				break;
			case CHANGE_COLOR:
				// frames 0..4 step through the colour animation, frame 5 starts the connected icon loop
				int stateValue = msg.arg1;
				// Frames 0 to 4 index the five-entry arrays directly. Any value above 5 is
				// ignored.
				if (stateValue < 5) {
					// The device name picks the frame family and MyApplication.color picks its
					// colour variant. bleName must be non-null here because equals is called on
					// it; onItemClick and the connected broadcast set it before an animation is
					// asked for.
					if (MyApplication.bleName.equals("ZALO-Momoko")) {

						// PINK and LIGHT_PINK share the pink set. DEEP_PURPLE and any colour not
						// listed share the deep-purple frames and the c643688 colour.
						switch (MyApplication.color) {
						case ThemeColor.GREEN:
							linear_back.setBackgroundResource(greenAnimationBackgrounds_momoko[stateValue]);
							// The colour read here is handed to showAnimationBySecond, which uses
							// it at frame 2 for the state text.
							int color = getResources().getColor(R.color.green);
							animationDrawables = greenAnimationDrawables;
							showAnimationBySecond(stateValue, color);
							break;
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(lightPinkAnimationBackgrounds_momoko[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.VIOLET:
							linear_back.setBackgroundResource(violetAnimationBackgrounds_momoko[stateValue]);
							int violet = getResources().getColor(R.color.violet);
							animationDrawables = violetAnimationDrawables;
							showAnimationBySecond(stateValue, violet);
							break;
						case ThemeColor.BROWN:
							linear_back.setBackgroundResource(brownAnimationBackgrounds_momoko[stateValue]);
							int brown = getResources().getColor(R.color.brown);
							animationDrawables = brownAnimationDrawables;
							showAnimationBySecond(stateValue, brown);
							break;
						case ThemeColor.DEEP_PURPLE:
							linear_back.setBackgroundResource(deepPurpleAnimationBackgrounds_momoko[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						default:
							linear_back.setBackgroundResource(deepPurpleAnimationBackgrounds_momoko[stateValue]);
							deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Ichigo")) {

						switch (MyApplication.color) {
						case ThemeColor.GREEN:
							linear_back.setBackgroundResource(greenAnimationBackgrounds_ichigo[stateValue]);
							int color = getResources().getColor(R.color.green);
							animationDrawables = greenAnimationDrawables;
							showAnimationBySecond(stateValue, color);
							break;
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_ichigo[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.VIOLET:
							linear_back.setBackgroundResource(ziAnimationBackgrounds_ichigo[stateValue]);
							int violet = getResources().getColor(R.color.violet);
							animationDrawables = violetAnimationDrawables;
							showAnimationBySecond(stateValue, violet);
							break;
						case ThemeColor.BROWN:
							linear_back.setBackgroundResource(brownAnimationBackgrounds_ichigo[stateValue]);
							int brown = getResources().getColor(R.color.brown);
							animationDrawables = brownAnimationDrawables;
							showAnimationBySecond(stateValue, brown);
							break;
						case ThemeColor.DEEP_PURPLE:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Baby-star")) {

						// For DEEP_PURPLE and colours not listed, this branch uses
						// purpleAnimationBackgrounds_ichigo, as the later branches do.
						switch (MyApplication.color) {
						case ThemeColor.GREEN:
							linear_back.setBackgroundResource(greenAnimationBackgrounds_babystar[stateValue]);
							int color = getResources().getColor(R.color.green);
							animationDrawables = greenAnimationDrawables;
							showAnimationBySecond(stateValue, color);
							break;
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_babystar[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.VIOLET:
							linear_back.setBackgroundResource(violetAnimationBackgrounds_babystar[stateValue]);
							int violet = getResources().getColor(R.color.violet);
							animationDrawables = violetAnimationDrawables;
							showAnimationBySecond(stateValue, violet);
							break;
						case ThemeColor.BROWN:
							linear_back.setBackgroundResource(brownAnimationBackgrounds_babystar[stateValue]);
							int brown = getResources().getColor(R.color.brown);
							animationDrawables = brownAnimationDrawables;
							showAnimationBySecond(stateValue, brown);
							break;
						case ThemeColor.DEEP_PURPLE:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Baby-heart")) {

						switch (MyApplication.color) {
						case ThemeColor.GREEN:
							linear_back.setBackgroundResource(greenAnimationBackgrounds_babyheart[stateValue]);
							int color = getResources().getColor(R.color.green);
							animationDrawables = greenAnimationDrawables;
							showAnimationBySecond(stateValue, color);
							break;
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_babyheart[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.VIOLET:
							linear_back.setBackgroundResource(violetAnimationBackgrounds_babyheart[stateValue]);
							int violet = getResources().getColor(R.color.violet);
							animationDrawables = violetAnimationDrawables;
							showAnimationBySecond(stateValue, violet);
							break;
						case ThemeColor.BROWN:
							linear_back.setBackgroundResource(brownAnimationBackgrounds_babyheart[stateValue]);
							int brown = getResources().getColor(R.color.brown);
							animationDrawables = brownAnimationDrawables;
							showAnimationBySecond(stateValue, brown);
							break;
						case ThemeColor.DEEP_PURPLE:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Rosalie")) {

						// This name has only pink, blue and deep red. GREEN, VIOLET, BROWN and
						// DEEP_PURPLE all fall to the default deep-purple frames.
						switch (MyApplication.color) {
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_rosalie[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.BLUE:
							linear_back.setBackgroundResource(blueAnimationBackgrounds_rosalie[stateValue]);
							int blue = getResources().getColor(R.color.blue);
							animationDrawables = blueAnimationDrawables;
							showAnimationBySecond(stateValue, blue);
							break;
						case ThemeColor.DEEP_RED:
							linear_back.setBackgroundResource(redAnimationBackgrounds_rosalie[stateValue]);
							int red = getResources().getColor(R.color.deep_red);
							animationDrawables = deepRedAnimationDrawables;
							showAnimationBySecond(stateValue, red);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Jeanne")) {

						switch (MyApplication.color) {
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_jeanne[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.BLUE:
							linear_back.setBackgroundResource(blueAnimationBackgrounds_jeanne[stateValue]);
							int blue = getResources().getColor(R.color.blue);
							animationDrawables = blueAnimationDrawables;
							showAnimationBySecond(stateValue, blue);
							break;
						case ThemeColor.DEEP_RED:
							linear_back.setBackgroundResource(redAnimationBackgrounds_jeanne[stateValue]);
							int red = getResources().getColor(R.color.deep_red);
							animationDrawables = deepRedAnimationDrawables;
							showAnimationBySecond(stateValue, red);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Marie")) {

						switch (MyApplication.color) {
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_marie[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.BLUE:
							linear_back.setBackgroundResource(blueAnimationBackgrounds_marie[stateValue]);
							int blue = getResources().getColor(R.color.blue);
							animationDrawables = blueAnimationDrawables;
							showAnimationBySecond(stateValue, blue);
							break;
						case ThemeColor.DEEP_RED:
							linear_back.setBackgroundResource(redAnimationBackgrounds_marie[stateValue]);
							int red = getResources().getColor(R.color.deep_red);
							animationDrawables = deepRedAnimationDrawables;
							showAnimationBySecond(stateValue, red);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Fanfan")) {

						// Same three-colour layout as the two branches above, each with its own
						// frame arrays.
						switch (MyApplication.color) {
						case ThemeColor.PINK:
						case ThemeColor.LIGHT_PINK:
							linear_back.setBackgroundResource(pinkAnimationBackgrounds_fanfan[stateValue]);
							int pink = getResources().getColor(R.color.pink);
							animationDrawables = pinkAnimationDrawables;
							showAnimationBySecond(stateValue, pink);
							break;
						case ThemeColor.BLUE:
							linear_back.setBackgroundResource(blueAnimationBackgrounds_fanfan[stateValue]);
							int blue = getResources().getColor(R.color.blue);
							animationDrawables = blueAnimationDrawables;
							showAnimationBySecond(stateValue, blue);
							break;
						case ThemeColor.DEEP_RED:
							linear_back.setBackgroundResource(redAnimationBackgrounds_fanfan[stateValue]);
							int red = getResources().getColor(R.color.deep_red);
							animationDrawables = deepRedAnimationDrawables;
							showAnimationBySecond(stateValue, red);
							break;
						default:
							linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
							int deep_purple = getResources().getColor(R.color.c643688);
							animationDrawables = deepPurpleAnimationDrawables;
							showAnimationBySecond(stateValue, deep_purple);
							break;
						}
					} else if (MyApplication.bleName.equals("ZALO-Amour")) {
						// The remaining named devices each have a single frame set and ignore
						// MyApplication.color.
						linear_back.setBackgroundResource(pinkAnimationBackgrounds_Amour[stateValue]);
						int pink = getResources().getColor(R.color.pink);
						animationDrawables = pinkAnimationDrawables;
						showAnimationBySecond(stateValue, pink);
					} else if (MyApplication.bleName.equals("ZALO-King")) {
						// The frames come from the king set, while the view images and text colour
						// come from the deep-purple theme set.
						linear_back.setBackgroundResource(greenAnimationBackgrounds_king[stateValue]);
						int deep_purple = getResources().getColor(R.color.c643688);
						animationDrawables = deepPurpleAnimationDrawables;
						showAnimationBySecond(stateValue, deep_purple);
					} else if (MyApplication.bleName.equals("ZALO-Queen")) {
						linear_back.setBackgroundResource(greenAnimationBackgrounds_queen[stateValue]);
						int deep_purple = getResources().getColor(R.color.c643688);
						animationDrawables = deepPurpleAnimationDrawables;
						showAnimationBySecond(stateValue, deep_purple);
					} else if (MyApplication.bleName.equals("ZALO-Jessica")) {
						// Reuses the pink fanfan animation frames with the pink theme images.
						linear_back.setBackgroundResource(pinkAnimationBackgrounds_fanfan[stateValue]);
						int pink = getResources().getColor(R.color.pink);
						animationDrawables = pinkAnimationDrawables;
						showAnimationBySecond(stateValue, pink);
					} else {
						// Any other name gets the deep-purple frames and theme.
						linear_back.setBackgroundResource(purpleAnimationBackgrounds_ichigo[stateValue]);
						int deep_purple = getResources().getColor(R.color.c643688);
						animationDrawables = deepPurpleAnimationDrawables;
						showAnimationBySecond(stateValue, deep_purple);
					}

				} else if (stateValue == 5) {
					// Frame 5 arrives about 800 ms after frame 0 (five steps of 160 ms). It
					// replaces the finished animation with the looping connected frames for the
					// same name and colour.
					showIcon(true);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble);

		// On Android 6.0 and later, Bluetooth scans return results only when a location permission
		// is granted, so the permission is requested here if missing. Scanning does not wait for
		// the user's answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						PERMISSION_REQUEST_COARSE_LOCATION);
			}
		}

		// The receiver is registered before the views are looked up, but it runs on the main
		// thread. That thread cannot deliver a broadcast until onCreate returns, so its handlers
		// find the views already set. onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dranoro.find_ble");
		intentFilter.addAction("com.dranoro.ble_disconnected");
		intentFilter.addAction("com.dranoro.ble_connected");
		intentFilter.addAction("com.dranoro.change_color");
		intentFilter.addAction("com.dranoro.ble_scan_stop");
		registerReceiver(bleReceiver, intentFilter);

		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_ble_state = (TextView) findViewById(R.id.txt_ble_state);
		img_connected = (ImageView) findViewById(R.id.img_connected);
		linear_back = (LinearLayout) findViewById(R.id.linear_back);

		((ImageView) findViewById(R.id.img_ble_icon)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the Bluetooth icon leaves the screen only when a device is connected,
				// and returns result code 1 to the calling activity.
				if (MyApplication.isConnected) {
					setResult(1);
					finish();
				}
			}
		});
		txt_start = (TextView) findViewById(R.id.txt_start);
		txt_start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap that ClickUtil.canClick(1000) rejects does nothing. Whether a tap starts
				// or stops a scan depends on BLEUtil.isScaning(), not on the label text.
				if (ClickUtil.canClick(1000)) {
					if (!BLEUtil.isScaning()) {
						Toast.makeText(BLEActivity.this, R.string.opening, Toast.LENGTH_SHORT).show();
						startScan();
					} else {
						Toast.makeText(BLEActivity.this, R.string.search_ending, Toast.LENGTH_SHORT).show();
						stopScan();
					}
				}
			}
		});

		img_title = (ImageView) findViewById(R.id.img_title);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Restores the screen state when it reopens: the connected text and name if a device is
		// connected, otherwise the search loop if a scan is already running.
		if (MyApplication.isConnected) {
			txt_ble_state.setText(R.string.connected);

			if (MyApplication.bleName != null) {
				txt_name.setText(MyApplication.bleName);
			}
		} else if (BLEUtil.isScaning()) {
			showIcon(false);
		}
		// A running scan also sets the start label to stop, whether or not a device is connected.
		if (BLEUtil.isScaning()) {
			Toast.makeText(BLEActivity.this, R.string.searching, Toast.LENGTH_SHORT).show();
			txt_start.setText(R.string.stop);
		}

		// Runs after the branches above, so when a device is connected its showIcon(true) replaces
		// any loop started there.
		setColor();

		// Seeds the copy with devices found before this screen opened. Later changes arrive
		// through REFRESH_LIST.
		for (int i = 0; i < MyApplication.bluetoothList.size(); i++) {
			bluetoothList.add(MyApplication.bluetoothList.get(i));
		}

		BLEadapter = new BLEAdapter(BLEActivity.this, bluetoothList);
		list_ble = (ListView) findViewById(R.id.list_ble);
		list_ble.setAdapter(BLEadapter);
		list_ble.setOnItemClickListener(this);

		// Polling starts only after the adapter exists, because the REFRESH_LIST case calls
		// notifyDataSetChanged on it.
		refreshThread.start();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The outcome of the location permission request needs no handling here.
	}

	/**
	 * Applies theme images to the title, back button and start button, with no animation. Two
	 * pairs of names use a fixed set; any other name, or a null name, follows MyApplication.color.
	 * When a device is connected it also colours the state text and starts the connected frame
	 * loop through showIcon(true).
	 */
	private void setColor() {
		if (MyApplication.bleName != null) {

			// These two names ignore MyApplication.color and always take the pink images.
			if(MyApplication.bleName.equals("ZALO-Amour") || MyApplication.bleName.equals("ZALO-Jessica")){
				img_title.setImageResource(R.drawable.logo_p);
				img_back.setImageResource(R.drawable.back_p);
				txt_start.setBackgroundResource(R.drawable.primary_foot_p);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					showIcon(true);
				}
			} else if(MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")){
				img_title.setImageResource(R.drawable.logo_purple);
				img_back.setImageResource(R.drawable.back_purple);
				txt_start.setBackgroundResource(R.drawable.primary_foot_purple);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					showIcon(true);
				}
			} else{

			// PINK and LIGHT_PINK give the same images. DEEP_PURPLE and any colour not listed give
			// the deep-purple ones.
			switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_title.setImageResource(R.drawable.logo_g);
				img_back.setImageResource(R.drawable.back_g);
				txt_start.setBackgroundResource(R.drawable.primary_foot_g);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					showIcon(true);
				}
				break;
			case ThemeColor.PINK:
				img_title.setImageResource(R.drawable.logo_p);
				img_back.setImageResource(R.drawable.back_p);
				txt_start.setBackgroundResource(R.drawable.primary_foot_p);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					showIcon(true);
				}
				break;
			case ThemeColor.VIOLET:
				img_title.setImageResource(R.drawable.logo_v);
				img_back.setImageResource(R.drawable.back_v);
				txt_start.setBackgroundResource(R.drawable.primary_foot_v);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					showIcon(true);
				}
				break;
			case ThemeColor.BROWN:
				img_title.setImageResource(R.drawable.logo_b);
				img_back.setImageResource(R.drawable.back_b);
				txt_start.setBackgroundResource(R.drawable.primary_foot_b);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					showIcon(true);
				}
				break;
			case ThemeColor.LIGHT_PINK:
				img_title.setImageResource(R.drawable.logo_p);
				img_back.setImageResource(R.drawable.back_p);
				txt_start.setBackgroundResource(R.drawable.primary_foot_p);

				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					showIcon(true);
				}
				break;
			case ThemeColor.BLUE:
				img_title.setImageResource(R.drawable.logo_blue);
				img_back.setImageResource(R.drawable.back_blue);
				txt_start.setBackgroundResource(R.drawable.primary_foot_blue);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					showIcon(true);
				}
				break;
			case ThemeColor.DEEP_RED:
				img_title.setImageResource(R.drawable.logo_dr);
				img_back.setImageResource(R.drawable.back_dr);
				txt_start.setBackgroundResource(R.drawable.primary_foot_dr);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					showIcon(true);
				}
				break;
			case ThemeColor.DEEP_PURPLE:
				img_title.setImageResource(R.drawable.logo_purple);
				img_back.setImageResource(R.drawable.back_purple);
				txt_start.setBackgroundResource(R.drawable.primary_foot_purple);

				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					showIcon(true);
				}
				break;

			default:
				img_title.setImageResource(R.drawable.logo_purple);
				img_back.setImageResource(R.drawable.back_purple);
				txt_start.setBackgroundResource(R.drawable.primary_foot_purple);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					showIcon(true);
				}
				break;
			}
			}
		} else {
			// With no device name, only the colour decides, using the same mapping as the switch
			// above.
			switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_title.setImageResource(R.drawable.logo_g);
				img_back.setImageResource(R.drawable.back_g);
				txt_start.setBackgroundResource(R.drawable.primary_foot_g);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					showIcon(true);
				}
				break;
			case ThemeColor.PINK:
				img_title.setImageResource(R.drawable.logo_p);
				img_back.setImageResource(R.drawable.back_p);
				txt_start.setBackgroundResource(R.drawable.primary_foot_p);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					showIcon(true);
				}
				break;
			case ThemeColor.VIOLET:
				img_title.setImageResource(R.drawable.logo_v);
				img_back.setImageResource(R.drawable.back_v);
				txt_start.setBackgroundResource(R.drawable.primary_foot_v);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					showIcon(true);
				}
				break;
			case ThemeColor.BROWN:
				img_title.setImageResource(R.drawable.logo_b);
				img_back.setImageResource(R.drawable.back_b);
				txt_start.setBackgroundResource(R.drawable.primary_foot_b);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					showIcon(true);
				}
				break;
			case ThemeColor.LIGHT_PINK:
				img_title.setImageResource(R.drawable.logo_p);
				img_back.setImageResource(R.drawable.back_p);
				txt_start.setBackgroundResource(R.drawable.primary_foot_p);

				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					showIcon(true);
				}
				break;
			case ThemeColor.BLUE:
				img_title.setImageResource(R.drawable.logo_blue);
				img_back.setImageResource(R.drawable.back_blue);
				txt_start.setBackgroundResource(R.drawable.primary_foot_blue);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					showIcon(true);
				}
				break;
			case ThemeColor.DEEP_RED:
				img_title.setImageResource(R.drawable.logo_dr);
				img_back.setImageResource(R.drawable.back_dr);
				txt_start.setBackgroundResource(R.drawable.primary_foot_dr);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					showIcon(true);
				}
				break;
			case ThemeColor.DEEP_PURPLE:
				img_title.setImageResource(R.drawable.logo_purple);
				img_back.setImageResource(R.drawable.back_purple);
				txt_start.setBackgroundResource(R.drawable.primary_foot_purple);

				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					showIcon(true);
				}
				break;
			default:
				img_title.setImageResource(R.drawable.logo_purple);
				img_back.setImageResource(R.drawable.back_purple);
				txt_start.setBackgroundResource(R.drawable.primary_foot_purple);
				if (MyApplication.isConnected) {
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					showIcon(true);
				}
				break;
			}
		}
	}

	// Posts the six colour-change frames to the handler, 160 ms apart.
	private void runAnimation() {
		// Stops the icon loop so it cannot paint over the animation frames. currentRunnable keeps
		// its value until frame 5 replaces it through showIcon.
		if (currentRunnable != null) {
			handler.removeCallbacks(currentRunnable);
		}
		// The 160 ms pauses run on their own thread so they never block the main thread. Only the
		// messages reach the views, through the handler.
		new Thread() {
			int index = 0;
			int max = 6;

			public void run() {
				while (index < max) {
					try {
						// A new Message is obtained for each frame, because a sent Message belongs
						// to the queue until it is handled.
						Message msg = handler.obtainMessage();
						msg.what = CHANGE_COLOR;
						msg.arg1 = index;
						handler.sendMessage(msg);
						index++;
						// With 160 ms between sends, the six frames span about 800 ms. An
						// interrupt only cuts a pause short, and the loop carries on.
						sleep(160);
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Spreads the theme change over several frames so the views switch one after another: frame 2
	 * sets the state text colour, connected icon and title; frame 3 the back button; frame 4 the
	 * start-button background. Frames 0 and 1 change only the background the caller set.
	 * animationDrawables must be assigned before the call.
	 */
	private void showAnimationBySecond(int stateValue, int color) {
		switch (stateValue) {
		case 2:
			txt_ble_state.setTextColor(color);
			img_connected.setImageResource(animationDrawables[2]);
			img_title.setImageResource(animationDrawables[0]);
			break;
		case 3:
			img_back.setImageResource(animationDrawables[1]);
			break;
		case 4:
			txt_start.setBackgroundResource(animationDrawables[3]);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears both the shared list and the copy before scanning, so the screen starts empty and
	 * fills again from new results.
	 */
	private void startScan() {
		txt_start.setText(R.string.stop);
		MyApplication.bluetoothList.clear();
		bluetoothList.clear();
		BLEadapter.notifyDataSetChanged();
		list_ble.setVisibility(View.VISIBLE);
		// Makes the refresh thread have the shared list copied on its next tick even if no find_ble
		// broadcast arrives.
		needRefresh = true;
		// If a timer is still held, only its count is reset, giving a fresh 30 seconds, and no
		// search broadcast is sent. Otherwise the search request is broadcast and a new timer
		// starts. Example: a timer left over from a scan that ended by broadcast is reused here.
		if (stopThread != null) {
			stopThread.restart();
		} else {
			sendBroadcast(new Intent("com.dranoro.search_device_manual"));
			stopThread = new StopThread();
			stopThread.start();
		}

		// While a device is connected the connected loop keeps running; otherwise the search
		// frames start looping.
		if (!MyApplication.isConnected) {
			showIcon(false);
		}
	}

	/**
	 * Ends the timer first so it cannot report a scan end later, then broadcasts the stop request.
	 * The still background replaces the loop only when no device is connected; a connected loop
	 * keeps running.
	 */
	private void stopScan() {

		if (stopThread != null) {
			stopThread.end();
			stopThread = null;
		}

		sendBroadcast(new Intent("com.dranoro.stop_search_manual"));

		txt_start.setText(R.string.search);

		if (!MyApplication.isConnected) {
			if (currentRunnable != null) {
				handler.removeCallbacks(currentRunnable);
				iconNo = 0;
				currentRunnable = null;
			}
			linear_back.setBackgroundResource(R.drawable.connect_bg_3);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stops the scan before connecting, and hides the list so no other row can be tapped
		// during the attempt.
		Toast.makeText(BLEActivity.this, R.string.search_ending2, Toast.LENGTH_SHORT).show();
		stopScan();
		list_ble.setVisibility(View.INVISIBLE);
		// position indexes the adapter's copy, which lists the devices as the rows show them.
		String address = bluetoothList.get(position).address;
		name = bluetoothList.get(position).name;
		// Sets the shared name before connecting, so the colour animation and showIcon pick this
		// device's sets when the connection broadcasts arrive.
		MyApplication.bleName = bluetoothList.get(position).name;
		// getRemoteDevice builds a device object from the address string. It throws
		// IllegalArgumentException if the string is not a valid Bluetooth address.
		device = BLEUtil.getBlueAdapter().getRemoteDevice(address);

		if (device != null) {
			// An earlier attempt is interrupted, which cuts its 1600 ms wait short.
			if (connectThread != null) {
				connectThread.interrupt();
				connectThread = null;
			}
			connectThread = new ConnectThread();
			connectThread.start();
		}
	}

	// Disconnects the current device first if needed, then requests a connection to the selected one.
	private class ConnectThread extends Thread {
		/**
		 * If a device is already connected, the disconnect request goes out first and the connect
		 * request follows 1600 ms later, leaving time for the disconnect to be handled. With no
		 * connection, the connect request goes out at once.
		 */
		public void run() {
			if (MyApplication.isConnected) {
				disconnectBLE();
				try {
					sleep(800 * 2);
				} catch (Exception e) {
				}
			}
			// device is read from the activity field at this point, so it holds the device from
			// the latest tap.
			connectBLE(device.getAddress());
		}
	}

	/**
	 * With isConnected true, the set follows MyApplication.bleName, and a null name gets the set
	 * for names not matched. With false, the unconnected icon and the search loop are shown.
	 */
	private void showIcon(boolean isConnected) {
		int[] backgrounds;
		if (isConnected) {

			// These one-set names take fixed images and frames whatever MyApplication.color holds.
			if("ZALO-Amour".equals(MyApplication.bleName)){
				img_connected.setImageResource(R.drawable.connected_p);
				txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
				backgrounds = pinkBack_amour;
			} else if("ZALO-King".equals(MyApplication.bleName)){
				img_connected.setImageResource(R.drawable.connected_purple);
				txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
				backgrounds = greenBack_king;
			} else if("ZALO-Queen".equals(MyApplication.bleName)){
				img_connected.setImageResource(R.drawable.connected_purple);
				txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
				backgrounds = greenBack_queen;
			} else if("ZALO-Jessica".equals(MyApplication.bleName)){
				img_connected.setImageResource(R.drawable.connected_p);
				txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
				backgrounds = pinkBack_jessica;
			}

			else if("ZALO-Momoko".equals(MyApplication.bleName)){
				// Each name's switch maps the theme colour to a connected icon, a state text
				// colour and a two-frame set. Here DEEP_PURPLE and colours not listed take
				// purpleBack_babystar.
				switch (MyApplication.color) {
				case ThemeColor.GREEN:
					img_connected.setImageResource(R.drawable.connected_g);
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					backgrounds = greenBack_momoko;
					break;
				case ThemeColor.PINK:
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_momoko;
					break;
				case ThemeColor.VIOLET:
					img_connected.setImageResource(R.drawable.connected_v);
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					backgrounds = ziBack_momoko;
					break;
				case ThemeColor.BROWN:
					img_connected.setImageResource(R.drawable.connected_b);
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					backgrounds = brownBack_momoko;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			} else if("ZALO-Baby-star".equals(MyApplication.bleName)){
				switch (MyApplication.color) {
				case ThemeColor.GREEN:
					img_connected.setImageResource(R.drawable.connected_g);
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					backgrounds = greenBack_babystar;
					break;
				case ThemeColor.PINK:
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_babystar;
					break;
				case ThemeColor.VIOLET:
					img_connected.setImageResource(R.drawable.connected_v);
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					backgrounds = ziBack_babystar;
					break;
				case ThemeColor.BROWN:
					img_connected.setImageResource(R.drawable.connected_b);
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					backgrounds = brownBack_babystar;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			} else if("ZALO-Baby-heart".equals(MyApplication.bleName)){
				switch (MyApplication.color) {
				case ThemeColor.GREEN:
					img_connected.setImageResource(R.drawable.connected_g);
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					backgrounds = greenBack_babyheart;
					break;
				case ThemeColor.PINK:
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_babyheart;
					break;
				case ThemeColor.VIOLET:
					img_connected.setImageResource(R.drawable.connected_v);
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					backgrounds = ziBack_babyheart;
					break;
				case ThemeColor.BROWN:
					img_connected.setImageResource(R.drawable.connected_b);
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					backgrounds = brownBack_babyheart;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			} else if("ZALO-Rosalie".equals(MyApplication.bleName)){
				// PINK and LIGHT_PINK are separate cases but pick the same set. Colours not listed
				// fall to the deep-purple set.
				switch (MyApplication.color) {
				case ThemeColor.PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_rosalie;
					break;
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_rosalie;
					break;
				case ThemeColor.BLUE:
					img_connected.setImageResource(R.drawable.connected_blue);
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					backgrounds = blueBack_rosalie;
					break;
				case ThemeColor.DEEP_RED:
					img_connected.setImageResource(R.drawable.connected_dr);
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					backgrounds = redBack_rosalie;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			} else if("ZALO-Jeanne".equals(MyApplication.bleName)){
				// Here a colour not listed falls back to the pink set, not the deep-purple one.
				switch (MyApplication.color) {
				case ThemeColor.PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_jeanne;
					break;
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_jeanne;
					break;
				case ThemeColor.BLUE:
					img_connected.setImageResource(R.drawable.connected_blue);
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					backgrounds = blueBack_jeanne;
					break;
				case ThemeColor.DEEP_RED:
					img_connected.setImageResource(R.drawable.connected_dr);
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					backgrounds = redBack_jeanne;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_jeanne;
					break;
				}
			} else if("ZALO-Marie".equals(MyApplication.bleName)){
				// As in the branch above, a colour not listed takes the pink set.
				switch (MyApplication.color) {
				case ThemeColor.PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_marie;
					break;
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_marie;
					break;
				case ThemeColor.BLUE:
					img_connected.setImageResource(R.drawable.connected_blue);
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					backgrounds = blueBack_marie;
					break;
				case ThemeColor.DEEP_RED:
					img_connected.setImageResource(R.drawable.connected_dr);
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					backgrounds = redBack_marie;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_marie;
					break;
				}
			} else if("ZALO-Fanfan".equals(MyApplication.bleName)){
				switch (MyApplication.color) {
				case ThemeColor.PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_fanfan;
					break;
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_fanfan;
					break;
				case ThemeColor.BLUE:
					img_connected.setImageResource(R.drawable.connected_blue);
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					backgrounds = blueBack_fanfan;
					break;
				case ThemeColor.DEEP_RED:
					img_connected.setImageResource(R.drawable.connected_dr);
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					backgrounds = redBack_fanfan;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			} else if("ZALO-Ichigo".equals(MyApplication.bleName)){
				// DEEP_PURPLE and colours not listed keep the purple icon and text colour but loop
				// the brownBack_ichigo frames.
				switch (MyApplication.color) {
				case ThemeColor.GREEN:
					img_connected.setImageResource(R.drawable.connected_g);
					txt_ble_state.setTextColor(getResources().getColor(R.color.green));
					backgrounds = greenBack_ichigo;
					break;
				case ThemeColor.PINK:
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_ichigo;
					break;
				case ThemeColor.VIOLET:
					img_connected.setImageResource(R.drawable.connected_v);
					txt_ble_state.setTextColor(getResources().getColor(R.color.violet));
					backgrounds = ziBack_ichigo;
					break;
				case ThemeColor.BROWN:
					img_connected.setImageResource(R.drawable.connected_b);
					txt_ble_state.setTextColor(getResources().getColor(R.color.brown));
					backgrounds = brownBack_ichigo;
					break;
				case ThemeColor.DEEP_PURPLE:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = brownBack_ichigo;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = brownBack_ichigo;
					break;
				}
			}
			else{
				// Names not matched above, or a null name, take the pink, blue or deep-red fanfan
				// frames by colour, and otherwise the deep-purple set.
				switch (MyApplication.color) {
				case ThemeColor.PINK:
				case ThemeColor.LIGHT_PINK:
					img_connected.setImageResource(R.drawable.connected_p);
					txt_ble_state.setTextColor(getResources().getColor(R.color.pink));
					backgrounds = pinkBack_fanfan;
					break;
				case ThemeColor.BLUE:
					img_connected.setImageResource(R.drawable.connected_blue);
					txt_ble_state.setTextColor(getResources().getColor(R.color.blue));
					backgrounds = blueBack_fanfan;
					break;
				case ThemeColor.DEEP_RED:
					img_connected.setImageResource(R.drawable.connected_dr);
					txt_ble_state.setTextColor(getResources().getColor(R.color.deep_red));
					backgrounds = redBack_fanfan;
					break;
				default:
					img_connected.setImageResource(R.drawable.connected_purple);
					txt_ble_state.setTextColor(getResources().getColor(R.color.c643688));
					backgrounds = purpleBack_babystar;
					break;
				}
			}
		} else {
			// Not connected: the unconnected icon with the four search frames. The text colour is
			// left as it is.
			img_connected.setImageResource(R.drawable.unconnected);
			backgrounds = searchBack;
		}
		// Cancels the old loop before posting a new one. Two loops would compete for the
		// background and both advance iconNo.
		if (currentRunnable != null) {
			handler.removeCallbacks(currentRunnable);
		}
		iconNo = 0;
		currentRunnable = new IconRunnable(backgrounds);
		// Posted with no delay, so the first frame shows on the next pass of the main loop.
		handler.post(currentRunnable);
	}

	// Cycles the background through the given frames every ICON_INTERVAL_TIME ms.
	private class IconRunnable implements Runnable {
		private int[] resource;

		public IconRunnable(int[] backgrounds) {
			resource = backgrounds;
		}

		@Override
		public void run() {
			// Shows the current frame, advances iconNo and wraps it to 0 at the array length. With
			// two frames the index runs 0, 1, 0, 1.
			linear_back.setBackgroundResource(resource[iconNo]);
			iconNo++;
			if (iconNo == resource.length) {
				iconNo = 0;
			}
			// Re-posts itself every 300 ms. Only removeCallbacks with this same instance ends the
			// loop.
			handler.postDelayed(this, ICON_INTERVAL_TIME);
		}

	}

	/**
	 * Polls needRefresh so that bursts of found-device broadcasts turn into at most one list
	 * rebuild per interval.
	 */
	private class RefreshThread extends Thread {
		private boolean flag = true;

		@Override
		public void run() {
			while (flag) {
				try {
					sleep(REFRESH_INTERVAL_TIME);
					// The flag is cleared before the message is sent. A broadcast that sets it
					// again after this point is picked up on the next tick instead of being lost.
					if (needRefresh) {
						needRefresh = false;
						// The adapter's list and notifyDataSetChanged belong to the main thread, so
						// the rebuild is requested through the handler.
						Message msg = handler.obtainMessage();
						msg.what = REFRESH_LIST;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Ends the loop once the current sleep finishes.
		 */
		public void cancel() {
			this.flag = false;
		}
	}

	// Reports the end of the scan after 30 seconds unless ended earlier.
	private class StopThread extends Thread {
		/**
		 * continueFlag ends the counting loop and stopFlag decides whether the end is reported.
		 * end() clears both, so an ended timer exits after its current sleep without sending
		 * BLE_SCAN_END.
		 */
		private boolean continueFlag = true;
		private boolean stopFlag = true;
		/**
		 * Whole seconds counted since start or since the last restart. It changes only through the
		 * synchronized add and restart.
		 */
		private int seconds = 0;

		public void end() {
			continueFlag = false;
			stopFlag = false;
		}

		/**
		 * Resets the count so the scan runs another 30 seconds from now. For example, a restart at
		 * second 25 moves the end report from 30 seconds to about 55 seconds after the start.
		 */
		public synchronized void restart() {
			seconds = 0;
		}

		private synchronized void add() {
			seconds++;
		}

		@Override
		public void run() {
			// Both conditions are checked before each one-second sleep, so after end() the thread
			// exits within about a second.
			while (seconds < 30 && continueFlag) {
				try {
					sleep(1000);
				} catch (Exception e) {
				}
				add();
			}
			// Reached either by counting to 30 or through end(). Only counting to 30 reports the
			// scan end to the handler.
			if (stopFlag) {
				Message msg = handler.obtainMessage();
				msg.what = BLE_SCAN_END;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Receives the app's Bluetooth events on the main thread, so it updates views directly.
	 */
	private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			switch (intent.getAction()) {
			case "com.dranoro.find_ble":
				// Only marks the list as stale. RefreshThread turns this into a rebuild on its
				// next tick.
				needRefresh = true;
				break;
			case "com.dranoro.ble_disconnected":
				// Clears the name and shows the disconnected state in the hint colour, then
				// switches the background to the search loop.
				txt_name.setText("");
				txt_ble_state.setText(R.string.disconnected);
				txt_start.setText(R.string.stop);
				txt_ble_state.setTextColor(getResources().getColor(R.color.hint));
				showIcon(false);
				break;
			case "com.dranoro.ble_connected":
				// The name comes in the "name" string extra. It becomes the shared bleName, so
				// later theme choices follow the connected device.
				String name = intent.getExtras().getString("name");
				BLEActivity.this.name = name;
				MyApplication.bleName = name;
				if (name != null) {
					txt_name.setText(name);
				}
				txt_ble_state.setText(R.string.connected);
				break;
			case "com.dranoro.change_color":
				// needAnimation set to true plays the six-frame theme change, which ends in the
				// connected loop. False, or a missing extra, switches straight to the connected
				// loop.
				boolean needAnimation = intent.getBooleanExtra("needAnimation", false);
				if (needAnimation) {
					runAnimation();
				} else {
					showIcon(true);
				}

				break;
			case "com.dranoro.ble_scan_stop":
				// Makes the same view changes as stopScan for a scan that ended elsewhere.
				// stopThread is left as it is, so the next startScan resets that timer instead of
				// creating a new one.
				txt_start.setText(R.string.search);
				if (!MyApplication.isConnected) {
					if (currentRunnable != null) {
						handler.removeCallbacks(currentRunnable);
						iconNo = 0;
						currentRunnable = null;
					}
					linear_back.setBackgroundResource(R.drawable.connect_bg_3);
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling loop. The icon loop, the scan timer and the receiver are dealt with
		// below.
		refreshThread.cancel();
		// The icon loop re-posts itself until removed.
		handler.removeCallbacks(currentRunnable);
		// Ending the timer keeps it from sending BLE_SCAN_END after the screen is gone.
		if (stopThread != null) {
			stopThread.end();
			stopThread = null;
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(bleReceiver);
	}

	/**
	 * Broadcasts a request to drop the current connection to whatever component listens for this
	 * action. It does not wait for any result.
	 */
	private void disconnectBLE() {
		Intent intent = new Intent();
		intent.setAction("com.dranoro.disconnect_device");
		sendBroadcast(intent);
	}

	/**
	 * The target address travels as the "address" string extra of com.dranoro.connect_device.
	 */
	private void connectBLE(String ble_address) {
		// The receiving side must read the address under the same "address" key.
		Bundle bundle = new Bundle();
		bundle.putString("address", ble_address);
		Intent intent = new Intent();
		intent.setAction("com.dranoro.connect_device");
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}
}
