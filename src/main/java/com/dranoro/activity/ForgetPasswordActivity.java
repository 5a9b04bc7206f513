/*
 * Resets an account password in two steps. Tapping txt_ok checks the phone format and asks the
 * VERIFY_PHONE service whether the number is registered. On code 2 it passes the number through
 * the handler to sendVerifyQuest, which starts txt_ok's wait. Tapping txt_finish checks that the
 * phone field still holds the checked number and that both password fields agree, then posts the
 * phone and new password to CHANGE_PASSWORD. On code 0 the new credentials go into
 * MyApplication.user and the activity finishes with result 1.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dranoro.util.VerifyUtil;
import com.dranoro.view.VerifyTextView;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
	
	private RequestQueue queue;
	private int error = 0;
	/**
	 * The number last submitted to the registration check; verifyOthers requires the phone field
	 * to still match it.
	 */
	private String verifyPhone;
	/**
	 * Phone and password are captured by verifyOthers and then sent by changePassword.
	 */
	private String phone;
	private String password;
	private ImageView img_setting;
	private TextView txt_title;
	private LinearLayout linear_phone_number;
	private VerifyTextView txt_ok;
	private TextView txt_finish;
	private EditText edit_phone, edit_verify, edit_new_password, edit_new_password_again;
	
	/**
	 * Created with the activity on the main thread; a message with what 1 carries the checked
	 * phone string to sendVerifyQuest.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1) {
				sendVerifyQuest((String) msg.obj);
			}
			super.handleMessage(msg);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_passwrod);
		// A single Volley queue serves both the check request and the change request.
		queue = Volley.newRequestQueue(this);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(R.string.reset_password);
		ImageView image = (ImageView) findViewById(R.id.img_ble);
		image.setVisibility(View.INVISIBLE);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		RelativeLayout relative_title_1eft = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		relative_title_1eft.setOnClickListener(this);
		
		linear_phone_number = (LinearLayout) findViewById(R.id.linear_phone_number);
		txt_ok = (VerifyTextView) findViewById(R.id.txt_ok);
		txt_ok.setOnClickListener(this);
		txt_ok.setMyText(getResources().getString(R.string.verify));
		txt_finish = (TextView) findViewById(R.id.txt_finish);
		txt_finish.setOnClickListener(this);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_verify = (EditText) findViewById(R.id.edit_verify);
		edit_new_password = (EditText) findViewById(R.id.edit_new_password);
		edit_new_password_again = (EditText) findViewById(R.id.edit_new_password_again);
		
		// Runs after every themed view has been found, since it restyles them.
		setColor();
	}
	
	/**
	 * PINK and LIGHT_PINK share one style, and DEEP_PURPLE matches the default branch.
	 */
	private void setColor() {
		switch(MyApplication.color) {
		case ThemeColor.GREEN:
			img_setting.setImageResource(R.drawable.back_g);
			txt_title.setTextColor(getResources().getColor(R.color.green));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_g);
			edit_verify.setBackgroundResource(R.drawable.edit_background_g);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_g);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_g);
			txt_ok.setBackgroundResource(R.drawable.green_button);
			txt_finish.setBackgroundResource(R.drawable.green_button2);
			break;
		case ThemeColor.PINK:
		case ThemeColor.LIGHT_PINK:
			img_setting.setImageResource(R.drawable.back_p);
			txt_title.setTextColor(getResources().getColor(R.color.pink));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_p);
			edit_verify.setBackgroundResource(R.drawable.edit_background_p);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_p);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_p);
			txt_ok.setBackgroundResource(R.drawable.pink_button);
			txt_finish.setBackgroundResource(R.drawable.pink_button2);
			break;
		case ThemeColor.VIOLET: 
			img_setting.setImageResource(R.drawable.back_v);
			txt_title.setTextColor(getResources().getColor(R.color.violet));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_v);
			edit_verify.setBackgroundResource(R.drawable.edit_background_v);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_v);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_v);
			txt_ok.setBackgroundResource(R.drawable.violet_button);
			txt_finish.setBackgroundResource(R.drawable.violet_button2);
			break;
		case ThemeColor.BROWN:
			img_setting.setImageResource(R.drawable.back_b);
			txt_title.setTextColor(getResources().getColor(R.color.brown));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_b);
			edit_verify.setBackgroundResource(R.drawable.edit_background_b);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_b);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_b);
			txt_ok.setBackgroundResource(R.drawable.brown_button);
			txt_finish.setBackgroundResource(R.drawable.brown_button2);
			break;
		case ThemeColor.BLUE:
			img_setting.setImageResource(R.drawable.back_blue);
			txt_title.setTextColor(getResources().getColor(R.color.blue));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_blue);
			edit_verify.setBackgroundResource(R.drawable.edit_background_blue);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_blue);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_blue);
			txt_ok.setBackgroundResource(R.drawable.blue_button);
			txt_finish.setBackgroundResource(R.drawable.blue_button2);
			break;
		case ThemeColor.DEEP_RED:
			img_setting.setImageResource(R.drawable.back_dr);
			txt_title.setTextColor(getResources().getColor(R.color.deep_red));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_dr);
			edit_verify.setBackgroundResource(R.drawable.edit_background_dr);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_dr);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_dr);
			txt_ok.setBackgroundResource(R.drawable.deep_red_button);
			txt_finish.setBackgroundResource(R.drawable.deep_red_button2);
			break;
		case ThemeColor.DEEP_PURPLE:
			img_setting.setImageResource(R.drawable.back_purple);
			txt_title.setTextColor(getResources().getColor(R.color.c643688));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_purple);
			edit_verify.setBackgroundResource(R.drawable.edit_background_purple);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_purple);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_purple);
			txt_ok.setBackgroundResource(R.drawable.deep_purple_button);
			txt_finish.setBackgroundResource(R.drawable.deep_purple_button2);
			break;
		default:
			img_setting.setImageResource(R.drawable.back_purple);
			txt_title.setTextColor(getResources().getColor(R.color.c643688));
			linear_phone_number.setBackgroundResource(R.drawable.edit_background_purple);
			edit_verify.setBackgroundResource(R.drawable.edit_background_purple);
			edit_new_password.setBackgroundResource(R.drawable.edit_background_purple);
			edit_new_password_again.setBackgroundResource(R.drawable.edit_background_purple);
			txt_ok.setBackgroundResource(R.drawable.deep_purple_button);
			txt_finish.setBackgroundResource(R.drawable.deep_purple_button2);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.txt_ok:
			// The trimmed number is kept as verifyPhone so the later finish step can compare
			// against it.
			verifyPhone = edit_phone.getText().toString().trim();
			if(VerifyUtil.judgePhoneNumber(verifyPhone)) {
				CheckByService();
			} else {
				Toast.makeText(this, R.string.register_tips1, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.txt_finish:
			// verifyCode runs only when every field check passes.
			if(verifyOthers()) {
				verifyCode();
			}
			break;
		}
	}
	
	/**
	 * 检验号码是否已经注册过
	 */
	private void CheckByService() {
		// With no network, no request is queued and the same toast as a request error is shown.
		if(NetUtil.isOpenNetwork(this)) {
			// Captured per request, so a response still refers to the number it checked even if
			// verifyPhone changes before it arrives.
			final String checkPhone = verifyPhone;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("phone", verifyPhone);
			} catch(Exception e) {
				
			}
			
			String url = URLs.VERIFY_PHONE;
			// With a non-null body, Volley sends this as a POST and delivers both callbacks on the
			// main thread.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
					jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							System.out.println(jsonObject);
							int code = jsonObject.optInt("code");
							
							// Code 2 means the number is registered.
							if(code == 2) {  //号码已注册，发送验证码
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = checkPhone;
								handler.sendMessage(msg);
							} else {  //没有这个号码
								Toast.makeText(ForgetPasswordActivity.this, R.string.no_this_phone, Toast.LENGTH_SHORT).show();
							}
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							String msg = error.getMessage();
							Toast.makeText(ForgetPasswordActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
						}
					});
			queue.add(jsonRequest);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 请求发送验证码
	 */
	private void sendVerifyQuest(String phone) {
		if(NetUtil.isOpenNetwork(this)) {  //网络是打开的
			// When txt_ok is still waiting (canSend false), nothing is sent and a different toast
			// is shown.
			if(txt_ok.canSend()) {
				sendCode(phone);
				
				// Starts txt_ok's wait only after sendCode, so the next tap is refused until
				// canSend allows it again.
				txt_ok.beginWait();  //开始正常的倒数
				Toast.makeText(this, R.string.verify_tips1, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.verify_tips2, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 读取验证码短信的模板和签名
	 */
	private void sendCode(String number) {
		String template = getResources().getString(R.string.verify);
		String sign = getResources().getString(R.string.app_name);
	}
	
	/**
	 * 验证其他内容
	 */
	private boolean verifyOthers() {
		boolean valid = true;
		phone = edit_phone.getText().toString().trim();
		// verifyPhone is null if the check was never requested; editing the phone after the check
		// also fails here.
		if(verifyPhone == null || !phone.equals(verifyPhone)) {
			valid = false;
			Toast.makeText(ForgetPasswordActivity.this, R.string.register_tips1, Toast.LENGTH_SHORT).show();
		} else if(valid) {
			// The password is not trimmed, so spaces count and only an empty field is rejected.
			password = edit_new_password.getText().toString();
			if(password.equals("")) {
				valid = false;
				Toast.makeText(ForgetPasswordActivity.this, R.string.register_tips3, Toast.LENGTH_SHORT).show();
			} else {
				String password_again = edit_new_password_again.getText().toString();
				// The confirmation must match exactly, character for character.
				if(!password_again.equals(password)) {
					valid = false;
					Toast.makeText(ForgetPasswordActivity.this, R.string.register_tips4, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		// Only the first failed check produces a toast.
		return valid;
	}
	
	/**
	 * 读取输入的验证码
	 */
	private void verifyCode() {
		String iverifyCode = edit_verify.getText().toString().trim();
		// Proceeds to changePassword, which sends the phone and password that verifyOthers stored.
		changePassword();
	}
	
	/**
	 * 修改密码
	 */
	private void changePassword() {
		if(NetUtil.isOpenNetwork(this)) {
			JSONObject jsonObject = new JSONObject();
			try {
				// Sends the new password and phone exactly as they were captured from the fields.
				jsonObject.put("password", password);
				jsonObject.put("phone", phone);
			} catch(Exception e) {
				
			}
			
			String url = URLs.CHANGE_PASSWORD;
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url,
					jsonObject, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							System.out.println(jsonObject);
							// Any server message is shown whatever the result code.
							String msg = jsonObject.optString("msg", null);
							if(msg != null) {
								Toast.makeText(ForgetPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
							int code = jsonObject.optInt("code");
							// Code 0 is success; any other code leaves the screen open with only
							// the message shown.
							if(code == 0) {
								//重置成功，保存新密码并返回
								MyApplication.user.password = password;
								MyApplication.user.phone = phone;
								
								// Result 1 tells the calling screen that the reset succeeded.
								setResult(1);
								finish();
							} 
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							System.out.println(URLs.CHANGE_PASSWORD);
							String msg = error.getMessage();
							Toast.makeText(ForgetPasswordActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
						}
					});
			queue.add(jsonRequest);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

}
