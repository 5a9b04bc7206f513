/*
 * Profile editing screen. It fills nickname, age and email from MyApplication.user, checks them on
 * save, then stores a new User through SharePreferenceUtil and copies the same three values onto
 * MyApplication.user. Colours come from MyApplication.color through setColor, which runs at
 * creation and again whenever a com.dranoro.change_color broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.bean.User;
import com.dranoro.util.SharePreferenceUtil;

/**
 * 个人信息Activity：
 * 填写昵称、年龄、邮箱
 * 昵称、年龄必填
 */

public class MaterialActivity extends Activity implements View.OnClickListener {
    //昵称填写框
    private EditText edit_nickname;
    //年龄填写框
    private EditText edit_age;
    //邮箱填写框
    private EditText edit_email;
    /**
     * Set only by the save branch of onClick and read by modifyInfo, so modifyInfo must run after
     * validation has filled them.
     */
    private String nickname, age;
    //网络请求对象
    private RequestQueue queue;
    private TextView txt_title;
    private TextView txt_1, txt_2;
    private ImageView img_setting;
    //保存按钮
    private TextView txt_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);

        //请求队列
        queue = Volley.newRequestQueue(this);

        //标题栏文字
        txt_title = (TextView) findViewById(R.id.txt_title);
        // txt_1 and txt_2 only receive the theme text colour in setColor.
        txt_1 = (TextView) findViewById(R.id.txt_1);
        txt_2 = (TextView) findViewById(R.id.txt_2);
        txt_title.setText(R.string.modify_name);

        //隐藏蓝牙图标
        ImageView img_ble = (ImageView) findViewById(R.id.img_ble);
        // INVISIBLE hides the icon but keeps its layout space.
        img_ble.setVisibility(View.INVISIBLE);

        // The back icon, whose image setColor swaps with the theme.
        img_setting = (ImageView) findViewById(R.id.img_setting);
        //左标题栏
        RelativeLayout relative_title_1eft = (RelativeLayout) findViewById(R.id.relative_title_1eft);
        //设置监听
        relative_title_1eft.setOnClickListener(this);

        //保存按钮
        txt_save = (TextView) findViewById(R.id.txt_save);
        //设置监听
        txt_save.setOnClickListener(this);

        //昵称填写框
        edit_nickname = (EditText) findViewById(R.id.edit_nickname);
        //年龄填写框
        edit_age = (EditText) findViewById(R.id.edit_age);
        //邮箱填写框
        edit_email = (EditText) findViewById(R.id.edit_email);

        //判断名字是否为null
        if (MyApplication.user.name == null) {
            // Writes the empty name back into MyApplication.user, so later readers get an empty
            // string instead of null.
            MyApplication.user.name = "";
        }
        //填写上已有名字
        edit_nickname.setText(MyApplication.user.name);

        //填写上已有年龄
        edit_age.setText(String.valueOf(MyApplication.user.age));


        //判断邮箱是否为null
        if (MyApplication.user.Email != null) {
            edit_email.setText(MyApplication.user.Email);
        }
        // Needs img_setting, txt_title, txt_1, txt_2 and txt_save assigned above; called earlier,
        // setColor would throw a NullPointerException.
        setColor();

        //广播过滤类
        IntentFilter filter = new IntentFilter();
        //改变颜色
        filter.addAction("com.dranoro.change_color");
        // Must be balanced by unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);
    }

    //根据选择设置风格
    private void setColor() {
        // PINK and LIGHT_PINK share the pink resources; DEEP_PURPLE and any unlisted value use
        // purple.
        switch (MyApplication.color) {
            case ThemeColor.GREEN:
                img_setting.setImageResource(R.drawable.back_g);
                txt_title.setTextColor(getResources().getColor(R.color.green));
                txt_1.setTextColor(getResources().getColor(R.color.green));
                txt_2.setTextColor(getResources().getColor(R.color.green));
                txt_save.setBackgroundResource(R.drawable.primary_foot_g);
                break;
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                img_setting.setImageResource(R.drawable.back_p);
                txt_title.setTextColor(getResources().getColor(R.color.pink));
                txt_1.setTextColor(getResources().getColor(R.color.pink));
                txt_2.setTextColor(getResources().getColor(R.color.pink));
                txt_save.setBackgroundResource(R.drawable.primary_foot_p);
                break;
            case ThemeColor.VIOLET:
                img_setting.setImageResource(R.drawable.back_v);
                txt_title.setTextColor(getResources().getColor(R.color.violet));
                txt_1.setTextColor(getResources().getColor(R.color.violet));
                txt_2.setTextColor(getResources().getColor(R.color.violet));
                txt_save.setBackgroundResource(R.drawable.primary_foot_v);
                break;
            case ThemeColor.BROWN:
                img_setting.setImageResource(R.drawable.back_b);
                txt_title.setTextColor(getResources().getColor(R.color.brown));
                txt_1.setTextColor(getResources().getColor(R.color.brown));
                txt_2.setTextColor(getResources().getColor(R.color.brown));
                txt_save.setBackgroundResource(R.drawable.primary_foot_b);
                break;
            case ThemeColor.BLUE:
                img_setting.setImageResource(R.drawable.back_blue);
                txt_title.setTextColor(getResources().getColor(R.color.blue));
                txt_1.setTextColor(getResources().getColor(R.color.blue));
                txt_2.setTextColor(getResources().getColor(R.color.blue));
                txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
                break;
            case ThemeColor.DEEP_RED:
                img_setting.setImageResource(R.drawable.back_dr);
                txt_title.setTextColor(getResources().getColor(R.color.deep_red));
                txt_1.setTextColor(getResources().getColor(R.color.deep_red));
                txt_2.setTextColor(getResources().getColor(R.color.deep_red));
                txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
                break;
            default:
                img_setting.setImageResource(R.drawable.back_purple);
                txt_title.setTextColor(getResources().getColor(R.color.c643688));
                txt_1.setTextColor(getResources().getColor(R.color.c643688));
                txt_2.setTextColor(getResources().getColor(R.color.c643688));
                txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
                break;
        }
    }

    /**
     * Save stops at the first failed check, shows a toast and stays on the screen. Only when all
     * checks pass does it store the data and finish.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.relative_title_1eft:
                finish();
                break;
            //更新
            case R.id.txt_save:
                //获得昵称
                nickname = edit_nickname.getText().toString();
                //获得年龄
                age = edit_age.getText().toString();

                //验证信息
                if (nickname.equals("")) {
                    Toast.makeText(this, R.string.register_tips5, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (age.equals("")) {
                    Toast.makeText(this, R.string.register_tips6, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The pattern allows 1 to 9 digits, so Integer.valueOf cannot overflow. Anything
                // else, such as "-5" or "25a", becomes 0 and fails the range check below; "030"
                // parses to 30 and passes.
                int tempAge = age.matches("\\d{1,9}") ? Integer.valueOf(age) : 0;
                //年龄须在17到60之间
                if (tempAge < 17 || tempAge > 60) {
                    // An out-of-range age shows the same tip as an empty age.
                    Toast.makeText(this, R.string.register_tips6, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The stored age is the raw text, so "030" is saved as typed, not as 30.
                modifyInfo();
                finish();
                break;
        }

    }

    /**
     * 保存修改后的个人信息
     */
    private void modifyInfo() {
        // Builds a fresh User with only age, name and email and saves it. It then copies those
        // three values into MyApplication.user, leaving that object's other fields as they were in
        // memory.
        User user = new User();
        user.setAge(age);
        user.setName(nickname);
        user.Email = edit_email.getText().toString();
        SharePreferenceUtil.saveUser(this,user);
        MyApplication.user.name = nickname;
        MyApplication.user.age = age;
        MyApplication.user.Email = user.Email;
    }

    /**
     * Created with the activity, so it already exists when onCreate registers it. A receiver
     * registered this way runs onReceive on the main thread, where setColor can touch views.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            switch (intentAction) {
                //切换主题
                case "com.dranoro.change_color":
                    setColor();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would keep a reference
        // to this destroyed activity.
        unregisterReceiver(receiver);
    }
}
