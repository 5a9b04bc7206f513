/*
 * Stores one z, heat, duration and date record through LitePal's DataSupport and can build that
 * record from JSON.
 */
package com.dranoro.bean;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ZIndex extends DataSupport{
	
	public int z;
	public int heat;
	public String LengthOfTime;
	public String date;
	
	public int getZ() {
		return z;
	}
	public void setZ(int z) {
		this.z = z;
	}
	public int getHeat() {
		return heat;
	}
	public void setHeat(int heat) {
		this.heat = heat;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getLengthOfTime() {
		return LengthOfTime;
	}
	public void setLengthOfTime(String lengthOfTime) {
		LengthOfTime = lengthOfTime;
	}
	/**
	 * JSON keys differ from field names: calo fills heat and useDuration fills LengthOfTime.
	 * Missing numbers become 0, and the duration is kept as a string.
	 */
	public static ZIndex fromJSON(JSONObject json) {
		ZIndex index = new ZIndex();
		index.z = json.optInt("zvalue");
		index.heat = json.optInt("calo");
		index.LengthOfTime = json.optString("useDuration");
		index.date = json.optString("date");
		return index;
	}
}
