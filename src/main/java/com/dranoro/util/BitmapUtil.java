/*
 * Converts bitmaps to Base64 text as JPEG at quality 90, and decodes such text back into a bitmap.
 */
package com.dranoro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/**
	 * bitmap转化为base64
	 */
	public static String bitmapToBase64(Bitmap bitmap) {

		// A null bitmap or a failed compression yields an empty string.
		String resultString = "";
		if (bitmap != null) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.flush();
				stream.close();
				byte[] bitmapBytes = stream.toByteArray();
				resultString = Base64.encodeToString(bitmapBytes,
						Base64.DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultString;
	}

	/**
	 * base64转为bitmap
	 */
	public static Bitmap base64ToBitmap(String base64) {
		byte[] bitmapArray;
		// Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
		// returns null if the bytes are not an image.
		bitmapArray = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bitmapArray, 0,
				bitmapArray.length);
	}

}
