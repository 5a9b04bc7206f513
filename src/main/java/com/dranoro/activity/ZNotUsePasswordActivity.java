/*
 * Settings screen for whether the password is remembered, with a row that opens
 * ChangePasswordActivity. onCreate reads the flag from SharePreferenceUtil into checked. Tapping
 * the check row toggles it in memory only, and it is written back only when the save text is
 * tapped. setColor tints the title, labels, icons and save button for MyApplication.color, then
 * redraws the check icon through setCheck. The change_color receiver reruns setColor, and the
 * receiver is unregistered in onDestroy.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.util.SharePreferenceUtil;

@SuppressWarnings("unused")
public class ZNotUsePasswordActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Views recoloured by setColor; all of them must be bound before its first call in onCreate.
	 */
	private TextView txt_title;
	private TextView txt_1;
	private TextView txt_2;
	private TextView txt_save;
	private ImageView img_1;
	private ImageView img_setting;
	private ImageView img_check;
	/**
	 * In-memory remember-password flag. Toggles that are not saved are lost when the screen
	 * closes.
	 */
	private boolean checked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		txt_title = (TextView)findViewById(R.id.txt_title);
		txt_title.setText(R.string.setting_password);
		txt_1 = (TextView) findViewById(R.id.txt_1);
		txt_2 = (TextView) findViewById(R.id.txt_2);
		// The BLE icon is hidden on this screen, so it is kept only as a local.
		ImageView img_ble = (ImageView) findViewById(R.id.img_ble);

		img_1 = (ImageView) findViewById(R.id.img_1);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		RelativeLayout left = (RelativeLayout) findViewById(R.id.relative_title_1eft);
		left.setOnClickListener(this);
		img_ble.setVisibility(View.INVISIBLE);
		txt_save = (TextView) findViewById(R.id.txt_save);
		txt_save.setOnClickListener(this);
		img_check = (ImageView) findViewById(R.id.img_check);
		RelativeLayout relative_check = (RelativeLayout) findViewById(R.id.relative_check);
		relative_check.setOnClickListener(this);
		// relative_change holds R.id.relative_1 (the change-password row).
		RelativeLayout relative_change = (RelativeLayout) findViewById(R.id.relative_1);
		relative_change.setOnClickListener(this);
		// Read before setColor, because setColor ends by calling setCheck, which draws the icon
		// from checked.
		checked = SharePreferenceUtil.getNeedRememberPassword(this);
		setColor();
		IntentFilter addFilter = new IntentFilter();
		addFilter.addAction("com.dranoro.change_color");
		registerReceiver(receiver, addFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only change_color is registered for this receiver, so the default branch does
			// nothing in practice.
			switch (action) {
			case "com.dranoro.change_color":
				setColor();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Each theme branch sets the same five elements. PINK and LIGHT_PINK share the pink resources,
	 * and any value not listed gets purple.
	 */
	private void setColor() {
		int color;
		switch (MyApplication.color) {
		case ThemeColor.GREEN:
			img_setting.setImageResource(R.drawable.back_g);
			img_1.setImageResource(R.drawable.enter_g);
			// The resolved colour value is shared by the title and both label text views.
			color = this.getResources().getColor(R.color.green);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_g);
			break;
		case ThemeColor.PINK:
		case ThemeColor.LIGHT_PINK:
			img_setting.setImageResource(R.drawable.back_p);
			img_1.setImageResource(R.drawable.enter_p);
			color = this.getResources().getColor(R.color.pink);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_p);
			break;
		case ThemeColor.VIOLET:
			img_setting.setImageResource(R.drawable.back_v);
			img_1.setImageResource(R.drawable.enter_v);
			color = this.getResources().getColor(R.color.violet);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_v);
			break;
		case ThemeColor.BROWN:
			img_setting.setImageResource(R.drawable.back_b);
			img_1.setImageResource(R.drawable.enter_b);
			color = this.getResources().getColor(R.color.brown);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_b);
			break;
		case ThemeColor.BLUE:
			img_setting.setImageResource(R.drawable.back_blue);
			img_1.setImageResource(R.drawable.enter_blue);
			color = this.getResources().getColor(R.color.blue);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_blue);
			break;
		case ThemeColor.DEEP_RED:
			img_setting.setImageResource(R.drawable.back_dr);
			img_1.setImageResource(R.drawable.enter_dr);
			color = this.getResources().getColor(R.color.deep_red);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_dr);
			break;
		default:
			img_setting.setImageResource(R.drawable.back_purple);
			img_1.setImageResource(R.drawable.enter_purple);
			color = this.getResources().getColor(R.color.c643688);
			txt_title.setTextColor(color);
			txt_1.setTextColor(color);
			txt_2.setTextColor(color);
			txt_save.setBackgroundResource(R.drawable.primary_foot_purple);
			break;
		}
		// Redraws the check icon as well, so it matches the new theme.
		setCheck();
	}

	/**
	 * Chooses a drawable by two keys. checked picks between the no_check and checked families, and
	 * MyApplication.color picks the tint within that family, using the same grouping and fallback
	 * as setColor.
	 */
	private void setCheck() {
		if (checked) {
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_title_1eft:
			finish();
			break;
		case R.id.relative_check:
			// Flips only the in-memory flag and its icon; nothing is stored here.
			checked = !checked;
			setCheck();
			break;
		case R.id.relative_1:
			Intent intent = new Intent(ZNotUsePasswordActivity.this,
					ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.txt_save:
			// Persists the current flag and confirms with a toast. Saving again without a toggle
			// writes the same value.
			SharePreferenceUtil
					.saveNeedRememberPassword(ZNotUsePasswordActivity.this,
							checked);
			Toast.makeText(ZNotUsePasswordActivity.this, R.string.save_success, Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}
}
