/*
 * Reads the image and link fields of a JSON object into a new ShoppingDetail.
 */
package com.dranoro.bean;

import org.json.JSONObject;

public class ShoppingDetail {

	public String imgUrl;
	public String contentUrl;

	public static ShoppingDetail getDetail(JSONObject json) {

		ShoppingDetail detail = new ShoppingDetail();
		detail.imgUrl = json.optString("image");
		detail.contentUrl = json.optString("link");
		return detail;

	}

}
