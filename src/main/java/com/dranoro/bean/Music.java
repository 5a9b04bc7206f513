package com.dranoro.bean;

/**
 * A song from the phone; time is its length in seconds.
 */
public class Music {
	public int id;
	public String name;
	public String singer;
	public String path;
	public int time;
	public boolean isChosen;
	public int position;

	public String getName() {
		return name;
	}

	public String getSinger() {
		return singer;
	}
}
