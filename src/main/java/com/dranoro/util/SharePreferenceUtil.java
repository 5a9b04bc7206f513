/*
 * Reads and writes the app's settings, the signed-in user and the last played song as key-value
 * pairs in one private preferences file; each getter supplies its own default, and each saver
 * commits with apply, which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a save already sees the new value.
 */
package com.dranoro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranoro.ThemeColor;
import com.dranoro.bean.Music;
import com.dranoro.bean.User;

/**
 * All settings live in one preferences file.
 */
public class SharePreferenceUtil {
	private static final String NAME = "leai";

	/**
	 * The platform caches the SharedPreferences object per file name, so calling this on every
	 * access shares one instance.
	 */
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * "" leaves the locale as it is.
	 */
	public static String getLanguage(Context context) {
		return sp(context).getString("language", "");
	}

	public static void saveLanguage(Context context, String language) {
		// Saving "" returns to the default of leaving the locale alone.
		sp(context).edit().putString("language", language).apply();
	}

	/**
	 * False until the first-run language choice is saved.
	 */
	public static boolean getFirst(Context context) {
		return sp(context).getBoolean("first", false);
	}

	public static void saveFirst(Context context, boolean first) {
		sp(context).edit().putBoolean("first", first).apply();
	}

	/**
	 * Never null: fields nothing was saved for are "" (name and headUrl null, as the screens expect).
	 */
	public static User getUser(Context context) {
		SharedPreferences sp = sp(context);
		User user = new User();
		user.id = sp.getString("userId", "");
		user.name = sp.getString("name", null);
		user.phone = sp.getString("phone", "");
		user.password = sp.getString("password", "");
		user.headUrl = sp.getString("headUrl", null);
		user.level = sp.getString("level", "");
		// The key is "email" while the User field is Email; saveUser writes the same key.
		user.Email = sp.getString("email", "");
		user.age = sp.getString("age", "");
		user.score = sp.getInt("score", 0);
		return user;
	}

	/**
	 * A partly filled User (as the profile screen saves) changes only what it carries: null
	 * strings and a zero score leave the saved values.
	 */
	public static void saveUser(Context context, User user) {
		SharedPreferences.Editor editor = sp(context).edit();
		// An empty string is not null, so it is written and replaces the saved value; only null
		// keeps it. Example: a User with just name "Ann" set changes the name key alone.
		putIfSet(editor, "userId", user.id);
		putIfSet(editor, "name", user.name);
		putIfSet(editor, "phone", user.phone);
		putIfSet(editor, "password", user.password);
		putIfSet(editor, "headUrl", user.headUrl);
		putIfSet(editor, "level", user.level);
		putIfSet(editor, "email", user.Email);
		putIfSet(editor, "age", user.age);
		if (user.score != 0) {
			editor.putInt("score", user.score);
		}
		// All the changed fields go out in one apply, so they are saved together.
		editor.apply();
	}

	private static void putIfSet(SharedPreferences.Editor editor, String key, String value) {
		if (value != null) {
			editor.putString(key, value);
		}
	}

	/**
	 * 0 is the default (purple) theme.
	 */
	public static int getColor(Context context) {
		return sp(context).getInt("color", ThemeColor.DEFAULT);
	}

	public static void saveColor(Context context, int color) {
		sp(context).edit().putInt("color", color).apply();
	}

	public static boolean getNeedRememberPassword(Context context) {
		return sp(context).getBoolean("rememberPassword", false);
	}

	public static void saveNeedRememberPassword(Context context, boolean remember) {
		sp(context).edit().putBoolean("rememberPassword", remember).apply();
	}

	public static void clearPassword(Context context) {
		// Removing the key makes getUser return its default "" for the password.
		sp(context).edit().remove("password").apply();
	}

	public static void clearPhone(Context context) {
		sp(context).edit().remove("phone").apply();
	}

	public static String getAddress(Context context) {
		return sp(context).getString("address", "");
	}

	public static void saveAddress(Context context, String address) {
		sp(context).edit().putString("address", address).apply();
	}

	public static boolean getIsWorking(Context context) {
		return sp(context).getBoolean("isWorking", false);
	}

	public static void saveIsWorking(Context context, boolean isWorking) {
		sp(context).edit().putBoolean("isWorking", isWorking).apply();
	}

	public static int getWeek(Context context) {
		return sp(context).getInt("week", 0);
	}

	public static void saveWeek(Context context, int week) {
		sp(context).edit().putInt("week", week).apply();
	}

	public static int getMode(Context context) {
		// Defaults to mode 1, the first of the built-in modes that SceneUtil numbers 1 to 8.
		return sp(context).getInt("mode", 1);
	}

	public static void saveMode(Context context, int mode) {
		sp(context).edit().putInt("mode", mode).apply();
	}

	public static int getSceneNo(Context context) {
		return sp(context).getInt("sceneNo", 0);
	}

	/**
	 * The last played song; its name is null when none was saved.
	 */
	public static Music getMusic(Context context) {
		SharedPreferences sp = sp(context);
		Music music = new Music();
		music.name = sp.getString("musicName", null);
		music.singer = sp.getString("musicSinger", null);
		music.path = sp.getString("musicPath", null);
		music.time = sp.getInt("musicTime", 0);
		music.position = sp.getInt("musicPosition", 0);
		return music;
	}

	public static void saveMusic(Context context, Music music) {
		// putString with a null value removes the key, so saving a Music without a name makes
		// getMusic return a null name again.
		sp(context).edit()
				.putString("musicName", music.name)
				.putString("musicSinger", music.singer)
				.putString("musicPath", music.path)
				.putInt("musicTime", music.time)
				.putInt("musicPosition", music.position)
				.apply();
	}

	public static int getDefaultSceneNumber(Context context) {
		// 0 when none was saved, which lies outside the numbers 1 to 8 of the built-in modes.
		return sp(context).getInt("defaultSceneNumber", 0);
	}

	public static void saveDefaultSceneNumber(Context context, int number) {
		sp(context).edit().putInt("defaultSceneNumber", number).apply();
	}
}
