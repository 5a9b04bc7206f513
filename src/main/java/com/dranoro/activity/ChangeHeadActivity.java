/*
 * Opens the system image picker once, decodes the chosen image and hands the bitmap to
 * FileUtil.saveTempHead, then closes with result 1 on success or 0 otherwise; the caller learns
 * the outcome only from that code.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dranoro.util.FileUtil;

import java.io.InputStream;

/**
 * Lets the user pick a picture, stores it as the temporary head and returns result 1 (0 when
 * nothing was picked).
 */
public class ChangeHeadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity, for example after rotation, still receives the pending pick
		// result, so launching again here would open a second picker.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int result = 0;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					FileUtil.saveTempHead(bitmap);
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A cancelled pick, a failed decode and any exception all arrive here with result 0.
		setResult(result);
		finish();
	}
}
