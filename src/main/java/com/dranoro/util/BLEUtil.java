/*
 * Holds one static Bluetooth LE adapter and scan callback for the whole app, so initBLE must run
 * before the other methods. It turns Bluetooth on if it was off and remembers that, so close turns
 * it off again. start and stop use isScan to ignore repeated calls.
 */
package com.dranoro.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.dranoro.R;

public class BLEUtil {

	private static Context context;
	private static BluetoothAdapter adapter;
	private static boolean isScan;
	private static BluetoothAdapter.LeScanCallback mLeScanCallback;
	private static boolean needCloseBLE;

	private BLEUtil() {

	}

	public static void initBLE(Context ctx, BluetoothAdapter.LeScanCallback callback) {
		context = ctx;
		mLeScanCallback = callback;
		isScan = false;
		// The toast is shown when the device lacks the BLE feature or has no adapter.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					needCloseBLE = true;
					// enable only requests the radio to turn on, so canUseBluetooth may still be
					// false right after this.
					adapter.enable();
				} else {
					needCloseBLE = false;
				}
				return;
			}
		}
		Toast.makeText(context, R.string.no_ble_tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 是否需要关闭蓝牙权限
	 */
	public static boolean isNeedCloseBLE() {
		return needCloseBLE;
	}

	/**
	 * 是否正在搜索设备
	 */
	public static boolean isScaning() {
		return isScan;
	}

	/**
	 * 是否可以使用蓝牙
	 */
	public static boolean canUseBluetooth() {
		if (adapter != null && adapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取一个蓝牙适配器
	 */
	public static BluetoothAdapter getBlueAdapter() {
		return adapter;
	}

	/**
	 * 开始搜索设备
	 */
	public static void start() {
		if (adapter != null && mLeScanCallback != null && !isScan) {
			System.out.println("startScan");
			adapter.startLeScan(mLeScanCallback);
			isScan = true;

		}
	}

	/**
	 * 停止搜索设备
	 */
	public static void stop() {
		if (adapter != null && mLeScanCallback != null && isScan) {
			System.out.println("stopScan");
			adapter.stopLeScan(mLeScanCallback);
			isScan = false;
		}
	}

	/**
	 * 关闭重连
	 */
	public static void closeReconnect() {
		stop();
		mLeScanCallback = null;
		// isScan is left true with no callback, so start does nothing until initBLE resets both.
		isScan = true;
	}

	/**
	 * 关闭蓝牙
	 */
	public static void close() {
		// Bluetooth is disabled only when initBLE was the one that enabled it.
		if (adapter != null && needCloseBLE) {
			adapter.disable();
		}
		context = null;
		mLeScanCallback = null;
	}

}
