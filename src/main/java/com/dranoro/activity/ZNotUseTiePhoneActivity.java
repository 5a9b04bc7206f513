/*
 * Binds a phone number to the logged-in user in two server round trips. Pressing the verify button
 * checks the number locally with VerifyUtil and then posts it to URLs.VERIFY_PHONE. A code 1 reply
 * is passed through the handler to sendVerifyQuest, which consults the VerifyTextView before
 * calling sendCode. Pressing save is accepted only while the phone field still matches the number
 * last verified; it then posts userId and phone to URLs.TIE_PHONE, and on success it updates and
 * stores MyApplication.user and closes. Theme drawables are applied in onCreate and again on a
 * colour-change broadcast, with the receiver registered in onCreate and unregistered in onDestroy.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.util.VerifyUtil;
import com.dranoro.view.VerifyTextView;

import org.json.JSONObject;

public class ZNotUseTiePhoneActivity extends Activity implements
		View.OnClickListener {
	/**
	 * One Volley queue, created in onCreate, carries both the verify request and the bind request;
	 * queue.add returns at once and the listeners run later.
	 */
	private RequestQueue queue;
	private TextView txt_title;
	private TextView txt_save;
	private ImageView img_setting;
	private LinearLayout linear_edit;
	private VerifyTextView txt_ok;
	private EditText edit_phone;
	private EditText edit_verify;

	private int error = 0;
	/**
	 * Filled from edit_phone when save is pressed; bindPhone sends this value and copies it into
	 * MyApplication.user when the server replies with code 0.
	 */
	private String phone;

	// Sends the verification code once the server has accepted the phone number
	private Handler handler = new Handler() {
		// The Handler was built with no Looper argument while the activity was being constructed,
		// so messages are handled on that thread, the main thread, where touching txt_ok and
		// showing Toasts is allowed.
		@Override
		public void handleMessage(Message msg) {
			// Only the checkPhone response posts what 1, carrying the number that was checked.
			if (msg.what == 1) {
				sendVerifyQuest((String) msg.obj);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Trimmed number taken on the last press of the verify button, and null before the first
	 * press; save compares against it, so editing the field after verifying forces another verify.
	 */
	private String verifyPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tie_phone);
		queue = Volley.newRequestQueue(this);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(R.string.tie_phone);

		img_setting = (ImageView) findViewById(R.id.img_setting);

		RelativeLayout relative_left = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		relative_left.setOnClickListener(this);

		txt_save = (TextView) findViewById(R.id.txt_save);
		txt_save.setOnClickListener(this);

		ImageView img_ble = (ImageView) findViewById(R.id.img_ble);
		img_ble.setVisibility(View.INVISIBLE);

		linear_edit = (LinearLayout) findViewById(R.id.linear_edit);

		txt_ok = (VerifyTextView) findViewById(R.id.txt_ok);
		txt_ok.setOnClickListener(this);
		txt_ok.setMyText(getResources().getString(R.string.verify));

		edit_phone = (EditText) findViewById(R.id.edit_phone);
		edit_verify = (EditText) findViewById(R.id.edit_verify);

		// setColor dereferences every view found above, so it must run after all the findViewById
		// calls.
		setColor();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dranoro.change_color");
		// Paired with unregisterReceiver in onDestroy; the receiver holds this activity and calls
		// setColor on its views.
		registerReceiver(mReceiver, myIntentFilter);
	}

	/**
	 * Chooses one drawable and colour set from MyApplication.color: PINK and LIGHT_PINK share the
	 * pink set, and any value with no case, including unknown ones, gets the purple default. For
	 * example, BLUE gives back_blue, R.color.blue for the title and the *_blue backgrounds.
	 */
	private void setColor() {
		int color;
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			img_setting.setImageResource(R.drawable.back_g);
			color = getResources().getColor(R.color.green);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_g);
			edit_verify.setBackgroundResource(R.drawable.edit_background_g);
			txt_ok.setBackgroundResource(R.drawable.green_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_g);
			break;
		case ThemeColor.PINK:
		case ThemeColor.LIGHT_PINK:
			img_setting.setImageResource(R.drawable.back_p);
			color = getResources().getColor(R.color.pink);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_p);
			edit_verify.setBackgroundResource(R.drawable.edit_background_p);
			txt_ok.setBackgroundResource(R.drawable.pink_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_p);
			break;
		case ThemeColor.VIOLET:
			img_setting.setImageResource(R.drawable.back_v);
			color = getResources().getColor(R.color.violet);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_v);
			edit_verify.setBackgroundResource(R.drawable.edit_background_v);
			txt_ok.setBackgroundResource(R.drawable.violet_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_v);
			break;
		case ThemeColor.BROWN:
			img_setting.setImageResource(R.drawable.back_b);
			color = getResources().getColor(R.color.brown);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_b);
			edit_verify.setBackgroundResource(R.drawable.edit_background_b);
			txt_ok.setBackgroundResource(R.drawable.brown_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_b);
			break;
		case ThemeColor.BLUE:
			img_setting.setImageResource(R.drawable.back_blue);
			color = getResources().getColor(R.color.blue);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_blue);
			edit_verify.setBackgroundResource(R.drawable.edit_background_blue);
			txt_ok.setBackgroundResource(R.drawable.blue_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
			break;
		case ThemeColor.DEEP_RED:
			img_setting.setImageResource(R.drawable.back_dr);
			color = getResources().getColor(R.color.deep_red);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_dr);
			edit_verify.setBackgroundResource(R.drawable.edit_background_dr);
			txt_ok.setBackgroundResource(R.drawable.deep_red_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
			break;
		default:
			img_setting.setImageResource(R.drawable.back_purple);
			color = getResources().getColor(R.color.c643688);
			txt_title.setTextColor(color);
			linear_edit.setBackgroundResource(R.drawable.edit_background_purple);
			edit_verify.setBackgroundResource(R.drawable.edit_background_purple);
			txt_ok.setBackgroundResource(R.drawable.deep_purple_button);
			txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
			break;
		}
	}

	/**
	 * Re-themes only when the broadcast carries needAnimation=true; a change_color broadcast
	 * without that extra defaults to false and changes nothing.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dranoro.change_color".equals(action)) {
				boolean needAnimation = intent.getBooleanExtra("needAnimation",
						false);
				if (needAnimation) {
					setColor();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.txt_save:
			phone = edit_phone.getText().toString().trim();
			// The null check covers a save pressed before any verify. For example, verifying " 123
			// " stores "123", so a later save with "123" proceeds, while "124" shows
			// register_tips1.
			if (verifyPhone != null && phone.equals(verifyPhone)) {
				verifyCode();
			} else {
				Toast.makeText(this, R.string.register_tips1, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.txt_ok:
			// Stored before the local format check, so even a rejected entry replaces the
			// previously verified number.
			verifyPhone = edit_phone.getText().toString().trim();
			if (VerifyUtil.judgePhoneNumber(verifyPhone)) {
				verifyPhoneByService();
			} else {
				Toast.makeText(this, R.string.register_tips1, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows net_tips1 when no network is open; otherwise sends {"phone": verifyPhone} and, on code
	 * 1, hands the number to the handler, or else shows the server's msg text.
	 */
	private void verifyPhoneByService() {
		if (NetUtil.isOpenNetwork(this)) {
			// Captured now, so the handler receives the number that was actually sent even if
			// verifyPhone is overwritten by another press before the reply arrives.
			final String checkPhone = verifyPhone;
			JSONObject jo = new JSONObject();
			try {
				jo.put("phone", verifyPhone);
			} catch (Exception e) {
			}
			JsonObjectRequest request = new JsonObjectRequest(
					URLs.VERIFY_PHONE, jo,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							System.out.println(response);
							String msg = response.optString("msg");
							int code = response.optInt("code");
							// For this endpoint, code 1 means the number was accepted; the reply
							// goes through handler message what 1, which calls sendVerifyQuest.
							if (code == 1) {
								Message message = handler.obtainMessage();
								message.what = 1;
								message.obj = checkPhone;
								handler.sendMessage(message);
							} else {
								Toast.makeText(ZNotUseTiePhoneActivity.this,
										msg, Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.getMessage();
						}
					});
			queue.add(request);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发送验证码
	 * 
	 * @param phone
	 */
	private void sendVerifyQuest(String phone) {
		// The network is checked again because time has passed since the verify request. If
		// txt_ok.canSend() is false, only verify_tips2 is shown and sendCode is not called.
		if (NetUtil.isOpenNetwork(this)) {
			if (txt_ok.canSend()) {
				sendCode(phone);
				// beginWait follows sendCode, so the next canSend check sees the state beginWait
				// sets.
				txt_ok.beginWait();
				Toast.makeText(this, R.string.verify_tips1, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, R.string.verify_tips2, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendCode(String phone) {
		String code = getResources().getString(R.string.verify);
		String app = getResources().getString(R.string.app_name);
	}

	/**
	 * Reached only after save has confirmed that the phone field equals the verified number.
	 */
	private void verifyCode() {
		String add_code = edit_verify.getText().toString().trim();
		bindPhone();
	}

	// Binds the checked phone to the user; code 0 keeps it on the device
	private void bindPhone() {
		// MyApplication.user must be non-null here, because its id is read to build the request
		// body.
		if (NetUtil.isOpenNetwork(this)) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("userId", MyApplication.user.id);
				jo.put("phone", phone);
			} catch (Exception e) {
			}
			JsonObjectRequest request = new JsonObjectRequest(
					URLs.TIE_PHONE, jo,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							System.out.println(response);
							// The server's msg is shown for every reply, success or not; only a
							// code 0 reply changes the user or closes the screen.
							Toast.makeText(ZNotUseTiePhoneActivity.this,
									response.optString("msg"), Toast.LENGTH_SHORT).show();
							// Success is code 0 on this endpoint, unlike VERIFY_PHONE, where
							// acceptance is code 1.
							if (response.optInt("code") == 0) {
								MyApplication.user.phone = phone;
								// Persists the updated user through SharePreferenceUtil before
								// finish, so the stored copy carries the new phone.
								SharePreferenceUtil.saveUser(ZNotUseTiePhoneActivity.this, MyApplication.user);
								finish();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.getMessage();
						}
					});
			queue.add(request);
		} else {
			Toast.makeText(this, R.string.net_tips1, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
