/*
 * Returns the display metrics from the context's resources, where callers read the screen size in
 * pixels.
 */
package com.dranoro.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

	public static DisplayMetrics getScreenData(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
