/*
 * Runs the app against the simulated Toy and checks, as "a,b" strings from Toy.frames(), the
 * frames the toy receives: connecting and switching devices, built-in modes, scene timing, the
 * tease pad, session storage and the battery alert. connected writes the start mode, starts home
 * and waits for the "10,123" frame. Each test then takes the frame count and reads the later
 * frames with since, or with timed for gaps in ms. The static home is shared with endSession,
 * which the @After method runs: it closes home, destroys the services that stopped themselves and
 * waits until ZaloService stops calculating. waitFor alternates 50 ms of main-looper time with 50
 * ms of real sleep, because some work runs on other threads.
 */
package com.dranoro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranoro.activity.BatteryLowAlertActivity;
import com.dranoro.bean.LoveBean;
import com.dranoro.host.Toy;
import com.dranoro.service.ZaloService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J4, J6, J7, J10, J13, J26: the toy's jobs from the app's start, checked by the frames it receives. */
@RunWith(RobolectricTestRunner.class)
public class ToyJobsTest {
	/**
	 * Holds the open home screen, so endSession can close it. It is set back to null once closed.
	 */
	static Activity home;

	@Test
	public void connectsFirstZaloDeviceListsOthersStrongestFirstAndSwitchesOnTap() {
		home = AppRun.startHome(true);
		home.findViewById(R.id.relative_title_right).performClick();
		Activity ble = AppRun.next(home);
		// A non-ZALO device is announced first, then the toy itself. "10,123" arrives, so the link
		// went to the toy and not to the band.
		Toy.announce("Mi Band 3", "C8:FD:19:4A:10:09", -30);
		Toy.announce();
		assertTrue(Toy.await("10,123", 3000));
		assertEquals(Toy.NAME, text(ble, R.id.txt_name));
		assertEquals("Connected", text(ble, R.id.txt_ble_state));
		Toy.announce("ZALO-Momoko", "C8:FD:19:4A:10:02", -70);
		Toy.announce("ZALO-King", "C8:FD:19:4A:10:03", -45);
		Toy.announce("Mi Band 3", "C8:FD:19:4A:10:09", -30);
		ListView list = ble.findViewById(R.id.list_ble);
		// Only the two ZALO devices are listed, the stronger King at -45 above Momoko at -70.
		waitFor(() -> list.getChildCount() == 2, 3000);
		assertEquals("ZALO-King", text(list.getChildAt(0), R.id.txt_name));
		assertEquals("ZALO-Momoko", text(list.getChildAt(1), R.id.txt_name));
		Toy.announce("ZALO-Queen", "C8:FD:19:4A:10:04", -40);
		AppRun.sleep(2500);
		int n = Toy.frames().size();
		// Row 1 is Momoko, and the tap sends "4,1" then "10,123" to the newly linked toy, with
		// nothing else in between.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> since(n).contains("10,123"), 4000);
		assertEquals(asList("4,1", "10,123"), since(n));
		assertEquals("ZALO-Momoko", text(ble, R.id.txt_name));
		assertEquals("Connected", text(ble, R.id.txt_ble_state));
	}

	@Test
	public void screenOpensConnectedWithNoStoredNameAndItsIconLoopEndsOnClose() {
		Activity main = connected(1);
		MyApplication.bleName = null;
		// With no stored name, the screen still shows the link as connected.
		Activity ble = open(main, R.id.relative_title_right);
		assertEquals("Connected", text(ble, R.id.txt_ble_state));
		View back = ble.findViewById(R.id.linear_back);
		Drawable frame = back.getBackground();
		AppRun.close(ble);
		idle(700);
		// The back view keeps the same background after closing, so its icon loop no longer swaps
		// frames.
		assertSame(frame, back.getBackground());
	}

	@Test
	public void toyStillAdvertisingKeepsItsLink() {
		Activity main = connected(1);
		int n = Toy.frames().size();
		// The linked toy advertises again. No second "10,123" follows, and manual mode still
		// starts with "3,1,4".
		Toy.announce();
		open(open(main, R.id.txt_start), R.id.txt_manual);
		assertTrue(Toy.await("3,1,4", 2000));
		assertFalse(since(n).contains("10,123"));
	}

