/*
 * Shows the login screen: it prefills phone and password from the shared MyApplication.user,
 * colours the widgets by MyApplication.color, and posts phone and password as a JSON body to
 * URLs.LOGIN through a Volley queue. A reply with code 0 replaces MyApplication.user. The Handler
 * then saves that user through SharePreferenceUtil, opens PrimaryActivity and finishes. The fields
 * canLogin, message and code are shared between the Volley callbacks and the Handler, so the
 * callback must set message and code before it sends the what=1 message. Text watchers on both
 * fields clear the stored credentials on the first edit, and the remember flag is written to
 * preferences only in onDestroy.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dranoro.bean.User;
import com.dranoro.util.NetUtil;
import com.dranoro.util.SharePreferenceUtil;

import org.json.JSONObject;

/**
 * 登录界面
 * 登录界面提供的功能：
 * 1、登录
 * 2、找回密码
 * 3、注册
 */

public class LoginActivity extends Activity implements View.OnClickListener {

    private TextView txt_register;
    private EditText edit_name, edit_password;
    //标记是否可以登录，防止多次点击的
    private boolean canLogin = true;
    /**
     * Copied from the edit fields by verify(), or from the register result in onActivityResult;
     * login() sends whichever values were set last, not MyApplication.user.
     */
    private String phone, password;
    /**
     * Created in onCreate and stopped in onDestroy; login() adds its request here, so login() must
     * not run before onCreate.
     */
    private RequestQueue queue;
    //保存volley返回的信息提示
    private String message;
    //保存volley返回的状态码
    private int code = -1;
    //是否记住密码
    private boolean remember;
    /**
     * Its image mirrors the remember flag, so setCheck() has to be called after every change of
     * remember.
     */
    private ImageView img_check;
    //保存是否已更改过号码
    private boolean changePhone = false;
    //保存是否已更改过密码
    private boolean changePassword = false;

