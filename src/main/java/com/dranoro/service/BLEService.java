/*
 * Finds, connects to and drives a BLE toy whose name starts with ZALO, takes commands as app
 * broadcasts and reports back by broadcast. A search thread starts the scan through BLEUtil and
 * gives it about five minutes, while the scan callback connects to the first matching device.
 * After a delayed service discovery, the GATT callback stores the write characteristic that every
 * sendMsg call needs. The receiver turns actions into connect, play, stop and shutdown steps, and
 * scene loops, default modes and music or tease levels all end in sendMsg. State such as
 * isPlaying, the current scene and the connection fields is shared by the main handler, the search
 * thread and the Bluetooth callbacks.
 */
package com.dranoro.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.dranoro.MyApplication;
import com.dranoro.ThemeColor;
import com.dranoro.activity.BatteryLowAlertActivity;
import com.dranoro.bean.BluetoothDeviceData;
import com.dranoro.bean.DefaultScene;
import com.dranoro.bean.Scene;
import com.dranoro.util.BLEUtil;
import com.dranoro.util.SceneUtil;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class BLEService extends Service implements DefaultScene.ChangeIntensityListener {

	//bluetooth
	private final static String WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
	/**
	 * onServicesDiscovered matches this against UUID.toString(), which is lowercase, so these
	 * constants must stay lowercase.
	 */
	private final static String PARENT_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	/**
	 * Notifications are enabled on this characteristic, and its changes arrive in
	 * onCharacteristicChanged.
	 */
	private final static String READ_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Only one GATT is open at a time; connect and disconnect close it and set it to null, and
	 * sendMsg writes nothing while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set only in onServicesDiscovered; the play and stop actions return early while it is null,
	 * so commands sent before discovery are dropped.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;

	/**
	 * Once set, the scan callback connects automatically only to this address and lists every
	 * other ZALO device instead.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Read in connect and sent with the connected broadcast; the text after the first dash picks
	 * the scene names.
	 */
	private String mBluetoothDeviceName;
	private final static String sign = "ZALO";

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 1;
	/**
	 * Lets the GATT callback report a connected event once per link and handle a drop only once.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	private MyBluetoothGattCallback myBluetoothGattCallback;

	/**
	 * Null means no search is running; each place that needs a search either restarts the live
	 * thread or creates a new one.
	 */
	private BluetoothThread bluetoothThread;

	/**
	 * Three-byte frame filled in onCreate and sent when playing stops, when tease ends and at
	 * shutdown.
	 */
	private byte[] stopMessage = new byte[3];

	/*
	 * 内置模式相关
	 */
	private DefaultScene defaultScene;//播放默认模式类
	
	private Scene scene;
	
	
	
	/*
	 * 子线程使用
	 */
	private Handler handler = new Handler();

	/*
	 * 循环播放
	 */
	private byte[] message;
	/**
	 * One reused runnable; stopPlay removes it from the handler and sets it to null so the loop
	 * ends.
	 */
	private SceneRunnable sceneRunnable = null;
	
	/**
	 * Each run takes the scene's next frame and, while isPlaying holds, sends it and reposts
	 * itself after scene.time milliseconds, so the loop stops at the first run after isPlaying
	 * turns false.
	 */
	private class SceneRunnable implements Runnable{  
        @Override  
        public void run() {
        	if(scene != null){
        		message = scene.play();
        		if(isPlaying){  
        			sendMsg(message);
        			handler.postDelayed(this, scene.time);  
        		}
        	}
        }
    }

	/**
	 * Starts at -1 so the first start_mode is always treated as a new mode.
	 */
	private int sceneNumber = -1;//场景模式编号
	/**
	 * Starts at -2, which the extra's default of -1 cannot equal, so the first send_music_arg
	 * always plays.
	 */
	private int musicRank = -2;//音乐模式编号
	/**
	 * Counts 08 01 notifications; the stop broadcasts go out on the third, after which it resets
	 * to 0.
	 */
	private int stopNumber = 0;//音乐模式相关变量
	private boolean isPlaying = false;//是否正在播放
	/**
	 * Cleared only by stopService; while false, connected events are ignored and no reconnect or
	 * new search starts.
	 */
	private boolean needReconnect = true;//是否需要重连蓝牙
	/**
	 * Never reset here, so the low-battery screen shows at most once per service lifetime.
	 */
	private boolean haveAlertBattery = false;//是否已经提示过电池电量过低
	
	/**
	 * Registers the receiver and prepares BLEUtil with the scan callback, then starts the search
	 * thread, 2 s later when BLEUtil reports that Bluetooth must be reopened.
	 */
	public void onCreate() {
		super.onCreate();
		mBluetoothDeviceAddress = null;//先未获取到蓝牙地址
		needReconnect = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dranoro.connect_device");
		filter.addAction("com.dranoro.disconnect_device");
		filter.addAction("com.dranoro.start_default_mode");
		filter.addAction("com.dranoro.start_mode");
		filter.addAction("com.dranoro.send_music_arg");
		filter.addAction("com.dranoro.start_tease_mode");
		filter.addAction("com.dranoro.end");
		filter.addAction("com.dranoro.end_tease");
		filter.addAction("com.dranoro.search_device_manual");
		filter.addAction("com.dranoro.stop_search_manual");
		filter.addAction("com.dranoro.test");
		filter.addAction("com.dranoro.finish_service");
		// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
		// keeps out broadcasts from other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(myReceiver, filter);
		}

		BLEUtil.initBLE(this.getApplication(), mLeScanCallback);
		if (BLEUtil.isNeedCloseBLE()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					bluetoothThread = new BluetoothThread();
					bluetoothThread.start();
				}
			}, 2000);// 该手机打开蓝牙需要使用时间
		} else {
			bluetoothThread = new BluetoothThread();
			bluetoothThread.start();// 启动搜索的进程
		}
		
		stopMessage[0] = (byte) 2;
		stopMessage[1] = (byte) 1;
		stopMessage[2] = (byte) 1;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Binding is refused, so the service is driven only by broadcasts.
	 */
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/*
	 * 解绑时运行
	 */
	public boolean onUnbind(Intent intent) {
		disconnect();
		return super.onUnbind(intent);
	}

	/*
	 * 判断设备名称是否是指定的名字
	 */
	private boolean isZALO(BluetoothDevice device) {
		String name = device.getName();
		// More than three characters are required so substring(0, 4) cannot throw; for example
		// ZALO-1 matches and ZAL does not.
		if (name != null && name.length() > 3) {
			if (name.substring(0, 4).equals(sign)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/*
	 * 这是一个扫描到设备的回调
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// device保存着设备信息
			if (device == null)
				return;
			if (isZALO(device)) {
				System.out.println("name=" + device.getName());
				// Only the first ZALO device seen, or the one already chosen, is connected
				// automatically, and only while no GATT is open, so a toy that keeps advertising
				// does not abort its pending or established link. Any other ZALO device only goes
				// into the candidate list for the user to pick.
				if(mBluetoothDeviceAddress == null || device.getAddress().equals(mBluetoothDeviceAddress)){
					mBluetoothDeviceAddress = device.getAddress();
					if (needReconnect && mBluetoothGatt == null) {
						connect(mBluetoothDeviceAddress, false);
					}
				}else{//多设备模式
					// add ignores an address already in the list, so repeated advertisements add
					// no duplicates.
					add(device, rssi);//只需要加入到列表项，由用户选择是否连接到某一个设备
				}
				
			}
		}
	};

	/*
	 * 连接蓝牙 true false
	 */
	private boolean connect(String address, boolean autoConnector) {
		// Returns false and leaves the current link alone when the adapter or address is missing;
		// true only means an attempt was started.
		if (BLEUtil.getBlueAdapter() == null || address == null)
			return false;
		BluetoothDevice device = BLEUtil.getBlueAdapter().getRemoteDevice(
				address);// 通过传入的设备地址获取蓝牙device
		if (device == null)
			return false;
		mBluetoothDeviceName = device.getName();
		// The previous GATT is closed before a new one is opened, so only one connection and one
		// callback exist at a time. The old write characteristic is dropped until services are
		// discovered again, and the state goes back to disconnected so the new connection's
		// callback is handled.
		if (mBluetoothGatt != null) {
			myBluetoothGattCallback = null;
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			writeCharacteristic = null;
			mConnectionState = STATE_DISCONNECTED;
		}
		// 取得device的gattserver
		myBluetoothGattCallback = new MyBluetoothGattCallback();
		// autoConnector becomes connectGatt's autoConnect flag, and both callers pass false, a
		// direct attempt.
		mBluetoothGatt = device.connectGatt(this, autoConnector,
				myBluetoothGattCallback);

		// Stored after the call, so a manual connect also makes this the address the scan callback
		// follows.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/*
	 * 断开连接
	 */
	private void disconnect() {
		// Runs for explicit requests and from the GATT callback on a drop; it broadcasts
		// ble_disconnected even when no GATT was open.
		writeCharacteristic = null;
		if (mBluetoothGatt != null) {
			myBluetoothGattCallback = null;
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnectionState = STATE_DISCONNECTED;//设备状态 0 未连上，1 已连上
		Intent intent = new Intent();
		intent.setAction("com.dranoro.ble_disconnected");
		sendBroadcast(intent);// 发送一个断开连接的广播
	}

	/*
	 * 蓝牙GATT回调
	 */
	private class MyBluetoothGattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// The state check drops a repeated connected event for the same link.
			if (newState == BluetoothProfile.STATE_CONNECTED
					&& mConnectionState != STATE_CONNECTED) {//若是已连接蓝牙设备且状态不为1（已连接）
				if (needReconnect) {
					mConnectionState = STATE_CONNECTED;//将设备状态设为连接状态
					Intent intent = new Intent();
					intent.setAction("com.dranoro.ble_connected");// 发送连接上的广播
					Bundle bundle = new Bundle();
					bundle.putString("name", mBluetoothDeviceName);
					bundle.putString("address", mBluetoothDeviceAddress);
					intent.putExtras(bundle);
					sendBroadcast(intent);
					
					if(mBluetoothDeviceName != null){
						// For example ZALO-2 splits into ZALO and 2, and 2 goes to
						// SceneUtil.setSceneNames; a name with no dash leaves the scene names
						// unchanged.
						String[] names = mBluetoothDeviceName.split("-");//获取蓝牙名称(如"ZALO-1"，"ZALO-2")
						if(names.length > 1){
							SceneUtil.setSceneNames(names[1]);
						}
					}

					// 发现服务
					new FindServiceThread().start();
					
					//从待选设备列表中移除已连接的设备
					for(int i=0; i < MyApplication.bluetoothList.size(); i++){
						// Takes the connected device, matched by address, out of the candidate
						// list.
						if (mBluetoothDeviceAddress.equals(MyApplication.bluetoothList.get(i).address)) {
							MyApplication.bluetoothList.remove(i);
						}
					}
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED
					&& (mConnectionState != STATE_DISCONNECTED || gatt == mBluetoothGatt)) {
				// A pending link that fails is closed too, so the scan can connect again.
				disconnect();
				// After a drop the search gets a fresh five minutes, or a new search starts if a
				// device was chosen; the scan callback then reconnects once that device is seen
				// again.
				if (needReconnect) {
					if (bluetoothThread != null){
						// 重置搜索计数器
						bluetoothThread.restart();
					}
					else{
						if(mBluetoothDeviceAddress != null){
							bluetoothThread = new BluetoothThread();
							bluetoothThread.start();
						}
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only the first service matching PARENT_UUID is used: the write characteristic comes
			// from it, and notifications are enabled on its READ_UUID characteristic.
			List<BluetoothGattService> gattServiceArray = gatt.getServices();
			for (BluetoothGattService gattService : gattServiceArray) {
				if (gattService.getUuid().toString()
						.equals(PARENT_UUID)) {

					List<BluetoothGattCharacteristic> gattCharacteristicArray = gattService
							.getCharacteristics();
					writeCharacteristic = gattService
							.getCharacteristic(UUID
									.fromString(WRITE_UUID));

					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicArray) {
						if (gattCharacteristic.getUuid().toString()
								.equals(READ_UUID)) {
							// Stops before the frame below if the GATT has been closed in the
							// meantime.
							if (BLEUtil.getBlueAdapter() == null
									|| mBluetoothGatt == null) {
								return;
							}
							mBluetoothGatt.setCharacteristicNotification(
									gattCharacteristic, true);
							//读取一次特征值
							gatt.readCharacteristic(gattCharacteristic);
							mBluetoothGatt.setCharacteristicNotification(
									gattCharacteristic, true);
							mBluetoothGatt.setCharacteristicNotification(
									gattCharacteristic, true);
							break;
						}
					}
					// A two-byte frame is written once, right after discovery, if the write
					// characteristic exists.
					if(writeCharacteristic != null){
						byte[] msg = new byte[2];
						msg[0] = (byte) 10;
						msg[1] = (byte) 123;
						sendMsg(msg);
					}
					break;
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			byte[] value = characteristic.getValue();
			// Builds uppercase hex with a space after each byte; for example bytes 6 and 1 give
			// "06 01 ", the form the branches compare.
			StringBuilder stringBuilder = new StringBuilder(value.length);
			for (byte byteChar : value)
				stringBuilder.append(String.format("%02X ", byteChar));
			if(stringBuilder.toString().equals("06 01 ")){//电池电量过低
				if(!haveAlertBattery){
					Intent intent = new Intent(getBaseContext(),
							BatteryLowAlertActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(intent);
					haveAlertBattery = true;
				}
			}else if(stringBuilder.toString().equals("08 01 ")){//发送音乐停止模式
				// Trace: the first two 08 01 notifications raise stopNumber to 1 and 2, and the
				// third resets it and sends stop_by_equipment and stop_music.
				if(stopNumber < 2){
					stopNumber++;
				}else{
					stopNumber = 0;
					Intent intent = new Intent("com.dranoro.stop_by_equipment");
					sendBroadcast(intent);
					MyApplication.isZALOPlayMusic = false;
					Intent mIntent = new Intent("com.dranoro.stop_music");
					sendBroadcast(mIntent);

				}
			}else{//发送颜色变化广播，控制界面变色及爱心跳动
				// For any other notification, the second byte in hex goes to ThemeColor.getColor,
				// and its result is sent as needAnimation with change_color.
				String[] info = stringBuilder.toString().split(" ");
				if(info[1] != null){
					Intent intent = new Intent("com.dranoro.change_color");
					intent.putExtra("needAnimation",ThemeColor.getColor(info[1]));
					sendBroadcast(intent);
				}
			}
		}
	}

	/*
	 * 发现服务
	 */
	private class FindServiceThread extends Thread {
		/**
		 * Waits 1.2 s after the connection, then reads mBluetoothGatt, so discovery runs on
		 * whichever GATT is open at that time.
		 */
		public void run() {
			try {
				sleep(1200);// 该手机延迟打开同步需要使用的时间
				if (mBluetoothGatt != null)
					mBluetoothGatt.discoverServices();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * 开启计时器，搜索5分钟后结束搜索，没有结束就一直搜索
	 */
	private class BluetoothThread extends Thread {

		/**
		 * Checked by both loops, so after end() the thread leaves at its next check.
		 */
		private boolean bluetoothFlag = true;
		/**
		 * At one tick per second, 300 ticks give about five minutes of scanning.
		 */
		private final int MAX = 300;
		private int count = 0;

		public void end() {
			bluetoothFlag = false;//标志位设为否，关闭进程
		}

		/**
		 * Gives a running search another 300 ticks; it is synchronized with countAdd so that a
		 * concurrent increment cannot undo the reset.
		 */
		public synchronized void restart() {
			count = 0;
		}

		private synchronized void countAdd() {
			count++;
		}

		public void run() {
			// Polls every 500 ms until BLEUtil reports Bluetooth usable, then starts the scan
			// once.
			while (bluetoothFlag && !BLEUtil.canUseBluetooth())
				try {
					sleep(500);// 该手机延迟打开蓝牙需要使用的时间
				} catch (Exception e) {
				}
			BLEUtil.start();//开始扫描

			// 一秒变大，五分钟左右没找到设备，则停止查找
			while (bluetoothFlag && count < MAX) {
				try {
					sleep(1000);
				} catch (Exception e) {
				}
				countAdd();
			}
			// A thread that a newer search has already replaced leaves the scan, the broadcast and
			// the field to that one.
			if (bluetoothThread == this || bluetoothThread == null) {
				BLEUtil.stop();//停止扫描
				Intent intent = new Intent("com.dranoro.ble_scan_stop");//扫描超时，发送广播
				sendBroadcast(intent);
				bluetoothThread = null;// 当退出此循环
			}
		}
	}

	/*
	 * 设置一个BroadcastReceiver，等待外部的通信（基于广播）
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Play and stop branches need writeCharacteristic and return silently until services
			// are discovered.
			final String action = intent.getAction();
			
			// Sends the same two-byte frame that disconnect_device and stopService send before
			// dropping the link.
			if (action.equals("com.dranoro.test")) {
				byte[] msg = new byte[2];
				msg[0] = (byte) 4;
				msg[1] = (byte) 1;
				sendMsg(msg);
				
			} else if (action.equals("com.dranoro.connect_device")) {
				Bundle bundle = intent.getExtras();
				String address = bundle.getString("address");
				// connect closes any current GATT first, so this switches devices.
				connect(address, false);

			} else if (action.equals("com.dranoro.disconnect_device")) {
				byte[] msg = new byte[2];
				msg[0] = (byte) 4;
				msg[1] = (byte) 1;
				sendMsg(msg);
				// disconnect runs 300 ms later on the handler, after the frame write has been
				// issued.
				handler.postDelayed(new Runnable() {
							@Override
							public  void run() {
								disconnect();
							}
						}, 300);

			} else if (action.equals("com.dranoro.start_mode")) {// 修改模式
				if (writeCharacteristic == null) {
					return;
				} else {
					int sceneNum = intent.getIntExtra("modeNumber", 0);
					// For the same number, playing resumes only if stopped; for a new number, the
					// stop frame goes out 50 ms into a 600 ms wait and the new scene starts after
					// it.
					if(sceneNum == sceneNumber){
						if (!isPlaying) {
							playSceneMode(sceneNumber);//重播之前的模式
						}
					}else{
						sceneNumber = sceneNum;
						stopPlay();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								playSceneMode(sceneNumber);
							}
						}, 600);
					}
				}
			}else if(action.equals("com.dranoro.start_default_mode")){//开启内置模式
				if (writeCharacteristic == null) {
					return;
				} else {
					final int num = intent.getIntExtra("modeNumber", 0);
					stopPlay();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							playDefaultMode(num);
						}
					}, 600);
				}
			} else if (action.equals("com.dranoro.send_music_arg")) {
				if (writeCharacteristic == null) {
					return;
				} else {
					int rank = intent.getIntExtra("i", -1);
					// Repeated levels are ignored, so only changes are sent.
					if (rank != musicRank) {
						musicRank = intent.getIntExtra("i", -1);
						playMusicMode();//开始播放
					}
				}
			} else if (action.equals("com.dranoro.start_tease_mode")) {// 发送挑逗模式
				// Not gated on writeCharacteristic; sendMsg itself drops the frame when no
				// characteristic is set.
				playTeaseMode(intent.getIntExtra("level", 1));
			} else if (action.equals("com.dranoro.end")) {// 停止播放
				if (writeCharacteristic == null) {
					return;
				}else{
					if (isPlaying) {
						stopPlay();
					}
				}
			} else if (action.equals("com.dranoro.end_tease")) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendMsg(stopMessage);
					}
				}, 40);
			} else if (action.equals("com.dranoro.search_device_manual")) {// 发送搜索蓝牙模式
				// A running search gets its timer reset; otherwise a new search starts.
				if(bluetoothThread != null){
					bluetoothThread.restart();
				}else{
					bluetoothThread = new BluetoothThread();
					bluetoothThread.start();
				}
				
			} else if (action.equals("com.dranoro.stop_search_manual")) {
				// end only sets a flag; because the field is now null, the exiting thread still
				// stops the scan and broadcasts ble_scan_stop.
				if (bluetoothThread != null) {
					bluetoothThread.end();
					bluetoothThread = null;
				}
			} else if (action.equals("com.dranoro.finish_service")) {// 结束服务的广播
				stopService();//停止蓝牙相关服务
			}
		}
	};

	/*
	 * 停止播放
	 */
	private void stopPlay(){
		// isPlaying is cleared first so a SceneRunnable already queued does not repost, and the
		// stop frame follows 50 ms later.
		isPlaying = false;
		if (defaultScene != null){
			defaultScene.stopPLay();
		}
		if(scene != null){
			scene.stopPlay();
			if(sceneRunnable != null){
				handler.removeCallbacks(sceneRunnable);
				sceneRunnable = null;
			}
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendMsg(stopMessage);
			}
		}, 50);
		
	}
	
	/*
	 * 关闭蓝牙和服务
	 */
	private void stopService() {
		// needReconnect also serves as a run-once flag: the first call clears it, later calls do
		// nothing, and the receiver is never unregistered twice.
		if (needReconnect) {
			needReconnect = false;
			// 外部终止服务，先把不用的释放内存
			this.unregisterReceiver(myReceiver);
			BLEUtil.stop();// 停止扫描
			if (bluetoothThread != null) {
				bluetoothThread.end();
				bluetoothThread = null;
			}
			
			isPlaying = false;
			if (defaultScene != null) {
				defaultScene.stopPLay();
			} else if(scene != null){
				scene.stopPlay();
				if (sceneRunnable != null) {
					handler.removeCallbacks(sceneRunnable);
					sceneRunnable = null;
				}
			}
			
			// Order: the stop frame now, the two-byte frame 600 ms later, then 200 ms after that
			// the link, BLEUtil's Bluetooth and the service are closed.
			sendMsg(stopMessage);

			// 关闭重连的重定向
			BLEUtil.closeReconnect();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//关闭玩具
					byte[] msg = new byte[2];
					msg[0] = (byte) 4;
					msg[1] = (byte) 1;
					sendMsg(msg);
					
					//断开蓝牙连接
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							disconnect();//断开蓝牙连接
							BLEUtil.close();//关闭蓝牙设备
							stopSelf();// 停止服务
						}
					}, 200);
					
				}
			}, 600);
		}
	}

	/*
	 * 同步发送byte信息
	 */
	private synchronized void sendMsg(byte[] bytes) {
		System.out.println(bytes[0]);
		try{
			// Without both GATT and characteristic the frame is dropped silently; the method is
			// synchronized because the handler and the GATT callback both call it and share one
			// characteristic value between setValue and the write.
			if (mBluetoothGatt != null && writeCharacteristic != null) {
				writeCharacteristic.setValue(bytes);
				
				mBluetoothGatt.writeCharacteristic(writeCharacteristic);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * 播放场景模式
	 */
	private void playSceneMode(int number) {
		// Out-of-range numbers, including the initial -1, are ignored without touching isPlaying.
		if (number < 0 || number >= MyApplication.sceneArray.size()) {
			return;
		}
		isPlaying = true;
		scene = MyApplication.sceneArray.get(number);
		if(sceneRunnable == null){
			sceneRunnable = new SceneRunnable();  
		}
		// A run still queued from an earlier start is dropped, so only one loop sends frames.
		handler.removeCallbacks(sceneRunnable);
        handler.post(sceneRunnable);
	}
	
	/*
	 * 播放默认模式
	 */
	private void playDefaultMode(int modeNumber) {
		// A default scene sends one frame here, and later frames only when it calls
		// sendChangeIntensitySignal through the listener set below.
		if (modeNumber < 0 || modeNumber >= MyApplication.defaultScenes.length) {
			return;
		}
		isPlaying = true;
		defaultScene = MyApplication.defaultScenes[modeNumber];
		defaultScene.setListener(this);//设置监听
		sendMsg(defaultScene.play());//开始内置模式
		
	}
	
	/*
	 * 播放音乐模式
	 */
	private void playMusicMode() {
		isPlaying = true;
		byte[] msg = new byte[3];
		// For example musicRank 5 gives 1, 5, 5, and musicRank 0 or -1 gives 2, 1, 1.
		if (musicRank > 0) {// 按音乐强度
			msg[0] = (byte) 1;
			msg[1] = (byte) musicRank;
			msg[2] = msg[1];
		} else {//玩具待机模式
			msg[0] = (byte) 2;
			msg[1] = (byte) 1;
			msg[2] = (byte) 1;
		}
		sendMsg(msg);
	}

	/*
	 * 播放挑逗模式
	 */
	private void playTeaseMode(int rank) {
		byte[] msg = new byte[3];
		// (byte) keeps only the low eight bits of rank, so 300 is sent as 44.
		msg[0] = (byte) 1;
		msg[1] = (byte) rank;
		msg[2] = msg[1];
		sendMsg(msg);
	}
	
	/**
	 * Sends only while a default scene is set and isPlaying holds, so a stopped mode stays silent.
	 */
	@Override
	public void sendChangeIntensitySignal() {
		 //内置模式改变强度指令
		 if(defaultScene != null && isPlaying){
			 sendMsg(defaultScene.play());//开始内置模式
		 }
	}
	
	
	/*
	 * 添加一个新的蓝牙设备
	 */
	private synchronized void add(BluetoothDevice device, int rssi){
    	String address = device.getAddress();
    	// Counts entries with a stronger signal, so the list stays sorted strongest first; for
    	// example rssi -70 against -50, -60 and -80 gives 2 and is inserted before -80.
    	int find = 0;//插入位置（按信号强度排序）
    	int size = MyApplication.bluetoothList.size();
		for(int i = 0; i < size; i++){
			if(MyApplication.bluetoothList.get(i).address.equals(address)){
				return;
			}
			if(rssi < MyApplication.bluetoothList.get(i).rssi){
				find ++;
			}
		}
		BluetoothDeviceData bda = new BluetoothDeviceData();
		bda.name = device.getName();
		bda.address = address;
		bda.rssi = rssi;
		MyApplication.bluetoothList.add(find, bda);
		// Tells listeners that the candidate list has grown.
		Intent intent = new Intent("com.dranoro.find_ble"); //发送发现设备的广播
        this.sendBroadcast(intent);
    }
}