	@Test
	public void connectingAnotherToyWhileConnectedLinksIt() {
		Activity main = connected(1);
		Toy.announce("ZALO-Momoko", "C8:FD:19:4A:10:02", -70);
		int n = Toy.frames().size();
		// Asking for another address while linked links that toy, which is confirmed by a fresh
		// "10,123".
		main.sendBroadcast(new Intent("com.dranoro.connect_device").putExtra("address", "C8:FD:19:4A:10:02"));
		waitFor(() -> since(n).contains("10,123"), 3000);
	}

	@Test
	public void searchRightAfterStopKeepsScanning() {
		home = AppRun.startHome(true);
		home.sendBroadcast(new Intent("com.dranoro.stop_search_manual"));
		// A search sent right after a stop still finds the toy and links it within 3 s.
		home.sendBroadcast(new Intent("com.dranoro.search_device_manual"));
		AppRun.idle();
		AppRun.sleep(1100);
		Toy.announce();
		assertTrue(Toy.await("10,123", 3000));
	}

	@Test
	public void builtInModesSendNumberAndIntensityAndPauseStops() {
		Activity modes = open(open(connected(1), R.id.txt_start), R.id.txt_manual);
		int n = Toy.frames().size();
		assertTrue(Toy.await("3,1,4", 2000));
		// Manual mode offers eight built-in modes.
		assertEquals(8, ((ViewPager) modes.findViewById(R.id.viewPager)).getAdapter().getCount());
		modes.findViewById(R.id.img_right).performClick();
		assertTrue(Toy.await("3,2,4", 2000));
		((SeekBar) modes.findViewById(R.id.vertical)).setProgress(90);
		modes.findViewById(R.id.txt_stop).performClick();
		idle(100);
		// "2,1,1" comes before each mode start and also marks the stop. Frames read type, mode and
		// intensity: mode 1 at 4, mode 2 at 4, then progress 90 gives intensity 8.
		assertEquals(asList("2,1,1", "3,1,4", "2,1,1", "3,2,4", "3,2,8", "2,1,1"), since(n));
		modes.findViewById(R.id.img_right).performClick();
		assertTrue(Toy.await("3,3,4", 2000));
		AppRun.sleep(810);
		n = Toy.frames().size();
		modes.findViewById(R.id.txt_stop).performClick();
		idle(600);
		// After the 810 ms wait, one stop click sends a single "2,1,1" in 600 ms.
		assertEquals(asList("2,1,1"), since(n));
	}

	@Test
	public void sceneSendsItsFramesAtItsTiming() {
		Activity scenes = open(connected(3), R.id.txt_start);
		((ViewGroup) scenes.findViewById(R.id.circle_menu)).getChildAt(1).performClick();
		Activity play = open(scenes, R.id.txt_start);
		// The first factory scene sends "2,1,1" and then, 550 ms later, "1,4,4", alternating every
		// 400 ms. The last gap, of 200 ms, is cut off by the end of the window.
		assertEquals(asList("2,1,1@0", "1,4,4@550", "2,1,1@400", "1,4,4@400", "2,1,1@400", "1,4,4@200"), timed(2250));
		int n = Toy.frames().size();
		((SeekBar) play.findViewById(R.id.vertical)).setProgress(100);
		idle(600);
		// Progress 100 raises the scene's frame to "1,8,8".
		assertTrue(since(n).contains("1,8,8"));
		AppRun.sleep(800);
		n = Toy.frames().size();
		play.findViewById(R.id.txt_stop).performClick();
		idle(1000);
		assertEquals(asList("2,1,1"), since(n));
		AppRun.sleep(810);
		play.findViewById(R.id.txt_stop).performClick();
		idle(0);
		// The second stop click resumes play: after the pause's "2,1,1" comes "1,8,8", still at
		// the raised intensity.
		assertEquals(asList("2,1,1", "1,8,8"), since(n));
		play.findViewById(R.id.img_right).performClick();
		// The next scene starts the same way, "2,1,1" then 550 ms, then ramps by one every 100 ms.
		assertEquals(asList("2,1,1@0", "1,0,0@550", "1,1,1@100", "1,2,2@100"), timed(1050));
		AppRun.sleep(810);
		play.findViewById(R.id.txt_stop).performClick();
		play.findViewById(R.id.img_left).performClick();
		idle(1000);
		AppRun.sleep(810);
		n = Toy.frames().size();
		play.findViewById(R.id.txt_stop).performClick();
		idle(1000);
		// After the pause and a switch back, a further stop click sends just "2,1,1" within one
		// second.
		assertEquals(asList("2,1,1"), since(n));
	}