    /**
     * Wires each clickable view to onClick and fills the fields from MyApplication.user before the
     * text watchers are added, so the prefill does not count as a user edit. The password is shown
     * only when remember is true: a stored password with remember false leaves the field empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        //获取布局中的登录图标
        TextView txt_login = (TextView) findViewById(R.id.txt_login);
        //给登陆图标添加点击监听器
        txt_login.setOnClickListener(this);
        //获取布局中的找回密码文本
        TextView txt_forget = (TextView) findViewById(R.id.txt_forget);
        //给找回密码添加监听器
        txt_forget.setOnClickListener(this);
        //获取布局中"记住密码"文本
        TextView txt_check = (TextView) findViewById(R.id.txt_check);
        //给文本添加监听器
        txt_check.setOnClickListener(this);
        //获取布局中的logo
        final ImageView img_logo = (ImageView) findViewById(R.id.img_logo);
        //获取选择框图标
        img_check = (ImageView) findViewById(R.id.img_check);
        //给选择框图标添加点击监听器
        img_check.setOnClickListener(this);
        //获取注册文本
        txt_register = (TextView) findViewById(R.id.txt_register);
        //给注册文本添加监听器
        txt_register.setOnClickListener(this);
        //获取输入密码编辑框
        edit_password = (EditText) findViewById(R.id.edit_password);
        //获取输入账号编辑框
        edit_name = (EditText) findViewById(R.id.edit_name);
        //初始化请求队列
        queue = Volley.newRequestQueue(this);
        //获取是否记住密码
        remember = SharePreferenceUtil.getNeedRememberPassword(this);
        //判断是否有手机号，有则显示
        if (MyApplication.user.phone != null) {
            edit_name.setText(MyApplication.user.phone);
        }
        //判断是否有密码，且是否记住密码，有则显示
        if (MyApplication.user.password != null && remember) {
            edit_password.setText(MyApplication.user.password);
        }
        //根据主题颜色来更改界面风格
        switch (MyApplication.color) {
            case ThemeColor.GREEN:
                txt_login.setTextColor(getResources().getColor(R.color.green));
                img_logo.setImageResource(R.drawable.logo_g);
                edit_password.setBackgroundResource(R.drawable.edit_background_g);
                edit_name.setBackgroundResource(R.drawable.edit_background_g);
                break;
            // PINK and LIGHT_PINK share the pink resources on this screen.
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
                txt_login.setTextColor(getResources().getColor(R.color.pink));
                img_logo.setImageResource(R.drawable.logo_p);
                edit_password.setBackgroundResource(R.drawable.edit_background_p);
                edit_name.setBackgroundResource(R.drawable.edit_background_p);
                break;
            case ThemeColor.VIOLET:
                txt_login.setTextColor(getResources().getColor(R.color.violet));
                img_logo.setImageResource(R.drawable.logo_v);
                edit_password.setBackgroundResource(R.drawable.edit_background_v);
                edit_name.setBackgroundResource(R.drawable.edit_background_v);
                break;
            case ThemeColor.BROWN:
                txt_login.setTextColor(getResources().getColor(R.color.brown));
                img_logo.setImageResource(R.drawable.logo_b);
                edit_password.setBackgroundResource(R.drawable.edit_background_b);
                edit_name.setBackgroundResource(R.drawable.edit_background_b);
                break;
            case ThemeColor.BLUE:
                txt_login.setTextColor(getResources().getColor(R.color.blue));
                img_logo.setImageResource(R.drawable.logo_blue);
                edit_password.setBackgroundResource(R.drawable.edit_background_blue);
                edit_name.setBackgroundResource(R.drawable.edit_background_blue);
                break;
            case ThemeColor.DEEP_RED:
                txt_login.setTextColor(getResources().getColor(R.color.deep_red));
                img_logo.setImageResource(R.drawable.logo_dr);
                edit_password.setBackgroundResource(R.drawable.edit_background_dr);
                edit_name.setBackgroundResource(R.drawable.edit_background_dr);
                break;
            // Any colour not listed above, DEEP_PURPLE included, gets the purple resources.
            default:
                txt_login.setTextColor(getResources().getColor(R.color.c643688));
                img_logo.setImageResource(R.drawable.logo_purple);
                edit_password.setBackgroundResource(R.drawable.edit_background_purple);
                edit_name.setBackgroundResource(R.drawable.edit_background_purple);
                break;
        }
        //登陆密码编辑框添加监听器
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs on every change but acts only on the first one. It wipes the in-memory and
            // stored password once, so a remembered password is not reused after the user starts
            // typing. A programmatic setText, as in onActivityResult, also counts as that first
            // change.
            @Override
            public void afterTextChanged(Editable s) {
                //判断是否更改过密码
                if (!changePassword) {
                    //没有则清除之前保存的密码
                    MyApplication.user.password = "";
                    SharePreferenceUtil.clearPassword(LoginActivity.this);
                    //设置已经更改密码
                    changePassword = true;
                }
            }
        });
        //登陆手机号码编辑框添加监听器
        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // A new phone invalidates both the stored phone and the stored password. It also sets
            // changePassword, so the password watcher will not clear anything again later.
            @Override
            public void afterTextChanged(Editable s) {
                //判断是否更改过号码
                if (!changePhone) {
                    //清空之前保存的账号
                    MyApplication.user.phone = "";
                    SharePreferenceUtil.clearPhone(LoginActivity.this);
                    //清空之前保存的密码
                    MyApplication.user.password = "";
                    SharePreferenceUtil.clearPassword(LoginActivity.this);

                    //设置已经修改密码的标记
                    changePassword = true;
                    //设置已经修改账号的标记
                    changePhone = true;
                }
            }
        });

        // Runs after remember has been loaded, so the checkbox icon matches the saved preference.
        setCheck();
    }
    //设置记住密码的按钮图标
    private void setCheck(){
        // Picks the unchecked or checked icon in the current theme colour. PINK and LIGHT_PINK
        // share one icon, and unlisted colours use purple.
        if (!remember) {
            //根据不同的主题切换不同的记住密码按钮图标
            switch (MyApplication.color) {
                case ThemeColor.GREEN:
                    img_check.setImageResource(R.drawable.no_check_g);
                    break;
                case ThemeColor.PINK:
                case ThemeColor.LIGHT_PINK:
                    img_check.setImageResource(R.drawable.no_check_p);
                    break;
                case ThemeColor.VIOLET:
                    img_check.setImageResource(R.drawable.no_check_v);
                    break;
                case ThemeColor.BROWN:
                    img_check.setImageResource(R.drawable.no_check_b);
                    break;
                case ThemeColor.BLUE:
                    img_check.setImageResource(R.drawable.no_check_blue);
                    break;
                case ThemeColor.DEEP_RED:
                    img_check.setImageResource(R.drawable.no_check_dr);
                    break;
                default:
                    img_check.setImageResource(R.drawable.no_check_purple);
                    break;
            }
        } else {
            //根据不同的主题切换不同的记住密码按钮图标
            switch (MyApplication.color) {
                case ThemeColor.GREEN:
                    img_check.setImageResource(R.drawable.checked_g);
                    break;
                case ThemeColor.PINK:
                case ThemeColor.LIGHT_PINK:
                    img_check.setImageResource(R.drawable.checked_p);
                    break;
                case ThemeColor.VIOLET:
                    img_check.setImageResource(R.drawable.checked_v);
                    break;
                case ThemeColor.BROWN:
                    img_check.setImageResource(R.drawable.checked_b);
                    break;
                case ThemeColor.BLUE:
                    img_check.setImageResource(R.drawable.checked_blue);
                    break;
                case ThemeColor.DEEP_RED:
                    img_check.setImageResource(R.drawable.checked_dr);
                    break;
                default:
                    img_check.setImageResource(R.drawable.checked_purple);
                    break;
            }
        }
    }
    /**
     * Login runs only when both fields are non-empty and no request is in flight (canLogin true).
     * Forget and register open screens whose results come back to onActivityResult with request
     * codes 2 and 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //登陆按钮点击
            case R.id.txt_login:
                //验证密码是否为空
                if (verify()) {
                    //联网登录
                    if (canLogin) {
                        login();
                    }
                } else {
                    //提示不能登陆
                    Toast.makeText(this, R.string.login_tip1, Toast.LENGTH_SHORT).show();
                }
                break;
            //忘记密码：跳转至忘记密码界面
            case R.id.txt_forget:
                Intent forgetIntent = new Intent(this, ForgetPasswordActivity.class);
                // Request code 2 selects the forget-password branch in onActivityResult.
                startActivityForResult(forgetIntent, 2);
                break;
            //注册：跳转至注册界面
            case R.id.txt_register:
                Intent registerIntent = new Intent(this, ZNotUseRegisterActivity.class);
                // Request code 1 selects the register branch, which logs in immediately when
                // result code 1 comes back.
                startActivityForResult(registerIntent, 1);
                break;
            //记住密码
            case R.id.img_check:
                // The icon and the "remember" text flip the same flag; the new value reaches
                // preferences only when onDestroy runs.
                remember = !remember;
                setCheck();
                break;
            //记住密码
            case R.id.txt_check:
                remember = !remember;
                setCheck();
                break;
        }
    }

    /**
     * Stopping the queue halts its dispatcher threads. The remember state is persisted here, so a
     * toggle is not stored until the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        queue.stop();
        //保存是否记住密码的状态
        SharePreferenceUtil.saveNeedRememberPassword(this, remember);
    }

    /**
     * 验证登陆页中的信息是否完整
     */
    private boolean verify() {
        // Stores both fields into phone and password as a side effect, and login() sends those
        // values. Input is not trimmed, so a single space counts as filled and passes the check.
        phone = edit_name.getText().toString();
        password = edit_password.getText().toString();
        if (!phone.equals("") && !password.equals("")) {
            return true;
        }
        Toast.makeText(this, R.string.login_tip1, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Each request code acts only on result code 1; any other result code, such as a cancel,
     * leaves the fields untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
             //接收从注册页获得的手机号、密码
            case 1:
                if (resultCode == 1) {
                    // phone and password are set before the setText calls. The watchers then clear
                    // the stored credentials, but login() reads these fields, so the login still
                    // uses the registered values.
                    phone = data.getExtras().getString("phone");
                    password = data.getExtras().getString("password");
                    edit_password.setText(password);
                    edit_name.setText(phone);
                    //注册完成之后直接这里调用http接口登录
                    login();
                }
                break;
            //接收忘记密码页设置的手机号、密码
            case 2:
                // Takes the new phone and password from MyApplication.user, not from the returned
                // Intent.
                if (resultCode == 1) {
                    // Read before the phone field's watcher clears it
                    String newPassword = MyApplication.user.password;
                    //更新登陆手机号为忘记密码页的手机号
                    edit_name.setText(MyApplication.user.phone);
                    //若是设置记住密码，则更新登陆密码为忘记密码页的新密码
                    if (remember) {
                        edit_password.setText(newPassword);
                    }
                }
                break;
        }
    }

