package com.dranoro.util;

public class VerifyUtil {

	/**
	 * A mobile number: 11 digits starting with 1.
	 */
	public static boolean judgePhoneNumber(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}
}
