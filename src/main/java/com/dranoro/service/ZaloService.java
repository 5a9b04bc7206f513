/*
 * Runs a background service that listens for app broadcasts and, while a session is active, ticks
 * once a second on a worker thread to add up play time, heat and a score z, broadcasting each
 * update. Start and play broadcasts create the worker or resume counting, and end and disconnect
 * broadcasts pause it. When the worker has been paused for maxIntervalTime seconds in a row, or is
 * cancelled, it broadcasts completion, clears playThread and saves a LoveBean if a BLE address and
 * name were received. The worker writes the session fields, and beginCalculate resets them on the
 * main thread.
 */
package com.dranoro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.bean.LoveBean;
import com.dranoro.util.FileUtil;

public class ZaloService extends Service {

	/**
	 * Set in onCreate so other code can reach the running instance.
	 */
	public static ZaloService service;

	private RequestQueue queue;
	private PlayThread playThread;

	/**
	 * The receiver clears this just before calling beginCalculate, which sets it back to true once
	 * the worker has started.
	 */
	private boolean canCreateCalculateThread = true;

	/**
	 * Heat added per counted second: 600 seconds gives round(184.5) = 185.
	 */
	private float heatEverySecond = 0.3075f;

	/**
	 * Idle seconds, 1800, after which a paused session ends.
	 */
	private final int maxIntervalTime = 30 * 60;

	/**
	 * Only a reading above 65 counts as a loud second in calculateDbTimes.
	 */
	private final int avSoundDb = 65;

	private int score;

	private int secondsOfOneMinute = 0;

	private int intervalTime = 0;
	private int currentDbTimes = 0;
	private int maxDbTimes = 0;
	private int maxDbTimesScore = 0;
	private int maxDb = 0;
	private int maxDbScore = 0;
	/**
	 * Baseline subtracted from the peak reading in calculateDbMax.
	 */
	private int standardDb = 0;
	private int z = 0;
	private int heat = 0;
	private int playTime = 0;
	private String bleAddress;
	private String bleName;

	// 分贝区间
	private int[] dbIntervalsScope = { 12, 17, 21, 25, 28, 31, 33, 35, 36, 37 };
	// 分贝持续时间
	private int[] dbTimesScope = { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 };

	private Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		queue = Volley.newRequestQueue(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dranoro.start_default_mode");
		filter.addAction("com.dranoro.start_mode");
		filter.addAction("com.dranoro.play_music");
		filter.addAction("com.dranoro.start_tease_mode");
		filter.addAction("com.dranoro.end_tease");
		filter.addAction("com.dranoro.play_test_music");
		filter.addAction("com.dranoro.play_music_by_position");
		filter.addAction("com.dranoro.end");
		filter.addAction("com.dranoro.ble_connected");
		filter.addAction("com.dranoro.ble_disconnected");
		filter.addAction("com.dranoro.finish_service");
		registerReceiver(myReceiver, filter);
		if (MyApplication.user != null) {
			score = MyApplication.user.getScore();
		}
	}

