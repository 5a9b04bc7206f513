/*
 * End-to-end tests driving the app's screens from the home screen through the scene menu: choosing
 * a mode by swipe, creating, editing and deleting scenes, and building the song list kept for the
 * device. userScene and sections write and read LitePal rows directly. scenes and content set
 * MyApplication.isConnected to true only around the start click that opens the next screen, then
 * set it back to false. swipe, drag and row feed synthetic touch events and list rows to the
 * views, and assertions read the menu texts, toasts, stored rows and static MusicService and
 * MyApplication lists.
 */
package com.dranoro;

import static com.dranoro.HomeJobsTest.click;
import static com.dranoro.HomeJobsTest.text;
import static com.dranoro.HomeJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoro.activity.CreateSceneActivity;
import com.dranoro.activity.MyMusicActivity;
import com.dranoro.bean.Music;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.service.MusicService;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.SharePreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 8: choosing a mode, creating, editing and deleting scenes, the device song list. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {

	@Test
	public void modeSwipeIsSavedMenuListsScenesAndStartNeedsDevice() {
		// The three user scenes are stored before the start, so the menu lists them after the four
		// factory scenes.
		for (int i = 1; i <= 3; i++) {
			userScene("U" + i, 1);
		}
		Activity scenes = scenes(AppRun.startHome(true));
		assertEquals(scenes.getString(R.string.manual), text(scenes, R.id.txt_name));
		// Two left swipes move from manual to scene, and the chosen mode is stored: 1 by default,
		// 3 after two swipes, and 2 after one swipe back.
		swipe(scenes, -1);
		swipe(scenes, -1);
		assertEquals(scenes.getString(R.string.scene), text(scenes, R.id.txt_name));
		assertEquals(3, SharePreferenceUtil.getMode(scenes));
		swipe(scenes, 1);
		assertEquals(2, SharePreferenceUtil.getMode(scenes));
		// Menu slots: 0 is the create entry, 1 to 4 are the factory scenes, and 5 to 7 are the
		// user scenes, so U3 sits at 7.
		assertEquals(scenes.getString(R.string.create), item(scenes, 0));
		assertEquals(SceneUtil.SceneNames[3], item(scenes, 4));
		assertEquals("U3", item(scenes, 7));
		// Here the start click only shows a toast, where the test below, which has no user scenes,
		// opens the creation screen.
		click(scenes, R.id.txt_start);
		assertEquals(scenes.getString(R.string.create_scene_tip1), ShadowToast.getTextOfLatestToast());
		((ViewGroup) scenes.findViewById(R.id.circle_menu)).getChildAt(2).performClick();
		// With slot 2 chosen and no device connected, start shows the Bluetooth tip and opens
		// nothing.
		click(scenes, R.id.txt_start);
		assertEquals(scenes.getString(R.string.ble_tip1), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(scenes).getNextStartedActivity());
	}

	@Test
	public void createdSceneIsStoredWithTenSectionsAndListed() {
		Activity scenes = scenes(AppRun.startHome(true));
		click(scenes, R.id.txt_start);
		Activity create = AppRun.next(scenes);
		assertTrue(create instanceof CreateSceneActivity);
		AppRun.sleep(3200);
		AppRun.idle();
		// Dragging the third bar down by 200 px changes section 2's start below 1, while section 0
		// keeps 1.
		drag(create.findViewById(R.id.txt_3), 200);
		click(create, R.id.txt_save);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Confirming with an empty name gives the no-name toast. The name is filled in before the
		// second confirm.
		dialog.findViewById(R.id.txt_ok).performClick();
		assertEquals(create.getString(R.string.no_name), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.edit_name)).setText("Mine");
		dialog.findViewById(R.id.txt_ok).performClick();
		List<Scene> stored = DataSupport.findAll(Scene.class);
		// Five scenes are stored: the four factory scenes plus the new one, which comes last.
		assertEquals(5, stored.size());
		assertEquals("Mine", stored.get(4).name);
		List<Section> sections = sections(stored.get(4));
		assertEquals(10, sections.size());
		assertEquals(1f, sections.get(0).start, 0f);
		assertTrue(sections.get(2).start < 1f);
		// The screen opened after saving lists the new scene in slot 5, just after the four
		// factory scenes.
		assertEquals("Mine", item(AppRun.next(create), 5));
	}

	@Test
	public void editedSceneChangesInPlaceAndDeletedSceneLeaves() {
		Scene mine = userScene("Mine", 2);
		Activity home = AppRun.startHome(true);
		// The home start loads sections into sceneArray. The test waits until the fifth entry has
		// them before opening that scene.
		waitFor(() -> MyApplication.sceneArray.get(4).sections != null);
		Activity scenes = scenes(home);
		Activity content = content(scenes, 5);
		click(content, R.id.txt_edit);
		Activity edit = AppRun.next(content);
		// The drag lowers section 1's start below 1.
		drag(edit.findViewById(R.id.txt_1), -200);
		click(edit, R.id.txt_save);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.edit_name);
		// The dialog opens with the scene's current name filled in.
		assertEquals("Mine", name.getText().toString());
		name.setText("Edited");
		dialog.findViewById(R.id.txt_ok).performClick();
		List<Scene> stored = DataSupport.findAll(Scene.class);
		assertEquals(5, stored.size());
		assertEquals("Edited", stored.get(4).name);
		// The id does not change, so the edit updates the row instead of adding a new one.
		assertEquals(mine.getId(), stored.get(4).getId());
		List<Section> sections = sections(mine);
		// The scene was seeded with two sections, but after the edit it has ten, with section 0
		// starting at 1.
		assertEquals(10, sections.size());
		assertEquals(1f, sections.get(0).start, 0f);
		assertTrue(sections.get(1).start < 1f);
		assertEquals("Edited", MyApplication.sceneArray.get(4).name);
		// The newly opened list screen is kept, and the screens below it are closed before its
		// slot is read.
		Activity listed = AppRun.next(edit);
		AppRun.close(edit);
		AppRun.close(content);
		AppRun.close(scenes);
		assertEquals("Edited", item(listed, 5));

		content = content(listed, 5);
		click(content, R.id.txt_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete).performClick();
		AppRun.idle();
		assertTrue(content.isFinishing());
		assertEquals(4, DataSupport.findAll(Scene.class).size());
		assertEquals(4, MyApplication.sceneArray.size());
		// After the delete, slot 5 is empty and both the stored rows and sceneArray are back to
		// four.
		assertEquals("", item(listed, 5));
	}

	@Test
	public void deviceSongListIsEditedAndKeptAcrossServiceRestart() {
		Activity home = AppRun.startHome(true);
		Activity scenes = scenes(home);
		click(scenes, R.id.txt_my_music);
		Activity music = AppRun.next(scenes);
		assertTrue(music instanceof MyMusicActivity);
		click(music, R.id.txt_all_music);
		ListView all = music.findViewById(R.id.list_music);
		assertEquals(2, all.getAdapter().getCount());
		assertEquals("City Lights.mp3", ((Music) all.getAdapter().getItem(0)).name);
		// In the all-songs list, each row's delete control adds that song to the device list, so
		// two clicks give two songs.
		row(all, 0).findViewById(R.id.linear_delete).performClick();
		row(all, 1).findViewById(R.id.linear_delete).performClick();
		AppRun.idle();
		assertEquals(2, MusicService.selectMusics.size());
		click(music, R.id.txt_zalo_music);
		ListView device = music.findViewById(R.id.list_zalo_music);
		// In the device list the same control removes the song, which leaves one.
		row(device, 0).findViewById(R.id.linear_delete).performClick();
		AppRun.idle();
		assertEquals(1, MusicService.selectMusics.size());

		AppRun.close(home);
		MusicService service = (MusicService) AppRun.services.get(MusicService.class);
		// Closing home makes MusicService stop itself. Robolectric does not then destroy it, so
		// onDestroy is called here, and that empties the static list.
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy();
		assertEquals(0, MusicService.selectMusics.size());
		click(scenes(AppRun.startHome(true)), R.id.txt_my_music);
		// Opening the song screen again reloads the stored device list, which holds the song that
		// was not removed.
		assertEquals(1, MusicService.selectMusics.size());
		assertEquals("Morning Tide.mp3", MusicService.selectMusics.get(0).name);
	}

	@Test
	public void deviceListRowOfSongWithoutSingerShowsNoSinger() {
		Activity scenes = scenes(AppRun.startHome(true));
		// The second song's singer is cleared before its row is ever built.
		MyApplication.allMusicList.get(1).singer = null;
		click(scenes, R.id.txt_my_music);
		Activity music = AppRun.next(scenes);
		click(music, R.id.txt_all_music);
		ListView all = music.findViewById(R.id.list_music);
		row(all, 0).findViewById(R.id.linear_delete).performClick();
		row(all, 1).findViewById(R.id.linear_delete).performClick();
		click(music, R.id.txt_zalo_music);
		ListView device = music.findViewById(R.id.list_zalo_music);
		row(device, 0).findViewById(R.id.linear_delete).performClick();
		// Once the first device row is removed, the singer-less song is at row 0, and its singer
		// text is empty rather than "null".
		assertEquals("", ((TextView) row(device, 0).findViewById(R.id.txt_music_singer)).getText().toString());
	}

	private static Scene userScene(String name, int count) {
		Scene scene = new Scene();
		scene.name = name;
		// The scene is saved first, so it has an id for its sections to point to through setScene.
		scene.save();
		for (int i = 0; i < count; i++) {
			Section section = new Section();
			section.setStart(0.5f);
			section.setEnd(0.5f);
			section.setAllTime(1000);
			section.setScene(scene);
			section.save();
		}
		return scene;
	}

	private static List<Section> sections(Scene scene) {
		return DataSupport.where("scene_id = ?", "" + scene.getId()).find(Section.class);
	}

	/** Start while the toy is connected; no frame is checked here. */
	private static Activity scenes(Activity home) {
		MyApplication.isConnected = true;
		click(home, R.id.txt_start);
		MyApplication.isConnected = false;
		// The connection flag is raised only for that one click, so the screens opened later see
		// the toy as not connected.
		return AppRun.next(home);
	}

	private static Activity content(Activity scenes, int item) {
		((ViewGroup) scenes.findViewById(R.id.circle_menu)).getChildAt(item).performClick();
		MyApplication.isConnected = true;
		click(scenes, R.id.txt_start);
		MyApplication.isConnected = false;
		return AppRun.next(scenes);
	}

	private static String item(Activity scenes, int i) {
		// Reads a circle-menu slot's text, which is "" for a slot that holds no scene.
		return ((TextView) ((ViewGroup) scenes.findViewById(R.id.circle_menu)).getChildAt(i)).getText().toString();
	}

	private static void swipe(Activity a, int direction) {
		View pad = a.findViewById(R.id.linear_icon);
		long t = SystemClock.uptimeMillis();
		// The x coordinates move 100 px in the given direction: for -1 they are 200, 150, 100.
		int[] xs = { 200, 200 + 50 * direction, 200 + 100 * direction };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// The three events are spaced 10 ms apart, all starting from one down time, as a real
			// gesture would be.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], 50, 0));
		}
		AppRun.idle();
	}

	private static void drag(View bar, int dy) {
		// A vertical drag at x 5, from y 300 to 300 + dy.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 300, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 300 + dy, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 300 + dy, 0));
	}

	private static View row(ListView list, int position) {
		// The main looper is idled for 50 ms so that the list can lay out its rows first.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		View row = list.getChildAt(position);
		// getChildAt counts only visible children, so an unlaid row is built from the adapter
		// instead.
		return row != null ? row : list.getAdapter().getView(position, null, list);
	}
}
