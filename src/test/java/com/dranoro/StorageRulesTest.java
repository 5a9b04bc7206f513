/*
 * Checks LitePal round trips for scenes, their sections and session rows: ids, updates on a second
 * save, queries by column and deletion. It also checks that saving a song list through
 * DatabaseUtil replaces the stored list.
 */
package com.dranoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranoro.bean.LoveBean;
import com.dranoro.bean.Music;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.util.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The storage rules scenes, sessions and the song list rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

	@Test
	public void scenesSectionsAndSessionsRoundTrip() {
		// The factory scenes are already stored, so the counts below are taken relative to them.
		int factory = DataSupport.findAll(Scene.class).size();
		Scene scene = new Scene();
		scene.setName("Mine");
		scene.save();
		// Saving assigns the new row a positive id, which the section then points to.
		assertTrue(scene.getId() > 0);
		Section section = new Section();
		section.setScene(scene);
		section.setStart(0.5f);
		section.setAllTime(400);
		section.save();
		List<Section> found = DataSupport.where("scene_id = ?", "" + scene.getId()).find(Section.class);
		assertEquals(1, found.size());
		assertEquals(0.5f, found.get(0).start, 0f);
		assertEquals(400, found.get(0).allTime);

		scene.setName("Renamed");
		// A second save of the same object updates its row, so the count grows by one only, and
		// the renamed scene is last.
		scene.save();
		List<Scene> scenes = DataSupport.findAll(Scene.class);
		assertEquals(factory + 1, scenes.size());
		assertEquals("Renamed", scenes.get(factory).getName());

		for (long time : new long[] { 1000L, 5000L }) {
			LoveBean love = new LoveBean();
			love.setTime(time);
			love.save();
		}
		// Only the 5000 row lies above 2000.
		List<LoveBean> later = DataSupport.where("time > ?", "2000").find(LoveBean.class);
		assertEquals(1, later.size());
		assertEquals(5000L, later.get(0).getTime());

		// Deleting by id brings the count back to the factory count.
		DataSupport.delete(Scene.class, scene.getId());
		assertEquals(factory, DataSupport.findAll(Scene.class).size());
	}

	@Test
	public void savedSongListReplacesTheOldOne() {
		DatabaseUtil.init(AppRun.app());
		ArrayList<Music> songs = new ArrayList<>();
		for (String name : new String[] { "One", "Two" }) {
			Music music = new Music();
			music.name = name;
			music.time = 200;
			songs.add(music);
		}
		DatabaseUtil.saveMusics(songs);
		songs.remove(0);
		// The second save drops "One", because the stored list is replaced and not added to.
		DatabaseUtil.saveMusics(songs);
		List<Music> stored = DatabaseUtil.getAllMusic();
		assertEquals(1, stored.size());
		assertEquals("Two", stored.get(0).name);
		assertEquals(200, stored.get(0).time);
	}
}
