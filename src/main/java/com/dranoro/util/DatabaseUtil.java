/*
 * Wraps one FinalDb database named "leai" that stores scenes, their sections and music. init must
 * be called first, or the public methods return null or do nothing. Scenes are read as SimpleScene
 * rows and converted to Scene with their list position as id, and sections are tied to a scene by
 * its name.
 */
package com.dranoro.util;

import android.content.Context;

import com.dranoro.bean.Music;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.bean.SimpleScene;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

public class DatabaseUtil {

	private static FinalDb db;

	public static void init(Context context) {
		db = FinalDb.create(context, "leai");
	}

	public static ArrayList<Scene> getAllScene() {
		if (db != null) {
			@SuppressWarnings("unchecked")
			ArrayList<SimpleScene> simpleScenes = (ArrayList<SimpleScene>) db
					.findAll(SimpleScene.class);
			// No stored scenes gives null, not an empty list.
			if (simpleScenes != null && simpleScenes.size() > 0) {
				ArrayList<Scene> scenes = new ArrayList<Scene>();
				for (int i = 0; i < simpleScenes.size(); i++) {
					Scene scene = Scene.fromSimpleScene(simpleScenes.get(i), i);
					scenes.add(scene);
				}
				return scenes;
			}
		}
		return null;
	}

	public static void saveScene(Scene scene) {
		if (db != null) {
			// quotes are doubled so the name stays a single SQL literal
			String name = String.valueOf(scene.name).replace("'", "''");
			// Rows with the same scene name are removed first, so saving replaces any earlier
			// scene of that name along with its sections.
			db.deleteByWhere(SimpleScene.class, "name='" + name + "'");
			System.out.println("scene.id=" + scene.id);
			String sceneName = String.valueOf(scene.name).replace("'", "''");
			db.deleteByWhere(Section.class, "sceneName='" + sceneName + "'");
			db.save(scene.getSimpleScene());
		}
	}

	@SuppressWarnings("unused")
	private static void saveSections(ArrayList<Section> sections) {
		for (int i = 0; i < sections.size(); i++) {
			db.save(sections.get(i));
		}
	}
	public static ArrayList<Section> getSections(int sceneId){
		// sceneId must be a valid position in the SimpleScene list, or get throws.
		if (db != null) {
			// Sections are matched on the name of the scene that getAllScene gives this id, ordered by
			// "no".
			String sceneName = String.valueOf(db.findAll(SimpleScene.class).get(sceneId).getName()).replace("'", "''");
			return (ArrayList<Section>) db
					.findAllByWhere(Section.class, "sceneName='" + sceneName
							+ "'", "no");
		}
		return null;
	}

	public static ArrayList<Music> getAllMusic() {
		if (db != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Music> musics = (ArrayList<Music>) db
					.findAll(Music.class);
			return musics;
		}
		return null;
	}

	public static void saveMusics(ArrayList<Music> mList) {
		if (db != null) {
			// The whole music table is replaced by mList, which must not be null.
			db.deleteAll(Music.class);
			for (int i = 0; i < mList.size(); i++) {
				db.save(mList.get(i));
			}
		}
	}

}
