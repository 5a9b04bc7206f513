/*
 * Checks the start of the app in two ways. With permissions granted, the home screen appears, the
 * three services run, the factory scenes and their sections are stored and the user is loaded.
 * With one permission denied, a dialog names it and no service starts. AppRun prepares and
 * launches the app, and its services map records which services started.
 */
package com.dranoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dranoro.activity.PrimaryActivity;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.service.BLEService;
import com.dranoro.service.MusicService;
import com.dranoro.service.ZaloService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J1: the start, with permissions granted and denied. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void startStoresFactoryScenesStartsServicesAndShowsHome() {
		Activity home = AppRun.startHome(true);
		assertTrue(home instanceof PrimaryActivity);
		assertTrue(AppRun.services.containsKey(ZaloService.class));
		assertTrue(AppRun.services.containsKey(MusicService.class));
		assertTrue(AppRun.services.containsKey(BLEService.class));
		List<Scene> scenes = DataSupport.findAll(Scene.class);
		assertEquals(4, scenes.size());
		assertEquals(4, MyApplication.sceneArray.size());
		// The four factory scenes store 10, 10, 6 and 3 sections, looked up through each scene's
		// id.
		int[] sections = { 10, 10, 6, 3 };
		for (int i = 0; i < 4; i++) {
			assertEquals(sections[i], DataSupport.where("scene_id = ?", "" + scenes.get(i).getId()).find(Section.class).size());
		}
		assertNotNull(MyApplication.user);
		// A newly loaded user shows level 1.
		assertEquals("LV 1", ((TextView) home.findViewById(R.id.txt_lv)).getText().toString());
		assertEquals(home.getString(R.string.app_name), ((TextView) home.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void lowMemoryKeepsTheAppRunning() {
		Activity home = AppRun.startHome(true);
		// A low-memory call keeps the home screen open and the user loaded.
		AppRun.app().onLowMemory();
		assertTrue(!home.isFinishing());
		assertNotNull(MyApplication.user);
	}

	@Test
	public void deniedPermissionShowsDialogNamingIt() {
		AppRun.prepare(false);
		Activity main = AppRun.launch();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		// Only audio recording is denied. The other permissions are marked granted both in the
		// result array and on the shadow app, so later permission checks agree with the result.
		for (int i = 0; i < asked.length; i++) {
			results[i] = asked[i].equals(android.Manifest.permission.RECORD_AUDIO)
					? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
			if (results[i] == PackageManager.PERMISSION_GRANTED) {
				shadowOf(AppRun.app()).grantPermissions(asked[i]);
			}
		}
		main.onRequestPermissionsResult(0, asked, results);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String message = shadowOf(dialog).getMessage().toString();
		// The message names the audio permission and not the read-write one, because only the
		// audio permission was denied.
		assertTrue(message, message.contains("获取音频权限"));
		assertTrue(!message.contains("读写"));
		// No service starts while a permission is denied.
		assertTrue(AppRun.services.isEmpty());
	}
}
