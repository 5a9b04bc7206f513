// Stands in for the Bluetooth LE toy (a "ZALO-..." device), through Robolectric's Bluetooth shadows:
// it answers the app's LE scan, its GATT connection and service discovery, records every frame
// written to fff1 and sends notifications from fff4.
package com.dranoro.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Toy {

	public static final String NAME = "ZALO-Ichigo";
	public static final String ADDRESS = "C8:FD:19:4A:10:01";
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

	private static final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
	private static volatile BluetoothGatt gatt;
	private static volatile BluetoothGattCharacteristic notifier;

	/** BLE feature on and adapter enabled. Call before the app starts BLEService. */
	public static void install() {
		frames.clear();
		gatt = null;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
	}

	/** Announces the default toy, ZALO-Ichigo. */
	public static void announce() {
		announce(NAME, ADDRESS, -50);
	}

	/**
	 * Announces a device to the app's running LE scan (waits up to 5 s for the app's scan thread to
	 * start it), then runs what that posted on the main looper.
	 */
	public static void announce(String name, String address, int rssi) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(Toy::answer);
		ShadowBluetoothAdapter scanner = shadowOf(adapter());
		for (int i = 0; i < 100 && scanner.getLeScanCallbacks().isEmpty(); i++) {
			sleep(50);
		}
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(scanner.getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, new byte[0]);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Frames received on fff1, oldest first, each as its bytes in decimal, e.g. "3,1,5". */
	public static List<String> frames() {
		synchronized (frames) {
			return new ArrayList<>(frames);
		}
	}

	/**
	 * Waits up to ms (real time, with the main looper's clock moving along) until frame has been
	 * received; service discovery runs on the app's own thread 1.2 s after connecting.
	 */
	public static boolean await(String frame, long ms) {
		for (long t = 0; t < ms && !frames.contains(frame); t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			sleep(50);
		}
		return frames.contains(frame);
	}

	/** Sends a notification from fff4 (e.g. 06 01 battery low, 08 01 stop, 05 03 a colour code). */
	public static void notify(byte... value) {
		notifier.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier, value);
		ShadowLooper.idleMainLooper();
	}

	private static BluetoothAdapter adapter() {
		Context app = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	// connectGatt: offer the toy's service, then report the connection from the main looper, as a
	// real device answers after connectGatt has returned.
	private static void answer(BluetoothGatt newGatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				StringBuilder frame = new StringBuilder();
				for (byte b : value) {
					frame.append(frame.length() > 0 ? "," : "").append(b & 0xff);
				}
				frames.add(frame.toString());
				return super.setValue(value);
			}
		});
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(notify);
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		gatt = newGatt;
		notifier = notify;
		final String address = newGatt.getDevice().getAddress();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!shadow.isClosed()) {
				shadow.notifyConnection(address);
			}
		});
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
