/*
 * Registration screen that collects a phone number, password (typed twice), nickname and age, and
 * posts them to the server. The verify button first checks the phone format locally and then asks
 * the server about that number. A reply code of 1 goes through the handler to sendVerifyQuest,
 * which starts the button's waiting state. The register button runs verifyOthers, and only if
 * every check passes does register post the form. Its reply fills the shared message and code
 * fields, and the handler then either returns phone and password to the caller or shows the
 * server's message.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.Intent;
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

/**
 * 注册
 */
public class ZNotUseRegisterActivity extends Activity implements View.OnClickListener
{
	/**
	 * Verify button. Its canSend and beginWait decide whether a new code request may start.
	 */
	private VerifyTextView txt_ok;
	private EditText edit_phone, edit_verify, edit_password, edit_password_again, edit_name, edit_age;

	/**
	 * Filled by verifyOthers and read by register and the handler. verifyPhone holds the number
	 * captured at the last verify tap and stays null until then.
	 */
	private String message, phone, nickname, password, age, verifyPhone;
	/**
	 * code starts at -1, so the handler cannot see success before a register reply has set it.
	 */
	private int error = 0, code = -1;

	/**
	 * Message 1 means a register reply has arrived. Message 2 means the server accepted a phone
	 * number, which arrives as a String in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Code 0 means success: phone and password go back to the starting activity
					// with result code 1 and this screen closes.
					if (code == 0) {
						Intent intent = new Intent(ZNotUseRegisterActivity.this, LoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("phone", phone);
						bundle.putString("password", password);
						intent.putExtras(bundle);
						setResult(1, intent);
						finish();
					} else {
						// The server text is shown as is; optString yields an empty string when
						// "msg" is absent.
						Toast.makeText(ZNotUseRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// obj is the number captured when the check was sent, not whatever is in the
					// field now.
					sendVerifyQuest((String) msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	};

	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// One queue per activity, shared by the verify and register requests.
		queue = Volley.newRequestQueue(this);

		TextView tv_title = (TextView) findViewById(R.id.txt_title);
		tv_title.setText(R.string.register);

		final ImageView img_setting = (ImageView) findViewById(R.id.img_setting);
		((RelativeLayout) findViewById(R.id.relative_title_1eft)).setOnClickListener(this);
		((ImageView) findViewById(R.id.img_ble)).setVisibility(View.INVISIBLE);
		final ImageView img_logo = (ImageView) findViewById(R.id.img_logo);

		txt_ok = (VerifyTextView) findViewById(R.id.txt_ok);
		txt_ok.setMyText(this.getResources().getString(R.string.verify));
		txt_ok.setOnClickListener(this);

		TextView txt_register = (TextView) findViewById(R.id.txt_register);
		txt_register.setOnClickListener(this);

		final LinearLayout linear_phone_number = (LinearLayout) findViewById(R.id.linear_phone_number);
		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_verify = (EditText) findViewById(R.id.edit_verify);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_password_again = (EditText) findViewById(R.id.edit_password_again);
		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_age = (EditText) findViewById(R.id.edit_age);

		// PINK and LIGHT_PINK share drawables. Any colour value not listed falls through to the
		// purple default.
		switch (MyApplication.color) {
			case ThemeColor.GREEN:
				img_setting.setImageResource(R.drawable.back_g);
				tv_title.setTextColor(getResources().getColor(R.color.green));
				img_logo.setImageResource(R.drawable.logo_g);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_g);
				edit_verify.setBackgroundResource(R.drawable.edit_background_g);
				edit_password.setBackgroundResource(R.drawable.edit_background_g);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_g);
				edit_name.setBackgroundResource(R.drawable.edit_background_g);
				edit_age.setBackgroundResource(R.drawable.edit_background_g);
				txt_ok.setBackgroundResource(R.drawable.green_button);
				txt_register.setBackgroundResource(R.drawable.green_button2);
				break;
			case ThemeColor.PINK:
			case ThemeColor.LIGHT_PINK:
				img_setting.setImageResource(R.drawable.back_p);
				tv_title.setTextColor(getResources().getColor(R.color.pink));
				img_logo.setImageResource(R.drawable.logo_p);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_p);
				edit_verify.setBackgroundResource(R.drawable.edit_background_p);
				edit_password.setBackgroundResource(R.drawable.edit_background_p);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_p);
				edit_name.setBackgroundResource(R.drawable.edit_background_p);
				edit_age.setBackgroundResource(R.drawable.edit_background_p);
				txt_ok.setBackgroundResource(R.drawable.pink_button);
				txt_register.setBackgroundResource(R.drawable.pink_button2);
				break;
			case ThemeColor.VIOLET:
				img_setting.setImageResource(R.drawable.back_v);
				tv_title.setTextColor(getResources().getColor(R.color.violet));
				img_logo.setImageResource(R.drawable.logo_v);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_v);
				edit_verify.setBackgroundResource(R.drawable.edit_background_v);
				edit_password.setBackgroundResource(R.drawable.edit_background_v);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_v);
				edit_name.setBackgroundResource(R.drawable.edit_background_v);
				edit_age.setBackgroundResource(R.drawable.edit_background_v);
				txt_ok.setBackgroundResource(R.drawable.violet_button);
				txt_register.setBackgroundResource(R.drawable.violet_button2);
				break;
			case ThemeColor.BROWN:
				img_setting.setImageResource(R.drawable.back_b);
				tv_title.setTextColor(getResources().getColor(R.color.brown));
				img_logo.setImageResource(R.drawable.logo_b);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_b);
				edit_verify.setBackgroundResource(R.drawable.edit_background_b);
				edit_password.setBackgroundResource(R.drawable.edit_background_b);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_b);
				edit_name.setBackgroundResource(R.drawable.edit_background_b);
				edit_age.setBackgroundResource(R.drawable.edit_background_b);
				txt_ok.setBackgroundResource(R.drawable.brown_button);
				txt_register.setBackgroundResource(R.drawable.brown_button2);
				break;
			case ThemeColor.BLUE:
				img_setting.setImageResource(R.drawable.back_blue);
				tv_title.setTextColor(getResources().getColor(R.color.blue));
				img_logo.setImageResource(R.drawable.logo_blue);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_blue);
				edit_verify.setBackgroundResource(R.drawable.edit_background_blue);
				edit_password.setBackgroundResource(R.drawable.edit_background_blue);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_blue);
				edit_name.setBackgroundResource(R.drawable.edit_background_blue);
				edit_age.setBackgroundResource(R.drawable.edit_background_blue);
				txt_ok.setBackgroundResource(R.drawable.blue_button);
				txt_register.setBackgroundResource(R.drawable.blue_button2);
				break;
			case ThemeColor.DEEP_RED:
				img_setting.setImageResource(R.drawable.back_dr);
				tv_title.setTextColor(getResources().getColor(R.color.deep_red));
				img_logo.setImageResource(R.drawable.logo_dr);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_dr);
				edit_verify.setBackgroundResource(R.drawable.edit_background_dr);
				edit_password.setBackgroundResource(R.drawable.edit_background_dr);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_dr);
				edit_name.setBackgroundResource(R.drawable.edit_background_dr);
				edit_age.setBackgroundResource(R.drawable.edit_background_dr);
				txt_ok.setBackgroundResource(R.drawable.deep_red_button);
				txt_register.setBackgroundResource(R.drawable.deep_red_button2);
				break;
			default:
				img_setting.setImageResource(R.drawable.back_purple);
				tv_title.setTextColor(getResources().getColor(R.color.c643688));
				img_logo.setImageResource(R.drawable.logo_purple);
				linear_phone_number.setBackgroundResource(R.drawable.edit_background_purple);
				edit_verify.setBackgroundResource(R.drawable.edit_background_purple);
				edit_password.setBackgroundResource(R.drawable.edit_background_purple);
				edit_password_again.setBackgroundResource(R.drawable.edit_background_purple);
				edit_name.setBackgroundResource(R.drawable.edit_background_purple);
				edit_age.setBackgroundResource(R.drawable.edit_background_purple);
				txt_ok.setBackgroundResource(R.drawable.deep_purple_button);
				txt_register.setBackgroundResource(R.drawable.deep_purple_button2);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The back area closes the screen without setting a result.
			case R.id.relative_title_1eft:
				finish();
				break;
			case R.id.txt_ok:
				// verifyPhone is overwritten on every tap, even when the format check below fails.
				// verifyOthers later compares the phone field against it.
				verifyPhone = edit_phone.getText().toString().trim();
				if (VerifyUtil.judgePhoneNumber(verifyPhone)) {
					verifyPhoneByService();
				} else {
					Toast.makeText(this, R.string.register_tips1, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.txt_register:
				// Nothing goes to the server unless every local check passes. verifyCode reads the
				// code field and then calls register.
				if (verifyOthers()) {
					verifyCode();
				}
				break;
			default:
				break;
		}
	}

	private void verifyPhoneByService() {
		if (NetUtil.isOpenNetwork(this)) {
			// Captured so the reply refers to the number sent, even if another tap changes
			// verifyPhone in the meantime.
			final String checkPhone = verifyPhone;
			JSONObject jobject = new JSONObject();
			// Any exception here is swallowed and the request goes out with whatever was put.
			try {
				jobject.put("phone", verifyPhone);
			} catch (Exception ex) {
			}

			final String url = URLs.VERIFY_PHONE;
			// Volley's JsonObjectRequest sends a POST when given a non-null body.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jobject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					System.out.println(response);
					String mes = response.optString("msg");
					// Code 1 means the number may be used. Any other code shows the server's msg
					// instead.
					if (response.optInt("code") == 1) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = checkPhone;
						handler.sendMessage(msg);
					} else {
						Toast.makeText(ZNotUseRegisterActivity.this, mes, Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					String erro = error.getMessage();
					// All network errors show the same generic tip.
					Toast.makeText(ZNotUseRegisterActivity.this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
				}
			});
			queue.add(jsonObjectRequest);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendVerifyQuest(String p) {
		// While the button is still waiting from an earlier send, only the verify_tips2 toast
		// appears.
		if (txt_ok.canSend()) {
			sendCode(p);
			txt_ok.beginWait();
			Toast.makeText(ZNotUseRegisterActivity.this, R.string.verify_tips1, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ZNotUseRegisterActivity.this, R.string.verify_tips2, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendCode(String p) {
		String verify_txt = this.getResources().getString(R.string.verify);
		String appName = this.getResources().getString(R.string.app_name);
	}

	/**
	 * Checks run in a fixed order: phone matches the verified number, password is not empty, the
	 * confirmation matches, nickname is not empty, and age is 18 to 60. The first failure shows
	 * its own toast and returns false.
	 */
	private boolean verifyOthers() {
		phone = edit_phone.getText().toString().trim();
		// A null verifyPhone (no verify tap yet) fails here with the phone-format tip.
		if (verifyPhone != null && phone.equals(verifyPhone)) {
			// The password is not trimmed, so leading or trailing spaces count and must match the
			// confirmation exactly.
			password = edit_password.getText().toString();
			if (!password.equals("")) {
				String pw = edit_password_again.getText().toString();
				if (pw.equals(password)) {
					nickname = edit_name.getText().toString();
					if (!nickname.equals("")) {
						age = edit_age.getText().toString().trim();
						if (!age.equals("")) {
							// The regex allows 1 to 9 digits, so Integer.valueOf cannot overflow
							// (at most 999999999). Input like "25a" or "-3" becomes 0 and fails
							// the range check.
							int i = age.matches("\\d{1,9}") ? Integer.valueOf(age) : 0;
							// Bounds are exclusive, so 18 to 60 pass: "18" is accepted and "17" or
							// "61" are rejected.
							if (i > 17 && i < 61) {
								return true;
							} else {
								Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips6, Toast.LENGTH_SHORT).show();
							}
						} else {
							// An empty age gets the same tip as an out-of-range age.
							Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips6, Toast.LENGTH_SHORT).show();
						}
					}

					else {
						Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips5, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips4, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips3, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ZNotUseRegisterActivity.this, R.string.register_tips1, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	private void verifyCode() {
		String codenumber = edit_verify.getText().toString().trim();
		register();
	}

	private void register() {
		if (NetUtil.isOpenNetwork(this)) {
			JSONObject jobject = new JSONObject();
			try {
				// Age is sent as the string typed, and address comes from the application-wide
				// userAddress.
				jobject.put("nickName", nickname);
				jobject.put("password", password);
				jobject.put("phone", phone);
				jobject.put("age", age);
				jobject.put("address", MyApplication.userAddress);
			} catch (Exception ex) {
			}

			final String url = URLs.REGISTER;
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jobject, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					System.out.println(response);
					// Both values are stored in fields for the handler. optInt returns 0 when
					// "code" is absent, which the handler treats as success.
					message = response.optString("msg");
					code = response.optInt("code");
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Failures are only logged. No handler message is sent, so code keeps its
					// earlier value and no toast appears.
					System.out.println(url);
					String erro = error.getMessage();
				}
			});
			queue.add(jsonObjectRequest);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

}