	@Test
	public void twoQuickSceneChangesPlayOneLoop() {
		Activity scenes = open(connected(3), R.id.txt_start);
		((ViewGroup) scenes.findViewById(R.id.circle_menu)).getChildAt(1).performClick();
		Activity play = open(scenes, R.id.txt_start);
		idle(1000);
		play.findViewById(R.id.img_right).performClick();
		idle(300);
		play.findViewById(R.id.img_right).performClick();
		int n = Toy.frames().size();
		idle(1500);
		// Two scene switches 300 ms apart give a single ramp from 0 to 4 between two "2,1,1"
		// frames, and no interleaved second loop.
		assertEquals(asList("2,1,1", "1,0,0", "1,1,1", "1,2,2", "1,3,3", "1,4,4", "2,1,1"), since(n));
	}

	@Test
	public void teasePadSendsTheTouchedBandAndStopsOnLift() {
		Activity tease = open(open(connected(4), R.id.txt_start), R.id.txt_manual);
		View pad = tease.findViewById(R.id.relative_touch);
		// The pad is split into eight bands of equal height, and x stays at the centre.
		float band = pad.getHeight() / 8f, x = pad.getWidth() / 2f;
		int n = Toy.frames().size();
		touch(pad, MotionEvent.ACTION_DOWN, x, band * 5.2f);
		touch(pad, MotionEvent.ACTION_MOVE, x, band * 5.8f);
		touch(pad, MotionEvent.ACTION_MOVE, x, band * 2.5f);
		touch(pad, MotionEvent.ACTION_UP, x, band * 2.5f);
		idle(100);
		// Bands 5.2 and 5.8 lie in the same band, so the move sends nothing new. The values match
		// 8 minus the band index counted from the top: band 5 gives 3, band 2 gives 6. The lift
		// sends "2,1,1".
		assertEquals(asList("1,3,3", "1,6,6", "2,1,1"), since(n));
	}

