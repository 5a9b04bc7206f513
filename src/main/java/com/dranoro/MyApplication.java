/*
 * Keeps app-wide state in public static fields that other classes read and write directly, such as
 * the connected device name and the theme color used by ThemeColor. On process start it seeds four
 * built-in scenes into the LitePal database when the Scene table is empty, then calls
 * Connector.getDatabase and installs the crash handler. Each seeding method saves a Scene first
 * and then a run of Section rows, each linked to that saved scene through setScene and saved in
 * the order written. SceneAsync runs the same seeding on a background thread.
 */
package com.dranoro;

import android.os.AsyncTask;

import com.dranoro.bean.BluetoothDeviceData;
import com.dranoro.bean.DefaultScene;
import com.dranoro.bean.Music;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.bean.User;
import com.dranoro.util.CrashHandler;

import java.util.ArrayList;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class MyApplication extends LitePalApplication {
    public static ArrayList<BluetoothDeviceData> bluetoothList = new ArrayList<>();//连接的蓝牙设备列表
    public static ArrayList<Scene> sceneArray = new ArrayList<>();
    public static int mode = 1;
    public static int sceneNo = 0;//设置默认场景显示
    public static boolean isZALOPlayMusic = false;//玩具是否正在播放音乐
    public static boolean isConnected = false;
    public static User user;
    public static Music lastMusic = null;
    /**
     * Starts null, unlike bluetoothList and sceneArray, so it must be assigned before any list
     * method is called on it; user, lastMusic and defaultScenes likewise start null.
     */
    public static ArrayList<Music> allMusicList;//全部音乐与非音乐歌曲
    /**
     * ThemeColor.getColor and getColorD call equals on this without a null check, so it has to
     * hold the connected device's name before either runs.
     */
    public static String bleName = null;//当前连接蓝牙设备名称，如:ZALO-King
    public static String userAddress = "";
    /**
     * Holds one of the ThemeColor constants; the default 0 matches ThemeColor.DEFAULT, and
     * getColor and getColorD overwrite it and return true only when the new theme differs.
     */
    public static int color;
    public static DefaultScene[] defaultScenes;

    @Override
    public void onCreate() {
        // The base class setup runs before any LitePal call below.
        super.onCreate();
        //保存默认场景
        saveScens();
        // 创建数据库
        Connector.getDatabase();
        //自定义Crash异常监听
        CrashHandler.getInstance().init(getApplicationContext(), this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Ends the whole process right after the base cleanup, so no thread or static state
        // outlives this callback.
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //默认场景保存
    private void saveScens() {
        // Seeding depends only on the row count: any existing Scene, built-in or not, skips all
        // four inserts, and an empty table at any startup gets all four again.
        if (DataSupport.findAll(Scene.class).size() == 0) {
            //酒吧模式保存
            saveJiuBa();
            //车内
            saveCar();
            //海滩模式保存
            saveHaiTan();
            //丛林保存
            saveCongLin();
        }
    }

    //默认酒吧模式
    private void saveJiuBa() {
        // The scene is saved before any Section so that setScene links each section to a row that
        // already exists; all four defaults use origin true, type 0 and version 0.
        Scene scene = new Scene();
        scene.setName("酒吧");
        scene.setType(0);
        scene.setVersion(0);
        scene.setOrigin(true);
        scene.save();
        // Ten hold steps follow, each with interval 0, intervalTime 0 and equal start and end,
        // alternating level 1.0 and 0.0: three with allTime 400, then seven with 200, an allTime
        // sum of 2600.
        Section section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(400);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(400);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(400);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
    }

    //默认车内模式
    private void saveCar() {
        // Sequence: up, hold 0.0 for 400, down, up, down, then five holds of 200 alternating 0.0
        // and 1.0, ten sections in all.
        Scene scene = new Scene();
        scene.setName("车内");
        scene.setType(0);
        scene.setVersion(0);
        scene.setOrigin(true);
        scene.save();
        // Here interval is the sign of the change from start to end: 1 ramps 0.0 to 1.0, -1 ramps
        // 1.0 to 0.0, and 0 holds with start equal to end, a rule every default scene keeps. Ramp
        // steps set an intervalTime and leave allTime unset, while hold steps set intervalTime 0
        // and an allTime.
        Section section = new Section();
        section.setInterval(1);
        section.setStart(0.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(100);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(400);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(-1);
        section.setStart(1.0f);
        section.setEnd(0);
        section.setIntervalTime(100);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(1);
        section.setStart(0.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(100);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(-1);
        section.setStart(1.0f);
        section.setEnd(0);
        section.setIntervalTime(100);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0.0f);
        section.setIntervalTime(0);
        section.setAllTime(200);
        section.setScene(scene);
        section.save();
    }

    //默认海滩模式
    private void saveHaiTan() {
        Scene scene = new Scene();
        scene.setName("海滩");
        scene.setType(0);
        scene.setVersion(0);
        scene.setOrigin(true);
        scene.save();
        // One ramp up with intervalTime 150, then five holds: 0.0 for 500, 1.0 for 250, 0.0 for
        // 500, 0.5 for 250, 0.0 for 500; the 0.5 step is the only default level between 0 and 1.
        Section section = new Section();
        section.setInterval(1);
        section.setStart(0.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(150);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(500);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(1.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(0);
        section.setAllTime(250);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(500);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.5f);
        section.setEnd(0.5f);
        section.setIntervalTime(0);
        section.setAllTime(250);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(500);
        section.setScene(scene);
        section.save();
    }

    //默认丛林模式
    private void saveCongLin() {
        Scene scene = new Scene();
        scene.setName("丛林");
        scene.setType(0);
        scene.setVersion(0);
        scene.setOrigin(true);
        scene.save();
        // Shortest default: a 0.0 to 1.0 ramp and a 1.0 to 0.0 ramp, each with intervalTime 500,
        // then a hold at 0.0 for allTime 500.
        Section section = new Section();
        section.setInterval(1);
        section.setStart(0.0f);
        section.setEnd(1.0f);
        section.setIntervalTime(500);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(-1);
        section.setStart(1.0f);
        section.setEnd(0);
        section.setIntervalTime(500);
        section.setScene(scene);
        section.save();
        section = new Section();
        section.setInterval(0);
        section.setStart(0.0f);
        section.setEnd(0);
        section.setIntervalTime(0);
        section.setAllTime(500);
        section.setScene(scene);
        section.save();
    }

    /**
     * Inner, non-static task, so it keeps a reference to this application; it repeats the
     * empty-table check and the seeding off the main thread.
     */
    class SceneAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            saveScens();
            // A Void result carries no value, so null is the only possible return.
            return null;
        }
    }
}
