package com.dranoro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dranoro.host.AccountServer;
import com.dranoro.host.MusicLibrary;
import com.dranoro.host.Toy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Runs the app as the system would: the launcher, the activities and services it starts, the stand-ins it talks to. */
public final class AppRun {
	private static String server;
	public static final Map<Class<?>, Service> services = new HashMap<>();

	/** The account server stand-in, one per JVM (URLs reads leai.server once). */
	public static synchronized String server() {
		if (server == null) {
			try {
				server = new AccountServer().start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.setProperty("leai.server", server);
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stand-ins installed, storage mounted and the launcher's permissions granted, as on a phone where the user allows them. */
	public static void prepare(boolean grant) {
		server();
		services.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Toy.install();
		MusicLibrary.install();
		if (grant) {
			shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
					Manifest.permission.ACCESS_COARSE_LOCATION);
		}
	}

	/** Launches the manifest's launcher activity. */
	public static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** The whole start: launcher, the 2-second splash, home. Returns the home screen. */
	public static Activity startHome(boolean firstRunDone) {
		prepare(true);
		if (firstRunDone) {
			app().getSharedPreferences("leai", 0).edit().putBoolean("first", true).commit();
		}
		Activity main = launch();
		runServices();
		sleep(2200);
		idle();
		return next(main);
	}

	/** Starts the activity the intent names, through create, start, resume and layout. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			T activity = controller.get();
			controllers.put(activity, controller);
			idle();
			runServices();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** Opens the screen that {@code from} started last. */
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(app()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("no activity started by " + from);
		}
		return start(intent);
	}

	/** Closes a screen as the system does: pause, stop, destroy. */
	public static void close(Activity activity) {
		ActivityController<?> controller = controllers.remove(activity);
		controller.pause().stop().destroy();
		idle();
		runServices();
	}

	/** Creates and starts every service the app asked for since the last call. */
	public static void runServices() {
		ShadowApplication shadow = shadowOf(app());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Service service = services.get(cls);
				if (service == null) {
					service = Robolectric.buildService(cls, intent).create().get();
					services.put(cls, service);
				}
				service.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private AppRun() {
	}
}
