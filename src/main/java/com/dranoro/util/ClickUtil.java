/*
 * Debounces clicks: canClick is true only when more than timeScope milliseconds have passed since
 * the previous call, and every call resets the stored time.
 */
package com.dranoro.util;

public class ClickUtil {

	private static long lastClickTime;
	
	public static boolean canClick(int timeScope){
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		lastClickTime = time;
		if (timeD > timeScope) {
			return true;
		} else {
			return false ;
		}
	}
}
