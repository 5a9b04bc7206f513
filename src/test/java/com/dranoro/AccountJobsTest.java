/*
 * Robolectric tests that drive the login, register, forgot-password, change-password, bind-phone,
 * head-picture and shopping screens through clicks and text fields against the server at
 * AppRun.server(). Each step waits for the expected toast by polling, with the main looper idled
 * between polls. Child screens are closed by handing their result back to the parent with back.
 * Accounts are made directly with post, and each test uses its own phone number so tests do not
 * collide on the server's data.
 */
package com.dranoro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoro.activity.LoginActivity;
import com.dranoro.activity.PrimaryActivity;
import com.dranoro.activity.ZNotUseShoppingActivity;
import com.dranoro.host.Gallery;
import com.dranoro.util.FileUtil;
import com.dranoro.util.SharePreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 6: the account jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * DEMO is an account the server already has, so registering or binding it shows TAKEN, the
	 * server's text for a used number.
	 */
	private static final String DEMO = "13800000000", TAKEN = "phone already registered";
	/**
	 * Set by settings to the home screen, so the head test can check its picture too.
	 */
	private static Activity home;

	@Test
	public void loginSavesUserAndOpensHome() {
		LoginActivity login = loginScreen();
		// Logging in with empty fields first shows the login_tip1 warning; a wrong password then
		// shows the server's message.
		tap(login, R.id.txt_login, R.string.login_tip1);
		fill(login, R.id.edit_name, DEMO, R.id.edit_password, "bad");
		tap(login, R.id.txt_login, "wrong password");
		fill(login, R.id.edit_password, "123456");
		// Ticking the box turns on password remembering, shown by the checked image, so the login
		// screen reopened at the end is filled with the password.
		click(login, R.id.img_check);
		assertEquals(R.drawable.checked_purple, shadowOf(((ImageView) login.findViewById(R.id.img_check)).getDrawable()).getCreatedFromResId());
		tap(login, R.id.txt_login, "login ok");
		assertEquals(PrimaryActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The server's id for the demo account, "1", is now in preferences.
		assertEquals("1", SharePreferenceUtil.getUser(AppRun.app()).id);
		AppRun.close(login);
		assertEquals("123456", text(loginScreen(), R.id.edit_password));
	}

	@Test
	public void registerMakesAccountAndLogsIn() {
		LoginActivity login = loginScreen();
		click(login, R.id.txt_register);
		Activity reg = AppRun.next(login);
		fill(reg, R.id.edit_phone, DEMO);
		// txt_ok asks for a code. A used number is refused first, then mismatched passwords, then
		// the used number again at register, and the screen stays open.
		tap(reg, R.id.txt_ok, TAKEN);
		fill(reg, R.id.edit_password, "pw", R.id.edit_password_again, "px", R.id.edit_name, "Ann", R.id.edit_age, "30");
		tap(reg, R.id.txt_register, R.string.register_tips4);
		fill(reg, R.id.edit_password_again, "pw");
		tap(reg, R.id.txt_register, TAKEN);
		assertFalse(reg.isFinishing());
		fill(reg, R.id.edit_phone, "13600000021");
		tap(reg, R.id.txt_ok, R.string.verify_tips1);
		// A new number gets a code, and the button switches to the (60) countdown.
		assertEquals("(60)", text(reg, R.id.txt_ok));
		fill(reg, R.id.edit_age, "16");
		// Age 16 is rejected with register_tips6; 30 passes and the form is sent.
		tap(reg, R.id.txt_register, R.string.register_tips6);
		fill(reg, R.id.edit_age, "30");
		click(reg, R.id.txt_register);
		await(reg::isFinishing);
		// The registration result makes the login screen log the new account in and open home,
		// whose user is named Ann.
		back(reg, login);
		toast("login ok");
		assertTrue(AppRun.next(login) instanceof PrimaryActivity);
		assertEquals("Ann", MyApplication.user.name);
	}

	@Test
	public void forgotPasswordSetsNewOne() throws Exception {
		// The account is made on the server directly, with the password "old".
		post("add", "13600000022", "old");
		LoginActivity login = loginScreen();
		// Password remembering is turned on so the reset password is filled into the login screen
		// afterwards.
		click(login, R.id.img_check);
		click(login, R.id.txt_forget);
		Activity forget = AppRun.next(login);
		fill(forget, R.id.edit_phone, "13600000099");
		// An unknown number is refused before any code is sent.
		tap(forget, R.id.txt_ok, R.string.no_this_phone);
		fill(forget, R.id.edit_phone, "13600000022");
		tap(forget, R.id.txt_ok, R.string.verify_tips1);
		fill(forget, R.id.edit_new_password, "new22", R.id.edit_new_password_again, "new22");
		tap(forget, R.id.txt_finish, "password reset");
		// Returning from the reset screen fills the login fields with the phone and the new
		// password, which then log in.
		back(forget, login);
		assertEquals("13600000022", text(login, R.id.edit_name));
		assertEquals("new22", text(login, R.id.edit_password));
		tap(login, R.id.txt_login, "login ok");
	}

	@Test
	public void changePasswordAtServer() throws Exception {
		Activity change = changeScreen(settings("13600000018", "old18"));
		fill(change, R.id.edit_old_password, "bad");
		// The old password is checked first, then the new pair must match.
		tap(change, R.id.txt_save, R.string.password_error);
		fill(change, R.id.edit_old_password, "old18", R.id.edit_new_password, "n1", R.id.edit_new_password_again, "n2");
		tap(change, R.id.txt_save, R.string.register_tips4);
		fill(change, R.id.edit_new_password_again, "n1");
		tap(change, R.id.txt_save, "password reset");
		assertTrue(change.isFinishing());
		assertEquals("n1", MyApplication.user.password);
		// On the server the old password now fails with code 2, and the new one logs in with code
		// 0.
		assertEquals(2, post("login", "13600000018", "old18").getInt("code"));
		assertEquals(0, post("login", "13600000018", "n1").getInt("code"));
		// A second change from a freshly started home screen, beginning at n1, also succeeds.
		change = changeScreen(settingsOf(AppRun.startHome(true)));
		fill(change, R.id.edit_old_password, "n1", R.id.edit_new_password, "n3", R.id.edit_new_password_again, "n3");
		tap(change, R.id.txt_save, "password reset");
	}

	/** Settings → Password → Change password. */
	private static Activity changeScreen(Activity personal) {
		click(personal, R.id.relative_2);
		Activity pwd = AppRun.next(personal);
		click(pwd, R.id.relative_1);
		return AppRun.next(pwd);
	}

	@Test
	public void bindPhoneAtServer() throws Exception {
		Activity personal = settings("13600000019", "p19");
		click(personal, R.id.relative_1);
		Activity tie = AppRun.next(personal);
		fill(tie, R.id.edit_phone, DEMO);
		// A used number is refused; a free one gets a code and the countdown.
		tap(tie, R.id.txt_ok, TAKEN);
		fill(tie, R.id.edit_phone, "13600000119");
		tap(tie, R.id.txt_ok, R.string.verify_tips1);
		assertEquals("(60)", text(tie, R.id.txt_ok));
		// Tapping again while the countdown runs shows verify_tips2 instead of sending another
		// code.
		tap(tie, R.id.txt_ok, R.string.verify_tips2);
		tap(tie, R.id.txt_save, "phone bound");
		assertEquals("13600000119", MyApplication.user.phone);
		// The server now accepts the new number with the same password.
		assertEquals(0, post("login", "13600000119", "p19").getInt("code"));
	}

	@Test
	public void pickedHeadShownAndUploaded() throws Exception {
		// Makes external storage report mounted before the picture is saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity personal = settings("13600000015", "p15");
		click(personal, R.id.relative_head);
		Activity head = AppRun.next(personal);
		Gallery.pick(head);
		back(head, personal);
		toast("upload ok");
		for (Activity a : new Activity[] {personal, home}) {
			// The pixel at (48, 48) must be near red 200 and green 80, with a summed difference
			// under 6, on both the settings and home screens.
			int px = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_head)).getDrawable()).getBitmap().getPixel(48, 48);
			assertTrue(Math.abs(Color.red(px) - 200) + Math.abs(Color.green(px) - 80) < 6);
		}
		// The server's login record gives the uploaded image path; its bytes must equal the temp
		// head file.
		String path = post("login", "13600000015", "p15").getJSONObject("record").getString("image");
		try (InputStream in = new URL(AppRun.server() + path).openStream()) {
			assertArrayEquals(Files.readAllBytes(Paths.get(FileUtil.getTempPath())), in.readAllBytes());
		}
	}

	@Test
	public void shoppingPagesAndOpensGood() throws Exception {
		AppRun.startHome(true);
		String good2 = AppRun.server() + "/leAi/static/good2.png";
		try (InputStream in = new URL(good2).openStream()) {
			// With good2's picture cached on disk, the second row's image comes from the cache
			// rather than a download.
			FileUtil.saveBitmap(BitmapFactory.decodeStream(in), good2);
		}
		Activity shop = AppRun.start(new Intent(AppRun.app(), ZNotUseShoppingActivity.class));
		ListView list = shop.findViewById(R.id.list_shopping);
		await(() -> list.getChildCount() > 0);
		// The first good's row is reused for the second, whose image is on disk, while the first one's download runs.
		ImageView img = list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.img_shopping);
		// Waiting lets the first good's download finish; the blue check then shows that it did not
		// overwrite the cached picture.
		AppRun.sleep(1000);
		AppRun.idle();
		assertTrue(Color.blue(((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(12, 12)) > 150);
		await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.img_shopping)).getDrawable() != null);
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // the second page's first request finds the network down
			boolean failed;

			public List<Proxy> select(URI uri) {
				boolean fail = !failed && uri.getPath().endsWith("/goodList/1");
				failed |= fail;
				return fail ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			// Scrolling to the last row asks for the next page, repeated until the net_tips1
			// network toast appears.
			await(() -> {
				list.setSelection(list.getCount() - 1);
				return AppRun.app().getString(R.string.net_tips1).equals(ShadowToast.getTextOfLatestToast());
			});
		} finally {
			// The real selector is put back even if the wait fails, so later tests reach the
			// server.
			ProxySelector.setDefault(direct);
		}
		// Loading again succeeds, then the end is reached with no_more and three goods listed.
		await(() -> {
			list.setSelection(list.getCount() - 1);
			return AppRun.app().getString(R.string.no_more).equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(3, list.getCount());
		int pos = list.getFirstVisiblePosition();
		list.performItemClick(list.getChildAt(0), pos, 0);
		WebView web = (WebView) ((ViewGroup) AppRun.next(shop).findViewById(android.R.id.content)).getChildAt(0);
		// The row at position pos opens a web view on good(pos + 1).png; for example, position 0
		// loads good1.png.
		assertEquals(AppRun.server() + "/leAi/static/good" + (pos + 1) + ".png", shadowOf(web).getLastLoadedUrl());
	}

	private static LoginActivity loginScreen() {
		AppRun.startHome(true);
		return AppRun.start(new Intent(AppRun.app(), LoginActivity.class));
	}

	/** A new account logged in through the login screen (home kept), then home menu → Settings. */
	private static Activity settings(String phone, String password) throws Exception {
		post("add", phone, password);
		LoginActivity login = loginScreen();
		fill(login, R.id.edit_name, phone, R.id.edit_password, password);
		click(login, R.id.txt_login);
		await(login::isFinishing);
		home = AppRun.next(login);
		return settingsOf(home);
	}

	private static Activity settingsOf(Activity home) {
		// Opens the home side menu, then its setting3 entry.
		click(home, R.id.relative_title_1eft);
		click(home, R.id.setting3);
		return AppRun.next(home);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void back(Activity child, Activity parent) {
		// Hands the child's result code and intent to the parent as if the child had finished,
		// then idles so the parent's handling runs.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppRun.idle();
	}

	private static void fill(Activity a, Object... idsAndTexts) {
		// Takes id, text pairs; an odd count would read past the end of the array.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and waits for the toast (a string resource id or the server's text). */
	private static void tap(Activity a, int id, Object toast) {
		a.findViewById(id).performClick();
		toast(toast instanceof Integer ? AppRun.app().getString((Integer) toast) : (String) toast);
	}

	private static void toast(String s) {
		// Resetting after a match keeps an old toast from satisfying the next wait.
		await(() -> s.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private static void await(BooleanSupplier done) {
		// Polls every 50 ms for up to 5 seconds, idling the main looper each round; a timeout
		// fails the test.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); AppRun.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppRun.idle();
		}
	}

	private static JSONObject post(String op, String phone, String password) throws Exception {
		// Posts a JSON body of phone and password to the named op, such as add or login, and
		// parses the reply.
		HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server() + "/leAi/user/interface/" + op).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("phone", phone).put("password", password).toString().getBytes(UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
	}
}
