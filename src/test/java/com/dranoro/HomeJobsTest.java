/*
 * Drives the app through Robolectric from a cold start via AppRun, then clicks views, sends
 * broadcasts and dispatches touch events to check what the home, language, history, ranking,
 * honour and crash-handling code shows or stores. Each test seeds its state (preferences, saved
 * LoveBean records, network state) before calling startHome. Work that may finish later is awaited
 * with waitFor, which alternates real sleeps with draining the main looper until a condition
 * holds. click, text and waitFor are package-visible and are reused by ProfileJobsTest.
 */
package com.dranoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoro.activity.HistoryActivity;
import com.dranoro.activity.LanguageActivity;
import com.dranoro.activity.PersonalActivity;
import com.dranoro.activity.ZNotUseHonourActivity;
import com.dranoro.activity.ZNotUseRankActivity;
import com.dranoro.activity.ZNotUseRankDialogActivity;
import com.dranoro.bean.LoveBean;
import com.dranoro.bean.User;
import com.dranoro.util.CrashHandler;
import com.dranoro.util.LoveTimeUtil;
import com.dranoro.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Issue 8: first-run language, home figures and menu, history, ranking, honours, crash record. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Test
	public void firstRunLanguageIsSavedAndAskedOnce() {
		// Passing false leaves the "first" flag unwritten, so home is expected to start the
		// language chooser next.
		Activity home = AppRun.startHome(false);
		Activity language = AppRun.next(home);
		assertTrue(language instanceof LanguageActivity);
		// btn_1 is the choice the test expects to be stored as "zh"; saving must both finish the
		// chooser and set the first-run flag.
		click(language, R.id.btn_1);
		click(language, R.id.txt_save);
		assertTrue(language.isFinishing());
		assertEquals("zh", SharePreferenceUtil.getLanguage(language));
		assertTrue(SharePreferenceUtil.getFirst(language));
		// This second start also passes false, but the flag saved by the chooser stays in the
		// preferences, so no chooser should open this time.
		home = AppRun.startHome(false);
		assertEquals(Locale.SIMPLIFIED_CHINESE, home.getResources().getConfiguration().locale);
		Intent next = shadowOf(home).getNextStartedActivity();
		// A null intent also passes, since home may start nothing at all.
		assertTrue(next == null || !next.getComponent().getClassName().equals(LanguageActivity.class.getName()));
		// The chooser is reached again through the menu's setting3 and then the personal screen's
		// relative_4 row; btn_7 is expected to give Russian.
		click(home, R.id.setting3);
		Activity personal = AppRun.next(home);
		click(personal, R.id.relative_4);
		language = AppRun.next(personal);
		click(language, R.id.btn_7);
		click(language, R.id.txt_save);
		assertEquals(new Locale("ru", "RU"), AppRun.startHome(false).getResources().getConfiguration().locale);
	}

	@Test
	public void homeShowsStoredFiguresRefreshesAndMenuLeadsOn() {
		// One record is 60 days old, outside this month and week; the other sits just after
		// whichever of month start and week start is later, so it falls in both. Month and week
		// counts are then 1 each, and z and heat come from the newer record (30 and 12), not the
		// old one.
		love(System.currentTimeMillis() - 60L * 24 * 3600 * 1000, 99, 50, 100);
		love(Math.max(LoveTimeUtil.getMonthStartDay(), LoveTimeUtil.getWeekStartDay()) + 60000, 30, 12, 100);
		User user = new User();
		user.level = "3";
		SharePreferenceUtil.saveUser(AppRun.app(), user);
		Activity home = AppRun.startHome(true);
		// The figures are polled rather than read at once, so they may appear some time after the
		// screen starts.
		waitFor(() -> text(home, R.id.txt_z).equals("30"));
		assertEquals("1", text(home, R.id.txt_month));
		assertEquals("1", text(home, R.id.txt_week));
		assertEquals("12 cal", text(home, R.id.txt_heat));
		assertEquals("LV 3", text(home, R.id.txt_lv));
		// refresh_Z_times is expected to raise both counts from 1 to 2; refresh_Z carries z and
		// heat as extras, which are shown as they are, heat with " cal" appended.
		home.sendBroadcast(new Intent("com.dranoro.refresh_Z_times"));
		home.sendBroadcast(new Intent("com.dranoro.refresh_Z").putExtra("z", 45).putExtra("heat", 9));
		AppRun.idle();
		assertEquals("2", text(home, R.id.txt_month));
		assertEquals("2", text(home, R.id.txt_week));
		assertEquals("45", text(home, R.id.txt_z));
		assertEquals("9 cal", text(home, R.id.txt_heat));

		// A positive horizontal scroll hides the slide menu; the left title button scrolls it to
		// 0, and picking setting1 scrolls it back to the original offset while starting the
		// history screen.
		View menu = home.findViewById(R.id.slide_menu);
		int closed = menu.getScrollX();
		assertTrue(closed > 0);
		click(home, R.id.relative_title_1eft);
		assertEquals(0, menu.getScrollX());
		click(home, R.id.setting1);
		assertEquals(closed, menu.getScrollX());
		assertTrue(AppRun.next(home) instanceof HistoryActivity);
		click(home, R.id.setting3);
		assertTrue(AppRun.next(home) instanceof PersonalActivity);
	}

	@Test
	public void historyShowsMonthsDetailsAndEmptyMonthToast() {
		long start = LoveTimeUtil.getMonthStartDay();
		// Two records this month, z 150 and 260, calories 20 + 30 = 50, and one five days before
		// month start with 5 calories; the header must read 2 records and 50 cal.
		love(start + 3600000, 150, 20, 75);
		love(start + 7200000, 260, 30, 3725);
		love(start - 5L * 24 * 3600 * 1000, 40, 5, 100);
		Activity home = AppRun.startHome(true);
		click(home, R.id.setting1);
		Activity history = AppRun.next(home);
		String month = history.getString(R.string.month_used) + " ";
		String cal = " " + history.getString(R.string.hot_used) + " ";
		waitFor(() -> text(history, R.id.txt_time_of_month).equals(month + 2 + cal + 50 + " cal"));
		assertEquals(LoveTimeUtil.long2Str_(start + 3600000), text(history, R.id.txt_date));
		assertEquals("150", text(history, R.id.txt_z));
		// Durations are read as seconds: 75 s shows as 01:15, and 3725 s = 1 h 2 min 5 s shows as
		// 01:02:05.
		assertEquals("01:15", text(history, R.id.txt_date_time));
		View chart = history.findViewById(R.id.statisticView);
		int w = chart.getWidth();
		// The touch point is derived from the chart width; the assertions that follow show it must
		// select the second record of the month.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 29 / 180 + w / 60, w / 60, 0));
		assertEquals("260", text(history, R.id.txt_z));
		assertEquals("30", text(history, R.id.txt_date_heat));
		assertEquals("01:02:05", text(history, R.id.txt_date_time));

		String current = text(history, R.id.txt_current);
		// Stepping back a month moves the old current label into txt_next, and the header must
		// then count only the 5-calorie record from last month.
		click(history, R.id.linear_before);
		assertEquals(current, text(history, R.id.txt_next));
		waitFor(() -> text(history, R.id.txt_time_of_month).equals(month + 1 + cal + 5 + " cal"));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 60, (int) ((chart.getHeight() - w / 30) * 0.8f) + w / 60, 0));
		assertEquals("40", text(history, R.id.txt_z));
		// Stepping forward again restores the original month and its 2-record, 50 cal header.
		click(history, R.id.linear_next);
		assertEquals(current, text(history, R.id.txt_current));
		waitFor(() -> text(history, R.id.txt_time_of_month).equals(month + 2 + cal + 50 + " cal"));
		// Twelve steps back reach a month with no records, which must raise the no_history toast
		// and zero both figures.
		for (int i = 0; i < 12; i++) {
			click(history, R.id.linear_before);
		}
		waitFor(() -> history.getString(R.string.no_history).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(month + 0 + cal + 0 + " cal", text(history, R.id.txt_time_of_month));
	}

	@Test
	public void rankingLoadsWeekThenMonthFromServer() {
		Activity home = AppRun.startHome(true);
		click(home, R.id.setting1);
		Activity history = AppRun.next(home);
		click(history, R.id.linear_rank);
		Activity rank = AppRun.next(history);
		assertTrue(rank instanceof ZNotUseRankActivity);
		Activity dialog = AppRun.start(new Intent(home, ZNotUseRankDialogActivity.class));
		for (Activity a : new Activity[] { rank, dialog }) {
			// startsWith lets extra rows follow the expected ones.
			waitFor(() -> rows(a).startsWith("Rosa 260,Lena 200,Demo 120,Mika 90,"));
			click(a, R.id.txt_month);
			waitFor(() -> rows(a).startsWith("Mika 530,Rosa 420,Demo 310,Lena 150,"));
		}
		// With no active network, switching tab must show net_tips1 instead of loading.
		offline();
		click(rank, R.id.txt_week);
		assertEquals(rank.getString(R.string.net_tips1), ShadowToast.getTextOfLatestToast());
		click(dialog, R.id.img_close);
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void honoursLoadPageByPageUntilNoMore() {
		// The user id is stored before start, so the honour screen finds it in the preferences
		// when it opens.
		AppRun.app().getSharedPreferences("leai", 0).edit().putString("userId", "1").commit();
		AppRun.startHome(true);
		Activity honour = AppRun.start(new Intent(AppRun.app(), ZNotUseHonourActivity.class));
		ListView list = honour.findViewById(R.id.list_honour);
		// Pages arrive as 5 rows and then 2; selecting the last row asks for the next page, and
		// once no page is left the no_more toast appears and the count stays 7.
		waitFor(() -> list.getCount() == 5);
		assertEquals("First touch", ((TextView) list.getChildAt(0).findViewById(R.id.txt_1)).getText().toString());
		list.setSelection(4);
		waitFor(() -> list.getCount() == 7);
		waitFor(() -> {
			// The selection is repeated on each poll until the no_more toast appears.
			list.setSelection(6);
			return honour.getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(7, list.getCount());
	}

	/** The shown ranking rows, each "name score,". */
	private static String rows(Activity a) {
		// Walks row slots 1 to 10 and keeps only the visible ones, giving for example "Rosa
		// 260,Lena 200,", each with a trailing comma.
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			if (a.findViewById(id(a, "linear_" + i)).getVisibility() == View.VISIBLE) {
				shown.append(text(a, id(a, "txt_name_" + i))).append(' ').append(text(a, id(a, "txt_score_" + i))).append(',');
			}
		}
		return shown.toString();
	}

	private static int id(Activity a, String name) {
		// Row views are numbered, so their ids are looked up by resource name.
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	@Test
	public void crashTraceIsWrittenThenPreviousHandlerRuns() throws Exception {
		AppRun.startHome(true);
		List<Throwable> handed = new ArrayList<>();
		// The recording handler is installed before CrashHandler.init, so it is the previous
		// handler that the crash record is expected to pass on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		CrashHandler.getInstance().init(AppRun.app(), AppRun.app());
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("crash-record-test");
			});
			thread.start();
			// join waits until the uncaught exception has been handled, since handling runs on the
			// dying thread before it ends.
			thread.join();
		} finally {
			// The default handler is cleared and CrashHandler set up again, so the recording
			// handler is no longer the previous one after this test.
			Thread.setDefaultUncaughtExceptionHandler(null);
			CrashHandler.getInstance().init(AppRun.app(), AppRun.app());
		}
		assertEquals("crash-record-test", handed.get(0).getMessage());
		// Exactly one file named crash-… must be under the leai folder of external storage, which
		// AppRun.prepare mounts.
		File[] files = new File(Environment.getExternalStorageDirectory(), "leai").listFiles((d, n) -> n.startsWith("crash-"));
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: crash-record-test"));
	}

	/**
	 * Saves one record through LoveBean.save; the duration is in seconds, as the history test's 75
	 * → 01:15 shows.
	 */
	private static void love(long time, int z, int calories, int duration) {
		LoveBean love = new LoveBean();
		love.setTime(time);
		love.setZvalue(z);
		love.setCalories(calories);
		love.setLoveDuration(duration);
		love.save();
	}

	/**
	 * Clearing the active network info makes the app see no connection.
	 */
	private static void offline() {
		shadowOf((ConnectivityManager) AppRun.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	static void click(Activity a, int id) {
		// Idling after the click runs whatever the click posted to the main looper before the
		// caller asserts.
		a.findViewById(id).performClick();
		AppRun.idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitFor(BooleanSupplier done) {
		// Up to 100 rounds of a 50 ms real sleep plus a looper drain, about 5 s in all; the final
		// assert makes a timeout fail the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			AppRun.sleep(50);
			AppRun.idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
