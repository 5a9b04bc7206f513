package com.dranoro.bean;

import org.litepal.crud.DataSupport;

/**
 * One stage of a Scene. A non-zero intervalTime is a ramp from start to end, moving by interval
 * each intervalTime ms; otherwise start is held for allTime ms.
 */
public class Section extends DataSupport {
	public int id;
	public int no;
	public String sceneName;
	public Scene scene;
	public int interval;
	public int intervalTime;
	public long allTime;
	public float start;
	public float end;

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}

	public void setAllTime(long allTime) {
		this.allTime = allTime;
	}

	public void setStart(float start) {
		this.start = start;
	}

	public void setEnd(float end) {
		this.end = end;
	}
}
