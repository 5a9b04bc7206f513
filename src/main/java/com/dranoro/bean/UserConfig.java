/*
 * Holds two shared static int tables, with three and four entries.
 */
package com.dranoro.bean;

public class UserConfig {
	public static final int[] ages = new int[] {30, 40, 50};
	public static final int[] scores = new int[] {25, 50, 100, 125};
}
