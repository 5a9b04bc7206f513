/*
 * Robolectric checks of the rules the app's jobs rest on, each test reaching a utility, bean, view
 * or service directly rather than through screens. The scene, mode and session tests read raw
 * three-byte frames through frame, and set and call reach private fields and methods of the
 * running ZaloService by reflection. Several tests change static MyApplication state, such as
 * bleName, color and bluetoothList, and put it back afterwards so later tests start from the
 * defaults. The UI-level waits come from HomeJobsTest's text and waitFor, which advance the main
 * looper along with real time.
 */
package com.dranoro;

import static com.dranoro.HomeJobsTest.text;
import static com.dranoro.HomeJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.dranoro.bean.BluetoothDeviceData;
import com.dranoro.bean.DefaultScene;
import com.dranoro.bean.LoveBean;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.host.Toy;
import com.dranoro.service.ZaloService;
import com.dranoro.util.BLEUtil;
import com.dranoro.util.DatabaseUtil;
import com.dranoro.util.LoveTimeUtil;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.util.VerifyUtil;
import com.dranoro.view.LineView;
import com.dranoro.view.SwitchBallView;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** Issue 8: the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void scenePlaysRampsHoldsStopsAndLoopsSections() {
		// Index 2 of the factory list; each play() returns one frame and leaves in time the delay
		// before the next frame, and both are recorded as "a,b,c@time".
		Scene beach = SceneUtil.getOriginalScene().get(2);
		beach.setSettingIntensity(2);
		// Playback is stopped before the first play, so the recorded sequence starts from the
		// scene's first frame, "1,0,0".
		beach.stopPlay();
		List<String> frames = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			frames.add(frame(beach.play()) + "@" + beach.time);
		}
		// The intensity changes in the middle of the pass, so the last frame shows the new cap
		// while the earlier ones show the old one.
		beach.changeIntensity(4);
		frames.add(frame(beach.play()) + "@" + beach.time);
		frames.add(frame(beach.play()) + "@" + beach.time);
		// With intensity 2 the ramp values never go above 2: 0, 1, 2 at 150 ms each, with
		// "2,1,1@500" frames in between. The ninth entry, "1,1,1@150", repeats the earlier timing,
		// which shows the sections looping. After changeIntensity(4) the ramp frame reads 4 at 250
		// ms.
		assertEquals("[1,0,0@150, 1,1,1@150, 1,2,2@150, 2,1,1@500, 1,2,2@250, 2,1,1@500, 1,1,1@250, 2,1,1@500, "
				+ "1,1,1@150, 1,2,2@150, 2,1,1@500, 1,4,4@250]", frames.toString());
	}

	@Test
	public void defaultSceneFramesFollowIntensityUntilStopped() {
		// Index 4 of the default modes carries number 5, the middle byte of each of its frames.
		DefaultScene mode = SceneUtil.getDefaultScenes()[4];
		assertEquals(5, mode.number);
		List<String> sent = new ArrayList<>();
		// The listener sends the current frame each time the intensity changes, so sent records
		// what a change would transmit.
		mode.setListener(() -> sent.add(frame(mode.play())));
		assertEquals("3,5,4", frame(mode.play()));
		mode.changeIntensity(7);
		mode.stopPLay();
		mode.changeIntensity(2);
		// Only the change made before stopPLay produced a frame. The change to 2 made after the
		// stop added nothing.
		assertEquals("[3,5,7]", sent.toString());
		// A later play() still uses the intensity set while stopped.
		assertEquals("3,5,2", frame(mode.play()));
	}

	@Test
	public void factoryScenesEqualTheStoredOnes() {
		List<Scene> stored = DataSupport.findAll(Scene.class);
		List<Scene> factory = SceneUtil.getOriginalScene();
		assertEquals(4, factory.size());
		for (int i = 0; i < 4; i++) {
			// Sections belong to a scene through the scene_id column, so each stored scene's rows
			// are fetched by its id.
			List<Section> rows = DataSupport.where("scene_id = ?", "" + stored.get(i).getId()).find(Section.class);
			List<Section> made = factory.get(i).getSections();
			assertEquals(rows.size(), made.size());
			assertEquals(rows.size(), factory.get(i).getLength());
			for (int j = 0; j < rows.size(); j++) {
				Section a = rows.get(j), b = made.get(j);
				// The zero delta demands exact equality of every timing and level field.
				assertArrayEquals(new float[] { a.interval, a.start, a.end, a.intervalTime, a.allTime },
						new float[] { b.interval, b.start, b.end, b.intervalTime, b.allTime }, 0f);
			}
		}
	}

	@Test
	public void sectionsStoredUnderASceneNameLoadByItsId() {
		DatabaseUtil.init(AppRun.app());
		Scene scene = new Scene();
		scene.name = "Mine";
		DatabaseUtil.saveScene(scene);
		Section section = new Section();
		section.sceneName = "Mine";
		// The section is written straight through FinalDb with only sceneName set, and no scene
		// id. getSections(0) must still return it, and exactly one row.
		FinalDb.create(AppRun.app(), "leai").save(section);
		assertEquals(1, DatabaseUtil.getSections(0).size());
	}

	@Test
	public void recordedLineWithoutTogglesIsOneSectionOfThePlayedTime() {
		LineView line = new LineView(AppRun.app(), null);
		// Nothing is toggled between init and setCurrent, so one section is expected, covering the
		// whole played time of 200.
		line.init(10, System.currentTimeMillis());
		line.setCurrent();
		assertEquals(200, line.createSections().get(0).allTime);
	}

	@Test
	public void sessionFiguresComeFromTheRunningService() throws Exception {
		Activity home = AppRun.startHome(true);
		// The user's score is set before the session starts.
		MyApplication.user.score = 10;
		// This broadcast starts a session in the running service. The figures below then change on
		// the home screen as the service reports them.
		home.sendBroadcast(new Intent("com.dranoro.start_mode"));
		AppRun.idle();
		// The state text shows "calculate" as soon as the looper has idled, before any figure has
		// moved.
		assertEquals(home.getString(R.string.calculate), text(home, R.id.txt_z_state));
		waitFor(() -> text(home, R.id.txt_month).equals("1"));
		waitFor(() -> text(home, R.id.txt_z).equals("25"));
		assertEquals("0 cal", text(home, R.id.txt_heat));
		// Heat starts at "0 cal" and rises to "1 cal", while z stays at 25, as the next line
		// checks.
		waitFor(() -> text(home, R.id.txt_heat).equals("1 cal"));
		assertEquals("25", text(home, R.id.txt_z));
		ZaloService zalo = ZaloService.service;
		// Destroying the service ends the session. The state turns to "over", and no LoveBean row
		// is left stored.
		zalo.onDestroy();
		waitFor(() -> text(home, R.id.txt_z_state).equals(home.getString(R.string.over)));
		assertEquals(0, DataSupport.findAll(LoveBean.class).size());

		set(zalo, "playTime", 100);
		// playTime 100 gives 31 from calculateHeat, the same figure as rounding 100 × 0.3075 =
		// 30.75, the calorie rule asserted in ToyJobsTest.
		assertEquals(31, call(zalo, "calculateHeat"));
		set(zalo, "playTime", 700);
		assertEquals(72, call(zalo, "calculate", 70));
		// calculate keeps its result between calls: after 72, six more calls with 70 lead to 75
		// for an input of 0, not to 0.
		for (int i = 0; i < 6; i++) {
			call(zalo, "calculate", 70);
		}
		assertEquals(75, call(zalo, "calculate", 0));
	}

	@Test
	public void modeBallsWithASingleModeShowOnlyTheCentre() {
		SwitchBallView balls = new SwitchBallView(AppRun.app(), null);
		balls.init(300, 90);
		Drawable ball = new ColorDrawable(Color.RED);
		balls.setDrawables(new Drawable[] { ball }, new Drawable[] { ball });
		// With a single drawable in each array there is no next ball, so switchNext reports false.
		assertFalse(balls.switchNext());
	}

	@Test
	public void timeFormatsAndMonthAndWeekRanges() {
		assertEquals("00:00", LoveTimeUtil.int2Str(0));
		// Seconds are written as mm:ss below an hour: 75 is 1 min 15 s, so "01:15".
		assertEquals("01:15", LoveTimeUtil.int2Str(75));
		assertEquals("59:59", LoveTimeUtil.int2Str(3599));
		// From an hour up, hours are added: 3725 = 1 h 2 min 5 s, so "01:02:05". At 100 hours the
		// text stops at "99:59:59".
		assertEquals("01:02:05", LoveTimeUtil.int2Str(3725));
		assertEquals("99:59:59", LoveTimeUtil.int2Str(100 * 3600));
		// Negative values are returned as they are, with no zero padding.
		assertEquals("-3", LoveTimeUtil.unitFormat(-3));
		// GregorianCalendar months start at 0, so month 2 is March.
		long march7 = new GregorianCalendar(2025, 2, 7, 12, 0).getTimeInMillis();
		assertEquals("03/07", LoveTimeUtil.long2Str_(march7));
		assertEquals("2025月03日", LoveTimeUtil.long2Str(march7));

		// Months 1, 2 and 11 are February, March and December 2025. The lenient calendar turns
		// month 12 into January 2026.
		for (int month : new int[] { 1, 2, 11, 12 }) {
			LoveBean love = new LoveBean();
			love.setTime(new GregorianCalendar(2025, month, 15, 12, 0).getTimeInMillis());
			love.save();
		}
		LoveBean early = new LoveBean();
		// A second March row is placed 30 seconds after midnight on March 1, at the very start of
		// the month.
		early.setTime(new GregorianCalendar(2025, 2, 1, 0, 0, 30).getTimeInMillis());
		early.save();
		List<LoveBean> march = LoveTimeUtil.getLimitDate(new String[] { "2025", "03" });
		// March holds the 15th and the March 1 row, and the 15th comes first.
		assertEquals(2, march.size());
		assertEquals(new GregorianCalendar(2025, 2, 15, 12, 0).getTimeInMillis(), march.get(0).getTime());
		assertEquals(1, LoveTimeUtil.getLimitDate(new String[] { "2025", "12" }).size());
		// The January 2026 row is not counted as December 2026, so that query returns nothing.
		assertEquals(0, LoveTimeUtil.getLimitDate(new String[] { "2026", "12" }).size());

		long m = LoveTimeUtil.getMonthStartDay(), w = LoveTimeUtil.getWeekStartDay();
		// One row goes a minute after the later of the month start and the week start, so it falls
		// in both ranges. The other goes halfway between them, so it falls only in the range that
		// starts earlier.
		for (long time : new long[] { Math.max(m, w) + 60000, (m + w) / 2 }) {
			LoveBean love = new LoveBean();
			love.setTime(time);
			love.save();
		}
		// If the month starts first, the midpoint row counts for the month only, giving month 2
		// and week 1. Otherwise it counts for the week only, giving month 1 and week 2.
		assertEquals(m < w ? 2 : 1, LoveTimeUtil.getMonthValue());
		assertEquals(m < w ? 1 : 2, LoveTimeUtil.getWeekValue());
		GregorianCalendar first = new GregorianCalendar();
		first.set(first.get(GregorianCalendar.YEAR), first.get(GregorianCalendar.MONTH), 1, 0, 0, 30);
		// Moving the saved early row to 30 seconds after the current month's start updates that
		// row, and it adds one to the month count.
		early.setTime(first.getTimeInMillis());
		early.save();
		assertEquals(m < w ? 3 : 2, LoveTimeUtil.getMonthValue());
	}

	@Test
	public void themeFollowsColourCodeUnlessTheDeviceNameFixesIt() {
		try {
			MyApplication.bleName = "ZALO-Ichigo";
			MyApplication.color = 0;
			// Each colour code is paired by index with the theme it must set under the
			// "ZALO-Ichigo" name: "01" gives 4, and "0A" gives 1.
			String[] codes = { "01", "06", "04", "03", "05", "02", "07", "09", "0A" };
			int[] themes = { 4, 2, 3, 1, 6, 5, 7, 9, 1 };
			for (int i = 0; i < codes.length; i++) {
				assertTrue(ThemeColor.getColor(codes[i]));
				assertEquals(themes[i], MyApplication.color);
			}
			// Under the Ichigo name getColorD(8) is refused, while under another name it sets
			// theme 5.
			assertFalse(ThemeColor.getColorD(8));
			MyApplication.bleName = "ZALO-Other";
			assertTrue(ThemeColor.getColorD(8));
			assertEquals(5, MyApplication.color);
			MyApplication.bleName = "ZALO-King";
			// The "ZALO-King" name overrides the code: "03" gives theme 9 instead of the 1 it
			// gives above.
			assertTrue(ThemeColor.getColor("03"));
			assertEquals(9, MyApplication.color);
			MyApplication.bleName = "ZALO-Jessica";
			assertTrue(ThemeColor.getColorD(3));
			assertEquals(2, MyApplication.color);
		} finally {
			MyApplication.bleName = null;
			MyApplication.color = 0;
		}
	}

	@Test
	public void scanListsOtherToysStrongestFirstOnce() {
		AppRun.startHome(true);
		MyApplication.bluetoothList.clear();
		BluetoothAdapter adapter = ((BluetoothManager) AppRun.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Starting home begins a BLE scan, so the test waits until the shadow adapter holds a scan
		// callback and then feeds results through it.
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
		// Each row holds a name, the last byte of the address and an RSSI. C is seen twice and A
		// is seen twice. "ZAL" is shorter than the "ZALO-" prefix.
		String[][] seen = { { "ZALO-A", "01", "-50" }, { "ZALO-B", "02", "-60" }, { "ZALO-C", "03", "-40" },
				{ "ZALO-D", "04", "-80" }, { "ZALO-E", "05", "-70" }, { "ZALO-C", "03", "-30" },
				{ "ZAL", "07", "-10" }, { "ZALO-A", "01", "-20" } };
		for (String[] s : seen) {
			BluetoothDevice device = adapter.getRemoteDevice("C8:FD:19:4A:10:" + s[1]);
			shadowOf(device).setName(s[0]);
			scan.onLeScan(device, Integer.parseInt(s[2]), new byte[0]);
		}
		StringBuilder names = new StringBuilder();
		for (BluetoothDeviceData d : MyApplication.bluetoothList) {
			names.append(d.name).append(d.rssi);
		}
		// The shared static list is cleared before the assertion, so a failure does not leave
		// entries behind for other tests.
		MyApplication.bluetoothList.clear();
		// The list is sorted strongest first, from -40 to -80. C appears once, with its first RSSI
		// of -40 and not -30. Neither A nor "ZAL" appears, even at -20 and -10.
		assertEquals("ZALO-C-40ZALO-B-60ZALO-E-70ZALO-D-80", names.toString());
	}

	@Test
	public void closingReconnectStopsARunningScan() {
		Toy.install();
		BluetoothAdapter adapter = ((BluetoothManager) AppRun.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BLEUtil.initBLE(AppRun.app(), (device, rssi, record) -> { });
		BLEUtil.start();
		// start registers exactly one scan callback, and closeReconnect must remove it.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		BLEUtil.closeReconnect();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void phoneNumbersAndSettingDefaults() {
		assertTrue(VerifyUtil.judgePhoneNumber("13800000000"));
		// The rejects are null, a first digit other than 1, ten digits, twelve digits and a
		// letter.
		for (String bad : new String[] { null, "23800000000", "1380000000", "138000000000", "1380000000a" }) {
			assertFalse(VerifyUtil.judgePhoneNumber(bad));
		}
		Context app = AppRun.app();
		// These are the values a fresh app's preferences give back.
		assertEquals(0, SharePreferenceUtil.getColor(app));
		assertEquals(1, SharePreferenceUtil.getMode(app));
		assertFalse(SharePreferenceUtil.getFirst(app));
		assertEquals("", SharePreferenceUtil.getLanguage(app));
		assertNotNull(SharePreferenceUtil.getUser(app));
	}

	private static String frame(byte[] f) {
		// Each byte is joined as a signed decimal, and only the first three bytes are used.
		return f[0] + "," + f[1] + "," + f[2];
	}

	private static void set(Object o, String name, int value) throws Exception {
		// getDeclaredField searches only the runtime class itself, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	private static int call(Object o, String name, Object... args) throws Exception {
		// With an argument, the method looked up takes a single int. The boxed Integer passed in
		// is unboxed by invoke.
		Method m = args.length == 0 ? o.getClass().getDeclaredMethod(name) : o.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(o, args);
	}
}
