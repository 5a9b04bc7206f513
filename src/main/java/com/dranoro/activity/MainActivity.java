/*
 * Splash screen that hands the storage and audio permission request to PermissionHelper and reacts
 * through the PermissionInterface callbacks requestPermissionsSuccess and requestPermissionsFail.
 * On success it loads the saved user and theme colour into MyApplication, sets the background,
 * runs the file and database setup, starts ZaloService and MusicService, and fills
 * MyApplication.sceneArray from the database or from SceneUtil defaults. It then starts a thread
 * that sleeps two seconds and posts to the handler, which opens PrimaryActivity and finishes.
 * DatabaseUtil.init runs before the DataSupport query that depends on it.
 */
package com.dranoro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.bean.Scene;
import com.dranoro.service.MusicService;
import com.dranoro.service.ZaloService;
import com.dranoro.util.DatabaseUtil;
import com.dranoro.util.FileUtil;
import com.dranoro.util.PermissionHelper;
import com.dranoro.util.PermissionInterface;
import com.dranoro.util.PermissionUtil;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.SharePreferenceUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.litepal.crud.DataSupport;

/**
 * 刚进入应用时的界面
 * 逻辑：
 * 1、读取用户信息
 * 2、创建数据库设置
 * 3、开启zalo与音乐后台服务
 * 4、加载情景模式
 */

public class MainActivity extends Activity implements PermissionInterface{
    private PermissionHelper permissionHelper;
   // 需要申请的权限列表
    private String[] mPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissionHelper = new PermissionHelper(this, this);
        permissionHelper.requestPermissions();
    }

    /**
     * A Thread object can be started only once, so a second call to thread.start() would throw
     * IllegalThreadStateException.
     */
    private Thread thread = new Thread() {
        @Override
        public void run() {
            try {
                //停2秒再发送消息
                sleep(2000);
                Message message = handle.obtainMessage();
                message.what = 1;
                handle.sendMessage(message);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Built on the main thread, so handleMessage runs there and may start activities. It handles
     * only what=1.
     */
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //跳转到主界面
                    Intent intent = new Intent(MainActivity.this,PrimaryActivity.class);
                    startActivity(intent);
                    MainActivity.this.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Runs a shell cat on the wlan0 address file and returns the first line, trimmed. It returns
     * null when the output is empty or when an IOException occurs.
     */
    String getMac() {
        String macSerial = null;
        String line = "";
        try {
            Process process = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();// 去空格
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }
    /**
     * 请求权限获取结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper gets the result first; only results it does not claim reach the superclass.
        if (permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            //权限请求结果，并已经处理了该回调
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * 设置请求权限自定义请求码
     * @return 请求码
     */
    @Override
    public int getPermissionsRequestCode() {
        // Request code 0 marks this activity's permission request.
        return 0;
    }


    /**
     * 设置请求权限的权限名
     */
    @Override
    public String[] getPermissions() {
        return mPermissions;
    }

    /**
     * 请求权限成功返回
     */
    @Override
    public void requestPermissionsSuccess() {
        //主线程，可以做UI相关的事情
        Toast.makeText(this, "Welcome!", Toast.LENGTH_LONG).show();

        //读取保存的用户信息
        MyApplication.user = SharePreferenceUtil.getUser(this);
        // Loaded before the background switch and before later screens read MyApplication.color.
        MyApplication.color = SharePreferenceUtil.getColor(this);
        LinearLayout linear_back = (LinearLayout) findViewById(R.id.linear_back);
        // Here PINK and LIGHT_PINK have separate backgrounds, while DEEP_PURPLE and any unlisted
        // value both use base_purple.
        switch (MyApplication.color){
            case ThemeColor.GREEN:
                linear_back.setBackgroundResource(R.drawable.base_g);
                break;
            case ThemeColor.PINK:
                linear_back.setBackgroundResource(R.drawable.base_p);
                break;
            case ThemeColor.VIOLET:
                linear_back.setBackgroundResource(R.drawable.base_v);
                break;
            case ThemeColor.BROWN:
                linear_back.setBackgroundResource(R.drawable.base_b);
                break;
            case ThemeColor.LIGHT_PINK:
                linear_back.setBackgroundResource(R.drawable.base_lp);
                break;
            case ThemeColor.BLUE:
                linear_back.setBackgroundResource(R.drawable.base_blue);
                break;
            case ThemeColor.DEEP_RED:
                linear_back.setBackgroundResource(R.drawable.base_dr);
                break;
            case ThemeColor.DEEP_PURPLE:
                linear_back.setBackgroundResource(R.drawable.base_purple);
                break;
            default:
                linear_back.setBackgroundResource(R.drawable.base_purple);
                break;
        }
        //初始化文件存取路径
        FileUtil.init();
        //初始化数据库文件存放路径，并创建数据库
        DatabaseUtil.init(getApplication());
        //启动zalo后台服务
        Intent start = new Intent(MainActivity.this, ZaloService.class);
        // Both services are started rather than bound, so they keep running after this activity
        // finishes.
        startService(start);
        Intent startMusic = new Intent(MainActivity.this, MusicService.class);
        startService(startMusic);
        //获取保存到数据库中的情景模式
        ArrayList<Scene> savedScenes = (ArrayList<Scene>) DataSupport.findAll(Scene.class);
        //为空则加载默认场景，否则加载用户自设场景
        if (savedScenes == null || savedScenes.size() == 0) {
            // An empty or null result from the scene table falls back to the built-in scenes.
            MyApplication.sceneArray = SceneUtil.getOriginalScene();
        } else {
            MyApplication.sceneArray = savedScenes;
        }
        // The two-second delay starts only after setup, so PrimaryActivity opens with user, colour
        // and scenes already in MyApplication.
        thread.start();
        getMac();

    }

    /**
     * 请求权限失败返回
     */
    @Override
    public void requestPermissionsFail() {
        // Replaces mPermissions with only the denied permissions, then adds one line for storage
        // write and one for audio. READ_EXTERNAL_STORAGE adds no line of its own, so if only that
        // permission is denied, the dialog lists no items.
        StringBuilder permissionNames = new StringBuilder();
        // 获取拒绝的权限列表
        mPermissions = PermissionUtil.getDeniedPermissions(this, mPermissions);
        for (String permission : mPermissions) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionNames.append("获取存储设备的读写权限\n");
            }else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                permissionNames.append("获取音频权限\n");
            }
        }
        PermissionUtil.PermissionDialog(this, "程序运行需要如下权限：\n" + permissionNames.toString() + "请在应用权限管理进行设置！");
    }

    /**
     * Empty override, so the back key does nothing on the splash screen.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }
}
