/*
 * Lets the user draw or edit a scene as ten vertical ProcessView bars whose heights become the
 * intensities of ten sections, then name it in a themed dialog and store it with LitePal. The
 * intent extra "number" selects an entry of MyApplication.sceneArray to edit, and -1 means a new
 * scene. For a new scene the bars first rise one after another, driven by a background thread that
 * posts ticks to a Handler on the main thread. Saving turns each bar into a Section, replaces the
 * scene's stored sections, adds a new scene to the shared array and returns to SceneActivity.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.bean.Scene;
import com.dranoro.bean.Section;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.ProcessView;

import java.util.ArrayList;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class CreateSceneActivity extends Activity {
    private TextView txt_back, txt_save;
    private RequestQueue queue;
    private LinearLayout linear_create;
    private ImageView img_coordinate;
    private EditText edit_name;
    private Dialog createDialog;
    /**
     * color is the colour int picked by setColor and handed to every ProcessView. number is the
     * index into MyApplication.sceneArray, or -1 for a new scene.
     */
    private int color, number;

    /**
     * Fixes the bar count and therefore the section count of every saved scene.
     */
    private final int NUMBER = 10;
    private final int GREEN = -7615296;
    private final int PINK = -31842;
    private final int VIOLET = -2374176;
    private final int BROWN = -3099753;
    private final int BLUE = -10640681;
    private final int DEEP_RED = -4587443;
    private final int DEEP_PURPLE = -10209656;
    /**
     * Top intensity level: bar heights map to levels 0..STRENGTH_COUNT, and the scene's maximum
     * and setting intensities are set to it.
     */
    private final int STRENGTH_COUNT = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
        setContentView(R.layout.activity_create_scene);
        queue = Volley.newRequestQueue(this);
        // -1 is both the default when the extra is absent and the marker for creating a new scene.
        number = getIntent().getIntExtra("number", -1);
        txt_back = (TextView) findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateSceneActivity.this.finish();
            }
        });
        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        img_coordinate = (ImageView) findViewById(R.id.img_coordinate);
        linear_create = (LinearLayout) findViewById(R.id.linear_create);
        // Must run before the posted Runnable, which reads the color field set here.
        setColor();
        // Posting defers this until after layout, when linear_create has real width and height;
        // read directly in onCreate they would still be 0.
        linear_create.post(new Runnable() {
            @Override
            public void run() {
                // The area is split into 44 columns and 9 rows. For example, an 880 by 450 pixel
                // area gives 20 and 50, and integer division drops any remainder.
                int surface_width = linear_create.getWidth() / 44;
                int surface_height = linear_create.getHeight() / 9;
                // The bars are looked up only here, so views holds nulls until this Runnable has
                // run.
                views[0] = (ProcessView) findViewById(R.id.txt_1);
                views[1] = (ProcessView) findViewById(R.id.txt_2);
                views[2] = (ProcessView) findViewById(R.id.txt_3);
                views[3] = (ProcessView) findViewById(R.id.txt_4);
                views[4] = (ProcessView) findViewById(R.id.txt_5);
                views[5] = (ProcessView) findViewById(R.id.txt_6);
                views[6] = (ProcessView) findViewById(R.id.txt_7);
                views[7] = (ProcessView) findViewById(R.id.txt_8);
                views[8] = (ProcessView) findViewById(R.id.txt_9);
                views[9] = (ProcessView) findViewById(R.id.txt_10);
                for (int i = 0; i < views.length; i++) {
                    views[i].init(surface_height, surface_width);
                }
                // When editing, each stored section's start sets the height of the bar with the
                // same index. The loop is bounded by the section count, so it relies on a scene
                // having at most NUMBER sections.
                if (number != -1) {
                    Scene scene = MyApplication.sceneArray.get(number);
                    ArrayList<Section> sections = scene.sections;
                    for (int i = 0; i < sections.size(); i++) {
                        if (i < sections.size()) {
                            views[i].setColor(color);
                            views[i].setPercent(sections.get(i).start);
                        }
                    }
                } else {
                    // A new scene starts with locked bars that the animation raises, and the
                    // Handler unlocks each bar once it reaches full height.
                    for (ProcessView view : views) {
                        view.setColor(color);
                        view.setCanTouchable(false);
                    }
                    new AnimationThread().start();
                }
            }
        });
    }

    private void setColor() {
        switch (MyApplication.color) {
            // 绿色
            case ThemeColor.GREEN:
                txt_back.setBackgroundResource(R.drawable.head_create_g);
                txt_save.setBackgroundResource(R.drawable.primary_foot_g);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_g);
                color = GREEN;
                break;
            // 粉红色
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                txt_back.setBackgroundResource(R.drawable.head_create_p);
                txt_save.setBackgroundResource(R.drawable.primary_foot_p);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_p);
                color = PINK;
                break;
            // 淡紫色
            case ThemeColor.VIOLET:
                txt_back.setBackgroundResource(R.drawable.head_create_v);
                txt_save.setBackgroundResource(R.drawable.primary_foot_v);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_v);
                color = VIOLET;
                break;
            // 咖啡色
            case ThemeColor.BROWN:
                txt_back.setBackgroundResource(R.drawable.head_create_b);
                txt_save.setBackgroundResource(R.drawable.primary_foot_b);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_b);
                color = BROWN;
                break;
            // 蓝色
            case ThemeColor.BLUE:
                txt_back.setBackgroundResource(R.drawable.head_create_blue);
                txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_blue);
                color = BLUE;
                break;
            // 深红色
            case ThemeColor.DEEP_RED:
                txt_back.setBackgroundResource(R.drawable.head_create_dr);
                txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_dr);
                color = DEEP_RED;
                break;
            // 深紫色（默认颜色）
            default:
                txt_back.setBackgroundResource(R.drawable.head_create_purple);
                txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
                img_coordinate.setBackgroundResource(R.drawable.coordinate_purple);
                color = DEEP_PURPLE;
                break;
        }
    }

    /**
     * Builds a fresh dialog on each tap from the layout matching the theme. Each of these layouts
     * must contain edit_name, txt_cancel and txt_ok, plus txt_title when editing.
     */
    private void showDialog() {
        createDialog = new Dialog(this);
        LinearLayout dialog_linear = null;
        switch (MyApplication.color) {
            // 绿色
            case ThemeColor.GREEN:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_g, null);
                break;
            // 粉红色
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_p, null);
                break;
            // 淡紫色
            case ThemeColor.VIOLET:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_v, null);
                break;
            // 咖啡色
            case ThemeColor.BROWN:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_b, null);
                break;
            // 蓝色
            case ThemeColor.BLUE:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_blue, null);
                break;
            // 深红色
            case ThemeColor.DEEP_RED:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_dr, null);
                break;
            // 深紫色
            default:
                dialog_linear = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_create_purple, null);
                break;
        }
        //去掉dialog的标题栏
        createDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置dialog的窗口背景为透明色
        createDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        createDialog.setContentView(dialog_linear);
        //设置dialog的宽度，使得里面的控件占比合适
        //首先需要获取屏幕大小
        Display display = this.getWindowManager().getDefaultDisplay();
        //然后获取dialog的窗口
        Window dialogWindow = createDialog.getWindow();
        //然后得到窗口的布局参数
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The dialog spans the screen width less 20 pixels, for example 1060 on a 1080-pixel
        // screen.
        p.width = display.getWidth() - 20;
        dialogWindow.setAttributes(p);
        createDialog.show();
        edit_name = (EditText) dialog_linear.findViewById(R.id.edit_name);
        // Editing pre-fills the current name and switches the title to edit_scene.
        if (number != -1) {
            edit_name.setText(MyApplication.sceneArray.get(number).name);
            TextView textView = (TextView) dialog_linear.findViewById(R.id.txt_title);
            textView.setText(R.string.edit_scene);
        }
        TextView txt_cancel = (TextView) dialog_linear.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog.dismiss();
            }
        });
        TextView txt_ok = (TextView) dialog_linear.findViewById(R.id.txt_ok);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edit_name.getText().toString();
                // An empty name keeps the dialog open with a no_name toast. A name of only spaces
                // is not empty and is accepted.
                if (name.equals("")) {
                    Toast.makeText(CreateSceneActivity.this, R.string.no_name, Toast.LENGTH_SHORT).show();
                } else {
                    createDialog.dismiss();
                    saveScene(name);
                }
            }
        });
    }

    private void saveScene(String name) {
        // Editing changes the Scene object already held in sceneArray, so the list shows the
        // change without re-adding it.
        Scene scene = number >= 0 ? MyApplication.sceneArray.get(number) : new Scene();
        scene.isOrigin = false;
        scene.name = name;
        // Every save writes NUMBER sections, so length is always 10 and sections.get(0) below
        // always finds an element.
        scene.sections = getSections();
        scene.length = scene.sections.size();
        scene.maxIntensity = STRENGTH_COUNT;
        scene.minIntensity = 1;
        scene.settingIntensity = STRENGTH_COUNT;
        scene.currentSection = scene.sections.get(0);
        scene.type = 1;
        scene.isOrigin = false;
        // Opens or creates LitePal's database so the deletes and saves below have tables to work
        // on.
        Connector.getDatabase();
        // an edited scene replaces its stored sections
        for (Section old : DataSupport.where("scene_id = ?", "" + scene.getId()).find(Section.class)) {
            DataSupport.delete(Section.class, old.id);
        }
        // The scene is saved before its sections so each section can be linked to the saved scene
        // through setScene.
        scene.save();
        for (int i = 0; i < scene.sections.size(); i++) {
            Section section = scene.sections.get(i);
            section.setScene(scene);
            section.save();
        }
        // Only a new scene is appended, because an edited one is already in the array at index
        // number.
        if (number < 0) {
            MyApplication.sceneArray.add(scene);
        }
        DataSupport.findAll(Scene.class);
        Intent intent = new Intent(CreateSceneActivity.this, SceneActivity.class);
        // CLEAR_TOP removes the activities above an existing SceneActivity in the task, this one
        // included, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

    /**
     * Filled by the posted Runnable in onCreate, and every slot is null until then.
     */
    private ProcessView[] views = new ProcessView[NUMBER];

    /**
     * Converts each bar's percentage to a level by multiplying by 9, truncating and capping at
     * STRENGTH_COUNT, then stores level / 8 as both start and end, so each section has one
     * constant intensity. For example, 0.5 becomes 4.5 and level 4, giving start 0.5. A value of
     * 1.0 becomes 9, capped to 8, giving 1.0, and anything below 1/9 gives level 0.
     */
    private ArrayList<Section> getSections() {
        ArrayList<Section> sections = new ArrayList<>();
        for (int i = 0; i < views.length; i++) {
            Section section = new Section();
            section.intervalTime = 0;
            float percent = views[i].getPercent() * 9;
            int insensity = (int) percent;
            if (insensity > STRENGTH_COUNT) {
                insensity = STRENGTH_COUNT;
            }
            section.start = insensity / 8f;
            section.end = section.start;
            section.allTime = 1000;
            section.interval = 0;
            sections.add(section);
        }
        return sections;
    }

    /**
     * Animation state used only by the Handler on the main thread: count is the number of ticks so
     * far, length holds each bar's current height, and distance is the growth per tick.
     */
    private int count = 0;
    private float[] length = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private float distance = 0.05f;

    /**
     * Sends MAX tick messages 100 ms apart, about three seconds in all, and leaves every view
     * change to the Handler. An interrupted sleep is swallowed and the loop goes on without
     * counting that tick.
     */
    private class AnimationThread extends Thread {
        private final int MAX = 30;
        private int i = 0;

        @Override
        public void run() {
            while (i < MAX) {
                try {
                    sleep(100);
                    i++;
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Staggers the bars: on tick n only bars with an index below n grow, so bar 0 starts on the
     * first tick and bar 9 on the tenth. Each growing bar gains 0.05 per tick and stops growing
     * and becomes touchable once it reaches 1. Bar 9 gets 21 ticks (10 through 30), enough to pass
     * 1, so every bar ends up unlocked.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                count++;
                for (int i = 0; i < views.length; i++) {
                    if (length[i] < 1f) {
                        if (i < count) {
                            length[i] = length[i] + distance;
                            views[i].setPercent(length[i]);
                            if (length[i] >= 1) {
                                views[i].setCanTouchable(true);
                            }
                        }
                    }
                }
            }

        }
    };
}
