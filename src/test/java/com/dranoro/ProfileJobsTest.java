/*
 * Reaches the profile and password screens from the home menu's Settings entry, types into their
 * fields and checks the toasts, the stored User data and what the settings screen then shows. The
 * click and text helpers come from HomeJobsTest.
 */
package com.dranoro;

import static com.dranoro.HomeJobsTest.click;
import static com.dranoro.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.dranoro.activity.ChangePasswordActivity;
import com.dranoro.activity.ZNotUsePasswordActivity;
import com.dranoro.bean.User;
import com.dranoro.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: edit profile and password settings, from the home menu's Settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	@Test
	public void profileIsCheckedSavedAndShown() {
		Activity home = AppRun.startHome(true);
		Activity material = open(home, R.id.relative_3);
		// An empty nickname must give register_tips5 before age is checked.
		type(material, R.id.edit_nickname, "");
		type(material, R.id.edit_age, "30");
		saveExpecting(material, R.string.register_tips5);
		type(material, R.id.edit_nickname, "Ann");
		// 16 and 61 are rejected while 17 is accepted; the empty value and the 11-digit value,
		// beyond int range, must also give register_tips6.
		for (String age : new String[] { "16", "61", "", "99999999999" }) {
			type(material, R.id.edit_age, age);
			saveExpecting(material, R.string.register_tips6);
		}
		type(material, R.id.edit_age, "17");
		type(material, R.id.edit_email, "ann@example.com");
		click(material, R.id.txt_save);
		assertTrue(material.isFinishing());
		User saved = SharePreferenceUtil.getUser(material);
		assertEquals("Ann", saved.name);
		assertEquals("17", saved.age);
		assertEquals("ann@example.com", saved.Email);

		click(home, R.id.setting3);
		Activity settings = AppRun.next(home);
		// After the disconnect and colour broadcasts, the Bluetooth icon must show ble_c, and the
		// age is shown with the sui string appended.
		settings.sendBroadcast(new Intent("com.dranoro.ble_disconnected"));
		settings.sendBroadcast(new Intent("com.dranoro.change_color"));
		AppRun.idle();
		assertEquals(R.drawable.ble_c, shadowOf(((ImageView) settings.findViewById(R.id.img_ble)).getDrawable()).getCreatedFromResId());
		assertEquals("Ann", text(settings, R.id.txt_name));
		assertEquals("17" + settings.getString(R.string.sui), text(settings, R.id.txt_age));
		click(settings, R.id.relative_3);
		// Reopening the profile row must show the email saved before.
		assertEquals("ann@example.com", text(AppRun.next(settings), R.id.edit_email));
	}

	@Test
	public void rememberPasswordIsSavedAndRowOpensChangePassword() {
		Activity password = open(AppRun.startHome(true), R.id.relative_2);
		assertTrue(password instanceof ZNotUsePasswordActivity);
		assertFalse(SharePreferenceUtil.getNeedRememberPassword(password));
		// Ticking the check row alone must not store the setting; only save stores it and shows
		// save_success.
		click(password, R.id.relative_check);
		assertFalse(SharePreferenceUtil.getNeedRememberPassword(password));
		click(password, R.id.txt_save);
		assertEquals(password.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		assertTrue(SharePreferenceUtil.getNeedRememberPassword(password));
		click(password, R.id.relative_1);
		assertTrue(AppRun.next(password) instanceof ChangePasswordActivity);
	}

	/**
	 * Goes from home through the menu's setting3 to the settings screen, then opens the given
	 * row's screen.
	 */
	private static Activity open(Activity home, int row) {
		click(home, R.id.setting3);
		Activity settings = AppRun.next(home);
		click(settings, row);
		return AppRun.next(settings);
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static void saveExpecting(Activity a, int toast) {
		// The toast record is reset so an earlier toast cannot pass; a rejected save must leave
		// the screen open.
		ShadowToast.reset();
		click(a, R.id.txt_save);
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