    /**
     * 请求后台，进行登陆验证
     */
    private void login() {
        // Without a network only a toast is shown and canLogin is unchanged. Otherwise canLogin is
        // cleared until the success or error callback sets it back, which blocks repeated taps.
        if (NetUtil.isOpenNetwork(this)) {
            canLogin = false;
            //创建请求参数
            JSONObject jsonObject = new JSONObject();
            // If phone or password is null, org.json's put removes the key instead of sending a
            // null value.
            try {
                jsonObject.put("password", password);
                jsonObject.put("phone", phone);
            } catch (Exception e) {
            }
            //url地址
            String url = URLs.LOGIN;
            //volley请求
            JsonObjectRequest request = new JsonObjectRequest(url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        // Sets message and code before posting what=1, so the Handler reads this
                        // reply's values. A missing msg becomes an empty string, and a missing
                        // code becomes 0, which is treated as success.
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println(response);
                            canLogin = true;
                            //获取返回的信息
                            message = response.optString("msg");
                            //获取返回的状态码
                            code = response.optInt("code");
                            //若volley请求返回状态为0，即成功
                            if (code == 0) {
                                //获得返回的个人信息
                                JSONObject jsonObject = response.optJSONObject("record");
                                //判断是否为null
                                if (jsonObject != null) {
                                    //解析返回个人信息
                                    MyApplication.user = User.fromJSON(jsonObject);
                                }
                            }
                            // Posted whatever the code is, so the server message is always shown.
                            // With code 0 but no record, the previous MyApplication.user is kept
                            // and is what the Handler saves.
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Re-enables the login button so the user can retry; code and message keep the
                    // values from any earlier reply.
                    canLogin = true;
                    System.out.println(URLs.LOGIN);
                    Toast.makeText(LoginActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();

                }
            });

            // Volley sends this as POST because a body was passed to the constructor, and it
            // delivers both callbacks on the main thread.
            queue.add(request);
        } else {
            Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created on the main thread, so it may show toasts and start activities. On code 0 it
     * persists the user and replaces this screen with PrimaryActivity; on any other code it only
     * shows the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //显示volley接口返回的提示信息
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    //若volley接口调用成功
                    if (code == 0) {
                        //保存个人信息
                        SharePreferenceUtil.saveUser(LoginActivity.this, MyApplication.user);
                        //头像地址目前不做处理
                        if (MyApplication.user.headUrl != null) {
                            MyApplication.user.headUrl.equals("");
                        }
                        // Calling finish() after startActivity drops the login screen from the
                        // back stack.
                        Intent intent = new Intent(LoginActivity.this, PrimaryActivity.class);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Back finishes the activity directly and consumes the event; onDestroy then saves the
     * remember flag.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
