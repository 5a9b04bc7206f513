/*
 * Plain holder pairing a Bluetooth device's name and address with its rssi value.
 */
package com.dranoro.bean;

public class BluetoothDeviceData {
	public String name;
	public String address;
	public int rssi;
}
