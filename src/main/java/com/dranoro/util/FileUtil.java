/*
 * Manages an app folder "leai" on external storage, with subfolders for cached pictures and voice
 * recordings. init creates them only when storage is mounted; until then the paths stay null, so
 * most methods return null or false or do nothing. Cached pictures are named by the last path
 * segment of their URL. isBitmapExist stores the path it checks in tempPicPath, which getBitmap
 * then decodes, so those two must be called in that order.
 */
package com.dranoro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	private static String filePath;
	private static String voicePath;
	private static String standardFile;
	private static String playFile;
	private static String PicPath;
	private static String tempPicPath;
	private final static String TEMP_HEAD = "/tempHead.jpg";
	
	public static void init() {
		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			filePath = android.os.Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/leai";
			File appFolder = new File(filePath);
			if (!appFolder.exists()) {
				// mkdir creates one level only, and each subfolder's parent is made before it.
				appFolder.mkdir();
			}
			PicPath = filePath + "/picCache";
			File picFolder = new File(PicPath);
			if (!picFolder.exists()) {
				picFolder.mkdir();
			}
			voicePath = filePath + "/voice";
			File voiceFolder = new File(voicePath);
			if (!voiceFolder.exists()) {
				voiceFolder.mkdir();
			}
			// Fixed file names in the voice folder for the standard and the playback recording.
			standardFile = voicePath + "/sVoice.amr";
			playFile = voicePath + "/playVoice.amr";
			
			if (filePath != null) {
				String fileName = filePath+TEMP_HEAD;
				File tempHeadFile = new File(fileName);
				if (tempHeadFile.exists()) {
				} else {
				}
			}
		}
	}

	public static String getStandardFilePath() {
		return standardFile;
	}

	public static String getPlayFilePath() {

		return playFile;
	}

	public static void saveBitmap(Bitmap bitmap,String photoUrl) {
		if (PicPath == null || bitmap == null) {
			return;
		}
		// "a/b/c.jpg" gives "c.jpg", so two URLs ending in the same name share one cached file.
		String[] photoUrl_ = photoUrl.split("/");
		String name = photoUrl_[photoUrl_.length - 1];
		String fileName = PicPath + "/" + name;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fileName);
			// Saved as JPEG at quality 100; an IOException is only logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static boolean isBitmapExist(String photoUrl) {
		if (PicPath == null) {
			return false;
		}
		String[] photoUrl_ = photoUrl.split("/");
		String name = photoUrl_[photoUrl_.length - 1];
		tempPicPath = PicPath + "/" + name;
		File file = new File(tempPicPath);
		return file.exists();
	}

	public static Bitmap getBitmap() {
		return BitmapFactory.decodeFile(tempPicPath);
	}

	/**
	 * bitmap must be non-null here, since only filePath is checked.
	 */
	public static void saveTempHead(Bitmap bitmap) {
		if (filePath != null) {
			String fileName = filePath + TEMP_HEAD;
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(fileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	public static String getTempPath() {
		String fileName = null;
		if (filePath != null) {
			fileName = filePath + TEMP_HEAD;
		}
		return fileName;
	}

	public static Bitmap getTempHead() {
		if (filePath != null) {
			return BitmapFactory.decodeFile(filePath + TEMP_HEAD);
		} else {
			return null;
		}
	}

	/**
	 * Deletes only the direct entries of the voice folder; File.delete does not remove a subfolder
	 * that still has files in it.
	 */
	public static void deleteVoice() {
		if (voicePath == null) {
			return;
		}
		File file = new File(voicePath);
		if (!file.exists()) {
			return;
		}
		File[] childFiles = file.listFiles();
		if (childFiles == null || childFiles.length == 0) {
			return;
		}
		for (int i = 0; i < childFiles.length; i++) {
			childFiles[i].delete();
		}
	}
	
}