	@Test
	public void liftingFromTheTeasePadPausesTheSession() {
		Activity tease = open(open(connected(4), R.id.txt_start), R.id.txt_manual);
		View pad = tease.findViewById(R.id.relative_touch);
		idle(300);
		touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f);
		// Heat above zero shows that the session has started counting.
		waitFor(() -> !text(home, R.id.txt_heat).startsWith("0"), 3000);
		touch(pad, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f);
		idle(100);
		AppRun.sleep(3000);
		endSession();
		// The stored duration is at most 3 even after the 3 s sleep, so the time after the lift is
		// not added in full.
		assertTrue(DataSupport.findAll(LoveBean.class).get(0).getLoveDuration() <= 3);
	}

	@Test
	public void sessionIsCountedAndStoredWhenTheMainScreenCloses() {
		Activity main = connected(1);
		open(open(main, R.id.txt_start), R.id.txt_manual);
		assertTrue(Toy.await("3,1,4", 2000));
		waitFor(() -> !text(main, R.id.txt_heat).startsWith("0"), 3000);
		assertEquals("1", text(main, R.id.txt_month));
		String z = text(main, R.id.txt_z);
		endSession();
		List<LoveBean> loves = DataSupport.findAll(LoveBean.class);
		assertEquals(1, loves.size());
		LoveBean love = loves.get(0);
		assertEquals(Toy.NAME, love.getDeviceName());
		assertEquals(Toy.ADDRESS, love.getDeviceAddress());
		// The z shown on screen equals the stored z value, and the duration is at least 2.
		assertTrue(love.getLoveDuration() >= 2 && love.getZvalue() > 0 && z.equals("" + love.getZvalue()));
		// Calories are the duration times 0.3075, rounded: a duration of 10 gives 3.075, so 3.
		assertEquals(Math.round(love.getLoveDuration() * 0.3075f), love.getCalories());
		// The new home is kept in home, so the @After method closes it as well.
		Activity next = home = AppRun.startHome(true);
		// After a restart, the month count reads the stored session.
		waitFor(() -> "1".equals(text(next, R.id.txt_month)), 2000);
	}

	@Test
	public void batteryLowScreenShowsOnceAndOkClosesIt() {
		Activity main = connected(1);
		Toy.notify((byte) 6, (byte) 1);
		Activity alert = AppRun.next(main);
		assertTrue(alert instanceof BatteryLowAlertActivity);
		// A second battery-low notice opens no further screen while the alert is showing.
		Toy.notify((byte) 6, (byte) 1);
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		alert.findViewById(R.id.txt_ok).performClick();
		assertTrue(alert.isFinishing());
	}

	/** Home after the start with the given mode chosen earlier, the toy connected. */
	static Activity connected(int mode) {
		// The mode is written to the "leai" preferences before the start, so home opens in that
		// mode.
		AppRun.app().getSharedPreferences("leai", 0).edit().putInt("mode", mode).commit();
		home = AppRun.startHome(true);
		Toy.announce();
		assertTrue(Toy.await("10,123", 3000));
		return home;
	}

	/**
	 * Closes the main screen and destroys the services that stopped themselves, as the system
	 * would, so that no session thread runs on into the next test.
	 */
	@After
	public void quit() {
		// Runs after every test, pass or fail, so that no session thread runs on into the next
		// test.
		endSession();
	}

	static void endSession() {
		// Does nothing when no home screen is open.
		if (home != null) {
			AppRun.close(home);
			home = null;
			idle(1000);
			for (Service service : AppRun.services.values()) {
				// Robolectric does not destroy a service that stops itself, so onDestroy is called
				// here as the system would.
				if (shadowOf(service).isStoppedBySelf()) {
					service.onDestroy();
				}
			}
			// Waits until the service reports that it is no longer calculating, then adds 100 ms
			// of real time.
			waitFor(() -> !ZaloService.service.isCalculating(), 2000);
			AppRun.sleep(100);
		}
	}

	static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		AppRun.idle();
		return AppRun.next(from);
	}

	static List<String> since(int n) {
		List<String> frames = Toy.frames();
		return frames.subList(n, frames.size());
	}

	/** Frames received over the next ms of main-looper time, each with the ms since the one before. */
	static List<String> timed(long ms) {
		List<String> out = new ArrayList<>();
		// The end is set on the looper clock, which each idle(1) advances by 1 ms. Each new frame
		// is stamped with the ms since the frame before, and the first frame with 0.
		long end = SystemClock.uptimeMillis() + ms, last = 0;
		for (int n = Toy.frames().size(); SystemClock.uptimeMillis() < end; idle(1)) {
			for (String frame : since(n)) {
				long now = SystemClock.uptimeMillis();
				out.add(frame + "@" + (out.isEmpty() ? 0 : now - last));
				last = now;
				n++;
			}
		}
		return out;
	}

	static String text(Object from, int id) {
		// Accepts an Activity or a View, so it can also read texts inside list rows.
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper along with real time until done, at most ms. */
	static void waitFor(BooleanSupplier done, long ms) {
		// Runs at most ms / 50 rounds. If the condition is still false after the last round, the
		// assertion fails the test.
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
			idle(50);
			AppRun.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
