package com.dranoro;

import static com.dranoro.ToyJobsTest.open;
import static com.dranoro.ToyJobsTest.since;
import static com.dranoro.ToyJobsTest.text;
import static com.dranoro.ToyJobsTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranoro.bean.Music;
import com.dranoro.host.MusicLibrary;
import com.dranoro.host.Toy;
import com.dranoro.service.MusicService;
import com.dranoro.util.DatabaseUtil;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12, J27: music mode and the toy's own events, from the app's start with the two songs on the device list. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

	@Test
	public void musicModePlaysSkipsSeeksAndSendsSoundLevelsByStrength() {
		// The start button opens the modes screen and img_music the player; pressing play must
		// send "1,6,6" to the toy within 2 s.
		Activity player = open(open(withSongs(), R.id.txt_start), R.id.img_music);
		player.findViewById(R.id.img_play).performClick();
		assertTrue(Toy.await("1,6,6", 2000));
		waitFor(() -> text(player, R.id.txt_time_right).equals("4:02"), 2000);
		assertEquals("City Lights.mp3", text(player, R.id.txt_music_name));
		View strength = player.findViewById(R.id.vertical);
		// The strength control is touched at its top and then its bottom; frames counted from n
		// and then from m must show "1,8,8" and then "1,3,3".
		touch(strength, 0.5f, 0);
		int n = Toy.frames().size();
		waitFor(() -> since(n).contains("1,8,8"), 2000);
		touch(strength, 0.5f, strength.getHeight() - 1);
		// The pause and looper drain let frames from the first touch arrive before m is taken, so
		// they are not counted after it.
		AppRun.sleep(150);
		AppRun.idle();
		int m = Toy.frames().size();
		waitFor(() -> since(m).contains("1,3,3"), 2000);
		assertFalse(since(m).contains("1,8,8"));
		player.findViewById(R.id.img_next).performClick();
		waitFor(() -> text(player, R.id.txt_music_name).equals("Morning Tide.mp3"), 2000);
		player.findViewById(R.id.img_before).performClick();
		waitFor(() -> text(player, R.id.txt_music_name).equals("City Lights.mp3"), 2000);
		View seek = player.findViewById(R.id.seekbar);
		// Seeking to the middle of a 4:02 song (242 s) lands near 121 s, so about a second later
		// the elapsed time must read 2:0x.
		touch(seek, seek.getWidth() / 2f, seek.getHeight() / 2f);
		AppRun.sleep(1100);
		AppRun.idle();
		assertTrue(text(player, R.id.txt_time_left).startsWith("2:0"));
	}

	@Test
	public void stopButtonStopsMusicStartedByNextOrPrevious() {
		Activity modes = open(withSongs(), R.id.txt_start);
		modes.findViewById(R.id.img_next).performClick();
		modes.findViewById(R.id.img_before).performClick();
		// next and previous start a song from the modes screen; stop must set the song number back
		// to -1.
		waitFor(() -> MusicService.getMusicNo() >= 0, 2000);
		modes.findViewById(R.id.img_stop).performClick();
		AppRun.idle();
		assertEquals(-1, MusicService.getMusicNo());
	}

	@Test
	public void toyStopsMusicOnItsThirdStopAndItsColourCodeChangesTheTheme() {
		Activity home = withSongs();
		Activity modes = open(home, R.id.txt_start);
		modes.findViewById(R.id.img_play).performClick();
		assertTrue(Toy.await("1,6,6", 2000));
		// Two (8,1) events leave song 0 playing; the third must stop it and clear isZALOPlayMusic.
		Toy.notify((byte) 8, (byte) 1);
		Toy.notify((byte) 8, (byte) 1);
		assertEquals(0, MusicService.getMusicNo());
		Toy.notify((byte) 8, (byte) 1);
		assertEquals(-1, MusicService.getMusicNo());
		assertFalse(MyApplication.isZALOPlayMusic);
		ToyJobsTest.idle(300);
		int n = Toy.frames().size();
		AppRun.sleep(300);
		ToyJobsTest.idle(300);
		// After stopping, the last frame must be "2,1,1" and no further frames may follow in the
		// next 300 ms.
		assertEquals("2,1,1", Toy.frames().get(n - 1));
		assertEquals(n, Toy.frames().size());
		// (5,3) is expected to set colour 1 and turn both the home and modes titles green; (5,9)
		// is expected to switch home's primary background.
		Toy.notify((byte) 5, (byte) 3);
		int green = home.getResources().getColor(R.color.green);
		waitFor(() -> ((TextView) home.findViewById(R.id.txt_z)).getCurrentTextColor() == green, 1500);
		assertEquals(1, MyApplication.color);
		assertEquals(green, ((TextView) modes.findViewById(R.id.txt_title)).getCurrentTextColor());
		Toy.notify((byte) 5, (byte) 9);
		View primary = home.findViewById(R.id.primary);
		waitFor(() -> shadowOf(primary.getBackground()).getCreatedFromResId() == R.drawable.primary_back_004, 1500);
	}

	@Test
	public void myMusicMarkFollowsTheSongWhenItEndsAndWhenAnEarlierSongIsRemoved() {
		Activity music = open(open(withSongs(), R.id.txt_start), R.id.txt_my_music);
		ListView device = music.findViewById(R.id.list_zalo_music);
		device.performItemClick(device.getChildAt(0), 0, 0);
		// 243000 ms is just past the 242000 ms (4:02) of the first song, so it has ended and the
		// play mark must move to the next row.
		ToyJobsTest.idle(243000);
		Toy.notify((byte) 5, (byte) 3);
		assertEquals(asList(View.INVISIBLE, View.VISIBLE), asList(mark(device, 0), mark(device, 1)));
		// Deleting the earlier row shifts the playing song up to row 0, and its mark must follow.
		device.getChildAt(0).findViewById(R.id.linear_delete).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, mark(device, 0));
	}

	@Test
	public void myMusicWithNoSongsTakesTheToysColourAndStop() {
		Activity modes = open(ToyJobsTest.connected(2), R.id.txt_start);
		// The list is emptied before My Music opens, so the colour event and the three stops must
		// still work with no songs.
		MyApplication.allMusicList.clear();
		Activity music = open(modes, R.id.txt_my_music);
		Toy.notify((byte) 5, (byte) 3);
		for (int i = 0; i < 3; i++) {
			Toy.notify((byte) 8, (byte) 1);
		}
		int green = music.getResources().getColor(R.color.green);
		assertEquals(green, ((TextView) music.findViewById(R.id.txt_title)).getCurrentTextColor());
	}

	@After
	public void quit() {
		ToyJobsTest.endSession();
	}

	/** Connected home, music mode chosen and both long songs put on the device list earlier. */
	private static Activity withSongs() {
		// Builds two Music rows from MusicLibrary.SONGS columns: name, path, length in ms (stored
		// as seconds) and singer. selectMusics is static, so it is cleared to keep choices from
		// another test out of this one.
		DatabaseUtil.init(AppRun.app());
		ArrayList<Music> songs = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Music music = new Music();
			music.name = MusicLibrary.SONGS[i][0];
			music.path = MusicLibrary.SONGS[i][1];
			music.time = Integer.parseInt(MusicLibrary.SONGS[i][2]) / 1000;
			music.singer = MusicLibrary.SONGS[i][3];
			songs.add(music);
		}
		DatabaseUtil.saveMusics(songs);
		MusicService.selectMusics.clear();
		return ToyJobsTest.connected(2);
	}

	private static int mark(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.img_play).getVisibility();
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one point and one timestamp, so the view sees a tap there.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.idle();
	}
}
