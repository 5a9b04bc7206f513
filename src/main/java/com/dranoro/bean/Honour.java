/*
 * Copies the name and image fields of a JSON object into a new Honour.
 */
package com.dranoro.bean;

import org.json.JSONObject;

public class Honour {

	public String name;
	public String url;

	public static Honour fromJson(JSONObject json) {
		Honour honour = new Honour();
		honour.name = json.optString("name");
		honour.url = json.optString("image");
		return honour;
	}
}
