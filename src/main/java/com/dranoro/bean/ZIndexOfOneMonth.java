/*
 * Builds a month summary from JSON, taking the count and the calorie total and turning each entry
 * of the month array into a ZIndex.
 */
package com.dranoro.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZIndexOfOneMonth {
	
	public int heatTotal = 0;
	public int allTimes = 0;
	
	public ArrayList<ZIndex> zIndexes = new ArrayList<ZIndex>();
	
	public static ZIndexOfOneMonth fromJson(JSONObject json) {
		
		ZIndexOfOneMonth index = new ZIndexOfOneMonth();
		index.allTimes = json.optInt("count");
		index.heatTotal = json.optInt("caloTotal");
		
		JSONArray array = json.optJSONArray("month");
		// A missing or empty month array leaves zIndexes as an empty list rather than null.
		if (array!= null && array.length()>0) {
			for (int i = 0; i < array.length(); i++) {
				ZIndex zIndex = ZIndex.fromJSON(array.optJSONObject(i));
				index.zIndexes.add(zIndex);
			}
		}
		return index;
	}

}
