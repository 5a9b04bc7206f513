/*
 * Lets the user change their password. It checks the typed old password against the copy in
 * MyApplication.user, requires a non-empty new password typed the same way twice, and then sends
 * it with the user's phone to URLs.CHANGE_PASSWORD through a Volley queue. On a success code the
 * in-memory user takes the new password and is saved through SharePreferenceUtil, and then the
 * screen closes. Theme colours are applied on creation and again on each
 * "com.dranoro.change_color" broadcast, so the receiver registered in onCreate is paired with
 * unregisterReceiver in onDestroy, where the queue is also stopped.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.URLs;
import com.dranoro.util.NetUtil;
import com.dranoro.util.SharePreferenceUtil;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {
    private ImageView img_setting;
    private TextView txt_title, txt_save;
    private EditText edit_old_password, edit_new_password, edit_new_password_again;
    /**
     * Created in onCreate and stopped in onDestroy, so its dispatcher threads end with the screen.
     */
    private RequestQueue queue;
    /**
     * Holds the new password from onClick until the asynchronous response, where it is copied into
     * MyApplication.user only after the server reports success.
     */
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        queue = Volley.newRequestQueue(this);
        txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(R.string.modify_password);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        // The left title area acts as the back control, and onClick finishes the activity for its
        // id.
        RelativeLayout relative_title_1eft = (RelativeLayout) findViewById(R.id.relative_title_1eft);
        relative_title_1eft.setOnClickListener(this);
        ImageView img_ble = (ImageView) findViewById(R.id.img_ble);
        // INVISIBLE rather than GONE, so the icon keeps its space in the title layout but is not
        // drawn.
        img_ble.setVisibility(View.INVISIBLE);
        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setOnClickListener(this);
        edit_old_password = (EditText) findViewById(R.id.edit_old_password);
        edit_new_password = (EditText) findViewById(R.id.edit_new_password);
        edit_new_password_again = (EditText) findViewById(R.id.edit_new_password_again);
        // setColor uses every view looked up above, so it must stay after the findViewById calls.
        setColor();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dranoro.change_color");
        // The receiver is a field initialised before onCreate runs, so it is non-null here.
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Applies the current theme to the back icon, the title, the three password fields and the
     * save button. Every case sets the same six views, so a theme switch never leaves a mix of old
     * and new resources.
     */
    private void setColor() {
        switch (MyApplication.color) {
            // 绿色
            case ThemeColor.GREEN:
                img_setting.setImageResource(R.drawable.back_g);
                txt_title.setTextColor(getResources().getColor(R.color.green));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_g);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_g);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_g);
                txt_save.setBackgroundResource(R.drawable.primary_foot_g);
                break;
            // 粉红色
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                img_setting.setImageResource(R.drawable.back_p);
                txt_title.setTextColor(getResources().getColor(R.color.pink));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_p);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_p);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_p);
                txt_save.setBackgroundResource(R.drawable.primary_foot_p);
                break;
            // 淡紫色
            case ThemeColor.VIOLET:
                img_setting.setImageResource(R.drawable.back_v);
                txt_title.setTextColor(getResources().getColor(R.color.violet));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_v);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_v);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_v);
                txt_save.setBackgroundResource(R.drawable.primary_foot_v);
                break;
            // 咖啡色
            case ThemeColor.BROWN:
                img_setting.setImageResource(R.drawable.back_b);
                txt_title.setTextColor(getResources().getColor(R.color.brown));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_b);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_b);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_b);
                txt_save.setBackgroundResource(R.drawable.primary_foot_b);
                break;
            // 蓝色
            case ThemeColor.BLUE:
                img_setting.setImageResource(R.drawable.back_blue);
                txt_title.setTextColor(getResources().getColor(R.color.blue));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_blue);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_blue);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_blue);
                txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
                break;
            // 深红色
            case ThemeColor.DEEP_RED:
                img_setting.setImageResource(R.drawable.back_dr);
                txt_title.setTextColor(getResources().getColor(R.color.deep_red));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_dr);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_dr);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_dr);
                txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
                break;
            // 深紫色（默认颜色）
            default:
                img_setting.setImageResource(R.drawable.back_purple);
                txt_title.setTextColor(getResources().getColor(R.color.c643688));
                edit_old_password.setBackgroundResource(R.drawable.edit_background_purple);
                edit_new_password.setBackgroundResource(R.drawable.edit_background_purple);
                edit_new_password_again.setBackgroundResource(R.drawable.edit_background_purple);
                txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back area and the save button use this listener, and any other id falls through
        // with no action.
        switch (v.getId()) {
            case R.id.relative_title_1eft:
                finish();
                break;
            case R.id.txt_save:
                String old_password = edit_old_password.getText().toString();
                // This is an exact string match. For example, stored "abc" and typed "abc " with a
                // trailing space is rejected with password_error.
                if (MyApplication.user.password.equals(old_password)) {
                    password = edit_new_password.getText().toString();
                    String password_again = edit_new_password_again.getText().toString();
                    // Checks run in order: wrong old password, then empty new password
                    // (register_tips3), then mismatch (register_tips4). A request goes out only
                    // when all of them pass.
                    if (!password.equals("")) {
                        if (password.equals(password_again)) {
                            modifyPassword();
                        } else {
                            Toast.makeText(this, R.string.register_tips4, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.register_tips3, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * With no network it only shows net_tips1. Otherwise it queues one request and returns at
     * once, and Volley delivers the result to the listeners below on the main thread.
     */
    private void modifyPassword() {
        if (NetUtil.isOpenNetwork(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("password", password);
                jsonObject.put("phone", MyApplication.user.phone);
            } catch (Exception e) {
            }
            // Because the body is non-null, this JsonObjectRequest constructor sends a POST.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(URLs.CHANGE_PASSWORD, jsonObject, new
                    Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    // The server's msg is shown whatever the code is, so a failure reason reaches
                    // the user as well.
                    String msg = response.optString("msg", null);
                    if (msg != null) {
                        Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    // optInt returns 0 when "code" is missing or not numeric, so such a response
                    // is handled as success.
                    int code = response.optInt("code");
                    if (code == 0) {
                        // Memory is updated before saving so the stored user and
                        // MyApplication.user agree, and later old-password checks compare against
                        // the new value.
                        MyApplication.user.password = password;
                        SharePreferenceUtil.saveUser(ChangePasswordActivity.this, MyApplication.user);
                        ChangePasswordActivity.this.finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println(URLs.CHANGE_PASSWORD);
                    error.getMessage();
                    // Any Volley error, network or HTTP status, shows the same net_tips1 text as
                    // the offline case, and the screen stays open for a retry.
                    Toast.makeText(ChangePasswordActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(jsonObjectRequest);
        } else {
            Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the colour-change action is handled, because it is the only action the filter
            // registers.
            switch (action) {
                case "com.dranoro.change_color":
                    setColor();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        queue.stop();
        // Pairs with registerReceiver in onCreate; leaving the receiver registered would leak this
        // activity.
        unregisterReceiver(receiver);
    }
}
