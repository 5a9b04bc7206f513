/*
 * Reports whether the device has an active network that is available, and false when there is no
 * active network.
 */
package com.dranoro.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetUtil {
	
	/**
	 * 检查当前网络状态
	 */
	public static boolean isOpenNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}
	

}
