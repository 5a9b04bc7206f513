package com.dranoro.util;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes the trace of an uncaught exception to a file, then hands it on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, Application application) {
		this.context = application;
		// a second init (a new Application in the same process) must not chain to itself
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			PrintWriter writer = new PrintWriter(new File(getFolder(), "crash-" + System.currentTimeMillis() + ".txt"));
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	/**
	 * FileUtil's folder once it is set up, else the app's own files folder.
	 */
	private File getFolder() {
		String tempPath = FileUtil.getTempPath();
		if (tempPath != null) {
			return new File(tempPath).getParentFile();
		}
		File folder = context.getExternalFilesDir(null);
		return folder != null ? folder : context.getFilesDir();
	}
}
