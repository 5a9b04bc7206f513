package com.dranoro.util;

import android.content.Context;

import com.dranoro.R;
import com.dranoro.bean.DefaultScene;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;

import java.util.ArrayList;

import org.litepal.LitePalApplication;

/**
 * The factory scenes (the ones MyApplication stores on first run) and the 8 built-in modes.
 */
public class SceneUtil {
	/**
	 * Display names of the factory scenes, in scene order; empty until init.
	 */
	public static String[] SceneNames = new String[0];
	private static Context context;

	// names as MyApplication stores them: bar, car, beach, jungle
	private static final String[] NAMES = {"酒吧", "车内", "海滩", "丛林"};
	private static final int[] NAME_IDS = {R.string.scene_bar, R.string.scene_car,
			R.string.scene_beach, R.string.scene_jungle};
	private static final int[] DEFAULT_IDS = {R.string.default_scene_1, R.string.default_scene_2,
			R.string.default_scene_3, R.string.default_scene_4, R.string.default_scene_5,
			R.string.default_scene_6, R.string.default_scene_7, R.string.default_scene_8};

	// each section: interval, start, end, intervalTime, allTime (the values MyApplication saves)
	private static final float[][][] SECTIONS = {
			{{0, 1, 1, 0, 400}, {0, 0, 0, 0, 400}, {0, 1, 1, 0, 400}, {0, 0, 0, 0, 200}, {0, 1, 1, 0, 200},
					{0, 0, 0, 0, 200}, {0, 1, 1, 0, 200}, {0, 0, 0, 0, 200}, {0, 1, 1, 0, 200}, {0, 0, 0, 0, 200}},
			{{1, 0, 1, 100, 0}, {0, 0, 0, 0, 400}, {-1, 1, 0, 100, 0}, {1, 0, 1, 100, 0}, {-1, 1, 0, 100, 0},
					{0, 0, 0, 0, 200}, {0, 1, 1, 0, 200}, {0, 0, 0, 0, 200}, {0, 1, 1, 0, 200}, {0, 0, 0, 0, 200}},
			{{1, 0, 1, 150, 0}, {0, 0, 0, 0, 500}, {0, 1, 1, 0, 250}, {0, 0, 0, 0, 500}, {0, 0.5f, 0.5f, 0, 250},
					{0, 0, 0, 0, 500}},
			{{1, 0, 1, 500, 0}, {-1, 1, 0, 500, 0}, {0, 0, 0, 0, 500}}};

	public static void init(Context c) {
		context = c;
		String[] names = new String[NAME_IDS.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = c.getString(NAME_IDS[i]);
		}
		SceneNames = names;
	}

	/**
	 * Every toy model uses the same factory names, so they are only reloaded.
	 */
	public static void setSceneNames(String model) {
		if (context != null) {
			init(context);
		}
	}

	public static ArrayList<Scene> getOriginalScene() {
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		for (int i = 0; i < SECTIONS.length; i++) {
			Scene scene = new Scene();
			scene.setId(i);
			scene.setName(NAMES[i]);
			scene.setOrigin(true);
			scene.setSections(getOriginalSections(i));
			scene.setLength(SECTIONS[i].length);
			scenes.add(scene);
		}
		return scenes;
	}

	public static ArrayList<Section> getOriginalSections(int i) {
		ArrayList<Section> sections = new ArrayList<Section>();
		for (int j = 0; j < SECTIONS[i].length; j++) {
			float[] s = SECTIONS[i][j];
			Section section = new Section();
			section.no = j;
			section.setInterval((int) s[0]);
			section.setStart(s[1]);
			section.setEnd(s[2]);
			section.setIntervalTime((int) s[3]);
			section.setAllTime((long) s[4]);
			sections.add(section);
		}
		return sections;
	}

	/**
	 * The 8 built-in modes, numbers 1 to 8.
	 */
	public static DefaultScene[] getDefaultScenes() {
		Context c = context != null ? context : LitePalApplication.getContext();
		DefaultScene[] scenes = new DefaultScene[DEFAULT_IDS.length];
		for (int i = 0; i < scenes.length; i++) {
			scenes[i] = new DefaultScene();
			scenes[i].number = i + 1;
			scenes[i].name = c.getString(DEFAULT_IDS[i]);
		}
		return scenes;
	}
}