	/**
	 * Resets every per-session counter before the new worker reads them; score is not reset here
	 * because the worker reloads it from the user.
	 */
	private void beginCalculate() {
		playTime = 0;
		intervalTime = 0;
		z = 0;
		heat = 0;
		currentDbTimes = 0;
		maxDbTimes = 0;
		maxDbTimesScore = 0;
		secondsOfOneMinute = 0;
		maxDb = 0;
		maxDbScore = 0;
		playThread = new PlayThread();
		playThread.start();
		canCreateCalculateThread = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		queue.stop();
		// Read once, since the worker clears the field when its session ends.
		PlayThread thread = playThread;
		if (thread != null) {
			thread.cancel();
		}
		// Removes the files in the voice folder when the service goes away.
		FileUtil.deleteVoice();
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Start and play actions either create the session thread or resume counting. End and
			// disconnect only pause it, so the session closes after maxIntervalTime idle seconds,
			// not at once. The field is read once, since the worker clears it when its session ends.
			PlayThread thread = playThread;
			switch (intent.getAction()) {
			case "com.dranoro.start_mode":
			case "com.dranoro.start_default_mode":
			case "com.dranoro.start_tease_mode":
			case "com.dranoro.play_test_music":
			case "com.dranoro.play_music_by_position":
			case "com.dranoro.play_music":
				if (thread == null) {
					if (canCreateCalculateThread) {
						canCreateCalculateThread = false;
						beginCalculate();
						// calculate_Z is broadcast only when a new session starts, not when a
						// paused one resumes.
						Intent calculateIntent = new Intent("com.dranoro.calculate_Z");
						sendBroadcast(calculateIntent);
					}
				} else {
					thread.continueAddPlayTime();
				}
				break;
			case "com.dranoro.end_tease":
			case "com.dranoro.end":
			case "com.dranoro.ble_disconnected":
				if (thread != null) {
					thread.cancelAddPlayTime();
				}
				break;
			case "com.dranoro.ble_connected":
				Bundle bundle = intent.getExtras();
				// uploadMakeLoveDB saves a record only if both of these values have been set.
				bleAddress = bundle.getString("address");
				bleName = bundle.getString("name");
				if (thread != null) {
					thread.continueAddPlayTime();
				}
				break;
			case "com.dranoro.finish_service":
				stopSelf();
				break;
			}

		}
	};

	/**
	 * True from beginCalculate until the worker ends its session and clears the field.
	 */
	public boolean isCalculating() {
		return playThread != null;
	}

	/**
	 * z = 0.3*(playTime/12 + score) + 0.2*(allTime + useTime) + dB max score + dB times score
	 * 
	 * @param db
	 * @return z
	 */
	private int calculate(int db) {
		// The integer division drops the remainder before scaling. With playTime 120, score 0 and
		// db 0: 0.3*(10+0) = 3, allTime 50 and useTime 60 give 0.2*110 = 22, the two dB terms are
		// 0, so z = 25.
		return Math.round(0.3f * (playTime / 12 + score) + 0.2f
				* (calculateAllTime() + calculateUseTime())
				+ calculateDbMax(db) + calculateDbTimes(db));
	}

	private int calculateHeat() {
		return Math.round(playTime * heatEverySecond);
	}

	/**
	 * Floored at 50, so play time only raises this term past 600 seconds: 1200 seconds gives 100.
	 */
	private int calculateAllTime() {
		int allTime = playTime / 12;
		if (allTime < 50) {
			allTime = 50;
		}
		return allTime;
	}

	/**
	 * Clamped to 60..150: 180 seconds gives 40+20 = 60, and 585 seconds or more gives 150.
	 */
	private float calculateUseTime() {
		float useTime = playTime / 4.5f + 20;
		if (useTime < 60) {
			useTime = 60;
		} else if (useTime > 150) {
			useTime = 150;
		}
		return useTime;
	}

	/**
	 * The score only rises when a new peak arrives, and it counts how many dbIntervalsScope
	 * thresholds the rise over standardDb exceeds, up to 10. The loop resumes from the current
	 * score because peaks only grow: a rise of 22 passes 12, 17 and 21, giving 3.
	 */
	private int calculateDbMax(int db) {
		if (db > maxDb) {
			maxDb = db;
			int times = maxDb - standardDb;
			if (times <= 0) {
				times = 0;
			}
			while (maxDbScore < 10 && times > dbIntervalsScope[maxDbScore]) {
				maxDbScore++;
			}
		}
		return maxDbScore;
	}

	/**
	 * Counts loud seconds inside a window of calls (61 for the first, 60 after each reset), not
	 * consecutive ones. The best count in any window sets the score through dbTimesScope: 9 loud
	 * seconds passes 2, 4, 6 and 8, giving 4.
	 */
	private int calculateDbTimes(int db) {
		if (secondsOfOneMinute == 61) {
			secondsOfOneMinute = 1;
			currentDbTimes = 0;
		}
		secondsOfOneMinute++;
		if (db > avSoundDb) {
			currentDbTimes++;
			if (currentDbTimes > maxDbTimes) {
				maxDbTimes = currentDbTimes;
				while (maxDbTimesScore < 10
						&& maxDbTimes > dbTimesScope[maxDbTimesScore]) {
					maxDbTimesScore++;
				}
			}
		}
		return maxDbTimesScore;
	}

	/**
	 * 广播刷新次数
	 */
	private void addTimes() {
		Intent intent = new Intent("com.dranoro.refresh_Z_times");
		sendBroadcast(intent);
	}

	private void uploadMakeLoveDB() {
		Intent intent = new Intent("com.dranoro.calculate_z_finish");
		sendBroadcast(intent);
		// The totals are taken before the field is cleared, since a new session then resets them
		// on the main thread.
		int time = playTime, calories = heat, zValue = z;
		playThread = null;
		int useTime = calculateAllTime();
		if (useTime < 50) {
			zValue = (int) (zValue + (50 - useTime) * 0.2f);
		}
		// A record is kept only after a ble_connected broadcast supplied a device; user id is
		// fixed at 1, and the play time fills both duration fields.
		if (bleAddress != null && bleName != null) {
			LoveBean loveBean = new LoveBean();
			loveBean.setTime(System.currentTimeMillis());
			loveBean.setLoveDuration(time);
			loveBean.setCalories(calories);
			loveBean.setZvalue(zValue);
			loveBean.setUseDuration(time);
			loveBean.setUserId(1);
			loveBean.setDeviceAddress(bleAddress);
			loveBean.setDeviceName(bleName);
			loveBean.save();
		}

	}

	/**
	 * Each loop pass is one second. The receiver toggles needAddPlayTime to pause or resume
	 * counting, and cancel clears needCalculate to end the loop.
	 */
	private class PlayThread extends Thread {
		private volatile boolean needAddPlayTime = true;
		private volatile boolean needCalculate = true;

		@Override
		public void run() {
			try {
				// The score is reloaded at thread start so each session uses the user's current
				// score.
				if (MyApplication.user != null) {
					score = MyApplication.user.getScore();
				}
				sleep(1000);
			} catch (Exception e) {
			}
			// The refresh_Z_times broadcast goes out once, after the first one-second wait.
			addTimes();
			// intervalTime is reset on every counted second, so the session ends only after 1800
			// idle seconds in a row or a cancel.
			while (needCalculate && intervalTime < maxIntervalTime) {
				if (needAddPlayTime) {
					playTime++;
					intervalTime = 0;
					heat = calculateHeat();
					z = calculate(0);
					Intent intent = new Intent("com.dranoro.refresh_Z");
					intent.putExtra("z", z);
					intent.putExtra("heat", heat);
					sendBroadcast(intent);
				} else {
					intervalTime++;
				}
				try {
					sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			uploadMakeLoveDB();
		}

		synchronized public void cancelAddPlayTime() {
			needAddPlayTime = false;
		}

		synchronized public void continueAddPlayTime() {
			needAddPlayTime = true;
		}

		/**
		 * The loop stops within about one second, and uploadMakeLoveDB still runs afterwards.
		 */
		public void cancel() {
			needCalculate = false;

		}
	}

}
