/*
 * Persistable record built on LitePal's DataSupport, whose private fields become stored columns.
 * It holds a start time, two durations, calories, zvalue, a user id, and the device's address and
 * name. Its getters and setters only read and write the fields, with no checks or conversions.
 */
package com.dranoro.bean;

import org.litepal.crud.DataSupport;

/**
 * Saving and querying go through the inherited DataSupport methods; this class adds none of its
 * own.
 */
public class LoveBean extends DataSupport{

	private long time;//开始爱的时间
	private int loveDuration;//持续时间
	private int calories;//热量燃烧
	private int zvalue;
	private int useDuration;
	private int userId;//用户id
	
	private String deviceAddress;//设备地址
	private String deviceName;//设备名称
	
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getLoveDuration() {
		return loveDuration;
	}
	public void setLoveDuration(int loveDuration) {
		this.loveDuration = loveDuration;
	}
	public int getCalories() {
		return calories;
	}
	public void setCalories(int calories) {
		this.calories = calories;
	}
	public int getZvalue() {
		return zvalue;
	}
	public void setZvalue(int zvalue) {
		this.zvalue = zvalue;
	}
	public int getUseDuration() {
		return useDuration;
	}
	public void setUseDuration(int useDuration) {
		this.useDuration = useDuration;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getDeviceAddress() {
		return deviceAddress;
	}
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	/**
	 * Lists every field and wraps the two strings in quotes, so a null device field prints as
	 * 'null'.
	 */
	@Override
	public String toString() {
		return "LoveBean{" +
				"time=" + time +
				", loveDuration=" + loveDuration +
				", calories=" + calories +
				", zvalue=" + zvalue +
				", useDuration=" + useDuration +
				", userId=" + userId +
				", deviceAddress='" + deviceAddress + '\'' +
				", deviceName='" + deviceName + '\'' +
				'}';
	}
}
