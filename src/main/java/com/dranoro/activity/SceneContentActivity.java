/*
 * Displays the stored scenes as pages of a ViewPager, one TextView per entry of
 * MyApplication.sceneArray, and keeps the device running whichever scene is on screen by
 * broadcasting its index. onCreate builds the pages and registers the receiver, then calls
 * beginScene, which each page selection calls again. beginScene sets the panels, the ring speed
 * and the start flag, and sends the start_mode action 200 ms later. The stop button, the device
 * stop broadcast, editing and deleting send or react to end and start broadcasts, and they share
 * number, start and the single CircleRunnable chain on the main-thread handler.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.adapter.ViewPagerAdapter;
import com.dranoro.bean.Scene;
import com.dranoro.util.ClickUtil;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SceneUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.VerticalSeekBar;

import java.util.ArrayList;

/**
 * Shows one scene per ViewPager page, starts it on the device by broadcast, and cycles a six-frame
 * ring animation whose speed follows the scene intensity. start is true while the scene runs;
 * pausing, resuming and the device stop broadcast flip it, and a page change sets it again.
 */
public class SceneContentActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Each page is one TextView from textViewArrayList, and its position equals the scene's index
     * in MyApplication.sceneArray.
     */
    private ViewPager viewPager;

    private LinearLayout linear_content;
    private LinearLayout linear_head;
    private LinearLayout linear_back;
    private TextView txt_stop;
    private RelativeLayout relative_adjust;
    private RelativeLayout relative_edit;
    private VerticalSeekBar vertical;
    /**
     * Recreated on each tap of the delete button; the field lets both button listeners of the
     * dialog dismiss it.
     */
    private Dialog dialog;

    /**
     * Scene of the current page, set by beginScene; onProgressChanged reads its bounds and writes
     * its intensity, so it must be set before the seek bar moves.
     */
    private Scene scene;
    /**
     * Six ring frames that CircleRunnable shows in order, wrapping from the last back to the
     * first.
     */
    private int[] resource = {R.drawable.circle1, R.drawable.circle2, R.drawable.circle3, R.drawable.circle4, R.drawable.circle5, R.drawable.circle6};
    private final int circleTimeInterval = 40; // 间隔40毫秒
    private final int initCircleTimeInterval = 200; // 最初间隔设为200毫秒
    /**
     * Delay in milliseconds between ring frames; CircleRunnable reads it on every repost, so
     * beginScene and onProgressChanged change the speed of a running chain without restarting it.
     */
    private int circleTime = initCircleTimeInterval;
    /**
     * Page views in sceneArray order, kept so onActivityResult can retitle the page at index
     * number.
     */
    private ArrayList<TextView> textViewArrayList = new ArrayList<>();
    /**
     * Count of intensity steps of the current preset scene; on a user scene page it keeps the
     * value of the last preset page shown.
     */
    private int all;
    /**
     * Intensity last applied from the seek bar; onProgressChanged compares each new position
     * against it, so positions within the same step do nothing.
     */
    private int intensity;
    private int number = 0; // 从Scene页面传递过来的场景序号
    /**
     * Index into resource of the next frame; it is not reset between scenes, so a new scene
     * continues the ring where the old one left off.
     */
    private int bgNo = 0; // 背景圈编号
    /**
     * Created with the activity on the main thread, so ring frames and the delayed start broadcast
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * True while the scene should be running; beginScene sets it, the stop button toggles it and
     * the device stop broadcast clears it.
     */
    private boolean start = true;
    /**
     * Current frame chain; null until the first beginScene, and replaced only after the previous
     * instance has been removed from the handler.
     */
    private CircleRunnable circleRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.switchLanguage(SceneContentActivity.this, SharePreferenceUtil.getLanguage(SceneContentActivity.this));
        setContentView(R.layout.activity_scene_content);

        // Without the extra the first scene, index 0, is shown.
        number = getIntent().getIntExtra("number", 0);

        // 圈圈
        linear_content = findViewById(R.id.linear_content);
        // 设置圈圈大小
        DisplayMetrics screenData = ScreenUtil.getScreenData(SceneContentActivity.this);
        ViewGroup.LayoutParams layoutParams = linear_content.getLayoutParams();
        // The ring is a square sized from the screen height, e.g. a 1920 px tall screen gives 1920
        // / 2.4 = 800 px per side; the params object is changed in place before the view is first
        // laid out.
        layoutParams.width = (int) (screenData.heightPixels / 2.4f);
        layoutParams.height = layoutParams.width;

        viewPager = findViewById(R.id.viewPager);
        initViewPager(viewPager);

        // 回到场景页面
        findViewById(R.id.txt_back).setOnClickListener(this);
        // 停止/继续
        txt_stop = findViewById(R.id.txt_stop);
        txt_stop.setOnClickListener(this);
        // Must follow setOnClickListener, which makes the view clickable again; the delayed start
        // broadcast in beginScene re-enables it.
        txt_stop.setClickable(false); // 开启场景后再允许点击暂停/继续
        // 调节、编辑
        relative_adjust = findViewById(R.id.relative_adjust);
        relative_edit = findViewById(R.id.relative_edit);
        // 删除
        findViewById(R.id.txt_delete).setOnClickListener(this);
        // 编辑
        findViewById(R.id.txt_edit).setOnClickListener(this);
        // 强度调节
        vertical = findViewById(R.id.vertical);
        vertical.setOnSeekBarChangeListener(this);
        // viewPager切换
        findViewById(R.id.img_left).setOnClickListener(this);
        findViewById(R.id.img_right).setOnClickListener(this);

        linear_head = findViewById(R.id.linear_head);
        linear_back = findViewById(R.id.linear_back);
        setColor();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.dranoro.change_color");
        mFilter.addAction("com.dranoro.stop_by_equipment");
        // Paired with unregisterReceiver in onDestroy; it hears theme changes and stops reported
        // by the device.
        registerReceiver(mReceiver, mFilter);

        // Relies on every view field above being found, since it writes txt_stop, vertical and
        // both panels.
        beginScene();
    }

    // 初始化viewPager
    private void initViewPager(ViewPager viewPager) {
        LanguageUtil.switchLanguage(SceneContentActivity.this, SharePreferenceUtil.getLanguage(SceneContentActivity.this));
        // The first SceneUtil.SceneNames.length pages take their title from that fixed list, later
        // pages from the scene's own name.
        for (int i = 0; i < MyApplication.sceneArray.size(); i++) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.item_viewpager, null);
            if (i < SceneUtil.SceneNames.length) {
                // 出厂时预设场景
                textView.setText(SceneUtil.SceneNames[i]);
            } else {
                // 用户新增场景
                textView.setText(MyApplication.sceneArray.get(i).name);
            }
            textViewArrayList.add(textView);
        }
        viewPager.setAdapter(new ViewPagerAdapter(textViewArrayList));
        // Called before the listener is attached, so this first jump fires no onPageSelected and
        // the scene is started once, by the beginScene call at the end of onCreate.
        viewPager.setCurrentItem(number);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and the arrow buttons both land here; the arrows have already set number,
                // so this assignment matters for swipes.
                number = position;
                // A newly selected scene starts at once even if the previous one was paused,
                // because beginScene sets start back to true.
                beginScene();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // 设置主题
    private void setColor() {
        // Unknown colour values fall to the purple default; LIGHT_PINK reuses the pink header with
        // its own base.
        switch (MyApplication.color) {
            case ThemeColor.GREEN:
                linear_head.setBackgroundResource(R.drawable.head_g);
                linear_back.setBackgroundResource(R.drawable.base_g);
                break;
            case ThemeColor.PINK:
                linear_head.setBackgroundResource(R.drawable.head_p);
                linear_back.setBackgroundResource(R.drawable.base_p);
                break;
            case ThemeColor.VIOLET:
                linear_head.setBackgroundResource(R.drawable.head_v);
                linear_back.setBackgroundResource(R.drawable.base_v);
                break;
            case ThemeColor.BROWN:
                linear_head.setBackgroundResource(R.drawable.head_b);
                linear_back.setBackgroundResource(R.drawable.base_b);
                break;
            case ThemeColor.LIGHT_PINK:
                linear_head.setBackgroundResource(R.drawable.head_p);
                linear_back.setBackgroundResource(R.drawable.base_lp);
                break;

            case ThemeColor.BLUE:
                linear_head.setBackgroundResource(R.drawable.head_blue);
                linear_back.setBackgroundResource(R.drawable.base_blue);
                break;
            case ThemeColor.DEEP_RED:
                linear_head.setBackgroundResource(R.drawable.head_dr);
                linear_back.setBackgroundResource(R.drawable.base_dr);
                break;
            default:
                linear_head.setBackgroundResource(R.drawable.head_purple);
                linear_back.setBackgroundResource(R.drawable.base_purple);
                break;
        }
    }

    // 监听主题变化与设备停止
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranoro.change_color".equals(action)) {
                // The theme is reapplied only when the sender sets needAnimation to true; a
                // broadcast without the extra leaves the colours unchanged.
                boolean needAnimation = intent.getBooleanExtra("needAnimation", false);
                if (needAnimation) {
                    setColor();
                }
            } else if ("com.dranoro.stop_by_equipment".equals(action)) {
                // Acts only while running, so a repeated stop broadcast shows no second toast. It
                // sends no "com.dranoro.end" itself.
                if (start) {
                    start = false; // 处于暂停状态
                    txt_stop.setText(R.string.continue0);
                    Toast.makeText(SceneContentActivity.this, R.string.closing, Toast.LENGTH_SHORT).show();
                    // 关闭动画
                    handler.removeCallbacks(circleRunnable);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_back:
                // 回到场景页面
                Intent intent_back = new Intent(SceneContentActivity.this, SceneActivity.class);
                intent_back.putExtra("number", number);
                setResult(1, intent_back);
                finish();
                break;

            case R.id.img_left:
                // 切换场景
                if (number > 0) {
                    number--;
                    viewPager.setCurrentItem(number);
                }
                break;

            case R.id.img_right:
                // 切换场景
                if (number < MyApplication.sceneArray.size() - 1) {
                    number++;
                    viewPager.setCurrentItem(number);
                }
                break;

            case R.id.txt_stop:
                // The toggle runs only when ClickUtil.canClick(800) returns true; otherwise the
                // tap is ignored and start stays as it was.
                if (ClickUtil.canClick(800)) {
                    start = !start;
                    if (start) {
                        // 开启
                        Intent intent_start = new Intent();
                        intent_start.setAction("com.dranoro.start_mode");
                        intent_start.putExtra("modeNumber", number);
                        sendBroadcast(intent_start);
                        txt_stop.setText(R.string.pause);
                        Toast.makeText(SceneContentActivity.this, R.string.opening, Toast.LENGTH_SHORT).show();

                        // 改变圈圈颜色
                        circleRunnable = new CircleRunnable();
                        handler.postDelayed(circleRunnable, 200);
                    } else {
                        // 停止
                        Intent intent_end = new Intent();
                        intent_end.setAction("com.dranoro.end");
                        sendBroadcast(intent_end);
                        txt_stop.setText(R.string.continue0);
                        Toast.makeText(SceneContentActivity.this, R.string.closing, Toast.LENGTH_SHORT).show();

                        // 关闭动画
                        handler.removeCallbacks(circleRunnable);
                    }
                }
                break;

            case R.id.txt_delete:
                // A new dialog per tap, styled from the theme; here DEEP_PURPLE has its own
                // layout, while LIGHT_PINK shares the pink one.
                dialog = new Dialog(SceneContentActivity.this);
                LinearLayout linearLayout = null;
                switch (MyApplication.color) {
                    case ThemeColor.GREEN:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_g, null);
                        break;
                    case ThemeColor.PINK:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_p, null);
                        break;
                    case ThemeColor.VIOLET:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_v, null);
                        break;
                    case ThemeColor.BROWN:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_b, null);
                        break;
                    case ThemeColor.LIGHT_PINK:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_p, null);
                        break;
                    case ThemeColor.DEEP_PURPLE:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_purple, null);
                        break;
                    case ThemeColor.BLUE:

                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_blue, null);
                        break;
                    case ThemeColor.DEEP_RED:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete_dr, null);
                        break;
                    default:
                        linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_delete, null);
                        break;
                }

                // requestWindowFeature has to come before setContentView; the transparent window
                // background lets the inflated layout's own background show.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setContentView(linearLayout);
                dialog.show();
                // Cancel only dismisses the dialog; nothing is broadcast and the scene keeps
                // running.
                linearLayout.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 取消
                        dialog.dismiss();
                    }
                });
                linearLayout.findViewById(R.id.txt_delete).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 删除场景
                        dialog.dismiss();
                        // Delete is broadcast with the index first; "com.dranoro.end" follows only
                        // when the scene was running, and then the activity returns to the scene
                        // list.
                        Intent intent_delete_scene = new Intent("com.dranoro.delete_scene");
                        intent_delete_scene.putExtra("number", number);
                        sendBroadcast(intent_delete_scene);

                        if (start) {
                            // 停止之前的场景
                            Intent intent_end = new Intent();
                            intent_end.setAction("com.dranoro.end");
                            sendBroadcast(intent_end);
                        }

                        // 回到场景页面
                        Intent intent_back = new Intent(SceneContentActivity.this, SceneActivity.class);
                        intent_back.putExtra("number", number);
                        setResult(1, intent_back);
                        finish();
                    }
                });
                break;

            case R.id.txt_edit:
                // 停止之前的场景
                Intent intent_end = new Intent();
                intent_end.setAction("com.dranoro.end");
                sendBroadcast(intent_end);
                // 进入编辑界面
                Intent intent_create_scene = new Intent(SceneContentActivity.this, CreateSceneActivity.class);
                intent_create_scene.putExtra("number", number);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(intent_create_scene, 1);
                break;

            default:
                break;
        }
    }

    private class CircleRunnable implements Runnable {

        @Override
        public void run() {
            // 改变圈圈颜色
            linear_content.setBackgroundResource(resource[bgNo]);
            bgNo++;
            if (bgNo == resource.length) {
                bgNo = 0;
            }
            // The chain runs until removeCallbacks is given this instance; every restart path
            // removes the old instance before making a new one, so at most one chain posts frames.
            handler.postDelayed(this, circleTime);
        }
    }

    // 页面模式发送
    private void beginScene() {
        // Set to the pause label because the scene is about to run, even if it was paused before
        // the page change.
        txt_stop.setText(R.string.pause);
        // Set before setProgress below, which can call onProgressChanged, and that reads scene,
        // all and intensity.
        scene = MyApplication.sceneArray.get(number);
        // Preset scenes get the slider and a speed from settingIntensity, e.g. 1 gives 200 + 3 *
        // 40 = 320 ms per frame and 6 gives 200 - 2 * 40 = 120 ms; user scenes get the edit panel
        // instead.
        if (MyApplication.sceneArray.get(number).isOrigin) {
            // 出厂预设场景
            intensity = scene.settingIntensity; // 显示当前设定的强度
            // all is the number of intensity steps. With min 1 and max 9, all = 9 and intensity 5
            // gives progress (5 - 1 + 1) * 100 / 9 - 1 = 54; with all = 8 intensity 4 gives 49.
            all = scene.maxIntensity - scene.minIntensity + 1;
            // onProgressChanged maps 54 back to 54 * 9 / 100 + 1 = 5 and 49 to 49 * 8 / 100 + 1 = 4,
            // so this call does not change the scene's intensity.
            vertical.setProgress(((intensity - scene.minIntensity) + 1) * 100 / all - 1); // 设置进度条
            relative_edit.setVisibility(View.GONE);
            relative_adjust.setVisibility(View.VISIBLE);
            // 设置速度
            circleTime = initCircleTimeInterval + (4 - scene.settingIntensity) * circleTimeInterval;
        } else {
            // 用户编辑场景
            relative_edit.setVisibility(View.VISIBLE);
            relative_adjust.setVisibility(View.GONE);
            // Fixed speed, the same as settingIntensity 4 gives in the preset formula: 200 + 0 *
            // 40 = 200 ms.
            circleTime = initCircleTimeInterval;
        }

        // The first call, and the first after a pause or device stop, creates the animation; later
        // page changes keep the running chain and only change circleTime. The new scene is running.
        if (circleRunnable == null || !start) {
            // 改变圈圈颜色
            circleRunnable = new CircleRunnable();
            handler.postDelayed(circleRunnable, circleTime);
        }
        start = true;

        // The runnable reads number when it runs, so after quick page changes each pending
        // broadcast sends the index of the page current at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("com.dranoro.start_mode");
                intent.putExtra("modeNumber", number);
                sendBroadcast(intent);
                // The stop button is unlocked only once the first start broadcast has gone out.
                txt_stop.setClickable(true); // 开启场景后再允许点击暂停/继续
            }
        }, 200);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of the mapping in beginScene: with min 1 and all 9, progress 54 gives 5, and
        // progress 100 gives 10, which the clamp lowers to 9.
        int intensity_now = progress * all / 100 + scene.minIntensity;

        if (intensity_now < scene.minIntensity) {
            // 强度不小于最小强度
            intensity_now = scene.minIntensity;
        } else if (intensity_now > scene.maxIntensity) {
            // 强度不大于最大强度
            intensity_now = scene.maxIntensity;
        }
        if (intensity_now != intensity) {
            // 强度发生变化
            // 设置速度
            circleTime += (intensity - intensity_now) * circleTimeInterval;
            intensity = intensity_now;
            // Only the Scene object is updated here; no broadcast is sent from this method.
            scene.changeIntensity(intensity);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any resultCode from the editor: the page title is reloaded from sceneArray and
        // "com.dranoro.edit_scene" is sent each time.
        if (requestCode == 1) {
            // 编辑场景结束
            textViewArrayList.get(number).setText(MyApplication.sceneArray.get(number).name);
            Intent intent_edit_scene = new Intent();
            intent_edit_scene.setAction("com.dranoro.edit_scene");
            intent_edit_scene.putExtra("modeNumber", number);
            sendBroadcast(intent_edit_scene);

            // start is still true if the scene was running before editing, because the edit button
            // sent end without clearing it.
            if (start) {
                // 启用新场景
                Intent intent_start = new Intent();
                intent_start.setAction("com.dranoro.start_mode");
                intent_start.putExtra("modeNumber", number);
                sendBroadcast(intent_start);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back button, returning result 1 with number; every key, back
        // included, is then passed to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 回到场景页面
                Intent intent_back = new Intent(SceneContentActivity.this, SceneActivity.class);
                intent_back.putExtra("number", number);
                setResult(1, intent_back);
                finish();
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 关闭动画
        if (circleRunnable != null) {
            // Stops the ring chain so it posts no frames after destruction.
            handler.removeCallbacks(circleRunnable);
        }
        // A start broadcast still pending from beginScene is dropped too.
        handler.removeCallbacksAndMessages(null);

        // 注销广播接收器
        unregisterReceiver(mReceiver);
    }

}
